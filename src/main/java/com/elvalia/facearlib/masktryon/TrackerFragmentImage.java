/*
 * Applies face mask effects to a still bitmap instead of a camera feed. onCreate initializes the
 * image engine with the key from the arguments. Each time the surface is created, a
 * process-and-render thread is built from the surface, the static key, the tracker count, the
 * bitmap and the handler, and then started. Surface destruction stops that thread. Pause and
 * resume only hide and show the view, which in turn destroys and recreates the surface.
 */
package com.elvalia.facearlib.masktryon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.renderer.ProcessAndRenderThreadImage;
import com.elvalia.facearlib.renderer.UlsMaskTryOnImage;

/**
 * Face mask try on fragment.
 * 
 */
public class TrackerFragmentImage extends Fragment implements
        SurfaceHolder.Callback {
    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    private static final String TAG_ACTIVATION_KEY = "Activation key";
    /**
     * surfaceCreated reads this static value, while onCreate initializes the engine with the key
     * from the arguments; only newInstance assigns it.
     */
    private static String activationKey = "Activation Key";

    /**
     * Same log tag as TrackerFragment, so logs from both fragments appear under one tag.
     */
    private static final String TAG = "TrackerFragment";

    public SurfaceView surfaceView;

    /**
     * Tracker count used for engine initialization and each render thread; static, so it applies
     * to every instance.
     */
    public static int mMaxTrackers = 5;

    /**
     * The key is held in a static field, so the latest call wins, and is kept in the arguments. The
     * bitmap and handler belong to the new fragment alone; one recreated by the system has neither
     * and builds no render thread.
     */
    public static TrackerFragmentImage newInstance(String sActivationKey,
            Bitmap _data, Handler _handler) {
        activationKey = sActivationKey;

        Bundle b = new Bundle();
        b.putString(TAG_ACTIVATION_KEY, sActivationKey);
        TrackerFragmentImage f = new TrackerFragmentImage();
        f.data = _data;
        f.handler = _handler;
        f.setArguments(b);
        return f;
    }

    public TrackerFragmentImage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("compare", "onCreate");
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a missing key falls back to the empty
        // default.
        String sActivationKey = this.getArguments().getString(TAG_ACTIVATION_KEY,
                "");
        initialize(this.getActivity(), sActivationKey, mMaxTrackers);
    }

    /**
     * Same flow as TrackerFragment.initialize but against the image engine: the context is cast to
     * Activity, exceptions are only logged, and no animation objects are cleared afterwards.
     */
    public static void initialize(Context context, String activationKey,
            int maxTrackers) {
        try {
            // Initialize MaskTryOn engine.
            if (!UlsMaskTryOnImage.initialize((Activity) context, activationKey,
                    android.os.Build.DEVICE, maxTrackers)) {
                Toast.makeText(context, "Activation key failed.",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i("compare", "onCreateView");
        // A plain SurfaceView with no touch handling.
        surfaceView = new SurfaceView(this.getActivity(), null);
        surfaceView.getHolder().addCallback(this);

        return surfaceView;
    }

    @Override
    public void onResume() {
        Log.i("compare", "onResume");
        super.onResume();

        // Showing the view lets the surface be created again, which rebuilds the render thread.
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        Log.i("compare", "onPause");
        super.onPause();

        // Hiding the view releases the surface, which stops the render thread through
        // surfaceDestroyed.
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        Log.i("compare", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("compare", "surfaceCreated");
        try {

            // Each new surface builds a render thread from this fragment's bitmap and handler.
            mProcessAndRenderThread = new ProcessAndRenderThreadImage(
                    surfaceView.getHolder(), getActivity(), activationKey,
                    mMaxTrackers, data, handler);

            UlsMaskTryOnImage
                    .startProcessAndRenderThread(mProcessAndRenderThread);
            // Clears any pause left by homeButtonClicked so the new thread draws.
            UlsRendererImage.mRenderThread.isPauseState = false;

        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width,
            int height) {
        Log.i("compare", "surfaceChanged");
        try {
            // Forwards the new surface size to the image engine; the format argument is ignored.
            UlsMaskTryOnImage.onSurfaceChanged(width, height);
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    /**
     * Passed unchanged to each render thread built in surfaceCreated.
     */
    Bitmap data;
    Handler handler;

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i("compare", "surfaceDestroyed");
        try {
            // Stops only the render thread; unlike the camera fragment, no recorder stop is sent
            // first.
            UlsMaskTryOnImage.stopProcessAndRenderThread();
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    /**
     * Handle interruptions like home button click.
     */
    public void homeButtonClicked() {
        // The null check covers calls made before any render thread exists.
        if (UlsRendererImage.mRenderThread != null) {
            UlsRendererImage.mRenderThread.isPauseState = true;
        }
    }

    /**
     * Replaced on every surfaceCreated.
     */
    ProcessAndRenderThreadImage mProcessAndRenderThread;

}
