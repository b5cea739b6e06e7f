package com.fentavik.xboxlivefriends;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Sends the debug log that AppUtils.appendLog writes as an email attachment.
 */
public class LogEmailer {

	public void send(Activity activity) {
		// The same folder and file that appendLog writes to
		String logsFolder = activity.getPackageName().contains("lite") ? "XboxLiveFriendsWidgetLite" : "XboxLiveFriendsWidget";
		// Lite and full builds keep their logs in separate folders on external storage, and the
		// package name alone picks which one.
		File log = new File(new File(Environment.getExternalStorageDirectory(), logsFolder), "logfile.txt");

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " debug log");
		// The file is attached by its path even when appendLog has not yet written it.
		email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
		// The chooser lets the user pick the mail app each time.
		activity.startActivity(Intent.createChooser(email, "Email the log"));
	}
}
