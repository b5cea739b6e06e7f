/*
 * Checks the rules under the app's jobs, each test on a fresh database. It covers aggregate
 * queries over friends and titles, game paging, name lists filtered by presence, the schema
 * upgrade of an old database file, and profile parsing. It also covers connection checks before a
 * refresh, locale fallback, query-string parsing and the semicolon-joined format of multi-select
 * values. Tests seed rows through the AppData helpers and settings through SharedPrefs, call the
 * production method, and compare its output.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.fentavik.xboxlivefriends.database.DatabaseHelper;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGameList;
import com.fentavik.xboxlivefriends.database.ItemGroup;
import com.fentavik.xboxlivefriends.database.ScoreCounts;
import com.fentavik.xboxlivefriends.parser.ProfileParser;
import com.fentavik.xboxlivefriends.settings.ListPreferenceMultiSelect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the jobs rest on: the stored data's queries, connection checks and stored values. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private FriendsDatasource db;

	@Before
	public void setUp() throws Exception {
		// A fresh database per test keeps counts and orderings independent of earlier tests.
		db = AppData.freshDatabase();
	}

	@Test
	public void totalsCountSelectedFriendsAndPresenceTitlesSortByPlayers() {
		AppData.title(db, "100", "Halo");
		AppData.title(db, "200", "Forza");
		AppData.friend(db, "Alpha", true, "Forza", "200");
		AppData.friend(db, "Bravo", true, "Halo", "100");
		AppData.friend(db, "Charlie", true, "Halo", "100");
		Friend hidden = AppData.friend(db, "Delta", true, "Forza", "200");
		hidden.setSelected("N");
		db.updateGamertagSettings(hidden);

		// Delta is deselected after being added, so only the three selected friends are counted as
		// earned.
		ScoreCounts totals = db.getTotals();
		assertEquals(3, totals.getEarned());
		assertEquals(3, totals.getTotal() + totals.getPercentage());

		// Deselected Delta is not counted here either: Halo ("100") has Bravo and Charlie, giving
		// 2, and Forza has only Alpha, giving 1, so Halo sorts first.
		List<ItemGroup> titles = db.getAllXboxPopularGames();
		assertEquals("100", titles.get(0).getTitleId());
		assertEquals(2, titles.get(0).getCount());
		assertEquals(1, titles.get(1).getCount());
	}

	@Test
	public void aDatabaseOfAnOldVersionUpgradesToTheCurrentSchema() {
		// Writes a version-13 database with only a bare gamertags table under the name the helper
		// opens; the calls after this must still work, and the helper must report version 76.
		SQLiteDatabase old = AppData.context().openOrCreateDatabase("xboxlivefriends.db", Context.MODE_PRIVATE, null);
		old.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text)");
		old.setVersion(13);
		old.close();

		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		AppData.game(db, alpha, "100", "Halo");
		assertEquals("Halo", db.getGamertagGames(alpha.getGamertagId()).get(0).getName());
		assertEquals(76, DatabaseHelper.getInstance(AppData.context()).getReadableDatabase().getVersion());
	}

	@Test
	public void aProfilePageWithoutAGamerpicStillFillsTheProfile() {
		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		// The page has a gamerscore element and no picture element, yet the parser still copies
		// 4321 into the friend.
		new ProfileParser().parseProfile(AppData.context(), "<div class='gamerScore'>4321</div>", alpha);
		assertEquals("4321", alpha.getGamerscore());
	}

	@Test
	public void gamesArePagedIntoRowsOfTheColumnCount() {
		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		for (int i = 0; i < 5; i++) {
			AppData.game(db, alpha, "" + (100 + i), "Game " + i);
		}
		// Five games at two per page give pages of 2, 2 and 1, so there are three pages with one
		// game on the last.
		List<GamertagGameList> pages = db.getGamertagGamePages(alpha.getGamertagId(), 2);
		assertEquals(3, pages.size());
		assertEquals(1, pages.get(2).getGames().size());
		// The last game added, "104", comes first in the plain game list.
		assertEquals("104", db.getGamertagGames(alpha.getGamertagId()).get(0).getTitleId());
	}

	@Test
	public void showOnlineOnlyKeepsFavouritesInTheList() {
		AppData.friend(db, "Alpha", true, "Halo", "100");
		Friend bravo = AppData.friend(db, "Bravo", false, "Offline", "ZZZZ");
		AppData.friend(db, "Charlie", false, "Offline", "ZZZZ");
		bravo.setFavourite("Y");
		db.updateGamertagSettings(bravo);
		// Show-online-only is turned on before both name queries.
		SharedPrefs.put(AppData.context(), AppData.context().getString(R.string.pref_show_online_only), true);

		// Offline favourite Bravo is kept and listed ahead of online Alpha, while offline Charlie,
		// who is not a favourite, is dropped.
		assertEquals(java.util.Arrays.asList("Bravo", "Alpha"), db.getGamertagNames(true, false, true, false, ""));
		// With the presence filter "ZZZZ", both offline friends match and Bravo still comes first.
		assertEquals(java.util.Arrays.asList("Bravo", "Charlie"), db.getGamertagNames(false, true, false, false, "ZZZZ"));
	}

	@Test
	public void automaticRefreshNeedsAConnectionAndWifiWhenAskedButManualOnlyAConnection() {
		Context context = AppData.context();
		// With wifi-only on, the emulated default network does not pass the automatic check
		// (false), while the manual check (true) needs only a connection.
		SharedPrefs.put(context, context.getString(R.string.pref_refresh_wifi_only), true);
		assertFalse(AppUtils.canRefreshOnConnection(context, false));
		assertTrue(AppUtils.canRefreshOnConnection(context, true));

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network even a manual refresh is refused, and the completion flag reads
		// true, so nothing was marked pending.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(AppUtils.canRefreshOnConnection(context, true));
		assertTrue(SharedPrefs.get(context, "systemPrefRefreshComplete", true));
		// A skipped automatic refresh is remembered, so the network's return runs it
		assertFalse(AppUtils.canRefreshOnConnection(context, false));
		// The refused automatic refresh has written the completion flag as false, which is how the
		// skipped run is remembered.
		assertFalse(SharedPrefs.get(context, "systemPrefRefreshComplete", true));
	}

	@Test
	public void localesOutsideTheServicesListFallBack() {
		// de-AT is kept as is, es-US falls back to es-ES, and en-IE falls back to en-US.
		assertEquals("de-AT", AppUtils.normalizeLocale("de-AT"));
		assertEquals("es-ES", AppUtils.normalizeLocale("es-US"));
		assertEquals("en-US", AppUtils.normalizeLocale("en-IE"));
	}

	@Test
	public void aQueryParameterWithoutAValueReadsAsEmpty() {
		// "compare" has no '=', so it maps to an empty string rather than being absent.
		java.util.Map<String, String> query = AppUtils.parseQueryString("/game?titleId=123&compare");
		assertEquals("123", query.get("titleId"));
		assertEquals("", query.get("compare"));
	}

	@Test
	public void peakDaysAreStoredJoinedBySemicolons() {
		// Values are split on ';'; an empty string gives null, not an empty array.
		assertArrayEquals(new String[] { "MON", "SAT" }, ListPreferenceMultiSelect.splitValues("MON;SAT"));
		assertNull(ListPreferenceMultiSelect.splitValues(""));
		// A preference made in code has no entries yet
		new ListPreferenceMultiSelect(AppData.context());
	}
}
