package com.elvalia.ratelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The rating prompt's stored state and the store links it opens.
 */
public class AppirateUtils {

    static final String PREFS = "appirater";
    static final String KEY_NEVER_RATE = "dontshowagain";
    static final String KEY_USES = "launch_count";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * After this the rating prompt is never shown again.
     */
    public static void markNeverRate(Context context) {
        prefs(context).edit().putBoolean(KEY_NEVER_RATE, true).apply();
    }

    static boolean isNeverRate(Context context) {
        return prefs(context).getBoolean(KEY_NEVER_RATE, false);
    }

    /**
     * True when the app was installed from Amazon's store.
     */
    public static boolean getAmazonMarket(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.startsWith("com.amazon");
    }

    /**
     * Opens the Play Store page of the package; the web page when no store app is installed.
     */
    public static void openPlayStoreToRate(Activity activity, String appPackage) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }
}
