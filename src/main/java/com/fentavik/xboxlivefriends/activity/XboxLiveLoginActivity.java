/*
 * Runs the Xbox Live sign-in pages in a WebView and records the session once a sign-in cookie
 * appears. onStart sets up a JavaScript bridge named HTMLOUT, a chrome client for progress and
 * popups, and a page client. onPageStarted tracks the current address, which gates the bridge, and
 * swaps the web view for a loading overlay once the flow leaves the login pages. onPageFinished
 * injects form scripts on the login page and scans the page's cookies. When an RPSAuth cookie is
 * found it saves the gamertag and status to SharedPrefs, updates the widget, broadcasts a refresh
 * and finishes with RESULT_OK after two seconds.
 */
package com.fentavik.xboxlivefriends.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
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

import org.apache.commons.lang3.StringEscapeUtils;

public class XboxLiveLoginActivity extends Activity
{
	/**
	 * Shows the decoded address of each page as it starts loading.
	 */
	private TextView titleView;
	/**
	 * User name taken from submitted form data by FormBridge; it is only overwritten with a
	 * non-empty value.
	 */
	private String loginUser;
	
	private TextView refreshTextView;
	
	private boolean loginFlag=false;
	
	// Address of the page currently shown in the main web view.
	private volatile String currentPageUrl;
	
/**
 * Page-load progress bar, shown while progress is below 100 and hidden at 100.
 */
private ProgressBar progressBar;

// Hooks the login form so the entered user name is passed back through the HTMLOUT bridge.
private final String parseFormScript = 
		"function parseForm(event) {" +
		"    var form = this;" +
		"    if (this.tagName.toLowerCase() != 'form')" +
		"        form = this.form;" +
		"    var data = '';" +
		"    if (!form.method)  form.method = 'get';" +
		"    data += 'method=' + form.method;" +
		"    data += '&action=' + form.action;" +
		"    var inputs = form.getElementsByTagName('input');" +
		"    for (var i = 0; i < inputs.length; i++) {" +
		"        if (inputs[i].getAttribute('type') == 'checkbox') {" +
		"            window.HTMLOUT.logMessage('found checkbox');" +
		"             inputs[i].checked = true;" +
		"        }" +
		"         var field = inputs[i];" +
		"         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button')" +
		"             data += '&' + field.name + '=' + field.value;" +
		"    }" +
		"    window.HTMLOUT.processFormData(data);" +
		"}" +
		
		"try {" +
		"for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)" +
		"{" +
		"    document.forms[form_idx].addEventListener('submit', parseForm, false);" +
		"    var inputs = document.getElementsByTagName('input');" +
		"    for (var i = 0; i < inputs.length; i++) {" +
		"       if (inputs[i].getAttribute('type') == 'button')" +
		"       {" +
		"          inputs[i].addEventListener('click', parseForm, false);" +
		"          window.HTMLOUT.logMessage('adding button event listener' + inputs[i].id);" +
		"         }" +		
		"       if (inputs[i].getAttribute('type') == 'submit')" +
		"       {" +
		"          inputs[i].addEventListener('click', parseForm, false);" +
		"          window.HTMLOUT.logMessage('adding submit event listener' + inputs[i].id);" +
		"         }" +
		"    }" +
		"}" +
		"}catch(err) { window.HTMLOUT.logMessage('error ' + err.message);}";
		
/**
 * Ticks every checkbox input present in the document when it runs; it is injected just before
 * parseFormScript on the login page.
 */
String checkboxScript = "var inputs = document.getElementsByTagName('input');" +
		"for (var i = 0; i < inputs.length; i++) {" +
		"    if (inputs[i].getAttribute('type') == 'checkbox') {" +
		"        inputs[i].checked = true;" +
		"    }" +
		"}";

/**
 * Sends the markup of the whole html element through logMessage, which writes it to the app log
 * only while a login page is shown.
 */
String htmlDumpScript="window.HTMLOUT.logMessage('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";
		
/**
 * Set in onStart; the KitKat branch of onPageFinished calls evaluateJavascript on this field
 * rather than on the callback's view.
 */
WebView webView;

/**
 * Exposed to page scripts as window.HTMLOUT. Both methods first check isLoginPage, so calls made
 * while any other site is shown do nothing.
 */
class FormBridge {
    @JavascriptInterface 
    public void processFormData(String data) {
        if (!isLoginPage() || data == null) {
            return;
        }
        String username = "";
        
        // The form data is built as "name=value" pairs joined by "&", with the user field first
        // tried as "login" and then as "loginfmt". A field that ends the string runs to its end.
        username = extractBetween(data, "login=", "&", 0);
        // Example: for "method=post&action=/x&loginfmt=user1&k=1" the "login=" search finds
        // nothing, and the second search returns "user1".
        if (username.isEmpty())
        {
        	username = extractBetween(data, "loginfmt=", "&", 0);
        }
        // An empty result leaves any name captured earlier in place.
        if (!(TextUtils.isEmpty(username))) {
            loginUser=username;
        }
        
    }

