/*
 * Drives FaceCameraActivity through its screens. start registers a front camera, grants the given
 * permissions and builds the activity. playSurface waits until the static camera thread in
 * UlsRenderer has opened a camera, then plays the surface callbacks and waits for the preview.
 * close reverses this and waits for background copies and ffmpeg runs. Tests advance time only
 * through the main looper (idle, settle, assertPlays) and poll background work with Waits. Several
 * states are static and carry across tests unless reset: UlsRenderer's threads, the
 * AnimationObjectHolder slots, MediaProvider.scanned and FileProvider's cache.
 */
package com.elvalia.facearlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.masktryon.TrackerFragment;
import com.elvalia.facearlib.renderer.AnimationObject;
import com.elvalia.facearlib.renderer.AnimationObjectHolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mask.EffectAndFilterItemView;
import mask.MaskHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AR mask camera as a user drives it, with Robolectric as the device: a front camera
 * (ShadowCamera), the preview surface's callbacks played as Android does, permissions granted or
 * refused. No face is tracked (the tracker refuses its licence) and GL draws nothing, so the
 * masks are checked in their animation slots and pictures carry no image content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox that loads the native "filter" library (one per JVM)
public class FaceCameraActivityTest {
    /**
     * Kept so that close can take the activity through pause, stop and destroy.
     */
    private ActivityController<FaceCameraActivity> controller;
    private FaceCameraActivity activity;
    /**
     * Set only by playSurface, so close skips the surface-destroyed callbacks in tests that never
     * played the surface.
     */
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** Starts the camera screen with a front camera and these permissions granted. */
    private void start(String... granted) {
        // Camera id 0 is the front camera; switchCameraOpensTheOtherCamera adds id 1 as a back
        // camera before calling start.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Granted before the activity is built, so its first permission check already sees them;
        // with none granted, the camera permission is left to be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(FaceCameraActivity.class).setup();
        activity = controller.get();
        idle(); // the first layout pass asks for the permissions
    }

