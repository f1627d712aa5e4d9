package com.elvalia.ratelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the feedback e-mail: addressed to the given recipients, with the app name in the subject,
 * offered through a chooser of the installed e-mail apps.
 */
public class FeedbackUtil {

    private final String[] emails;
    private final String appName;

    public FeedbackUtil(String[] emails, String appName) {
        this.emails = emails;
        this.appName = appName;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public void showFeedbackEmailChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " feedback");
        activity.startActivity(Intent.createChooser(intent, "Send feedback"));
    }
}
