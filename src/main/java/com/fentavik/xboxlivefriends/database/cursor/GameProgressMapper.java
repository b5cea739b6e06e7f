/*
 * Builds a GamertagGame from a row that joins a gamertag's progress in one game with that game's
 * details. It reads every value by position, so the query feeding it must keep the column order
 * used here.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;

import com.fentavik.xboxlivefriends.database.GamertagGame;

public class GameProgressMapper {

	/**
	 * Covers indexes 0 to 9 only. readGameProgress goes on to index 22, so the cursor it receives
	 * needs thirteen more columns after these.
	 */
	public static final String[] columns = new String[] { "gamertag_id",
		"game_id", "last_played_date", "earned_gamerscore",
		"available_gamerscore", "earned_achievements",
		"available_achievements", "percentage_complete", "xbox_one_achievement_url", "sort_column" };
	
	// Columns past the table's own ones come from the joined query
	public static GamertagGame readGameProgress(Cursor cursor) {
		GamertagGame g = new GamertagGame();
		g.setGamertagId(cursor.getInt(0));
		g.setGameId(cursor.getInt(1));
		g.setLastPlayedDate(cursor.getString(2));
		g.setEarnedGamerscore(cursor.getString(3));
		g.setAvailableGamerscore(cursor.getString(4));
		g.setEarnedAchievements(cursor.getString(5));
		g.setAvailableAchievements(cursor.getString(6));
		g.setPercentageComplete(cursor.getString(7));
		g.setXboxOneAchievementUrl(cursor.getString(8));
		g.setSortColumn(cursor.getLong(9));
		// From here on the order is title id, name, description, the four image URLs, store URL,
		// xbox-one flag, exophase id, timestamp and locale. This differs from the order in
		// GameMapper.columns.
		g.setTitleId(cursor.getString(10));
		g.setName(cursor.getString(11));
		g.setDescription(cursor.getString(12));
		g.setEsrbRatingUrl(cursor.getString(13));
		g.setTileImageUrl(cursor.getString(14));
		g.setBoxartImageUrl(cursor.getString(15));
		g.setBoxartImageUrlHiRes(cursor.getString(16));
		g.setBackgroundImageUrl(cursor.getString(17));
		g.setStoreUrl(cursor.getString(18));
		// Uses the same case-insensitive "Y" test as GameMapper, and index 19 holds the flag as
		// text.
		g.setXboxOne((cursor.getString(19).equalsIgnoreCase("Y") ? true : false));
		g.setExophaseId(cursor.getString(20));
		g.setTimestamp(cursor.getLong(21));
		g.setLocale(cursor.getString(22));
		
		return g;
	}

}
