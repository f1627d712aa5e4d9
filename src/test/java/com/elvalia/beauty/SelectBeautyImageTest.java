/*
 * Drives the photo-chooser screen under Robolectric and checks where each of its buttons leads.
 * Helpers build small solid-colour PNGs and register them as content URIs on the shadow content
 * resolver. They then click a button, assert the picker intent it opens and feed a result back.
 * Each test then reads the next started intent (editor, save screen or store page) and decodes the
 * image file it names to check colours. Started intents are read from the shadow in order, so each
 * helper takes exactly the intents it expects off the queues.
 */
package com.elvalia.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvalia.ads.MyViewPager;
import com.elvalia.beautylib.BeautyActivity;
import com.elvalia.collagelib.Utility;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.promodialog.PromoButtonHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectBeautyImageTest {

    /**
     * Recreated by setUp for each test; shadow records, in order, the activities this activity
     * starts.
     */
    private SelectBeautyImage activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Granted before the activity is created, so anything it checks during creation already
        // finds the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(SelectBeautyImage.class);
        shadow = shadowOf(activity);
    }

    private static byte[] photo(int color) {
        // A 40x30 bitmap of one colour, saved as PNG, which is lossless (PNG ignores the quality
        // argument), so any decoded pixel equals the colour exactly.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Uri pickable(int n, byte[] bytes) {
        // Callers pass a different n for each photo, so each URI maps to its own registered
        // stream.
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Clicks the button, checks the picker it opens and answers it with result. */
    private void pick(int buttonId, String action, int resultCode, Intent result) {
        activity.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        // Starting for a result also records the intent in the plain started queue; taking it off
        // here keeps later getNextStartedActivity checks from seeing the picker.
        assertEquals(picker.intent, shadow.getNextStartedActivity());
        shadow.receiveResult(picker.intent, resultCode, result);
    }

    /** Checks that the editor was started for a photo, returns the photo's first pixel. */
    private int editorStartedWithPhoto() {
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertEquals(BeautyActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The default true makes a missing isSession extra fail the check, and the default 0 does
        // the same for MAX_SIZE.
        assertEquals(45, editor.requestCode);
        assertFalse(editor.intent.getBooleanExtra("isSession", true));
        // Compared with Utility's own result for these arguments, so the expected size follows the
        // screen of the test device.
        assertEquals(Utility.maxSizeForDimension(activity, 1, 950f), editor.intent.getIntExtra("MAX_SIZE", 0));
        // The test photos are one colour, so the top-left pixel of the file handed to the editor
        // is the picked colour.
        return BitmapFactory.decodeFile(editor.intent.getStringExtra("selectedImagePath")).getPixel(0, 0);
    }

    @Test
    public void pickedPhotoOpensTheEditor() {
        pick(R.id.colmir_mirror, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(pickable(1, photo(Color.RED))));
        assertEquals(Color.RED, editorStartedWithPhoto());
    }

    @Test
    public void cancelledOrUnreadablePickStartsNothing() {
        pick(R.id.colmir_mirror, Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null);
        // A cancelled pick carries no data, so nothing is started and only the not-picked toast
        // remains.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.photo_not_picked), ShadowToast.getTextOfLatestToast());

        // A URI whose bytes are text, not an image: the pick succeeds but decoding fails, so the
        // not-read toast is expected instead.
        pick(R.id.colmir_mirror, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(pickable(2, "not an image".getBytes())));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.photo_not_read), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takenPhotoOpensTheEditor() throws Exception {
        activity.findViewById(R.id.beauty_mirror_camera).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Takes the camera intent off the plain started queue too, as pick does.
        shadow.getNextStartedActivity();
        // the camera app writes its photo to the uri it is given
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing the photo to the EXTRA_OUTPUT URI plays the camera app. The result intent is
        // null, so the activity must find the photo at the URI it chose itself.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo(Color.BLUE));
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Color.BLUE, editorStartedWithPhoto());
    }

    /** Picks photos of the colours for the collage button, returns the image shown on the save screen. */
    private Bitmap collageOf(int buttonId, int... colors) {
        // Builds a multi-select result: the first colour opens a raw-URI ClipData and the rest are
        // added as items with URIs 11, 12 and so on. The URIs go in clip data rather than setData.
        ClipData clip = ClipData.newRawUri(null, pickable(10, photo(colors[0])));
        for (int i = 1; i < colors.length; i++) {
            clip.addItem(new ClipData.Item(pickable(10 + i, photo(colors[i]))));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        pick(buttonId, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, result);
        // The collage buttons are expected to go straight to the save screen with a plain start,
        // whose imagePath extra names the rendered collage.
        Intent shown = shadow.getNextStartedActivity();
        assertEquals(SaveImageActivity.class.getName(), shown.getComponent().getClassName());
        return BitmapFactory.decodeFile(shown.getStringExtra("imagePath"));
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by less than 12 because the collage is scaled and drawn, which
        // can blend colours slightly; the actual pixel in hex is the failure message.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void collageShowsThePickedPhotosInAGrid() {
        Bitmap collage = collageOf(R.id.beauty_collage, Color.RED, Color.BLUE);
        // Two photos side by side make the collage twice as wide as it is high; the centres of the
        // left and right halves show red and blue.
        assertEquals(2 * collage.getHeight(), collage.getWidth());
        assertColor(Color.RED, collage.getPixel(collage.getWidth() / 4, collage.getHeight() / 2));
        assertColor(Color.BLUE, collage.getPixel(collage.getWidth() * 3 / 4, collage.getHeight() / 2));
    }

    @Test
    public void shapeShowsThePhotoInsideAShape() {
        Bitmap collage = collageOf(R.id.beauty_shape, Color.GREEN);
        // The centre shows the photo inside the shape, while the point at one eighth of each side
        // lies outside it and stays white.
        assertColor(Color.GREEN, collage.getPixel(collage.getWidth() / 2, collage.getHeight() / 2));
        assertColor(Color.WHITE, collage.getPixel(collage.getWidth() / 8, collage.getHeight() / 8));
    }

    @Test
    public void rateOpensTheStorePageOfItsMarket() {
        activity.findViewById(R.id.beauty_rate).performClick();
        // With no installer recorded, the link uses the market scheme.
        assertEquals("market://details?id=com.elvalia.beauty", shadow.getNextStartedActivity().getDataString());

        // Recording another store as installer switches the rate link to that store's own scheme.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        activity.findViewById(R.id.beauty_rate).performClick();
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("amzn://apps/android?p=com.elvalia.beauty", rate.getDataString());

        // no store app on the device: the tap starts nothing, and the screen stays
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes a start with nothing to resolve it fail; the activity must
        // absorb that without starting anything or finishing.
        activity.findViewById(R.id.beauty_rate).performClick();
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void promoOpensThePromotedAppsPage() {
        activity.findViewById(R.id.promo_button_image).performClick();
        // The link is built from PromoButtonHelper's package constant.
        assertEquals("market://details?id=" + PromoButtonHelper.PLACEHOLDER_PACKAGE, shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void loadedNativeAdIsShownOnPageOne() {
        MyViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        // After 300 ms of main-looper time the pager is expected to have moved to page 1 with a
        // view inside the native ad container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(((android.view.ViewGroup) activity.findViewById(R.id.nativeAdContainer)).getChildAt(0));
    }
}