    @JavascriptInterface
    public void logMessage(String message) {
        if (!isLoginPage()) {
            return;
        }
        AppUtils.appendLog(getApplicationContext(), message);
    }
};

	/**
	 * True only for the https scheme with host login.live.com, both compared case-insensitively.
	 * Before any page has started the address is null and the result is false. The field is read
	 * once into a local so the check and the parse see the same value.
	 */
	private boolean isLoginPage()
	{
		String url = currentPageUrl;
		if (url == null)
			return false;
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && "login.live.com".equalsIgnoreCase(uri.getHost());
	}



	/**
	 * Finds left at or after offset and returns the text after it, up to the next right or to the
	 * end. Returns "" when left is absent. Example: "a=1&login=bob&c=2" with "login=" gives start
	 * 4+6=10, the next "&" at 13, and so "bob".
	 */
	private String extractBetween(String data, String left, String right,  int offset)
	{
	    int start;
	    if ((start = data.indexOf(left, offset)) < 0)
	        return "";
	    start += left.length();
	    int end = data.indexOf(right, start);
	    return end < 0 ? data.substring(start) : data.substring(start, end);
	}	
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
		// Views are looked up here once; the web view and progress bar are looked up in onStart.
		setContentView(R.layout.xbox_live_login_layout);
		
