/*
 * Loads an image for a URL through a disk cache of files under the external cache directory's
 * XboxLiveFriendsWidget folder, with FriendsDatasource recording each URL's file name and
 * timestamp. loadBitmap takes one of four paths: cache-only, fresh cache hit, a network download
 * that rewrites the file, or a stale-file fallback when refreshing is not allowed. Every decoding
 * path reads the file twice, first for its bounds and then with a power-of-two sample size from
 * calculateSampleSize. Progress and errors reach an optional Handler as Bundle strings.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.ImageCacheEntry;
import com.fentavik.xboxlivefriends.download.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class BitmapLoader {
	/**
	 * Returns null for an empty URL, on any exception caught below, and whenever
	 * onlyReturnResultCode is set, even after a hit or a successful write, so callers using that
	 * flag get only the side effects. A caller-supplied Options object is modified in place.
	 */
	public static Bitmap loadBitmap(Context context, String url, boolean networkAllowed, int minimumCacheDays, Handler callback, String progressText, String progressArg, Options options, boolean retrieveFromCacheOnly, boolean onlyReturnResultCode, int maxWidthDP, int maxHeightDP)
	{
		if(TextUtils.isEmpty(url))
			return null;
		
		AppUtils.appendLog(context, "RetrieveBitmap.DownloadImage");
		
		FriendsDatasource diskCache = FriendsDatasource.getInstance(context);
		OutputStream out = null;
		Bitmap bitmap = null;
		ImageDownloader downloader = new ImageDownloader();
		// Freshness window in milliseconds, e.g. 7 days gives 604,800,000; an entry counts as
		// fresh when its timestamp is at least now minus this.
		long cacheAge = TimeUnit.MILLISECONDS.convert(minimumCacheDays, TimeUnit.DAYS);
		ImageCacheEntry cachedItem = diskCache.getImageCache(url);
		int maxWidth = AppUtils.dpToPx(context, maxWidthDP);
		int maxHeight = AppUtils.dpToPx(context, maxHeightDP);
		
		try {
			
			// Cache-only mode ignores age and never touches the network, returning null when there
			// is no entry or no file.
			if(retrieveFromCacheOnly) {
				if(cachedItem != null && !TextUtils.isEmpty(cachedItem.getResourceId())  && new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget/" + cachedItem.getResourceId()).exists())
				{
					if(onlyReturnResultCode)
						return null;
					
					if(options == null)
						options = new Options();
					// A bounds-only decode fills outWidth and outHeight without allocating pixels,
					// so the sample size can be chosen before the real decode.
					options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
		            int sampleSize = calculateSampleSize(options, maxWidth, maxHeight);
		            options.inJustDecodeBounds = false;
		            options.inSampleSize = sampleSize;
		            // RGB_565 uses two bytes per pixel instead of four; dithering softens the
		            // banding from the fewer colors.
		            options.inPreferredConfig = Bitmap.Config.RGB_565;
		            options.inDither = true;
					bitmap = BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
				}
				return bitmap;
			}
			
			// A hit needs an entry with a resource id, a timestamp inside the window and the file
			// still on disk; a missing file falls through to a download even for a fresh entry.
			if(cachedItem != null && !TextUtils.isEmpty(cachedItem.getResourceId()) && cachedItem.getTimestamp() >= System.currentTimeMillis() - cacheAge && new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget/" + cachedItem.getResourceId()).exists() ) { // not expired, return
				if(onlyReturnResultCode)
					return null;
				if(options == null)
					options = new Options();
				options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
	            int sampleSize = calculateSampleSize(options, maxWidth, maxHeight);
	            options.inJustDecodeBounds = false;
	            options.inSampleSize = sampleSize;
	            options.inPreferredConfig = Bitmap.Config.RGB_565;
	            options.inDither = true;
	            bitmap = BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
	        }
			else if(AppUtils.canRefreshOnConnection(context, networkAllowed)) { // only retrieve over network if allowed
				String message = progressArg != null ? progressText.replace("{0}", progressArg) : progressText;
				sendProgress(callback, message);
				byte[] data = downloader.downloadImage(context, url, networkAllowed); // save the raw data to the cache
				if(data != null && data.length > 0) {
					// A new entry supplies the resource id used as the file name; an existing one
					// keeps its name and only gets a new timestamp, so the file below is
					// overwritten in place.
					if(cachedItem == null || TextUtils.isEmpty(cachedItem.getResourceId()))
						cachedItem = diskCache.insertImageCache(url);
					else
						diskCache.updateImageCacheTimestamp(url);
					File fOut = new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget");
					fOut.mkdirs();
					fOut = new File(new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget"), cachedItem.getResourceId());
					out = new FileOutputStream(fOut, false);
					out.write(data);
					out.flush();
					if(onlyReturnResultCode)
						return null;
					if(options == null)
						options = new Options();
					options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
		            int sampleSize = calculateSampleSize(options, maxWidth, maxHeight);
		            options.inJustDecodeBounds = false;
		            options.inSampleSize = sampleSize;
			        options.inPreferredConfig = Bitmap.Config.RGB_565;
			        options.inDither = true;
		            bitmap = BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
				}
				else
					return null;
			} 
			else { // not allowed, attempt to retrieve from disk cache regardless of age, if exists
				if(cachedItem != null && !TextUtils.isEmpty(cachedItem.getResourceId())  && new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget/" + cachedItem.getResourceId()).exists())
				{
					if(onlyReturnResultCode)
						return null;
					if(options == null)
						options = new Options();
					options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
		            int sampleSize = calculateSampleSize(options, maxWidth, maxHeight);
		            options.inJustDecodeBounds = false;
		            options.inSampleSize = sampleSize;
			        options.inPreferredConfig = Bitmap.Config.RGB_565;
			        options.inDither = true;
		            bitmap = BitmapFactory.decodeFile(context.getExternalCacheDir() + "/XboxLiveFriendsWidget/" + cachedItem.getResourceId(), options);
				}
				return bitmap;
			}
		}
		catch(Exception ex)
		{
			AppUtils.appendLog(context, "RetrieveBitmap.DownloadImage Exception " + ex.getMessage());
			// The error text is progressArg, not the exception message, and it is sent only when
			// both the handler and progressArg are non-null.
			sendError(callback, progressArg);
			ex.printStackTrace();
		}
		finally {
			// Closing here also covers the early return right after the write.
			if(out != null) {
				try { out.close(); } catch(IOException ex) {}
			}			
		}
		
		// Only the fresh-hit path, the download path and the exception path reach this log line;
		// the other branches return earlier.
		AppUtils.appendLog(context, "RetrieveBitmap.DownloadImage Completed");
		return bitmap;
	}
	private static void sendProgress(Handler callback, String message) {
		if(callback != null && message != null) {
			Message msg = new Message();
	        Bundle data = new Bundle();
	        data.putString("P", message);
	        msg.setData(data);
	        callback.sendMessage(msg);
		}
	}
	/**
	 * Uses key "E" where sendProgress uses "P"; both send nothing without a handler and a text.
	 */
	private static void sendError(Handler callback, String message) {
		if(callback != null && message != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("E", message);
			msg.setData(data);
			callback.sendMessage(msg);
		}
	}
	/**
	 * Returns 1 or a power of two that never samples either side below the request; e.g. 400x400
	 * against 100x100 gives halves of 200, the loop doubles once to 2 and stops because 200/2 is
	 * not above 100, decoding 200x200.
	 */
	public static int calculateSampleSize(Options opt, int requestedWidth, int requestedHeight) {
		final int actualHeight = opt.outHeight;
	    final int actualWidth = opt.outWidth;
	    
		int inSampleSize = 1;

	    if (actualHeight > requestedHeight || actualWidth > requestedWidth) {

	        final int halfHeight = actualHeight / 2;
	        final int halfWidth = actualWidth / 2;


	        // Both halves must exceed the request, so the tighter side decides; 1000x200 against
	        // 100x100 stays at 1 because the half height, 100, is not above 100.
	        while ((halfHeight / inSampleSize) > requestedHeight && (halfWidth / inSampleSize) > requestedWidth) 
	            inSampleSize *= 2;     
	        
	    }

	    return inSampleSize;
	}	
}
