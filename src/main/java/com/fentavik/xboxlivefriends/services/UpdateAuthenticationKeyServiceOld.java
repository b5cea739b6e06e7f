/*
 * Refreshes Xbox Live authentication by loading a sign-in URL in a WebView that runs as a window
 * overlay from a foreground service, then hands the loaded page's HTML to
 * FriendsParser.checkSyncStatus and records the outcome in SharedPrefs, the widgets and the
 * notification. onStartCommand builds the notification, the window, two AsyncTasks and the parser,
 * then calls fetchPage. The WebView callbacks, the JavaScript bridge and the WebViewTask timeout
 * all share the progress, currentUrl, retry counters and authUrl fields. Each of them ends the run
 * through stopAuthentication, which cancels both tasks, detaches the window and stops the service.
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
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.AesCrypto;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.notifications.NotificationHelper;
import com.fentavik.xboxlivefriends.parser.FriendsParser;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Foreground service that loads the Xbox Live authentication page in a hidden, window-attached
 * WebView. It hands the page HTML to FriendsParser and records the outcome in SharedPrefs and the
 * widgets. Every exit path ends in stopAuthentication().
 */
public class UpdateAuthenticationKeyServiceOld extends Service {

    /**
     * Static flag that other classes can read. onStartCommand sets it to true, and
     * stopAuthentication and onDestroy set it back to false.
     */
    public static boolean isRunning = false;

    public static String prefsName = "xboxLiveFriends";

    /**
     * One id serves the foreground notification, the progress updates from onProgressChanged and
     * WebViewTask, and every cancel call, so each of them replaces or removes the same
     * notification.
     */
    final int NOTIFICATION_ID = 1234;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Encoded with Uri.encode and substituted for the {1} placeholder when fetchPage builds
     * authUrl.
     */
    String returnUrlParam;

    FriendsParser friendsParser;
    private FriendsDatasource friendsDatasource;

    /**
     * Set by onReceivedError and read by the next onPageFinished, which takes the reload branch
     * and then clears the flag.
     */
    boolean loadFailed = false;
    /**
     * Holds the error description passed to onReceivedError, not the URL. It is logged and becomes
     * the stored status error once reloads run out.
     */
    String failingUrl;
    /**
     * Counts reloads after failed loads. The limit test in onPageFinished is reloadCount > 3, so
     * values 0 to 3 each trigger one more load and the fifth failure stops the run.
     */
    int reloadCount = 0;

    /**
     * These four are read from the start intent in fetchPage. On success they are passed to
     * AppUtils.startPrimaryRefresh, or they suppress that call when refreshKeyOnly is set.
     */
    boolean refreshManual;
    boolean refreshPeak;
    boolean refreshKeyOnly;
    String singleGamertag;

    private final IBinder binder = new LocalBinder();

    /**
     * The last URL reported by onPageFinished. JsBridge.showHTML passes it to processHtml, and
     * WebViewTask's timeout uses it to tell a login page, a logout page or a terms page from a
     * plain timeout.
     */
    String currentUrl;

    int refreshCount = 0;
    /**
     * Counts parser results of -1 since the last fetchPage. processHtml reloads authUrl while it
     * is 3 or less, so the fourth -1 falls through to the error path.
     */
    int scriptRetries = 0;
    /**
     * Incremented on each processLogin call and never reset by fetchPage. Only a call that raises
     * it above 1 clears cookies and redirects to sign-in.
     */
    int loginRetries = 0;

    Intent refreshIntent;

    /**
     * Chooses between a 1000x1500 touchable window and a 0x0 window that takes no touch or focus
     * in addWebViewToWindow.
     */
    boolean visibleWebView = false;

    /**
     * Written on the UI thread by onProgressChanged and polled from WebViewTask's background
     * thread to detect stalled loading and completion.
     */
    int progress;

    boolean stopRequested = false;

    LinearLayout container;
    WebView webView;
    WebViewTask webViewTask;
    KeepAliveTask keepAliveTask;

