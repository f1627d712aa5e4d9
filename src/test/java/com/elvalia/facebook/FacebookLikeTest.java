/*
 * Checks that the FacebookLike activity loads the Facebook page by default and the Twitter page
 * when the isTwitter extra is true. It reads the URL its WebView was asked to load through the
 * Robolectric shadow.
 */
package com.elvalia.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookLikeTest {

    private static String loadedUrl(Intent intent) {
        FacebookLike activity = Robolectric.buildActivity(FacebookLike.class, intent).setup().get();
        // The WebView is taken as the first child of the content frame, and its shadow records the
        // last URL passed to it.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void opensTheLikePageOrTheTwitterPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookLike.class);
        assertEquals("https://www.facebook.com/examplestudio", loadedUrl(intent));
        // The same intent is reused with the extra added, and loadedUrl builds a fresh activity
        // from it.
        assertEquals("https://twitter.com/examplestudio", loadedUrl(intent.putExtra("isTwitter", true)));
    }
}
