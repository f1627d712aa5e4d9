/*
 * Three Robolectric tests of the native ad helpers. The AdMob helper must put one app-install ad
 * view into a container it finds by id and colour its headline. The A/B constructor must pick its
 * ad unit from the given arrays. The Facebook helper must fill its container and hide the banner
 * view. The load tests idle the main looper so the helpers' queued load callbacks run before the
 * asserts.
 */
package com.elvalia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.adlib.R;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeAdHelpersTest {

    /**
     * Throws ClassCastException if id names a view that is not a TextView, and
     * NullPointerException if no view under root has that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void admobHelperBindsTheAdIntoItsContainer() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout container = new LinearLayout(activity);
        // A generated id is unique, so the helper, given only the id, finds this container through
        // the activity once setContentView attaches it.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        // A one-element array lets the anonymous listener record the callback, since captured
        // locals must be effectively final.
        final boolean[] loaded = {false};
        new AdmobNativeAdvancedHelper(activity, R.string.interstital_ad_id, container.getId(),
                R.layout.admob_native_ad_app_install_front, R.layout.admob_native_ad_content_front, false, Color.BLACK)
                .setAdmobNativeAdvancedAdLoadListener(new AdmobNativeAdvancedHelper.AdmobNativeAdvancedAdLoadListener() {
                    public void onAdLoaded() { loaded[0] = true; }
                    public void onAdFailed() { }
                });
        // Runs the ad load and the listener callback that the helper queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loaded[0]);
        // The helper adds exactly one view, the ad, to the container.
        assertEquals(1, container.getChildCount());
        View ad = container.getChildAt(0);
        // The app-install layout is used here, not the content-ad layout.
        assertTrue(ad instanceof NativeAppInstallAdView);
        assertEquals("Ad", text(ad, R.id.appinstall_headline));
        assertEquals("Placeholder ad", text(ad, R.id.appinstall_body));
        assertEquals("Open", text(ad, R.id.appinstall_call_to_action));
        // The Color.BLACK passed as the constructor's last argument must end up as the headline's
        // text colour.
        assertEquals(Color.BLACK, ((TextView) ad.findViewById(R.id.appinstall_headline)).getCurrentTextColor());
    }

    @Test
    public void abTestingAsksForTheChosenColoursAdUnit() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout container = new LinearLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        // Both entries are identical, so the expected unit is the same whichever index the A/B
        // choice picks.
        int[] layouts = {R.layout.admob_native_ad_app_install_front, R.layout.admob_native_ad_app_install_front};
        int[] units = {R.string.admob_native_front, R.string.admob_native_front};
        AdmobNativeAdvancedHelper helper = new AdmobNativeAdvancedHelper(activity, container.getId(),
                R.string.interstital_ad_id, true, layouts, units,
                R.layout.admob_native_ad_app_install_front, R.layout.admob_native_ad_content_front, false);

        // The field is private, so it is read by reflection; it holds the resolved string, not the
        // resource id.
        assertEquals(activity.getString(R.string.admob_native_front),
                ReflectionHelpers.getField(helper, "ADMOB_AD_UNIT_ID"));
    }

    @Test
    public void facebookHelperBindsTheAdAndHidesTheBanner() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout main = new FrameLayout(activity);
        View banner = new View(activity);
        banner.setId(View.generateViewId());
        LinearLayout container = new LinearLayout(activity);
        main.addView(banner);
        main.addView(container);
        final boolean[] loaded = {false};
        // The banner is found by its id inside main, which is why main and banner.getId() are
        // passed together.
        new FacebookNativeAdHelperSaveLib(container, activity, main, banner.getId(), "placement", R.layout.fan_native_ad)
                .setFacebookNativeAdListener(new FacebookNativeAdHelperSaveLib.FacebookNativeAdListener() {
                    public void onFANAdLoaded() { loaded[0] = true; }
                    public void onFANError() { }
                });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loaded[0]);
        // A loaded ad hides the banner with GONE, which also frees its layout space.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("Ad", text(container, R.id.nativeAdTitle));
        assertEquals("Placeholder ad", text(container, R.id.nativeAdBody));
        assertEquals("Open", text(container, R.id.nativeAdCallToAction));
    }
}
