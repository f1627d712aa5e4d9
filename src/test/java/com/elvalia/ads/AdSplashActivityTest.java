/*
 * Checks with Robolectric that the splash activity starts with a content view, ignores Back, and
 * finishes only after SPLASH_TIME_OUT_LONG of main-looper time.
 */
package com.elvalia.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSplashActivityTest {
    @Test
    public void showsTheSplashAndFinishesAfterItsTimeout() {
        AdSplashActivity activity = Robolectric.setupActivity(AdSplashActivity.class);
        assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        // Back pressed during the splash must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Advances the paused main looper by the timeout, so the delayed finish runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdSplashActivity.SPLASH_TIME_OUT_LONG));
        assertTrue(activity.isFinishing());
    }
}