    /**
     * Built in fetchPage. It is the first URL loaded, the target of every reload, the prefix that
     * onPageFinished matches before extracting HTML, and the returnUrl for sign-in redirects.
     */
    String authUrl = "";

    public UpdateAuthenticationKeyServiceOld() {
        returnUrlParam = "";
        authUrl = "";
    }

    @Override
    public void onCreate() {
    }

    /**
     * The order matters: the window and webView must exist before the two tasks capture it, and
     * refreshIntent must be set before fetchPage reads its extras. START_NOT_STICKY means the
     * system does not restart the service if it is killed mid-refresh.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        isRunning = true;
        AppUtils.appendLog(getApplicationContext(),"UpdateAuthenticationKeyService.onStartCommand");

        refreshIntent = intent;

        startForegroundNotification();

        addWebViewToWindow();

        webViewTask = new WebViewTask(getApplicationContext(),webView,6);
        friendsDatasource = new FriendsDatasource(getApplicationContext());
        friendsParser = new FriendsParser(UpdateAuthenticationKeyServiceOld.this);

        // Marks a refresh as in progress. Every failure path resets this timestamp to 0, and the
        // success path leaves it for the primary refresh.
        SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", System.currentTimeMillis());

        keepAliveTask = new KeepAliveTask(getApplicationContext(),webView);

        // Both tasks use THREAD_POOL_EXECUTOR. On AsyncTask's default serial executor the
        // long-sleeping keep-alive loop would hold the only thread and the WebViewTask timeout
        // would never start.
        keepAliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        fetchPage();

        return START_NOT_STICKY;
    }

    /**
     * Posts the ongoing notification and promotes the service to the foreground. Its builder is
     * kept in a field so later progress updates can rebuild the same notification.
     */
    private void startForegroundNotification() {
        notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext());

