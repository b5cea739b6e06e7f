/*
 * Maps an image cache row (resource id, URL, timestamp and hash) into an ImageCacheEntry, reading
 * columns 0 to 3 in the order given by columns.
 */
package com.fentavik.xboxlivefriends.database.cursor;

import android.database.Cursor;

import com.fentavik.xboxlivefriends.database.ImageCacheEntry;

public class ImageMapper {

	public static String[] columns = new String[] { "image_resource_id",
			"image_url", "image_timestamp", "image_hash" };

	public static ImageCacheEntry readImage(Cursor cursor) {
		ImageCacheEntry entry = new ImageCacheEntry();
		entry.setResourceId(cursor.getString(0));
		entry.setUrl(cursor.getString(1));
		// Only the timestamp is read as a long; the other three are read as strings.
		entry.setTimestamp(cursor.getLong(2));
		entry.setHash(cursor.getString(3));
		return entry;
	}

}
