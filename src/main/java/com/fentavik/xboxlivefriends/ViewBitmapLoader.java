/*
 * Shows cached or downloaded images in ImageViews and can tint the status bar from them.
 * loadIntoView decodes from the disk cache on the calling thread. On a miss it queues one
 * ViewBitmapTask per URL on a two-thread pool shared by every instance. The task runs the full
 * BitmapLoader path so the file lands on disk, then signals an ImageViewUpdater, which clears the
 * pending mark and decodes that file again before showing it.
 */
package com.fentavik.xboxlivefriends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fentavik.xboxlivefriends.database.FriendsDatasource;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewBitmapLoader {
	private static ExecutorService executor;
	private HashMap<String, Object> pendingRequests;
	Context context;
	Activity activity;
	FriendsDatasource datasource = null;
	
	public ViewBitmapLoader(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		if(ViewBitmapLoader.executor == null)
			ViewBitmapLoader.executor = Executors.newFixedThreadPool(2);
		this.pendingRequests = new HashMap<String, Object>();	
				
		datasource = FriendsDatasource.getInstance(this.context);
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

	public void loadIntoView(String url, int cacheDays, boolean networkAllowed, ImageView view, boolean applyColor, int widthDP, int heightDP) {
		
		if(TextUtils.isEmpty(url)) {
			return;
		}
		
		// The cache-only pass accepts a file of any age and never downloads, so a stale image
		// shows at once and this call does not refresh it.
		Bitmap result = BitmapLoader.loadBitmap(context, url, networkAllowed, cacheDays, null, null, null,  null, true, false, widthDP, heightDP);
		
		if(result != null) {
			view.setImageBitmap(result);
			if(applyColor)
				applyStatusBarColor(result);
			if(view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
		else {
			// The pending mark keeps repeated calls for the same URL from queuing more tasks while
			// one is outstanding.
			if(!isPending(url)) {
				markPending(url);
				// The updater is a no-argument Handler bound to this thread's Looper, so the view
				// is changed on that thread.
				ViewBitmapTask task = new ViewBitmapTask(this.context, url, cacheDays, networkAllowed, new ImageViewUpdater(view, url, networkAllowed, applyColor, widthDP, heightDP), widthDP, heightDP);
				executor.execute(task);
			}
		}
	}
	public void applyStatusBarColor(Bitmap result) {
		// on API 21+ with an activity, tint the status bar with a color taken from the bitmap
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(activity != null)
				new Palette.Builder(result).generate(new Palette.PaletteAsyncListener() {
                      @SuppressLint("NewApi")
                      @Override
                      public void onGenerated(Palette palette) {
                              Palette.Swatch swatch = palette.getDominantSwatch();
                              if (swatch != null) {
                                      float[] hsv = new float[3];
                                      Color.colorToHSV(swatch.getRgb(), hsv);
                                      // Scaling the HSV value darkens the swatch, e.g. a value of
                                      // 1.0 becomes 0.8 while hue and saturation stay.
                                      hsv[2] *= .8f;
                                      int darkColor = Color.HSVToColor(hsv);
                                      
                                      Window window = activity.getWindow(); 
                                      // clear FLAG_TRANSLUCENT_STATUS flag:
                                      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                      window.setStatusBarColor(darkColor); 
                              }
                      }
              });
		}
	}

	private class ViewBitmapTask implements Runnable {
		private String key;
		private int cacheDays;
		private boolean allowNetwork;
		private ImageViewUpdater imageUpdater;
		private ViewBackgroundUpdater viewUpdater;
		private Context context;
		private BitmapLoader loader;
		private int reqWidth;
		private int reqHeight;
		
		public ViewBitmapTask(Context context, String key, int cacheDays, boolean allowNetwork, ImageViewUpdater imageUpdater, int reqWidth, int reqHeight)
		{
			this.context = context;
			this.key = key;
			this.cacheDays = cacheDays;
			this.allowNetwork = allowNetwork;
			this.imageUpdater = imageUpdater;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
			this.loader = new BitmapLoader();
		}
		public void run() {
		    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Log.d("BitmapThread", "Running");
			
			// There is no cache-only pass first, so a stale file is refreshed from the network
			// when refreshing is allowed.
			Bitmap data = BitmapLoader.loadBitmap(this.context, this.key, this.allowNetwork, this.cacheDays, null, null, null, null, false, false, reqWidth, reqHeight);
						
			// The fallback icon only makes data non-null, so the message is still sent and the
			// pending mark cleared; the bitmap itself is not passed on, because the updater
			// rereads the disk cache.
			if(data == null)
				data = BitmapFactory.decodeResource(context.getResources(), 
						R.drawable.broken_file_icon_hi);
			
			if(data != null) {
				Message msg = new Message();
		        Bundle b = new Bundle();
		        msg.setData(b);
		        
		        if(imageUpdater != null)
		        	imageUpdater.sendMessage(msg);
		        if(viewUpdater != null)
		        	viewUpdater.sendMessage(msg);
			}
		}
	}
	private class ImageViewUpdater extends Handler {
		ImageView imageView;
		String key;
		boolean allowNetwork;
		boolean applyPalette;
		int reqHeight;
		int reqWidth;
	
		public ImageViewUpdater(ImageView imageView, String url, boolean allowNetwork, boolean applyPalette, int reqWidth, int reqHeight) {
			this.imageView = imageView;
			this.key = url;
			this.allowNetwork = allowNetwork;
			this.applyPalette = applyPalette;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}
		
		@Override
		public void handleMessage(Message msg) {
			clearPending(this.key);
			// Cache-only mode returns before the age is used, so the 999999 day count has no
			// effect; with no file on disk nothing is shown and the view keeps its current state.
			Bitmap data = BitmapLoader.loadBitmap(context, this.key, this.allowNetwork, 999999, null, null, null,  null, true, false, reqWidth, reqHeight);
			if(data != null)
			{	
				// Hiding the view first gives AppUtils.fadeInView a hidden starting state; the
				// check below forces it visible if it still is not.
				this.imageView.setVisibility(View.INVISIBLE);
				this.imageView.setImageBitmap(data);
				AppUtils.fadeInView(this.imageView);
				
				if(this.applyPalette)
					applyStatusBarColor(data);
				if(this.imageView.getVisibility() != View.VISIBLE) {
					this.imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	private class ViewBackgroundUpdater extends Handler {
		View view;
		String key;
		boolean allowNetwork;
		boolean applyPalette;
		ViewBitmapLoader owner;
		int reqHeight;
		int reqWidth;
	
		@Override
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			owner.clearPending(this.key);
			Bitmap data = BitmapLoader.loadBitmap(owner.context, this.key, this.allowNetwork, 999999, null, null, null,  null, true, false, reqWidth, reqHeight);
			if(data != null)
			{
				this.view.setVisibility(View.INVISIBLE);
				BitmapDrawable bd = new BitmapDrawable(owner.context.getResources(), data);
				// setBackground exists only from API 16, so older releases take the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
					this.view.setBackgroundDrawable(bd);
				else 
					this.view.setBackground(bd);
				AppUtils.fadeInView(this.view);
				
				if(this.applyPalette)
					owner.applyStatusBarColor(data);
			}
		}
	}
}
