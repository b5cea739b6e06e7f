/*
 * Hosts the settings screen and turns preference changes into side effects once the user leaves
 * it. onCreate shows SettingsFragment and snapshots the refresh, peak-refresh, widget and
 * notification values into fields. onStop reads the same keys again and compares them, cancelling
 * or rescheduling the regular and peak alarms through AppUtils and redrawing the widgets only when
 * a value they depend on differs. The fragment calls requestLogPermission when the debug-log
 * option is tapped, and the answer arrives in onRequestPermissionsResult, which turns file logging
 * back off if storage access was refused.
 */
package com.fentavik.xboxlivefriends.settings;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;

public class SetPreferenceActivity extends Activity {

	/**
	 * Snapshot fields filled in onCreate. The default passed to SharedPrefs.get for each key must
	 * equal the one used in onStop, or an unset key would look changed; for example, refresh
	 * minutes default to 30 in both places.
	 */
	private int refreshMins = 0;
	private boolean refreshEnabled;
	private boolean peakRefreshEnabled;
	private int peakRefreshMins = 0;
	private String peakDays;
	private long peakStartTime;
	private long peakEndTime;
	private int widgetStyle;
	private boolean showOnlineOnly;
	private boolean persistentCountNotification;
	private boolean customCountNotification;
	private boolean showPopularGames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the opening animation; finish sets the matching closing pair.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
		// Display the fragment as the main content.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

		// Snapshots are taken once per activity creation, so onStop compares against the values
		// the screen opened with.
		refreshEnabled = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh), true);
		refreshMins = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_mins), 30);
		peakRefreshEnabled = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak), true);
		peakRefreshMins = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_mins), 20);
		peakDays = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_days), "");
		peakStartTime = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_start_time), (long) 0);
		peakEndTime = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_end_time), (long) 0);
		widgetStyle = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_widget_style), 0);
		showOnlineOnly = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_show_online_only), false);
		persistentCountNotification = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_persistent_online_count_notification), false);
		customCountNotification = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_persistent_online_count_custom_notification), false);
		showPopularGames = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_widget_show_popular_games), false);
	}

	@Override
	public void onStop() {
		super.onStop();

		// handle auto-refresh setting changes
		boolean refreshEnabledNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh), true);
		int refreshMinsNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_mins), 30);
		// Cases: enabled now but off before, rescheduled; enabled both times with a changed
		// interval, e.g. 30 to 15 minutes, rescheduled; enabled and unchanged, alarm left alone;
		// disabled now, cancelled whatever the old state was.
		if (refreshEnabledNew) {
			if (refreshEnabledNew != refreshEnabled) {
				// setting toggled from off to on
				AppUtils.cancelAlarm(getApplicationContext());
				AppUtils.scheduleNextAlarm(getApplicationContext());
			} else if (refreshMins != refreshMinsNew) {
				// setting changed the number of minutes
				AppUtils.cancelAlarm(getApplicationContext());
				AppUtils.scheduleNextAlarm(getApplicationContext());
			}
		} else {
			// setting toggled to off
			AppUtils.cancelAlarm(getApplicationContext());
		}

		// handle peak-refresh setting changes
		boolean peakRefreshEnabledNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak), true);
		// The notification and popular-games values are read here but used only in the widget
		// check further down.
		boolean persistentCountNotificationNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_persistent_online_count_notification), false);
		boolean customCountNotificationNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_persistent_online_count_custom_notification), false);
		int peakRefreshMinsNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_mins), 20);
		String peakDaysNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_days), "");
		long peakStartTimeNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_start_time), (long) 0);
		long peakEndTimeNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_end_time), (long) 0);
		boolean showPopularGamesNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_widget_show_popular_games), false);

		// Same case split as the regular refresh, except that any change to the interval, the day
		// list, the start time or the end time counts as a change; peakDays is compared by content
		// with equals.
		if (peakRefreshEnabledNew) {
			if (peakRefreshEnabledNew != peakRefreshEnabled) {
				// setting toggled from off to on
				AppUtils.cancelPeakAlarm(getApplicationContext());
				AppUtils.schedulePeakAlarm(getApplicationContext());
			} else if (peakRefreshMins != peakRefreshMinsNew || !peakDays.equals(peakDaysNew) || peakStartTime != peakStartTimeNew || peakEndTime != peakEndTimeNew) {
				// peak setting changed
				AppUtils.cancelPeakAlarm(getApplicationContext());
				AppUtils.schedulePeakAlarm(getApplicationContext());
			}
		} else {
			// setting toggled to off
			AppUtils.cancelPeakAlarm(getApplicationContext());
		}

		int widgetStyleNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_widget_style), 0);
		boolean showOnlineOnlyNew = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_show_online_only), false);

		// Widgets are redrawn only when one of these display settings changed; refresh changes are
		// handled by the alarms above instead.
		if (widgetStyle != widgetStyleNew
			|| showOnlineOnly != showOnlineOnlyNew
			|| persistentCountNotification != persistentCountNotificationNew
			|| customCountNotification != customCountNotificationNew
			|| showPopularGames != showPopularGamesNew) {

			AppUtils.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing animation replaces the default exit transition.
		overridePendingTransition(R.anim.animation_finish_enter, R.anim.animation_finish_leave);
	}

	public void requestLogPermission() {
		// Before Android M, storage permission is granted at install time, so no runtime request
		// is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		boolean logToFile = SharedPrefs.get(getApplicationContext(), getResources().getString(R.string.pref_debug_log), false);

		// A request is made only when file logging is switched on and write access is not yet
		// held; request code 3 links it to onRequestPermissionsResult.
		if (logToFile && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					3);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// An empty grantResults array, as when the request is interrupted, counts as a
			// refusal, so the stored debug-log flag is reset to false.
			case 3: {
				// turn file logging off again when write access was refused
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					SharedPrefs.put(getApplicationContext(), getResources().getString(R.string.pref_debug_log), false);
				}
				return;
			}
		}
	}
}
