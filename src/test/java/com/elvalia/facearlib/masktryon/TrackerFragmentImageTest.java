/*
 * Drives the still-image editor's fragment and its render thread under Robolectric, and checks the
 * messages they post and the values they hand the beautify filter. The first test plays Android's
 * surface callbacks by hand, collects what the render thread posts to a main-looper handler, and
 * polls that list with Waits.until. The second builds a render thread without starting it and
 * calls its private updaters by reflection on hand-filled shape and pose arrays. Both reach the
 * code through static state: UlsRendererImage.mRenderThread and
 * GPUImageHelper.beautifyFilterImage.
 */
package com.elvalia.facearlib.masktryon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.elvalia.facearlib.Waits;
import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.renderer.ProcessAndRenderThreadImage;

import gpuimage.util.GPUImageHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/** The still-image editor's render chain. GL draws nothing under Robolectric: no pixels are checked. */
@RunWith(RobolectricTestRunner.class)
public class TrackerFragmentImageTest {

    @Test
    public void renderThreadStartsOnTheSurfaceAndSendsFramesOfItsSize() {
        List<Message> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles a message once handleMessage
                // returns, which would clear its what and data before the test reads them.
                received.add(Message.obtain(msg));
            }
        };
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The 64x48 bitmap differs from the 320x240 surface given below, so the size asserts show
        // that the drawn frame follows the surface, not the image.
        TrackerFragmentImage fragment = TrackerFragmentImage.newInstance("key",
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), handler);
        // Another editor's fragment, made later, keeps its own image and handler.
        TrackerFragmentImage.newInstance("key", Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888),
                new Handler(Looper.getMainLooper()));
        // commitNow attaches the fragment synchronously, so fragment.surfaceView exists on the
        // next line.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        // Android's part: the surface appears, then gets its size.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(fragment.surfaceView).getFakeSurfaceHolder();
        // Each registered callback gets created and then changed, the order a real SurfaceView
        // follows.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 320, 240);
        }
        // The tracker stand-in is not activated, so the landmark message carries no face.
        Waits.until("landmark message", () -> received.stream().anyMatch(m -> m.what == -1001));
        Message landmarks = received.stream().filter(m -> m.what == -1001).findFirst().get();
        assertNull(landmarks.getData().getFloatArray("landmarks"));
        // An empty image buffer makes the render thread process again and post another landmark
        // message, hence the wait for a count of two.
        UlsRendererImage.mRenderThread.getHandler().sendProcessImage(new byte[0]);
        Waits.until("second landmark message", () -> received.stream().filter(m -> m.what == -1001).count() == 2);

        // sendDraw asks for a drawn frame, which arrives as a -1000 message carrying a Bitmap
        // under "data".
        UlsRendererImage.mRenderThread.getHandler().sendDraw();
        Waits.until("frame message", () -> received.stream().anyMatch(m -> m.what == -1000));
        Bitmap frame = received.stream().filter(m -> m.what == -1000).findFirst().get().getData().getParcelable("data");
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        assertNotNull(UlsRendererImage.mTDModelPart); // the lens model from the assets

        // Held in a local so the thread can still be checked once the surface is destroyed.
        ProcessAndRenderThreadImage thread = UlsRendererImage.mRenderThread;
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        // Checked at once with no wait, so surfaceDestroyed has stopped the render thread by the
        // time it returns.
        assertFalse(thread.isAlive());
        controller.pause().stop().destroy();
    }

    @Test
    public void landmarksReachTheStillBeautifyFilterNormalised() throws Exception {
        // Built but not started; the expected values below fit landmark coordinates divided by
        // this 200x100 bitmap's width and height.
        ProcessAndRenderThreadImage thread = new ProcessAndRenderThreadImage(null, null, "key", 1,
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), null);
        // 66 landmarks as x,y pairs: point i's x is at 2*i and its y at 2*i+1. Every point starts
        // at the image centre (100,50).
        float[] shape = new float[132];
        for (int i = 0; i < 66; i++) {
            shape[2 * i] = 100;
            shape[2 * i + 1] = 50;
        }
        shape[72] = 40; shape[73] = 20;    // point 36, left eye outer corner
        shape[78] = 60; shape[79] = 30;    // point 39
        shape[96] = 120; shape[97] = 80;   // point 48, mouth left
        ((float[][]) Waits.field(thread, "mShape"))[0] = shape;
        ((float[][]) Waits.field(thread, "mPose"))[0] = new float[]{0, 0, 0, 100, 50, 1};
        for (String update : new String[]{"updateEyes", "updateMouth"}) {
            Method m = ProcessAndRenderThreadImage.class.getDeclaredMethod(update, int.class);
            m.setAccessible(true);
            m.invoke(thread, 0);
        }
        // eyeLeft matches the mid-point of points 36 and 39, (50,25), over the size: 50/200 = 0.25
        // and 25/100 = 0.25.
        assertArrayEquals(new float[]{0.25f, 0.25f}, Waits.field(GPUImageHelper.beautifyFilterImage, "eyeLeft"), 1e-6f);
        // mouthL is point 48 over the size: 120/200 = 0.6 and 80/100 = 0.8.
        assertArrayEquals(new float[]{0.6f, 0.8f}, Waits.field(GPUImageHelper.beautifyFilterImage, "mouthL"), 1e-6f);
        // The radius matches the span from point 36 to point 39 in normalised units, (20/200,
        // 10/100) = (0.1, 0.1), whose length is about 0.1414.
        float radius = ((float[]) Waits.field(GPUImageHelper.beautifyFilterImage, "eyeRadius"))[0];
        assertEquals(Math.hypot(0.1, 0.1), radius, 1e-6);

        // No face: every point is -100.
        ((float[][]) Waits.field(thread, "mPose"))[0] = null;
        ((float[][]) Waits.field(thread, "mShape"))[0] = null;
        // With both slots null, the eye updater writes -100 for each coordinate, asserted with a
        // zero delta.
        Method m = ProcessAndRenderThreadImage.class.getDeclaredMethod("updateEyes", int.class);
        m.setAccessible(true);
        m.invoke(thread, 0);
        assertArrayEquals(new float[]{-100f, -100f}, Waits.field(GPUImageHelper.beautifyFilterImage, "eyeLeft"), 0f);
    }
}
