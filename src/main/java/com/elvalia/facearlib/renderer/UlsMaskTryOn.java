package com.elvalia.facearlib.renderer;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.elvalia.facearlib.gl.UlsRenderer;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.multifacetrackerlib.UlsTrackerMode;

import java.nio.ByteBuffer;

/**
 * Static facade over UlsRenderer's shared static fields. All threads and the tracker live there,
 * so only one camera session can exist at a time.
 */
public class UlsMaskTryOn {
    /**
     * Initialize the face tracker. This should be done before starting
     * the threads by using startCameraThread and startProcessAndRenderThread methods.
     *
     * @param activity       The activity whose main looper receives the main thread callbacks
     * @param sActivationKey The activation key of the tracker
     * @param sDeviceName    No matter what this value might hold, for convenience. This value can be set as "".
     * @param maxTrackers    The maximum number of face can be tracked at any time.
     * @return whether the tracker was activated
     */
    public static boolean initialize(Activity activity, String sActivationKey, String sDeviceName, int maxTrackers) {
        mMaxTrackers = maxTrackers;
        UlsRenderer.setDevice(Build.DEVICE);
        UlsRenderer.mULSTracker = new UlsMultiTracker(activity, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);
        // The first threshold here is 0.35, while the still-image variant passes 0.2 for both
        // values.
        UlsRenderer.mULSTracker.setTrackerConfidenceThreshold(0.35f, 0.2f);
        // The settings below are applied even if activation fails; only the return value reports
        // the failure.
        boolean bReturnVal = UlsRenderer.mULSTracker.activate(sActivationKey);
        UlsRenderer.mMainThreadHandler = new Handler(activity.getMainLooper());
        UlsRenderer.mULSTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);
        UlsRenderer.mULSTracker.setSticky(true);
        UlsRenderer.mULSTracker.setHighPrecision(true);
        return bReturnVal;
    }

    private static int mMaxTrackers;

    public static void startCameraThread(CameraThread camThread, boolean isFront) {
        UlsRenderer.mCameraThread = camThread;
        UlsRenderer.mCameraThread.setName("Camera thread");
        // Thread.start can run only once per Thread object, so after stopCameraThread a new
        // CameraThread must be passed in.
        UlsRenderer.mCameraThread.start();
        UlsRenderer.mCameraThread.waitUntilReady();
        // The handler is read only after waitUntilReady returns, and it is used without a null
        // check.
        CameraHandler cth = UlsRenderer.mCameraThread.getHandler();
        // This overload opens the camera at the size UlsRenderer already holds; the four-argument
        // overload stores a new size first.
        cth.sendOpenCamera(UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight, isFront);
        // reset the camera surface if the render thread is already running
        if (UlsRenderer.mRenderThread != null) {
            RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
            if (rh != null) {
                rh.sendResetCameraSurface();
            }
            // Only this overload clears isPauseState; the four-argument overload leaves it as it
            // is.
            UlsRenderer.mRenderThread.isPauseState = false;
        }
    }

    public static void startCameraThread(CameraThread camThread, boolean isFront, int cameraWidth, int cameraHeight) {
        UlsRenderer.mCameraWidth = cameraWidth;
        UlsRenderer.mCameraHeight = cameraHeight;
        UlsRenderer.mCameraThread = camThread;
        UlsRenderer.mCameraThread.setName("Camera thread");
        UlsRenderer.mCameraThread.start();
        UlsRenderer.mCameraThread.waitUntilReady();
        CameraHandler cth = UlsRenderer.mCameraThread.getHandler();
        cth.sendOpenCamera(UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight, isFront);
        // reset the camera surface if the render thread is already running
        if (UlsRenderer.mRenderThread != null) {
            RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
            if (rh != null) {
                rh.sendResetCameraSurface();
            }
        }
    }

    public static void stopCameraThread() {

        // Requires a started camera thread. A second call, or a call before startCameraThread,
        // throws NullPointerException.
        CameraHandler ch = UlsRenderer.mCameraThread.getHandler();
        ch.sendShutdown();
        try {
            UlsRenderer.mCameraThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException("camera thread join in onPause was interrupted");
        }
        // Cleared only after the thread has exited, so a later startProcessAndRenderThread skips
        // preview registration instead of using a stopped camera.
        UlsRenderer.mCameraThread = null;
    }

    public static void startProcessAndRenderThread(ProcessAndRenderThread thread) {
        UlsRenderer.mRenderThread = thread;
        UlsRenderer.mRenderThread.setName("Processing+Render thread");
        UlsRenderer.mRenderThread.start();
        UlsRenderer.mRenderThread.waitUntilReady();
        // register the render thread as preview callback of an already opened camera, once
        if ((!UlsRenderer.cameraPreviewCallbackRegistered) && (UlsRenderer.mCameraThread != null) && (UlsRenderer.mCameraThread.getCamera() != null)) {
            UlsRenderer.mRenderThread.setPreviewCallback(UlsRenderer.mCameraThread.getCamera());
            UlsRenderer.cameraPreviewCallbackRegistered = true;
        }
        RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
        if (rh != null) {
            // Sent after waitUntilReady, so the render thread is running before it is asked to set
            // up the surface.
            rh.sendSurfaceCreated();
        }
    }

    public static void onSurfaceChanged(final int width, final int height) {
        // Requires startProcessAndRenderThread to have run, because mRenderThread is not
        // null-checked here.
        RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
        if (rh != null) {
            rh.sendSurfaceChanged(width, height);
        }
    }

    public static void stopProcessAndRenderThread() {
        RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
        // The thread is joined only when shutdown could be sent to it. mRenderThread is cleared
        // either way.
        if (rh != null) {
            rh.sendShutdown();
            try {
                UlsRenderer.mRenderThread.join();
            } catch (InterruptedException ie) {
                throw new RuntimeException("renderthread shutdown join was interrupted", ie);
            }
        }
        UlsRenderer.mRenderThread = null;
        // Runs after mRenderThread is cleared, so getCameraFrame already ignores new requests.
        GetCamFrameHandlerController.stopGetCameraFrame();
    }

    /**
     * Get the frame from the renderer. Does nothing when no render thread is running.
     *
     * @param imageDataType The format of the image data
     * @param byBuf         The ByteBuffer array that receives the image data
     * @param handler       The Handler that receives the data
     */
    public static void getCameraFrame(UlsRenderer.ImageDataType imageDataType, ByteBuffer[] byBuf, Handler handler) {
        if (UlsRenderer.mRenderThread != null) {
            UlsRenderer.mRenderThread.getCameraFrame(imageDataType, byBuf, handler);
        }
    }
}
