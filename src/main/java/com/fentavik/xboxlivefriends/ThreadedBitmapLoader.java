/*
 * Runs BitmapLoader.loadBitmap on a new thread and blocks until it ends, returning the bitmap that
 * thread stored in the result field.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;

public class ThreadedBitmapLoader {
	String url;
	Context context;
	boolean allowNetwork;
	int cacheDays;
	Handler callback;
	String progressText;
	String progressArg;
	Options opts;
	boolean diskOnly;
	boolean headOnly;
	Bitmap result;
	int reqWidth;
	int reqHeight;
	
	public ThreadedBitmapLoader() {
		
	}
	
	/**
	 * The anonymous Runnable reads the parameters, not the fields assigned below; the fields only
	 * keep a copy of the last call's arguments.
	 */
	public Bitmap loadBitmap(Context context, String url, boolean allowNetwork, int cacheDays, Handler callback, String progressText, String progressArg, Options opts, boolean diskOnly, boolean headOnly, int reqWidth, int reqHeight) {
		try {
			this.url = url;
			this.context = context;
			this.allowNetwork = allowNetwork;
			this.cacheDays = cacheDays;
			this.callback = callback;
			this.progressText = progressText;
			this.progressArg = progressArg;
			this.opts = opts;
			this.diskOnly = diskOnly;
			this.headOnly = headOnly;
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// BitmapLoader catches its own exceptions and returns null, so a failed load
					// shows up here only as a null result.
					result = BitmapLoader.loadBitmap(context, url, allowNetwork, cacheDays, callback, progressText, progressArg, opts, diskOnly, headOnly, reqWidth, reqHeight);
				}
			});
			t.start();
			// Waiting here makes the call synchronous; an interrupt returns null and stays set for
			// the caller.
			t.join();
		}
		catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		}
		
		// join makes the other thread's write to result visible here.
		return result;
	}
}
