/*
 * Serves list-row images from a per-instance in-memory LRU cache and fills misses in the
 * background. requestBitmap returns a cached bitmap or null, queuing at most one BitmapTask per
 * URL on a two-thread pool shared by every instance. The pending map blocks duplicates until the
 * row's ListItemUpdater clears the mark on the handler's thread and rebinds the row if it is still
 * on screen. Tasks load through BitmapLoader, shrink the result and store it before signalling.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ListView;

import com.fentavik.xboxlivefriends.database.FriendsDatasource;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ListBitmapLoader {
	private static ExecutorService executor = null;
	private HashMap<String, Object> pendingRequests;
	private ListView listView;
	private LruCache<String, Bitmap> memoryCache;
	Context context;
	private int cacheSize = 0;
	FriendsDatasource diskCache = null;
	
	public ListBitmapLoader(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		if(executor == null)
			executor = Executors.newFixedThreadPool(2);
		this.pendingRequests = new HashMap<String, Object>();
		
		diskCache = FriendsDatasource.getInstance(this.context);
		
		// Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
		// Stored in kilobytes as LruCache takes an int in its constructor.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// use fraction of available memory, defines in kb
		int tempCacheSize = maxMemory / 6;
		// One sixth of the heap in kilobytes, e.g. a 192 MB limit gives 196,608 KB and a 32,768 KB
		// cache; sizeOf must report kilobytes to match.
		this.cacheSize = tempCacheSize;
		if(memoryCache == null)
			memoryCache = new LruCache<String, Bitmap>(cacheSize) {
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) {
	                return bitmapSize(key, bitmap);
	            }
	            protected int bitmapSize(String key, Bitmap bitmap)
	            {
	            	// Integer division counts a bitmap under 1024 bytes as zero, e.g. 10x10 at two
	            	// bytes per pixel.
	            	return bitmap.getByteCount() / 1024;
	            }
	        };
	}
	
	public void markPending(String url)
	{
		synchronized(pendingRequests) {
			pendingRequests.put(url, true);
		}
	}
	public void clearPending(String url)
	{
		synchronized(pendingRequests) {
			pendingRequests.remove(url);
		}
	}
	public boolean isPending(String url)
	{
		synchronized(pendingRequests) {
			return pendingRequests.containsKey(url);
		}
	}
	public void cacheBitmap(String url, Bitmap bitmap)
	{
		synchronized(memoryCache) {
			// The first bitmap stored for a URL is kept; the nested getCachedBitmap takes the same
			// monitor again, which Java allows.
			if(getCachedBitmap(url) == null)
				memoryCache.put(url, bitmap);
		}
	}
	public Bitmap getCachedBitmap(String url)
	{
		if(url == null)
			return null;
		Bitmap result = null;
		synchronized(memoryCache) {
			result = memoryCache.get(url);
		}
		return result;
	}
	public Bitmap requestBitmap(String url, int cacheDays, boolean networkAllowed, int position, int heightDP, int widthDP)
	{
		Bitmap result = null;
		
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		result = getCachedBitmap(url);
		if(result == null) {
			// not in cache so look for it on disk
			if(!isPending(url)) {
				markPending(url);
				// The updater is a no-argument Handler, so it binds to this thread's Looper and
				// its message is handled here; the row position is fixed now and checked against
				// the visible range later.
				BitmapTask task = new BitmapTask(this.context, url, cacheDays, networkAllowed, new ListItemUpdater(position, url), heightDP, widthDP);
				executor.execute(task);
			}	
		}
		return result;
	}
	private class BitmapTask implements Runnable {
		private Context context;
		private String key;
		private int cacheDays;
		private boolean allowNetwork;
		private ListItemUpdater listUpdater;
		private BitmapLoader loader;
		private int reqHeight;
		private int reqWidth;

		public BitmapTask(Context context, String key, int cacheDays, boolean allowNetwork, ListItemUpdater listUpdater, int reqHeight, int reqWidth) {
			this.context = context;
			this.key = key;
			this.cacheDays = cacheDays;
			this.allowNetwork = allowNetwork;
			this.listUpdater = listUpdater;
			this.loader = new BitmapLoader();
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
		}

		public void run() {
		    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Log.d("BitmapThread", "Running");
			// The cache-only pass accepts a file of any age; only when no file exists does the
			// second pass apply the day limit and possibly download.
			Bitmap data = BitmapLoader.loadBitmap(this.context, this.key, this.allowNetwork, this.cacheDays, null, null, null, null, true, false, reqWidth, reqHeight);
			if(data == null) {
				data = BitmapLoader.loadBitmap(this.context, this.key, this.allowNetwork, this.cacheDays, null, null, null, null, false, false, reqWidth, reqHeight);
			}
			if(data != null) {
				// Each side is capped independently at the requested size in pixels, e.g. a
				// 300x200 bitmap with 48 dp at 320 xdpi becomes 96x96, so the aspect ratio is not
				// kept.
				Bitmap scaledData = Bitmap.createScaledBitmap(data, (data.getWidth() < dpToPx(reqWidth)) ? data.getWidth() : dpToPx(reqWidth), (data.getHeight() < dpToPx(reqHeight)) ? data.getHeight() : dpToPx(reqHeight), false);
				cacheBitmap(this.key, scaledData);
				Message msg = new Message();
		        Bundle b = new Bundle();
		        msg.setData(b);
		        // The message is empty; its arrival alone tells the updater the bitmap is now in
		        // memoryCache.
		        listUpdater.sendMessage(msg);
			} else {
				// A failed load sends no refresh; clearing the mark lets a later request retry.
				clearPending(this.key);
			}
		}
	}
	private class ListItemUpdater extends Handler {
		int position;
		String key;
		public ListItemUpdater(int position, String url) {
			this.position = position;
			this.key = url;
		}

		@Override
		public void handleMessage(Message msg) {
			// The mark stays set until here, so requests arriving between the load and this
			// message do not queue another task.
			clearPending(this.key);
			
			int indexStart = listView.getFirstVisiblePosition();
			int indexEnd = listView.getLastVisiblePosition();
			if(position < indexStart || position > indexEnd) // not visible, don't bother updating
				return;
			
			View v = listView.getChildAt(position - indexStart);
			// The return value is dropped; rebinding into the existing child lets a getView that
			// calls requestBitmap pick up the cached bitmap.
			listView.getAdapter().getView(position, v, listView);
		}
	}
	private int dpToPx(int dp) {
		Resources r = this.context.getResources();
		// Uses the physical horizontal dpi rather than the density bucket, e.g. 320 xdpi and 48 dp
		// give round(2 * 48) = 96.
		return Math.round(r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
	}
}
