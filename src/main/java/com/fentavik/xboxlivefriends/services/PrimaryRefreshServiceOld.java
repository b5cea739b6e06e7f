/*
 * Runs a background refresh of a player's friends. A start intent picks manual, peak or
 * single-name mode, the service goes foreground with a progress notification, and a
 * RefreshControlThread does the work on its own thread. That runnable first gets the friends list,
 * either from a cached JSON file or from two parallel OnlineStatusThread downloads, then runs one
 * RefreshGamertagTask per stored name on a pool of 18 threads. Workers collect failures in a
 * synchronized list, and the control runnable rethrows the first one. Network and timeout failures
 * are passed on to UpdateAuthenticationKeyService; other outcomes are recorded in SharedPrefs
 * before the service stops itself.
 */
package com.fentavik.xboxlivefriends.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fentavik.xboxlivefriends.AesCrypto;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.BitmapLoader;
import com.fentavik.xboxlivefriends.FriendsGamesLoader;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.database.ProfileBundle;
import com.fentavik.xboxlivefriends.download.OnlineStatusFetcher;
import com.fentavik.xboxlivefriends.download.OnlineStatusXhrFetcher;
import com.fentavik.xboxlivefriends.d.AuthException;
import com.fentavik.xboxlivefriends.d.NetworkException;
import com.fentavik.xboxlivefriends.d.NoConnectionException;
import com.fentavik.xboxlivefriends.d.ServiceException;
import com.fentavik.xboxlivefriends.d.TimeoutException;
import com.fentavik.xboxlivefriends.progress.ProgressInfo.ProgressType;
import com.fentavik.xboxlivefriends.notifications.NotificationHelper;
import com.fentavik.xboxlivefriends.notifications.ToastTask;
import com.fentavik.xboxlivefriends.parser.FriendsParser;
import com.fentavik.xboxlivefriends.parser.PresenceParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PrimaryRefreshServiceOld extends Service {

	/**
	 * Static so other code can read whether a refresh is in progress; set on every start command
	 * and cleared in onDestroy, resetRefreshProgress and onRefreshFinished.
	 */
	public static boolean refreshRunning = false;
	/**
	 * Cleared when a control or gamertag task begins and set by onRefreshFinished;
	 * resetRefreshProgress skips its widget update while this is true, because onRefreshFinished
	 * has already updated the widget.
	 */
	public boolean refreshIdle;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The same id is used for startForeground and for every progress notify, so each progress
     * update replaces the foreground notification instead of adding another.
     */
    final int notificationId = 1234;
    private FriendsDatasource database;
    private FriendsParser progressTracker;
    private PresenceParser xboxClient;
    private OnlineStatusFetcher friendsStore;
    private OnlineStatusXhrFetcher gameStore;
    private OnlineStatusThread onlineStatusThread;
    /**
     * When non-empty, only this name is refreshed and tasks run in single-gamertag mode; it is
     * also forwarded to UpdateAuthenticationKeyService on a retry.
     */
    private String singleGamertag;
    /**
     * Count of finished gamertag tasks, used as the progress numerator against totalCount; changed
     * only while holding the service monitor.
     */
    private Integer lock;
    /**
     * Set to the number of names before any task is submitted, so the notification bar has its
     * maximum from the first update.
     */
    private int totalCount;
    /**
     * Read when the notification text is built and handed to resetRefreshProgress in onDestroy;
     * manualRefresh is also passed to both fetchers.
     */
    private boolean peakRefresh;
    private boolean manualRefresh;
    private final IBinder binder = new LocalBinder();
    
	@Override
	public void onCreate() {
    	database = FriendsDatasource.getInstance(getApplicationContext());
    	progressTracker = new FriendsParser(getApplicationContext());
        xboxClient = new PresenceParser();
        friendsStore = new OnlineStatusFetcher();
        gameStore = new OnlineStatusXhrFetcher();
        onlineStatusThread = new OnlineStatusThread();
        
        // The progress counter starts from zero when the service instance is created.
        lock = new Integer(0);
        
        // Clears the timestamp that the network and timeout paths set before handing off to
        // UpdateAuthenticationKeyService.
        SharedPrefs.put(this.getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0l);        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("PrimaryRefreshService", "service started");
		
    	refreshRunning = true;
	    Bundle extras = intent.getExtras(); 
	    // Every start with extras resets all three modes first, so a key missing from this intent
	    // falls back to false or null rather than keeping the previous start's value.
	    if (extras != null) {
	    	manualRefresh = false;
	    	peakRefresh = false;
	    	singleGamertag = null;
			
	    	if (extras.containsKey("INTENT_REFRESH_MANUAL")) {
	    		manualRefresh = extras.getBoolean("INTENT_REFRESH_MANUAL");	    			    		
	    	}
	    	
			if (extras.containsKey("INTENT_REFRESH_PEAK")) {
	    		peakRefresh = extras.getBoolean("INTENT_REFRESH_PEAK");	    			    		
	    	}
			
	    	if (extras.containsKey("INTENT_REFRESH_SINGLE_GAMERTAG")) {
	    		singleGamertag = extras.getString("INTENT_REFRESH_SINGLE_GAMERTAG");	    			    		
	    	}
	    	
	        AppUtils.appendLog(getApplicationContext(), (new Date()).toLocaleString() + " " + "PrimaryRefreshService peak " + peakRefresh);	        
	    	
	    	  // A refresh only starts when AppUtils.canRefresh allows it for this kind of refresh.
	    	  // A start intent with no extras stops the service.
	    	  if (!AppUtils.canRefreshOnConnection(getApplicationContext(), manualRefresh)) {
				  stopSelf();				  				 	
	    	  } else {	    			
				  showForegroundNotification();
				  // startId is passed along so that stopSelf(startId) only stops the service if no
				  // newer start command has arrived meanwhile.
				  RefreshControlThread control = new RefreshControlThread(Thread.currentThread(), getApplicationContext(), manualRefresh, this, startId, peakRefresh);

				  (new Thread(control)).start();
	    	  }
			
	    } else {
	    	stopSelf();
	    }
	    // START_NOT_STICKY means the system will not recreate the service after it is killed, so a
	    // refresh interrupted that way is not resumed.
	    return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
        refreshRunning = false;		
		// Puts the progress preferences back to idle however the service ends, even if
		// onRefreshFinished never ran.
		resetRefreshProgress(manualRefresh, peakRefresh);
		
		super.onDestroy();
	}
	
	private void showForegroundNotification(){
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
		
		Intent notificationIntent = new Intent(getApplicationContext(), NotificationHelper.class);
 
		// Tapping opens NotificationHelper as an activity; FLAG_CANCEL_CURRENT replaces any
		// earlier pending intent with request code 0.
		PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
 
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
		        R.drawable.ic_autorenew_black_48dp);
		
		String contentText = getResources().getString(R.string.refresh_notification_content_text) + " ";
		
    	// The suffix shows the mode, e.g. a manual refresh of the single name "Foo" gives the base
    	// text followed by "(Foo)"; without a name it uses the manual string, and scheduled runs
    	// use the peak or normal string.
    	if (manualRefresh) {
    		if (!TextUtils.isEmpty(singleGamertag)) {
    			contentText = contentText + "(" + singleGamertag + ")";
    		} else {
    	    	contentText = contentText + getResources().getString(R.string.refresh_notification_content_text_manual);
    		}
    	} else {
    		if (peakRefresh) {
    			contentText = contentText + getResources().getString(R.string.refresh_notification_content_text_peak);
    		} else {
    			contentText = contentText + getResources().getString(R.string.refresh_notification_content_text_normal);
    		}
    	}
		
		Notification notification = notificationBuilder.setContentIntent(pintent).setSmallIcon(R.drawable.refreshnotificationicon).setLargeIcon(icon)
				.setTicker(getResources().getString(R.string.refresh_notification_ticker))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(getResources().getString(R.string.refresh_notification_content_title))
				.setContentText(contentText)
				.setColor(Color.parseColor("#2eab11"))
		        .build();
		
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all, even though
		// auto-cancel is set.
		notification.flags |= Notification.FLAG_NO_CLEAR;
 
		startForeground(notificationId, notification);
	}

	/**
	 * Refreshes one friend: loads profile and games, saves both, broadcasts per-game progress,
	 * then shows or cancels that friend's online notification. Failures are added to the shared
	 * list instead of being thrown, so the control runnable sees them after the pool finishes, and
	 * the finally block counts the task as done either way.
	 */
	private class RefreshGamertagTask implements Runnable {
		private List<Exception> errors;
		private String gamertag;
		private boolean manual;
		private boolean singleGamertagMode;
		private PrimaryRefreshServiceOld service;		
		Context context;

		public RefreshGamertagTask(List<Exception> errors, String gamertag, Context context, boolean manual, boolean singleGamertagMode, PrimaryRefreshServiceOld service){
			this.context = context;
			this.manual = manual;
			this.service = service;
			this.gamertag = gamertag;
			this.errors = errors;
			this.singleGamertagMode = singleGamertagMode;			
		}

		@Override
		public void run() {
	        FriendsDatasource db = FriendsDatasource.getInstance(context);		        
	        FriendsGamesLoader loader = new FriendsGamesLoader(context);
	        
			if (service != null) {
				service.refreshIdle = false;
			}	
			
			try
			{	
				// The stored record goes to the loader, which returns a ProfileBundle; its
				// refreshed profile replaces the stored record before it is saved.
				Friend friend = db.getGamertagByName(gamertag);
				
				ProfileBundle bundle = loader.loadFriendsGames(gamertag, friend, 
							manual, singleGamertagMode, null);
				
				friend = bundle.getProfile();
				
				ArrayList<GamertagGame> entries = bundle.getEntries();
										
				db.updateGamertag(friend);
				
				int count = 0;
				// Each game gets the friend's id before the insert-or-update so it is attached to
				// this friend; after the third of ten games the broadcast reports 3 of 10 with the
				// final flag false.
				for(GamertagGame game : entries){
					count++;							    			
					AppUtils.broadcastProgress(context, ProgressType.PROGRESS_PERCENTAGE, friend.getGamertag(), "Saving Games", count, entries.size(), false);			
					game.setGamertagId(friend.getGamertagId());					
					
					db.insertUpdateGametagGame(game);
				}
				// A last broadcast with the flag true marks saving as finished; with no games it
				// reports 0 of 0.
				AppUtils.broadcastProgress(context, ProgressType.PROGRESS_PERCENTAGE, friend.getGamertag(), "Saving Games", count, entries.size(), true);		

				notifyIfOnline(friend);
			} catch (Exception e) {
				AppUtils.appendLog(getApplicationContext(), (new Date()).toLocaleString() + " " + e.getMessage() + " : " + Log.getStackTraceString(e));
				synchronized (errors){
					errors.add(e);
				}
				
			} finally {	
		        // Held on the service, not on lock, whose Integer object each increment replaces.
		        synchronized (PrimaryRefreshServiceOld.this){		        	
					lock++;
					// Example: with totalCount 20, the fifth task to finish sets the bar to 5 of
					// 20 and writes 5 plus this gamertag to the progress preferences the UI reads.
					notificationBuilder.setProgress(totalCount, lock.intValue(), false);
					notificationManager.notify(notificationId, notificationBuilder.build()); 	
					
					SharedPrefs.put(context, "refreshProgressCurrent", lock.intValue());
					SharedPrefs.put(context, "refreshProgressText", gamertag);
		        }					
			}
		}
		
		/**
		 * Notifies only when the friend is online now, was not online before, and has
		 * notifications enabled; cancels the notification when the friend is offline. The id is
		 * the gamertag id plus 100, so id 7 uses 107 for both showing and cancelling.
		 */
		private void notifyIfOnline(Friend friend) {
			// Check to see if the user has gone online so we can notify if needed					
			boolean wasOnline = false;
			
			if (friend.getPreviousStatus() != null) {
				// A null previous status counts as offline; "y" and "Y" both count as online.
				wasOnline = friend.getPreviousStatus().toUpperCase(Locale.getDefault()).equalsIgnoreCase("Y");
			}
			
			AppUtils.appendLog(context, "PublishProgress " + friend.getGamertag() + " " + wasOnline 
					+ " --> " + "Y".equalsIgnoreCase(friend.getOnline())
					+ " : " + "Notification " + "Y".equalsIgnoreCase(friend.getNotification()));
			
			
			// Because the first test already requires online, the middle test only checks that the
			// friend was not online before. Example: previous "N", now "Y", notification "Y" shows
			// one; previous "Y", now "Y" does nothing and leaves any existing notification in
			// place.
			if ("Y".equalsIgnoreCase(friend.getOnline()) && ("Y".equalsIgnoreCase(friend.getOnline()) != wasOnline && "Y".equalsIgnoreCase(friend.getNotification()))) {
				AppUtils.appendLog(context,  "Notification needed" + friend.getGamertag());
				
				String ringtone = friend.getGamertagSound();
				
				// An empty per-friend sound falls back to the system's default notification sound.
				if (TextUtils.isEmpty(ringtone)) {
					ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
				}
				
				Bitmap icon = BitmapLoader.loadBitmap(getApplicationContext(), friend.getGamerpicUrl(), false, 
						999, null, null, null, null, false, false, 100, 100);
				
				NotificationHelper.showNotificationWithUri(friend.getGamertagId() + 100, 
						getApplicationContext(), 
						 friend.getGamertag() + " " + getResources().getString(R.string.online_notification_ticker) , 
						friend.getStatus(), 
						icon,
						Uri.parse(ringtone), false);
			} else if (!"Y".equalsIgnoreCase(friend.getOnline())) {
				NotificationHelper.cancelNotification(getApplicationContext(), 
						friend.getGamertagId() + 100);
			}							

		}
	}
    
    /**
     * Puts the progress preferences back to idle values: total 100, current 0, no start time and
     * empty text.
     */
    private void resetRefreshProgress(boolean manualRefresh, boolean peakRefresh){
    	refreshRunning = false;
		
    	SharedPrefs.put(this.getApplicationContext(), "refreshProgressTotal", 100);
    	SharedPrefs.put(this.getApplicationContext(), "refreshProgressCurrent", 0);    	    
    	SharedPrefs.put(this.getApplicationContext(), "refreshProgressStartTime", 0l);
    	SharedPrefs.put(this.getApplicationContext(), "refreshProgressText", "");   
		
    	if (!refreshIdle) {
			AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
    	}
    }    
    
	/**
	 * Drives one whole refresh on a background thread: gets the friends list, refreshes every name
	 * in parallel, turns the first failure into the matching follow-up action, and always finishes
	 * through onRefreshFinished.
	 */
	private class RefreshControlThread implements Runnable {
		Context context;
		Thread callerThread;
		private boolean manual;
		private boolean peak;
		private PrimaryRefreshServiceOld service;	
		private int startId;

		public RefreshControlThread(Thread callingThread, Context context, boolean manual, PrimaryRefreshServiceOld service, int startId, boolean peak){
			this.callerThread = callingThread;
			this.context = context;
			this.manual = manual;
			this.service = service;
			this.startId = startId;
			this.peak = peak;
		}

		@SuppressLint("NewApi")
		private void onRefreshFinished(boolean manual, boolean peak) {
			refreshRunning = false;
			
			AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
	        Intent i = new Intent("com.fentavik.xboxlivefriends.REFRESH");
	        sendBroadcast(i);

	        Log.d("onPostExecute", "executing update");

	        if (service != null) {
	        service.refreshIdle = true;						
	        }								

            stopForeground(true);            
            
			stopSelf(startId);
		}

        @Override
        public void run() {            
			AppUtils.appendLog(context, "ControlThread.run");
			
	        FriendsDatasource db = FriendsDatasource.getInstance(context);		        
	        new FriendsGamesLoader(context);
	        
			if (service != null) {
				service.refreshIdle = false;
			}	
			
			try{

				installDefaultSslSocketFactory();

				// With no primary gamertag the friends list step is skipped, but the names already
				// stored are still refreshed below.
				String gamertag = AppUtils.getPrimaryGamertag(context, false);	
				String error = "";
				
				if (TextUtils.isEmpty(gamertag)) {
					error = "Please specify a gamertag in the app config";
				}
				
				if (TextUtils.isEmpty(error)) {
			        File dir = new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget");
					dir.mkdirs();   
					
					// A friends JSON file in the cache takes priority over downloading. Its lines
					// are joined without separators before parsing, and the file is deleted
					// whether or not parsing succeeded, so it is used only once.
					File file = new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget/xboxLiveFriends");
					
					if (file.exists()) {
				       BufferedReader bufferedReader = null;
				       
				       try {
					       bufferedReader = new BufferedReader(
				    	               new FileReader(file));
					        StringBuilder json = new StringBuilder();
					        String line;

					        while ((line = bufferedReader.readLine()) != null) {
					                json.append(line);
					        }        	        
					        
					        bufferedReader.close();
					        
					        progressTracker.parseFriends(json.toString(), null);
				       } catch (Exception e) {
				    	   e.printStackTrace();
				    	   
				    	   if (bufferedReader != null) {
					    	   try {
									bufferedReader.close();
								} catch (Exception e2) {
								}
				    	   }
				       }
				       
				       file.delete();				       
					} else {
						// Uri.encode percent-encodes the name, e.g. a space becomes %20, before it
						// goes into request URLs.
						String encodedGamertag = Uri.encode(gamertag);

						List<Exception> errors = new ArrayList<Exception>();
						
						ExecutorService executor = Executors.newFixedThreadPool(2);
							
						// The first runnable downloads the friends list with includeFriends true;
						// the second fetches the primary gamertag's own status. The pool of two
						// runs them side by side.
						executor.execute(new OnlineStatusThread(getApplicationContext(), encodedGamertag, null, true, errors, false));				
						
							OnlineStatusThread thread2 = new OnlineStatusThread(getApplicationContext(), encodedGamertag, 
									gamertag, false, errors, true);
							
						    executor.execute(thread2);

						    // shutdown lets both queued runnables finish; awaitTermination then
						    // returns once both are done or after 10 minutes.
						    executor.shutdown();						
							
						    // Wait for completion of both XHR download and normal download
					        executor.awaitTermination(10, TimeUnit.MINUTES);
						    
							// Only the first collected error is rethrown, and its type decides
							// which catch block below handles the refresh.
							if (errors.size() > 0) {
								Exception exception = errors.get(0);
								
								throw exception;
							}							
					}
				}
				
				List<String> gamertags;
				
				// Without a single name, the names come from the database query; with one, only
				// that name is refreshed.
				if (TextUtils.isEmpty(singleGamertag)) {
					gamertags = db.getGamertagNames(false, false, true, false, "");				
				} else {
					gamertags = new ArrayList<String>();
					gamertags.add(singleGamertag);
				}
				
				AppUtils.appendLog(context, " Number of Gamertags to refresh " + gamertags.size());
								
				// An empty list after a last return code of 1 stores a hint that the configured
				// gamertag may be wrong.
				if (gamertags.size() == 0) {
					if (SharedPrefs.get(context, "systemXboxLiveStatusLastReturnCode", 0) == 1) {
						SharedPrefs.put(context, "systemXboxLiveStatusError", "No friends found, is your gamertag correct?");
					}				
				}
				
				List<Exception> errors = new ArrayList<Exception>();								
				ExecutorService executor = Executors.newFixedThreadPool(18);
				
				totalCount = gamertags.size();
				
				SharedPrefs.put(context, "refreshProgressTotal", totalCount);
		    	SharedPrefs.put(context, "refreshProgressStartTime", System.currentTimeMillis());
		    	
				for (int i = 0; i < gamertags.size(); i++) {        
				    // singleGamertagMode is true exactly when a single name was requested.
				    executor.execute(new RefreshGamertagTask(errors, gamertags.get(i), 
							getApplicationContext(), manual, !TextUtils.isEmpty(singleGamertag), service));
				}

		        SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh), true);		        
		        SharedPrefs.get(context, "xboxPopularGamesStatus", "");
				SharedPrefs.get(context, "xboxPopularGamesLastTimestamp", 0l);
								
				executor.shutdown();
				// Snapshot taken right after shutdown and compared after each wait to detect a
				// stalled pool.
				long completedTasks  = ((ThreadPoolExecutor) executor).getCompletedTaskCount();
			
		        // Each wait lasts up to 10 minutes; if a full wait passes with the completed count
		        // unchanged, the remaining tasks are interrupted. Example: 40 done after one wait
		        // and still 40 after the next leads to shutdownNow.
		        while(!executor.awaitTermination(10, TimeUnit.MINUTES)){
		        	// Give up when no task finished during the last wait
		        	if (completedTasks == ((ThreadPoolExecutor) executor).getCompletedTaskCount()) {
		        		executor.shutdownNow();
		        		break;
		        	}
		        	
		        	completedTasks  = ((ThreadPoolExecutor) executor).getCompletedTaskCount();
		    } 
		        
		        if (errors.size() > 0) {
					Exception exception = errors.get(0);
					throw exception;
		        }
				
				// Only scheduled refreshes record the completion flag; a manual refresh leaves it
				// unchanged.
				if (!manual) {
					SharedPrefs.put(context, "systemPrefRefreshComplete", true);
				}				
				
			} catch (NetworkException e) {
				AppUtils.appendLog(getApplicationContext(), "JavascriptException");
				// A network failure marks the cookie as needing renewal, stamps the activity
				// timestamp and starts UpdateAuthenticationKeyService with this refresh's modes so
				// it can run again.
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);	
				
				SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", System.currentTimeMillis());
				
				Intent intent1 = new Intent(getApplicationContext(), UpdateAuthenticationKeyService.class);
				
				intent1.putExtra("INTENT_REFRESH_MANUAL", manual);
				intent1.putExtra("INTENT_REFRESH_PEAK", peak);
				intent1.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamertag);    					

				getApplicationContext().startService(intent1);
				stopSelf(startId);
			} catch (TimeoutException e) {
				AppUtils.appendLog(getApplicationContext(), "UnknownErrorException");			
				// A timeout is handled the same way as the network case: cookie renewal flag,
				// timestamp and hand-off to UpdateAuthenticationKeyService.
				SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", System.currentTimeMillis());			
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);	

				Intent intent1 = new Intent(getApplicationContext(), UpdateAuthenticationKeyService.class);
				
				intent1.putExtra("INTENT_REFRESH_MANUAL", manual);
				intent1.putExtra("INTENT_REFRESH_PEAK", peak);
				intent1.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamertag);    					

				getApplicationContext().startService(intent1);
				stopSelf(startId);			
			} catch (Exception e) {
				// Any other failure is logged, recorded as an incomplete refresh for scheduled
				// runs, and stops this start.
				AppUtils.appendLog(getApplicationContext(), (new Date()).toLocaleString() + " " + e.getMessage() + " : " + Log.getStackTraceString(e));
				e.printStackTrace();
				if (!manual) {
					SharedPrefs.put(context, "systemPrefRefreshComplete", false);
				}
				
				stopSelf(startId);
				
				if (e instanceof AuthException) {
					// The toast is posted to the main looper so it runs on the UI thread rather
					// than this worker thread.
					Handler handler = new Handler(context.getMainLooper());
					handler.post(new ToastTask(context, "Error - Xbox Live Connection Timeout"));
				}
				
			} finally {
				// Runs on every path, including after a catch block has already called
				// stopSelf(startId).
				onRefreshFinished(manual, peak);
			} 
		}
        
        
		/**
		 * Sets a TLS context built with the default key and trust managers as the process-wide
		 * factory for every HttpsURLConnection; if this fails, the error is printed and the
		 * earlier factory stays.
		 */
		private void installDefaultSslSocketFactory() {
	        try {
	                SSLContext sc = SSLContext.getInstance("TLS");
	                // Default trust managers: server certificates are validated by the platform
	                sc.init(null, null, new SecureRandom());
	                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
        }
	}
	
	/**
	 * One download job whose mode is chosen by updateSingleStatus; any exception is added to the
	 * shared list under that list's lock instead of being thrown from the pool thread.
	 */
	private class OnlineStatusThread implements Runnable {
		private List<Exception> errors;
        private boolean updateSingleStatus;
        private String gamertagName;
        Context context;
        private boolean includeFriends;
        private String encodedGamertag;

        public OnlineStatusThread(Context context, String encodedGamertag, String gamertagName, boolean includeFriends, List<Exception> errors, boolean updateSingleStatus){
        	this.context = context;
        	this.encodedGamertag = encodedGamertag;
        	this.gamertagName = gamertagName;
        	this.includeFriends = includeFriends;
        	this.errors = errors;
        	this.updateSingleStatus = updateSingleStatus;
        }

        public OnlineStatusThread() {
		}

		@Override
		public void run(){
	        try{
	        	System.err.println("DownloadOnlineStatusThread.run - " + encodedGamertag + " - " + gamertagName);
				AppUtils.appendLog(context, "DownloadOnlineStatusThread.run - " + encodedGamertag + " - " + gamertagName);	

				if (updateSingleStatus) {					
					fetchOnlineStatus(context, encodedGamertag, gamertagName);	
				} else {					
					fetchFriendsList(context, encodedGamertag, gamertagName, includeFriends);
				}

				System.err.println("DownloadOnlineStatusThread.run Completed- " + encodedGamertag + " - " + gamertagName);
	        } catch (Exception e) {
	        	synchronized (errors){
	        		errors.add(e);
	        	}
	        }
		}
		
        /**
         * Returns the parseFriends result when the sync status is 1. Status -1 throws
         * NetworkException and -3 throws TimeoutException, both reaching run() and the errors
         * list. Empty content, status -2, and the caught auth, service and no-connection
         * exceptions, stored as return codes -4, -2 and -8, end with an error message and false.
         */
        public boolean fetchFriendsList(Context context, String encodedGamertag, String gamertag, 
        		boolean includeFriends) throws Exception {
        	String error = "";
        	
    		try {
            	SharedPrefs.put(context, "refreshProgressText", "Fetching friends list");

            	final String pattern = "15106EAB3BC8E832A235B0CB5FF5572E20BA8C075588C6508FA84508582C97DE8778F7F175251F308CC06740949DC5495F87CBF85D6441731C9D443B64E27CA3";
                
                // The template returned by AesCrypto.decrypt has {0} and {1} placeholders, which
                // are filled with the locale code and the encoded gamertag.
                String sneakyIpUrl = AesCrypto.decrypt(AesCrypto.secretKey, pattern);
                sneakyIpUrl = sneakyIpUrl.replace("{0}", AppUtils.getLocaleCode()).replace("{1}", encodedGamertag);
            	String content = friendsStore
        		        .getOnlineStatus(context, sneakyIpUrl, "xbox.com", manualRefresh, AppUtils.getLocaleCode(), encodedGamertag);
            	        		

        		if (TextUtils.isEmpty(content)) {
        			error = "Connection to Xbox Live timed out";
        		} else {
        			
        			String packageName = "XboxLiveFriendsWidget";
        			
        			try {
    					// A package name containing "lite" selects the Lite directory name; any
    					// failure keeps the default.
    					if (context.getPackageName().contains("lite")) {
    						packageName = "XboxLiveFriendsWidgetLite";						
    					}						
        			} catch (Exception e) {
        				
        			}
        			
        			File f = new File(Environment.getExternalStorageDirectory(), packageName);
        			f.mkdirs();
        			
        			// The parser classifies the response, and the switch maps that code to
        			// parsing, an exception or an error message.
        			int statusCode = progressTracker.checkSyncStatus(content, includeFriends);
        			
					switch (statusCode) {
						case 1:        				            	
							return progressTracker.parseFriends(content, gamertag);
					case -1: 
						SharedPrefs.put(context, "systemXboxLiveStatusErrorHide", true);
						throw new NetworkException();
						
					case -2: 
						error = SharedPrefs.get(context, "systemXboxLiveStatusError", "Xbox Live is down");
						break;
					case -3: 
						SharedPrefs.get(context, "systemXboxLiveStatusError", "Unknown Error");
						throw new TimeoutException();
        			}
        		}
			} catch (AuthException e){
				SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", -4);
				error = "Connection to Xbox Live timed out";
			} catch (ServiceException e) {
				SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", -2);
				error = "Xbox Live is currently unavailable";
			} catch (NoConnectionException e) {
				SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", -8);
				error = "No valid data connection";
			}
			
			// Reached by every path that neither returns nor throws; it overwrites the stored
			// error, with an empty string when the status code matched no case.
			SharedPrefs.put(context, "systemXboxLiveStatusError", error);

            return false;
        }		

        /**
         * The decrypted template has its {locale} placeholder replaced and the encoded gamertag
         * appended. Non-empty content is applied as presence for the plain gamertag; all
         * exceptions are printed and swallowed, so this job never adds its own failures to the
         * errors list.
         */
        public void fetchOnlineStatus(Context context, String encodedGamertag, String gamertag){   
        	try {
            	final String pattern = "15106EAB3BC8E832A235B0CB5FF5572E12AC2B2AF1BA7A9A3CC0EDDDD54219321FA07661780455A430F48BA156F62928405B34645133571C4CE476FEE7E4B7BB207645B71FB7DF84784EFB0C9904434D";
                
                String api = AesCrypto.decrypt(AesCrypto.secretKey, pattern).replace("{locale}", AppUtils.getLocaleCode()) + encodedGamertag;

            	String content = gameStore.getOnlineStatus(context, api, manualRefresh, AppUtils.getLocaleCode());

		    	if (!TextUtils.isEmpty(content)) {		    		
		    		xboxClient.applyPresence(context, content, gamertag);
		    	}
        	} catch (Exception e) {
				e.printStackTrace();
		    }
        }     

	}
	
	/**
	 * Returned by onBind; it has no members, so a bound client gets only a handle to the service.
	 */
	public class LocalBinder extends Binder {
	}	

}
