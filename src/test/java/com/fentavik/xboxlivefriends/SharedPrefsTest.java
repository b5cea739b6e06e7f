/*
 * Checks under Robolectric that SharedPrefs.get turns a preference stored as text, as a
 * ListPreference stores it, into an int or a long that matches the default's type, and gives back
 * the default for a key that was never written.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

	/** A ListPreference stores "45" as a string; the refresh code reads it back as a number. */
	@Test
	public void listPreferenceStringReadsAsNumbers() {
		Context context = RuntimeEnvironment.getApplication();
		String key = context.getString(R.string.pref_refresh_mins);
		// commit writes at once rather than in the background, so the reads just below already see
		// "45".
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, "45").commit();

		assertEquals(45, SharedPrefs.get(context, key, 30));
		assertEquals(45L, SharedPrefs.get(context, key, 0L));
		// The key "missing" was never written, so the default 30 comes back unchanged.
		assertEquals(30, SharedPrefs.get(context, "missing", 30));
	}
}
