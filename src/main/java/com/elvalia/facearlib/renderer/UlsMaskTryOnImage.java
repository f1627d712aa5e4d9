package com.elvalia.facearlib.renderer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;

import com.elvalia.facearlib.gl.UlsRendererImage;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.multifacetrackerlib.UlsTrackerMode;

/**
 * Still-image counterpart of UlsMaskTryOn. It has no camera thread, only the processing and render
 * thread held in UlsRendererImage.
 */
public class UlsMaskTryOnImage {
    /**
     * Initialize the face tracker. This should be done before starting
     * the thread by using the startProcessAndRenderThread method.
     *
     * @param activity       The activity whose main looper receives the main thread callbacks
     * @param sActivationKey The activation key of the tracker
     * @param sDeviceName    No matter what this value might hold, for convenience. This value can be set as "".
     * @param maxTrackers    The maximum number of face can be tracked at any time.
     * @return whether the tracker was activated
     */
    public static boolean initialize(Activity activity, String sActivationKey, String sDeviceName, int maxTrackers) {
        mMaxTrackers = maxTrackers;
        UlsRendererImage.setDevice(Build.DEVICE);
        UlsRendererImage.mULSTracker = new UlsMultiTracker(activity, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);
        // Both thresholds are 0.2, lower than the camera variant's first value of 0.35. Combined
        // tracking is used and high precision is off.
        UlsRendererImage.mULSTracker.setTrackerConfidenceThreshold(0.2f, 0.2f);
        // Configuration continues even if activation fails; the return value is the only report.
        boolean bReturnVal = UlsRendererImage.mULSTracker.activate(sActivationKey);
        UlsRendererImage.mMainThreadHandler = new Handler(activity.getMainLooper());
        UlsRendererImage.mULSTracker.setTrackMode(UlsTrackerMode.TRACK_COMBINED);
        UlsRendererImage.mULSTracker.setSticky(true);
        UlsRendererImage.mULSTracker.setHighPrecision(false);

        return bReturnVal;
    }
    

    private static int mMaxTrackers;

    public static void startProcessAndRenderThread(ProcessAndRenderThreadImage thread) {
        UlsRendererImage.mRenderThread = thread;
        UlsRendererImage.mRenderThread.setName("Processing+Render thread");
        UlsRendererImage.mRenderThread.start();
        UlsRendererImage.mRenderThread.waitUntilReady();
        RenderHandlerImage rh = UlsRendererImage.mRenderThread.getHandler();
        if (rh != null) {
            rh.sendSurfaceCreated();
        }
    }

    public static void onSurfaceChanged(final int width, final int height) {
        RenderHandlerImage rh = UlsRendererImage.mRenderThread.getHandler();
        if (rh != null) {
            rh.sendSurfaceChanged(width, height);
            // Runs only when a handler exists, right after the resize is posted, so the image is
            // processed again on every surface change.
            UlsRendererImage.mRenderThread.processImage();
        }
    }

    public static void stopProcessAndRenderThread() {
        // Requires a started render thread, because mRenderThread is dereferenced without a null
        // check.
        RenderHandlerImage rh = UlsRendererImage.mRenderThread.getHandler();
        if (rh != null) {
            rh.sendShutdown();
            try {
                UlsRendererImage.mRenderThread.join();
            } catch (InterruptedException ie) {
                throw new RuntimeException("renderthread shutdown join was interrupted", ie);
            }
        }
        UlsRendererImage.mRenderThread = null;
        // Runs after mRenderThread is cleared, so getCameraFrame then does nothing.
        GetCamFrameHandlerController.stopGetCameraFrame();
    }

    /**
     * Get the frame from the renderer. Does nothing when no render thread is running.
     */
    public static void getCameraFrame() {
        if (UlsRendererImage.mRenderThread != null) {
            UlsRendererImage.mRenderThread.getCameraFrame();
        }
    }
    
    public static void updateTexture(Bitmap bmp) {
        // Needs a running render thread with a handler. Unlike getCameraFrame, nothing here guards
        // against null.
        UlsRendererImage.mRenderThread.getHandler().sendUpdateTexture(bmp);
    }
}
