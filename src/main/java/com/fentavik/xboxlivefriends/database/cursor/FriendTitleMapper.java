/*
 * Maps a three-column row into an Entry, read by position: title_id becomes the key, xuid the
 * value and gamertag the label.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;

import com.fentavik.xboxlivefriends.database.Entry;

public class FriendTitleMapper {

	public static final String[] columns = new String[] { "title_id", "xuid", "gamertag" };

	public static Entry readFriendTitle(Cursor cursor) {
		Entry f = new Entry();
		f.setKey(cursor.getString(0));
		f.setValue(cursor.getString(1));
		f.setLabel(cursor.getString(2));
		return f;
	}
}
