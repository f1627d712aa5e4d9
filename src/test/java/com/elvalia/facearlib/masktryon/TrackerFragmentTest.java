/*
 * Runs the live camera fragment under Robolectric with a front camera registered in ShadowCamera,
 * and checks what reaches the tracker, the picture writer, the face-detection setup and the frame
 * readers. Before each test, openCameraAndSurface opens camera 0 through the fragment, plays the
 * surface callbacks at 720x1280 and waits until the camera preview runs. After each test, close
 * destroys the surface and the activity and clears the static animation objects. The tests reach
 * the threads through UlsRenderer's static fields, read private fields with Waits.field, and poll
 * with Waits.until, since the camera and render threads run for real.
 */
package com.elvalia.facearlib.masktryon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.Waits;
import com.elvalia.facearlib.gl.SimplePlane;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.renderer.AnimationObject;
import com.elvalia.facearlib.renderer.AnimationObjectHolder;
import com.elvalia.facearlib.renderer.CameraThread;
import com.elvalia.facearlib.renderer.GetCamFrameHandlerController;
import com.elvalia.facearlib.renderer.RenderHandler;

import gpuimage.util.GPUImageHelper;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live camera path with a ShadowCamera: camera thread, render thread, preview frames. GL
 * draws nothing under Robolectric, so frames and pictures carry no image content.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerFragmentTest {
    private ActivityController<FragmentActivity> controller;
    /**
     * The last test swaps fragment and holder for a new pair, so close tears down whichever pair
     * is current.
     */
    private TrackerFragment fragment;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void openCameraAndSurface() {
        // Camera 0 must be registered before the fragment opens it, or ShadowCamera has no info to
        // report for it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = TrackerFragment.newInstance("key", 0, 0);
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // The camera opens on the camera thread, so the test polls for it instead of checking at
        // once.
        Waits.until("camera opened", () -> UlsRenderer.mCameraThread.getCamera() != null);

        holder = shadowOf(fragment.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            // A portrait surface, 720 wide and 1280 high.
            cb.surfaceChanged(holder, 0, 720, 1280);
        }
        // The render thread hands its SurfaceTexture to the camera thread, which starts the preview.
        Waits.until("preview", () -> shadowOf(UlsRenderer.mCameraThread.getCamera()).isPreviewing());
    }

    @After
    public void close() {
        // The surface is ended before the activity's own teardown runs.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        controller.pause().stop().destroy();
        // The animation objects are static, so without this they would carry over into the next
        // test.
        UlsFaceAR.cleanAllAnimationObjects();
    }

    @Test
    public void previewFramesReachTheTrackerAndAPictureIsTakenOnTheNextFrame() {
        // A scene sticker 360 px left of the frame centre, at the top edge.
        AnimationObject scene = new AnimationObject();
        // With a 1280-wide frame the centre is at x = 640, and 640 - 360 = 280.
        scene.alive = true;
        scene.useCoordinate = true;
        scene.animateAtXcoord = 280;
        scene.animateAtYcoord = 0;
        scene.animWidth = 10;
        scene.animHeight = 10;
        scene.animPlane = new SimplePlane(1f, 1f);
        AnimationObjectHolder.setNewAnimationObjects(1, scene);

        Camera camera = UlsRenderer.mCameraThread.getCamera();
        // 1280*720*3/2 = 1,382,400 bytes, the size of one NV21 frame at 1280x720.
        shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        // No face is tracked (the SDK stand-in is not activated): only the scene sticker is placed.
        assertSame(scene, AnimationObjectHolder.getAnimationObject(1));
        // Asserted straight after the callback with no wait, so the sticker's placement is done by
        // the time invokePreviewCallback returns.
        assertEquals(1.0f, (float) Waits.field(scene.animPlane, "px"), 1e-6f);
        assertEquals(1.0f, (float) Waits.field(scene.animPlane, "py"), 1e-6f);

        File picture = new File(controller.get().getCacheDir(), "photos/shot.png");
        AtomicInteger successes = new AtomicInteger();
        // Only successes are counted; with the failure callback empty, a failed picture shows up
        // as a time-out in the wait below.
        fragment.takePic(picture.getPath(), new OnTakePicListener() {
            @Override
            public void onTakePicSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onTakePicFail() {
            }
        });
        // A new camera image, as the SurfaceTexture would announce it.
        UlsRenderer.mRenderThread.getHandler().sendUpdateTexImage();
        // The picture waits for a new frame, which the sendUpdateTexImage call above supplies.
        Waits.until("picture", () -> successes.get() == 1);
        // A non-empty file shows the picture was written, even though GL drew no content into it.
        assertTrue(picture.length() > 0);
    }

    @Test
    public void aCameraThatDetectsFacesGetsTheListenerAndFaceBoxesSpanThePreview() {
        // Kept so the reopened camera can be told apart from this one.
        Camera before = UlsRenderer.mCameraThread.getCamera();
        // ShadowCamera keeps each camera's parameters: camera 0 now detects faces.
        before.getParameters().set("max-num-detected-faces-hw", 3);
        // Pausing and resuming closes the camera and opens it again, so the changed parameters are
        // in place when it is opened.
        controller.pause().resume();
        // The wait needs a different Camera object, since the old one stays non-null until it is
        // replaced.
        Waits.until("camera opened again", () -> UlsRenderer.mCameraThread.getCamera() != null
                && UlsRenderer.mCameraThread.getCamera() != before);
        CameraThread thread = UlsRenderer.mCameraThread;
        // The camera thread itself is registered as the face-detection listener.
        assertSame(thread, Waits.field(thread.getCamera(), "mFaceListener"));
        // The driver's face space spans -1000..1000 on both axes.
        RectF face = new RectF(-1000, -1000, 1000, 1000);
        ((Matrix) Waits.field(thread, "mMatrix")).mapRect(face);
        // Worked example: the corner (-1000,-1000) maps to (0,0) and (1000,1000) maps to
        // (mCameraWidth, mCameraHeight).
        assertEquals(new RectF(0, 0, UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight), face);
    }

    @Test
    public void aRecreatedFragmentHandsTheRenderThreadTheOffsetsOfItsArguments() {
        // Only the arguments bundle is used; the instance made here is never attached.
        Bundle args = TrackerFragment.newInstance("key", -8, -6).getArguments();
        // The process died: the static fields start over, the fragment's arguments are restored.
        ReflectionHelpers.setStaticField(TrackerFragment.class, "offX", 0);
        // Zeroed so that -8 and -6 can only come from the restored arguments.
        ReflectionHelpers.setStaticField(TrackerFragment.class, "offY", 0);
        // Ends the old fragment's surface before the replacement takes its place.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        fragment = new TrackerFragment();
        fragment.setArguments(args);
        // replace leaves the new fragment as the only one in the content view.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        holder = shadowOf(fragment.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            // Creation alone, with no surfaceChanged, is enough for the offsets to reach the
            // render thread.
            cb.surfaceCreated(holder);
        }
        // UlsRenderer.mRenderThread now refers to the thread started for the new surface.
        assertEquals(-8, (int) Waits.field(UlsRenderer.mRenderThread, "mOffX"));
        assertEquals(-6, (int) Waits.field(UlsRenderer.mRenderThread, "mOffY"));
    }

    @Test
    public void toneCurveAndFrameRequestsAreServedByTheRenderThread() {
        // The old filter is kept so its replacement can be detected.
        GPUImageToneCurveFilter before = GPUImageHelper.toneCurveFilter;
        FragmentActivity activity = controller.get();
        // The raw resource is looked up by name.
        int curve = activity.getResources().getIdentifier("default_curve", "raw", activity.getPackageName());
        UlsFaceAR.adjustToneCurve(activity.getResources().openRawResource(curve));
        // The filter is replaced asynchronously, so the test waits for a different object.
        Waits.until("tone curve", () -> GPUImageHelper.toneCurveFilter != before);
        PointF[] points = Waits.field(GPUImageHelper.toneCurveFilter, "rgbCompositeControlPoints");
        // The curve's composite channel holds two control points, the last at (1,1).
        assertEquals(2, points.length);
        assertEquals(1f, points[1].x, 1e-6f);
        assertEquals(1f, points[1].y, 1e-6f);

        // The frame output is set to 32x24 with no rotation.
        UlsFaceAR.setCameraOutFrameSizeAndRotate(32, 24, false);
        RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
        // Expected buffer sizes: ARGB is 32*24*4 = 3072 bytes; NV21 and I420 are 32*24*3/2 = 1152
        // bytes each, a full-size luma plane plus chroma at a quarter of that size per channel.
        Object[][] cases = {{UlsFaceAR.ImageDataType.ARGB, 32 * 24 * 4},
                {UlsFaceAR.ImageDataType.NV21, 32 * 24 * 3 / 2}, {UlsFaceAR.ImageDataType.I420, 32 * 24 * 3 / 2}};
        for (Object[] c : cases) {
            AtomicReference<int[]> frame = new AtomicReference<>();
            // Clears the previous case's request before a new listener is set.
            GetCamFrameHandlerController.stopGetCameraFrame();
            UlsFaceAR.CameraFrameListener listener = (buffer, width, height, bmp) -> {
                ByteBuffer data = buffer[0];
                // Only frames whose buffer has this case's size are recorded; all others are
                // ignored.
                if (data != null && data.capacity() == (int) c[1]) {
                    frame.set(new int[]{width, height});
                }
            };
            Waits.until("frame " + c[0], () -> {
                // The previous type's last request can still take the render thread's one request
                // slot after this one was made, so the request is made again until it is served.
                GetCamFrameHandlerController.getCameraFrame((UlsFaceAR.ImageDataType) c[0], listener);
                // Each new texture image gives the render thread a frame on which to serve the
                // pending request.
                rh.sendUpdateTexImage();
                return frame.get() != null;
            });
            assertEquals(32, frame.get()[0]);
            assertEquals(24, frame.get()[1]);
        }
        // A final stop, so that no frame request outlives the test.
        GetCamFrameHandlerController.stopGetCameraFrame();
    }
}
