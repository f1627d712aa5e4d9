/*
 * Stand-in for the discreetapprate library, which no reachable registry serves: only the members
 * this app calls. Each checkAndShow counts a launch; once the launch count, the time since the
 * install and the interval since the last prompt are reached, a small bar at the bottom of the
 * activity asks for a rating: a tap opens the store page, the close button hides it.
 */
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRate {

    static final String PREFS = "discreetapprate";
    static final String KEY_COUNT = "count";
    static final String KEY_SHOWN = "shown";
    static final String KEY_LAST_SHOWN = "last_shown";

    private final Activity activity;
    private int initialLaunchCount = 5;
    private long minInterval;
    private long installedSince;
    private AppRateTheme theme = AppRateTheme.YELLOW;

    private AppRate(Activity activity) {
        this.activity = activity;
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    public AppRate initialLaunchCount(int count) {
        initialLaunchCount = count;
        return this;
    }

    public AppRate minInterval(long millis) {
        minInterval = millis;
        return this;
    }

    /**
     * The policy is ignored here, so the launch threshold in checkAndShow always grows the way
     * INCREMENTAL does, while the real library changes its retry schedule by policy.
     */
    public AppRate retryPolicy(RetryPolicy policy) {
        return this;
    }

    public AppRate theme(AppRateTheme theme) {
        this.theme = theme;
        return this;
    }

    public AppRate installedSince(long millis) {
        installedSince = millis;
        return this;
    }

    public void checkAndShow() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        int shown = prefs.getInt(KEY_SHOWN, 0);
        long now = System.currentTimeMillis();
        prefs.edit().putInt(KEY_COUNT, count).apply();
        long installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            installed = now;
        }
        if (count < initialLaunchCount * (shown + 1) || now - installed < installedSince
                || now - prefs.getLong(KEY_LAST_SHOWN, 0) < minInterval) {
            return;
        }
        prefs.edit().putInt(KEY_SHOWN, shown + 1).putLong(KEY_LAST_SHOWN, now).apply();
        show();
    }

    private void show() {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(theme.background);
        TextView text = new TextView(activity);
        text.setText("Rate this app");
        text.setTextColor(theme.text);
        text.setPadding(24, 24, 24, 24);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("X");
        close.setTextColor(theme.text);
        close.setPadding(24, 24, 24, 24);
        bar.addView(close);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(bar);
                String uri = "market://details?id=" + activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(bar);
            }
        });
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