		titleView = (TextView)findViewById(R.id.loginWebViewTitle);
		refreshTextView = (TextView)findViewById(R.id.refreshText);
	
	} // End of onCreate method.
	
	
	/**
	 * The newer calls in onStart are guarded by SDK_INT checks.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onStart()
	{
		super.onStart();
		
        // Clients and the bridge are set again on every start, replacing the earlier ones on the
        // same WebView instance.
        webView = (WebView) findViewById(R.id.loginView);
        progressBar = ((ProgressBar) findViewById(R.id.pB1));
        
        
        
        // Hardware layer on KitKat and later, software layer before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        
        
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        // Needed so that window.open or target=_blank links reach onCreateWindow below.
        ws.setSupportMultipleWindows(true);
        final Activity activity = this;
        // Each start registers a new FormBridge under the same name, HTMLOUT.
        webView.addJavascriptInterface(new FormBridge(), "HTMLOUT");     
        webView.setWebChromeClient(new WebChromeClient()
        {

    		 @Override
    		 public void onProgressChanged(WebView view, int progress)
    		  {
                // Activity progress runs from 0 to 10000, so WebView's 0–100 is scaled by 100; for
                // example, 45 becomes 4500.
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
    		        // Returning true marks console messages as handled, so page console output is
    		        // dropped.
    		        return true;                 
    		    }
    		    
    		    
                @Override
                public boolean onCreateWindow(final WebView webView1, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // The popup is added as a child of the calling view and handed back through
                    // the transport. sendToTarget comes after setWebView so the new window loads
                    // into it.
                    WebView newWebView = new WebView(activity);    
                    webView1.addView(newWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    // Links from popup windows open in an external browser.
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                         
                           // Every navigation in the popup goes to an external app through
                           // ACTION_VIEW. Returning true means the popup itself loads nothing.
                           Intent intent = new Intent(Intent.ACTION_VIEW);
                           intent.setData(Uri.parse(url));
                           startActivity(intent);
                           return true;
                        }

                    });
                    
                    return true;
                }
        });

    	webView.setWebViewClient(new WebViewClient()
        {
        	@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
        		// Set first so that bridge calls made during the new page see its address.
        		currentPageUrl = url;
        
	            try
	            {
	            	// Falls back to the raw address if decoding fails; for example, "%3A" decodes
	            	// to ":".
	            	String decodedString = url;
	            	try {
	            		decodedString = URLDecoder.decode(url, "UTF-8");
	            	} catch (IllegalArgumentException e) {
	            		// A malformed escape leaves the address as it is
	            	}
	            	// Converts HTML entities such as "&amp;" into plain characters and drops tags
	            	// before the address is shown as the title.
	            	decodedString = Html.fromHtml(decodedString).toString();
	            	titleView.setText(decodedString);
	
	            	// Hide the web view behind the progress overlay once the page leaves the login flow.
	            	if ((decodedString.indexOf("login.live.com") < 0 && (decodedString.startsWith("http") || decodedString.startsWith("javascript")) || (decodedString.indexOf("login.live.com") > 0 && decodedString.startsWith("http://account.xbox.com")))
	            			&& !decodedString.startsWith("http://account.live.com/tou") && (!decodedString.startsWith("https://account.live.com/tou")))
	            	{
		            		// The overlay is faded in and the web view hidden only when the
		            		// overlay is not already showing, so repeated redirects don't restart
		            		// the fade.
		            		RelativeLayout watermarkLoadingRelativeLayout = (RelativeLayout)findViewById(R.id.refreshProgress);
		            
		            		
		            		if (watermarkLoadingRelativeLayout.getVisibility() == RelativeLayout.GONE || watermarkLoadingRelativeLayout.getVisibility() == RelativeLayout.INVISIBLE)
		            		{
		            			webView.setVisibility(WebView.GONE);
		            			AppUtils.fadeInGroup(watermarkLoadingRelativeLayout);
		            		}
	                }
	            	else
	            	{
	            		// Login pages, terms-of-use pages and addresses not starting with http or
	            		// javascript show the web view and fade out the overlay.
	            		AppUtils.fadeOutGroup((RelativeLayout)findViewById(R.id.refreshProgress));
	            		webView.setVisibility(WebView.VISIBLE);
	            	}
	            }
	            catch (Exception e) {}
            }
        	@Override
            public void onPageFinished(WebView view, String url)
            {  
        		// Updated again because redirects can change the address between start and finish.
        		currentPageUrl = url;
        		// Cookies are written to storage before they are read, using flush on Lollipop and
        		// later and CookieSyncManager before that.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        		{
        			CookieManager.getInstance().flush();
        		}
        		else
        		{
        			CookieSyncManager.getInstance().sync();
        		}    
        		
                String xboxLiveGamertag="";
                Boolean xboxLiveCookie=false;
        		// Cookie header for the finished address, as "name=value; name2=value2", or null
        		// when there are none.
        		String cookies = CookieManager.getInstance().getCookie(url);
        		
        		// Scripts are injected only on the login.srf page.
        		if(url.startsWith("https://login.live.com/login.srf"))
        		{
        			// The checkbox script runs first, then parseFormScript. The second call's
        			// result arrives as a JSON-encoded string that is unescaped and parsed like
        			// submitted form data.
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        				AppUtils.appendLog(getApplicationContext(), "evaluateJavascript");
    					webView.evaluateJavascript(checkboxScript, null);
        				
    					webView.evaluateJavascript(parseFormScript, new ValueCallback<String>() {
						    		
						    	    class Processor {
						    	        void processValue(String value) {
						    	        	// Called directly on the UI thread, but
						    	        	// processFormData is still gated by isLoginPage.
						    	        	FormBridge fbr = new FormBridge();
						    	        	fbr.processFormData(StringEscapeUtils.unescapeJava(value));
						    	        }
						    	    }

						    	    @Override
						    	    public void onReceiveValue(String value) {
						    	        new Processor().processValue(value);
						    	    }
						    	});
        		        
        			} 			
        			else
        			{
    					// Before KitKat each script runs as a javascript: URL wrapped in an
    					// anonymous function. parseForm is local to that function, but the
    					// listeners it registers keep a reference to it.
    					view.loadUrl("javascript:(function() { " + 
    							
    								checkboxScript +
							 
						            "})()");
    					AppUtils.appendLog(getApplicationContext(), "loadUrl javascript");
    					view.loadUrl("javascript:(function() { " + 
    							
   								parseFormScript +
    							 
					            "})()");				
        				
        			}
        		}
        		
        		
        		// Stays null when the page set no cookies, which skips the scan.
        		if (cookies != null) {
	        		String[] splitCookie = cookies.split(";");
	        		
	        		String[] splitRightAuth;
	        		
	        		for (int j=0; j<splitCookie.length;j++)
	        		{
	        			// A limit of 2 keeps any '=' inside the value; for example, "XBXGt=a=b"
	        			// gives the name "XBXGt" and the value "a=b".
	        			splitRightAuth = splitCookie[j].split("=", 2);
	        			if (splitRightAuth.length == 2) {        				
		        			// startsWith matches any cookie name beginning with RPSAuth.
		        			if (splitRightAuth[0].trim().startsWith("RPSAuth"))
		        			{
		        				xboxLiveCookie=true;
		        			}
		        			if (splitRightAuth[0].trim().startsWith("XBXGt"))
		        			{ 
		        				// If several match, the last one wins; if none match, the gamertag
		        				// stays "".
		        				xboxLiveGamertag=splitRightAuth[1].trim();
		        			}
	        			}
	        		}
        		}
        		// An RPSAuth cookie on any finished page counts as signed in, even when no
        		// gamertag was found.
        		if (xboxLiveCookie)
        		{
        			
        			new ToastTask(getApplicationContext(), "Successfully logged into Xbox Live").run();
        			SharedPrefs.put(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);
        			SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedInGamertag", xboxLiveGamertag);
        			// Stored as epoch milliseconds; the status return code and running timestamp
        			// below are reset to 0.
        			SharedPrefs.put(getApplicationContext(), "systemXboxLiveLoggedIn", System.currentTimeMillis());
        			SharedPrefs.put(getApplicationContext(), "xboxLiveReloginAttempted", false);
					SharedPrefs.put(getApplicationContext(), "systemXboxLiveStatusError", "Successfully logged into Xbox Live");
		        	SharedPrefs.put(getApplicationContext(),"systemXboxLiveStatusLastReturnCode", 0);
		        	SharedPrefs.put(getApplicationContext(),"xboxLiveStatusActivityRunningTimestamp", 0L);
        			AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
        			
        			// Broadcast with the app's REFRESH action so that listeners reload.
        			Intent intent = new Intent("com.fentavik.xboxlivefriends.REFRESH");
        			sendBroadcast(intent);
        			
					Intent returnIntent = new Intent();
					// The result is set before the delay, so the caller receives RESULT_OK when
					// finish runs.
					setResult(RESULT_OK,returnIntent);	
					// Keeps the page visible for two seconds before the activity closes, without
					// blocking the UI thread.
					view.postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 2000);

        		}
            }
        });		

		
		// The locale string replaces the {0} placeholder in the return address. Loaded on the first
		// start only, so coming back from a popup link in the browser keeps the user's page.
		if (webView.getUrl() == null)
		webView.loadUrl("https://live.xbox.com/Account/Signin?returnUrl=http://www.xbox.com/{0}/Live".replace("{0}",AppUtils.getLocaleCode()));
			
	} // End of onStart method.
	
	/**
	 * onStop is called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop()
	{
		// Nothing is torn down here; the WebView keeps its page between stop and start, which lets
		// onStart's getUrl check skip reloading.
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
