package com.fentavik.xboxlivefriends.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.notifications.ToastTask;

import java.net.URLDecoder;

public class XboxLiveLogoutActivity extends Activity
{
	private TextView titleView;
	

	/**
	 * Together these flags tell a final page load from one that was interrupted by a redirect;
	 * loadingComplete starts true and redirected false.
	 */
	boolean loadingComplete = true;
	boolean redirected = false;
	
private ProgressBar progressBar;

	

	/**
	 * Called when the activity is first created. This is where you should do all
	 * of your normal static set up: create views, bind data to lists, and so on.
	 * This method is passed a Bundle object containing the activity's previous
	 * state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.xbox_live_login_layout);
		
		titleView = (TextView)findViewById(R.id.loginWebViewTitle);
	
	} // End of onCreate method.
	
	
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
        WebView webView = (WebView) findViewById(R.id.loginView);
        progressBar = ((ProgressBar) findViewById(R.id.pB1));
        
        // Software rendering is used on every API level here.
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        
        RelativeLayout watermarkLoadingRelativeLayout = (RelativeLayout)findViewById(R.id.refreshProgress);
        TextView refreshTextView = (TextView)findViewById(R.id.refreshText);
        refreshTextView.setText("Please wait signing out of Xbox Live");
		// The web view stays hidden behind the overlay for the whole sign-out, so only the wait
		// message is shown.
		if (watermarkLoadingRelativeLayout.getVisibility() == RelativeLayout.GONE || watermarkLoadingRelativeLayout.getVisibility() == RelativeLayout.INVISIBLE)
		{
			AppUtils.fadeOutGroup(webView);
			AppUtils.fadeInGroup(watermarkLoadingRelativeLayout);
		}
  		
        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient()
        {

    		 @Override
    		 public void onProgressChanged(WebView view, int progress)
    		  {
                activity.setProgress(progress * 100);
    		    if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
  		    	  progressBar.setVisibility(ProgressBar.VISIBLE);
    		     }
    		    
    		    progressBar.setProgress(progress);
    		    if(progress == 100) {
    		      progressBar.setVisibility(ProgressBar.GONE);
    		    }
    		  }
    		    
    		    
    		    @Override
    		    public boolean onConsoleMessage(ConsoleMessage cm) {
    		        return true;                 
    		    }
        });		
        
    	webView.setWebViewClient(new WebViewClient()
        {
        	@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
        		loadingComplete = false;
	            try
	            {
	            	String decodedString = URLDecoder.decode(url, "UTF-8");
	            	titleView.setText(decodedString);
	            }
	            catch (Exception e) {}
            }
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
          	  // A navigation arriving while a page is still loading counts as a redirect, so the
          	  // next onPageFinished does not end the sign-out.
          	  if(!loadingComplete) {
                  redirected = true;
                }

                loadingComplete = false;
                // Every navigation is loaded in this same web view instead of leaving it to the
                // system.
                view.loadUrl(url);//load the new url
                return true;
            }
        	@Override
            @SuppressLint("NewApi")
            public void onPageFinished(WebView view, String url)
            {  
        		
                // With no redirect since the last finish, this finish is the end of the chain.
                if (!redirected) {//if no shouldOverrideUrl happened then set completed to true
                    loadingComplete = true;
                }

                if(loadingComplete && !redirected){
                    // The page finished loading without any redirects, so sign-out is done.
                	new ToastTask(getApplicationContext(), "Successfully logged out of Xbox Live").run();
            		
            		// The cache and all cookies are cleared only after the sign-out page finished
            		// without redirects, so the sign-out requests still carry the session cookies.
            		view.clearCache(true);
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            		{
            			CookieManager.getInstance().removeAllCookies(null);
            			CookieManager.getInstance().removeSessionCookies(null);
            			// Removals are written to storage right away so a later login does not
            			// read stale cookies.
            			CookieManager.getInstance().flush();
            		}
            		else
            		{
            			CookieManager.getInstance().removeAllCookie();
            			CookieManager.getInstance().removeSessionCookie();
            			CookieSyncManager.getInstance().sync();
            		}
                	
            		SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);
                	SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedInGamertag", "");
                	// A zero login time and empty gamertag mark the app as logged out.
                	SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedIn", 0L);
                	SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
        			AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
        			
        			Intent intent = new Intent("com.fentavik.xboxlivefriends.REFRESH");
        			sendBroadcast(intent);
        			
					Intent returnIntent = new Intent();
					setResult(RESULT_OK,returnIntent);	
					
					// The page stays for one second before closing, without blocking the UI thread.
					view.postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 1000);

					
                }
                else{
                    // A redirect happened; reset the flag for the next page load.
                	redirected = false;
                }
        		
        
            }
        });		

	
		webView.loadUrl("https://live.xbox.com/Account/Signout");
			
	} // End of onStart method.
	
	/**
	 * onStop is called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	} // End of onStop method.

	/**
	 * onResume is called when the activity starts interacting with the user. At
	 * this point the activity is at the top of the activity stack, with user
	 * input going only to the activity.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	} // End of onResume method.

	
}
