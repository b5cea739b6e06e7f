/*
 * Supplies the rows of a collection widget through Android's RemoteViewsFactory. getCount reloads
 * the gamertag list from the datasource and reads status and display settings from SharedPrefs. It
 * keeps them in fields (friendNames, showError, errorMessage, showRealNames, showPopularGames)
 * that getViewAt reads later, so getCount must run before getViewAt for rows to match the count.
 * getViewAt maps a position to an error row, a popular games row or a friend row and fills it from
 * the datasource. Images come from an LRU cache measured in kilobytes; misses are loaded through
 * BitmapLoader, scaled down and cached.
 */
package com.fentavik.xboxlivefriends.e;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.ItemGroup;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.BitmapLoader;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import java.util.Calendar;
import java.util.List;

public class FriendsWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Used for preferences, resources, logging and image loading in every method.
     */
    private Context context = null;

    /**
     * Set by getCount; when true, position 0 is the error row and every later row shifts down by
     * one.
     */
    private boolean showError = false;

    /**
     * Text shown in the error row; reset to empty whenever showError is false.
     */
    private String errorMessage = "";

    private boolean showRealNames = true;

    /**
     * True only when the preference is on and the datasource returned at least one popular game.
     */
    private boolean showPopularGames = false;

    private FriendsDatasource repository;

    /**
     * Gamertags in row order, replaced on each getCount call; getViewAt looks up each friend row's
     * Friend by the name in this list.
     */
    private List<String> friendNames;

    /**
     * Taken from the creating intent, or INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int appWidgetId;

    private RemoteViews remoteViews = null;

    /**
     * Keyed by image URL, plus the fixed key "ONLINE"; capacity and entry sizes are both in
     * kilobytes.
     */
    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Hand-off slot for the popular-game loader thread: written inside the thread and read only
     * after join returns.
     */
    private Bitmap loadedBitmap = null;

    /**
     * URL the loader thread reads; set just before that thread is started.
     */
    private String pendingIconUrl = "";

    public FriendsWidgetFactory(Context context, Intent intent) {
        AppUtils.appendLog(context, "FriendsViewFactory");
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.repository = FriendsDatasource.getInstance(context);
        // Heap limit in kilobytes; for a 256 MB limit this is 262144, giving a 32768 KB cache
        // below.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Overriding sizeOf makes the LRU evict by total kilobytes instead of entry count.
        this.bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return measureBitmap(key, bitmap);
            }

            protected int measureBitmap(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Gets the number of rows to show: the friends, plus an error row and a
     * popular games row when those are shown. The data read here is kept in
     * instance variables and used in getViewAt.
     */
    @Override
    public int getCount() {
        int count = 0;
        try {
            // Reloaded on every call so the row count and the list getViewAt indexes stay in step.
            this.friendNames = repository.getGamertagNames(true, false, true, false, "");
            count = friendNames.size();
            // The error row is added only when the stored return code is neither 0 nor 1 and the
            // hide flag is unset; for example code 2 with the flag false adds one row.
            if (SharedPrefs.get(context, "systemXboxLiveStatusLastReturnCode", 0) != 1 && !SharedPrefs.get(context, "systemXboxLiveStatusErrorHide", false)
                    && SharedPrefs.get(context, "systemXboxLiveStatusLastReturnCode", 0) != 0) {
                this.showError = true;
                count++;
                this.errorMessage = SharedPrefs.get(context, "systemXboxLiveStatusError", "");
            }
            else {
                this.showError = false;
                this.errorMessage = "";
            }
            this.showRealNames = SharedPrefs.get(context, context.getResources().getString(R.string.pref_show_real_names), true);
            this.showPopularGames = SharedPrefs.get(context, context.getResources().getString(R.string.pref_widget_show_popular_games), true);
            if (this.showPopularGames) {
                List<ItemGroup> games = repository.getAllXboxPopularGames();
                // An empty games list turns the row off even when the preference is on, so
                // getViewAt never builds an empty strip.
                if (games.size() == 0) this.showPopularGames = false;
            }
            if (this.showPopularGames) {
                count++;
            }
            AppUtils.appendLog(context, "FriendsViewFactory.getCount = " + count);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.appendLog(context, "FriendsViewFactory.getCount Exception " + ex.getMessage());
        }
        return count;
    }

    /**
     * Rows are ordered: the error row (if shown), the popular games row (if
     * shown), then the friends.
     */
    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews remoteViews = null;

        // Icon size in dp for friend rows: 48 for the default layout, 25 for style 1.
        int iconSize = 48;

        final boolean errorRow = position == 0 && this.showError;
        // The popular row takes position 1 when the error row holds position 0, and position 0
        // otherwise; with both shown, position 2 is the first friend.
        final boolean popularRow = !errorRow && this.showPopularGames && (showError && position == 1 || !showError && position == 0);

        try {
            // show the error in the right panel
            if (errorRow) {
                remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_error_row);
            }
            else {
                if (popularRow) {
                    remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_row_popular);
                }
                else {
                    // Style value 1 selects the compact layout and smaller icon; any other value
                    // uses the default row.
                    int style = SharedPrefs.get(context, context.getResources().getString(R.string.pref_widget_style), 0);
                    if (style == 1) {
                        remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_row_style1);
                        iconSize = 25;
                    }
                    else {
                        remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_row);
                    }
                }
            }
        }
        catch (Exception ex) {
            // A row whose layout cannot be created is returned as null.
            ex.printStackTrace();
            return null;
        }

        try {
            if (errorRow) {
                remoteViews.setTextViewText(R.id.errorText, this.errorMessage);
                System.err.println("getViewAt " + position + " error row");
            }
            else if (popularRow) {
                // All five slots are cleared first, so with fewer than five games the unused slots
                // stay blank and their counts hidden.
                remoteViews.setImageViewBitmap(R.id.popularPic1, null);
                remoteViews.setImageViewBitmap(R.id.popularPic2, null);
                remoteViews.setImageViewBitmap(R.id.popularPic3, null);
                remoteViews.setImageViewBitmap(R.id.popularPic4, null);
                remoteViews.setImageViewBitmap(R.id.popularPic5, null);
                remoteViews.setViewVisibility(R.id.presenceTitleCount1, View.GONE);
                remoteViews.setViewVisibility(R.id.presenceTitleCount2, View.GONE);
                remoteViews.setViewVisibility(R.id.presenceTitleCount3, View.GONE);
                remoteViews.setViewVisibility(R.id.presenceTitleCount4, View.GONE);
                remoteViews.setViewVisibility(R.id.presenceTitleCount5, View.GONE);
                final List<ItemGroup> games = repository.getAllXboxPopularGames();
                int count = 1;
                for (ItemGroup group : games) {
                    Bitmap bitmap = null;
                    try {
                        // A group titled "ZZZZ" (any case) uses a bundled drawable and is never
                        // cached.
                        if (group.getTitle().equalsIgnoreCase("ZZZZ")) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sleeping);
                        }
                        else {
                            bitmap = getCachedBitmap(group.getImageUrl());
                            if (bitmap == null) {
                                try {
                                    this.pendingIconUrl = group.getImageUrl();
                                    // The load runs on a new thread, but join blocks until it
                                    // ends, so this call still waits for the bitmap; join also
                                    // makes the thread's write to loadedBitmap visible here.
                                    final Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FriendsWidgetFactory.this.loadedBitmap = BitmapLoader.loadBitmap(context,
                                                    FriendsWidgetFactory.this.pendingIconUrl, false, 99999, null, null, null, null, false, false, 100, 100);
                                        }
                                    });
                                    thread.start();
                                    thread.join();
                                    bitmap = loadedBitmap;
                                }
                                catch (Exception bitmapEx) {
                                    bitmapEx.printStackTrace();
                                }
                                // A failed or empty load falls back to the bundled broken-image
                                // drawable.
                                if (bitmap == null) {
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_file_icon_hi);
                                }
                            }
                            // Each side is capped at dpToPx(80) on its own, without keeping the
                            // aspect ratio; if that gives 160, a 200x120 bitmap becomes 160x120
                            // and a 100x100 one is left at 100x100.
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() < AppUtils.dpToPx(context, 80) ? bitmap.getWidth() : AppUtils.dpToPx(context, 80),
                                    bitmap.getHeight() < AppUtils.dpToPx(context, 80) ? bitmap.getHeight() : AppUtils.dpToPx(context, 80), false);
                            // Bitmaps that were already cached are scaled again, but cacheBitmap
                            // leaves the existing entry in place.
                            cacheBitmap(group.getImageUrl(), bitmap);
                        }
                        // The first game fills slot 1, the second slot 2, and so on.
                        switch (count) {
                        case 1:
                            remoteViews.setImageViewBitmap(R.id.popularPic1, bitmap);
                            remoteViews.setTextViewText(R.id.presenceTitleCount1, "" + group.getCount());
                            remoteViews.setViewVisibility(R.id.presenceTitleCount1, View.VISIBLE);
                            break;
                        case 2:
                            remoteViews.setImageViewBitmap(R.id.popularPic2, bitmap);
                            remoteViews.setTextViewText(R.id.presenceTitleCount2, "" + group.getCount());
                            remoteViews.setViewVisibility(R.id.presenceTitleCount2, View.VISIBLE);
                            break;
                        case 3:
                            remoteViews.setImageViewBitmap(R.id.popularPic3, bitmap);
                            remoteViews.setTextViewText(R.id.presenceTitleCount3, "" + group.getCount());
                            remoteViews.setViewVisibility(R.id.presenceTitleCount3, View.VISIBLE);
                            break;
                        case 4:
                            remoteViews.setImageViewBitmap(R.id.popularPic4, bitmap);
                            remoteViews.setTextViewText(R.id.presenceTitleCount4, "" + group.getCount());
                            remoteViews.setViewVisibility(R.id.presenceTitleCount4, View.VISIBLE);
                            break;
                        case 5:
                            remoteViews.setImageViewBitmap(R.id.popularPic5, bitmap);
                            remoteViews.setTextViewText(R.id.presenceTitleCount5, "" + group.getCount());
                            remoteViews.setViewVisibility(R.id.presenceTitleCount5, View.VISIBLE);
                            break;
                        }
                    }
                    catch (Exception oe) {
                        // A failure on one game leaves its slot blank but still advances to the
                        // next slot.
                        oe.printStackTrace();
                    }
                    count++;
                    // Only the first five games are shown.
                    if (count > 5) break;
                }
            }
            // positions past the last friend get an empty row
            else if (position < (this.friendNames.size() + (this.showError ? 1 : 0)) + (this.showPopularGames ? 1 : 0)) {
                if (showError) {
                    // Status text is grayed while the error row is visible.
                    remoteViews.setTextColor(R.id.status, Color.GRAY);
                }
                else {
                    remoteViews.setTextColor(R.id.status, Color.WHITE);
                }
                // Subtracts the rows above the friends; with both extra rows shown, position 2
                // maps to friendNames index 0.
                Friend friend = repository.getGamertagByName(friendNames.get((position - (this.showError ? 1 : 0) - (this.showPopularGames ? 1 : 0))));
                remoteViews.setTextViewText(android.R.id.text1, friend.getGamertag());
                // real name
                if (!TextUtils.isEmpty(friend.getRealName()) && this.showRealNames && !friend.getRealName().equalsIgnoreCase(friend.getGamertag())) {
                    remoteViews.setTextViewText(R.id.realName, "(" + friend.getRealName() + ")");
                }
                else {
                    remoteViews.setTextViewText(R.id.realName, "");
                }
                // favourite
                Log.d("onUpdate", "Favourite " + friend.getNotification());
                // Only "Y" (any case) shows the star; null or any other value hides it.
                if (friend.getNotification() != null && friend.getNotification().equalsIgnoreCase("Y")) {
                    remoteViews.setViewVisibility(R.id.starrow, View.VISIBLE);
                }
                else {
                    remoteViews.setViewVisibility(R.id.starrow, View.GONE);
                }
                // display name
                remoteViews.setTextViewText(android.R.id.text2, friend.getGamerscore());
                // online
                if (friend.getOnline() != null && friend.getOnline().equalsIgnoreCase("Y")) {
                    // The "ONLINE" drawable is cached only once; the row itself only toggles the
                    // online view's visibility.
                    if (getCachedBitmap("ONLINE") == null) {
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.friendonline);
                        cacheBitmap("ONLINE", bitmap);
                    }
                    remoteViews.setViewVisibility(R.id.online, View.VISIBLE);
                }
                else {
                    remoteViews.setViewVisibility(R.id.online, View.GONE);
                }
                // icon
                Bitmap bitmap = getCachedBitmap(friend.getGamerpicUrl());
                if (bitmap == null) {
                    // Unlike the popular games, friend pictures load on the calling thread, at
                    // iconSize.
                    bitmap = BitmapLoader.loadBitmap(context, friend.getGamerpicUrl(), false, 99999, null, null, null, null, false, false, iconSize, iconSize);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_file_icon_hi);
                    }
                    // Each side is capped at iconSize dp, the same way as the popular game images.
                    bitmap = Bitmap
                            .createScaledBitmap(
                                    bitmap,
                                    bitmap.getWidth() < AppUtils.dpToPx(context, iconSize) ? bitmap.getWidth() : AppUtils.dpToPx(context, iconSize),
                                    bitmap.getHeight() < AppUtils.dpToPx(context, iconSize) ? bitmap.getHeight() : AppUtils.dpToPx(context, iconSize), false);
                    cacheBitmap(friend.getGamerpicUrl(), bitmap);
                }
                remoteViews.setImageViewBitmap(R.id.gamerPic, bitmap);
                // last update time
                if (friend.getStatusTimestamp() > 0) {
                    final Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(Long.valueOf(friend.getStatusTimestamp()));
                    final String dateString = DateFormat.getTimeFormat(context).format(instance.getTime());
                    remoteViews.setTextViewText(R.id.lastUpdateTime, dateString);
                }
                remoteViews.setTextViewText(R.id.status, friend.getStatus());
                // The status set above is replaced here; with secondary info, status "A" and info
                // "B" show as "A - B".
                if (TextUtils.isEmpty(friend.getSecondaryInfo())) {
                    remoteViews.setTextViewText(R.id.status, friend.getStatus());
                }
                else {
                    remoteViews.setTextViewText(R.id.status, friend.getStatus() + " - " + friend.getSecondaryInfo());
                }
                // set the click event
                Intent fillInIntent = new Intent();
                Bundle options = new Bundle();
                options.putString(FriendsWidgetProvider.XBOX_LIVE_NAME_EXTRA, friend.getGamertag());
                options.putBoolean(FriendsWidgetProvider.FROM_WIDGET_EXTRA, true);
                fillInIntent.putExtras(options);
                remoteViews.setOnClickFillInIntent(R.id.theWidgetRow, fillInIntent);
            }
        }
        catch (Exception ex) {
            // If filling fails partway, the partly filled row is still returned.
            ex.printStackTrace();
        }
        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Four row layouts: error, popular games, style 1 and default.
        return 4;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when rows shift; hasStableIds therefore reports
        // false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Only logs; the data is actually refreshed in getCount.
        AppUtils.appendLog(context, "FriendsViewFactory.onDataSetChanged");
    }

    public void cacheBitmap(String keyUrl, Bitmap bitmap) {
        // The first bitmap stored for a key wins and null keys are ignored; the get call also
        // marks an existing entry as recently used.
        if (keyUrl != null && getCachedBitmap(keyUrl) == null) {
            bitmapCache.put(keyUrl, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String keyUrl) {
        // The null check is needed because LruCache rejects null keys.
        return (keyUrl == null ? null : bitmapCache.get(keyUrl));
    }
}
