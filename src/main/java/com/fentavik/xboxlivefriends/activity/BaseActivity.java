package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.fentavik.xboxlivefriends.AppUtils;

/**
 * Base of the app's main screens.
 */
public class BaseActivity extends Activity {

	/**
	 * Opens the system screen that grants drawing over other apps when AppUtils reports a
	 * permission missing; the silent re-authentication needs that overlay.
	 */
	public void checkAppPermissions() {
		// A null error means the overlay permission is held, so nothing opens.
		if (AppUtils.getOverlayPermissionError(this) != null) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			// This reuses XboxLiveSettingsActivity's request code, so any result handling keyed on
			// that code treats this return the same way.
			startActivityForResult(intent, XboxLiveSettingsActivity.REQUEST_CODE);
		}
	}
}
