/*
 * Launches SaveImageActivity on a small JPEG in external storage, with and without ads. It checks
 * the shown image, the ad container, the share chooser's send intent and content URI, the like
 * button's target and finishing on back.
 */
package com.elvalia.imagesavelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvalia.facebook.FacebookLike;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveImageActivityTest {

    /**
     * Writes a 40 x 30 JPEG to BeautyEditor/1.jpg under external storage and launches the activity
     * with its path, the share text and the ads flag.
     */
    SaveImageActivity open(boolean ads) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "BeautyEditor");
        dir.mkdirs();
        File jpeg = new File(dir, "1.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().putExtra("imagePath", jpeg.getPath()).putExtra("twitter_message", "#BeautyEditor ")
                .putExtra("should_show_ads", ads);
        // Each test gets its own external storage folder; FileProvider keeps the first one it read.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        SaveImageActivity a = Robolectric.buildActivity(SaveImageActivity.class, intent).setup().get();
        // Idling the main looper runs work the activity posted during setup before the test
        // inspects its views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void showsSharesAndLikesTheSavedImage() throws Exception {
        SaveImageActivity a = open(true);
        assertNotNull(((ImageView) a.findViewById(R.id.save_image_lib_image)).getDrawable());
        // With ads on, the ad container holds exactly one child view.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.save_image_lib_ad_view)).getChildCount());

        a.findViewById(R.id.save_image_lib_share).performClick();
        // Sharing starts a chooser, so the actual send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("#BeautyEditor ", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is built through the FileProvider from this test's external storage root, which
        // is why the provider cache is cleared in open.
        assertEquals("content://com.elvalia.beauty.provider/external_files/BeautyEditor/1.jpg", uri.toString());

        a.findViewById(R.id.save_image_lib_like).performClick();
        assertEquals(FacebookLike.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Back must finish the activity rather than leave it open.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noBannerWithoutAds() throws Exception {
        // With should_show_ads false, the ad container is hidden with GONE, not just left empty.
        assertEquals(View.GONE, open(false).findViewById(R.id.save_image_lib_ad_view).getVisibility());
    }
}
