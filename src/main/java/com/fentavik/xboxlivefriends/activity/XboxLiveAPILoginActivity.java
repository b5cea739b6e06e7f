package com.fentavik.xboxlivefriends.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.AesCrypto;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.api.XboxLiveApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XboxLiveAPILoginActivity extends Activity {
	
	/**
	 * Main login webview object
	 */
	WebView loginView;
	
	/**
	 * Progress bar
	 */
	private ProgressBar progressBar;
	
	/**
	 * Title text of the login screen
	 */
	private TextView titleText;
	
	/**
	 * Refresh text view
	 */
	private TextView refreshText;
	
	/**
	 * Lock object
	 */
	Object lock = new Object();
	
	/**
	 * Has this activity finished logging in
	 */
	private boolean finished = false;
	
	/**
	 * Overridden onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.xbox_live_login_layout);
        titleText = (TextView) findViewById(R.id.loginWebViewTitle);
        refreshText = (TextView) findViewById(R.id.refreshText);

	}
		
	
	@SuppressLint("NewApi")
	protected void onStart() {
		super.onStart();
		
		// Setup main webview and the progress bar
	    loginView = (WebView) findViewById(R.id.loginView);
        progressBar = (ProgressBar) findViewById(R.id.pB1);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	loginView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
        	loginView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // Important, enable javascript
        loginView.getSettings().setJavaScriptEnabled(true);
        loginView.getSettings().setLoadsImagesAutomatically(true);
        loginView.getSettings().setSupportMultipleWindows(true);
   	
        // Handle page progress, console messages and new windows
        loginView.setWebChromeClient(
        		new WebChromeClient() {

        			// WebView reports 0 to 100 while Activity.setProgress expects 0 to 10000, so
        			// 50 becomes 5000.
        			public void onProgressChanged(WebView view, int progress) {
        				// Activities and WebViews measure progress with different scales.
        				// The progress meter will automatically disappear when we reach 100%
        				XboxLiveAPILoginActivity.this.setProgress(progress * 100);

        				// Show our progress bar if we haven't visible so far
        				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
        					progressBar.setVisibility(ProgressBar.VISIBLE);
        				}

        				// Update the progress bar
        				progressBar.setProgress(progress);
        				// If the bar is finished then hide it again
        				if (progress == 100) {
        					progressBar.setVisibility(ProgressBar.GONE);
        				}
        			}

        			@Override
        			public boolean onConsoleMessage(ConsoleMessage cm) {
        				// Returning true marks console messages as handled so they are not logged.
        				return true;
        			}

        			@Override
        			public boolean onCreateWindow(WebView view, boolean isDialog,
        					boolean isUserGesture, Message resultMsg) {
        				// Pages that open a new window get a child WebView handed back through the
        				// transport message; its navigations leave the app through an ACTION_VIEW
        				// intent.
        				WebView newWebView = new WebView(XboxLiveAPILoginActivity.this);
        				view.addView(newWebView);

        				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        				transport.setWebView(newWebView);
        				resultMsg.sendToTarget();
        				newWebView.setWebViewClient(new WebViewClient() {
        					@Override
        					public boolean shouldOverrideUrlLoading(WebView view, String url) {
        						// Open links from new windows in an external viewer
        						Intent intent = new Intent(Intent.ACTION_VIEW);
        						intent.setData(Uri.parse(url));
        						startActivity(intent);
        						return true;
        					}
        				});
        				return true;

        			}
        		}
        		);
        
        loginView.setWebViewClient(new WebViewClient() {
             public void onPageStarted(WebView view, String url, Bitmap favicon) {
             }
             public void onPageFinished(WebView view, String url)
             {
            	 // Leave the fragment out of the log, it may hold the access token
            	 System.err.println("PageFinished " + (url.contains("#") ? url.substring(0, url.indexOf("#")) : url));
            	 
            	 // We have entered in a valid user name and password
            	 // so now we are expecting an access token back
            	 if (url.contains("#access_token=")) {
            		 // The token is the text between "#access_token=" and the next "&", or the end;
            		 // for "x#access_token=abc&y=1" it is "abc".
            		 int index = url.indexOf("#access_token=");
            		 url = url.substring(index + "#access_token=".length());
            		 String access_token = url.contains("&") ? url.substring(0, url.indexOf("&")) : url;
            		 SharedPrefs.put(getApplicationContext(), "xboxAPIOauthAccessToken", access_token);
            		 // The RPS token and its expiry are cleared so the next authentication derives
            		 // them from the new access token.
            		 SharedPrefs.put(getApplicationContext(), "xboxAPIOauthRPSToken", "");
            		 SharedPrefs.put(getApplicationContext(), "xboxAPIOauthRPSTokenExpire", 0L);
            		 
            		 System.err.println("AccessToken received");
             		try {
             			    // Authenticate with the new token on a single worker thread; the task
             			    // closes this screen when it is done
             				ReloginTask reloginTask = new ReloginTask();
             				ExecutorService pool = Executors.newFixedThreadPool(1);
             				pool.execute(reloginTask);
    						pool.shutdown();

    					} catch (Exception e1) {
    						e1.printStackTrace();
    					}
            	 }
   
             }
		});
        // A failure to decrypt or load the login address is written to the same status keys with
        // return code -3 as a failed relogin.
        try {
        	// The default page to load is API login, on the first start only, so coming back from
        	// a popup link in the browser keeps the user's page
        	if (loginView.getUrl() == null)
			loginView.loadUrl(AesCrypto.decrypt(AesCrypto.secretKey, "9351B23591F9CE45A769CCA5B16FE662C13430ECA4EEC431314B2D6F1C434589BBEDFC54C47EE60D578E91C1719904BC63FB6A80D8F0149304A02DEEFA917083D6BD475C0539F245C23CA976692ECE551E39E6EB47F36B98269FA11F0B062D055BA4D4BB4CB28156097C536A6A350F98B8C4B224E1AE088AEE5FA9C425AC006DCE73CE1E8DEF8498D11B45E3D8791A563BFDAA16562F25FAE37AA8D042543673B3EA60356F383054C1DF7E57E77E3F7604BA10EA179DAC9BAF65B19BF222C3E081918C36E2E57E8FD87A401F3092E18E862138AE2CF3A5EF2041626ED715EFA1"));
		} catch (Exception e) {
			SharedPrefs.put(getApplicationContext(), "xboxLiveReloginAttempted", false);
			SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", e.getMessage());
			SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -3);
			e.printStackTrace();
		}
		
	}
	/**
	 * Runnable that authenticates with Xbox Live using the stored access token
	 */
	private class ReloginTask implements Runnable {
		
		/**
		 * Constructor
		 */
		public ReloginTask() {
		}
		
		/**
		 * Runs on the executor thread
		 */
		public void run() {
		
			try {
				
				// Create connection
				XboxLiveApi api = new XboxLiveApi(getApplicationContext(), true);
				api.authenticate();
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedIn", System.currentTimeMillis());
				SharedPrefs.put(getApplicationContext(), "xboxLiveReloginAttempted", false);
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", false);
				
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Successfully logged into Xbox Live");
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0);
			} catch (Exception e) {
				// The login time is stamped on failure too, so the stored error and code -3 are
				// what tell a failed attempt apart.
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedIn", System.currentTimeMillis());
				SharedPrefs.put(getApplicationContext(), "xboxLiveReloginAttempted", false);
				
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", e.getMessage());
				SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -3);
				e.printStackTrace();
			} 
			runOnUiThread(new Runnable() {
				public void run() {
					// RESULT_OK is returned even when the relogin failed; the outcome is only
					// recorded in SharedPrefs.
					Intent returnIntent = new Intent();
					setResult(RESULT_OK,returnIntent);
					finish();
				}
			});
		}
	}

}
