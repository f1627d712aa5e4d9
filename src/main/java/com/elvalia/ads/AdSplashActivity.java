/*
 * Shows a title-less, full-screen placeholder screen that closes itself 800 ms after it is created
 * and ignores the back key, so only the timer ends it.
 */
package com.elvalia.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.elvalia.adlib.R;

public class AdSplashActivity extends Activity {

    public static int SPLASH_TIME_OUT_DEFAULT = 300;
    public static int SPLASH_TIME_OUT_LONG = 800;

    int SPLASH_TIME_OUT = SPLASH_TIME_OUT_LONG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial_splash_screen);
        // The handler posts to the main thread's looper, and finish runs once the delay in
        // SPLASH_TIME_OUT has passed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                AdSplashActivity.this.finish();

            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onBackPressed() {
        // don't jump back!
    }


}
