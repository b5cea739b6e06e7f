/*
 * Shows the user's Xbox Live friends as a list under a header of totals, up to three popular games
 * and a horizontal strip of presence titles that can filter the list. All data comes from
 * FriendsDatasource. updateFriends sets shared fields such as hasError, errorMessage,
 * showRealNames, hasPresences and the header text, then attaches a new FriendAdapter that reads
 * those fields as it builds rows. populatePresenceTitles rebuilds the title strip, and both
 * methods run on create or resume and when the REFRESH broadcast arrives. Pull-to-refresh starts
 * the background status refresh and a RefreshTask that polls until it ends, then stops the
 * spinner.
 */
package com.fentavik.xboxlivefriends.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.CustomRelativeLayout;
import com.fentavik.xboxlivefriends.CustomScrollView;
import com.fentavik.xboxlivefriends.ListBitmapLoader;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.UpdateNoticeDialog;
import com.fentavik.xboxlivefriends.ViewBitmapLoader;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.IdNamePair;
import com.fentavik.xboxlivefriends.database.ItemGroup;
import com.fentavik.xboxlivefriends.database.ScoreCounts;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This activity is its own SwipeRefreshLayout listener, so a pull-down on the list calls onRefresh
 * below.
 */
public class FriendsListActivity extends DrawerBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Custom root layout that forwards touches to other views and is told by the adapter which
     * first-row gap view to use.
     */
    private CustomRelativeLayout mainLayout;
    /**
     * Background scroll view that the list's scroll listener moves to half the list's estimated
     * offset.
     */
    private CustomScrollView backgroundScrollView;
    /**
     * Loads gamer pictures for list rows; requests are keyed by the row's adapter position.
     */
    private ListBitmapLoader listImageLoader;
    /**
     * Loads presence title images straight into the image views of the title strip.
     */
    private ViewBitmapLoader popularImageLoader;
    private FriendsDatasource friendsRepository;
    private boolean firstLoad = true;

    /**
     * Index of the next walk-through stage; it grows by one on every showcase click, so any value
     * past 2 ends up hiding the showcase.
     */
    private int showcaseStep = 0;
    private ShowcaseView showcaseView;

    private ImageButton refreshButton = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by updateFriends; when true the adapter adds one error row at position 0 and shifts
     * every friend index by one.
     */
    private boolean hasError = false;
    private boolean showRealNames = true;
    /**
     * True when getAllXboxPopularGames returned at least one title; it controls the background's
     * visibility and the gap shown on the first row.
     */
    private boolean hasPresences;
    private String errorMessage = "";
    private ListView friendsListView;
    // Measured row heights by list position, used to estimate the scroll offset
    private Dictionary<Integer, Integer> heightByPosition = new Hashtable<>();
    /**
     * Title id used to filter the friends list, compared ignoring case; an empty string means no
     * title is selected.
     */
    private String selectedPresence = "";
    /**
     * Image of the currently selected title, kept so its border can be reset when another title is
     * tapped.
     */
    private ImageView selectedPresenceImage = null;
    /**
     * Most recent refresh poll; while its status is RUNNING the click handlers ignore taps.
     */
    private RefreshTask refreshTask;
    /**
     * On the app's REFRESH broadcast the list, the header and the title strip are all rebuilt from
     * the datasource.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFriends(false);
            populatePresenceTitles();
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        // The fade excludes the status and navigation bar backgrounds so those bars stay put while
        // the content fades, and the status bar takes the app colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);

            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getResources().getColor(R.color.appcolor));
        }

        super.onCreate(savedInstanceState);
        AppUtils.checkLicence(getApplicationContext(), null);

        // Without a primary gamertag the settings screen is started, yet this method still goes on
        // to build its layout; permissions are checked only when a gamertag exists.
        if (TextUtils.isEmpty(AppUtils.getPrimaryGamertag(getApplicationContext(), false))) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), XboxLiveSettingsActivity.class);
            startActivity(intent);
        } else {
            checkAppPermissions();
        }

        setContentView(R.layout.friends_list_layout);
        this.setupDrawer(1);
        friendsRepository = FriendsDatasource.getInstance(getApplicationContext());

        friendsListView = (ListView) findViewById(R.id.friendsList);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listImageLoader = new ListBitmapLoader(this, friendsListView);
        popularImageLoader = new ViewBitmapLoader(this, this);

        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        // First fill of the header and list, done before the title strip is built further down.
        this.updateFriends(true);

        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("com.fentavik.xboxlivefriends.REFRESH");
        // Listens for the app's REFRESH action; onPause unregisters this receiver.
        registerReceiver(refreshReceiver, refreshIntentFilter);

        backgroundScrollView = (CustomScrollView) findViewById(R.id.backgroundScrollView);
        mainLayout = (CustomRelativeLayout) findViewById(R.id.mainLayout);
        // Move tracking and the pass-through list let the logo and the background scroll view also
        // receive touches that land on the main layout.
        mainLayout.setTrackActionMove(true);
        mainLayout.setSpecialChild(backgroundScrollView);

        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.xboxlogo));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.backgroundScrollView));

        // Rows fade in over 200 ms, and the 0.5 delay staggers each row's start by half that
        // duration, so rows begin 100 ms apart.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        set.addAnimation(animation);
        LayoutAnimationController controller = new LayoutAnimationController(set, (float) 0.5);
        friendsListView.setLayoutAnimation(controller);

        // Background scrolls at half the speed of the friends list
        friendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalitemCount) {
                // Example: an estimated list offset of 300 px scrolls the background to 150 px,
                // giving the slower parallax movement.
                int scrollOffset = (int) (computeScrollOffset() / 2);
                backgroundScrollView.setScrollY(scrollOffset);
            }
        });

        populatePresenceTitles();

        // The version name stays empty if the package lookup fails.
        String appVersion = "";
        try {
            appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The update notice shows only when gamertags are already stored and the saved version
        // differs from the current one, ignoring case, so a fresh install with no friends skips
        // it; saving the version right after means it shows once per version.
        if (friendsRepository.getAllGamertags().size() > 0 && !SharedPrefs.get(this, this.getResources().getString(R.string.pref_app_version), "").equalsIgnoreCase(appVersion)) {
            new UpdateNoticeDialog(this).show();
        }

        SharedPrefs.put(this, this.getResources().getString(R.string.pref_app_version), appVersion);

        // The single-shot id makes the showcase library show this walk-through only once; it
        // starts on the swipe-refresh area and each click advances showcaseStep.
        showcaseView = new ShowcaseView.Builder(this, true)
                .setTarget(new ViewTarget(findViewById(R.id.swipeRefresh)))
                .setContentTitle(this.getResources().getString(R.string.ShowcaseViewFriendsListActivityRefreshTitle))
                .singleShot(2131296553L)
                .setContentText(this.getResources().getString(R.string.ShowcaseViewFriendsListActivityRefreshDetail))
                .setScaleMultiplier(1.0f)
                .setStyle(R.style.ShowcaseView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks move the highlight from the totals to the first popular game,
                        // then close the drawer and point at the menu text; the next click opens
                        // the drawer and hides the showcase.
                        switch (showcaseStep) {
                            case 0:
                                showcaseView.setShowcase(new ViewTarget(findViewById(R.id.totalOnline)), true);
                                showcaseView.setContentTitle(FriendsListActivity.this.getResources().getString(R.string.ShowcaseViewFriendsListActivityFriendsSummaryTitle));
                                showcaseView.setContentText(FriendsListActivity.this.getResources().getString(R.string.ShowcaseViewFriendsListActivityFriendsSummaryDetail));
                                break;
                            case 1:
                                showcaseView.setShowcase(new ViewTarget(findViewById(R.id.popularGame1)), true);
                                showcaseView.setContentTitle(FriendsListActivity.this.getResources().getString(R.string.ShowcaseViewFriendsListActivityPopularGamesTitle));
                                showcaseView.setContentText(FriendsListActivity.this.getResources().getString(R.string.ShowcaseViewFriendsListActivityPopularGamesDetail));
                                break;
                            case 2:
                                closeDrawer();
                                showcaseView.setShowcase(new ViewTarget(findViewById(R.id.menuText)), true);
                                showcaseView.setContentTitle(FriendsListActivity.this.getResources().getString(R.string.ShowcaseViewFriendsListActivityMenuTitle));
                                showcaseView.setContentText(FriendsListActivity.this.getResources().getString(R.string.ShowcaseViewFriendsListActivityMenuDetail));
                                break;
                            default:
                                openDrawer();
                                showcaseView.hide();
                        }
                        showcaseStep++;
                    }
                })
                .build();
    }

    /**
     * Estimates the list's pixel scroll as the hidden part of the first visible row plus the
     * remembered heights of all earlier positions. A height is stored only when its row is first
     * visible, so positions never seen at the top add nothing. Example: rows 0 and 1 recorded at
     * 80 px and row 2 at top -30 gives 30 + 80 + 80 = 190. An empty list or a missing child gives
     * 0.
     */
    private int computeScrollOffset() {
        int firstVisiblePosition = 0;

        if (friendsListView != null && friendsListView.getCount() != 0) {
            firstVisiblePosition = friendsListView.getFirstVisiblePosition();
            View child = friendsListView.getChildAt(0);
            if (child != null) {
                int scrollY = -child.getTop();
                // The first visible row's height is stored here so later calls can add it once the
                // row scrolls out above.
                heightByPosition.put(firstVisiblePosition, child.getHeight());

                for (int i = 0; i < friendsListView.getFirstVisiblePosition(); ++i) {
                    if (heightByPosition.get(i) != null)
                        scrollY += heightByPosition.get(i);
                }

                return scrollY;
            }
        }

        return 0;
    }

    /**
     * Tapping the logo closes the drawer; any exception is printed and ignored.
     */
    public void logoOnClickHandler(View view) {
        try {
            closeDrawer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the strip from scratch, with one inflated view per ItemGroup showing its count and
     * image. Each view is tagged with its title id so selectPresenceOnClickHandler can read which
     * title was tapped.
     */
    private void populatePresenceTitles() {
        List<ItemGroup> presenceTitleCounts = friendsRepository.getAllXboxPopularGames();

        LinearLayout presenceTitleLayout = (LinearLayout) findViewById(R.id.presenceTitleLayout);
        presenceTitleLayout.removeAllViews();

        int ct = 1;
        for (ItemGroup itemGroup : presenceTitleCounts) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.presence_title, presenceTitleLayout, false);
            v.setTag(itemGroup.getTitleId());
            ((TextView) v.findViewById(R.id.presenceTitleCount)).setText("" + itemGroup.getCount());
            ImageView presenceTitleImageView = (ImageView) v.findViewById(R.id.popularPic);

            // A title id equal to "ZZZZ", ignoring case, uses the local sleeping drawable instead
            // of loading an image URL.
            if (itemGroup.getTitleId().equalsIgnoreCase("ZZZZ")) {
                presenceTitleImageView.setImageResource(R.drawable.sleeping);
            } else {
                popularImageLoader.loadIntoView(itemGroup.getImageUrl(), 99999, false, presenceTitleImageView, false, 180, 180);
            }

            // Only the last image gets a right margin
            ViewGroup.MarginLayoutParams layoutMarginParamsMain = new ViewGroup.MarginLayoutParams(presenceTitleImageView.getLayoutParams());
            // ct counts from 1, so with three titles only the third (ct == 3) gets the 10 dp right
            // margin and the others get 0; every image gets 10 dp on its left, top and bottom.
            layoutMarginParamsMain.setMargins(AppUtils.dpToPx(getApplicationContext(), 10), AppUtils.dpToPx(getApplicationContext(), 10), ct == presenceTitleCounts.size() ? AppUtils.dpToPx(getApplicationContext(), 10) : 0, AppUtils.dpToPx(getApplicationContext(), 10));
            RelativeLayout.LayoutParams layoutParamsMain = new RelativeLayout.LayoutParams(layoutMarginParamsMain);
            presenceTitleImageView.setLayoutParams(layoutParamsMain);

            presenceTitleLayout.addView(v);

            // The border is reapplied after a rebuild so that the active filter stays highlighted,
            // and the next selection clears it from this new image.
            if (!TextUtils.isEmpty(selectedPresence) && selectedPresence.equalsIgnoreCase(itemGroup.getTitleId())) {
                presenceTitleImageView.setBackgroundResource(R.drawable.presence_title_image_border);
                selectedPresenceImage = presenceTitleImageView;
            }
            ct++;
        }
    }

    /**
     * Rebuilds the header text and the friends list from the datasource, then restores the scroll
     * position saved at the start as the first visible index plus that row's top offset, so a
     * reload does not jump the list.
     */
    private void updateFriends(boolean setPosition) {
        ListView listView = (ListView) findViewById(R.id.friendsList);
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // The error row is shown only when the last stored return code is neither 0 nor 1 and the
        // user has not hidden errors; for example, code 2 with hiding off sets hasError and loads
        // the stored error text.
        if ((SharedPrefs.get(this.getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0) != 1
                && !SharedPrefs.get(this.getApplicationContext(), "systemXboxLiveStatusErrorHide", false)
                && SharedPrefs.get(this.getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0) != 0)) {
            this.hasError = true;
            this.errorMessage = SharedPrefs.get(this.getApplicationContext(), "systemXboxLiveStatusError", "");
        } else {
            this.hasError = false;
            this.errorMessage = "";
        }

        this.showRealNames = SharedPrefs.get(this.getApplicationContext(),
                this.getResources().getString(R.string.pref_show_real_names),
                true);

        List<ItemGroup> presenceTitleCounts = friendsRepository.getAllXboxPopularGames();
        this.hasPresences = presenceTitleCounts.size() > 0;
        // With no presence titles the background is removed from layout entirely.
        findViewById(R.id.backgroundScrollView).setVisibility(hasPresences ? View.VISIBLE : View.GONE);

        TextView popularGame1 = (TextView) findViewById(R.id.popularGame1);
        TextView popularGame2 = (TextView) findViewById(R.id.popularGame2);
        TextView popularGame3 = (TextView) findViewById(R.id.popularGame3);
        // The three slots are cleared first, so any slot without a matching popular game ends up
        // blank.
        popularGame1.setText("");
        popularGame2.setText("");
        popularGame3.setText("");

        ScoreCounts scoreCounts = friendsRepository.getTotals();
        List<IdNamePair> popularTitles = friendsRepository.getPopularGames();

        // Fills at most three slots as "code - label"; with two popular games the third slot stays
        // empty.
        for (int i = 0; i < popularTitles.size() && i < 3; i++) {
            if (i == 0) {
                popularGame1.setText(popularTitles.get(i).getCode() + " - " + popularTitles.get(i).getLabel());
            }
            if (i == 1) {
                popularGame2.setText(popularTitles.get(i).getCode() + " - " + popularTitles.get(i).getLabel());
            }
            if (i == 2) {
                popularGame3.setText(popularTitles.get(i).getCode() + " - " + popularTitles.get(i).getLabel());
            }
        }

        TextView totalOnline = (TextView) findViewById(R.id.totalOnline);
        TextView totalFriends = (TextView) findViewById(R.id.totalFriends);

        totalOnline.setText("" + (scoreCounts.getTotal() + scoreCounts.getPercentage()));
        totalFriends.setText("" + scoreCounts.getEarned() + " Friends");

        // The current selectedPresence is passed to the datasource as the list filter.
        List<String> friendsArray = friendsRepository.getGamertagNames(true, false, true, false, selectedPresence);

        // The adapter reads hasError, errorMessage, showRealNames and hasPresences while drawing,
        // so those fields are assigned above before it is attached.
        listView.setAdapter(new FriendAdapter(this, R.layout.list_friend_row, friendsArray));

        listView.setSelectionFromTop(index, top);
    }

    @SuppressLint("NewApi")
    public void selectPresenceOnClickHandler(View v) {
        try {
            System.err.println("selectPresenceOnClickHandler");

            if (refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING)
                return;

            if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {
                // Example: tapping title A borders it and filters to A; tapping A again clears the
                // filter and the border; tapping B while A is selected moves the border to B.
                if (selectedPresenceImage != null) {
                    selectedPresenceImage.setBackgroundResource(R.drawable.presence_title_image_border_default);
                }

                selectedPresenceImage = (ImageView) v.findViewById(R.id.popularPic);
                String presence = v.getTag().toString();

                // Selecting the current presence again clears the filter
                if (selectedPresence.equalsIgnoreCase(presence)) {
                    selectedPresence = "";
                    selectedPresenceImage.setBackgroundResource(R.drawable.presence_title_image_border_default);
                } else {
                    selectedPresenceImage.setBackgroundResource(R.drawable.presence_title_image_border);
                    selectedPresence = presence;
                }

                // Only the list is reloaded here; the strip is not rebuilt, so the borders set
                // above remain.
                updateFriends(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    public void selectGamertagOnClickHandler(View v) {
        try {
            if (refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING)
                return;

            if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {
                ListView listView = (ListView) findViewById(R.id.friendsList);

                TextView gamertagText = (TextView) v.findViewById(R.id.gamertag);
                int pos = Integer.parseInt(gamertagText.getTag().toString());

                System.err.println("position " + pos + "/" + listView.getFirstVisiblePosition() + "/" + listView.getLastVisiblePosition());

                View image = listView.getChildAt(pos - listView.getFirstVisiblePosition()).findViewById(R.id.gamerPic);

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), GamertagDetailActivity.class);
                Bundle b = new Bundle();
                // The gamertag is passed under the widget provider's extra key for the detail
                // activity to read.
                b.putString(FriendsWidgetProvider.XBOX_LIVE_NAME_EXTRA, v.getTag().toString());
                intent.putExtras(b);

                ActivityCompat.startActivity(this, intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(image, "transition_gamerpic")).toBundle());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.setupDrawer(1);
        this.updateFriends(false);
        this.populatePresenceTitles();

        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("com.fentavik.xboxlivefriends.REFRESH");
        // Registered on each resume to match the unregister in onPause.
        registerReceiver(refreshReceiver, refreshIntentFilter);
    }

    @Override
    protected void onPause() {
        // Unregistered on every pause so broadcasts do not rebuild views while the activity is not
        // in front.
        unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onRefresh() {
        if (!AppUtils.isRefreshServiceRunning(getApplicationContext())) {
            AppUtils.startXboxLiveStatusRefresh(getApplicationContext(), true, false, null);
            refreshTask = new RefreshTask();
            refreshTask.execute((Void) null, (Void) null);
        } else {
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Background task that keeps the swipe spinner showing until the refresh service stops,
     * polling off the UI thread.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        public RefreshTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return waitForSyncStatus(params);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            finishRefresh(result);
        }

        // Polls until the refresh ends; gives up after 20 minutes
        protected Boolean waitForSyncStatus(Void... params) {
            // Checks the service once a second; cancellation returns true and a timeout returns
            // false.
            long start = System.currentTimeMillis();

            while (AppUtils.isRefreshServiceRunning(getApplicationContext())) {
                SystemClock.sleep(1000);

                if (isCancelled()) {
                    return true;
                }

                // TimeUnit turns 20 minutes into 1,200,000 ms, the limit on elapsed wall-clock
                // time.
                if ((System.currentTimeMillis() - start) > TimeUnit.MILLISECONDS.convert(20L, TimeUnit.MINUTES)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Runs on the UI thread after the poll and stops the spinner whatever the result is.
         */
        protected void finishRefresh(final Boolean result) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Adapter over gamertag names; each row looks up its Friend by name from the datasource when
     * it is drawn, and an optional error row comes first.
     */
    private class FriendAdapter extends ArrayAdapter<String> {

        private List<String> friendNames;

        public FriendAdapter(Context context, int textViewResourceId,
                             List<String> friends) {
            super(context, textViewResourceId, friends);
            friendNames = friends;
        }

        @Override
        public int getCount() {
            // Example: 5 names with an error gives 6 rows.
            return friendNames.size() + (hasError ? 1 : 0);
        }

        @Override
        public int getViewTypeCount() {
            // Error rows and friend rows are two distinct view types only while hasError is true.
            return 1 + (hasError ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // When there is an error, the first row shows the error message
            if (position == 0 && hasError) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The error row is always inflated fresh rather than reusing convertView.
                v = vi.inflate(R.layout.list_friend_error_row, parent, false);
                ((TextView) v.findViewById(R.id.errorText)).setText(errorMessage);

                if (hasPresences) {
                    View gapView = v.findViewById(R.id.gapFriendsRow);
                    gapView.setVisibility(View.VISIBLE);
                    mainLayout.setGapView(gapView);
                }
            } else {
                // A recycled view is reused only when it is a friend row; a view holding errorText
                // is replaced with a new friend row.
                if (v == null || v.findViewById(R.id.errorText) != null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_friend_row, parent, false);
                }

                // Only the first friend row, and only when presence titles exist, shows the gap
                // and is handed to mainLayout; other rows hide it because a recycled view may
                // still have it showing.
                View gapView = v.findViewById(R.id.gapFriendsRow);
                if (position == 0 && hasPresences) {
                    gapView.setVisibility(View.VISIBLE);
                    mainLayout.setGapView(gapView);
                } else {
                    gapView.setVisibility(View.GONE);
                }

                // Skips the error row, so with an error, position 3 reads the name at index 2.
                int pos = position - (hasError ? 1 : 0);
                String p = friendNames.get(pos);

                if (p != null) {
                    ImageView pic = (ImageView) v.findViewById(R.id.gamerPic);
                    ImageView favourite = (ImageView) v.findViewById(R.id.favouriteGamertag);
                    TextView gamertag = (TextView) v.findViewById(R.id.gamertag);
                    TextView realName = (TextView) v.findViewById(R.id.realName);
                    TextView online = (TextView) v.findViewById(R.id.online);
                    TextView onlineStatus = (TextView) v.findViewById(R.id.onlineStatus);
                    TextView gamerscore = (TextView) v.findViewById(R.id.gamerscore);
                    TextView timestamp = (TextView) v.findViewById(R.id.timestamp);

                    // The full Friend is loaded per row by name; a null result leaves the row's
                    // views unfilled.
                    Friend row = friendsRepository.getGamertagByName(p);

                    if (pic != null && row != null) {
                        try {
                            // These tags carry the gamertag and the adapter position to
                            // selectGamertagOnClickHandler.
                            v.findViewById(R.id.friendClickLayout).setTag(row.getGamertag());
                            gamertag.setText(row.getGamertag());
                            gamertag.setTag("" + position);

                            // The real name appears in brackets only when the setting is on and
                            // the name is non-empty and differs from the gamertag, ignoring case.
                            if (showRealNames && !TextUtils.isEmpty(row.getRealName()) && !row.getRealName().equalsIgnoreCase(row.getGamertag())) {
                                realName.setText("(" + row.getRealName() + ")");
                            } else {
                                realName.setText("");
                            }

                            gamerscore.setText(row.getGamerscore());

                            if (TextUtils.isEmpty(row.getSecondaryInfo())) {
                                onlineStatus.setText(row.getStatus());
                            } else {
                                onlineStatus.setText(row.getStatus() + " - " + row.getSecondaryInfo());
                            }

                            // A "Y" value, matched ignoring case, shows the favourite and online
                            // markers; any other value hides them.
                            favourite.setVisibility("Y".equalsIgnoreCase(row.getFavourite()) ? View.VISIBLE : View.GONE);

                            online.setVisibility("Y".equalsIgnoreCase(row.getOnline()) ? View.VISIBLE : View.GONE);

                            // The time is shown only for positive timestamps; a zero or negative
                            // value clears the text a recycled row already had.
                            if (row.getStatusTimestamp() > 0) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(row.getStatusTimestamp());
                                timestamp.setText(DateFormat.
                                        getTimeFormat(getApplicationContext()).format(cal.getTime()));
                            } else {
                                timestamp.setText("");
                            }

                            // The picture is requested at 60x60 for this position; while the
                            // loader returns null, INVISIBLE hides the picture but keeps its
                            // space, so the row layout does not shift.
                            Bitmap bitmap = listImageLoader.requestBitmap(row.getGamerpicUrl(), 360, true, position, 60, 60);

                            if (bitmap == null) {
                                pic.setVisibility(View.INVISIBLE);
                            } else {
                                pic.setImageBitmap(bitmap);
                                pic.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            return v;
        }

    }
}
