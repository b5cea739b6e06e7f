/*
 * Handles the peak alarm. It reschedules itself, then starts a peak refresh (third argument true)
 * unless power save mode is on or a refresh is already running. Unlike the regular alarm, it uses
 * no hour window and no connection check.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fentavik.xboxlivefriends.AppUtils;

import java.util.Calendar;

public class PeakAlarmBroadcastReceiver extends BroadcastReceiver {


    private Intent intent;
	private Context context;
	
	@Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(">>>> onReceive", "");    	
    	this.context = context;
    	this.intent = intent;

        Calendar cal = Calendar.getInstance();
        int timeOfDay = cal.get(Calendar.HOUR_OF_DAY);

        // Rescheduled first so the peak chain continues even when this run starts nothing.
        AppUtils.schedulePeakAlarm(context);
        
    	if(!AppUtils.isPowerSaveMode(context)) { 
            if(!AppUtils.isRefreshServiceRunning(context)) {
        		AppUtils.startXboxLiveStatusRefresh(context, false, true, null);
        	}
    	}
    }
}
