/*
 * Drives the app's screens in Robolectric against a fresh database and seeded preferences. It
 * checks what each screen shows and which activity or service it starts next. Covered are the
 * friends list (licence dialog, totals, presence filter, error row, drawer and swipe refresh), the
 * account screen, the friend detail screen, the achievements list, and the settings screen with
 * its refresh alarm and debug log. Started intents are read from the shadow's queue without being
 * run, dialogs are read as the latest one created, and the main looper is idled wherever a click
 * posts work.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.activity.AchievementListActivity;
import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveSettingsActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveAPILoginActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveLogoutActivity;
import com.fentavik.xboxlivefriends.activity.WizardActivity;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendDetails;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.services.XboxLiveStatusRefreshService;
import com.fentavik.xboxlivefriends.settings.SetPreferenceActivity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import android.Manifest;
import android.app.AlarmManager;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private FriendsDatasource db;

	@Before
	public void setUp() throws Exception {
		// Every test starts from an empty database, so counts such as "3 Friends" come only from
		// rows the test adds.
		db = AppData.freshDatabase();
	}

	/**
	 * Expects the id to resolve to a TextView under root; a missing id throws a
	 * NullPointerException.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void launchWithoutGamertagOpensAccountScreenBehindLicenceDialog() {
		// With no one signed in, the list both queues the account screen and shows the licence
		// dialog.
		FriendsListActivity activity = Robolectric.setupActivity(FriendsListActivity.class);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(XboxLiveSettingsActivity.class.getName(), next.getComponent().getClassName());
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(licence.isShowing());
		// The preference is read with a default of true, so false here means the licence check
		// actually wrote it as invalid.
		assertTrue(!SharedPrefs.get(activity, activity.getString(R.string.pref_licence_valid), true));
		// Retrying asks the licence service again, and it refuses again
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the retry's posted result, which shows a new dialog in place of the first.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() != licence && ShadowDialog.getLatestDialog().isShowing());
		// The list behind the dialog still shows its empty totals.
		assertEquals("0 Friends", text(activity.findViewById(android.R.id.content), R.id.totalFriends));
	}

	@Test
	public void friendsListShowsTotalsPopularTitlesRowsAndFiltersByPresence() {
		// Signed in, so the list's totals and rows below come from the seeded friends.
		AppData.signIn("Me", "xMe");
		AppData.title(db, "100", "Halo");
		AppData.friend(db, "Alpha", true, "Halo", "100");
		AppData.friend(db, "Bravo", true, "Halo", "100");
		AppData.friend(db, "Charlie", false, "Offline", "ZZZZ");

		FriendsListActivity activity = Robolectric.setupActivity(FriendsListActivity.class);
		ShadowLooper.idleMainLooper();
		View root = activity.findViewById(android.R.id.content);

		// Three friends, two of them online, and Halo played by both online friends, so the
		// popular line reads "2 - Halo".
		assertEquals("3 Friends", text(root, R.id.totalFriends));
		assertEquals("2", text(root, R.id.totalOnline));
		assertEquals("2 - Halo", text(root, R.id.popularGame1));
		LinearLayout strip = (LinearLayout) activity.findViewById(R.id.presenceTitleLayout);
		assertEquals(2, strip.getChildCount());
		ListView list = (ListView) activity.findViewById(R.id.friendsList);
		assertEquals(3, list.getAdapter().getCount());

		// Tapping the Halo presence keeps only the two friends playing it; tapping again clears it
		View halo = strip.getChildAt(0);
		// Each strip entry carries its title id as its tag, which is how the click handler knows
		// what to filter on.
		assertEquals("100", halo.getTag());
		// The first tap keeps the two Halo players; a second tap on the same view clears the
		// filter and all three rows return.
		activity.selectPresenceOnClickHandler(halo);
		assertEquals(2, list.getAdapter().getCount());
		activity.selectPresenceOnClickHandler(halo);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void friendsListShowsErrorRowWhenLastRefreshFailed() {
		AppData.signIn("Me", "xMe");
		AppData.friend(db, "Alpha", true, "Halo", "100");
		// A stored failure code with its message makes the adapter put an error row at position 0,
		// so the count is one friend plus one, which is 2.
		SharedPrefs.put(AppData.context(), "systemXboxLiveStatusLastReturnCode", -7);
		SharedPrefs.put(AppData.context(), "systemXboxLiveStatusError", "Please login to Xbox Live using this app");

		FriendsListActivity activity = Robolectric.setupActivity(FriendsListActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.friendsList);

		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Please login to Xbox Live using this app", text(first, R.id.errorText));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Alpha", text(row, R.id.gamertag));
		// The real name is shown in parentheses under the gamertag.
		assertEquals("(Real Alpha)", text(row, R.id.realName));
		assertEquals("Halo", text(row, R.id.onlineStatus));
	}

	@Test
	public void accountScreenShowsLoginStateAndOpensSignInSignOutAndWizard() {
		// Signed out, the status says so and the gamertag row is hidden.
		XboxLiveSettingsActivity loggedOut = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
		View root = loggedOut.findViewById(android.R.id.content);
		assertEquals("Logged out of Xbox Live", text(root, R.id.loginStatus));
		assertEquals(View.GONE, root.findViewById(R.id.gamertagRow).getVisibility());
		root.findViewById(R.id.login).performClick();
		assertEquals(XboxLiveAPILoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
		// The handler is called with a null view and still starts the wizard, since it does not
		// need the view.
		loggedOut.wizardButtonHandler(null);
		assertEquals(WizardActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

		AppData.signIn("Me", "xMe");
		XboxLiveSettingsActivity loggedIn = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
		root = loggedIn.findViewById(android.R.id.content);
		assertEquals("Successfully logged into Xbox Live", text(root, R.id.loginStatus));
		// The region text is only checked for the hyphen of a language-country tag, so it passes
		// on any default locale.
		assertTrue(text(root, R.id.region_display).contains("-"));
		assertEquals("Me", text(root, R.id.gamertag));
		root.findViewById(R.id.logout).performClick();
		assertEquals(XboxLiveLogoutActivity.class.getName(), shadowOf(loggedIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changingGamertagClearsFriendsAndStartsRefreshButEmptyFieldChangesNothing() {
		AppData.signIn("Me", "xMe");
		AppData.friend(db, "Alpha", true, "Halo", "100");
		XboxLiveSettingsActivity activity = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
		EditText field = (EditText) activity.findViewById(R.id.gamertag);
		Button change = (Button) activity.findViewById(R.id.changeGamertagButton);

		// Whitespace-only input counts as empty: the primary gamertag stays "Me" and the friend
		// row is kept.
		field.setText("  ");
		change.performClick();
		assertEquals("Me", SharedPrefs.get(AppData.context(), "systemPrimaryGamertag", ""));
		assertEquals(1, db.getAllGamertags().size());

		// Surrounding spaces are trimmed before saving. A real change deletes every stored friend
		// and starts a refresh.
		field.setText(" Other ");
		change.performClick();
		assertEquals("Other", SharedPrefs.get(AppData.context(), "systemPrimaryGamertag", ""));
		assertEquals(0, db.getAllGamertags().size());
		// The refresh service is started through the application, so it is read from the
		// application's shadow.
		Intent refresh = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(XboxLiveStatusRefreshService.class.getName(), refresh.getComponent().getClassName());
	}

	@Test
	public void choosingFriendsWritesTheSelectedColumn() {
		AppData.signIn("Me", "xMe");
		AppData.friend(db, "Alpha", true, "Halo", "100");
		AppData.friend(db, "Bravo", false, "Offline", "ZZZZ");
		XboxLiveSettingsActivity activity = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.gamertagSelectList);
		assertEquals(2, list.getCount());
		// Row 1 is Bravo, checked at first because he was added as selected.
		assertTrue(list.isItemChecked(1));

		// Clicking Bravo's row unchecks it, which writes "N" for Bravo and leaves Alpha at "Y".
		list.performItemClick(null, 1, 1);

		assertEquals("N", db.getGamertagByName("Bravo").getSelected());
		assertEquals("Y", db.getGamertagByName("Alpha").getSelected());
	}

	/**
	 * Giving the window focus lets work that waits for focus run before the handlers are used.
	 */
	private GamertagDetailActivity openFriend(String gamertag) {
		ActivityController<GamertagDetailActivity> controller = Robolectric.buildActivity(GamertagDetailActivity.class, friendIntent(gamertag)).setup();
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * The widget extra means no transition runs, which friendScreenShowsHeaderAndGamesGrid relies
	 * on to load games without window focus.
	 */
	private static Intent friendIntent(String gamertag) {
		return new Intent(AppData.context(), GamertagDetailActivity.class)
				.putExtra(FriendsWidgetProvider.XBOX_LIVE_NAME_EXTRA, gamertag)
				.putExtra(FriendsWidgetProvider.FROM_WIDGET_EXTRA, true);
	}

	@Test
	public void friendScreenShowsHeaderAndGamesGrid() {
		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		AppData.game(db, alpha, "100", "Halo");
		AppData.game(db, alpha, "200", "Forza");

		// From the widget no transition runs, and a friend without a picture has no palette to
		// wait for: the games load before the window has focus
		GamertagDetailActivity activity = Robolectric.buildActivity(GamertagDetailActivity.class, friendIntent("Alpha")).setup().get();
		View root = activity.findViewById(android.R.id.content);
		assertEquals("Alpha", text(root, R.id.gamertag));
		assertEquals("(Real Alpha)", text(root, R.id.realname));
		assertEquals("Halo", text(root, R.id.status));

		ListView games = (ListView) activity.findViewById(R.id.gameList);
		// Both games fit in one row of the grid, so the adapter holds one row whose cells are the
		// games.
		assertEquals(1, games.getAdapter().getCount());
		View row = games.getAdapter().getView(0, null, games);
		LinearLayout cells = (LinearLayout) row.findViewById(R.id.gameRow);
		// Cell 0 shows earned over total gamerscore as seeded by AppData.game.
		assertEquals("250/1000", text(cells.getChildAt(0), R.id.gamerscore));

		// A cell opens that game's achievements
		activity.selectGameOnClickHandler(cells.getChildAt(0));
		Intent achievements = shadowOf(activity).getNextStartedActivity();
		assertEquals(AchievementListActivity.class.getName(), achievements.getComponent().getClassName());
		GamertagGame stored = db.getGamertagGames(alpha.getGamertagId()).get(0);
		// The achievements intent carries the stored game's id under GAME_ID; the -1 default would
		// fail if the extra were missing.
		assertEquals(stored.getGameId(), achievements.getIntExtra("GAME_ID", -1));
	}

	@Test
	public void managingAFriendTogglesFavouriteSetsSoundDeletesAndTestsNotification() {
		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		// One tap sets "Y", so a stored null counts as not a favourite.
		alpha.setFavourite(null); // stored without a favourite value
		db.updateGamertagSettings(alpha);
		GamertagDetailActivity activity = openFriend("Alpha");

		activity.findViewById(R.id.favouriteButton).performClick();
		assertEquals("Y", db.getGamertagByName("Alpha").getFavourite());

		activity.findViewById(R.id.notifyButton).performClick();
		// The notify button opens the ringtone picker for a result. Feeding a picked URI back
		// turns notifications on and stores the URI's string form.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		Friend saved = db.getGamertagByName("Alpha");
		assertEquals("Y", saved.getNotification());
		assertEquals(sound.toString(), saved.getGamertagSound());

		activity.testNotificationOnClickHandler(null);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test button posts exactly one notification.
		assertEquals(1, shadowOf(notifications).size());

		activity.findViewById(R.id.deleteButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming posts the delete, so the looper is idled before the friend is checked as gone
		// and the screen as finishing.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, db.getGamertagByName("Alpha"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void achievementsListShowsStoredAchievementsAndTogglesToChallenges() {
		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		AppData.game(db, alpha, "100", "Halo");
		GamertagGame game = db.getGamertagGames(alpha.getGamertagId()).get(0);
		for (int i = 1; i <= 3; i++) {
			FriendDetails achievement = new FriendDetails();
			achievement.setGamertagId(alpha.getGamertagId());
			achievement.setGameId(game.getGameId());
			achievement.setAchievementId("a" + i);
			achievement.setTitle("Achievement " + i);
			achievement.setDescription("Do thing " + i);
			achievement.setGamerscore(10 * i);
			// Achievement 1 is unlocked, 2 is locked without progress, and 3 is locked with
			// progress 3 of 10.
			achievement.setUnlockText(i == 1 ? "1/1/2026" : "");
			achievement.setProgressTarget(i == 3 ? 10 : 0);
			achievement.setProgressCurrent(i == 3 ? 3 : 0);
			achievement.setTimestamp(System.currentTimeMillis());
			db.insertAchievement(achievement);
		}
		Intent intent = new Intent(AppData.context(), AchievementListActivity.class)
				.putExtra("GAMERTAG_ID", alpha.getGamertagId()).putExtra("GAME_ID", game.getGameId());
		AchievementListActivity activity = Robolectric.buildActivity(AchievementListActivity.class, intent).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.achievementList);
		assertEquals(3, list.getAdapter().getCount());
		// The filter is compared by its text, also when it is built at run time
		assertEquals(3, db.getAchievements(alpha.getGamertagId(), game.getGameId(), new String("A")).size());
		assertEquals("12/3", text(activity.findViewById(android.R.id.content), R.id.achievementGameAchievements));
		assertEquals("250/1000", text(activity.findViewById(android.R.id.content), R.id.achievementGameGamerscore));
		// Only the locked row with progress shows a bar, also when its row is reused for a locked one without
		View withBar = null;
		int lockedWithout = -1;
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean withProgress = "Achievement 3".equals(text(row, R.id.achievementTitle));
			assertEquals(withProgress ? View.VISIBLE : View.GONE, row.findViewById(R.id.achievementProgress).getVisibility());
			if (withProgress) withBar = row;
			if ("Achievement 2".equals(text(row, R.id.achievementTitle))) lockedWithout = i;
		}
		// Passing the progress row as the recycled view for Achievement 2 checks that the adapter
		// hides the bar again instead of leaving it visible.
		View reused = list.getAdapter().getView(lockedWithout, withBar, list);
		assertEquals(View.GONE, reused.findViewById(R.id.achievementProgress).getVisibility());
		// The challengers button is hidden, yet checking it in code swaps in an empty challenges
		// list.
		assertEquals(View.GONE, activity.findViewById(R.id.rbChallengers).getVisibility());

		((RadioButton) activity.findViewById(R.id.rbChallengers)).setChecked(true);
		assertEquals(0, ((ListView) activity.findViewById(R.id.achievementList)).getAdapter().getCount());
	}

	/**
	 * Counts every alarm the app has scheduled, not only the refresh one.
	 */
	private static int refreshAlarms() {
		AlarmManager alarms = (AlarmManager) AppData.context().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getScheduledAlarms().size();
	}

	/**
	 * Writes a boolean preference under the string resource's key.
	 */
	private static void put(int key, boolean value) {
		SharedPrefs.put(AppData.context(), AppData.context().getString(key), value);
	}

	@Test
	public void settingsShowEveryPreferenceAndClosingSchedulesOrCancelsTheRefreshAlarm() {
		ActivityController<SetPreferenceActivity> controller = Robolectric.buildActivity(SetPreferenceActivity.class).setup();
		PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		for (int key : new int[] { R.string.pref_refresh, R.string.pref_refresh_mins, R.string.pref_refresh_peak, R.string.pref_refresh_peak_mins,
				R.string.pref_refresh_peak_days, R.string.pref_refresh_peak_start_time, R.string.pref_refresh_peak_end_time,
				R.string.pref_refresh_wifi_only, R.string.pref_widget_style, R.string.pref_show_online_only, R.string.pref_show_real_names,
				R.string.pref_widget_show_popular_games, R.string.pref_persistent_online_count_notification,
				R.string.pref_persistent_online_count_custom_notification, R.string.pref_manual_refresh_sound, R.string.pref_debug_log,
				R.string.pref_email_log, R.string.pref_clear_log }) {
			assertNotNull(fragment.findPreference(AppData.context().getString(key)));
		}
		// Schedules one alarm directly so the close checks start from a known count of 1.
		AppUtils.scheduleNextAlarm(AppData.context());
		assertEquals(1, refreshAlarms());

		put(R.string.pref_refresh, false);
		// Closing settings with refresh off cancels the alarm.
		controller.pause().stop();
		assertEquals(0, refreshAlarms());

		ActivityController<SetPreferenceActivity> again = Robolectric.buildActivity(SetPreferenceActivity.class).setup();
		put(R.string.pref_refresh, true);
		// Closing with refresh on schedules one again.
		again.pause().stop();
		assertEquals(1, refreshAlarms());
		// The next alarm is expected 30 minutes from now, within a minute either way.
		long expected = System.currentTimeMillis() + 30 * 60 * 1000L;
		AlarmManager alarms = (AlarmManager) AppData.context().getSystemService(Context.ALARM_SERVICE);
		assertTrue(Math.abs(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - expected) < 60000);
	}

	@Test
	public void debugLogAsksForStorageIsEmailedAndCleared() throws Exception {
		SetPreferenceActivity activity = Robolectric.setupActivity(SetPreferenceActivity.class);
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		Preference debug = fragment.findPreference(activity.getString(R.string.pref_debug_log));

		// Turning the log on asks for storage; a refusal turns it off again
		put(R.string.pref_debug_log, true);
		// Clicking while the log is on asks for storage permission; answering request code 3 with
		// a denial writes the preference back to off.
		debug.getOnPreferenceClickListener().onPreferenceClick(debug);
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
		activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(!SharedPrefs.get(activity, activity.getString(R.string.pref_debug_log), true));

		// With the permission the log is written, emailed as an attachment and cleared
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		put(R.string.pref_debug_log, true);
		AppUtils.appendLog(activity, "hello log");
		// The log file is XboxLiveFriendsWidget/logfile.txt under the external storage root, and
		// it must hold the appended text.
		File log = new File(new File(Environment.getExternalStorageDirectory(), "XboxLiveFriendsWidget"), "logfile.txt");
		assertTrue(log.length() > 0);

		Preference email = fragment.findPreference(activity.getString(R.string.pref_email_log));
		email.getOnPreferenceClickListener().onPreferenceClick(email);
		// The email preference starts a chooser wrapping an ACTION_SEND whose stream is the log
		// file's URI.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Preference clear = fragment.findPreference(activity.getString(R.string.pref_clear_log));
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		// Clearing deletes the file itself, not just its contents.
		assertTrue(!log.exists());
	}

	@Test
	public void drawerOpensFromTheActionBarAndItsEntriesOpenTheScreens() {
		AppData.signIn("Me", "xMe");
		FriendsListActivity activity = Robolectric.setupActivity(FriendsListActivity.class);
		// Starts queued during launch are cleared, so later reads see only the drawer's starts.
		shadowOf(activity).clearNextStartedActivities();
		View drawer = activity.findViewById(R.id.drawer);
		assertEquals(View.GONE, drawer.getVisibility());

		// The home item opens the drawer, taking it from GONE to VISIBLE.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(View.VISIBLE, drawer.getVisibility());

		activity.findViewById(R.id.drawerAccount).performClick();
		assertEquals(XboxLiveSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Choosing an entry also closes the drawer.
		assertEquals(View.GONE, drawer.getVisibility());
		activity.findViewById(R.id.drawerSettings).performClick();
		assertEquals(SetPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.drawerFriends).performClick();
		// The friends entry starts nothing because the friends list is already the screen shown.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void swipingTheListStartsARefreshUnlessOneRuns() {
		AppData.signIn("Me", "xMe");
		FriendsListActivity activity = Robolectric.setupActivity(FriendsListActivity.class);
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);

		// The spinner is set as the swipe gesture would leave it; with no refresh running,
		// onRefresh starts the refresh service.
		swipe.setRefreshing(true);
		activity.onRefresh();
		assertEquals(XboxLiveStatusRefreshService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

		AppData.refreshServiceRunning(true);
		// With a refresh marked running, onRefresh starts nothing and turns the spinner off.
		activity.onRefresh();
		assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
		assertTrue(!swipe.isRefreshing());
	}
}
