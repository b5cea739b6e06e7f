/*
 * Runs one refresh of the friends list as a started service. onStartCommand reads the refresh kind
 * from the intent extras, checks the connection, goes foreground with a notification, and hands
 * the work to a ControlThread on a new thread. That thread resolves the primary XUID and fetches
 * followed users and their presence. It merges them into the database, fetches metadata for
 * unknown titles in one batch, stores each friend's current title as presence, and can save one
 * gamertag's games. finishRefresh always ends the run, and the static refreshRunning and the
 * refreshIdle flag tell onDestroy and other code whether work is in progress.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.BitmapLoader;
import com.fentavik.xboxlivefriends.FriendsGamesLoader;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.api.XboxLiveApi;
import com.fentavik.xboxlivefriends.database.Entry;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.database.ItemGroup;
import com.fentavik.xboxlivefriends.download.OnlineStatusFetcher;
import com.fentavik.xboxlivefriends.download.OnlineStatusXhrFetcher;
import com.fentavik.xboxlivefriends.d.AuthException;
import com.fentavik.xboxlivefriends.d.ConfigException;
import com.fentavik.xboxlivefriends.d.NoConnectionException;
import com.fentavik.xboxlivefriends.d.ServiceException;
import com.fentavik.xboxlivefriends.parser.FriendsParser;
import com.fentavik.xboxlivefriends.parser.PresenceParser;
import com.fentavik.xboxlivefriends.progress.ProgressInfo.ProgressType;
import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.notifications.NotificationHelper;
import com.fentavik.xboxlivefriends.notifications.ToastTask;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PrimaryRefreshService extends Service {
	/**
	 * Notification ID given to startForeground; stopForeground(true) in finishRefresh removes this
	 * notification again.
	 */
	final int foregroundId = 2;

	private com.fentavik.xboxlivefriends.database.FriendsDatasource database;	
	private XboxLiveApi fetcher;
	private FriendsParser progressTracker;
	private PresenceParser xboxClient;
	private OnlineStatusFetcher friendsStore;
	private OnlineStatusXhrFetcher gameStore;
	
	private boolean peakRefresh;
	private boolean manualRefresh;
    private String singleGamertag;
	
    /**
     * Static so other code in the process can read it without binding; set true on each start and
     * false in finishRefresh, resetProgress and onDestroy.
     */
    static public boolean refreshRunning = false;
    /**
     * False while a ControlThread is working and true after finishRefresh; resetProgress skips its
     * widget update when true because finishRefresh has already done one.
     */
    public boolean refreshIdle;
    
	private NotificationManager notificationManager;

	@SuppressWarnings("deprecation")
	private NotificationCompat.Builder notificationBuilder; 

	private final IBinder binder = new LocalBinder();

	private Integer lock;

	public PrimaryRefreshService() {
		
	}
	
	@Override
	public void onCreate() {
		database = FriendsDatasource.getInstance(getApplicationContext());
		progressTracker = new FriendsParser(getApplicationContext());
		xboxClient = new PresenceParser();
		friendsStore = new OnlineStatusFetcher();
		gameStore = new OnlineStatusXhrFetcher();
		
        lock = new Integer(0);
		
		fetcher = new XboxLiveApi(getApplicationContext(),false);
		
		// Cleared on every creation; the ConfigException path stamps it with the current time just
		// before handing over to UpdateAuthenticationKeyService.
		SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
	}
	
	/**
	 * Declares no members of its own, so a bound client gets a handle to the service but no extra
	 * methods through it.
	 */
	public class LocalBinder extends Binder {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("PrimaryRefreshService","service started");
		refreshRunning = true;

		Bundle savedInstanceState = intent.getExtras();
		
		// A start without extras stops at once and never goes foreground.
		if (savedInstanceState != null) { 
		
			// Each start sets its own kind of refresh; extras it does not carry are reset.
			manualRefresh = false;
			peakRefresh = false;
			singleGamertag = null;
			if (savedInstanceState.containsKey("INTENT_REFRESH_MANUAL")) {
				manualRefresh = savedInstanceState.getBoolean("INTENT_REFRESH_MANUAL");
				// Request logging on the API client follows the manual flag, and it is only
				// changed when the extra is present.
				fetcher.setLogging(manualRefresh);
			}
	
			if (savedInstanceState.containsKey("INTENT_REFRESH_PEAK")) 
				peakRefresh = savedInstanceState.getBoolean("INTENT_REFRESH_PEAK");
			
			if (savedInstanceState.containsKey("INTENT_REFRESH_SINGLE_GAMERTAG")) {
				singleGamertag = savedInstanceState.getString("INTENT_REFRESH_SINGLE_GAMERTAG");
			}
				
			AppUtils.appendLog(getApplicationContext(), new Date().toLocaleString() + " PrimaryRefreshService peak " + peakRefresh);
	
			// Checked before startForeground, so a refused connection stops the service without
			// ever showing the refresh notification.
			if (!AppUtils.canRefreshOnConnection(getApplicationContext(), manualRefresh)) {
				stopSelf();
			} else {
				startForegroundNotification();

				// The manual and peak flags are copied into the thread now, while singleGamertag
				// is read from the service field when the thread reaches that step.
				ControlThread r = new ControlThread(Thread.currentThread(), getApplicationContext(), manualRefresh, this, startId, peakRefresh);
				new Thread(r).start();
			}
		} else {
			stopSelf();
		}
		// The system will not recreate this service on its own after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		refreshRunning = false;		
		
		// Runs after every stop, so the stored progress values are back at their idle state
		// whenever the service is gone.
		resetProgress(manualRefresh, peakRefresh);
		
		super.onDestroy();
	}


	/**
	 * Does the whole refresh off the main thread; every exit, including the early returns for a
	 * missing XUID, passes through finally and so through finishRefresh.
	 */
	private class ControlThread implements Runnable {
		Thread thread;
		Context appContext;
		private boolean manualRefresh;
		private PrimaryRefreshService owner;
		private int startId;
		private boolean peakRefresh;

		public ControlThread(Thread t, Context appContext, boolean manualRefresh, PrimaryRefreshService owner, int startId, boolean peakRefresh) {
			thread = t;
			this.appContext = appContext;
			this.manualRefresh = manualRefresh;
			this.owner = owner;
			this.startId = startId;
			this.peakRefresh = peakRefresh;
		}

		@Override
		public void run() {
			
			AppUtils.appendLog(appContext,"ControlThread.run");
			
			com.fentavik.xboxlivefriends.database.FriendsDatasource datasource = com.fentavik.xboxlivefriends.database.FriendsDatasource.getInstance(appContext);
			FriendsGamesLoader gamesLoader = new FriendsGamesLoader(appContext);
			
			if (owner != null)
		    	owner.refreshIdle = false;
			
			boolean isFirstRefresh = false;
			
			try {
				initSslContext();	
								
		        String xuid = AppUtils.getPrimaryXuid(appContext, false);
	
				// With no stored XUID it is looked up from the primary gamertag and saved; an
				// empty result and a failed lookup both set return code -7 and end the run.
				if (TextUtils.isEmpty(xuid)) {
			        try {
						xuid = fetcher.getXuid(AppUtils.getPrimaryGamertag(appContext, true));
						
						if (TextUtils.isEmpty(xuid)) {
				    		SharedPrefs.put(appContext, "systemXboxLiveStatusError", "XUID missing, please login to Xbox Live"); 
							SharedPrefs.put(appContext, "systemXboxLiveStatusLastReturnCode", -7);
							SharedPrefs.put(appContext, "systemXboxLiveStatusErrorHide", false);
				    		return;
						}	 else {
							SharedPrefs.put(getApplicationContext(),"systemPrimaryXuid", xuid);
						}
					} catch (Exception e1) {
						SharedPrefs.put(appContext, "systemXboxLiveStatusError", "Invalid gamertag"); 
						SharedPrefs.put(appContext, "systemXboxLiveStatusLastReturnCode", -7);
						SharedPrefs.put(appContext, "systemXboxLiveStatusErrorHide", false);
			    		return;
					} 
				}
		        
				// Every stored friend starts flagged as pending; any entry in friendsList still
				// flagged after the two fetches is deleted below.
				List<com.fentavik.xboxlivefriends.database.Friend> databaseFriends = datasource.getAllGamertags();
				
				for (com.fentavik.xboxlivefriends.database.Friend friend : databaseFriends) {
					friend.setPendingRefresh(true);
				}
				
				// An empty database marks a first refresh, which later gives only the primary
				// gamertag's entry the full game list flag "Y".
				if (databaseFriends.size() == 0)
					isFirstRefresh = true;
	
				List<com.fentavik.xboxlivefriends.database.Friend> followingUsers = fetcher.getFollowedUsers(xuid, databaseFriends);
				
				List<com.fentavik.xboxlivefriends.database.Friend> friendsList = fetcher.getMyPresence(xuid,followingUsers);
									
				ArrayList<String> titleIds = new ArrayList<String>();
				
				// All presence rows are dropped here and rebuilt in the second loop, so a friend
				// who gets no row there has no presence at all.
				datasource.deleteAllPresence();
				
				for (com.fentavik.xboxlivefriends.database.Friend friend : friendsList) {
					if (friend.isPendingRefresh()) {
						datasource.deleteGamertag(friend.getGamertagId());
					} else {
						// Entries whose gamertag equals the literal "(null", in any case, are
						// skipped entirely.
						if (!friend.getGamertag().equalsIgnoreCase("(null")) {
						
							// Matching is by XUID first and by name second, and a new row is
							// inserted from the XUID only when both miss.
							com.fentavik.xboxlivefriends.database.Friend centralFriend = datasource.getGamertagByXuid(friend.getXuid());
	
							boolean newFriend = false;
							
							if (centralFriend == null) {
								centralFriend = datasource.getGamertagByName(friend.getGamertag());
							}
							
							if (centralFriend == null) {
								newFriend = true;

								centralFriend = datasource.insertGamertag(friend.getXuid());
							}
							
							if (isFirstRefresh == true) {
								if (friend.getGamertag().equalsIgnoreCase(AppUtils.getPrimaryGamertag(appContext, true))) {
									friend.setFullGameList("Y");
								}
							}
							
				    		friend.setGamertagId(centralFriend.getGamertagId());
	
				    		datasource.updateGamertag(friend);
	
				    		// A newly inserted friend gets its settings written instead of a
				    		// change check, so the first time a friend is seen never raises an
				    		// online notification.
				    		if (newFriend) {
				    			datasource.updateGamertagSettings(friend);
				    		} else {
								notifyFriendChange(friend);
				    		}
	
				    		// Collects distinct title IDs only from friends who are online with a
				    		// non-empty status; one fixed ID is never collected.
				    		if (friend.getTitleIds().size() > 0 && "Y".equalsIgnoreCase(friend.getOnline()) && !TextUtils.isEmpty(friend.getStatus())) {
				    			for (String str : friend.getTitleIds()) {
				    				if (!titleIds.contains(str) && !str.equalsIgnoreCase("1877036175")) {
				    					titleIds.add(str);
				    				}
				    			}
				    		}
						}
					}	
				}
	
				// Only IDs with no stored title go into a single getTitles call, and a failure is
				// only logged, so the refresh goes on and those friends simply find no title
				// below.
				if (titleIds.size() > 0) {
					List<String> ids = new ArrayList<String>();
					
					for (String id : titleIds) {
						ItemGroup group = datasource.getPresenceTitle(id);
						if (group == null) {
							ids.add(id);
						}
					}
					
					if (ids.size() > 0) {
						try {
							List<ItemGroup> items = fetcher.getTitles(ids);
							
							for (ItemGroup item : items) {
								datasource.insertUpdatePresenceTitle(item);
							}
						} catch (Exception ex) {
							AppUtils.appendLog(appContext, "Exception fetching batch titles " + ids.toString() + "/r/n" + ex.getMessage());
						}
					}
				}
				
				for (com.fentavik.xboxlivefriends.database.Friend friend : friendsList) {
					if (friend.isPendingRefresh()) {
						datasource.deleteGamertag(friend.getGamertagId());
					} else {				
						// Cleared first so that an online friend whose titles are all unknown ends
						// with an empty ID rather than a stale one; offline friends get "ZZZZ" and
						// a presence row under it.
						friend.setExophaseId("");
						
						if (!"Y".equalsIgnoreCase(friend.getOnline())) {
							friend.setExophaseId("ZZZZ");
							
							datasource.insertPresence(new Entry("ZZZZ", friend.getXuid(), friend.getGamertag()));
						} else {
							if (friend.getTitleIds().size() > 0 && "Y".equalsIgnoreCase(friend.getOnline()) && !TextUtils.isEmpty(friend.getStatus())) {
			
								ItemGroup gameItem = null;
								ItemGroup secondItem = null;
								
								// A game wins; otherwise the last app is used, the video app only if nothing was chosen before it
								for (String str : friend.getTitleIds()) {
									ItemGroup item = datasource.getPresenceTitle(str);
									if (item != null) {
										if (item.getType().toUpperCase().contains("GAME")) {
											gameItem = item;
											
											break;
										} else if (item.getType().toUpperCase().startsWith("APP")) {
											if (secondItem == null || !item.getTitleId().equalsIgnoreCase("750323071")) {
												secondItem = item;
											}
										}
									}
								}
								
								if (gameItem != null) {
									friend.setExophaseId(gameItem.getTitleId());
		
									datasource.insertPresence(new Entry(gameItem.getTitleId(), friend.getXuid(), friend.getGamertag()));
								} else if (secondItem != null) {
									friend.setExophaseId(secondItem.getTitleId());
		
									datasource.insertPresence(new Entry(secondItem.getTitleId(), friend.getXuid(), friend.getGamertag()));
								}
							} 
						}
						
						datasource.updateGamertagExophaseId(friend);
					}
				}
	
				// The completion flag is only written for scheduled refreshes: true here, false in
				// the general exception handler.
				if (!manualRefresh) {
					SharedPrefs.put(appContext, "systemPrefRefreshComplete", true);
				}

				// Runs after presence is saved; each game is saved with a progress broadcast, so
				// three games report 1/3, 2/3 and 3/3, and an unknown gamertag does nothing.
				if (!TextUtils.isEmpty(singleGamertag)) {
					com.fentavik.xboxlivefriends.database.Friend friend = datasource.getGamertagByName(singleGamertag);
					
					if (friend != null) {
						
						List<GamertagGame> games = fetcher.getGames(friend.getGamertagId(), friend.getXuid());
					
						int gameCount = 1;
						
						for (GamertagGame game : games) {
							AppUtils.broadcastProgress(appContext, ProgressType.PROGRESS_PERCENTAGE, friend.getGamertag(), "Saving Games", gameCount, games.size(), false);
	
							datasource.insertUpdateGametagGame(game);
							
							gameCount++;
						}
					}
				}	
				
				// On success the status message holds the completion time and is marked hidden,
				// unlike the error messages, which are marked visible.
				String result = "Refresh completed successfully at " + DateFormat.getDateFormat(getApplicationContext()).format(System.currentTimeMillis()) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis());
				
	    		SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", result); 
	    		SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", true); 

			} catch (ConfigException confEx) {
				 
				AppUtils.appendLog(getApplicationContext(), "UnAuthorizedException");
				
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);
				
				SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", System.currentTimeMillis());
				
				Intent intent = new Intent(getApplicationContext(), UpdateAuthenticationKeyService.class);
				intent.putExtra("INTENT_REFRESH_MANUAL", manualRefresh);
				intent.putExtra("INTENT_REFRESH_PEAK", peakRefresh);
				intent.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamertag);
				getApplicationContext().startService(intent);
				
				stopSelf(startId);
			} catch (Exception ex) {
				AppUtils.appendLog(getApplicationContext(), new Date().toLocaleString() + " " + ex.getMessage() + " : " + Log.getStackTraceString(ex));
				
				ex.printStackTrace();
				
				if (!manualRefresh) {
					SharedPrefs.put(appContext, "systemPrefRefreshComplete", false);
				}
				
				stopSelf(startId);
				
				if (ex instanceof AuthException) {
					SharedPrefs.put(appContext, "systemXboxLiveStatusLastReturnCode", -4);
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Connection to Xbox Live timed out"); 
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false); 
					
	        		// The toast is posted to the main looper because this code runs on the worker
	        		// thread.
	        		Handler handler = new Handler(appContext.getMainLooper());
	        		handler.post(new ToastTask(appContext, "Error - Xbox Live Connection Timeout"));
				}
	
				if (ex instanceof ServiceException) {
					SharedPrefs.put(appContext, "systemXboxLiveStatusLastReturnCode", -2);
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Xbox Live is currently unavailable"); 
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false); 
				}
	     		
	     		if (ex instanceof NoConnectionException) {
					SharedPrefs.put(appContext, "systemXboxLiveStatusLastReturnCode", -8);
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "No valid data connection"); 
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false); 
	     		}
			} finally {
				 finishRefresh(manualRefresh, peakRefresh);
			}
		}

		@SuppressLint("NewApi")
		private void finishRefresh(boolean manualRefresh, boolean peakRefresh) {
			refreshRunning = false;	
    		
			AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
			
			Intent i = new Intent("com.fentavik.xboxlivefriends.REFRESH");
			sendBroadcast(i);
			
			Log.d("onPostExecute", "executing update");
			
			if (owner != null)
				owner.refreshIdle = true;
	
			stopForeground(true);
			
			stopSelf(startId);
		}

		/**
		 * Replaces the process-wide default HTTPS socket factory on each refresh; if setup fails
		 * the error is only printed and the previous factory stays in use.
		 */
		private void initSslContext() {
			// Install a TLS socket factory that uses the platform's default trust managers
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
		
				sc.init(null, null, new SecureRandom());
				HttpsURLConnection
						.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads manualRefresh, peakRefresh and singleGamertag from the service, so it must run after
	 * onStartCommand has parsed the extras.
	 */
	private void startForegroundNotification() {
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
	
		notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext());
		
		Intent notificationIntent = new Intent(getApplicationContext(), FriendsListActivity.class);
	
		// FLAG_CANCEL_CURRENT cancels any earlier matching pending intent before this one is made.
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		int icon = R.drawable.refreshnotificationicon;
		
		Bitmap picture = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_autorenew_black_48dp);
		
		String CONTENT_TEXT = getResources().getString(R.string.refresh_notification_content_text) + " ";
		
		// The text suffix is the manual string, or "(gamertag)" for a single-gamertag manual
		// refresh; for scheduled refreshes it is the peak or normal string.
		if (manualRefresh) {
			if (TextUtils.isEmpty(singleGamertag)) {
				CONTENT_TEXT = CONTENT_TEXT + getResources().getString(R.string.refresh_notification_content_text_manual);
			} else {
				CONTENT_TEXT = CONTENT_TEXT + "(" + singleGamertag + ")";
			}
		} else {
			if (peakRefresh) {
				CONTENT_TEXT = CONTENT_TEXT + getResources().getString(R.string.refresh_notification_content_text_peak);
			} else {
				CONTENT_TEXT = CONTENT_TEXT + getResources().getString(R.string.refresh_notification_content_text_normal);
			}
		}
		
		notificationBuilder.setContentIntent(intent)
				.setSmallIcon(icon)
				.setLargeIcon(picture)
				.setTicker(getResources()
						.getString(R.string.refresh_notification_ticker))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(getResources()
						.getString(R.string.refresh_notification_content_title))
				.setContentText(CONTENT_TEXT)
				.setColor(getApplicationContext().getResources().getColor(R.color.appcolor));
	
		Notification notification = notificationBuilder.build();
		
		// FLAG_NO_CLEAR keeps the user from swiping the notification away while the refresh runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		startForeground(foregroundId, notification);
	}

	/**
	 * Puts the stored progress back at 0 of 100 with no start time and no text.
	 */
	private void resetProgress(boolean manualRefresh, boolean peakRefresh) {
			refreshRunning = false;		
			
			SharedPrefs.put(getApplicationContext(), "refreshProgressTotal", 100);
			
			SharedPrefs.put(getApplicationContext(), "refreshProgressCurrent", 0);

			SharedPrefs.put(getApplicationContext(), "refreshProgressStartTime", 0L);
			
			SharedPrefs.put(getApplicationContext(), "refreshProgressText", "");

			if (!refreshIdle)
				AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
		}

	/**
	 * Notifies only when the friend is now online, was not online before and has notifications on.
	 * For example, a previous status "N", online "Y" and notification "Y" show notification
	 * gamertagId + 100 (gamertagId 5 gives 105); going offline cancels that same ID.
	 */
	private void notifyFriendChange(com.fentavik.xboxlivefriends.database.Friend friend) {
		boolean currentlyOnline = false;
		
		if (friend.getPreviousStatus() != null)
			currentlyOnline = friend.getPreviousStatus().toUpperCase(Locale.getDefault()).equalsIgnoreCase("Y");
				
		AppUtils.appendLog(getApplicationContext(), "PublishProgress " + friend.getGamertag() + " " + currentlyOnline + " --> " + "Y".equalsIgnoreCase(friend.getOnline()) + " : Notification " + "Y".equalsIgnoreCase(friend.getNotification()));
		
		if (("Y".equalsIgnoreCase(friend.getOnline())) && ("Y".equalsIgnoreCase(friend.getOnline()) != currentlyOnline) && ("Y".equalsIgnoreCase(friend.getNotification()))){
			AppUtils.appendLog(getApplicationContext(), "Notification needed" + friend.getGamertag());
			
			String ringtone = friend.getGamertagSound();
			
			// An empty per-friend sound falls back to the system default notification sound.
			if (TextUtils.isEmpty(ringtone)) {
				ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
			}					

			Bitmap gamerPictureBitmap = BitmapLoader.loadBitmap(getApplicationContext(), friend.getGamerpicUrl(), false, 999, null, null, null, null, false, false, 100, 100);

			NotificationHelper.showNotificationWithUri(friend.getGamertagId() + 100, getApplicationContext(), friend.getGamertag() + " " + getResources().getString(R.string.online_notification_ticker), friend.getStatus(), gamerPictureBitmap, 
					Uri.parse(ringtone), false);
		} else if (!"Y".equalsIgnoreCase(friend.getOnline())) {
			NotificationHelper.cancelNotification(getApplicationContext(), friend.getGamertagId() + 100);
		}
	}
}
