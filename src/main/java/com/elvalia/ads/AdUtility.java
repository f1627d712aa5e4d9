/*
 * Shows an AdMob interstitial that is already loaded, behind a short full-screen splash, and skips
 * requests that come less than 15 seconds after the last recorded show. The listener loads a fresh
 * ad whenever one is closed. It then starts AdSplashActivity and shows the ad 800 ms later through
 * a Handler. A static timestamp, shared by all callers, is written by displayInterstitial.
 */
package com.elvalia.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;

public class AdUtility {

    public static final String TAG = "AdUtility";

    public static int SPLASH_TIME_OUT_DEFAULT = 300;
    public static int SPLASH_TIME_OUT_LONG = 800;
    /**
     * Minimum gap in milliseconds. A show at 10,000 and a request at 20,000 differ by 10,000, so
     * that request is only logged.
     */
    static final long interStitialPeriodMin = 15000;
    public static long lastTimeInterstitialShowed = 0;

    /* interstitial with splash screen Started */

    public static void displayInterStitialWithSplashScreen(final InterstitialAd interstitial,
                                                           final Activity activity, int timeOutSeconds, final String adPosition) {
        if (interstitial == null || activity == null) {
            return;
        }

        WeakReference<Activity> refActivity = new WeakReference<Activity>(activity);

        // setAdListener replaces any listener already set on this interstitial.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                requestNewInterstitial(interstitial);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

        });

        // If the ad is not loaded yet, nothing is shown and no load is started here.
        if (interstitial != null && interstitial.isLoaded()) {
            if (System.currentTimeMillis() - lastTimeInterstitialShowed > interStitialPeriodMin) {
                activity.startActivity(new Intent(activity, AdSplashActivity.class));


                // new Handler() binds to the calling thread's looper, so this must run on a thread
                // that has one. The delay matches the splash screen's own 800 ms timeout.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        displayInterstitial(interstitial);
                    }
                }, SPLASH_TIME_OUT_LONG);
            } else {
                Log.e(TAG, "Too frequent ad for " + adPosition);
            }
        }
    }


    /**
     * Checks readiness again because the delay has passed. The timestamp is written only when show
     * is called.
     */
    private static void displayInterstitial(InterstitialAd interstitial) {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            lastTimeInterstitialShowed = System.currentTimeMillis();

        } else if (interstitial != null && !interstitial.isLoaded()) {
            requestNewInterstitial(interstitial);
        }
    }

    /**
     * Prepare intersititial ad.
     */
    private static void requestNewInterstitial(InterstitialAd interstitial) {

        if (interstitial != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }


}
