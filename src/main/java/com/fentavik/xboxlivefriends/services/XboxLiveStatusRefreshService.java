/*
 * Decides for each start request how a friends status refresh proceeds, then stops itself at once.
 * It copies the refresh options from the intent extras. If the overlay permission check reports a
 * problem or no login time is stored, it records an error in SharedPrefs and pushes it to the
 * widgets. Otherwise it starts the primary refresh directly when no cookie refresh is flagged and
 * the last return code is neither -1 nor -3, and in every other case it starts
 * UpdateAuthenticationKeyService with the same options so that the token is renewed first.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;

public class XboxLiveStatusRefreshService  extends Service {

	private boolean refreshPeak;
	private String singleGamertag;
	final int requestCode = 1234;	
    
    public XboxLiveStatusRefreshService() {}
    
    @Override
    public void onCreate() {
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		AppUtils.appendLog(getApplicationContext(), "XboxLiveStatusRefreshService.onStartCommand");
		
		boolean refreshManual = false;
		
		// With no extras the bundle is null and every option keeps its default value.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("INTENT_REFRESH_MANUAL")) {
				refreshManual = bundle.getBoolean("INTENT_REFRESH_MANUAL");
			}
			if (bundle.containsKey("INTENT_REFRESH_PEAK")) {
				refreshPeak = bundle.getBoolean("INTENT_REFRESH_PEAK");
			}
			if (bundle.containsKey("INTENT_REFRESH_SINGLE_GAMERTAG")) {
				singleGamertag = bundle.getString("INTENT_REFRESH_SINGLE_GAMERTAG");
			}
		}

		// A non-empty message means UpdateAuthenticationKeyService could not create its overlay
		// window, so code -12 is stored and no refresh starts.
		String permissionsMsg = AppUtils.getOverlayPermissionError(getApplicationContext());
		if (!TextUtils.isEmpty(permissionsMsg)) {
			AppUtils.appendLog(getApplicationContext(), "Permission Error " + permissionsMsg);
			
	    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", permissionsMsg); 
	    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -12);
	    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
			SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
			
			new FriendsDatasource(getApplicationContext()).updateWidgets(permissionsMsg, true);
		} else {
			long lastLoggedIn = SharedPrefs.get(getApplicationContext(), "systemXboxLiveLoggedIn", (long) 0);
	
			// 0 is the default when no login time is stored and is treated as not logged in, with
			// code -7.
			if (lastLoggedIn == 0) {
				AppUtils.appendLog(getApplicationContext(), "Not logged in");
				
		    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Please login to Xbox Live using this app"); 
		    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -7);
		    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
				SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
				
				new FriendsDatasource(getApplicationContext()).updateWidgets("Please login to Xbox Live using this app", true);
				
			} else {
				
				// The defaults (true, 0) send a first run to the authentication service. After a
				// successful authentication that service stores false and code 1, so later runs
				// take the direct path.
				boolean cookieRefreshRequired = SharedPrefs.get(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);
				int returnCode = SharedPrefs.get(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0);
				if (cookieRefreshRequired == false && returnCode != -1 && returnCode != -3) { 
					AppUtils.appendLog(getApplicationContext(), "Starting Async Task");
					AppUtils.startPrimaryRefresh(getApplicationContext(), refreshManual, refreshPeak, singleGamertag);				
	
				} else {
					AppUtils.appendLog(getApplicationContext(), "Starting Activity");
				    Intent refreshIntent = new Intent(getApplicationContext(), UpdateAuthenticationKeyService.class);
				    refreshIntent.putExtra("INTENT_REFRESH_MANUAL", refreshManual);
				    refreshIntent.putExtra("INTENT_REFRESH_PEAK", refreshPeak);
				    refreshIntent.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamertag);
	
				    this.getApplicationContext().startService(refreshIntent);
				}
			}
		}
		
		// The authentication service is started as a separate service, so stopping this one does
		// not end it.
		stopSelf();

		return START_NOT_STICKY;
    }
    
    public class LocalBinder extends Binder {
    }

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) 
    {
        return binder;
    }
	
}
