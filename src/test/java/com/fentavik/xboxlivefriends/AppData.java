/*
 * Static helpers for Robolectric tests. They reset the datasource singletons, write the preference
 * keys that sign-in and refresh read, and insert friends, presence titles and games through
 * FriendsDatasource. They also inspect broadcasts, the running-service list and the recorded
 * return code. Call freshDatabase first, since the insert helpers take the datasource it returns.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;

import com.fentavik.xboxlivefriends.database.DatabaseHelper;
import com.fentavik.xboxlivefriends.database.Entry;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.database.ItemGroup;
import com.fentavik.xboxlivefriends.services.PrimaryRefreshService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test data stored as the refresh stores it, through FriendsDatasource. */
final class AppData {

	private AppData() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Whether the app sent a broadcast with this action. */
	static boolean broadcastSent(String action) {
		// Scans every broadcast the application has recorded in this test and returns on the first
		// exact action match.
		for (android.content.Intent intent : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Lists the status refresh service as running, or no service when running is false. */
	static void refreshServiceRunning(boolean running) {
		java.util.List<android.app.ActivityManager.RunningServiceInfo> services = new java.util.ArrayList<>();
		if (running) {
			android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
			info.service = new android.content.ComponentName(context(), com.fentavik.xboxlivefriends.services.XboxLiveStatusRefreshService.class);
			services.add(info);
		}
		// setServices replaces the whole list, so passing false clears a service listed by an
		// earlier call.
		org.robolectric.Shadows.shadowOf((android.app.ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/** The return code the last refresh or sign-in recorded. */
	static int status() {
		// Reads 0 when nothing has written the key yet.
		return SharedPrefs.get(context(), "systemXboxLiveStatusLastReturnCode", 0);
	}

	/** Robolectric gives each test a new application and database: drop the app's singletons. */
	static FriendsDatasource freshDatabase() throws Exception {
		for (Class<?> type : new Class<?>[] { FriendsDatasource.class, DatabaseHelper.class }) {
			// Looks up a static field named instance by reflection; a renamed field throws
			// NoSuchFieldException and fails the test setup.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// This static flag outlives the application, so it is cleared here or an earlier test's
		// refresh would still count as running.
		PrimaryRefreshService.refreshRunning = false;
		return FriendsDatasource.getInstance(context());
	}

	/** Signs in the primary gamertag as the sign-in pages record it. */
	static void signIn(String gamertag, String xuid) {
		SharedPrefs.put(context(), "systemPrimaryGamertag", gamertag);
		SharedPrefs.put(context(), "systemPrimaryXuid", xuid);
		SharedPrefs.put(context(), "systemXboxLiveLoggedInGamertag", gamertag);
		// Logged-in time in epoch milliseconds, with no cookie refresh pending.
		SharedPrefs.put(context(), "systemXboxLiveLoggedIn", System.currentTimeMillis());
		SharedPrefs.put(context(), "systemXboxLiveCookieRefreshRequired", false);
	}

	/** Stores a selected friend; status is empty when offline. */
	static Friend friend(FriendsDatasource db, String gamertag, boolean online, String status, String titleId) {
		// The string passed is "x" plus the gamertag, e.g. "xAlpha".
		Friend friend = db.insertGamertag("x" + gamertag);
		friend.setGamertag(gamertag);
		friend.setRealName("Real " + gamertag);
		friend.setGamerscore("1000");
		friend.setOnline(online ? "Y" : "N");
		friend.setStatus(status);
		friend.setShortStatus(status);
		friend.setSecondaryInfo("");
		friend.setStatusTimestamp(System.currentTimeMillis());
		friend.setGamerpicUrl("");
		friend.setFavourite("N");
		friend.setNotification("N");
		friend.setSelected("Y");
		friend.setExophaseId(titleId);
		db.updateGamertag(friend);
		db.updateGamertagSettings(friend);
		db.updateGamertagExophaseId(friend);
		// Adds a presence entry for the title id even when no title row exists for it, as with
		// "ZZZZ" in the widget test.
		db.insertPresence(new Entry(titleId, friend.getXuid(), gamertag));
		// Reads the row back by name so the caller gets what the datasource stored.
		return db.getGamertagByName(gamertag);
	}

	/**
	 * Stores a presence title of type "Game" with an empty image url.
	 */
	static void title(FriendsDatasource db, String titleId, String name) {
		ItemGroup title = new ItemGroup();
		title.setTitleId(titleId);
		title.setTitle(name);
		title.setImageUrl("");
		title.setType("Game");
		db.insertUpdatePresenceTitle(title);
	}

	static GamertagGame game(FriendsDatasource db, Friend friend, String titleId, String name) {
		GamertagGame game = new GamertagGame();
		game.setGamertagId(friend.getGamertagId());
		game.setTitleId(titleId);
		game.setName(name);
		// Fixed counts: 250 of 1000 gamerscore and 12 achievements, with no available-achievement
		// count set.
		game.setEarnedGamerscore("250");
		game.setAvailableGamerscore("1000");
		game.setEarnedAchievements("12");
		game.setSortColumn(System.currentTimeMillis());
		return db.insertUpdateGametagGame(game);
	}
}
