/*
 * Robolectric tests of the background paths: the status refresh service chain, the home-screen
 * widget and its list factory, the persistent and friend notifications, the regular and peak
 * alarms, the network-change receiver and the authenticator binding. Each test starts from a fresh
 * database with overlay drawing allowed. Robolectric only queues the services the app starts, so
 * runStartedService takes the next one and runs it by hand. The assertions read return codes and
 * error text from shared preferences, broadcasts, notifications and scheduled alarms.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.notifications.NotificationHelper;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.receivers.AlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.receivers.NetworkChangeReceiver;
import com.fentavik.xboxlivefriends.receivers.PeakAlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.AuthenticatorService;
import com.fentavik.xboxlivefriends.services.ManualRefreshService;
import com.fentavik.xboxlivefriends.services.PrimaryRefreshService;
import com.fentavik.xboxlivefriends.services.UpdateAuthenticationKeyService;
import com.fentavik.xboxlivefriends.services.UpdateFriendsWidgetService;
import com.fentavik.xboxlivefriends.services.XboxLiveStatusRefreshService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Both fields are set again before every test, so no test sees another's database or
	 * application.
	 */
	private FriendsDatasource db;
	private Application app;

	@Before
	public void setUp() throws Exception {
		db = AppData.freshDatabase();
		app = (Application) AppData.context();
		// Overlay drawing starts allowed; a test that needs it refused turns it off itself.
		ShadowSettings.setCanDrawOverlays(true);
		// Normal permissions, granted at install
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
	}

	/** Runs the service that the app last started, as Android would. */
	private Intent runStartedService() {
		// getNextStartedService takes the intent off Robolectric's queue, so repeated calls walk
		// the chain in start order; a null fails the assertion below.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		Class<?> type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Creates the service and delivers one start command with flags 0 and start id 1. Any
		// service it starts is queued for the next call.
		Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
		return intent;
	}



	@Test
	public void refreshRefusesWithoutOverlayPermissionOrSignIn() {
		// With overlay drawing refused, the refresh stops at this check: it records -12 and still
		// broadcasts a widget update.
		ShadowSettings.setCanDrawOverlays(false);
		AppUtils.startXboxLiveStatusRefresh(app, true, false, null);
		runStartedService();
		assertEquals(-12, AppData.status());
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.WIDGET_UPDATE"));

		// With the overlay allowed but nobody signed in, the next check records -7 with the
		// sign-in message and starts no further service.
		ShadowSettings.setCanDrawOverlays(true);
		AppUtils.startXboxLiveStatusRefresh(app, true, false, null);
		runStartedService();
		assertEquals(-7, AppData.status());
		assertEquals("Please login to Xbox Live using this app", SharedPrefs.get(app, "systemXboxLiveStatusError", ""));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refreshNowFromTheWidgetRunsTheChainToTheServiceAddress() throws Exception {
		// The empty xuid makes the refresh look the gamertag up, the step the comment below says
		// fails.
		AppData.signIn("Me", "");
		Intent manual = new Intent(app, ManualRefreshService.class).putExtra("INTENT_REFRESH_MANUAL", true);
		// The widget's refresh path: the manual service with the manual extra queues the status
		// service, which queues the primary refresh.
		Robolectric.buildService(ManualRefreshService.class, manual).create().startCommand(0, 1);

		Intent status = runStartedService();
		assertEquals(XboxLiveStatusRefreshService.class.getName(), status.getComponent().getClassName());
		Intent primary = runStartedService();
		assertEquals(PrimaryRefreshService.class.getName(), primary.getComponent().getClassName());
		// The refresh runs on its own thread and ends by telling the screens
		for (int i = 0; i < 200 && !AppData.broadcastSent("com.fentavik.xboxlivefriends.REFRESH"); i++) {
			// 200 polls of 50 ms cap the wait at about 10 seconds. Without the broadcast the loop
			// just ends and the assertions below fail.
			Thread.sleep(50);
		}

		// The service address is hidden: looking up the xuid fails and the code records it
		assertEquals(-7, AppData.status());
		assertEquals("Invalid gamertag", SharedPrefs.get(app, "systemXboxLiveStatusError", ""));
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.REFRESH"));
		assertTrue(AppData.broadcastSent("com.fentavik.xboxlivefriends.WIDGET_UPDATE"));
		// The static running flag must be back to false once the refresh thread has finished.
		assertTrue(!PrimaryRefreshService.refreshRunning);
	}

	@Test
	public void refreshNeedingNewKeysGoesToSilentReauthentication() {
		AppData.signIn("Me", "xMe");
		// A stored last return code of -3 makes the status service hand off to silent
		// re-authentication instead of refreshing.
		SharedPrefs.put(app, "systemXboxLiveStatusLastReturnCode", -3);
		AppUtils.startXboxLiveStatusRefresh(app, false, false, null);
		runStartedService();
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals(UpdateAuthenticationKeyService.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void widgetShowsTotalsAndItsFactoryListsErrorPopularAndFriendRows() {
		AppData.title(db, "100", "Halo");
		AppData.friend(db, "Alpha", true, "Halo", "100");
		// Bravo is offline with a title id that has no presence title row. Below, its picture url
		// is set to null to check that a row without a picture still renders.
		Friend withoutPicture = AppData.friend(db, "Bravo", false, "Offline", "ZZZZ");
		withoutPicture.setGamerpicUrl(null);
		db.updateGamertag(withoutPicture);
		// With an error recorded (code -2 and its text), the factory's first row shows that text.
		SharedPrefs.put(app, "systemXboxLiveStatusLastReturnCode", -2);
		SharedPrefs.put(app, "systemXboxLiveStatusError", "Xbox Live is currently unavailable");

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(FriendsWidgetProvider.class, R.layout.widget_layout);
		View widget = widgets.getViewFor(id);
		// The totals count both friends and the one online; the popular line reads count, dash,
		// title name.
		assertEquals("2 Friends", ((TextView) widget.findViewById(R.id.totalFriends)).getText().toString());
		assertEquals("1", ((TextView) widget.findViewById(R.id.totalOnline)).getText().toString());
		assertEquals("1 - Halo", ((TextView) widget.findViewById(R.id.popularGame1)).getText().toString());

		Intent adapter = new Intent(app, UpdateFriendsWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService service = Robolectric.buildService(UpdateFriendsWidgetService.class).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(adapter);
		// 4 rows: the error row, one popular-titles row, then one row per friend, 1 + 1 + 2.
		assertEquals(4, factory.getCount());
		FrameLayout parent = new FrameLayout(app);
		View error = factory.getViewAt(0).apply(app, parent);
		assertEquals("Xbox Live is currently unavailable", ((TextView) error.findViewById(R.id.errorText)).getText().toString());
		View popular = factory.getViewAt(1).apply(app, parent);
		assertEquals("1", ((TextView) popular.findViewById(R.id.presenceTitleCount1)).getText().toString());
		View alpha = factory.getViewAt(2).apply(app, parent);
		assertEquals("Alpha", ((TextView) alpha.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.online).getVisibility());
		View bravo = factory.getViewAt(3).apply(app, parent);
		assertEquals(View.GONE, bravo.findViewById(R.id.online).getVisibility());
		assertEquals("Offline", ((TextView) bravo.findViewById(R.id.status)).getText().toString());
	}

	private Notification onlineCountNotification() {
		// The main looper is idled so work that updateWidget posted runs before notification id 1
		// is read; null means none is showing.
		AppUtils.updateWidget(app, AppWidgetManager.getInstance(app), null);
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void persistentOnlineCountNotificationInBothStylesAndCancelledWhenOff() {
		AppData.friend(db, "Alpha", true, "Halo", "100");
		SharedPrefs.put(app, app.getString(R.string.pref_persistent_online_count_notification), true);

		Notification inbox = onlineCountNotification();
		// One online friend gives the title "1 friends online" and the inbox style, with one
		// action that starts a manual refresh.
		assertEquals("1 friends online", inbox.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Notification.InboxStyle.class.getName(), inbox.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals(1, inbox.actions.length);
		assertEquals(ManualRefreshService.class.getName(), shadowOf(inbox.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

		// With the custom pref also on, the same notification id carries a custom content view
		// listing the online gamertags.
		SharedPrefs.put(app, app.getString(R.string.pref_persistent_online_count_custom_notification), true);
		Notification custom = onlineCountNotification();
		View content = custom.contentView.apply(app, new FrameLayout(app));
		assertEquals("Alpha", ((TextView) content.findViewById(R.id.gamertag1)).getText().toString());

		// Turning the main pref off cancels notification 1 on the next update.
		SharedPrefs.put(app, app.getString(R.string.pref_persistent_online_count_notification), false);
		assertNull(onlineCountNotification());
	}

	@Test
	public void friendOnlineNotificationOpensTheFriendsList() {
		NotificationHelper.showNotificationWithUri(101, app, "Alpha is online", "Halo", null, null, false);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent tap = shadowOf(manager).getNotification(101).contentIntent;
		assertEquals(FriendsListActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmsRescheduleThemselvesAndSkipWhileARefreshRuns() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		new AlarmBroadcastReceiver().onReceive(app, new Intent());
		// Each run of the regular receiver schedules its next alarm.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// Whether a service starts depends on the hour, so the assertion compares against the wall
		// clock and holds at any hour.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// 00:00 to 07:59 is skipped
		assertEquals(hour >= 8, shadowOf(app).getNextStartedService() != null);

		// With the status refresh service listed as running, the receiver starts nothing.
		AppData.refreshServiceRunning(true);
		new AlarmBroadcastReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());
		AppData.refreshServiceRunning(false);

		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak), true);
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_days), "MON;TUE;WED;THU;FRI;SAT;SUN");
		// Every day, from one minute ago to one hour ahead, so now lies inside the peak window.
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_start_time), System.currentTimeMillis() - 60000);
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_end_time), System.currentTimeMillis() + 3600000);
		new PeakAlarmBroadcastReceiver().onReceive(app, new Intent());
		// The peak receiver adds its own alarm beside the regular one, making 2, and starts a
		// refresh because now is in the window.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void nextPeakTimeFollowsTheChosenDaysAndHours() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		String[] names = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 indexes today, and
		// modulo 7 gives tomorrow, so Saturday (7) wraps to index 0, SUN.
		String today = names[now.get(Calendar.DAY_OF_WEEK) - 1];
		String tomorrow = names[now.get(Calendar.DAY_OF_WEEK) % 7];
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak), true);
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_mins), "20");
		// A window over the whole day: 00:00 to 23:59:59
		Calendar midnight = (Calendar) now.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long start = midnight.getTimeInMillis();
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_start_time), start);
		// 86399000 ms is 23 h 59 min 59 s after midnight.
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_end_time), start + 86399000L);

		// No peak days are chosen yet, so there is no next peak time and -1 comes back.
		assertEquals(-1, AppUtils.getNextPeakTime(app));

		// Inside today's window: one interval from now
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_days), today);
		long inWindow = AppUtils.getNextPeakTime(app) - System.currentTimeMillis();
		// An interval of "20" minutes is 1,200,000 ms; 10 seconds of slack covers the time between
		// the two clock reads.
		assertTrue(Math.abs(inWindow - 20 * 60000) < 10000);

		// Only tomorrow chosen: tomorrow at the start time
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_peak_days), tomorrow);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(AppUtils.getNextPeakTime(app));
		Calendar expected = Calendar.getInstance();
		expected.setTimeInMillis(start);
		expected.add(Calendar.DATE, 1);
		// Day of year, hour and minute are compared instead of the full time, so seconds and
		// milliseconds do not matter.
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		assertEquals(expected.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
		assertEquals(expected.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
	}

	@Test
	public void networkReturnRefreshesOnlyWhenTheLastAutomaticRefreshFailed() {
		// Before any refresh is marked incomplete, a network change starts nothing.
		new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(shadowOf(app).getNextStartedService());

		SharedPrefs.put(app, "systemPrefRefreshComplete", false);
		SharedPrefs.put(app, app.getString(R.string.pref_refresh_wifi_only), true);
		// The refresh is marked incomplete, but Wi-Fi only is required and Wi-Fi is not yet the
		// active network, so still nothing starts.
		new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(shadowOf(app).getNextStartedService());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once a connected Wi-Fi network is active, the same broadcast starts the status refresh.
		new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(XboxLiveStatusRefreshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void accountAuthenticatorServiceBinds() {
		// Binding with the account authenticator action must return a binder.
		IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
				.onBind(new Intent("android.accounts.AccountAuthenticator"));
		assertNotNull(binder);
	}
}
