package com.JalroNex.speedDiabloLOL;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.superstickhero.heroported.R;

/**
 * The device and app facts that the requests carry, and the hand-over of a loaded cloud save to
 * the game. init must run first with any context of the app.
 */
public class BLHelper {
    /**
     * The file name and key under which downloadSucceed stores a loaded cloud save's settings.
     */
    public static final String PREFS = "BLHelper";
    public static final String KEY_DOWNLOAD_SETTINGS = "downloadSettings";

    /**
     * Holds the application context rather than an activity, so this static field keeps no screen
     * alive. Every getter here throws a NullPointerException until init has run.
     */
    private static Context sContext = null;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getDeviceID() {
        return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppKey() {
        return sContext.getString(R.string.app_key);
    }

    public static String getChannelCode() {
        return sContext.getString(R.string.channel_code);
    }

    public static String getVersion() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the app's own package is not found, the version is empty rather than an
            // exception, so requests still go out.
            return "";
        }
    }

    /** 1 while a network is connected, else 0. */
    public static int CheckNetWork() {
        ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? 1 : 0;
    }

    /** Keeps the settings of a loaded cloud save where the game reads them. */
    public static void downloadSucceed(String settings) {
        // commit writes synchronously, so the settings are on disk when this returns.
        sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DOWNLOAD_SETTINGS, settings).commit();
    }
}
