/*
 * Runs a live camera face-tracking view. onCreate initializes the engine with the key from the
 * arguments, and onResume starts a camera thread. When the surface appears, a process-and-render
 * thread is built, waits for that camera thread, and is started. Surface destruction stops
 * recording and the render thread, and onPause stops the camera thread. Mask, picture and video
 * calls go through the static UlsRenderer.mRenderThread, so they act on whichever render thread is
 * current. The key, offsets and tracker count live in static fields shared by all instances.
 */
package com.elvalia.facearlib.masktryon;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.renderer.CameraThread;
import com.elvalia.facearlib.renderer.GetCameraFrameHandler;
import com.elvalia.facearlib.renderer.ProcessAndRenderThread;
import com.elvalia.facearlib.renderer.UlsMaskTryOn;

import java.io.File;

/**
 * Face mask try on fragment.
 * 
 */
public class TrackerFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * Bundle keys under which newInstance stores the arguments that onCreate reads back.
     */
    private static final String TAG_ACTIVATION_KEY = "Activation key";
    private static final String TAG_OFF_X = "Offset x";
    private static final String TAG_OFF_Y = "Offset y";
    /**
     * surfaceCreated passes this static value to the render thread, while onCreate initializes the
     * engine with the key from the arguments; only newInstance assigns it.
     */
    private static String activationKey = "Activation Key";

    private static final String TAG = "TrackerFragment";

    // Surface view for camera preview.
    public TouchSurfaceView surfaceView;

    /**
     * Tracker count passed both to engine initialization and to every render thread; being static,
     * a change affects all later setups.
     */
    public static int mMaxTrackers = 3;
    /**
     * Optional; each touch callback checks it for null, so gestures are dropped until
     * setOnSwipeListener is called.
     */
    public OnSwipeListener onSwipeListener;

    /**
     * Passed to startCameraThread each time a camera thread starts; reverseCamera flips it before
     * restarting.
     */
    public boolean isFront = true;
    String outPutFile = null;

    /**
     * The key and offsets are stored in static fields, so the latest call applies to every
     * instance. They are also put in the arguments; onCreate reads the key from there, and sets
     * the offsets again after the fragment is recreated.
     */
    public static TrackerFragment newInstance(String sActivationKey, int _offX,
            int _offY) {
        activationKey = sActivationKey;
        offX = _offX;
        offY = _offY;
        Bundle b = new Bundle();
        b.putString(TAG_ACTIVATION_KEY, sActivationKey);
        b.putInt(TAG_OFF_X, _offX);
        b.putInt(TAG_OFF_Y, _offY);
        TrackerFragment f = new TrackerFragment();
        f.setArguments(b);
        return f;
    }

    public TrackerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("compare", "onCreate");
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a missing key falls back to the empty
        // default.
        String sActivationKey = this.getArguments().getString(TAG_ACTIVATION_KEY,
                "");
        // Overwrites the shared static offsets with this fragment's own arguments, replacing any
        // set by a later newInstance call.
        offX = this.getArguments().getInt(TAG_OFF_X);
        offY = this.getArguments().getInt(TAG_OFF_Y);
        initialize(this.getActivity(), sActivationKey, mMaxTrackers);
    }

    /**
     * Static, so the engine can be set up without a fragment instance. The context is cast to
     * Activity, and a failing cast or engine exception is only logged. A rejected key shows a
     * toast but does not stop later setup.
     */
    public static void initialize(Context context, String activationKey,
            int maxTrackers) {
        try {
            // Initialize MaskTryOn engine.
            if (!UlsMaskTryOn.initialize((Activity) context, activationKey,
                    android.os.Build.DEVICE, maxTrackers)) {
                Toast.makeText(context, "Activation key failed.",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
        // Runs whether initialization succeeded, failed or threw, so animation objects are cleared
        // in every case.
        UlsFaceAR.cleanAllAnimationObjects();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i("compare", "onCreateView");
        // A new view is built on each onCreateView; its holder callbacks below start and stop the
        // render thread.
        surfaceView = new TouchSurfaceView(this.getActivity(), null);
        surfaceView.getHolder().addCallback(this);
        // The listener field is read at event time, so setting it after the view exists still
        // works; vertical scrolls are ignored.
        surfaceView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeRight();
                }
            }

            @Override
            public void onSwipeLeft() {
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeLeft();
                }
            }

            @Override
            public void onClick() {
                if (onSwipeListener != null) {
                    onSwipeListener.onClick();
                }
            }

            @Override
            public void onVerticalScroll(int iDisplacementInPixel) {

            }
        });
        return surfaceView;
    }

    @Override
    public void onResume() {
        Log.i("compare", "onResume");
        super.onResume();
        try {
            // A fresh camera thread replaces the one onPause stopped. It is created before the
            // view is made visible below, because surfaceCreated waits on this instance.
            mCameraThread = new CameraThread(getActivity());
            UlsMaskTryOn.startCameraThread(mCameraThread, this.isFront);
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
        // Showing the view lets its surface be created again after onPause hid it.
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        Log.i("compare", "onPause");
        super.onPause();
        try {
            UlsMaskTryOn.stopCameraThread();
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
        // Hiding a SurfaceView releases its surface, which triggers surfaceDestroyed and so stops
        // the render thread.
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        Log.i("compare", "onDestroy");
        super.onDestroy();
        // Camera frame listeners are cleared only on destroy, not on pause.
        GetCameraFrameHandler.clearCameraFrameListeners();
    }

    /**
     * Offsets shared by all instances; newInstance and onCreate set them, and they are read
     * whenever a render thread is built.
     */
    static int offX, offY;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("compare", "surfaceCreated");
        try {
            // The render thread is built, then the code blocks until the camera thread is ready,
            // and only then starts it. If mCameraThread is still null, the exception is logged and
            // no render thread starts.
            mProcessAndRenderThread = new ProcessAndRenderThread(
                    surfaceView.getHolder(), getActivity(), activationKey,
                    mMaxTrackers, offX, offY);
            mCameraThread.waitUntilReady();
            previewCallback = mProcessAndRenderThread;

            UlsMaskTryOn.startProcessAndRenderThread(mProcessAndRenderThread);
            // Clears any pause set by homeButtonClicked or reverseCamera so the new render thread
            // draws.
            UlsRenderer.mRenderThread.isPauseState = false;

        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width,
                               int height) {
        Log.i("compare", "surfaceChanged");
        try {
            // Forwards the new surface size to the engine; the format argument is ignored.
            UlsMaskTryOn.onSurfaceChanged(width, height);
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i("compare", "surfaceDestroyed");
        try {
            // Recording is stopped before the render thread, so a video in progress ends while its
            // thread still runs.
            UlsRenderer.mRenderThread.getHandler().sendStopRecorder(true);
            UlsMaskTryOn.stopProcessAndRenderThread();
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    /**
     * Handle interruptions like home button click.
     */
    public void homeButtonClicked() {
        // The null check covers calls made before any render thread exists.
        if (UlsRenderer.mRenderThread != null) {
            UlsRenderer.mRenderThread.isPauseState = true;
        }
    }

    /**
     * Each resume and each camera reversal replace mCameraThread; each new surface replaces
     * mProcessAndRenderThread.
     */
    CameraThread mCameraThread;
    ProcessAndRenderThread mProcessAndRenderThread;

    /**
     * Path from the latest switchMask call.
     */
    public String currMask;

    /**
     * Creates the parent directory of the given path, for example "/a/b/c.mp4" gives "/a/b". A
     * path with no separator makes lastIndexOf return -1 and substring throw
     * StringIndexOutOfBoundsException. The result of mkdirs is not checked.
     */
    public void makeDir(String outputFile) {
        String path = outputFile.substring(0,
                outputFile.lastIndexOf(File.separator));
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void switchMask(String filepath) {
        // Records the path before handing it to the engine.
        currMask = filepath;
        UlsFaceAR.setMask(filepath);
        if ((filepath != null) && ("".equals(filepath)))
            ;
    }

    public void switchSticker(String filepath) {
        // Only a null or empty path has an effect, clearing the animation object at index 0; any
        // other path leaves everything unchanged.
        if ((filepath == null) || ("".equals(filepath))) {
            UlsFaceAR.cleanAnimationObjectAtIndex(0);
            Log.i(TAG, "sticker is null or empty");
        }
    }

    Camera.PreviewCallback previewCallback;

    public void takePic(String path, OnTakePicListener onTakePicListener) {
        // The directory is created even when no render thread exists; in that case the listener
        // gets neither success nor failure.
        makeDir(path);
        if (UlsRenderer.mRenderThread != null) {
            UlsRenderer.mRenderThread.takePicture(path, onTakePicListener);
        }
    }

    public void startVideo(String outputFile) {
        // Remembers the path, creates its directory, then asks the render thread's handler to
        // start recording; without a render thread nothing is recorded.
        outPutFile = outputFile;
        makeDir(outputFile);
        if (UlsRenderer.mRenderThread != null) {
            UlsRenderer.mRenderThread.getHandler().sendStartRecorder(
                    outputFile);
        }

    }

    public void stopVideo(boolean isOpenFragment) {
        if (UlsRenderer.mRenderThread != null) {
            UlsRenderer.mRenderThread.getHandler().sendStopRecorder(isOpenFragment);
        }
    }

    public void pauseVideo() {
        // Requires an existing render thread, as there is no null check here or in restartVideo.
        UlsRenderer.mRenderThread.getHandler().sendPauseRecorder();
    }

    public void restartVideo() {
        UlsRenderer.mRenderThread.getHandler().sendRestartRecorder();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setIsFront(boolean isFront) {
        this.isFront = isFront;
    }

    public void reverseCamera() {
        // Reverse the value.
        isFront = !isFront;
        try {
            // Pauses rendering while the camera is swapped; startCameraThread clears the flag
            // again when a render thread is running.
            homeButtonClicked();
            // The old camera thread is stopped before its replacement starts with the flipped
            // facing; the render thread keeps running.
            UlsMaskTryOn.stopCameraThread();
            mCameraThread = new CameraThread(getActivity());
            UlsMaskTryOn.startCameraThread(mCameraThread, this.isFront);
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
            // On failure the field still gets a new camera thread object, which is not started
            // here.
            mCameraThread = new CameraThread(getActivity());
        }
    }
}
