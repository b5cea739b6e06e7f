/*
 * Runs a refresh the user asked for. If a refresh is already running, it stops itself at once.
 * Otherwise it may play a button sound and then starts a manual refresh. The service stops when
 * the sound finishes, or right after the refresh starts if no sound was started. The system does
 * not restart it if it is killed, and binding returns an empty local binder.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Binder;
import android.os.IBinder;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;

public class ManualRefreshService extends Service {

	private final IBinder binder = new LocalBinder();
	private FriendsDatasource database;
	
	private MediaPlayer soundPlayer;
	
	/**
	 * Has no methods, so binding only gives clients a handle.
	 */
	public class LocalBinder extends Binder {
		
	}
	
    
    @Override
    public void onCreate() {
    	// Obtained through getInstance with the application context, not the service itself.
    	database = FriendsDatasource.getInstance(getApplicationContext());
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppUtils.appendLog(getApplicationContext(), "ManualRefreshService.onStartCommand");
		
	    // Checked before the sound and the refresh, so a request made while a refresh runs does
	    // nothing.
	    if(AppUtils.isRefreshServiceRunning(getApplicationContext())) {
	    	this.stopSelf();
	    }
	    else {
			// Start sound
	    	boolean soundStarted = false;
	    	try {
	    		if(SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_manual_refresh_sound), true)) {
		    		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		        	// The sound preference defaults to on, and the sound plays only in normal
		        	// ringer mode, so silent and vibrate modes skip it.
		        	boolean playSound = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		        	if(playSound) {
		    			AssetFileDescriptor afd = this.getAssets().openFd("button1.mp3");
		    			
		    			soundPlayer = new MediaPlayer();
		    			// When playback finishes, the player is released and the service stops. If
		    			// no sound plays, the service stops once the refresh is started.
		    			soundPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (mp != null) {
									mp.reset();
									mp.release();
								}
								
								ManualRefreshService.this.stopSelf();
							}
							
						});
		    			// The asset's offset and length select the sound's bytes within the
		    			// descriptor, which is closed once the data source is set and before
		    			// prepare.
		    			soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    			afd.close();
		    			soundPlayer.prepare();
		    			soundPlayer.setVolume(1f, 1f);
		    			soundPlayer.start();
		    			// Set only after start returns, so any earlier exception leaves it false
		    			// and the service still stops below.
		    			soundStarted = true;
		        	}
	    		}
			} 
			catch (Exception e) {
				// A failed sound never blocks the refresh; control falls through to start it.
				e.printStackTrace();
			}

			// The first flag is true on this manual path, while every receiver passes false.
			AppUtils.startXboxLiveStatusRefresh(getApplicationContext(), true, false, null);
			if (!soundStarted) {
				this.stopSelf();
			}
	    }
	    
		return Service.START_NOT_STICKY;
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
