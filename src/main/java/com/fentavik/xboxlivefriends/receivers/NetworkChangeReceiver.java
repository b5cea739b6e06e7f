/*
 * On a connectivity change, resumes a refresh that did not complete. Power save must be off, some
 * network must be up and the stored refresh-complete flag must be false. It then starts a refresh
 * unless the wifi-only preference blocks a non-wifi connection or a refresh is already running.
 * The stored peak flag is passed along, so the resumed refresh keeps its peak mode.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.NetworkState;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
    	boolean triggerRefresh = false;
    	
    	if(!AppUtils.isPowerSaveMode(context) ) {
			if (NetworkState.getState(context) != NetworkState.NONE) {
				// The default of true means nothing is resumed when the flag was never stored.
				if(!SharedPrefs.get(context, "systemPrefRefreshComplete", true)) {
					boolean peakRefresh = SharedPrefs.get(context, "systemPrefRefreshPeak", false);
			    	
			    	// With wifi-only on, a mobile connection leaves triggerRefresh false; with it
			    	// off, any connected state qualifies.
			    	if (SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_wifi_only), false)) {
			    		if(NetworkState.getState(context) == NetworkState.WIFI) {
			    			triggerRefresh = true;
			    		}
			    	}
			    	else {
			    		triggerRefresh = true;
			    	}
			    	
					if(triggerRefresh) {
						if(!AppUtils.isRefreshServiceRunning(context)) {
				    		AppUtils.startXboxLiveStatusRefresh(context, false, peakRefresh, null);
						}		
					}					
				}
			}
    	}
	}
}
