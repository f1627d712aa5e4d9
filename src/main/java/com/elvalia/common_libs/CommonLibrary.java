package com.elvalia.common_libs;

import android.content.Context;

/**
 * The app's purchase state. This app has no purchase flow, so it is never paid.
 */
public class CommonLibrary {

    public static boolean purchased = false;

    public static boolean isAppPro(Context context) {
        return purchased;
    }
}