    private void startGranted() {
        start(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Android creates the camera fragment's preview surface once it is laid out. */
    private void playSurface() {
        // The camera is opened off the main thread, so this polls until the static camera thread
        // has a camera.
        Waits.until("camera opened", () -> UlsRenderer.mCameraThread != null && UlsRenderer.mCameraThread.getCamera() != null);
        View view = tracker().surfaceView;
        // The fake holder collects every callback registered on the SurfaceView; created and then
        // changed are played in that order, with the view's laid-out size.
        holder = shadowOf(tracker().surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        Waits.until("preview", () -> shadowOf(UlsRenderer.mCameraThread.getCamera()).isPreviewing());
    }

    @After
    public void close() throws Exception {
        // Surface callbacks end first, then the lifecycle, matching the order Android destroys a
        // visible surface.
        if (holder != null) {
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
                cb.surfaceDestroyed(holder);
            }
        }
        controller.pause().stop().destroy();
        // The mask copy and the ffmpeg run it starts end before the next test sets its folder.
        Waits.asyncTasksEnded();
        Waits.ffmpegEnded();
        // Animation slots are static, so clearing them keeps one test's masks out of the next.
        UlsFaceAR.cleanAllAnimationObjects();
    }

    @Test
    public void grantedPermissionsCopyEveryMaskOfTheStripAndStartTheCamera() throws Exception {
        startGranted();
        Waits.asyncTasksEnded();
        RecyclerView strip = activity.findViewById(R.id.recycler_styles);
        List<EffectAndFilterItemView> items = Waits.field(activity, "itemList");
        // 31 items: two empty spacers at each end, "none", and 26 masks.
        assertEquals(31, strip.getAdapter().getItemCount());
        // Two empty items at each end, "none", then the 26 masks, each copied file by file.
        assertEquals("", items.get(2).getLabel());
        assertEquals("dog", items.get(3).getLabel());
        assertEquals("yellow_glitter", items.get(28).getLabel());
        // subList(3, 29) covers the 26 masks. Each copy under maskAndGlassesPath must have the
        // same length as its asset, and each asset folder must hold more than one file.
        for (EffectAndFilterItemView item : items.subList(3, 29)) {
            String dir = "masks_v3/" + item.getLabel();
            String[] names = activity.getAssets().list(dir);
            assertTrue(dir, names.length > 1);
            for (String name : names) {
                File copy = new File(FaceCameraActivity.maskAndGlassesPath + dir + "/" + name);
                try (InputStream asset = activity.getAssets().open(dir + "/" + name)) {
                    assertEquals(copy.getPath(), asset.available(), copy.length());
                }
            }
        }
        assertNotNull(tracker());
        Waits.until("camera opened", () -> UlsRenderer.mCameraThread != null && UlsRenderer.mCameraThread.getCamera() != null);
        // Once the butterfly's frames are made, no mask shows a spinner.
        Waits.ffmpegEnded();
        // Runs the main-thread work queued once ffmpeg ended, which is what clears the loading
        // flags checked below.
        idle();
        for (EffectAndFilterItemView item : items) {
            assertFalse(item.getLabel(), item.isLoading);
        }
    }

    @Test
    public void aRefusedCameraShowsTheWarningAndOkClosesTheScreen() {
        start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only the camera is requested, although storage was not granted either.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // A denial only shows the warning; the activity stays open until the user presses OK.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_warn_camera), shadowOf(warning).getMessage());
        assertFalse(activity.isFinishing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // A refused camera never creates the tracker fragment, and no masks are copied.
        assertNull(tracker());
        assertFalse(new File(FaceCameraActivity.maskAndGlassesPath, "masks_v3").exists());
    }

    @Test
    public void theDatMaskGetsItsPngFramesFromFfmpegAndPlaysThem() throws Exception {
        startGranted();
        Waits.asyncTasksEnded();
        // Item index maps to mask index by subtracting the two leading spacers: butterfly at item
        // 9 is mask 7, as switchMask(7) below uses, and dog at item 3 is mask 1.
        EffectAndFilterItemView butterfly = Waits.<List<EffectAndFilterItemView>>field(activity, "itemList").get(9);
        assertEquals("butterfly", butterfly.getLabel());
        Waits.ffmpegEnded();
        idle();
        assertFalse(butterfly.isLoading);
        File dir = new File(FaceCameraActivity.maskAndGlassesPath + "masks_v3/butterfly");
        for (int i = 1; i <= 3; i++) {
            assertNotNull(BitmapFactory.decodeFile(new File(dir, "wings" + i + ".png").getPath()));
        }
        // The video yields exactly three PNG frames, so there is no fourth.
        assertFalse(new File(dir, "wings4.png").exists());
        activity.switchMask(7); // as the strip does when butterfly snaps to the centre
        idle();
        assertPlays(0, "butterfly/wings1.png", "butterfly/wings2.png", "butterfly/wings3.png");
        // Slot 0 gets a positive width once its frames are loaded.
        assertTrue(AnimationObjectHolder.getNewAnimationObject(0).animWidth > 0);
    }

    @Test
    public void everyMaskVideoGetsItsFramesThoughFfmpegRunsOneCommandAtATime() throws Exception {
        // A stored mask with two videos and no frames yet: the scan at start asks for both at once.
        File twins = new File(Environment.getExternalStorageDirectory()
                + RuntimeEnvironment.getApplication().getString(R.string.directory) + "masks_v3/twins");
        // Copied before start, under external storage plus the directory string, so the scan at
        // start finds it.
        copyVideoMask(twins);
        startGranted();
        Waits.asyncTasksEnded();
        // A downloaded mask with two videos.
        File duo = new File(FaceCameraActivity.maskAndGlassesPath + "masks_v3/duo");
        copyVideoMask(duo);
        // The mask panel is opened before the listener is read from activity.maskHelper.
        activity.findViewById(R.id.mask_fragment).performClick();
        idle();
        maskListener().maskDownloaded(item("duo", duo));
        String[] frames = {"twins/left1.png", "twins/right1.png", "duo/left1.png", "duo/right1.png", "butterfly/wings1.png"};
        // Each poll advances the main looper one second so that queued frame extractions proceed.
        // All five names are resolved against twins' parent folder, so this relies on
        // maskAndGlassesPath + "masks_v3" being that same folder.
        Waits.until("the frames of every video", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return Arrays.stream(frames).allMatch(f -> new File(twins.getParentFile(), f).exists());
        });
    }

    @Test
    public void aDownloadedMaskAlreadyOnTheStripIsSelectedAndItsOutdatedMaskJsonReplaced() throws Exception {
        startGranted();
        Waits.asyncTasksEnded();
        File dog = new File(FaceCameraActivity.maskAndGlassesPath + "masks_v3/dog");
        File json = new File(dog, "mask.json");
        // Writes version 2 into the copied mask.json so that it counts as outdated when the same
        // mask is downloaded again.
        Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath())).replace("\"version\":3", "\"version\":2").getBytes());
        activity.findViewById(R.id.mask_fragment).performClick();
        idle();
        maskListener().maskDownloaded(item("dog", dog)); // tapped in the online list once more
        settle();
        // Mask index 1 is dog (item 3); its mask.json must be back at version 3, and its ears must
        // play.
        assertEquals(1, activity.currMaskIndex);
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(json.toPath()))).getInt("version"));
        assertPlays(0, "dog/ears1.png", "dog/ears2.png");
    }

    @Test
    public void tappingAStripItemPlaysThatMasksFrames() throws Exception {
        startGranted();
        Waits.asyncTasksEnded();
        RecyclerView strip = activity.findViewById(R.id.recycler_styles);
        // The fifth item is polkadog: the strip scrolls it to the centre and plays it.
        strip.findViewHolderForAdapterPosition(4).itemView.performClick();
        settle();
        // Adapter position 4 minus the two spacers gives mask index 2.
        assertEquals(2, activity.currMaskIndex);
        AnimationObject ears = AnimationObjectHolder.getNewAnimationObject(0);
        // The ears are anchored to landmark point 27 rather than to a screen coordinate.
        assertEquals(27, ears.pointIndex);
        assertFalse(ears.useCoordinate);
        assertTrue(ears.animWidth > 0);
        assertPlays(0, "polkadog/ears1.png", "polkadog/ears2.png");
        assertPlays(1, "polkadog/nose1.png");
        // Polkadog fills slots 0 and 1 only.
        assertNull(frame(2));
    }

    @Test
    public void swipesWrapAroundTheMasksAndNoneClearsThem() throws Exception {
        startGranted();
        Waits.asyncTasksEnded();
        assertEquals(0, activity.currMaskIndex);
        swipe(200); // right, from "none" round to the last mask
        // The index changes as soon as the swipe ends, and the settle that follows must not move
        // it.
        assertEquals(26, activity.currMaskIndex);
        settle();
        assertEquals(26, activity.currMaskIndex);
        assertPlays(0, "yellow_glitter/glitter1.png", "yellow_glitter/glitter2.png", "yellow_glitter/glitter3.png");
        assertPlays(1, "yellow_glitter/sparkle1.png", "yellow_glitter/sparkle2.png");
        AnimationObject sparkle = AnimationObjectHolder.getNewAnimationObject(1);
        assertTrue(sparkle.useCoordinate);
        // The sparkle is drawn at the fixed coordinate (640, 360) instead of at a landmark.
        assertEquals(640, sparkle.animateAtXcoord);
        assertEquals(360, sparkle.animateAtYcoord);

        swipe(-200); // left, from the last mask round to "none"
        assertEquals(0, activity.currMaskIndex);
        settle();
        assertEquals(0, activity.currMaskIndex);
        // Choosing "none" empties slots 0 through 9.
        for (int z = 0; z < 10; z++) {
            assertNull(frame(z));
        }
    }

    @Test
    public void aPhotoOpensTheSaveScreenWhichSavesSharesAndRetakes() {
        // scanned is static, so it is emptied before the provider is registered under the
        // authority "media".
        MediaProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Each test gets its own external storage folder; FileProvider keeps the first one it read.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        startGranted();
        playSurface();
        // The capture click comes before the frame update, so the next drawn frame is saved as the
        // picture.
        activity.findViewById(R.id.toggleCapture_button).performClick();
        // The camera's next image reaches the render thread, which draws it and saves the picture.
        UlsRenderer.mRenderThread.getHandler().sendUpdateTexImage();
        Waits.until("save screen", () -> saveScreen() != null && saveScreen().isVisible());
        String photo = activity.savePath;
        assertTrue(photo.endsWith(".png"));
        // The save screen is attached inside save_fragment_container.
        assertEquals(activity.findViewById(R.id.save_fragment_container), saveScreen().getView().getParent());
        ImageView image = saveScreen().getView().findViewById(R.id.image_view);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap png = BitmapFactory.decodeFile(photo);
        // The shown bitmap must have the saved PNG's size.
        assertEquals(png.getWidth(), shown.getWidth());
        assertEquals(png.getHeight(), shown.getHeight());

        saveScreen().getView().findViewById(R.id.fragment_save_save).performClick();
        assertEquals("Image saved in gallery!", ShadowToast.getTextOfLatestToast());
        // The media scan arrives asynchronously, so this polls MediaProvider.scanned for the
        // photo's absolute path.
        Waits.until("media scan", () -> MediaProvider.scanned.contains(new File(photo).getAbsolutePath()));

        saveScreen().getView().findViewById(R.id.fragment_save_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share intent carries a content URI from the FileProvider authority, not a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.elvalia.beauty.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(new File(photo).getName()));

        saveScreen().getView().findViewById(R.id.fragment_save_retake).performClick();
        idle();
        assertNull(saveScreen());
        // Retake removes the save screen and leaves the exit screen hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_admob_native_exit).getVisibility());
    }

    @Test
    public void recordingAsksForTheMicThenStartsStopsAndOpensTheSaveScreenForTheVideo() {
        startGranted();
        playSurface();
        // The first tap only asks for the microphone; isCapturing stays true until the result
        // arrives.
        activity.findViewById(R.id.toggleRecording_button).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        assertTrue(activity.isCapturing);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, capturing ends and the progress view is shown.
        assertFalse(activity.isCapturing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressview).getVisibility());

        View capture = activity.findViewById(R.id.toggleCapture_button);
        // With recording chosen, the capture button starts a video at a new .mp4 path, and a
        // second tap stops it.
        capture.performClick();
        assertTrue(activity.bRecordingVideo);
        String video = activity.savePath;
        assertTrue(video.endsWith(".mp4"));
        capture.performClick();
        assertFalse(activity.bRecordingVideo);
        assertTrue(activity.progress.isShowing());
        // The render thread finishes the file and asks for the save screen, which opens 3 s later.
        Waits.until("recording stopped", () -> activity.pdCanceller.hasCallbacks(activity.progressRunnable));
        // Advancing 2900 ms must not open the save screen; the extra 100 ms that follow reach the
        // 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(saveScreen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.progress.isShowing());
        assertEquals(video, saveScreen().path);
        assertFalse(saveScreen().isPhoto);
        assertEquals(View.VISIBLE, saveScreen().getView().findViewById(R.id.video_view).getVisibility());
        assertFalse(activity.handler.hasCallbacks(activity.runnable)); // the recording's poll ended with it
    }

    @Test
    public void switchCameraOpensTheOtherCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        startGranted();
        playSurface();
        // The front camera, id 0, is opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera front = UlsRenderer.mCameraThread.getCamera();
        activity.findViewById(R.id.switch_camera).performClick();
        Waits.until("back camera preview", () -> UlsRenderer.mCameraThread.getCamera() != null
                && UlsRenderer.mCameraThread.getCamera() != front
                && shadowOf(UlsRenderer.mCameraThread.getCamera()).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The switch releases the front camera before the back preview runs.
        assertTrue(shadowOf(front).isReleased());
    }

    @Test
    public void backShowsTheExitScreenWhereCancelHidesItAndOkCloses() {
        startGranted();
        View exit = activity.findViewById(R.id.layout_admob_native_exit);
        activity.onBackPressed();
        // Back only shows the exit screen; cancel hides it, and OK on a second back finishes the
        // activity.
        assertEquals(View.VISIBLE, exit.getVisibility());
        activity.findViewById(R.id.exit_screen_cancel).performClick();
        assertEquals(View.INVISIBLE, exit.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.findViewById(R.id.exit_screen_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    private MaskHelper.MaskListener maskListener() {
        // Read reflectively by field name from the helper the mask panel uses.
        return Waits.field(activity.maskHelper, "maskListener");
    }

    private EffectAndFilterItemView item(String label, File dir) {
        // An item as the online list would hand it over, with only a label and a folder path set.
        EffectAndFilterItemView item = new EffectAndFilterItemView(activity, 100);
        item.setLabel(label);
        item.path = dir.getPath();
        return item;
    }

    /** A mask folder with two copies of the butterfly's video, left.dat and right.dat. */
    private static void copyVideoMask(File dir) throws Exception {
        dir.mkdirs();
        for (String name : new String[]{"left.dat", "right.dat", "mask.json"}) {
            // Both .dat names are copies of the butterfly's wings.dat, and mask.json is copied
            // unchanged. Files.copy throws if a target already exists.
            String asset = name.endsWith(".dat") ? "wings.dat" : name;
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("masks_v3/butterfly/" + asset)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
    }

    private static void idle() {
        // Runs every main-looper task due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the strip's smooth scroll run out; it then snaps and plays the centred mask. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private TrackerFragment tracker() {
        // Null until the camera permission leads the activity to add the tracker fragment.
        return (TrackerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private FaceCameraSaveFragment saveScreen() {
        return (FaceCameraSaveFragment) activity.getSupportFragmentManager().findFragmentByTag("save");
    }

    /** A quick horizontal fling across the camera view, the finger moving dx pixels. */
    private void swipe(float dx) {
        View view = tracker().surfaceView;
        long t = SystemClock.uptimeMillis();
        // For dx = 200 on a view W pixels wide, the finger goes down at W/2 - 100 and lifts at W/2
        // + 100, taking 40 ms in total, so the gesture reads as a fast fling.
        float x = view.getWidth() / 2f - dx / 2;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The frame ("mask/frameN.png") that animation slot z shows, or null when it is empty. */
    private static String frame(int z) {
        AnimationObject o = AnimationObjectHolder.getNewAnimationObject(z);
        // A slot that is not alive counts as empty.
        if (!o.alive) {
            return null;
        }
        File f = new File(o.animObjPath);
        // For ".../masks_v3/dog/ears1.png" this gives "dog/ears1.png".
        return f.getParentFile().getName() + "/" + f.getName();
    }

    /** Over the ticks of the frame loop (~33 ms each), slot z shows these frames in turn, then the first again. */
    private static void assertPlays(int z, String... frames) {
        // Advances at most frames.length ticks until the slot shows the first frame, which aligns
        // the check with the loop's phase.
        for (int i = 0; i < frames.length && !frames[0].equals(frame(z)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        for (String f : frames) {
            assertEquals(f, frame(z));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        // After the last frame, the loop must wrap back to the first.
        assertEquals(frames[0], frame(z));
    }

    /** The device's media provider, as far as the media scanner asks it: it notes each file to scan. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the test can read what the provider saw, and synchronized because scan
         * calls can arrive off the test thread while Waits polls the list.
         */
        static final List<String> scanned = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg carries the scanned file's path, which the photo test matches against its
            // absolute path.
            scanned.add(arg);
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded; the remaining overrides are stubs
            // that the scanner path does not need.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
