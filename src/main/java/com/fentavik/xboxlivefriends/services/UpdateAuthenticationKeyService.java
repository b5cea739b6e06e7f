/*
 * Refreshes the Xbox Live OAuth access token by loading an authentication page in an overlay
 * WebView while running as a foreground service with a notification. onStartCommand builds the
 * notification, the overlay WebView and a WebViewTimeoutTask, then fetchPage reads the intent
 * extras, decrypts the page address and loads it. When a finished page URL carries an access
 * token, the token is stored and AuthenticationRunnable calls XboxLiveApi.authenticate on a worker
 * thread, records the outcome in SharedPrefs, updates the widgets and may start the primary
 * refresh. A lost connection, an SSL error or a timeout takes the other exits, and each path ends
 * in stopAuthentication, which tears down the task, the overlay, the notification and the service.
 */
package com.fentavik.xboxlivefriends.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fentavik.xboxlivefriends.AesCrypto;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.api.XboxLiveApi;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.parser.FriendsParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateAuthenticationKeyService  extends Service {

	public static String prefsName = "xboxLiveFriends";

	/**
	 * Static flag readable by other code in the process; set true at the start of onStartCommand
	 * and cleared in onDestroy and stopAuthentication.
	 */
	public static boolean isRunning = false;
	
	private FriendsDatasource friendsDatasource;
	private NotificationManager notificationManager; 
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * One ID shared by the foreground notification, its progress update and every cancel call, so
	 * all of them act on the same notification.
	 */
	final int notificationId = 2;
	boolean loadFailed = false;
	boolean stopRequested = false;
	String lastErrorMessage = "";
	String currentUrl = null;
	WebView webView;
	String failingUrl;
	/**
	 * Created per start before fetchPage runs, because stopAuthentication cancels it even on the
	 * no-connection path and would otherwise hit a null reference.
	 */
	WebViewTimeoutTask webViewTask;
	/**
	 * Read by WebViewTimeoutTask: a change between polls restarts its countdown, and the value 100
	 * switches the notification to an indeterminate bar.
	 */
	int progress;
	boolean refreshManual;
	boolean refreshPeak;
	boolean refreshKeyOnly;
	String singleGamertag;
	LinearLayout container;
	String authUrl = "";
	/**
	 * Chooses the overlay layout in addWebViewToWindow: false gives a zero-sized window that takes
	 * no focus or touches, true gives a 1000x1500 window at the top left.
	 */
	boolean visibleWebView = false;
	
    Intent refreshIntent;
    FriendsParser xboxLiveHelper;

	public UpdateAuthenticationKeyService() {}
	
    @Override
    public void onCreate() {
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {			
		isRunning = true;
		
		AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.onStartCommand");
		
		// Kept because fetchPage reads the refresh extras from this intent.
		refreshIntent = intent;

	    // Runs first so that notificationManager and notificationBuilder exist; the timeout task
	    // and every exit path use them.
	    startForegroundNotification();
	    
    	addWebViewToWindow();
    	
    	// Created after addWebViewToWindow so it holds the new WebView. With pollLimit 6 the task
    	// makes 6*4 = 24 one-second polls, so it times out after about 24 seconds without a
    	// progress change.
    	webViewTask = new WebViewTimeoutTask(getApplicationContext(), webView, 6);
    	
		// Used on every outcome to push the stored error text to the widgets.
		friendsDatasource = new FriendsDatasource(getApplicationContext());
	    xboxLiveHelper = new FriendsParser(this);
	  
	    // Marks an authentication run as active; every outcome below resets this timestamp to 0.
	    SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", System.currentTimeMillis());

	    fetchPage();

		// The system will not restart the service with a null intent, which matters because
		// fetchPage reads from refreshIntent.
		return START_NOT_STICKY;
    }
    
    private void startForegroundNotification() {
	    
	    notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
	    Intent intent = new Intent(getApplicationContext(), FriendsListActivity.class);
	    // Tapping the notification opens FriendsListActivity; FLAG_CANCEL_CURRENT cancels any
	    // existing pending intent with the same request code before creating this one.
	    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	    
	    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_https_black_48dp);
		notificationBuilder.setContentIntent(pendingIntent)
		.setSmallIcon(R.drawable.refreshnotificationicon)
		.setLargeIcon(largeIcon)
	    .setTicker(getResources().getString(R.string.refresh_notification_ticker))
	    .setWhen(System.currentTimeMillis())
	    .setAutoCancel(true)
	    .setContentTitle(getResources().getString(R.string.refresh_notification_content_title) + " Authentication")
	    .setContentText("Refreshing Xbox Live authentication keys")
	    .setColor(getApplicationContext().getResources().getColor(R.color.appcolor));

		Notification notification = notificationBuilder.build();
		
		// FLAG_NO_CLEAR keeps the user from swiping the notification away while the run is in
		// progress.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		startForeground(notificationId, notification);	
    	
    }
    
	/**
	 * Adds a LinearLayout holding a new WebView directly to the WindowManager as a TYPE_PHONE
	 * window, so it needs overlay permission; XboxLiveStatusRefreshService checks
	 * AppUtils.getOverlayPermissionError before starting this service. The container field is what
	 * removeWebView later detaches.
	 */
	private void addWebViewToWindow() {
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams params;

		if (visibleWebView) {
			params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE,
	                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, 
	                PixelFormat.RGB_565);
			
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = 0;
				params.y = 0;
				params.width = 1000;
				params.height = 1500;
		} else {
			params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_PHONE,
		                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
		                PixelFormat.TRANSLUCENT);
		                params.gravity = Gravity.TOP | Gravity.LEFT;
		                params.x = 0;
		                params.y = 0;
		                // Zero width and height, together with the not-focusable and not-touchable
		                // flags, leave the page loading without being seen.
		                params.width = 0;
		                params.height = 0;
		}

	                container = new LinearLayout(this);
	                container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	                webView = new WebView(this);
	                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	                
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);                	
	                } else {
	                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);                	
	                }
	                container.addView(webView);
	                windowManager.addView(container, params);
	}

	@Override
	public void onDestroy() {
		// Detaches the overlay so the window does not outlive the service; this may run after
		// stopAuthentication has already removed it.
		isRunning = false;
		
		removeWebView();

		super.onDestroy();
	}
    
    private void removeWebView() {
		// removeView throws if the container is no longer attached, as on the second removal from
		// onDestroy; the exception is swallowed so repeated calls do nothing.
		try {
			if (container != null) {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				wm.removeView(container);
			}
		} catch (Exception e) {
			//ignore
		}
    }
    
    /**
     * Common teardown for the success, SSL-error, timeout and no-connection paths: cancelling the
     * task keeps it from reporting a timeout, then the overlay, the notification and the service
     * are removed.
     */
    private void stopAuthentication() {
		webViewTask.cancel(true);
		removeWebView();
		notificationManager.cancel(notificationId);
		stopForeground(true);
		stopSelf();
		isRunning = false;
    }

    /**
     * Runs on a single-thread executor once a token arrives. On success it clears the error state,
     * stores return code 1, sets the relogin and cookie-refresh flags to false and starts the
     * primary refresh. If any exception is thrown, it instead stores "Cannot Re-Authenticate Xbox
     * Live" with code -4.
     */
    private class AuthenticationRunnable implements Runnable {
        public void run() {
          	try {
  	    		XboxLiveApi xboxLiveApi = new XboxLiveApi(getApplicationContext(), refreshManual);
  	    		xboxLiveApi.authenticate();
  	    		
	    		SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "");
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 1);
				SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", true);
				
	    		SharedPrefs.put(getApplicationContext(), "xboxLiveReloginAttempted", false);
	    		// XboxLiveStatusRefreshService reads this flag; with it false and the return code
	    		// 1, the next status refresh goes straight to the primary refresh instead of
	    		// starting this service.
	    		SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", false);	  	    		
	  	    		
				// Keeps a second primary refresh from starting while one is already running.
				if (AppUtils.isPrimaryRefreshRunning(getApplicationContext()) == false) {
					AppUtils.startPrimaryRefresh(getApplicationContext(), refreshManual, refreshPeak, singleGamertag);
				}
	    		
  	    	} catch (Exception e) {
	    		AppUtils.appendLog(getApplicationContext(), "Cannot Re-Authenticate Xbox Live");
  	    		SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Cannot Re-Authenticate Xbox Live");
  	    		SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -4);
				SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
  	    	}
		
			// Read back from SharedPrefs, so the text is empty after success and holds the error
			// message after a failure.
			String errorText = SharedPrefs.get(getApplicationContext(), "systemXboxLiveStatusError", "");
			friendsDatasource.updateWidgets(errorText, true);
			
			notificationManager.cancel(notificationId);

			stopAuthentication();
        }
    }
    
    /**
     * Empty binder; onBind hands it out, but it exposes no methods.
     */
    public class LocalBinder extends Binder {
    }

    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    
	@Override
    public IBinder onBind(Intent intent) 
    {
        return binder;
    }
	
	/**
	 * Reads the refresh options (manual and peak default to false, the single gamertag may be
	 * null) and stops at once if AppUtils.canRefreshOnConnection rejects the current connection.
	 * Otherwise it decrypts the page address, configures the WebView, installs the client that
	 * handles each outcome, starts the timeout task and loads the page.
	 */
	private void fetchPage() {
		AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.fetchPage");
		
		refreshManual = refreshIntent.getBooleanExtra("INTENT_REFRESH_MANUAL", false);
		refreshPeak = refreshIntent.getBooleanExtra("INTENT_REFRESH_PEAK", false);
		singleGamertag = refreshIntent.getStringExtra("INTENT_REFRESH_SINGLE_GAMERTAG");
		refreshKeyOnly = refreshIntent.getBooleanExtra("INTENT_REFRESH_KEY_ONLY", false);
		
		boolean connected = AppUtils.canRefreshOnConnection(getApplicationContext(), refreshManual);
		
		if (!connected) {
			AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.fetchPage no valid data connection");
			stopAuthentication();
		} else {
			try {
				// If decryption throws, the failure is only printed and the steps below still run.
				authUrl = AesCrypto.decrypt(AesCrypto.secretKey, "9351B23591F9CE45A769CCA7F710732054DC02882F35CC05DD4BF45136F31A712A26C2448305826C43A184162C94B6E8E084026881F4EF0C8666343CBD4D9F370DC3CAEDB48DCCD66F51F5D294B7860599BB8EA5EAE22B918AD27AB79716105959238D5D3B309B7EA6AA42707E1EBCCA33A368CDE0A4DC274A390F228A0E29BD74BB244109743B8869CEF1AE19CF3950CB7DEB079B5A4E02B66027937F11FEAAEEBB2412239961B51CCA543B5293A799761BC05B5DA64C036A1A97826A7B4840CD1955CA747A6EE1AB4A289DBE6B788C3FB3CBFFAC8A5BBF51CEF00E9CBC67D4");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The completion flag is cleared only for automatic refreshes, while the peak flag is
			// stored on every run.
			if (!refreshManual) {
				SharedPrefs.put(getApplicationContext(), "systemPrefRefreshComplete", false);
			}
			SharedPrefs.put(getApplicationContext(), "systemPrefRefreshPeak", refreshPeak);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			// Images are not loaded because only the URL of each finished page is examined.
			webView.getSettings().setLoadsImagesAutomatically(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setNeedInitialFocus(false);
			
			WebViewClient client = new WebViewClient() {
		
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					AppUtils.appendLog(getApplicationContext(), "onReceivedSslError - Proceed");
					
					handler.cancel();				
					
					String errorText = "";
					switch (error.getPrimaryError()) {
						case SslError.SSL_DATE_INVALID: errorText = "SSL Date Invalid"; break;
						case SslError.SSL_EXPIRED: errorText = "SSL Expired"; break;
						case SslError.SSL_IDMISMATCH: errorText = "ID Mismatch"; break;
						case SslError.SSL_INVALID: errorText = "SSL Invalid"; break;
						case SslError.SSL_NOTYETVALID: errorText = "SSL Not Yet Valid"; break;
						case SslError.SSL_UNTRUSTED: errorText = "SSL Untrusted"; break;
					}
					
		  	    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Xbox Live SSL Error '" + errorText + "'");
		  	    	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -10);
		  			SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
		  			SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
					
					String errorMessage = SharedPrefs.get(getApplicationContext(), "systemXboxLiveStatusError", "");
					friendsDatasource.updateWidgets(errorMessage, true);
					
					notificationManager.cancel(notificationId);
					    
					stopAuthentication();					
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {}

				@SuppressLint("NewApi")
				@Override
				public void onPageFinished(WebView view, String url) {
					
					// Kept so that a timeout can log the last page that finished loading.
					currentUrl = url;
					
					// The token comes back in the URL fragment, up to the next "&" or the end.
					// Example: "...#access_token=abc&expires_in=3600" stores "abc".
					if (url.contains("#access_token=")) {
						
						int start = url.indexOf("#access_token=", 0);
						String accessToken = url.substring(start+"#access_token=".length());
						if (accessToken.contains("&")) {
							accessToken = accessToken.substring(0, accessToken.indexOf("&"));
						}
						SharedPrefs.put(getApplicationContext(), "xboxAPIOauthAccessToken", accessToken);	
						
						SharedPrefs.put(getApplicationContext(), "xboxAPIOauthRPSToken", "");	
						SharedPrefs.put(getApplicationContext(), "xboxAPIOauthRPSTokenExpire", (long) 0);
			
						System.err.println("AccessToken received");
						
						try {
							// WebView callbacks run on the UI thread, so authenticate is moved
							// onto a new single-thread executor.
							ExecutorService executor = Executors.newFixedThreadPool(1);
							executor.execute(new AuthenticationRunnable());
							// The runnable records the outcome and stops the service itself, so
							// this callback does not wait for it on the UI thread.
							executor.shutdown();
						} catch (Exception e){
							e.printStackTrace();
					    }

					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						        String description, String failingUrl) {
						    	// Only logs and records the failure without ending the run, so a
						    	// failed load is ended by the timeout task.
						    	super.onReceivedError(view, errorCode, description, failingUrl);
					AppUtils.appendLog(getApplicationContext(), "onReceivedError " + description + "/" + failingUrl);
					loadFailed = true;
					UpdateAuthenticationKeyService.this.failingUrl = description;
				}
	
			};
	
			webView.setWebViewClient(client);
	
			AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.fetchPage execute task and load url");
	
			// Uses the thread pool executor so the watchdog runs alongside other AsyncTasks
			// instead of queuing behind them on the default serial executor.
			webViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			
			webView.loadUrl(authUrl);
		}
	}
	
	/**
	 * Watchdog for the page load. If its polling loop runs out without being cancelled,
	 * onPostExecute stops the load, records a timeout with code -4 and stops the service. The
	 * success, SSL and no-connection paths cancel it through stopAuthentication; the loop then
	 * returns at its next poll, and AsyncTask calls onCancelled instead of onPostExecute, so no
	 * timeout is reported.
	 */
	@SuppressLint("NewApi")
	private class WebViewTimeoutTask extends AsyncTask<Void, Void, Boolean>
	{
	    private WebView webView = null;
	    /**
	     * The default of 6 is always overwritten by the constructor argument.
	     */
	    private int pollLimit = 6;
	    private Context context;

	    public WebViewTimeoutTask(Context context, WebView webView, int pollLimit) {
	    	AppUtils.appendLog(getApplicationContext(), "WebViewTask");
	    	this.pollLimit = pollLimit;
	    	this.context = context;
	        this.webView = webView;
	    }

	    protected void onPreExecute()
	    {
	    	AppUtils.appendLog(getApplicationContext(), "WebViewTask.onPreExecute");
	        super.onPreExecute();
	    }

	    /**
	     * The Boolean result is always false, and onPostExecute ignores it.
	     */
	    protected Boolean doInBackground(Void...nothing)
	    {
	    	int progressChangeSinceLastPolled = 0;
	    	boolean complete = false;
	    	// Polls once a second; the countdown restarts whenever the progress value changes
	    	for (int i=0; i < pollLimit * 4; i++)
	        {
	    		AppUtils.appendLog(context, "doInBackground" + i + "<" + pollLimit*4);
	            android.os.SystemClock.sleep(1000);
	            
	            // Example: a change seen at i = 10 sets i to 0, the loop's increment makes it 1,
	            // and so 23 more one-second polls follow before the timeout.
	            if (progressChangeSinceLastPolled != progress) {
	            	i = 0;
	            }
	            
	            progressChangeSinceLastPolled = progress;
	        
	            if (isCancelled()) {
	            	AppUtils.appendLog(context, "isCancelled");
	            	return false;
	            }
	            
	            // The notification switches to an indeterminate bar once, and complete stops it
	            // being rebuilt on later polls. The loop keeps counting after this point, so the
	            // timeout still applies.
	            if (progress == 100 && notificationBuilder != null) {
	            	
	            	if (complete == false) {	
	            		  notificationBuilder.setProgress(100, 0, true);
	          		    Notification notification = notificationBuilder.build();
		          		notification.flags |= Notification.FLAG_NO_CLEAR;	            	  
		        			notificationManager.notify(notificationId, notification);	            		
	            	}
	            	
	            	complete = true;
	            	continue;
	            }
	            
	            
	            
	        }
	                          
	        return false;
	    }

	    /**
	     * Runs only when the loop ran out without the task being cancelled.
	     */
	    protected void onPostExecute(Boolean nothing)
	    {
	    	AppUtils.appendLog(context, "WebViewTask.onPostExecute");
	        if (isCancelled())
	        {
	        	return;
	        }

	        // The outer field and this.webView refer to the same WebView, which onStartCommand
	        // passed to the constructor.
	        if (UpdateAuthenticationKeyService.this.webView != null) {
	        	this.webView.stopLoading();
	        }
	        
	        AppUtils.appendLog(context, "Error Timed out on page " + currentUrl);
        	AppUtils.appendLog(context, "Connection to Xbox Live timed out");
	    	SharedPrefs.put(context, "systemXboxLiveStatusError", "Connection to Xbox Live timed out");
	    	SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", -4);
			SharedPrefs.put(context, "xboxLiveStatusActivityRunningTimestamp", 0L);
			SharedPrefs.put(context, "systemXboxLiveStatusErrorHide", false);
			
			String errorText = SharedPrefs.get(context, "systemXboxLiveStatusError", "");
			friendsDatasource.updateWidgets(errorText, true);
			
			notificationManager.cancel(notificationId);
			
		    stopAuthentication();
	    }
	}    
    
}
