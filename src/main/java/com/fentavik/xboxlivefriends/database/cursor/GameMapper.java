/*
 * Builds a GamertagInfo from one cursor row of game data, reading by the positions set out in
 * columns.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;

import com.fentavik.xboxlivefriends.database.GamertagInfo;

public class GameMapper {
	
	/**
	 * Holds fourteen names, indexes 0 to 13, and readGame depends on this exact order.
	 */
	public static final String[] columns = new String[] { "id", "name", "titleId", "description",
		"esrbRatingUrl", "tileImageUrl", "boxartImageUrl", "xboxOne", "exophaseId", "timestamp", "locale", "boxartImageUrlHiRes", "storeUrl", "backgroundImageUrl" };

	public static GamertagInfo readGame(Cursor cursor) {
		GamertagInfo g = new GamertagInfo();
		g.setId(cursor.getInt(0));
		g.setName(cursor.getString(1));
		g.setTitleId(cursor.getString(2));
		g.setDescription(cursor.getString(3));
		g.setEsrbRatingUrl(cursor.getString(4));
		g.setTileImageUrl(cursor.getString(5));
		g.setBoxartImageUrl(cursor.getString(6));
		// xboxOne is stored as text. "Y" in either case gives true, and any other text gives
		// false; for example "y" gives true and "N" gives false.
		g.setXboxOne((cursor.getString(7).equalsIgnoreCase("Y") ? true : false));
		g.setExophaseId(cursor.getString(8));
		g.setTimestamp(cursor.getLong(9));
		g.setLocale(cursor.getString(10));
		g.setBoxartImageUrlHiRes(cursor.getString(11));
		g.setStoreUrl(cursor.getString(12));
		g.setBackgroundImageUrl(cursor.getString(13));
		
		return g;
	}
}
