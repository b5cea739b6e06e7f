/*
 * Stores and reads the app's friends, their games, achievement progress, an image-URL cache and
 * current presence data in a SQLite database reached through a shared DatabaseHelper. Database
 * methods generally wrap their work between beginSession and endSession. Those two calls lazily
 * open one writable SQLiteDatabase kept in a field, and track open sessions in a list that is
 * guarded by its own monitor. Cursor rows become model objects through the mapper classes.
 * Composite operations such as insertUpdateGametagGame and getAllXboxPopularGames call the simpler
 * methods, and each of those opens its own nested session on the same handle. Exceptions raised
 * during database work are caught and printed, then turned into a null, empty or partly filled
 * result instead of being thrown.
 */
package com.fentavik.xboxlivefriends.database;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.cursor.AchievementMapper;
import com.fentavik.xboxlivefriends.database.cursor.FriendMapper;
import com.fentavik.xboxlivefriends.database.cursor.FriendTitleMapper;
import com.fentavik.xboxlivefriends.database.cursor.GameMapper;
import com.fentavik.xboxlivefriends.database.cursor.GameProgressMapper;
import com.fentavik.xboxlivefriends.database.cursor.ImageMapper;
import com.fentavik.xboxlivefriends.database.cursor.TitleMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class FriendsDatasource {	
	/**
	 * Source of the writable database handle, obtained once per instance from the helper's own
	 * getInstance.
	 */
	private DatabaseHelper helper;

	/**
	 * Process-wide shared instance created by the first getInstance call; it keeps the Context
	 * passed on that first call.
	 */
	private static FriendsDatasource instance = null;

	/**
	 * Single writable handle opened lazily by the first beginSession and reused by all later
	 * sessions of this instance.
	 */
	private SQLiteDatabase db;

	/**
	 * Ids of sessions begun and not yet ended; the list also serves as the monitor that serialises
	 * beginSession and endSession.
	 */
	private List<UUID> sessions;
	private Context context;
	/**
	 * Counter kept alongside the list, raised by beginSession and lowered by endSession for a
	 * non-null id.
	 */
	private int openSessions = 0;
	final static Object lock = new Object();

	/**
	 * Builds a data source with its own handle field and session list; code that should share
	 * state goes through getInstance.
	 */
	public FriendsDatasource(Context context) {
		this.context = context;
		helper = DatabaseHelper.getInstance(context);
		sessions = new ArrayList<UUID>();
	}



	/**
	 * Class-level synchronization keeps two threads from both seeing null and creating two
	 * instances. Once the instance exists, later context arguments are ignored.
	 */
	public static synchronized FriendsDatasource getInstance(Context context) {
		if (instance == null)
			instance = new FriendsDatasource(context);
		return instance;
	}

	/**
	 * Opens the database on first use, then hands out a random UUID that the caller passes to
	 * endSession in a finally block. Opening inside the synchronized block keeps two first callers
	 * from opening two handles.
	 */
	public UUID beginSession() {
		synchronized (sessions) {
			if (db == null)
				db = helper.getWritableDatabase();
			
			UUID id = UUID.randomUUID();
			sessions.add(id);
			openSessions++;
			return id;
		}
	}

	/**
	 * A null id is ignored. This lets callers set the id to null before the try and call
	 * endSession unconditionally, even when beginSession was never reached. Ending a session
	 * leaves the shared handle open.
	 */
	public void endSession(UUID id) {
		synchronized (sessions) {
			if (id != null) {
				openSessions--;
				sessions.remove(id);
				if (sessions.size() == 0){
				}
			}
		}
	}


	/**
	 * Inserts a gamertags row holding only the xuid, then reads it back through FriendMapper so
	 * the caller gets the stored row, including columns this method did not set. If several rows
	 * share the xuid, the first row the query returns is read. Any failure is printed and null is
	 * returned.
	 */
	public Friend insertGamertag(String xuid) {
		Friend mGamertag = null;
		Log.d("FriendsDatasource", "insertGamertag");
		Cursor cursor = null;
		UUID id = null;
		try {
			ContentValues values = new ContentValues();
			values.put("xuid", xuid);

			id = beginSession();
			// SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
			// so a failure here only shows up when the follow-up read finds no row.
			db.insert("gamertags", null,
					values);
			cursor = db.query("gamertags",
					FriendMapper.columns, "xuid = ?",
					new String[] { xuid }, null, null, null);
			cursor.moveToFirst();
			mGamertag = FriendMapper.readFriend(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return mGamertag;
	}

	/**
	 * True when at least one gamertag_games row links this gamertag id and game id. The ints are
	 * turned into strings for the bind arguments, and any failure yields false.
	 */
	public boolean isGamertagGameExist(int gamertagId, int gameId) {
		boolean gamesFound = false;
		Log.d("FriendsDatasource", "isGamertagGameExist");
		Cursor cursor = null;
		UUID id = null;
		try {
			id = beginSession();

			cursor = db.query("gamertag_games",
					GameProgressMapper.columns,
					"gamertag_id = ? AND game_id = ? ",
					new String[] { gamertagId + "", gameId + "" }, null, null,
					null);

			if (cursor.getCount() > 0)
				gamesFound = true;
 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}
		return gamesFound;

	}

	/**
	 * Adds an imagecache row stamped with the current time in milliseconds and reads it back by
	 * URL through ImageMapper. Returns null if anything fails.
	 */
	public ImageCacheEntry insertImageCache(String imageUrl) {

		ImageCacheEntry mEntry = null;
		Log.d("FriendsDatasource", "insertImageCache");
		Cursor cursor = null;
		UUID id = null;
		try {
			ContentValues values = new ContentValues();
			values.put("image_url", imageUrl);
			values.put("image_timestamp",
					System.currentTimeMillis());

			id = beginSession();
			db.insert("imagecache", null,
					values);

			cursor = db.query("imagecache",
					ImageMapper.columns,
					"image_url = ?",
					new String[] { imageUrl }, null, null, null);
			cursor.moveToFirst();
			mEntry = ImageMapper.readImage(cursor);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return mEntry;

	}

	/**
	 * Upserts one gamertag's progress on a game. A removed entry only deletes the link row for the
	 * game found by title id. Otherwise the game is looked up by title id, inserted when unknown
	 * or rewritten when marked updated. The resulting games id is copied into gameProgress before
	 * the gamertag_games row is updated or inserted. The same gameProgress object is returned, now
	 * carrying the games id.
	 */
	public GamertagGame insertUpdateGametagGame(GamertagGame gameProgress) {
		GamertagInfo mGame = null;
		Log.d("FriendsDatasource", "insertUpdateGametagGame");
		Cursor cursor = null;
		UUID id = null;
		try {
			// When a removed entry has no matching games row, nothing is deleted and the input is
			// returned as it came in.
			if (gameProgress.isRemoved()){
				GamertagInfo game = getGameByTitleId(gameProgress.getTitleId());
				if (game != null)
					db.delete("gamertag_games",
							"gamertag_id = ? AND game_id = ? ",
									new String[] { gameProgress.getGamertagId() + "", game.getId() + "" });
				
				return gameProgress;
			}
			// Each helper called here opens and ends its own session on the shared handle. The
			// counted sessions allow them to nest inside this method's session.
			mGame = getGameByTitleId(gameProgress.getTitleId());
			if (mGame == null){
				// If insertGame fails it returns null, the getId call below then throws, and the
				// catch returns gameProgress without writing a link row.
				mGame = insertGame(gameProgress);
			}else{
				if (gameProgress.isGameUpdated()){
					// updateGame matches on id, so the stored games id has to be copied in before
					// the update.
					gameProgress.setId(mGame.getId());
					updateGame(gameProgress);
				}
			}
			// From here on getId holds the games table id, which becomes the game_id column of the
			// link row.
			gameProgress.setId(mGame.getId());
			ContentValues values = new ContentValues();
			values.put("game_id", gameProgress.getId());
			values.put("gamertag_id", gameProgress.getGamertagId());
			values.put("available_achievements", gameProgress.getAvailableAchievements());
			values.put("available_gamerscore", gameProgress.getAvailableGamerscore());
			values.put("earned_achievements", gameProgress.getEarnedAchievements());
			values.put("earned_gamerscore", gameProgress.getEarnedGamerscore());
			values.put("last_played_date", gameProgress.getLastPlayedDate());
			values.put("percentage_complete", gameProgress.getPercentageComplete());
			values.put("xbox_one_achievement_url", gameProgress.getXboxOneAchievementUrl());
			values.put("sort_column", gameProgress.getSortColumn());
			id = beginSession();

			// Chooses update or insert by checking for an existing (gamertag_id, game_id) row, so
			// repeated calls for the same pair rewrite one row instead of adding more.
			if (isGamertagGameExist(gameProgress.getGamertagId(),  gameProgress.getId())){
				db.update("gamertag_games", values,
						"gamertag_id = ? AND game_id = ? ",
								new String[] { gameProgress.getGamertagId() + "", gameProgress.getId()+ "" });
			}else{
				db.insert("gamertag_games", null,
					values);
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return gameProgress;
	}

	/**
	 * Inserts a games row from the given info, stamps it with the current time in milliseconds,
	 * then reads the stored row back through GameMapper. Returns null on failure.
	 */
	public GamertagInfo insertGame(GamertagInfo game) {
		GamertagInfo mGame = null;
		Log.d("FriendsDatasource", "insertGame");
		Cursor cursor = null;
		UUID id = null;
		try {
			ContentValues values = new ContentValues();
			values.put("name", game.getName());
			values.put("titleId", game.getTitleId());
			values.put("description", game.getDescription());
			values.put("esrbRatingUrl", game.getEsrbRatingUrl());
			values.put("tileImageUrl", game.getTileImageUrl());
			values.put("boxartImageUrl", game.getBoxartImageUrl());
			values.put("boxartImageUrlHiRes", game.getBoxartImageUrlHiRes());
			values.put("backgroundImageUrl", game.getBackgroundImageUrl());
			values.put("storeUrl", game.getStoreUrl());
			// Booleans are stored as the text flags Y and N, matching the xboxOne = 'Y' tests in
			// the queries of this class.
			values.put("xboxOne", (game.isXboxOne() ? "Y" : "N"));
			values.put("exophaseId", game.getExophaseId());
			values.put("timestamp", System.currentTimeMillis());
			values.put("locale", game.getLocale());

			id = beginSession();
			db.insert("games", null, values);
			// With an empty or null title id, the row is found again by name among rows flagged
			// xboxOne = 'Y'. Otherwise it is found by title id, and the first match is read.
			if (TextUtils.isEmpty(game.getTitleId())){			
				cursor = db.query("games", GameMapper.columns,
						"name = ? AND xboxOne = 'Y'",
								new String[] { game.getName() + "" }, null, null, null);
			}else{
				cursor = db.query("games", GameMapper.columns,
						"titleId = ?", 
						new String[] { game.getTitleId()+ "" }, null, null, null);
			}
			cursor.moveToFirst();
			mGame = GameMapper.readGame(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return mGame;
	}

	/**
	 * Inserts one achievement row for a gamertag and game, then reads it back by the (gamertag_id,
	 * game_id, achievement_id) triple. Returns null when anything fails.
	 */
	public FriendDetails insertAchievement(FriendDetails achievement) {
		FriendDetails mAchievement = null;
		Log.d("FriendsDatasource", "createAchievement "
				+ achievement.getTitle());
		Cursor cursor = null;
		UUID id = null;
		try {
			Log.d("Create achievement", achievement.toString());
			ContentValues values = new ContentValues();
			values.put("gamertag_id",
					achievement.getGamertagId());
			values.put("game_id",
					achievement.getGameId());
			values.put("achievement_id",
					achievement.getAchievementId());
			values.put("title",
					achievement.getTitle());
			values.put("description",
					achievement.getDescription());
			values.put("gamerscore",
					achievement.getGamerscore());
			values.put("image_url",
					achievement.getImageUrl());
			values.put("timestamp",
					achievement.getTimestamp());
			values.put("unlock_text",
					achievement.getUnlockText());
			values.put("progress_current", achievement.getProgressCurrent());
			values.put("progress_target", achievement.getProgressTarget());
			id = beginSession();

			db.insert("achievements", null, values);

			cursor = db
					.query("achievements",
							AchievementMapper.columns,
							"gamertag_id = ? AND game_id = ? AND achievement_id = ? ",
									new String[] { achievement.getGamertagId() + "",
											achievement.getGameId() + "", achievement.getAchievementId() }, null, null,
											null);
			cursor.moveToFirst();
			mAchievement = AchievementMapper.readAchievement(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return mAchievement;
	}

	/**
	 * Sets the stored time of an already cached URL to now in milliseconds; a null URL skips all
	 * database work. An unknown URL gets no new row, because update only touches rows that match.
	 */
	public void updateImageCacheTimestamp(String imageUrl) {
		UUID id = null;
		Log.d("FriendsDatasource", "updateImageCacheTimestamp");

		if (imageUrl != null && imageUrl != ""){
			try {
				ContentValues values = new ContentValues();
				values.put("image_timestamp",
						System.currentTimeMillis());
				id = beginSession();
				db.update("imagecache",
						values, "image_url = ?", new String[] { imageUrl });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				endSession(id);
			}
		}

	}

	/**
	 * Rewrites every listed games column for the row whose id equals game.getId(), and resets its
	 * timestamp to the current time.
	 */
	public void updateGame(GamertagInfo game) {
		Log.d("FriendsDatasource", "updateGame");
		UUID id = null;

		try {
			ContentValues values = new ContentValues();
			values.put("name", game.getName());
			values.put("titleId", game.getTitleId());
			values.put("description", game.getDescription());
			values.put("esrbRatingUrl", game.getEsrbRatingUrl());
			values.put("tileImageUrl", game.getTileImageUrl());
			values.put("boxartImageUrl", game.getBoxartImageUrl());
			values.put("boxartImageUrlHiRes", game.getBoxartImageUrlHiRes());
			values.put("backgroundImageUrl", game.getBackgroundImageUrl());
			values.put("storeUrl", game.getStoreUrl());
			values.put("xboxOne", (game.isXboxOne() ? "Y" : "N"));
			values.put("exophaseId", game.getExophaseId());
			values.put("timestamp", System.currentTimeMillis());
			values.put("locale", game.getLocale());

			id = beginSession();
			db
					.update("games", values, "id = ?", new String[] { game.getId() + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endSession(id);
		}

	}
	/**
	 * Removes all achievement rows of one gamertag for one game, leaving the games and
	 * gamertag_games rows in place.
	 */
	public void deleteGameAchievements(int gamertagId, int gameId) {
		Log.d("FriendsDatasource", "deleteGameAchievements");
		Cursor cursor = null;
		UUID id = null;
		try {
			id = beginSession();
			db
					.delete("achievements",
							"gamertag_id = ? AND game_id = ? ",
							new String[] { gamertagId + "", gameId + "" });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}
	}

	/**
	 * Removes the gamertag row and every link and achievement row keyed by its id. The three
	 * deletes are separate statements, so a failure partway through leaves the earlier deletes
	 * applied.
	 */
	public void deleteGamertag(int id) {
		UUID sessionId = null;
		Log.d("FriendsDatasource", "deleteGamertag");
		try {
			sessionId = beginSession();
			db.delete("gamertags",
					"gamertag_id = ?",
							new String[] { id + "" });
			db
					.delete("gamertag_games",
							"gamertag_id = ?", new String[] { id + "" });

				// The id is an int, so building the clause by concatenation yields a plain number,
				// for example gamertag_id = 42.
				db.delete(
						"achievements",
						"gamertag_id = " + id, null);


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endSession(sessionId);
		}
	}

	/**
	 * Empties the games table only. The gamertag_games rows pointing at those ids stay, and the
	 * inner join in getGamertagGames then skips them.
	 */
	public void deleteAllGames() {

		Log.d("FriendsDatasource", "deleteAllGames");
		UUID sessionId = null;
		try {
			sessionId = beginSession();

			db.delete("games", null, null);



		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			endSession(sessionId);
		}
	}

	/**
	 * Writes the full profile, status and timestamp columns of one gamertags row, matched by
	 * gamertag_id. Settings columns such as favourite, notification and selected are not in this
	 * value set, so they keep their stored values.
	 */
	public void updateGamertag(Friend gamertag) {
		Log.d("FriendsDatasource", "updateGamertag");
		UUID id = null;

		try {
			ContentValues values = new ContentValues();
			values.put("gamertag_id", gamertag.getGamertagId());
			values.put("gamertag", gamertag.getGamertag());
			values.put("gamerscore", gamertag.getGamerscore());
			values.put("gamerpic_url", gamertag.getGamerpicUrl());
			values.put("gamercard_timestamp",
					(gamertag.getGamercardTimestamp()));
			values.put("motto", gamertag.getMotto());
			values.put("reputation", gamertag.getReputation());
			values.put("status", gamertag.getStatus());
			values.put("online", gamertag.getOnline());
			values.put("previous_status",
					gamertag.getPreviousStatus());
			values.put("avatar_image", gamertag.getAvatarImage());
			values.put("exophaseTimestamp",
					gamertag.getExophaseTimestamp());
			values.put("xboxOne", gamertag.getXboxOne());
			values.put("status_timestamp", gamertag.getStatusTimestamp());
			values.put("exophase_game_list_timestamp", gamertag.getExophaseGameListTimestamp());
			values.put("last_online_timestamp", gamertag.getLastOnlineTimestamp());
			values.put("real_name", gamertag.getRealName());
			values.put("usa_list_required", gamertag.getUsaListRequired());
			values.put("secondry_info", gamertag.getSecondaryInfo());
			values.put("short_status", gamertag.getShortStatus());
			values.put("japan_list_required", gamertag.getJapanListRequired());
			values.put("japan_list_timestamp", gamertag.getJapanListTimestamp());
			values.put("xuid", gamertag.getXuid());

			id = beginSession();
			db.update("gamertags", values,
					"gamertag_id = ? ", new String[] { gamertag.getGamertagId() + ""});

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			endSession(id);
		}
	}

	/**
	 * Writes a smaller set: identity, gamerscore, motto, status fields and real name. Columns such
	 * as exophaseTimestamp and the list flags are left untouched. ContentValues keeps one value
	 * per key, so the repeated puts below still write each column once.
	 */
	public void updateGamertagProfile(Friend gamertag) {
		Log.d("FriendsDatasource", "updateGamertagProfile");
		UUID id = null;

		try {
			ContentValues values = new ContentValues();
			values.put("gamertag_id", gamertag.getGamertagId());
			values.put("gamertag", gamertag.getGamertag());
			values.put("gamerscore", gamertag.getGamerscore());
			values.put("gamerpic_url", gamertag.getGamerpicUrl());
			values.put("motto", gamertag.getMotto());			
			values.put("status", gamertag.getStatus());
			values.put("online", gamertag.getOnline());
			values.put("previous_status",	gamertag.getPreviousStatus());				
			values.put("status_timestamp", gamertag.getStatusTimestamp());
			values.put("real_name", gamertag.getRealName());
			values.put("xuid", gamertag.getXuid());
			
			values.put("previous_status",	gamertag.getPreviousStatus());	
			values.put("status", gamertag.getStatus());
			values.put("online", gamertag.getOnline());
			values.put("secondry_info", gamertag.getSecondaryInfo());
			values.put("short_status", gamertag.getShortStatus());

			id = beginSession();
			db.update("gamertags", values,
					"gamertag_id = ? ", new String[] { gamertag.getGamertagId() + ""});

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			endSession(id);
		}
	}

	/**
	 * Writes only the user-chosen settings columns, leaving profile data alone; the row is matched
	 * by gamertag_id.
	 */
	public void updateGamertagSettings(Friend gamertag) {
		Log.d("FriendsDatasource", "updateGamertagConfig");
		UUID id = null;

		try {
			ContentValues values = new ContentValues();			
			values.put("favourite", (gamertag.getFavourite()));
			values.put("notification", (gamertag.getNotification()));
			values.put("gamertag_sound", gamertag.getGamertagSound());
			values.put("selected", gamertag.getSelected());
			values.put("full_game_list", gamertag.getFullGameList());

			

			id = beginSession();

			db.update("gamertags", values,
					"gamertag_id = ? ",
					new String[] { gamertag.getGamertagId() + "" });

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			endSession(id);
		}
	}
	
	/**
	 * Writes only exophase_id for the matching gamertags row; getGamertagNames filters on this
	 * column.
	 */
	public void updateGamertagExophaseId(Friend gamertag) {
		Log.d("FriendsDatasource", "updateGamertagConfig");
		UUID id = null;

		try {
			ContentValues values = new ContentValues();
			values.put("exophase_id", gamertag.getExophaseId());
			

			

			id = beginSession();

			db.update("gamertags", values,
					"gamertag_id = ? ",
					new String[] { gamertag.getGamertagId() + "" });

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			endSession(id);
		}
	}

	/**
	 * Reads every gamertags row in whatever order SQLite returns them, since there is no ORDER BY.
	 * Rows read before a failure stay in the returned list.
	 */
	public List<Friend> getAllGamertags() {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getAllGamertags");
		List<Friend> gamertagVOList = new ArrayList<Friend>();
		UUID id = null;
		try {
			id = beginSession();

			cursor = db.query("gamertags",
					FriendMapper.columns, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Friend gamertag = FriendMapper.readFriend(cursor);
				gamertagVOList.add(gamertag);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return gamertagVOList;
	}

	/**
	 * Filter A keeps achievements that are not unlocked, and C keeps the unlocked ones. Any other
	 * filter value, including null, returns an empty list. Rows come newest timestamp first, with
	 * ties broken by achievement_id ascending.
	 */
	public List<FriendDetails> getAchievements(int gamertagId,
			int gameId, String filter) {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getAllAchievements");
		List<FriendDetails> achievementVOList = new ArrayList<FriendDetails>();
		UUID id = null;
		try {
			id = beginSession();

			cursor = db.query(

					"achievements",
					AchievementMapper.columns,
					"gamertag_id = ? AND game_id = ? ",
					new String[] { gamertagId + "", gameId + "" },
					null,
					null,
					"timestamp DESC, achievement_id ASC "
					);
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FriendDetails achievementVO = AchievementMapper
						.readAchievement(cursor);
				if ("A".equals(filter) && !achievementVO.isUnlocked())
					achievementVOList.add(achievementVO);
				if ("C".equals(filter) && achievementVO.isUnlocked())
					achievementVOList.add(achievementVO);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return achievementVOList;
	}

	/**
	 * Finds a gamertag by an equality match on the gamertag column. Returns null when no row
	 * matches or on failure.
	 */
	public Friend getGamertagByName(String gamertag) {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getGamertag");
		Friend mGamertag = null;
		UUID id = null;
		try {
			Log.d("getGamertag", gamertag);
			id = beginSession();
			cursor = db.query("gamertags",
					FriendMapper.columns, "gamertag = ? ", new String[] { gamertag }, null, null,
							null);

			if (cursor.moveToFirst()) {
				mGamertag = new Friend();
				Log.d("getGamertag", "fetching row");

				mGamertag = FriendMapper.readFriend(cursor);
				Log.d("getGamertag", "cursor2gamertag");
			} else {
				mGamertag = null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}
		return mGamertag;

	}

	/**
	 * Unlike the other lookups, this starts from a new empty Friend. A missing id therefore
	 * returns that empty object rather than null, so absence cannot be detected by a null check.
	 */
	public Friend getGamertagById(int id) {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getGamertagById");
		Friend mGamertag = null;
		UUID sessionId = null;
		try {
			Log.d("getGamertagById", id + "");
			mGamertag = new Friend();
			sessionId = beginSession();
			cursor = db.query("gamertags",
					FriendMapper.columns,
					"gamertag_id = ? ",
					new String[] { id + "" }, null, null, null);

			if (cursor.moveToFirst()) {
				Log.d("getGamertagById", "fetching row");
				mGamertag = FriendMapper.readFriend(cursor);
				Log.d("getGamertagById", "cursor2gamertag");
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mGamertag;

	}

	/**
	 * Finds a gamertag by xuid. Returns null when it is absent or when the query fails.
	 */
	public Friend getGamertagByXuid(String xuid) {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getGamertagByXUID");
		Friend mGamertag = null;
		UUID sessionId = null;
		try {
			Log.d("getGamertagByXUID", xuid + "");
			sessionId = beginSession();
			cursor = db.query("gamertags",
					FriendMapper.columns,
					"xuid = ? ",
					new String[] { xuid + "" }, null, null, null);

			if (cursor.moveToFirst()) {
				Log.d("getGamertagById", "fetching row");
				mGamertag = FriendMapper.readFriend(cursor);
				Log.d("getGamertagById", "cursor2gamertag");
			} else {
				mGamertag = null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mGamertag;

	}

		/**
		 * A null URL returns null without opening a session.
		 */
		public ImageCacheEntry getImageCache(String ImageURL) {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getImageCache");
		ImageCacheEntry mImageCache = null;
		UUID sessionId = null;
		try {
			if (ImageURL != null){
				Log.d("getImageCache", ImageURL);
				// An empty entry is returned when the URL is not cached yet
				mImageCache = new ImageCacheEntry();
				sessionId = beginSession();
				cursor = db.query("imagecache",
						ImageMapper.columns, "image_url = ? ", new String[] { ImageURL }, null, null, null);
				if (cursor.moveToFirst()) {
					Log.d("getImageCache", "fetching row");
					mImageCache = ImageMapper.readImage(cursor);
					Log.d("getImageCache", "cursor2gamertag");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mImageCache;

	}

	/**
	 * Splits the gamertag's game list into pages of at most chunkSize games, keeping the list's
	 * order. With chunkSize 3 and seven games, the pages hold 3, 3 and 1. An empty list gives no
	 * pages. A chunkSize of 0 or less gives an empty first page followed by one page per game.
	 */
	public ArrayList<GamertagGameList> getGamertagGamePages(int gamertagId, int chunkSize) {
		
		ArrayList<GamertagGame> galleryGamelist = getGamertagGames(gamertagId);
		
		ArrayList<GamertagGameList> galleryPages = new ArrayList<GamertagGameList>();
		GamertagGameList page = new GamertagGameList();
		for (GamertagGame game : galleryGamelist){
			
			if (page.getGames().size() < chunkSize){
				page.getGames().add(game);
			}else{
				// A full page is stored only when the next game arrives, which is why the last
				// page is added after the loop.
				galleryPages.add(page);
				page = new GamertagGameList();
				page.getGames().add(game);
			}
		}
		if (page.getGames().size() > 0){
			galleryPages.add(page);
		}
		
		return galleryPages;
	}
	
	/**
	 * Joins each link row to its games row and maps the combined columns through
	 * GameProgressMapper, highest sort_column first. Link rows without a matching games row are
	 * dropped by the inner join.
	 */
	public ArrayList<GamertagGame> getGamertagGames(int gamertagId) {
		Cursor cursor = null;
		Log.d("getGamertagGame", gamertagId+"");
		ArrayList<GamertagGame> mGamertagGames = new ArrayList<GamertagGame>();
		UUID sessionId = null;
		try {
			sessionId = beginSession();
			cursor = db
					.rawQuery(
							"SELECT t1.gamertag_id, t1.game_id, t1.last_played_date, t1.earned_gamerscore, t1.available_gamerscore, t1.earned_achievements, t1.available_achievements, t1.percentage_complete, t1.xbox_one_achievement_url, t1.sort_column, t2.titleId, t2.name, t2.description, t2.esrbRatingUrl, t2.tileImageUrl, t2.boxartImageUrl, t2.boxartImageUrlHiRes, t2.backgroundImageUrl, t2.storeUrl, t2.xboxOne, t2.exophaseId, t2.timestamp, t2.locale "
							+ "FROM gamertag_games t1 "
							+ "INNER JOIN games t2 ON t2.id= t1.game_id "
							+ "WHERE gamertag_id = ? ORDER BY sort_column DESC ",
							new String[] { gamertagId + "" });

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GamertagGame gp = GameProgressMapper.readGameProgress(cursor);
				mGamertagGames.add(gp);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mGamertagGames;

	}

	/**
	 * Counts online, selected gamertags with a non-empty status, grouped by short_status, most
	 * common first. Each pair is built with the count first and the short_status second. For
	 * example, three friends sharing one short_status give a pair built from 3 and that status.
	 */
	public List<IdNamePair> getPopularGames() {
		Cursor cursor = null;
		List<IdNamePair> mItems = null;
		UUID sessionId = null;
		Log.d("getPopularGamesList", "getPopularGamesList");
		mItems = new ArrayList<IdNamePair>();
		try {
			sessionId = beginSession();
			cursor = db.rawQuery("SELECT t1.short_status, SUM(1) " + "FROM gamertags t1 "
							+ "WHERE online = ? AND selected = ? AND status != '' "
							+ "GROUP BY  t1.short_status "
							+ "ORDER BY 2 DESC ",
							new String[] { "Y", "Y" });

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				IdNamePair item = new IdNamePair(cursor.getInt(1), cursor.getString(0));
				mItems.add(item);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mItems;

	}


	/**
	 * Reads one gamertag's progress on one game using the same join as getGamertagGames. Returns
	 * null when the pair has no link row or its games row is missing.
	 */
	public GamertagGame getGamertagGame(int gamertagId, int gameId) {
		Cursor cursor = null;
		GamertagGame mGame = null;
		Log.d("getGamertagGame", gamertagId + "/" + gameId);
		UUID sessionId = null;
		try {


			sessionId = beginSession();
			cursor = db
					.rawQuery(
							"SELECT t1.gamertag_id, t1.game_id, t1.last_played_date, t1.earned_gamerscore, t1.available_gamerscore, t1.earned_achievements, t1.available_achievements, t1.percentage_complete, t1.xbox_one_achievement_url, t1.sort_column, t2.titleId, t2.name, t2.description, t2.esrbRatingUrl, t2.tileImageUrl, t2.boxartImageUrl, t2.boxartImageUrlHiRes, t2.backgroundImageUrl, t2.storeUrl, t2.xboxOne, t2.exophaseId, t2.timestamp, t2.locale "
							+ "FROM gamertag_games t1 "
							+ "INNER JOIN games t2 ON t2.id= t1.game_id "
							+ "WHERE gamertag_id = ? AND game_id = ? ",
							new String[] { gamertagId + "", gameId + "" });


			if (cursor.moveToFirst()) {
				Log.d("getGamertagGame", "fetching row");
				mGame = GameProgressMapper.readGameProgress(cursor);
				Log.d("getGamertagGame", "cursor2gamertag");
			} else {
				mGame = null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mGame;

	}

	/**
	 * Looks up a games row by its title id; a null title id returns null without opening a
	 * session.
	 */
	public GamertagInfo getGameByTitleId(String titleId) {
		Cursor cursor = null;
		GamertagInfo mGame = null;
		Log.d("getGameByTitleId", String.valueOf(titleId));
		UUID sessionId = null;
		try {
			if (titleId != null) {
				sessionId = beginSession();

				cursor = db.query("games",
						GameMapper.columns, "titleId = ? ", new String[] { titleId }, null, null, null);

				if (cursor.moveToFirst()) {
					Log.d("getImage", "fetching row");
					mGame = GameMapper.readGame(cursor);
					Log.d("getImage", "cursor2gamertag");
				} else {
					mGame = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mGame;

	}

	

	/**
	 * Builds the WHERE clause from the flags, joining the parts with AND, and returns only the
	 * gamertag column. For example, filterForList and filterForOnline both true give " selected =
	 * 'Y'  AND (online = 'Y' ) ". When no filter applies, the empty clause reads every row. With
	 * neither sort flag, the empty sort string leaves the order to SQLite.
	 */
	public List<String> getGamertagNames(boolean sortByFavorites, boolean isAlaphbet, boolean filterForList, boolean filterForOnline, 
			String gamertagList) {
		Log.d("FriendsDatasource", "getAllGamertagsNames");
		List<String> gamertagNames = new ArrayList<String>();
		Cursor cursor = null;
		UUID id = null;
		// Favourites sorting takes priority over alphabetical sorting: it orders by favourite
		// descending, then online descending, then the lower-cased name.
		String sortOrder = "";
		if (sortByFavorites)
			sortOrder = "favourite DESC, online DESC, LOWER(gamertag) ASC";
		else if (isAlaphbet)
			sortOrder = "LOWER(gamertag) ASC";

		String selectClause = "";

		if(filterForList)
			selectClause = " selected = 'Y' ";
		if (filterForOnline){
			if (selectClause != "")
				selectClause = selectClause + " AND ";
			selectClause = selectClause +  "(online = 'Y' ) ";
		}
		if (!TextUtils.isEmpty(gamertagList)){
			if (selectClause != "")
				selectClause = selectClause + " AND ";
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
			// the value is compared as a literal string.
			selectClause = selectClause +  "(exophase_id = "
					+ DatabaseUtils.sqlEscapeString(gamertagList) + " ) ";			
		}
		// With favourites sorting and the show-online-only preference set, offline friends are
		// still kept when their favourite flag is Y.
		if (sortByFavorites && (SharedPrefs.get(context, context.getResources().getString(R.string.pref_show_online_only), false)==true)){
			if (selectClause != "")
				selectClause = selectClause + " AND ";
			
			selectClause = selectClause +  "(online = 'Y' OR favourite = 'Y') ";
		}
		try {
			id = beginSession();
			cursor = db.query("gamertags",
					new String[] { "gamertag" }, selectClause, null, null,
					null, sortOrder);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				String gamertag = cursor.getString(0);
				gamertagNames.add(gamertag);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return gamertagNames;
	}

	

	/**
	 * True when this gamertag and game have at least one achievement row whose timestamp is at or
	 * before a cutoff 15 minutes ago. The cutoff is the current millisecond time minus 15 * 60 *
	 * 1000 = 900000. A pair with no stored achievements gives false.
	 */
	public boolean isAchievementRefreshNeeded(int gamertagId, int gameId) {
		boolean achievementsFound = false;
		Log.d("FriendsDatasource", "isRefreshAchievement");
		Cursor cursor = null;
		UUID id = null;
		try {
			
			long refreshInterval = System.currentTimeMillis() - (15 * 60 * 1000);
			String selectClause = "timestamp <= "
					+ refreshInterval;
			id = beginSession();

			cursor = db.query("achievements",
					AchievementMapper.columns,
					"gamertag_id = ? AND game_id = ? AND "
							+ selectClause, new String[] { gamertagId + "", gameId + "" }, null,
							null, null);

			if (cursor.getCount() > 0)
				achievementsFound = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}
		return achievementsFound;

	}

	/**
	 * Counts over selected gamertags only. Column 0 is how many there are, column 1 is how many
	 * are online without the xboxOne flag (a null flag counts as N), and column 2 is how many are
	 * online with it. These go into the earned, total and percentage fields respectively, and on
	 * failure all three stay 0.
	 */
	public ScoreCounts getTotals() {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getTotals");
		UUID id = null;
		ScoreCounts achievementSummaryVO = new ScoreCounts(0,
				0, 0);
		try {
			id = beginSession();

			cursor = db.query(
					"gamertags",
					new String[] {
							"COUNT(1)",
							"SUM(CASE WHEN online='Y' AND IFNULL(xboxOne,'N') != 'Y' THEN 1 ELSE 0 END)",
							"SUM(CASE WHEN online='Y' AND xboxOne = 'Y' THEN 1 ELSE 0 END)" },
							"selected = ? ", new String[] {
									"Y" }, null, null, null);
			if (cursor.moveToFirst()) {
				achievementSummaryVO.setEarned(cursor.getInt(0));
				achievementSummaryVO.setTotal(cursor.getInt(1));
				achievementSummaryVO.setPercentage(cursor.getInt(2));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}

		return achievementSummaryVO;
	}

	/**
	 * Removes every presence row; the presence_title rows are kept.
	 */
	public void deleteAllPresence() {

		Log.d("FriendsDatasource", "deleteAllPresence");
		UUID sessionId = null;
		try {
			sessionId = beginSession();
			db.delete("presence", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endSession(sessionId);
		}
	}

	

	/**
	 * Stores one presence row, using the entry key as title_id, its value as xuid and its label as
	 * gamertag.
	 */
	public void insertPresence(Entry xuidTitle) {
		Log.d("FriendsDatasource", "insertPresence");
		UUID id = null;
		try {

			ContentValues values = new ContentValues();
			values.put("title_id", xuidTitle.getKey());
			values.put("xuid", xuidTitle.getValue());
			values.put("gamertag", xuidTitle.getLabel());
			
			id = beginSession();
			db.insert("presence", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endSession(id);

		}

	}

	
	/**
	 * Refreshes the app widgets through AppUtils, but only when isUpdate is true.
	 */
	public void updateWidgets(String notification, boolean isUpdate){

		if (isUpdate){
		   AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		   AppUtils.updateWidget(context,appWidgetManager, null);
		}
	}
	/**
	 * Reads a presence_title row by title id; a null title id returns null without opening a
	 * session.
	 */
	public ItemGroup getPresenceTitle(String titleId) {
		Cursor cursor = null;
		ItemGroup mTitle = null;
		Log.d("getPresenceTitle", String.valueOf(titleId));
		UUID sessionId = null;
		try {
			if (titleId != null) {
				sessionId = beginSession();

				cursor = db.query("presence_title",
						TitleMapper.columns, "title_id = ? ", new String[] { titleId }, null, null, null);

				if (cursor.moveToFirst()) {
					Log.d("getImage", "fetching row");
					mTitle = TitleMapper.readTitle(cursor);
					Log.d("getImage", "cursorToPresenceTitleVO");
				} else {
					mTitle = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mTitle;

	}
	
	/**
	 * Inserts a presence_title row only when its title id is not stored yet; an existing row is
	 * left as it is, not updated.
	 */
	public void insertUpdatePresenceTitle(ItemGroup xuidTitle) {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "insertUpdatePresenceTitle");
		UUID id = null;
		try {
			// This lookup runs in its own session, before this method begins one.
			if (getPresenceTitle(xuidTitle.getTitleId()) != null){
				return;
			}
			
			ContentValues values = new ContentValues();
			values.put("title_id", xuidTitle.getTitleId());
			values.put("title", xuidTitle.getTitle());
			values.put("imageUrl", xuidTitle.getImageUrl());			
			values.put("type", xuidTitle.getType());
			
			id = beginSession();
			
			db.insert("presence_title", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			if (cursor != null)
				cursor.close();
			endSession(id);
		}
	}

	/**
	 * Builds one group per stored presence title and fills each with the selected friends
	 * currently in that title. Groups whose count is zero are dropped, then the placeholder group
	 * is added. The result is sorted by count descending, then by title ascending.
	 */
	public List<ItemGroup> getAllXboxPopularGames() {
		Cursor cursor = null;
		Log.d("FriendsDatasource", "getAllXboxPopularGames");
		List<ItemGroup> presenceTitleVOList = new ArrayList<ItemGroup>();
		UUID id = null;
		try {
			id = beginSession();

			cursor = db.query("presence_title",
					TitleMapper.columns, 
					null, 
					null, null, null, null);
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ItemGroup xboxTitleVO = TitleMapper.readTitle(cursor);
				// getPresenceForTitle opens a nested session and a second cursor while this cursor
				// is still open; both use the shared handle.
				xboxTitleVO.setItems(getPresenceForTitle(xboxTitleVO.getTitleId()));
				if (xboxTitleVO.getCount() > 0)
					presenceTitleVOList.add(xboxTitleVO);
				cursor.moveToNext();
			}
			
			// Presence entries stored under the placeholder title id "ZZZZ"
			ItemGroup xboxTitleHiddenVO = new ItemGroup();
			xboxTitleHiddenVO.setTitle("ZZZZ");
			xboxTitleHiddenVO.setTitleId("ZZZZ");
			xboxTitleHiddenVO.setItems(getPresenceForTitle(xboxTitleHiddenVO.getTitleId()));
			if (xboxTitleHiddenVO.getCount() > 0)
				presenceTitleVOList.add(xboxTitleHiddenVO);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			endSession(id);
		}
		
		// The sort runs after the finally block, so a failure partway through still returns the
		// groups gathered so far, sorted.
		Collections.sort(presenceTitleVOList, new Comparator() {
			@Override
		    public int compare(Object o1, Object o2) {

		        return comparePresenceTitles((ItemGroup) o1,
		                (ItemGroup) o2);
		    }

			// Larger counts sort first. Equal counts fall back to String.compareTo on the titles,
			// which orders by character codes, so upper-case letters sort before lower-case ones.
			public int comparePresenceTitles(ItemGroup o1, ItemGroup o2) {
		       
				if (o1.getCount() != o2.getCount()) {
					if (o1.getCount() > o2.getCount()) {
						return -1;
					}
					if (o1.getCount() < o2.getCount()) {
						return 1;
					}
					return 0;
				} else
					return o1.getTitle().compareTo(o2.getTitle());
			}
		});

		return presenceTitleVOList;
	}
	
	/**
	 * Lists presence rows for one title id, keeping only those whose xuid belongs to a selected
	 * gamertag. A null title id returns null rather than an empty list.
	 */
	public List<Entry> getPresenceForTitle(String titleID) {
		Cursor cursor = null;
		Log.d("getPresenceForTitle", String.valueOf(titleID));
		List<Entry> mPresencePartyVO = new ArrayList<Entry>();

		if (titleID == null)
			return null;

		UUID sessionId = null;
		try {
			sessionId = beginSession();
			cursor = db
					.rawQuery(
							"SELECT t1.title_id, t1.xuid, t1.gamertag "
									+ "FROM presence t1 "
									+ "INNER JOIN gamertags t2 ON t2.xuid= t1.xuid "
									+ "WHERE t2.selected= 'Y' AND t1.title_id= ?",
							new String[] { titleID + "" });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry presence = FriendTitleMapper
						.readFriendTitle(cursor);
				mPresencePartyVO.add(presence);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
			endSession(sessionId);
		}
		return mPresencePartyVO;

	}

}
