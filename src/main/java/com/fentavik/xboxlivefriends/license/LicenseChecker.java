/*
 * Runs a license check as soon as it is constructed, records each allow or refusal in shared
 * preferences, and on any result other than a grant shows a blocking dialog that offers a retry or
 * closes the activity. The constructor builds one of two checker objects depending on the platform
 * level, then calls checkLicense, which may show a progress dialog and hands the inner callback to
 * whichever checker was built. Callback results reach the screen only through showResult, which
 * posts its dialog work to a Handler bound to the thread that ran the constructor.
 */
package com.fentavik.xboxlivefriends.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.f;
import com.google.android.vending.licensing.m;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;

public class LicenseChecker {

    private LicenseCheckerCallback callback;
    /**
     * The constructor sets only one of licenseChecker and legacyChecker, and checkLicense picks
     * between them by testing licenseChecker for null.
     */
    private d licenseChecker;
    private f legacyChecker;
    private Handler handler;

    // Placeholder salt; replace with your own random bytes.
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Created only when showProgress is true and null otherwise, which is why showResult guards
     * dismiss with the same flag.
     */
    private ProgressDialog progressDialog = null;
    private Context context;
    private Activity activity;
    private boolean showProgress;

    public LicenseChecker(Context context, boolean showProgress, Activity activity) {
        this.context = context;
        this.showProgress = showProgress;
        this.activity = activity;

        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one, such as the main thread, or this line throws.
        handler = new Handler();

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        callback = new LicenseCallback();
        // Construct the LicenseChecker with a policy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            licenseChecker = new d(context,
                    new m(context, new AESObfuscator(salt,
                            context.getPackageName(), deviceId)),
                    "YOUR_BASE64_PUBLIC_KEY");
        } else {
            legacyChecker = new f(context, new m(context, new AESObfuscator(salt,
                    context.getPackageName(), deviceId)),
                    "YOUR_BASE64_PUBLIC_KEY");
        }

        // Constructing the object starts a check at once, together with the progress dialog when
        // showProgress is set.
        checkLicense();
    }

    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            AppUtils.appendLog(context, "Allow "+reason);

            // Every grant writes true plus a timestamp in epoch milliseconds under keys taken from
            // the string resources.
            SharedPrefs.put(context,context.getResources().getString(R.string.pref_licence_valid),true);
            SharedPrefs.put(context,context.getResources().getString(R.string.pref_licence_valid_timestamp),System.currentTimeMillis());
            showResult("ALLOW");
        }

        @Override
        public void dontAllow(int reason) {
            AppUtils.appendLog(context, "dontAllow "+reason);

            // A refusal overwrites any earlier grant with false and a fresh timestamp, so the
            // stored values track the latest allow or refusal.
            SharedPrefs.put(context,context.getResources().getString(R.string.pref_licence_valid),false);
            SharedPrefs.put(context,context.getResources().getString(R.string.pref_licence_valid_timestamp),System.currentTimeMillis());
            showResult("DONT ALLOW");
            handleRetry(reason == 291);

        }

        @Override
        public void applicationError(int errorCode) {
            AppUtils.appendLog(context, "applicationError "+errorCode);
            // Unlike allow and dontAllow, an error writes no preferences and does nothing at all
            // once the activity is finishing.
            if (activity != null && activity.isFinishing()) {
                return;
            }

            // The resulting string is never ALLOW, so showResult treats every application error
            // like a refusal and shows the retry dialog.
            String result = String.format("ERROR", errorCode);
            showResult(result);
        }
    }

    private void checkLicense() {
        if (showProgress) {
            // Each retry from the dialog calls checkLicense again, so a new indeterminate dialog
            // appears on every attempt.
            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.licenseCheck), context.getResources().getString(R.string.pleaseWait), true);
        }

        if (licenseChecker != null) {
            licenseChecker.a(callback);
        } else {
            legacyChecker.a(callback);
        }

    }

    private void showResult(final String result) {
        handler.post(new Runnable() {
            public void run() {
                // When the activity is finishing, all UI is skipped, and the progress dialog is
                // also left undismissed.
                if (activity != null && activity.isFinishing()) {
                    return;
                }

                if (showProgress) {
                    progressDialog.dismiss();
                }

                // Only ALLOW, compared without regard to case, skips the dialog, while DONT ALLOW
                // and ERROR both reach it.
                if (!result.equalsIgnoreCase("ALLOW")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Because the dialog is not cancelable, back cannot close it, and the user has
                    // to choose retry or close.
                    builder.setCancelable(false);
                    builder.setTitle(context.getResources().getString(R.string.licenseCheck));
                    builder.setMessage(context.getResources().getString(R.string.licenseCheckInvalid));
                    builder.setInverseBackgroundForced(true);
                    builder.setPositiveButton(context.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry reruns the whole check, including a fresh progress dialog when
                            // showProgress is set.
                            checkLicense();
                        }
                    });
                    builder.setNegativeButton(context.getResources().getString(R.string.closeApp), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // With no activity, closing only dismisses the dialog and the app
                            // keeps running.
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    private void handleRetry(boolean connectError) {
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }
}