        Intent notificationIntent = new Intent(this.getApplicationContext(), NotificationHelper.class);
        PendingIntent intent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap contentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_https_black_48dp);

        notificationBuilder.
                setContentIntent(intent)
                .setSmallIcon(R.drawable.refreshnotificationicon)
                .setLargeIcon(contentIcon)
                .setTicker(getResources().getString(R.string.refresh_notification_ticker))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.refresh_notification_content_title) + " Authentication")
                .setContentText("Refreshing Xbox Live authentication keys")
                .setColor(Color.parseColor("#2eab11"));


        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away while the refresh runs.
        // Each rebuilt progress notification sets it again because build() returns a fresh
        // Notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Attaches the WebView to a TYPE_PHONE window so it lives in a real window while the service
     * has no activity. With visibleWebView false the window is 0x0, translucent, and neither
     * touchable nor focusable.
     */
    private void addWebViewToWindow() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams wmParams;

        if (visibleWebView) {
            wmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.RGB_565);
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            wmParams.x = 0;
            wmParams.y = 0;
            wmParams.width = 1000;
            wmParams.height = 1500;
        }else{
            wmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            wmParams.x = 0;
            wmParams.y = 0;
            wmParams.width = 0;
            wmParams.height = 0;
        }

        container = new LinearLayout(this);
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(parentParams);

        webView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        // Uses hardware layers from Lollipop on and software rendering on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        }else {
            webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

        container.addView(webView);

        // This window must be removed again, which removeWebView does.
        windowManager.addView(container,wmParams);
    }

    /**
     * Calls removeWebView even when stopAuthentication already did so. The exception from the
     * repeated removal is swallowed in removeWebView before the WebView is destroyed.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        removeWebView();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private void removeWebView() {
        try {
            // container is null only if onStartCommand never ran. Any exception from removeView,
            // including one for an already detached view, is ignored.
            if (container != null) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                windowManager.removeView(container);
            }
        }catch(Exception ex) {

        }
    }

    /**
     * Shared teardown for every outcome. It cancels the keep-alive thread and the timeout task,
     * detaches the WebView, drops the notification and stops the service.
     */
    private void stopAuthentication() {
        //Stop keep alive task
        keepAliveTask.cancel(true);
        webViewTask.cancel(true);

        removeWebView();

        notificationManager.cancel(NOTIFICATION_ID);

        stopForeground(true);

        //Stop Service
        stopSelf();

        isRunning = false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Reads the refresh options from the intent, builds authUrl, configures the WebView and its
     * clients, starts the timeout task and loads the page. Without a usable connection it only
     * clears the running timestamp and stops.
     */
    private void fetchPage() {
        AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.fetchPage");

        scriptRetries = 0;

        refreshManual = refreshIntent.getBooleanExtra("INTENT_REFRESH_MANUAL", false);
        refreshPeak = refreshIntent.getBooleanExtra("INTENT_REFRESH_PEAK", false);

        singleGamertag = refreshIntent.getStringExtra("INTENT_REFRESH_SINGLE_GAMERTAG");

        refreshKeyOnly = refreshIntent.getBooleanExtra("INTENT_REFRESH_KEY_ONLY", false);

        if (AppUtils.canRefreshOnConnection(getApplicationContext(), refreshManual)) {

            //Xbox Live authentication URL
            try {
                // Produces the URL by running AesCrypto.decrypt on the stored constant, then
                // substituting the client id for {0} and the encoded returnUrlParam for {1}. If
                // decryption throws, the exception is only printed and authUrl keeps its previous
                // value.
                authUrl = AesCrypto.decrypt(AesCrypto.secretKey,"15106E536148E902E8D9344B4BC7C83ACF950B3DF9F917C0D0FA84A78751FC7513F86EC4CA981B132B61FBB9AF43F65CF87EBD5A69371D473B39A407CD669282")
                        .replace("{0}",AppUtils.getClientId()).replace("{1}",Uri.encode(returnUrlParam));
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            // A manual refresh leaves the completion flag alone. Scheduled refreshes mark it
            // incomplete before loading.
            if (!refreshManual) {
                SharedPrefs.put(getApplicationContext(), "systemPrefRefreshComplete", false);
            }

            SharedPrefs.put(getApplicationContext(), "systemPrefRefreshPeak", refreshPeak);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Images are not needed to read the page HTML, so they are not loaded.
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setNeedInitialFocus(false);

            // Exposes JsBridge to page scripts as window.HTMLOUT. The injected scripts below call
            // showHTML and processLogin through that name.
            webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage cmsg) {
                    // Returning true consumes page console messages so they are not passed on to
                    // the default handling.
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Stores the percentage for WebViewTask's stall detection and mirrors it in
                    // the notification as a determinate bar, for example 40 of 100.
                    UpdateAuthenticationKeyServiceOld.this.progress = progress;

                    if (notificationBuilder != null) {
                        notificationBuilder.setProgress(100, progress, false);

                        Notification notification = notificationBuilder.build();
                        notification.flags |= Notification.FLAG_NO_CLEAR;

                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er) {
                    AppUtils.appendLog(getApplicationContext(),"onReceivedSslError - Proceed");

                    // The load is cancelled on any certificate error. The error is then recorded
                    // with return code -10 and a readable name, which stays empty for codes not
                    // listed, and the run ends.
                    handler.cancel();

                    String errorString = "";

                    switch(er.getPrimaryError()) {
                        case SslError.SSL_DATE_INVALID:
                            errorString = "SSL Date Invalid";
                            break;
                        case SslError.SSL_EXPIRED:
                            errorString = "SSL Expired";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            errorString = "ID Mismatch";
                            break;
                        case SslError.SSL_INVALID:
                            errorString = "SSL Invalid";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            errorString = "SSL Not Yet Valid";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            errorString = "SSL Untrusted";
                            break;
                        default:
                            break;
                    }

                    SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Xbox Live SSL Error '" + errorString + "'");
                    SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -10);
                    SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
                    SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);

                    String errorText = SharedPrefs.get(getApplicationContext(), "systemXboxLiveStatusError", "");
                    friendsDatasource.updateWidgets(errorText,true);

                    notificationManager.cancel(NOTIFICATION_ID);

                    stopAuthentication();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                @SuppressLint("NewApi")
                public void onPageFinished(WebView view, String url) {
                    // Persists cookies from this load before anything else reads currentUrl or
                    // reloads.
                    CookieSyncManager.getInstance().sync();
                    currentUrl = url;

                    AppUtils.appendLog(getApplicationContext(),"onPageFinished " + url);

                    // Only pages under authUrl are scraped. Other finished pages, such as sign-in
                    // redirects, are left for WebViewTask's timeout to classify through
                    // currentUrl. A failed load, or a URL not starting with http, takes the reload
                    // branch.
                    if (!loadFailed && url.startsWith("http")) {

                        if (url.startsWith(authUrl)) {
                            AppUtils.appendLog(getApplicationContext(), "WebViewClient.onPageFinished Match Store Authentication Keys");

                            // evaluateJavascript exists from KitKat on. Older releases run the
                            // same script through a javascript: URL, and both send the wrapped
                            // html innerHTML to JsBridge.showHTML.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                AppUtils.appendLog(getApplicationContext(),"onPageFinished - evaluateJavascript");

                                view.evaluateJavascript("window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');",null);
                            } else {
                                AppUtils.appendLog(getApplicationContext(),"onPageFinished - loadUrl javascript");

                                view.loadUrl("javascript:" + "window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                            }
                        }

                    }else{
                        AppUtils.appendLog(getApplicationContext(),"Error " + failingUrl);
                        AppUtils.appendLog(getApplicationContext(),"Error " + failingUrl);

                        loadFailed=false;

                        // Worked trace: failures with reloadCount 0, 1, 2 and 3 each reload
                        // authUrl and raise the count. The fifth failure sees 4 > 3, stores return
                        // code -5 with the error text, updates the widgets and stops.
                        if (reloadCount > 3) {
                            AppUtils.appendLog(getApplicationContext(),"Error reloading failed");

                            SharedPrefs.put(getApplicationContext(),"systemXboxLiveStatusLastReturnCode", -5);
                            SharedPrefs.put(getApplicationContext(),"systemXboxLiveStatusError", failingUrl);
                            SharedPrefs.put(getApplicationContext(),"systemXboxLiveStatusErrorHide", false);

                            AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()),null);

                            notificationManager.cancel(NOTIFICATION_ID);

                            SharedPrefs.put(getApplicationContext(),"xboxLiveStatusActivityRunningTimestamp", 0L);

                            stopAuthentication();
                        }else{
                            // Resets the parser retry budget so each reload gets its own three -1
                            // retries.
                            scriptRetries=0;
                            reloadCount++;

                            AppUtils.appendLog(getApplicationContext(),"Error reload " + reloadCount);

                            view.loadUrl(authUrl);
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    AppUtils.appendLog(getApplicationContext(),"onReceivedError " + description + "/" + failingUrl);

                    loadFailed = true;
                    UpdateAuthenticationKeyServiceOld.this.failingUrl = description;
                }
            });

            AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.fetchPage execute task and load url");

            webViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            webView.loadUrl(authUrl);
        } else {
            AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.fetchPage no valid data connection");

            SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);
            stopAuthentication();
        }
    }
    public class JsBridge {
        @JavascriptInterface
        public void showHTML(String html) {
            AppUtils.appendLog(getApplicationContext(),"MyJavaScriptInterface.showHTML");
            processHtml(html, currentUrl);
        }

        @JavascriptInterface
        public void logMessage(String message) {
            AppUtils.appendLog(getApplicationContext(),"logMessage " + message);
        }

        @JavascriptInterface
        public void processLogin(String html) {
            AppUtils.appendLog(getApplicationContext(),"MyJavaScriptInterface.processLogin");
            UpdateAuthenticationKeyServiceOld.this.processLogin(html);
        }
    }

    /**
     * Classifies the scraped page with FriendsParser.checkSyncStatus. A result of -1 retries the
     * page load up to three times, 1 counts as success and may start the primary refresh, and
     * every other value updates the widgets with the stored error. All paths except a retry end in
     * stopAuthentication.
     */
    private void processHtml(String html, String url) {
        try {
            AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.processHTML");

            // Reaching the authenticated page resets the login-failure count that processLogin
            // increments.
            SharedPrefs.put(getApplicationContext(), "xboxLiveLoginAttempts", 0L);

            int processReturn = friendsParser.checkSyncStatus(html,true);
            if (processReturn == -1) {
                scriptRetries++;
                if (scriptRetries <= 3) {
                    AppUtils.appendLog(getApplicationContext(), "JS Error - Retrying");
                    AppUtils.appendLog(getApplicationContext(), "Javascript not supported error retry " + scriptRetries);

                    // Sleeping blocks only the bridge thread. The reload is posted because WebView
                    // methods must run on the UI thread.
                    SystemClock.sleep(3000);

                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(authUrl);
                        }
                    });
                    return;
                }
            }else if (processReturn == -2) {
                AppUtils.appendLog(getApplicationContext(), "Xbox Live is down");
            }else if (processReturn == -3) {
                AppUtils.appendLog(getApplicationContext(), "Unknown error");
            }else {
                SharedPrefs.put(getApplicationContext(),"xboxLiveReloginAttempted", false);
                SharedPrefs.put(getApplicationContext(),"systemXboxLiveCookieRefreshRequired", false);
            }

            // The timeout task is cancelled before the pause, so it cannot fire while this result
            // is being handled.
            webViewTask.cancel(true);

            SystemClock.sleep(1000);

            notificationManager.cancel(NOTIFICATION_ID);

            if (processReturn==1) {
                //Success
                AppUtils.appendLog(getApplicationContext(), "Successfully refreshed authentication key");

                if (!refreshKeyOnly && !AppUtils.isPrimaryRefreshRunning(getApplicationContext())) {
                    AppUtils.startPrimaryRefresh(getApplicationContext(),refreshManual,refreshPeak,singleGamertag);
                }

            }else{
                // The error text comes from SharedPrefs, presumably written by checkSyncStatus for
                // non-success results, since this method does not set it.
                SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);

                String currentErrorText = SharedPrefs.get(getApplicationContext(),"systemXboxLiveStatusError","");

                friendsDatasource.updateWidgets(currentErrorText, true);
            }

            stopAuthentication();

        } catch (Exception ex) {
            ex.printStackTrace();

            AppUtils.appendLog(getApplicationContext(), "Exception processHTML " + ex.getMessage());

            stopAuthentication();
        }
    }

    @SuppressLint("NewApi")
    private void processLogin(String html) {
        try {
            AppUtils.appendLog(getApplicationContext(), "UpdateAuthenticationKeyService.processLogin");

            loginRetries++;
            if (loginRetries > 1) {
                loginRetries = 0;
                // Lollipop added the callback-based cookie removal and flush. Older releases use
                // the deprecated synchronous calls and CookieSyncManager.sync.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().removeSessionCookies(null);
                    CookieManager.getInstance().flush();
                }else{
                    CookieManager.getInstance().removeAllCookie();
                    CookieManager.getInstance().removeSessionCookie();
                    CookieSyncManager.getInstance().sync();
                }
                SystemClock.sleep(2000);

                AppUtils.appendLog(getApplicationContext(), "Redirection to login page");

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("https://live.xbox.com/Account/Signin?returnUrl=" + Uri.encode(authUrl));
                    }
                });

                // Replaces the field so stopAuthentication cancels this new timeout task rather
                // than the finished one.
                webViewTask = new WebViewTask(getApplicationContext(),webView,6);
                webViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Persists the failure count across runs. processHtml resets it to 0 once the
                // authenticated page is reached.
                long xboxLiveLoginAttempts = SharedPrefs.get(getApplicationContext(), "xboxLiveLoginAttempts", 0L);
                xboxLiveLoginAttempts++;
                SharedPrefs.put(getApplicationContext(), "xboxLiveLoginAttempts", xboxLiveLoginAttempts);

                AppUtils.appendLog(getApplicationContext(), "Failed to re-login to Xbox Live times");

                SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Failed to login to Xbox Live");
                SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -6);
                SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);

                SharedPrefs.put(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0L);

                String currentErrorText = "Failed to login to Xbox Live";

                friendsDatasource.updateWidgets(currentErrorText, true);

                stopAuthentication();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            AppUtils.appendLog(getApplicationContext(), "Exception processLoginPage " + ex.getMessage());

            stopAuthentication();
        }
    }

    @SuppressLint("NewApi")
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {

        private WebView webView = null;
        private int attempts = 6;
        private Context context;

        public WebViewTask(Context context, WebView webView, int attempts) {
            AppUtils.appendLog(getApplicationContext(), "WebViewTask");

            this.attempts = attempts;
            this.context = context;
            this.webView = webView;
        }

        @Override
        protected void onPreExecute() {
            AppUtils.appendLog(getApplicationContext(), "WebViewTask.onPreExecute");

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arguments) {
            int lastProgress = 0;
            boolean notifyUser = false;

            for (int s=0;s<attempts * 4;s++) {

                AppUtils.appendLog(context, "doInBackground" + s + "<" + attempts*4);
                SystemClock.sleep(1000);

                // Setting s to 0 takes effect after the loop's s++, so a change seen at any tick
                // leaves 23 more idle ticks before the loop ends.
                if (lastProgress != progress) {
                    s=0;
                }
                lastProgress = progress;

                if (isCancelled()) {
                    AppUtils.appendLog(context, "isCancelled");

                    return false;
                } else {

                    // At 100 percent with no timeout yet, the notification switches once to an
                    // indeterminate bar. notifyUser stops the rebuild from repeating on later
                    // ticks.
                    if (progress == 100) {

                        if (notificationBuilder != null) {
                            if (!notifyUser) {
                                notificationBuilder.setProgress(100, 0, true);

                                Notification notification = notificationBuilder.build();
                                notification.flags |= Notification.FLAG_NO_CLEAR;

                                notificationManager.notify(NOTIFICATION_ID, notification);
                            }
                            notifyUser = true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Runs on the UI thread only after the loop ends uncancelled, which means a timeout. A
         * cancelled task gets onCancelled instead, so the isCancelled check is a second guard.
         */
        protected void onPostExecute(Boolean cancelled) {
            AppUtils.appendLog(context, "WebViewTask.onPostExecute");

            if (!isCancelled()) {

                if (UpdateAuthenticationKeyServiceOld.this.webView != null) {
                    webView.stopLoading();
                }

                AppUtils.appendLog(context, "Error Timed out on page " + currentUrl);

                // A stall on the Live login page means a sign-in is needed. The page HTML is sent
                // to processLogin, either through evaluateJavascript's callback or through the
                // HTMLOUT.processLogin bridge on older releases.
                if (!TextUtils.isEmpty(currentUrl) && currentUrl.startsWith("https://login.live.com/login.srf")) {
                    //Need to login
                    AppUtils.appendLog(context, "On login page");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AppUtils.appendLog(getApplicationContext(),"evaluateJavascript - onPostExecute");

                        UpdateAuthenticationKeyServiceOld.this.webView.evaluateJavascript("'<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>'",new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String o) {
                                // evaluateJavascript returns a JSON-style quoted string, so
                                // escapes such as \" are undone with unescapeJava first. If that
                                // throws, the exception message is passed to processLogin in place
                                // of the HTML.
                                processUnescaped(o);
                            }

                            public void processUnescaped(String value) {
                                try {
                                    processLogin(StringEscapeUtils.unescapeJava(value));
                                }catch (Exception ex) {
                                    processLogin(ex.getMessage());
                                }
                            }
                        });
                    } else {
                        AppUtils.appendLog(context,"loadUrl javascript - onPostExecute");
                        UpdateAuthenticationKeyServiceOld.this.webView.loadUrl("javascript:" + "window.HTMLOUT.processLogin('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    }
                } else if (!TextUtils.isEmpty(currentUrl) && currentUrl.startsWith("http://login.live.com/logout.srf")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().removeSessionCookies(null);
                        CookieManager.getInstance().flush();
                    } else {
                        CookieManager.getInstance().removeAllCookie();
                        CookieManager.getInstance().removeSessionCookie();
                        CookieSyncManager.getInstance().sync();
                    }
                    SystemClock.sleep(2000);

                    AppUtils.appendLog(context, "Redirection to login page");

                    UpdateAuthenticationKeyServiceOld.this.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            UpdateAuthenticationKeyServiceOld.this.webView.loadUrl("https://live.xbox.com/Account/Signin?returnUrl=" + Uri.encode(authUrl));
                        }
                    });

                    webViewTask = new WebViewTask(context, UpdateAuthenticationKeyServiceOld.this.webView, 6);
                    webViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    // A terms-of-service page records error -11, marks the session logged out and
                    // clears cookies, so the next run must sign in again. Any other stalled page
                    // is recorded as timeout -4.
                    if (!TextUtils.isEmpty(currentUrl) && (currentUrl.contains("account.live.com//tou") || currentUrl.contains("account.live.com/tou"))) {
                        AppUtils.appendLog(context, "Microsoft Terms of Service Updated");

                        SharedPrefs.put(context, "systemXboxLiveStatusError", "Microsoft Terms of Service Updated - Re-Login Required");
                        SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", -11);
                        SharedPrefs.put(context, "xboxLiveStatusActivityRunningTimestamp", 0L);
                        SharedPrefs.put(context, "systemXboxLiveStatusErrorHide", false);
                        SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);
                        SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedInGamertag", "");
                        SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedIn", 0L);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().removeSessionCookies(null);
                            CookieManager.getInstance().flush();
                        } else {
                            CookieManager.getInstance().removeAllCookie();
                            CookieManager.getInstance().removeSessionCookie();
                            CookieSyncManager.getInstance().sync();
                        }

                    } else {
                        AppUtils.appendLog(context, "Connection to Xbox Live timed out");

                        SharedPrefs.put(context, "systemXboxLiveStatusError", "Connection to Xbox Live timed out");
                        SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", -4);
                        SharedPrefs.put(context, "xboxLiveStatusActivityRunningTimestamp", 0L);
                        SharedPrefs.put(context, "systemXboxLiveStatusErrorHide", false);

                    }

                    // Both the terms branch and the timeout branch end here, pushing the stored
                    // error text to the widgets before teardown.
                    String currentErrorText = SharedPrefs.get(context, "systemXboxLiveStatusError", "");
                    friendsDatasource.updateWidgets(currentErrorText, true);

                    notificationManager.cancel(NOTIFICATION_ID);

                    stopAuthentication();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private class KeepAliveTask extends AsyncTask<Void, Void, Boolean> {

        private WebView webView = null;
        private Context context;

        public KeepAliveTask(Context context, WebView webView) {
            AppUtils.appendLog(getApplicationContext(), "KeepAliveTask");

            this.context = context;
            this.webView = webView;
        }

        @Override
        protected void onPreExecute() {
            AppUtils.appendLog(getApplicationContext(), "KeepAliveTask.onPreExecute");

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arguments) {
            for (int s=0;s < 10000 * 60;s++) {
                SystemClock.sleep(1000);

                if (isCancelled()) {
                    AppUtils.appendLog(context, "KeepAliveTask.isCancelled");
                    return false;
                }
            }
            return false;
        }

        protected void onCancelled() {
            AppUtils.appendLog(getApplicationContext(), "KeepAliveTask.onCancelled");
            super.onCancelled();
        }

        protected void onPostExecute(Boolean cancelled) {
            AppUtils.appendLog(context, "KeepAliveTask.onPostExecute");
        }
    }

    /**
     * Returned by onBind. It has no methods, so a bound client can only tell that the service is
     * running.
     */
    public class LocalBinder extends Binder {
    }
}
