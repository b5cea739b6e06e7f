/*
 * Builds a Friend from one cursor row by column position. The columns array is the projection that
 * makes those positions line up, so the array and readFriend must be edited together.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;

import com.fentavik.xboxlivefriends.database.Friend;

public class FriendMapper {

	/**
	 * Holds twenty-nine names, indexes 0 to 28. Inserting or reordering one shifts every later
	 * index that readFriend passes to the cursor getters.
	 */
	public static final String[] columns = new String[] { "gamertag_id",
			"gamertag", "gamerpic_url", "motto", "status", "previous_status",
			"online", "gamerscore", "notification", "favourite", "reputation",
			"avatar_image", "gamertag_sound", "exophaseTimestamp", "xboxOne",
			"exophase_id", "status_timestamp", "selected",
			"exophase_game_list_timestamp", "gamercard_timestamp",
			"last_online_timestamp", "full_game_list", "real_name",
			"usa_list_required", "secondry_info", "short_status",
			"japan_list_required", "japan_list_timestamp", "xuid" };

	/**
	 * Only gamertag_id is read as an int. The six timestamp columns at 13, 16, 18, 19, 20 and 27
	 * are read as longs. Every other column is read as a string, including online, gamerscore,
	 * favourite and the other flag-like values, so callers get the stored text unconverted.
	 */
	public static Friend readFriend(Cursor cursor) {
		Friend f = new Friend();
		f.setGamertagId(cursor.getInt(0));
		f.setGamertag(cursor.getString(1));
		f.setGamerpicUrl(cursor.getString(2));
		f.setMotto(cursor.getString(3));
		f.setStatus(cursor.getString(4));
		f.setPreviousStatus(cursor.getString(5));
		f.setOnline(cursor.getString(6));
		f.setGamerscore(cursor.getString(7));
		f.setNotification(cursor.getString(8));
		f.setFavourite(cursor.getString(9));
		f.setReputation(cursor.getString(10));
		f.setAvatarImage(cursor.getString(11));
		f.setGamertagSound(cursor.getString(12));
		f.setExophaseTimestamp(cursor.getLong(13));
		f.setXboxOne(cursor.getString(14));
		f.setExophaseId(cursor.getString(15));
		f.setStatusTimestamp(cursor.getLong(16));
		f.setSelected(cursor.getString(17));
		f.setExophaseGameListTimestamp(cursor.getLong(18));
		f.setGamercardTimestamp(cursor.getLong(19));
		f.setLastOnlineTimestamp(cursor.getLong(20));
		f.setFullGameList(cursor.getString(21));
		f.setRealName(cursor.getString(22));
		f.setUsaListRequired(cursor.getString(23));
		f.setSecondaryInfo(cursor.getString(24));
		f.setShortStatus(cursor.getString(25));
		f.setJapanListRequired(cursor.getString(26));
		f.setJapanListTimestamp(cursor.getLong(27));
		f.setXuid(cursor.getString(28));

		return f;
	}
}
