/*
 * Static helpers that the rest of the app calls, with no instance state apart from a shared lock
 * and a date format. They read the primary and logged-in account values from SharedPrefs, map the
 * device locale to a supported market code, do colour and screen-size math, run simple view fade
 * animations and write an optional debug log file on external storage. The regular and peak
 * refresh alarms are scheduled and cancelled through AlarmManager, with their times computed from
 * the refresh preferences, and the refresh services are started with intents whose extras mark a
 * refresh as manual, peak or for a single gamertag. Before a refresh, callers can ask whether the
 * network allows it and whether a refresh service is already running. Other helpers start licence
 * checks, keep a per-install random key in SharedPrefs for decrypting stored values, and broadcast
 * progress and widget-update intents.
 */
package com.fentavik.xboxlivefriends;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import com.fentavik.xboxlivefriends.license.LicenseChecker;
import com.fentavik.xboxlivefriends.progress.ProgressInfo;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.receivers.AlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.receivers.PeakAlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.PrimaryRefreshService;
import com.fentavik.xboxlivefriends.services.UpdateAuthenticationKeyService;
import com.fentavik.xboxlivefriends.services.XboxLiveStatusRefreshService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AppUtils {
    private static Object lock = new Object(); //Lock object to use for private key retrieval

    /**
     * Used only to show alarm times in log messages; the pattern prints a zero-padded five-digit
     * year, the full month name, the era and a 12-hour clock with an AM/PM marker.
     */
    private static final SimpleDateFormat alarmTimeFormat = new SimpleDateFormat("yyyyy.MMMMM.dd GGG hh:mm aaa");

    /**
     * Market codes that normalizeLocale accepts as they are, compared ignoring case; any other
     * language-country pair is mapped to es-ES or en-US there, so adding a code to this list lets
     * it pass through unchanged.
     */
    private static String[] supportedLocales = new String[] { "es-AR",
            "en-AU",
            "de-AT",
            "nl-BE",
            "fr-BE",
            "br-BR",
            "pt-br",
            "en-CA",
            "fr-CA",
            "es-CL",
            "es-CO",
            "cs-CZ",
            "da-DA",
            "fi-FI",
            "fr-FR",
            "de-DE",
            "el-GR",
            "zh-HK",
            "en-HK",
            "hu-HU",
            "en-ID",
            "he-IL",
            "it-IT",
            "ja-JP",
            "ko-KR",
            "es-MX",
            "nl-NL",
            "en-NZ",
            "nb-NO",
            "pl-PL",
            "ru-RU",
            "en-SA",
            "en-SG",
            "sk-SK",
            "en-ZA",
            "es-ES",
            "sv-SE",
            "de-CH",
            "fr-CH",
            "zh-TW",
            "tr-TR",
            "en-UA",
            "en-GB",
            "en-US"
    };

    /**
     * Gets the user's primary gamertag from shared preferences
     */
    public static String getPrimaryGamertag(Context context, boolean allowLoggedInGamertag) {
        String primaryGamertag;
        String systemPrimaryGamertagKey = "systemPrimaryGamertag";
        // An empty stored value counts as missing, so the logged-in gamertag is used only when no
        // primary one is set and the caller allows it.
        primaryGamertag = SharedPrefs.get(context, systemPrimaryGamertagKey, "");

        if (TextUtils.isEmpty(primaryGamertag) && allowLoggedInGamertag){
            primaryGamertag = SharedPrefs.get(context, "systemXboxLiveLoggedInGamertag", "");
        }

        // An empty result becomes null, so callers test for null rather than for an empty string.
        return TextUtils.isEmpty(primaryGamertag) ? null : primaryGamertag;
    }

    /**
     * Gets the user's primary xuid from shared preferences
     */
    public static String getPrimaryXuid(Context context, boolean allowLoggedInXuid) {
        String primaryXuid;
        String systemPrimaryXUIDKey = "systemPrimaryXuid";
        // Same fallback as getPrimaryGamertag: the logged-in xuid is read only when no primary
        // xuid is stored and the flag allows it, and an empty result becomes null.
        primaryXuid = SharedPrefs.get(context, systemPrimaryXUIDKey, "");

        if (TextUtils.isEmpty(primaryXuid) && allowLoggedInXuid){
            primaryXuid = SharedPrefs.get(context, "systemXboxLiveLoggedInXuid", "");
        }

        return TextUtils.isEmpty(primaryXuid) ? null : primaryXuid;
    }

    /**
     * Gets the gamertag of the current logged in user from shared preferences
     * @param context the context to use
     * @return the logged in gamertag
     */
    public static String getLoggedInGamertag(Context context) {
        String loggedInGamertag;
        // Unlike the two getters above, this returns an empty string rather than null when no
        // gamertag is stored.
        loggedInGamertag = SharedPrefs.get(context, "systemXboxLiveLoggedInGamertag", "");

        return loggedInGamertag;
    }

    /**
     * Moves each RGB channel toward 255 by the fraction and keeps alpha: channel c becomes (c /
     * 255 * (1 - fraction) + fraction) * 255, truncated. For c = 100 and fraction 0.5 that is
     * (0.196 + 0.5) * 255 = 177.5, which gives 177; a fraction of 0 keeps the colour and 1 gives
     * white.
     */
    public static int lightenColor(int color, float fraction) {
        int red = (int) ((Color.red(color) * (1.0f - fraction) / 255.0f + fraction) * 255.0f);
        int green = (int) ((Color.green(color) * (1.0f - fraction) / 255.0f + fraction) * 255.0f);
        int blue = (int) ((Color.blue(color) * (1.0f - fraction) / 255.0f + fraction) * 255.0f);
        return Color.argb(Color.alpha(color),red, green, blue);
    }

    /**
     * Moves each RGB channel toward 0 by the given fraction and keeps alpha: channel c becomes
     * c * (1 - fraction), truncated. A fraction of 0 leaves the color unchanged and 1 gives black.
     */
    public static int darkenColor(int color, float fraction) {
        int red = (int) (Color.red(color) * (1.0f - fraction));
        int green = (int) (Color.green(color) * (1.0f - fraction));
        int blue = (int) (Color.blue(color) * (1.0f - fraction));
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * The code carries no client id for the sign-in page, so this is empty.
     */
    public static String getClientId() {
        return "";
    }

    @SuppressLint("NewApi")
    public static boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isPowerSaveMode = false;
        // Below Lollipop the power manager is not queried and the result stays false; the lint
        // suppression covers the newer call behind this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPowerSaveMode = pm.isPowerSaveMode();
        }
        return isPowerSaveMode;
    }

    /**
     * Decided only by whether the package name contains "lite"; any failure while reading it
     * counts as the full version, and in checkLicence that means the licence check runs.
     */
    public static boolean isLiteVersion(Context context) {
        try{
            return context.getPackageName().contains("lite");
        } catch (Exception e){
            return false;
        }
    }

    public static String getLocaleCode(){
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language == ""){
            language = "en";
        }
        if (country == ""){
            country = "US";
        }

        // The pair, such as fr-CA, is passed through normalizeLocale, so the result matches one of
        // the supported codes when case is ignored.
        String xboxLocale = language + "-" + country;
        return normalizeLocale(xboxLocale);
    }

    /**
     * A match keeps the caller's casing, so en-gb comes back as en-gb. es-US is not listed and
     * becomes es-ES, and any other unlisted code, such as fr-LU, becomes en-US.
     */
    public static String normalizeLocale(String locale) {
        boolean isFound = false;
        for (int i=0;i<supportedLocales.length;i++){
            if (supportedLocales[i].equalsIgnoreCase(locale)){
                isFound = true;
                break;
            }
        }

        if (!isFound){
            if (locale.equalsIgnoreCase("es-US")){
                locale = "es-ES";
            } else {
                locale = "en-US";
            }
        }
        return locale;
    }

    /**
     * Reads a declared int field of the given class by name through reflection. It returns -1 when
     * the field is missing, is not an int or cannot be read, so -1 cannot be told apart from a
     * field whose value really is -1. getDeclaredField does not find inherited fields, and for a
     * static field getInt ignores its object argument.
     */
    public static int getStaticIntField(String name, Class<?> clazz) {
        int resId = -1;
        try {
            Field field = clazz.getDeclaredField(name);
            resId = field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Deletes the log file
     * @param context the context to use to get the app name
     */
    public static void deleteLogFile(Context context){
        // The folder name comes from the same lite-package test that appendLog uses, so both
        // methods work on the same file under external storage.
        String logsFolder = "XboxLiveFriendsWidget";
        try{
            PackageManager m = context.getPackageManager();
            String s = context.getPackageName();
            if (s.contains("lite")){
                logsFolder = "XboxLiveFriendsWidgetLite";
            }
        } catch (Exception e){

        }

        // Make sure the folder exists
        File mediaStorage = new File(Environment.getExternalStorageDirectory(), logsFolder);
        // mkdirs only makes sure the folder exists; File.delete on a file that is not there
        // returns false and throws nothing.
        mediaStorage.mkdirs();

        File log = new File(new File(Environment.getExternalStorageDirectory(), logsFolder), "logfile.txt");
        log.delete();
    }

    public static void appendLog(Context context, String text) {
        // Every message reaches logcat, even when the file write below is skipped because the
        // context is null, the debug-log preference is off or the storage permission is missing.
        Log.d("appendLog", text);

        if (context == null) {
            return;
        }

        // The debug-log preference defaults to false, so nothing is written to the file until the
        // user turns it on.
        if ((!SharedPrefs.get(context, context.getResources().getString(R.string.pref_debug_log), false))) {
            return;
        }

        //Writing the log file needs the storage permission
        String storagePermissionError = getStoragePermissionError(context);
        if (storagePermissionError != null){
            return;
        }

        String logsFolder = "XboxLiveFriendsWidget";
        try{
            PackageManager m = context.getPackageManager();
            String s = context.getPackageName();
            if (s.contains("lite")){
                logsFolder = "XboxLiveFriendsWidgetLite";
            }
        } catch (Exception e){

        }

        // Make sure the folder exists
        File mediaStorage = new File(Environment.getExternalStorageDirectory(), logsFolder);
        mediaStorage.mkdirs();

        File logfile = new File(new File(Environment.getExternalStorageDirectory(), logsFolder),"logfile.txt");
        // A failed createNewFile is only printed; the FileWriter below then tries to create the
        // file again, and its IOException is caught as well.
        if (!logfile.exists()) {
            try{
                logfile.createNewFile();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        try {
            Date date = new Date();
            // Each entry is one line: the current time in the device's locale format, a colon,
            // then the text.
            String textToWrite = date.toLocaleString() + ":" + text;

            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true));
            buf.append(textToWrite);
            buf.newLine();
            buf.flush();
            buf.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so messages passed here, such as the ones from canRefreshOnConnection, are
     * dropped rather than logged.
     */
    public static void logStub(Context context, String text) {}

    public static void scheduleNextAlarm(Context context) {
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //Get the next refresh time
        long refreshTime   = getNextRefreshTime(context);
        // getNextRefreshTime returns -1 when automatic refresh is off; then no alarm is set, and
        // an alarm that is already pending is left in place.
        if (refreshTime > 0){
            // Request code 101 with an intent for AlarmBroadcastReceiver identifies this alarm,
            // and cancelAlarm builds the same pair. AlarmManager.set replaces an earlier alarm
            // with an equal PendingIntent, so only one regular alarm is pending at a time.
            int requestCode = 101;

            Intent intentToFire = new Intent(context, AlarmBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intentToFire, 0);

            String msg = new Date().toLocaleString() + " Next alarm set for " + alarmTimeFormat.format(refreshTime);
            AppUtils.appendLog(context, msg);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            mgr.set(AlarmManager.RTC_WAKEUP, refreshTime, pendingIntent);
        }
    }

    public static void schedulePeakAlarm(Context context){
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //Get the peak time
        long peakTime  = getNextPeakTime(context);

        if (peakTime > 0){
            Intent intentToFire = new Intent(context, PeakAlarmBroadcastReceiver.class);
            intentToFire.putExtra("intent_peak", true);
            // Request code 102 keeps this alarm apart from the regular one. Extras take no part in
            // PendingIntent matching, so cancelPeakAlarm finds this alarm without adding
            // intent_peak.
            int requestCode = 102;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intentToFire, 0);
            String msg = new Date().toLocaleString() + " Next peak alarm set for " + alarmTimeFormat.format(peakTime);
            AppUtils.appendLog(context, msg);
            mgr.set(AlarmManager.RTC_WAKEUP, peakTime, pendingIntent);
        }
    }

    public static void cancelAlarm(Context context){
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Must use the same request code and receiver class as scheduleNextAlarm, or the cancel
        // will not match the pending alarm.
        int requestCode = 101;

        Intent intentToFire = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intentToFire, 0);

        mgr.cancel(pendingIntent);
    }

    public static void cancelPeakAlarm(Context context){
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intentToFire = new Intent(context, PeakAlarmBroadcastReceiver.class);
        int requestCode = 102;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intentToFire, 0);
        mgr.cancel(pendingIntent);
    }

    // Create an intent to start the XboxLiveStatusRefreshService and initiate a refresh
    public static void startXboxLiveStatusRefresh(Context context, boolean manual, boolean peakRefresh, String singleGamertag){
        // Stores the start time under the key that isRefreshServiceRunning reads, before the
        // service is started.
        SharedPrefs.put(context, "xboxLiveStatusActivityRunningTimestamp", System.currentTimeMillis());

        Intent defineIntent = new Intent(context, XboxLiveStatusRefreshService.class);
        defineIntent.putExtra("INTENT_REFRESH_MANUAL", manual);
        defineIntent.putExtra("INTENT_REFRESH_PEAK", peakRefresh);
        defineIntent.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamertag);

        context.startService(defineIntent);
    }

    // Create an intent to start the PrimaryRefreshService and initiate a refresh
    public static void startPrimaryRefresh(Context context, boolean manual, boolean peakRefresh, String singleGamertag){
        //Launch the refresh service to retreive all data
        Intent defineIntent = new Intent(context, PrimaryRefreshService.class);
        // Unlike startXboxLiveStatusRefresh, this also sets INTENT_REFRESH_ALL and does not store
        // the running timestamp.
        defineIntent.putExtra("INTENT_REFRESH_ALL", true);
        defineIntent.putExtra("INTENT_REFRESH_MANUAL", manual);
        defineIntent.putExtra("INTENT_REFRESH_PEAK", peakRefresh);
        defineIntent.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamertag);
        context.startService(defineIntent);
    }

    /**
     *
     * @param context the context to use to access shared preferences
     * @return -1 if automatic refresh is off or else the next refresh time in millis
     */
    public static long getNextRefreshTime(Context context) {
        long refreshTime = -1;
        boolean autoRefreshEnabled = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh), true);
        if (autoRefreshEnabled) {
            // Refresh defaults to on and the interval to 60 minutes, so with no saved settings the
            // next time is one hour from now; with 15 stored it is now plus 15 minutes.
            int refreshMins = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_mins), 60);
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.MINUTE, refreshMins);
            refreshTime = c.getTimeInMillis();
        }

        return refreshTime;
    }

    /**
     *
     * @param context the context to use to access shared preferences
     * @return the time of the next peak refresh, will be -1 if refresh is off
     */
    public static long getNextPeakTime(Context context) {
        long result = -1;
        // Peak refresh defaults to off and the day list to empty, and in that case the method
        // returns -1 without searching.
        boolean autoRefreshPeakEnabled = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_peak), false);
        int peakRefreshMins = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_peak_mins), 30);  // 30m default
        String peakRefreshDays = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_peak_days), "");
        // Start and end are stored as full timestamps, but only their time of day is used, because
        // dc and dcEnd below are moved onto today's date.
        long peakRefreshStart = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_peak_start_time), 0L);
        long peakRefreshEnd = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_peak_end_time), 0L);

        Log.d("Peak Date", autoRefreshPeakEnabled + "/" + peakRefreshDays);
        if (autoRefreshPeakEnabled && peakRefreshDays != "") {
            Log.d("Peak Date", peakRefreshDays);
            // Peak refresh is enabled and days chosen, need to find nearest allowed time
            Date instant = new Date(System.currentTimeMillis());
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(instant.getTime());

            final Calendar dc = Calendar.getInstance();
            dc.setTimeInMillis(peakRefreshStart);
            // Calendar.set with year, month and day keeps the stored hour, minute and second, so
            // dc becomes today at the peak start time and dcEnd today at the end time.
            dc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            final Calendar dcEnd = Calendar.getInstance();
            dcEnd.setTimeInMillis(peakRefreshEnd);
            dcEnd.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // Day names are formatted with Locale.UK and upper-cased, such as MON, so the stored
            // list is matched in English whatever the device locale; indexOf only needs the
            // abbreviation to appear somewhere in the list.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.UK);
            int found = 0;
            searchDays:
            while (true) {
                // Checks up to eight days in a row starting today; c keeps the current time of day
                // as it moves forward, and if no listed day turns up the method returns -1.
                for (int i = 0; i <= 7; i++) {
                    if (peakRefreshDays.indexOf(sdf.format(c.getTime()).toUpperCase()) >= 0) {
                        // We found a matching date
                        Log.d("Peak date", "found matching date " + c.toString());
                        SimpleDateFormat daySdf = new SimpleDateFormat("yyyyMMdd");
                        // Times are compared only when the matching day is today; on a later day
                        // the current time of day does not matter.
                        if (daySdf.format(c.getTime()).equalsIgnoreCase(daySdf.format(instant.getTime()))) {
                            Log.d("Peak date", "date matches todays date");
                            // A time equal to the end of the window still counts as inside it.
                            if (c.getTimeInMillis() <= dcEnd.getTimeInMillis()) {
                                Log.d("Peak date", "end time not passed");
                                // Inside today's window the next peak alarm is now plus the peak
                                // interval, which defaults to 30 minutes; before the window opens
                                // it is today's start time.
                                if (c.getTimeInMillis() >= dc.getTimeInMillis()) {
                                    // This is a match and we can return it (todays date and time in range)
                                    c.add(Calendar.MINUTE, peakRefreshMins);
                                    result = c.getTimeInMillis();
                                    return result;
                                }
                                // This is today but the start time has not been reached yet
                                result = dc.getTimeInMillis();
                                return result;
                            } else {
                                // Current days end time has passed, need to continue to next day
                                Log.d("Peak date", "end time passed, add day");
                                // Set to the next day
                                c.add(Calendar.DATE, 1);  // number of days to add
                                // Once today's end time has passed, c moves to tomorrow and the
                                // scan starts again; the next listed day then takes the branch
                                // below.
                                found++;
                                if (found > 7) {
                                    return -1;
                                }
                                // Start the day search over from the next day
                                continue searchDays;
                            }
                        } else {
                            // A later listed day returns the peak start time on that date.
                            // Example: days MON and WED, window 18:00 to 22:00, now Monday 23:00;
                            // Monday matches but its window has ended, Tuesday is skipped, and
                            // Wednesday at 18:00 is returned.
                            dc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                            Log.d("Peak date", "doesnt match current day, setting peak " + alarmTimeFormat.format(dc.getTime()));
                            result = dc.getTimeInMillis();
                            return result;
                        }

                    } else {
                        Log.d("Peak date", "trying to matching date " + sdf.format(c.getTime()));
                        // Not mathing try next date
                        c.add(Calendar.DATE, 1);  // number of days to add
                    }
                }
                result = -1;
                return result;
            }
        }

        return result;
    }

    /**
     *
     * @param context the context to use to access shared preferences
     * @return true if we can do an XboxLiveStatus refresh, false otherwise
     */
    public static boolean canRefreshOnConnection(Context context, boolean isManual) {
        // A null context skips every check and allows the refresh.
        boolean result = true;

        // Check network access
        if (context != null) {
            if (NetworkState.getState(context) == NetworkState.NONE) {
                if (!isManual){
                    // Only an automatic refresh clears the refresh-complete flag when there is no
                    // connection; a manual refresh leaves it as it is.
                    SharedPrefs.put(context, "systemPrefRefreshComplete", false);
                }

                AppUtils.logStub(context, "No valid data connection");
                result =  false;
            } else {
                boolean useWifiOnly = SharedPrefs.get(context, context.getResources().getString(R.string.pref_refresh_wifi_only), false);
                // The Wi-Fi-only preference blocks only automatic refreshes, so a manual refresh
                // on mobile data still goes ahead.
                if (!isManual && useWifiOnly && NetworkState.getState(context) != NetworkState.WIFI) {
                    AppUtils.logStub(context, "No valid data connection");
                    result = false;
                }
            }
        }
        return result;
    }

    public static boolean isRefreshServiceRunning(Context context){
        long lastPing = SharedPrefs.get(context, "xboxLiveStatusActivityRunningTimestamp", 0L);

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The status refresh service counts as busy as soon as it is listed. The key-update and
        // primary services also need their static running flags set; a primary service listed with
        // its flag false is only logged, and the scan goes on.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (XboxLiveStatusRefreshService.class.getName().equals(service.service.getClassName())) {
                AppUtils.appendLog(context, "XboxLiveStatusRefreshService is running");
                return true;
            }

            if (UpdateAuthenticationKeyService.class.getName().equals(service.service.getClassName())) {
                if (UpdateAuthenticationKeyService.isRunning) {
                    AppUtils.appendLog(context, "UpdateAuthenticationKeyService is running");
                    return true;
                }
            }

            if (PrimaryRefreshService.class.getName().equals(service.service.getClassName())) {
                if (PrimaryRefreshService.refreshRunning) {
                    AppUtils.appendLog(context, "PrimaryRefreshService is running");
                    return true;
                } else {
                    AppUtils.appendLog(context, "PrimaryRefreshService is running but flag is false");
                }
            }
        }

        return false;
    }

    public static boolean isPrimaryRefreshRunning(Context context){

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Same test as the primary branch of isRefreshServiceRunning, without logging: the service
        // must be listed and its refreshRunning flag set.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PrimaryRefreshService.class.getName().equals(service.service.getClassName())) {
                if (PrimaryRefreshService.refreshRunning) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void fadeInGroup(final ViewGroup g) {
        // The view is made visible before the animation is attached; the 500 ms fade runs from
        // fully transparent to opaque and slows toward the end.
        g.setVisibility(View.VISIBLE);

        // Fade view in
        Animation an = new AlphaAnimation(0.0f, 1.0f);
        an.setInterpolator(new DecelerateInterpolator());
        an.setDuration(500);

        // Fade-out animation, not added to the set
        Animation an2 = new AlphaAnimation(1.0f, 0.0f);
        an2.setInterpolator(new AccelerateInterpolator());
        an2.setDuration(1000);

        AnimationSet as = new AnimationSet(false);
        as.addAnimation(an);

        as.setRepeatCount(1);
        g.setAnimation(as);

        as.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });
    }

    public static void fadeInView(final View g) {
        // Same fade-in as fadeInGroup, applied to any single View.
        g.setVisibility(View.VISIBLE);

        // Fade view in
        Animation an = new AlphaAnimation(0.0f, 1.0f);
        an.setInterpolator(new DecelerateInterpolator());
        an.setDuration(500);

        // Fade-out animation, not added to the set
        Animation an2 = new AlphaAnimation(1.0f, 0.0f);
        an2.setInterpolator(new AccelerateInterpolator());
        an2.setDuration(1000);

        AnimationSet as = new AnimationSet(false);
        as.addAnimation(an);

        as.setRepeatCount(1);
        g.setAnimation(as);

        as.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });
    }

    public static void fadeOutGroup(final ViewGroup g) {
        // Visibility becomes INVISIBLE before the 1000 ms fade is attached, so the group keeps its
        // layout space; the fade starts opaque and speeds up toward transparent.
        g.setVisibility(View.INVISIBLE);
        // Fade view out
        Animation an2 = new AlphaAnimation(1.0f, 0.0f);
        an2.setInterpolator(new AccelerateInterpolator());
        an2.setDuration(1000);

        AnimationSet as = new AnimationSet(false);
        as.addAnimation(an2);

        as.setRepeatCount(1);

        g.setAnimation(as);
        as.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                // Frees the group's cached drawing once the fade has finished.
                g.destroyDrawingCache();
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetId) {
        AppUtils.appendLog(context, "Utilities.UpdateWidget");
        Intent intent = new Intent(context, FriendsWidgetProvider.class);
        intent.setAction("com.fentavik.xboxlivefriends.WIDGET_UPDATE");

        // The manager comes from AppWidgetManager.getInstance and the ids are looked up for
        // FriendsWidgetProvider, so every placed widget of that provider gets the WIDGET_UPDATE
        // broadcast.
        appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, FriendsWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);

        // The broadcast has already been sent even when the id lookup returned null; this check
        // only changes what is logged.
        if (ids != null) {
            AppUtils.appendLog(context, "Utilities.UpdateWidget Broadcast to " + ids.length);
        } else {
            AppUtils.appendLog(context, "Utilities.UpdateWidget - widget ids are null");
        }
    }

    /**
     * Performs a licence check when network access is available and this is not the lite version. The check is
     * started if the licence is not valid or was not validated in the last 30 days, otherwise the method does nothing.
     * @param context the context to use
     * @param activity if non null, progress will show on the first licence check, otherwise it won't show.
     */
    public static void checkLicence(Context context, Activity activity) {
        if (NetworkState.getState(context) != NetworkState.NONE) {

            boolean isLiteVersion = isLiteVersion(context);

            // Only the full version needs a licence check
            boolean doSecurityCheck = false;
            if (!isLiteVersion) {
                doSecurityCheck = true;
            }

            if (doSecurityCheck){
                boolean hasLicense = SharedPrefs.get(context, context.getResources().getString(R.string.pref_licence_valid), false);
                long lastSuccessfulCheckTimestamp = SharedPrefs.get(context, context.getResources().getString(R.string.pref_licence_valid_timestamp), 0L);
                long checkTimeDifference = System.currentTimeMillis() - lastSuccessfulCheckTimestamp;
                // toDays truncates, so a last check 30 days and 23 hours ago still counts as 30
                // and is skipped, while 31 days starts a new check; a stored timestamp of 0 gives
                // a very large difference.
                long checkDifferenceInDays = TimeUnit.MILLISECONDS.toDays(checkTimeDifference);

                //Show progress on Activity is passed in, only for the first check
                boolean showProgress = false;
                if ((!hasLicense || lastSuccessfulCheckTimestamp == 0) && activity != null){
                    showProgress = true;
                }

                if (!hasLicense || checkDifferenceInDays > 30) {   // check once every 30 days
                    // Creating the LicenseChecker is what starts the check; the instance is not
                    // kept here.
                    new LicenseChecker(context, showProgress, activity);
                }
            }
        }
    }

    public static String getPrivateKey(Context context) {
        // Holding the static lock makes read, generate and store one step, so two threads calling
        // at once cannot each create and save a different key; after the first store the saved key
        // is returned unchanged.
        synchronized (lock) {
            String pkey = null;
            pkey = SharedPrefs.get(context, "privateKey", "");
            if (TextUtils.isEmpty(pkey)) {
                pkey = generateRandomKey();
                SharedPrefs.put(context, "privateKey", pkey);
            }
            return pkey;
        }
    }

    protected static String generateRandomKey() {
        try {
            SecureRandom sr = new SecureRandom();
            // Makes a 128-bit AES key and encodes it with Base64.DEFAULT, which ends the string
            // with a newline; if the key generator cannot be created or used, a random UUID string
            // is returned instead.
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(128, sr);
            SecretKey sk = kg.generateKey();
            byte[] encoded = null;
            String value = "";

            if (sk != null) {
                encoded = sk.getEncoded();
                value = Base64.encodeToString(encoded, Base64.DEFAULT);
            }
            return value;
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    public static String transformWithPrivateKey(Context context, String value) {
        String result = null;
        try {
            String privateKey = getPrivateKey(context);
            // Decrypts the value with AesCrypto using the per-install key from getPrivateKey; any
            // exception is printed and null is returned.
            result = AesCrypto.decrypt(privateKey, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void broadcastProgress(Context context, ProgressInfo.ProgressType type, String titleSuffix, String msg, int progress, int max, boolean cancelable){
        System.err.println("BroadcastProgress " + type.toString() + "-" + titleSuffix + "-" + msg + "-" + progress + "-" + max);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fentavik.xboxlivefriends.PROGRESS");

        ProgressInfo progressInfo = new ProgressInfo();
        // The title is type.name() with titleSuffix appended directly, with no separator added.
        progressInfo.setTitle(type.name() + titleSuffix);
        progressInfo.setMessage(msg);
        progressInfo.setType(type);
        progressInfo.setCancelable(cancelable);
        progressInfo.setProgress(progress);
        progressInfo.setMax(max);
        // A receiver for the PROGRESS action must read the ProgressInfo under the ProgressVO key;
        // passing the object to putExtra requires ProgressInfo to be Parcelable or Serializable.
        broadcastIntent.putExtra("ProgressVO", progressInfo);
        context.sendBroadcast(broadcastIntent);
    }

    public static Map<String, String> parseQueryString(String url) {
        // Splits on & without URL-decoding; for page?code=abc&state=1=2&flag the result is
        // code=abc, state=1=2 and flag with an empty value.
        String[] params = url.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            // A parameter without "=" has an empty value; a value keeps any "=" it holds.
            String[] pair = param.split("=", 2);
            String name = pair[0];
            String value = pair.length > 1 ? pair[1] : "";

            // Only the first parameter normally carries the text before ?; keeping the part after
            // the first ? turns page?code into code.
            if (name.split("\\?").length > 1){
                name = name.split("\\?")[1];
            }
            // A repeated name keeps its last value.
            map.put(name, value);
        }
        return map;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounds dp times density, so 16 dp at density 2.75 gives 44 px.
        int px = Math.round(dp * (displayMetrics.density));
        return px;
    }

    public static float getScreenWidthDp(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = context.getResources().getDisplayMetrics().density;
        // Divides the default display's pixel width by the resource density; 1080 px at density
        // 2.625 gives about 411.4 dp.
        float dpWidth = outMetrics.widthPixels / density;
        return dpWidth;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getOverlayPermissionError(Context context) {
        // Below Android M the checks are skipped and null is returned. On M and later the first
        // missing item is reported in the order overlay, internet, network state, and null means
        // all three are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                return "Overlay permission required";
            }

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
                return "Internet permission required";
            }

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED){
                return "Access network state permission required";
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getStoragePermissionError(Context context) {
        // appendLog skips the file write whenever this returns a message; below Android M it
        // returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                return "Write external storage permission required";
            }
        }
        return null;
    }
}
