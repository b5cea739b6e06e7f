/*
 * Turns one cursor row of achievement data into a FriendDetails object by reading each column by
 * its position.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;
import android.util.Log;

import com.fentavik.xboxlivefriends.database.FriendDetails;

public class AchievementMapper {

	/**
	 * This is the query projection, and readAchievement reads by index, so the order here must
	 * match it. Index 7 (timestamp) is read as a long, and the others as int or string.
	 */
	public static String[] columns = new String[] { "gamertag_id", "game_id",
			"achievement_id", "title", "description", "gamerscore",
			"image_url", "timestamp", "unlock_text", "progress_current",
			"progress_target" };

	public static FriendDetails readAchievement(Cursor cursor) {
		FriendDetails achievement = new FriendDetails();
		achievement.setGamertagId(cursor.getInt(0));
		achievement.setGameId(cursor.getInt(1));
		achievement.setAchievementId(cursor.getString(2));
		achievement.setTitle(cursor.getString(3));
		achievement.setDescription(cursor.getString(4));
		achievement.setGamerscore(cursor.getInt(5));
		achievement.setImageUrl(cursor.getString(6));
		achievement.setTimestamp(cursor.getLong(7));
		achievement.setUnlockText(cursor.getString(8));
		achievement.setProgressCurrent(cursor.getInt(9));
		achievement.setProgressTarget(cursor.getInt(10));
		
		// Writes the title column (index 3) to the debug log under the tag "cursor".
		Log.d("cursor", cursor.getString(3));

		return achievement;
	}

}
