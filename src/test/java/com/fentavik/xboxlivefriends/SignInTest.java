/*
 * Drives the sign-in and sign-out screens and the background re-authentication service under
 * Robolectric, then checks what they leave in AppData and SharedPrefs. Each test starts from
 * AppData.freshDatabase and reads results through the AppData status code, stored preferences and
 * AppData's record of sent broadcasts. Work that runs off the UI thread is awaited with polling
 * loops. Each loop sleeps 50 ms and drains the main looper, for at most 200 rounds, about ten
 * seconds.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.activity.WizardActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveAPILoginActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveLoginActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveLogoutActivity;
import com.fentavik.xboxlivefriends.services.UpdateAuthenticationKeyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * The application context from AppData, passed to SharedPrefs and AppUtils when the tests read
	 * back results.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs before every test so that each test starts from the state AppData sets up, not from
		// one left by an earlier test.
		AppData.freshDatabase();
		app = (Application) AppData.context();
	}



	@Test
	public void serviceSignInPageStopsAtItsHiddenAddressAndRecordsTheFailure() throws Exception {
		// setupActivity takes the page through create, start and resume, and the status is already
		// -3 at that point.
		XboxLiveAPILoginActivity activity = Robolectric.setupActivity(XboxLiveAPILoginActivity.class);
		assertEquals(-3, AppData.status());

		// A page that hands back a token still cannot authenticate without the address
		WebView page = (WebView) activity.findViewById(R.id.loginView);
		// Each finished page stores its access token. A redirect with only a token stores "last",
		// and the later one with expires_in replaces it with "abc".
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://login.example/done#access_token=last");
		assertEquals("last", SharedPrefs.get(app, "xboxAPIOauthAccessToken", ""));
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://login.example/done#access_token=abc&expires_in=60");
		assertEquals("abc", SharedPrefs.get(app, "xboxAPIOauthAccessToken", ""));
		// The sign-in runs off the UI thread, which closes the page once it is done
		assertFalse(activity.isFinishing());
		// Stops as soon as the page is finishing. Idling the main looper each round runs whatever
		// the background work posted back, including the close.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(-3, AppData.status());
		// The page reports RESULT_OK even though the status is still -3.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void silentReauthenticationTimesOutWithoutTheHiddenAddress() throws Exception {
		// Signs in first so the service has an account to re-authenticate.
		AppData.signIn("Me", "xMe");
		Intent intent = new Intent(app, UpdateAuthenticationKeyService.class).putExtra("INTENT_REFRESH_MANUAL", true);
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, the way the system
		// would start the service.
		Robolectric.buildService(UpdateAuthenticationKeyService.class, intent).create().startCommand(0, 1);

		for (int i = 0; i < 200 && AppData.status() != -4; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(-4, AppData.status());
		assertEquals("Connection to Xbox Live timed out", SharedPrefs.get(app, "systemXboxLiveStatusError", ""));
		// The service clears its static running flag once the attempt has ended.
		assertTrue(!UpdateAuthenticationKeyService.isRunning);
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.WIDGET_UPDATE"));
	}

	@Test
	public void wizardSignsInWithTheCookiePageThenAsksForTheGamertag() {
		WizardActivity wizard = Robolectric.setupActivity(WizardActivity.class);
		wizard.continueButtonClickHandler(null);
		// Robolectric records the intent without launching the page, so the test builds the page
		// itself from that same intent.
		Intent login = shadowOf(wizard).getNextStartedActivityForResult().intent;
		assertEquals(XboxLiveLoginActivity.class.getName(), login.getComponent().getClassName());

		ActivityController<XboxLiveLoginActivity> controller = Robolectric.buildActivity(XboxLiveLoginActivity.class, login).setup();
		XboxLiveLoginActivity page = controller.get();
		WebView web = (WebView) page.findViewById(R.id.loginView);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://live.xbox.com/Account/Signin"));
		// Back from a popup link opened in the browser, the page the user is on stays
		web.loadUrl("https://login.live.com/login.srf?step=2");
		// A full pause, stop, restart and resume cycle, as when the user comes back from the
		// browser. The last loaded address is still step=2, so resuming does not reload the
		// sign-in address.
		controller.pause().stop().restart().start().resume();
		assertEquals("https://login.live.com/login.srf?step=2", shadowOf(web).getLastLoadedUrl());
		String url = "https://account.xbox.com/en-US/Profile";
		// The cookies have to be in place before onPageFinished. The XBXGt value "MeGamer" is what
		// ends up as the logged-in gamertag.
		CookieManager.getInstance().setCookie(url, "RPSAuth=token");
		CookieManager.getInstance().setCookie(url, "XBXGt=MeGamer");
		shadowOf(web).getWebViewClient().onPageFinished(web, url);

		assertEquals("MeGamer", AppUtils.getLoggedInGamertag(app));
		assertTrue(SharedPrefs.get(app, "systemXboxLiveLoggedIn", 0L) > 0);
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.REFRESH"));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

		// Hands the wizard the login page's result as if it had returned, using the intent that
		// started the page.
		shadowOf(wizard).receiveResult(login, Activity.RESULT_OK, new Intent());
		TextView text = (TextView) wizard.findViewById(R.id.mainText);
		assertEquals("Successfully logged into Xbox Live", text.getText().toString());
		// A second continue after a successful sign-in moves the wizard on to asking for the
		// gamertag.
		wizard.continueButtonClickHandler(null);
		assertEquals("Please now enter in your gamertag", text.getText().toString());
	}

	@Test
	public void signOutPageClearsTheSignedInState() {
		AppData.signIn("Me", "xMe");
		XboxLiveLogoutActivity page = Robolectric.setupActivity(XboxLiveLogoutActivity.class);
		WebView web = (WebView) page.findViewById(R.id.loginView);
		assertEquals("https://live.xbox.com/Account/Signout", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().onPageFinished(web, "https://live.xbox.com/Account/Signout");

		// The default -1 would show if the key were absent, so 0 proves the sign-out wrote it.
		assertEquals(0L, SharedPrefs.get(app, "systemXboxLiveLoggedIn", -1L));
		assertEquals("", AppUtils.getLoggedInGamertag(app));
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.WIDGET_UPDATE"));
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.REFRESH"));
		// The page closes through a task posted to the main looper that falls due within a second,
		// so the looper clock is moved on one second before checking.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(page.isFinishing());
	}
}
