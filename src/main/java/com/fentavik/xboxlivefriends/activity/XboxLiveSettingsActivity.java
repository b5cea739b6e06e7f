/*
 * Settings screen for choosing the primary Xbox Live gamertag, logging in or out, and picking
 * which friends are selected; each checkbox change is written straight to the friends store.
 * Saving a new gamertag clears stored friends and games, starts a status refresh through AppUtils,
 * and launches RefreshTask. RefreshTask polls the refresh service from a background thread and
 * pings refreshHandler every second, so the UI thread can redraw progress read from SharedPrefs.
 * While a refresh is awaited, the buttons and friend list are disabled; onRefreshFinished
 * re-enables them and calls refreshLoginState, which rebuilds the rows and the list from stored
 * data. onPause pushes selection changes to the home screen widgets.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.ExpandableHeightListView;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class XboxLiveSettingsActivity extends BaseActivity {

    public static int REQUEST_CODE = 1234;
    private RefreshTask refreshTask;
    private ExpandableHeightListView friendsList;
    private FriendsDatasource friendStore;
    private List<String> gamertags;
    /**
     * Set by the friend list click listener whenever a selection is saved, cleared in onResume and
     * onPause, and read in onPause to decide whether widgets need redrawing.
     */
    private boolean selectionChanged;
    /**
     * Base text for the refresh panel; it must be assigned before a RefreshTask starts, because
     * the handler appends the time estimate to it.
     */
    private String refreshMessage;


    /**
     * Created with the no-argument Handler constructor while the activity is built, so it is bound
     * to the main looper and handleMessage runs on the UI thread even though RefreshTask posts
     * from its worker thread. Message contents are ignored; each message only triggers a redraw.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // A local copy is used so that appending the estimate does not make refreshMessage
            // grow on every tick.
            String refreshMessageTmp = refreshMessage;
            // Progress values come from SharedPrefs keys written by the refresh process; when
            // nothing has been written, the defaults show 0 of 100 with no start time.
            int refreshProgressTotal = SharedPrefs.get(getApplicationContext(), "refreshProgressTotal", 100);
            int refreshProgressCurrent = SharedPrefs.get(getApplicationContext(), "refreshProgressCurrent", 0);
            long refreshProgressStartTime = SharedPrefs.get(getApplicationContext(), "refreshProgressStartTime", 0L);
            String refreshProgressText = SharedPrefs.get(getApplicationContext(), "refreshProgressText", "");

            TextView refreshText = ((TextView) findViewById(R.id.refreshText));
            TextView refreshProgressTextView = ((TextView) findViewById(R.id.refreshProgressText));
            refreshProgressTextView.setText(refreshProgressText);
            ProgressBar refreshProgress = (ProgressBar) findViewById(R.id.pB1);
            refreshProgress.setMax(refreshProgressTotal);
            refreshProgress.setProgress(refreshProgressCurrent);
            // An estimate is shown only after at least three items have finished, which also rules
            // out dividing by zero below.
            if (refreshProgressStartTime != 0 && refreshProgressCurrent >= 3) {

                /* Display estimated time remaining */
                long resultInMilli = ((refreshProgressTotal - refreshProgressCurrent) * ((System.currentTimeMillis() - refreshProgressStartTime) / refreshProgressCurrent));

                // TimeUnit.convert truncates, so 450000 ms gives 7 minutes; the seconds figure is
                // used only when less than one whole minute is left, for example 59999 ms shows 59
                // seconds.
                long remainingMinutes = TimeUnit.MINUTES.convert(resultInMilli, TimeUnit.MILLISECONDS);
                long remainingSeconds = TimeUnit.SECONDS.convert(resultInMilli, TimeUnit.MILLISECONDS);

                if (remainingMinutes > 0) {
                    refreshMessageTmp += "(Estimate " + remainingMinutes + ( remainingMinutes==1 ? " minute" : " minutes") + " remaining)";
                } else {
                    refreshMessageTmp += "(Estimate " + remainingSeconds + " seconds remaining)";
                }
                refreshText.setText(refreshMessageTmp);
            } else {
                refreshText.setText(refreshMessageTmp);
            }

        }
    };


    /**
     * Opens the setup wizard.
     */
    public void wizardButtonHandler(View view) {
        // Uses request code 1, the same as the login button, so onActivityResult treats a
        // RESULT_OK from the wizard the same way as one from login.
        Intent webIntent = new Intent();
        webIntent.setClass(this, WizardActivity.class);
        this.startActivityForResult(webIntent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colouring the status bar needs API 21 and requires the system-bar-background flag set
        // and the translucent-status flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.appcolor));
        }

        // Apply animation
        overridePendingTransition(R.anim.animation_enter,
                R.anim.animation_leave);

        // Broadcast a home intent
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        sendBroadcast(i);

        setContentView(R.layout.xbox_live_settings_layout);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        if (AppUtils.isLiteVersion(getApplicationContext())) {
            this.setTitle(this.getTitle() + " (Lite)");
        }

        // The datasource must be obtained before refreshLoginState, which queries it for stored
        // gamertags.
        this.friendStore = FriendsDatasource.getInstance(getApplicationContext());

        // Must run before any RefreshTask is created, because it calls populateGamertags, which
        // assigns friendsList, and the RefreshTask constructor disables that list.
        refreshLoginState();

        // If the window exposes a title view, its parent is painted opaque red.
        View titleView = getWindow().findViewById(android.R.id.title);
        if (titleView != null) {
            ViewParent parent = titleView.getParent();
            if (parent != null && (parent instanceof View)) {
                View parentView = (View) parent;
                parentView.setBackgroundColor(0xffff0000);
            }
        }

        selectionChanged = false;

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        // Empty locale parts fall back to en and US, so the region label always has both halves,
        // for example en-US.
        language = (language.isEmpty() ? "en" : language);
        country = (country.isEmpty() ? "US" : country);

        TextView displayEntry = ((TextView) this.findViewById(R.id.region_display));
        displayEntry.setText(language + "-" + country);

        AppUtils.checkLicence(this, this);

        Button loginButton = (Button) this.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent webIntent = new Intent();
                webIntent.setClass(XboxLiveSettingsActivity.this, XboxLiveAPILoginActivity.class);
                Bundle bundle = new Bundle();
                XboxLiveSettingsActivity.this.startActivityForResult(webIntent, 1);
            }
        });

        Button logoutButton = (Button) this.findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent logOutIntent = new Intent();
                logOutIntent.setClass(XboxLiveSettingsActivity.this, XboxLiveLogoutActivity.class);
                Bundle bundle = new Bundle();
                XboxLiveSettingsActivity.this.startActivityForResult(logOutIntent, 2);
            }
        });

        final Button changeButton = (Button) this.findViewById(R.id.changeGamertagButton);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The keyboard is hidden only when the input method service exists and a focused
                // view has a window token.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null ) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                EditText editText = (EditText) XboxLiveSettingsActivity.this.findViewById(R.id.gamertag);
                // Trimming writes back into the field, so the saved gamertag and the visible text
                // have no surrounding spaces.
                editText.setText(editText.getText().toString().trim());

                String currentGamertag = SharedPrefs.get(getApplicationContext(), "systemPrimaryGamertag", "");

                // Empty input does nothing.
                if (!TextUtils.isEmpty(editText.getText().toString())) {

                    // Proceeds only when the typed gamertag differs from the saved one, ignoring
                    // case, or when no friends are stored yet; re-entering the current gamertag
                    // while friends are stored does nothing.
                    if (!currentGamertag.equalsIgnoreCase(editText.getText().toString()) ||
                            XboxLiveSettingsActivity.this.friendStore.getAllGamertags().size() <= 0) {

                        // A gamertag change is refused with an alert while the refresh service is
                        // running.
                        if (!AppUtils.isRefreshServiceRunning(getApplicationContext())) {
                            AppUtils.appendLog(getApplicationContext(), "Setting gamertag to " + editText.getText());

                            SharedPrefs.put(getApplicationContext(), "systemPrimaryGamertag", editText.getText().toString());


                            /* Remove existing gamertags and games */
                            List<Friend> deletedFriends = XboxLiveSettingsActivity.this.friendStore.getAllGamertags();
                            // Each stored friend is deleted by id, then all games are deleted, so
                            // the refresh for the new gamertag starts from an empty store.
                            for (int gamertagIndex = 0; gamertagIndex < deletedFriends.size(); gamertagIndex++) {
                                XboxLiveSettingsActivity.this.friendStore.deleteGamertag(deletedFriends.get(gamertagIndex).getGamertagId());
                            }
                            XboxLiveSettingsActivity.this.friendStore.deleteAllGames();

                            /* Save gamertag */
                            SharedPrefs.put(getApplicationContext(), "systemPrimaryGamertag", editText.getText().toString());

                            /* Use the logged in xuid only if the gamertag matches the logged in user */
                            if (!AppUtils.getLoggedInGamertag(getApplicationContext()).equalsIgnoreCase(AppUtils.getPrimaryGamertag(getApplicationContext(), false))) {
                                SharedPrefs.put(getApplicationContext(), "systemPrimaryXuid", "");
                            } else {
                                SharedPrefs.put(getApplicationContext(), "systemPrimaryXuid", SharedPrefs.get(getApplicationContext(), "systemXboxLiveLoggedInXuid", ""));
                            }

                            // The progress panel is faded in before the refresh starts, so the
                            // handler's updates are visible.
                            RelativeLayout lyt = (RelativeLayout) findViewById(R.id.refreshProgress);
                            AppUtils.fadeInGroup(lyt);

                            AppUtils.startXboxLiveStatusRefresh(getApplicationContext(), true, false, null);

                            // Set before the task is created so the first handler update shows it.
                            refreshMessage = "Please wait for this inital process of retrieving your friends to complete\n";
                            refreshTask = new RefreshTask();
                            refreshTask.execute(null, null);
                        } else {
                            showAlert("Change Gamertag", "Cannot change Gamertag until current refresh has completed.");
                        }
                    }
                }
            }
        });

        checkAppPermissions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the action bar home arrow enabled in onCreate, closes the
        // screen.
        this.finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the screen starts while a refresh is already running and no friends are stored, the
        // progress panel is shown and a RefreshTask waits for that refresh to end; if friends are
        // already stored, the screen stays usable.
        if (AppUtils.isRefreshServiceRunning(getApplicationContext())
                && this.friendStore.getAllGamertags().size() == 0) {
            refreshMessage = "Please wait until the current refresh completes";
            RelativeLayout lyt = (RelativeLayout) findViewById(R.id.refreshProgress);
            AppUtils.fadeInGroup(lyt);
            refreshTask = new RefreshTask();
            refreshTask.execute(null, null);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.animation_finish_enter,
                R.anim.animation_finish_leave
        );
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 comes from the login button and the wizard, and 2 from the logout button;
        // results other than RESULT_OK leave the status text unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                TextView loginStatus = (TextView) XboxLiveSettingsActivity.this.findViewById(R.id.loginStatus);
                loginStatus.setText("Successfully logged into Xbox Live");
            }
        }

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                TextView loginStatus = (TextView) XboxLiveSettingsActivity.this.findViewById(R.id.loginStatus);
                loginStatus.setText("Logged out of Xbox Live");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds a titled alert whose single OK button only dismisses it.
     */
    public void showAlert(final String title, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, just close the dialog
            }
        });
        alert.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        selectionChanged = false;

        /* Refresh login state */
        refreshLoginState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Update the widgets to reflect selection changes */
        if (selectionChanged) {
            // Widgets are redrawn only when a friend selection was saved since the last resume.
            AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
        }
        selectionChanged = false;
    }

    /**
     * Waits in the background for the refresh service to stop, pinging refreshHandler about once a
     * second. It reports true when the service reads idle twice in a row, or false after a 20
     * minute timeout.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

        Button changeButton = null;
        Button loginButton = null;
        Button logoutButton = null;

        /**
         * Runs on the UI thread when the task is created, so the buttons and the friend list are
         * disabled before execution begins; friendsList must already have been set by
         * populateGamertags.
         */
        public RefreshTask() {
            changeButton = (Button) XboxLiveSettingsActivity.this.findViewById(R.id.changeGamertagButton);
            loginButton = (Button) XboxLiveSettingsActivity.this.findViewById(R.id.login);
            logoutButton = (Button) XboxLiveSettingsActivity.this.findViewById(R.id.logout);
            changeButton.setEnabled(false);
            loginButton.setEnabled(false);
            logoutButton.setEnabled(false);
            friendsList.setEnabled(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... args) {

            Boolean bool = false;
            long startTime = System.currentTimeMillis();

            // The loop ends either when bool is set to true after two idle checks or through the
            // timeout break.
            while (!bool) {

                if (AppUtils.isRefreshServiceRunning(XboxLiveSettingsActivity.this.getApplicationContext())) {
                    SystemClock.sleep(1000);

                    // A blank message is enough, because refreshHandler reads all progress from
                    // SharedPrefs.
                    Message msg = new Message();
                    refreshHandler.sendMessage(msg);

                    /* Check for a time out of more than 20 minutes */
                    if (System.currentTimeMillis() - startTime > TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES)) {
                        bool = false;

                        break;
                    }

                } else {
                    /* Wait another second before checking again */
                    SystemClock.sleep(1000);

                    /* Check again to confirm no refresh running */
                    if (!AppUtils.isRefreshServiceRunning(XboxLiveSettingsActivity.this.getApplicationContext())) {
                        bool = true;
                    }
                }
            }
            return bool;
        }

        protected void onPostExecute(Boolean bool) {
            // onPostExecute runs on the UI thread, so the views can be touched from
            // onRefreshFinished.
            onRefreshFinished(bool);
        }

        protected void onRefreshFinished(Boolean success) {

            changeButton.setEnabled(true);
            loginButton.setEnabled(true);
            logoutButton.setEnabled(true);
            friendsList.setEnabled(true);

            // The panel fades out, and refreshLoginState then rebuilds the rows and the friend
            // list from the newly stored data.
            RelativeLayout lyt = (RelativeLayout) findViewById(R.id.refreshProgress);
            AppUtils.fadeOutGroup(lyt);

            /* Refresh login state */
            refreshLoginState();

            // True with no stored friends means the refresh ended but none were retrieved; false
            // means the 20 minute wait timed out. The literal 1 is the value of Toast.LENGTH_LONG.
            if (success) {
                if (XboxLiveSettingsActivity.this.friendStore.getAllGamertags().size() == 0) {
                    Toast.makeText(getApplicationContext(), "There was a problem retrieving your friends, please check your gamertag is correct and try again.", 1).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error connection timeout", 1).show();
            }
        }

    }

    private void refreshLoginState() {

        Button loginButton = (Button) this.findViewById(R.id.login);
        Button logoutButton = (Button) this.findViewById(R.id.logout);
        Button changeButton = (Button) this.findViewById(R.id.changeGamertagButton);

        EditText editText = (EditText) findViewById(R.id.gamertag);

        // A stored login state above zero counts as logged in and exactly zero as logged out; a
        // negative value hides both the login and logout buttons.
        long loginState = SharedPrefs.get(getApplicationContext(), "systemXboxLiveLoggedIn", 0L);
        String primaryGamertag = SharedPrefs.get(getApplicationContext(), "systemPrimaryGamertag", "");

        loginButton.setVisibility(loginState == 0 ? View.VISIBLE : View.GONE);
        logoutButton.setVisibility(loginState > 0 ? View.VISIBLE : View.GONE);
        RelativeLayout gtLayoytRow = (RelativeLayout) findViewById(R.id.gamertagRow);
        RelativeLayout friendsRowLayout = (RelativeLayout) findViewById(R.id.friendsRow);

        // Alpha is reset to 0 when the row is hidden, so the next reveal animates from transparent
        // to opaque over one second.
        if (loginState == 0) {
            gtLayoytRow.setAlpha(0f);
            gtLayoytRow.setVisibility(View.GONE);
        } else {
            gtLayoytRow.setVisibility(View.VISIBLE);
            gtLayoytRow.animate()
                    .alpha(1f)
                    .setDuration(1000);
        }

        // The friends row is shown only with a saved gamertag, a login and at least one stored
        // friend.
        if ( TextUtils.isEmpty( primaryGamertag ) || loginState == 0 || this.friendStore.getAllGamertags().size() == 0) {
            friendsRowLayout.setAlpha(0f);
            friendsRowLayout.setVisibility(View.GONE);
        } else {
            friendsRowLayout.setVisibility(View.VISIBLE);
            friendsRowLayout.animate()
                    .alpha(1f)
                    .setDuration(1000);
        }
        // Shows Set until a gamertag is saved and friends are stored, and Change after that.
        changeButton.setText( TextUtils.isEmpty( primaryGamertag ) || this.friendStore.getAllGamertags().size() == 0 ? "Set" : "Change" );

        editText.setText(AppUtils.getPrimaryGamertag(getApplicationContext(), true));

        int LastReturnCode = SharedPrefs.get(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0);
        TextView lastSyncStatus = (TextView) XboxLiveSettingsActivity.this.findViewById(R.id.lastSyncStatus);
        // The stored last sync error text is shown as is, and is empty when none was stored.
        lastSyncStatus.setText(SharedPrefs.get(getApplicationContext(), "systemXboxLiveStatusError", ""));
        TextView loginStatus = (TextView) this.findViewById(R.id.loginStatus);
        if (loginState > 0) {
            loginStatus.setText("Successfully logged into Xbox Live");
        } else {
            loginStatus.setText("Logged out of Xbox Live");
        }

        // Also rebuilds the friend list, so every login state refresh replaces the adapter and the
        // checks on friendsList.
        this.populateGamertags();
    }

    private void populateGamertags() {

        // Adapter rows follow this list's order, so a row position indexes gamertags in the click
        // listener below.
        this.gamertags = this.friendStore.getGamertagNames(false, true, false, false, "");

        friendsList = (ExpandableHeightListView) findViewById(R.id.gamertagSelectList);
        ArrayAdapter<String> gamertagAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, this.gamertags);
        friendsList.setAdapter(gamertagAdapter);

        for (int friendCount = 0; friendCount < this.gamertags.size(); friendCount++) {
            Friend theFriend = this.friendStore.getGamertagByName(this.gamertags.get(friendCount));

            // A missing friend, or a selected flag other than Y (matched ignoring case), leaves
            // the row unchecked.
            boolean selected = theFriend != null && theFriend.getSelected() != null && theFriend.getSelected().equalsIgnoreCase("Y");
            friendsList.setItemChecked(friendCount, selected);
        }

        if (!friendsList.isExpanded()) friendsList.setExpanded(true);
        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;

                // The check state has already toggled when this runs, so isItemChecked reports the
                // new state.
                if (listView.isItemChecked(position)) {
                    if (AppUtils.isLiteVersion(getApplicationContext())) {
                        int count = 0;

                        for (int friendCount = 0; friendCount < XboxLiveSettingsActivity.this.gamertags.size(); friendCount++) {
                            if (listView.isItemChecked(friendCount)) {
                                count++;
                            }
                        }

                        // The lite version allows at most three checked friends: with three
                        // checked, checking a fourth gives a count of 4, so the check is reverted
                        // and the lite notice is shown without saving.
                        if (count > 3) {
                            listView.setItemChecked(position, false);
                            Toast.makeText(XboxLiveSettingsActivity.this, getResources().getString(R.string.lite_version_text), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // The selection is saved as Y or N, and selectionChanged is set so that onPause
                // redraws the widgets.
                Friend theFriend = XboxLiveSettingsActivity.this.friendStore.getGamertagByName(XboxLiveSettingsActivity.this.gamertags.get(position));
                theFriend.setSelected((listView.isItemChecked(position) ? "Y" : "N"));
                XboxLiveSettingsActivity.this.friendStore.updateGamertagSettings(theFriend);
                XboxLiveSettingsActivity.this.selectionChanged = true;
            }
        });
    }

}
