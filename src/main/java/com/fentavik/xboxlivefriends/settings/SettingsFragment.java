/*
 * Loads the preference screen from XML and attaches click handlers to the log items. These
 * handlers email the log, delete the log file and, from Android M on, ask the hosting
 * SetPreferenceActivity for storage permission when debug logging is tapped. The
 * shared-preferences listener is registered in onResume and removed again in onPause.
 */
package com.fentavik.xboxlivefriends.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.LogEmailer;
import com.fentavik.xboxlivefriends.R;

public class SettingsFragment extends PreferenceFragment {

	SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// findPreference returns null for a key absent from the XML, so each key looked up here
		// must exist in R.xml.preferences.
		findPreference(getString(R.string.pref_email_log)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new LogEmailer().send(getActivity());
				return true;
			}
		});

		findPreference(getString(R.string.pref_clear_log)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppUtils.deleteLogFile(getActivity());
				return true;
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The cast requires this fragment to be hosted by SetPreferenceActivity.
			findPreference(getString(R.string.pref_debug_log)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((SetPreferenceActivity)getActivity()).requestLogPermission();
					// Returning false leaves the click to the preference's normal handling instead
					// of consuming it.
					return false;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onPause();
	}
}
