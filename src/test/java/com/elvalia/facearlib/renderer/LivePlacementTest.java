/*
 * Exercises the animation-object slots and the live placement of a tracked face's sticker under
 * Robolectric with native graphics. The first test checks that slots 0 to 10 start populated and
 * that cleaning clears slot 3 while slot 10 stays alive. The second test hand-builds one face's
 * landmarks and pose and feeds them to ProcessAndRenderThread.updateFace. It then reads the
 * sticker plane's position, rotation and vertices, the beautify filter's eye point and the found
 * and lost callback counts. Static renderer, camera and slot state is shared across tests, so it
 * is reset after each one.
 */
package com.elvalia.facearlib.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.elvalia.facearlib.FaceARLibJNI;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.Waits;
import com.elvalia.facearlib.gl.SimplePlane;
import com.elvalia.facearlib.gl.UlsRenderer;

import gpuimage.util.GPUImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Slot bookkeeping and placement of the live layers from tracked landmarks (no GL involved). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePlacementTest {

    /**
     * Slots, the watermark slot and the renderer and camera-thread statics are all static, so
     * anything one test puts there would otherwise still be in place for the next test.
     */
    @After
    public void clearSlots() {
        UlsFaceAR.cleanAllAnimationObjects();
        UlsFaceAR.cleanWatermarkWhileRecording();
        UlsRenderer.ulsrender = null;
        UlsRenderer.mCameraThread = null;
    }

    @Test
    public void slotsStartFilledAndCleaningKeepsTheWatermark() {
        // Indices 0 through 10 are checked: both the current and the pending object of each of
        // these eleven slots must exist before any insert.
        for (int z = 0; z < 11; z++) {
            assertNotNull(AnimationObjectHolder.getAnimationObject(z));
            assertNotNull(AnimationObjectHolder.getNewAnimationObject(z));
        }
        // Slot 10 and slot 3 both get live stickers; after cleanAllAnimationObjects only slot 3 is
        // dead, which is the difference the test name describes.
        AnimationObjectHolder.setNewAnimationObjects(10, sticker());
        AnimationObjectHolder.setNewAnimationObjects(3, sticker());
        UlsFaceAR.cleanAllAnimationObjects();
        assertFalse(AnimationObjectHolder.getNewAnimationObject(3).alive);
        assertTrue(AnimationObjectHolder.getNewAnimationObject(10).alive);
    }

    @Test
    public void aTrackedFaceMovesItsStickerAndTheBeautifyPointsAndFiresTheCallbacks() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UlsRenderer.ulsrender = new UlsRenderer(activity);
        UlsRenderer.mCameraThread = new CameraThread(activity);
        // The camera rotation of 90 matches the rotation passed to updateTracking below, so both
        // report the same orientation.
        UlsRenderer.mCameraThread.mCameraRotation = 90;
        // A 100 x 50 sticker frame anchored to landmark 30, as the mask player inserts it.
        File png = new File(activity.getCacheDir(), "nose1.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 100 x 50 PNG gives the 2:1 aspect the vertex checks rely on; initMat reads
            // it into the native mat and fills size.
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long mat = FaceARLibJNI.createMat();
        int[] size = new int[2];
        assertTrue(FaceARLibJNI.initMat(png.getPath(), mat, size));
        // The sticker goes into slot 0, is anchored to landmark 30 and uses a scale of 2f, which
        // is the 2 in the size comment below.
        UlsFaceAR.insertAnimationObjectAtIndex(0, png.getPath(), mat, size, 30, false, 2f);
        AnimationObject nose = AnimationObjectHolder.getNewAnimationObject(0);
        // calls[0] counts face-found events and calls[1] counts face-lost events; an array lets
        // the anonymous callback increment them.
        int[] calls = new int[2];
        ProcessAndRenderThread.setFaceDetectionCallback(new UlsFaceAR.FaceDetectionCallback() {
            @Override
            public void onNewlyFaceDeteced() {
                calls[0]++;
            }

            @Override
            public void onFaceLost() {
                calls[1]++;
            }
        });

        // Front camera shown at 90 degrees, as the camera thread reports it.
        ProcessAndRenderThread thread = new ProcessAndRenderThread(null, activity, "key", 1, 0, 0);
        // Passing true with 90 degrees sets the front, rotated case that the mirroring and turning
        // in the eye check depend on.
        thread.updateTracking(90, true);
        // The 132 floats are 66 (x, y) pairs, so landmark n sits at indices 2n and 2n + 1; all
        // unset points stay at 0.
        float[] shape = new float[132];
        shape[60] = 960; shape[61] = 180;                  // point 30
        shape[72] = 640; shape[73] = 180;                  // point 36
        shape[78] = 640; shape[79] = 180;                  // point 39
        float[][] pose = {{0f, 0f, 0f, 640f, 360f, 0.5f}};
        // A one-face frame of 1280 x 720: the single shape, pose and empty per-face arrays make up
        // face 0.
        thread.updateFace(1280, 720, new float[][]{shape}, new float[1][], pose, new float[1], new float[1][], new float[1][]);

        // Placement must update the inserted object itself, which is now the current object of
        // slot 0.
        assertSame(nose, AnimationObjectHolder.getAnimationObject(0));
        // The expected x is 0.5 scaled by the 1280/720 aspect, about 0.889.
        assertEquals(0.5f * 1280f / 720f, (float) Waits.field(nose.animPlane, "px"), 1e-5f);
        assertEquals(-0.5f, (float) Waits.field(nose.animPlane, "py"), 1e-6f);
        assertEquals(90f, (float) Waits.field(nose.animPlane, "rz_track"), 1e-6f);
        // Size: the 2:1 image at 2 x 0.5 x 0.9; its width runs along the plane's y axis.
        FloatBuffer vertices = Waits.field(nose.animPlane, "mVerticesBuffer");
        // The full width is 2 x 0.5 x 0.9 = 0.9, so the half extents are 0.45 and, for the 2:1
        // image, 0.225; vertex 0 has the half height on x and the half width on y.
        assertEquals(-0.225f, vertices.get(0), 1e-6f);
        assertEquals(-0.45f, vertices.get(1), 1e-6f);
        // Eye centre (640, 180) in the drawn image: mirrored, then turned by 90 degrees.
        assertArrayEquals(new float[]{0.75f, 0.5f}, Waits.field(GPUImageHelper.beautifyFilter, "eyeLeft"), 1e-6f);
        // Both eye landmarks 36 and 39 are at (640, 180), so their centre is (640, 180); the
        // expected (0.75, 0.5) is (1 - 180/720, 640/1280). The first frame with a face fires the
        // found callback exactly once.
        assertEquals(1, calls[0]);

        // Empty per-face arrays mean no face is tracked, so the lost callback fires once and the
        // eye point is reset to (-100, -100).
        thread.updateFace(1280, 720, new float[1][], new float[1][], new float[1][], new float[1], new float[1][], new float[1][]);
        assertEquals(1, calls[1]);
        assertArrayEquals(new float[]{-100f, -100f}, Waits.field(GPUImageHelper.beautifyFilter, "eyeLeft"), 0f);
        // The callback is static, so it is removed here to stop later threads from counting into
        // this test's array; the native mat is freed after it.
        ProcessAndRenderThread.setFaceDetectionCallback(null);
        FaceARLibJNI.deleteMat(mat);
    }

    /**
     * Builds a live slot object with a unit plane, enough for the cleaning test to tell alive from
     * cleared.
     */
    private static AnimationObject sticker() {
        AnimationObject ao = new AnimationObject();
        ao.alive = true;
        ao.animPlane = new SimplePlane(1f, 1f);
        return ao;
    }
}
