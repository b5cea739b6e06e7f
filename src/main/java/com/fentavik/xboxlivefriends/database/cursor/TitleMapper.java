/*
 * Turns a four-column row (title id, title, image URL, type) into an ItemGroup by position, so
 * columns and readTitle must keep the same order.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;

import com.fentavik.xboxlivefriends.database.ItemGroup;

public class TitleMapper {

	public static final String[] columns = new String[] { "title_id", "title", "imageUrl", "type" };

	public static ItemGroup readTitle(Cursor cursor) {
		ItemGroup f = new ItemGroup();
		f.setTitleId(cursor.getString(0));
		f.setTitle(cursor.getString(1));
		f.setImageUrl(cursor.getString(2));
		f.setType(cursor.getString(3));
		return f;
	}

}
