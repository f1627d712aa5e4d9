package com.elvalia.ratelib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

/**
 * Counts the uses of the app and, once there are enough and the user has not answered before,
 * asks for a rating with {@link RatingRequestDialogFragment}.
 */
public class AppiraterBase {

    static final int USES_UNTIL_PROMPT = 5;
    static final String DIALOG_TAG = "RatingRequestDialogFragment";

    /**
     * Called once per use (the save screen's resume). After a prompt the count starts again, so a
     * prompt closed without an answer comes back after as many uses.
     */
    public static void checkAppirater(Activity activity) {
        if (!(activity instanceof FragmentActivity) || AppirateUtils.isNeverRate(activity)) {
            return;
        }
        SharedPreferences prefs = AppirateUtils.prefs(activity);
        int uses = prefs.getInt(AppirateUtils.KEY_USES, 0) + 1;
        if (uses < USES_UNTIL_PROMPT) {
            prefs.edit().putInt(AppirateUtils.KEY_USES, uses).apply();
            return;
        }
        prefs.edit().putInt(AppirateUtils.KEY_USES, 0).apply();
        new RatingRequestDialogFragment().show(((FragmentActivity) activity).getSupportFragmentManager(), DIALOG_TAG);
    }
}
