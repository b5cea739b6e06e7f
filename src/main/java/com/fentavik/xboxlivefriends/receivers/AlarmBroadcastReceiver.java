/*
 * Handles the regular refresh alarm. It logs the current hour and schedules the next alarm. Then,
 * unless power save mode is on, it starts a non-peak status refresh, but only from 08:00 to
 * midnight, only when no refresh is already running and only when a connection is allowed;
 * otherwise it logs why it skipped.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fentavik.xboxlivefriends.AppUtils;

import java.util.Calendar;

public class AlarmBroadcastReceiver extends BroadcastReceiver {


    private Intent intent;
	private Context context;
	
	@Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(">>>> onReceive", "");    	
    	this.context = context;
    	this.intent = intent;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int timeOfDay = cal.get(Calendar.HOUR_OF_DAY);
        
        AppUtils.appendLog(context, "AlarmBroadcastReceiver.onReceive Hour " + timeOfDay);

        // Rescheduling comes before every check, so the alarm chain continues even when this run
        // skips the refresh or power save mode is on.
        AppUtils.scheduleNextAlarm(context);
        
    	if(!AppUtils.isPowerSaveMode(context)) { 
            // Hours 0 through 7 are skipped: at 7:59 the hour is 7 and nothing runs, while at 8:00
            // the hour is 8 and the checks go on.
            if((timeOfDay >= 0 && timeOfDay < 8) || AppUtils.isRefreshServiceRunning(context)) {
        		// Both skip reasons share one branch, so this check only chooses which message to
        		// log.
        		if(AppUtils.isRefreshServiceRunning(context)) 
        			AppUtils.appendLog(context, "AlarmBroadcastReceiver.onReceive Refresh already running");
        		else
        			AppUtils.appendLog(context, "AlarmBroadcastReceiver.onReceive Outside time");
        	}
        	else if(AppUtils.canRefreshOnConnection(context, false)) {
    			AppUtils.appendLog(context, "AlarmBroadcastReceiver.onReceive StartXboxLiveStatusRefreshAsyncTask");
    			AppUtils.startXboxLiveStatusRefresh(context, false, false, null);
        	} 
    		else {
    			AppUtils.appendLog(context, "AlarmBroadcastReceiver.onReceive No Valid Data Connection");
    		}
    	}
    }
}
