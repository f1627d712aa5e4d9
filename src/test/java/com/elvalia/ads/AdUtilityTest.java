/*
 * Tests that displayInterStitialWithSplashScreen starts the splash activity, shows the loaded
 * interstitial once the splash time has passed, and records the show time. A second call made
 * straight afterwards must start nothing, because too little time has passed since the last show.
 */
package com.elvalia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUtilityTest {
    @Test
    public void showsALoadedInterstitialAfterTheSplashAtMostEvery15Seconds() {
        // Resets the static timestamp so that a show from an earlier test cannot block this one.
        AdUtility.lastTimeInterstitialShowed = 0;
        Activity activity = Robolectric.setupActivity(Activity.class);
        InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.loadAd(new AdRequest.Builder().build());
        // Runs the queued main-thread work so the ad has finished loading before the first call.
        shadowOf(Looper.getMainLooper()).idle();

        AdUtility.displayInterStitialWithSplashScreen(interstitial, activity, AdUtility.SPLASH_TIME_OUT_DEFAULT, "test");
        assertEquals(AdSplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Lets the splash delay run out so the interstitial is shown and its time is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdUtility.SPLASH_TIME_OUT_LONG));
        assertTrue(AdUtility.lastTimeInterstitialShowed > 0);
        // closing the shown ad loads the next one
        assertTrue(interstitial.isLoaded());

        AdUtility.displayInterStitialWithSplashScreen(interstitial, activity, AdUtility.SPLASH_TIME_OUT_DEFAULT, "test");
        // The second call comes right after the first show, so no splash activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
