/*
 * Tests the photo editor under Robolectric on a drawn face whose 66 landmarks and two pupils are
 * known exactly, so each tool's effect can be bounded to pixel rectangles. open writes the drawn
 * photo to external storage and starts the activity on it. It then plays the tracker fragment's
 * surface callbacks, waits for the first no-face report and posts the landmarks. Tests drive tools
 * through click, slide and touch, each ending in settle, then compare the view's session, filter
 * or saved bitmap with the original through changed and luma. close destroys the tracker surface
 * before running the activity to destroy.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import com.elvalia.facearlib.Waits;

import gpuimage.util.GPUImageHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor on a photo the test draws: a face of plain shapes whose landmarks are known and are
 * handed to the activity's handler as the tracker's caller does (message -1001).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyActivityTest {
    /**
     * Photo size and colours of the drawn face. W and H also fix the area changed() scans, so
     * every bitmap compared must be at least 400x500.
     */
    static final int W = 400, H = 500, BG = 0xFF808080, SKIN = 0xFFE0B090, SPOT = 0xFF8C6450;
    /**
     * Pupil centres as x,y pairs: left (160,220) and right (240,220), where drawPhoto paints the
     * irises.
     */
    static final float[] PUPILS = {160, 220, 240, 220};
    /**
     * Set by open and read by every helper; v is the activity's editor view and photo the
     * untouched original that each check compares against.
     */
    ActivityController<BeautyActivity> controller;
    BeautyActivity a;
    BeautyActivity.BeautyView v;
    Bitmap photo;
    /**
     * The 66 landmarks as x,y pairs (198 floats), filled by landmarks() and sent to the activity
     * as they are.
     */
    final float[] marks = new float[198];

    /**
     * Point i occupies indexes 2i and 2i+1; point 36, for example, lands at 72 and 73.
     */
    void mark(int i, float x, float y) {
        marks[2 * i] = x;
        marks[2 * i + 1] = y;
    }

    /** 66 points in the order Face reads them: jaw, brows, nose, eyes, outer and inner mouth. */
    void landmarks() {
        // Jaw points 0..16 lie on the lower half of an ellipse centred at (200,200) with radii 100
        // and 220. t runs from pi down to 0, so point 0 is (100,200), point 8 is (200,420) and
        // point 16 is (300,200).
        for (int i = 0; i <= 16; i++) {
            double t = Math.PI - i * Math.PI / 16;
            mark(i, (float) (200 + 100 * Math.cos(t)), (float) (200 + 220 * Math.sin(t)));
        }
        // Brows: five points each, the left from x 135 to 175 and the right from 225 to 265, all
        // at y 195.
        for (int i = 0; i < 5; i++) {
            mark(17 + i, 135 + 10 * i, 195);
            mark(22 + i, 225 + 10 * i, 195);
        }
        // Nose bridge 27..30 runs down x 200 from y 230 to 266. The nose bottom 31..35 spans x
        // 186..214, with its middle point 33 lower, at 282.
        for (int i = 0; i < 4; i++) mark(27 + i, 200, 230 + 12 * i);
        for (int i = 0; i < 5; i++) mark(31 + i, 186 + 7 * i, i == 2 ? 282 : 278);
        // Each eye is a hexagon 40 wide and 14 high around its pupil, starting at its left corner
        // and going over the top.
        float[][] eye = {{-20, 0}, {-7, -7}, {7, -7}, {20, 0}, {7, 7}, {-7, 7}};
        for (int i = 0; i < 6; i++) {
            mark(36 + i, 160 + eye[i][0], 220 + eye[i][1]);
            mark(42 + i, 240 + eye[i][0], 220 + eye[i][1]);
        }
        // Outer lip 48..59 spans x 170..230 and y 306..338. Inner lip 60..65 encloses the teeth
        // between y 315 and 326, which is what makes the drawn mouth open.
        float[][] mouth = {{170, 320}, {180, 310}, {190, 306}, {200, 308}, {210, 306}, {220, 310}, {230, 320},
                {220, 332}, {210, 337}, {200, 338}, {190, 337}, {180, 332},
                {178, 320}, {190, 315}, {210, 315}, {222, 320}, {210, 326}, {190, 326}};
        for (int i = 0; i < 18; i++) mark(48 + i, mouth[i][0], mouth[i][1]);
    }

    /**
     * to is exclusive: poly(36, 42) is the six-point left eye.
     */
    Path poly(int from, int to) {
        Path p = new Path();
        p.moveTo(marks[2 * from], marks[2 * from + 1]);
        for (int i = from + 1; i < to; i++) p.lineTo(marks[2 * i], marks[2 * i + 1]);
        p.close();
        return p;
    }

    /** Grey ground, skin oval, white eyes with dark irises, dark bands under the eyes, red lips round yellowish teeth, three dark spots. */
    Bitmap drawPhoto() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.eraseColor(BG);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(SKIN);
        // Skin oval covering the face, then brownish bands below each eye as dark circles for the
        // eye-bag tools to lighten.
        c.drawOval(95, 100, 305, 425, p);
        p.setColor(0xFFB08060);
        c.drawOval(135, 230, 185, 246, p);
        c.drawOval(215, 230, 265, 246, p);
        p.setColor(Color.WHITE);
        c.drawPath(poly(36, 42), p);
        c.drawPath(poly(42, 48), p);
        p.setColor(0xFF5A3A2A);
        c.drawCircle(160, 220, 6, p);
        c.drawCircle(240, 220, 6, p);
        // Lips are filled over the outer contour, then the inner contour is painted in tooth
        // colour on top, leaving an open mouth.
        p.setColor(0xFFB03040);
        c.drawPath(poly(48, 60), p);
        p.setColor(0xFFE0D0A0);
        c.drawPath(poly(60, 66), p);
        // Three spots, on both cheeks and the chin, for the acne tools to remove.
        p.setColor(SPOT);
        c.drawCircle(140, 290, 3, p);
        c.drawCircle(262, 292, 3, p);
        c.drawCircle(200, 385, 3, p);
        return b;
    }

    /** Opens the editor on the photo (or on path), plays the tracker's surface and, with a face, sends the landmarks. */
    void open(String path, boolean withFace) throws Exception {
        landmarks();
        photo = drawPhoto();
        // With no path, the photo is written to face.png. A given path is passed on unchecked,
        // such as the missing file in the loading-error test.
        if (path == null) {
            File f = new File(Environment.getExternalStorageDirectory(), "face.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            path = f.getPath();
        }
        // MAX_SIZE 1000 exceeds both sides of the photo. The tests compare pixels at the same
        // coordinates, so they rely on the editor keeping the photo at 400x500.
        Intent intent = new Intent().putExtra("selectedImagePath", path).putExtra("MAX_SIZE", 1000);
        controller = Robolectric.buildActivity(BeautyActivity.class, intent).setup();
        a = controller.get();
        // An unreadable image finishes the activity during setup. The rest is skipped then, and
        // close skips the surface teardown by the same test.
        if (a.isFinishing()) return;
        new BeautyLoader(a);
        v = a.beautyView;
        // The tracker's surface gets no real callbacks under Robolectric, so created and changed
        // are played here with the photo size.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.mTrackerFragment.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, W, H);
        }
        // The tracker stand-in is never activated, so it first reports no face.
        Waits.until("tracker result", () -> !a.isFaceDetected);
        // Message -1001 carries the 198 landmark floats and 4 pupil floats under the keys the
        // handler reads. The wait then needs the face flag set and no acne detection still
        // running.
        if (withFace) {
            Bundle data = new Bundle();
            data.putFloatArray("landmarks", marks);
            data.putFloatArray("pupils", PUPILS);
            Message m = Message.obtain(a.handler, -1001);
            m.setData(data);
            m.sendToTarget();
            Waits.until("landmarks", () -> a.isFaceDetected && !a.isAcneDetecting);
        }
    }

    @After
    public void close() {
        // Destroys the surface only when open got past its early return, then runs the remaining
        // lifecycle steps in order.
        if (a != null && !a.isFinishing()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.mTrackerFragment.surfaceView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        }
        if (controller != null) controller.pause().stop().destroy();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Moves the slider of the current tool and releases it. */
    void slide(int id, int progress) {
        // The release is played by calling the activity's listener directly, since the tools act
        // when the slider is let go.
        SeekBar bar = (SeekBar) a.findViewById(id);
        bar.setProgress(progress);
        a.mSeekBarListener.onStopTrackingTouch(bar);
        settle();
    }

    /** Waits for the tool's task (its dialog goes when it is done). */
    void settle() {
        // Runs the queued main-looper work, then waits for the progress dialog to close; a step
        // that shows no dialog passes at once.
        shadowOf(Looper.getMainLooper()).idle();
        Waits.until("task", () -> !a.progressDialog.isShowing());
    }

    /** Bounds of the pixels that differ between the two bitmaps, null when none does. */
    static Rect changed(Bitmap x, Bitmap y) {
        // Scans the fixed W x H area row by row, starting a 1x1 rect at the first difference and
        // growing it by union. A single differing pixel at (140,290) gives Rect(140,290,141,291);
        // identical images give null, which tests use to assert that nothing changed.
        Rect r = null;
        for (int j = 0; j < H; j++)
            for (int i = 0; i < W; i++)
                if (x.getPixel(i, j) != y.getPixel(i, j)) {
                    if (r == null) r = new Rect(i, j, i + 1, j + 1);
                    else r.union(i, j);
                }
        return r;
    }

    static int luma(int c) {
        // Unweighted channel sum, 0..765, used only to compare the brightness of two pixels.
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void filterStripAppliesTheChosenToneCurve() throws Exception {
        open(null, true);
        click(R.id.beauty_auto);
        android.support.v7.widget.RecyclerView strip = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.beauty_filter_recycler_view);
        // The fourth item of the strip selects filter index 3.
        strip.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, a.selectedFilterIndex);
        // filter 3 warms: red 128 -> 150, blue 128 -> 110
        assertEquals(Color.rgb(150, 128, 110), v.filterBitmap.getPixel(10, 10));
        // The filter changes only the shown filter bitmap and leaves the session bitmap as the
        // original; choosing item 0 brings the original back into the filter bitmap too.
        assertNull(changed(photo, v.sessionBitmap));
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(changed(photo, v.filterBitmap));
    }

    /** Sends a touch at a point of the photo to the editor view. */
    void touch(int action, float x, float y) {
        float[] pt = {x, y};
        // Maps photo coordinates to view coordinates with the view's bitmap matrix, so tests name
        // points on the photo.
        v.matrixBitmap.mapPoints(pt);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pt[0], pt[1], 0));
        settle();
    }

    @Test
    public void autoBeautyLightensTheEyeBagsAndSmoothsThroughTheStillFilter() throws Exception {
        open(null, true);
        // the hint sound: Robolectric's player plays any source as 300 ms
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
        click(R.id.beauty_auto);
        click(R.id.beauty_auto_switch);
        // Auto beauty changes the photo later, so the test waits until the session bitmap differs.
        Waits.until("auto beauty", () -> changed(photo, v.sessionBitmap) != null);
        Rect area = changed(photo, v.sessionBitmap);
        // Every change must lie in the band around the eyes, and (150,240), inside the left dark
        // band, must come out lighter.
        assertTrue(area.toString(), new Rect(120, 200, 280, 270).contains(area));
        assertTrue(luma(v.sessionBitmap.getPixel(150, 240)) > luma(photo.getPixel(150, 240)));
        // Smoothing is not in the session bitmap; it shows as the still filter's smoothStrength,
        // which Waits.field reads.
        assertEquals(4, (int) Waits.field(GPUImageHelper.beautifyFilterImage, "smoothStrength"));
    }

    @Test
    public void glToolsHandTheirStrengthToTheStillFilterAndRequestADraw() throws Exception {
        open(null, true);
        Object filter = GPUImageHelper.beautifyFilterImage;
        // Marks a pixel red so that the refreshed frame can be seen: once the rendered frame
        // replaces the filter bitmap, (0,0) is background grey again.
        v.filterBitmap.setPixel(0, 0, Color.RED);
        click(R.id.beauty_button_skin);
        // Skin at slider 20 must give a smoothStrength of 4.
        slide(R.id.beauty_seekbar, 20);
        assertEquals(4, (int) Waits.field(filter, "smoothStrength"));
        // the rendered frame comes back as message -1000 and refreshes the shown bitmap
        Waits.until("frame", () -> v.filterBitmap.getPixel(0, 0) == BG);
        // At slider 20 each of enlarge, nose and mouth must set only its own strength (0.3, 0.6,
        // 0.6) and zero the other two and the smoothing.
        int[] tools = {R.id.beauty_button_enlarge, R.id.beauty_button_nose, R.id.beauty_button_mouth};
        String[] fields = {"eyeStrength", "noseStrength", "mouthStrength"};
        float[] expected = {0.3f, 0.6f, 0.6f};
        for (int t = 0; t < 3; t++) {
            click(tools[t]);
            slide(R.id.beauty_seekbar, 20);
            for (int f = 0; f < 3; f++) assertEquals(f == t ? expected[t] : 0f, (float) Waits.field(filter, fields[f]), 1e-6f);
            assertEquals(0, (int) Waits.field(filter, "smoothStrength"));
        }
        // GL tools leave the session bitmap as the original.
        assertNull(changed(photo, v.sessionBitmap));
    }

    @Test
    public void manualAcneHealsATouchedSpotAndUndoBringsItBack() throws Exception {
        open(null, true);
        click(R.id.beauty_button_acne);
        // A tap on the left-cheek spot adds one heal. The change stays within circleRadius of the
        // spot, and the spot's brightness ends within 30 of the skin's.
        touch(MotionEvent.ACTION_DOWN, 140, 290);
        touch(MotionEvent.ACTION_UP, 140, 290);
        assertEquals(1, v.mHeals.size());
        Rect area = changed(photo, v.sessionBitmap);
        assertTrue(area.toString(), new Rect(140 - v.circleRadius, 290 - v.circleRadius, 141 + v.circleRadius, 291 + v.circleRadius).contains(area));
        assertTrue(Math.abs(luma(v.sessionBitmap.getPixel(140, 290)) - luma(SKIN)) < 30);
        // The healed pixel must also reach the shown filter bitmap.
        assertEquals(v.sessionBitmap.getPixel(140, 290), v.filterBitmap.getPixel(140, 290));
        // Undo removes the heal, so applying afterwards saves the original.
        click(R.id.beauty_undo);
        assertNull(changed(photo, v.sessionBitmap));
        click(R.id.beauty_action_apply);
        assertNull(changed(photo, v.savedSessionBitmap));
    }

    @Test
    public void autoAcneRemovesTheSpotsOfTheDetailMapBuiltOnceTheFaceIsKnown() throws Exception {
        open(null, true);
        // Once the landmarks arrive, a detail map is written under the app's directory string; it
        // must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory() + a.getString(R.string.directory) + "detail.tmp").length() > 0);
        click(R.id.beauty_button_acne);
        click(R.id.beauty_panel_auto);
        slide(R.id.beauty_custom_seekbar, 10);
        Rect area = changed(photo, v.sessionBitmap);
        // The rectangle just encloses the three spots plus their radius; each spot must end close
        // to skin brightness.
        assertTrue(area.toString(), new Rect(130, 280, 272, 395).contains(area));
        for (int[] spot : new int[][]{{140, 290}, {262, 292}, {200, 385}}) {
            assertTrue(Math.abs(luma(v.sessionBitmap.getPixel(spot[0], spot[1])) - luma(SKIN)) < 30);
        }
    }

    @Test
    public void slimWarpsTheJawInsideTheFace() throws Exception {
        open(null, true);
        click(R.id.beauty_button_slim);
        // Slim at 25 must change something, and only inside the face rectangle.
        slide(R.id.beauty_seekbar, 25);
        Rect area = changed(photo, v.sessionBitmap);
        assertNotNull(area);
        assertTrue(area.toString(), v.faceRect.contains(area));
    }

    @Test
    public void eyeBagsAndBrightenWorkOnTheEyesOnly() throws Exception {
        open(null, true);
        click(R.id.beauty_button_eye_bag);
        slide(R.id.beauty_seekbar, 25);
        Rect area = changed(photo, v.sessionBitmap);
        assertTrue(area.toString(), new Rect(120, 200, 280, 270).contains(area));
        assertTrue(luma(v.sessionBitmap.getPixel(150, 240)) > luma(photo.getPixel(150, 240)));
        // Keeps the left eye bag bitmap so the test can see cancel recycle it.
        Bitmap bag = v.leftEyeBag;
        click(R.id.beauty_action_cancel);
        // cancel lets the eye bags go, so the next use takes them afresh
        assertTrue(bag.isRecycled());
        assertFalse(v.isDarkCircleInit);
        // Brighten at 25 may change only the strip across the eyes, and the left pupil gets
        // lighter.
        click(R.id.beauty_button_brighten);
        slide(R.id.beauty_seekbar, 25);
        area = changed(photo, v.sessionBitmap);
        assertTrue(area.toString(), new Rect(130, 205, 270, 235).contains(area));
        assertTrue(luma(v.sessionBitmap.getPixel(160, 220)) > luma(photo.getPixel(160, 220)));
    }

    /** A two-finger touch on a view made with its size: the fingers move apart and the photo grows. */
    @Test
    public void aPinchZoomsAViewMadeWithItsSize() throws Exception {
        open(null, true);
        // A second view built with an explicit size; its matrix is set later, hence the wait.
        BeautyActivity.BeautyView sized = a.new BeautyView(a, W, H);
        Waits.until("matrix", () -> sized.matrixBitmap != null);
        float scale = sized.getScale();
        // Finger 1 has id 1. Step 0 sends DOWN for finger 0, then POINTER_DOWN for index 1. Steps
        // 1..10 move the fingers apart from 100 to 300 pixels (x 150-10s and 250+10s), so the
        // scale must grow more than 1.5 times.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 150 - 10 * step;
            at[1].x = 250 + 10 * step;
            at[0].y = at[1].y = 250;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            if (step == 0) sized.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            sized.dispatchTouchEvent(MotionEvent.obtain(0, 20 * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(sized.getScale() > scale * 1.5f);
    }

    @Test
    public void lipColourKeepsAnOpenMouthAndCoversAClosedOne() throws Exception {
        open(null, true);
        click(R.id.beauty_button_lips);
        // Changes stay within the mouth, (190,334) on the lower lip is recoloured, and (200,320)
        // on the teeth is kept while the mouth is open.
        Rect area = changed(photo, v.sessionBitmap);
        assertTrue(area.toString(), new Rect(160, 295, 240, 350).contains(area));
        assertNotEquals(photo.getPixel(190, 334), v.sessionBitmap.getPixel(190, 334));
        assertEquals(photo.getPixel(200, 320), v.sessionBitmap.getPixel(200, 320));
        // Switching to a closed mouth covers the teeth point too.
        click(R.id.beauty_action_switch_mouth);
        assertFalse(a.isMouthOpen);
        assertNotEquals(photo.getPixel(200, 320), v.sessionBitmap.getPixel(200, 320));
    }

    @Test
    public void blushTintsTheCheeksInEachStyle() throws Exception {
        open(null, true);
        click(R.id.beauty_button_blush);
        // Rect compares by its bounds, so four entries mean the four styles tint four different
        // areas, each inside the face.
        java.util.Set<Rect> areas = new java.util.HashSet<>();
        for (int style : new int[]{R.id.blush_style_1, R.id.blush_style_2, R.id.blush_style_3, R.id.blush_style_4}) {
            click(style);
            Rect area = changed(photo, v.sessionBitmap);
            assertTrue(area + "", area != null && v.faceRect.contains(area));
            areas.add(area);
        }
        assertEquals(4, areas.size());
    }

    @Test
    public void baseEyeColourAndTeethChangeTheirRegions() throws Exception {
        open(null, true);
        // Base must change a lower-cheek pixel. Each colour tool is cancelled before the next, so
        // every check compares against the original.
        click(R.id.beauty_button_base);
        Rect area = changed(photo, v.sessionBitmap);
        assertTrue(area + "", area != null && v.faceRect.contains(area));
        assertNotEquals(photo.getPixel(130, 330), v.sessionBitmap.getPixel(130, 330));
        click(R.id.beauty_action_cancel_color);
        click(R.id.beauty_button_eyecolor);
        area = changed(photo, v.sessionBitmap);
        // Eye colour stays in the band of the eyes and recolours the left iris; teeth at 25
        // lighten (200,320).
        assertTrue(area + "", area != null && new Rect(130, 200, 270, 240).contains(area));
        assertNotEquals(photo.getPixel(160, 220), v.sessionBitmap.getPixel(160, 220));
        click(R.id.beauty_action_cancel_color);
        click(R.id.beauty_button_teeth);
        slide(R.id.beauty_seekbar, 25);
        area = changed(photo, v.sessionBitmap);
        assertTrue(area + "", area != null && new Rect(170, 305, 230, 335).contains(area));
        assertTrue(luma(v.sessionBitmap.getPixel(200, 320)) > luma(photo.getPixel(200, 320)));
    }

    @Test
    public void baseGivesTheSameFaceEachTimeForTheSameColourAndIntensity() throws Exception {
        open(null, true);
        click(R.id.beauty_button_base);
        android.support.v7.widget.RecyclerView strip = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.beauty_color_recycler_view);
        // Item 6 is scrolled into view first so that its view holder exists to be clicked.
        strip.scrollToPosition(6);
        settle();
        strip.findViewHolderForAdapterPosition(6).itemView.performClick();
        settle();
        slide(R.id.beauty_color_seekbar, 15);
        Bitmap first = v.sessionBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Going from 15 to 25 and back to 15 must reproduce the first bitmap exactly, so the
        // result depends only on colour and intensity, not on earlier settings.
        slide(R.id.beauty_color_seekbar, 25);
        assertNotNull(changed(first, v.sessionBitmap));
        slide(R.id.beauty_color_seekbar, 15);
        assertNull(changed(first, v.sessionBitmap));
    }

    @Test
    public void aColourChosenOnAScrolledStripMarksItsOwnCircle() throws Exception {
        open(null, true);
        click(R.id.beauty_button_base);
        android.support.v7.widget.RecyclerView strip = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.beauty_color_recycler_view);
        int last = a.colorAdapter.getItemCount() - 1;
        strip.scrollToPosition(last);
        settle();
        // Selects the last position after scrolling; the holder shown for it must have its circle
        // marked.
        a.colorAdapter.setSelectedView(last);
        MyRecyclerView.ViewHolder shown = (MyRecyclerView.ViewHolder) strip.findViewHolderForAdapterPosition(last);
        assertTrue(shown.imageView.isSelected);
    }

    /** Whether both views show and their rectangles on the screen share some area. */
    static boolean covers(android.view.View x, android.view.View y) {
        // Screen rectangles come from location plus size. Rect.intersects needs overlapping area,
        // so rectangles that only touch edges do not count.
        int[] p = new int[2], q = new int[2];
        x.getLocationOnScreen(p);
        y.getLocationOnScreen(q);
        return x.isShown() && y.isShown() && Rect.intersects(new Rect(p[0], p[1], p[0] + x.getWidth(), p[1] + x.getHeight()),
                new Rect(q[0], q[1], q[0] + y.getWidth(), q[1] + y.getHeight()));
    }

    @Test
    public void theToolBarShowsAtRestAndTheControlsLeaveEachPanelFree() throws Exception {
        open(null, true);
        int[] controls = {R.id.beauty_button_save_reset, R.id.beauty_button_compare, R.id.beauty_button_landmark_edit};
        android.view.View toolbar = a.findViewById(R.id.beauty_toolbar);
        assertTrue(toolbar.isShown());
        // At rest, the tool flipper covers neither the toolbar nor the editor view, and no control
        // covers the toolbar.
        assertFalse(covers(a.findViewById(R.id.beauty_view_flipper), toolbar));
        assertFalse(covers(a.findViewById(R.id.beauty_view_flipper), v));
        for (int control : controls) assertFalse(covers(a.findViewById(control), toolbar));
        int[][] tools = {{R.id.beauty_button_skin, R.id.beauty_seekbar, R.id.beauty_action_cancel},
                {R.id.beauty_button_lips, R.id.beauty_color_seekbar, R.id.beauty_color_recycler_view}};
        // For skin and lips, no control may cover the tool's slider or its third part, and the
        // slider must have height; back then returns to rest.
        for (int[] tool : tools) {
            click(tool[0]);
            for (int control : controls)
                for (int part = 1; part < 3; part++) assertFalse(covers(a.findViewById(control), a.findViewById(tool[part])));
            assertTrue(a.findViewById(tool[1]).getHeight() > 0);
            a.onBackPressed();
            settle();
        }
    }

    @Test
    public void movedLipPointChangesTheLipColour() throws Exception {
        open(null, true);
        click(R.id.beauty_button_lips);
        // (200,348) lies below the lower lip, which ends at 338, so the lip colour leaves it as it
        // was.
        assertEquals(photo.getPixel(200, 348), v.sessionBitmap.getPixel(200, 348));
        click(R.id.beauty_button_landmark_edit);
        assertEquals(BeautyActivity.BEAUTY_MODE.LANDMARK, a.beautyMode);
        // In landmark mode, dragging point 57 from (200,338) down to (200,356) stretches the lower
        // lip over (200,348).
        touch(MotionEvent.ACTION_DOWN, 200, 338);
        touch(MotionEvent.ACTION_MOVE, 200, 356);
        touch(MotionEvent.ACTION_UP, 200, 356);
        assertNotEquals(photo.getPixel(200, 348), v.sessionBitmap.getPixel(200, 348));
        // Applying the landmark edit returns to lip mode.
        click(R.id.beauty_action_apply_color);
        assertEquals(BeautyActivity.BEAUTY_MODE.LIP, a.beautyMode);
    }

    @Test
    public void compareShowsTheSourceAndResetRestoresIt() throws Exception {
        open(null, true);
        click(R.id.beauty_button_teeth);
        slide(R.id.beauty_seekbar, 25);
        click(R.id.beauty_action_apply);
        assertNotNull(changed(photo, v.savedSessionBitmap));
        android.view.View compare = a.findViewById(R.id.beauty_button_compare);
        float[] teeth = {200, 320};
        v.matrixBitmap.mapPoints(teeth);
        // The view is drawn with compare pressed, then released. The teeth must be brighter by
        // more than 10 after release, so the pressed state shows the source.
        Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.draw(new Canvas(screen));
        int shownWhilePressed = screen.getPixel((int) teeth[0], (int) teeth[1]);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        v.draw(new Canvas(screen));
        assertTrue(luma(screen.getPixel((int) teeth[0], (int) teeth[1])) > luma(shownWhilePressed) + 10);
        // Reset brings all three bitmaps back to the original.
        click(R.id.beauty_button_save_reset);
        assertNull(changed(photo, v.savedSessionBitmap));
        assertNull(changed(photo, v.sessionBitmap));
        assertNull(changed(photo, v.filterBitmap));
    }

    @Test
    public void saveWritesAJpegAndOpensTheSaveScreen() throws Exception {
        open(null, true);
        click(R.id.beauty_button_save_image);
        // Saving finishes later, so the test waits until an activity is started.
        Waits.until("save", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1747, started.requestCode);
        Intent i = started.intent;
        assertEquals(com.elvalia.imagesavelib.SaveImageActivity.class.getName(), i.getComponent().getClassName());
        File jpeg = new File(i.getStringExtra("imagePath"));
        // The JPEG goes into the BeautyEditor folder at the photo's full width of 400.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "BeautyEditor"), jpeg.getParentFile());
        assertEquals(W, android.graphics.BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
        assertEquals("#BeautyEditor ", i.getStringExtra("twitter_message"));
        assertEquals("/BeautyEditor/", i.getStringExtra("folder"));
        assertTrue(i.getBooleanExtra("should_show_ads", false));
        assertTrue(i.getBooleanExtra("show_inter_ad", false));
        assertNotNull(i.getStringExtra("urlFacebookLike"));
    }

    @Test
    public void backOnTheRestingPanelAsksThenSavesAndFinishes() throws Exception {
        open(null, true);
        // Back at rest asks first; the positive button saves, shows the saved toast, finishes, and
        // leaves exactly one JPEG.
        a.onBackPressed();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("finish", () -> a.isFinishing());
        assertEquals("Image saved to /BeautyEditor/", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "BeautyEditor").list((d, n) -> n.endsWith(".jpg")).length);
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndKeepsTheEditorOpen() throws Exception {
        open(null, true);
        // a plain file takes the place of the photo folder, so the JPEG cannot be written
        File folder = new File(Environment.getExternalStorageDirectory(), "BeautyEditor");
        // Empties and deletes the folder, then creates the plain file.
        for (File f : folder.listFiles()) f.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        // Clears earlier toasts so the wait below sees only the toast from this save.
        ShadowToast.reset();
        a.onBackPressed();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("save", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(a.getString(R.string.save_image_lib_saving_error_message), ShadowToast.getTextOfLatestToast());
        // The error toast is shown and the editor stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void withoutAFaceEveryFaceToolRefusesAndChangesNothing() throws Exception {
        open(null, false);
        int[][] tools = {{R.id.beauty_button_skin, R.id.beauty_seekbar}, {R.id.beauty_button_slim, R.id.beauty_seekbar},
                {R.id.beauty_button_eye_bag, R.id.beauty_seekbar}, {R.id.beauty_button_enlarge, R.id.beauty_seekbar},
                {R.id.beauty_button_nose, R.id.beauty_seekbar}, {R.id.beauty_button_mouth, R.id.beauty_seekbar},
                {R.id.beauty_button_brighten, R.id.beauty_seekbar}, {R.id.beauty_button_teeth, R.id.beauty_seekbar},
                {R.id.beauty_button_lips, R.id.beauty_color_seekbar}, {R.id.beauty_button_blush, R.id.beauty_color_seekbar},
                {R.id.beauty_button_base, R.id.beauty_color_seekbar}, {R.id.beauty_button_eyecolor, R.id.beauty_color_seekbar},
                {R.id.beauty_panel_auto, R.id.beauty_custom_seekbar}};
        // With no landmarks sent, every tool given slider 20 must show the detect-failed toast and
        // leave the session bitmap as the original.
        for (int[] tool : tools) {
            ShadowToast.reset();
            click(tool[0]);
            slide(tool[1], 20);
            assertEquals(a.getString(R.string.detectFailed), ShadowToast.getTextOfLatestToast());
            assertNull(changed(photo, v.sessionBitmap));
        }
    }

    @Test
    public void anUnreadableImageShowsTheLoadingErrorAndCloses() throws Exception {
        // The missing file makes open return early, with the activity finishing and the
        // loading-error toast shown.
        open("/nowhere/missing.jpg", true);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }
}
