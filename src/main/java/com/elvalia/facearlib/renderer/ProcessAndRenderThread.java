package com.elvalia.facearlib.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.masktryon.OnTakePicListener;
import com.elvalia.facearlib.masktryon.utils.EglCore;
import com.elvalia.facearlib.masktryon.utils.WindowSurface;
import com.beltelor.gl.Mesh;
import com.beltelor.gl.glUtils;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;

import gpuimage.GPUImageFilter;
import gpuimage.util.GPUImageHelper;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Live camera render thread with its own EGL context and Looper. The camera's preview frames
 * (NV21, on the camera thread) are tracked and their landmarks handed to the beautify filter and
 * the animation planes; the camera's SurfaceTexture frames are drawn here through the beautify
 * and tone-curve filters with the animation layers on top. It also takes pictures, records MP4
 * and serves single frames (getCameraFrame). GL work runs on this thread, through RenderHandler.
 */
public class ProcessAndRenderThread extends Thread implements Camera.PreviewCallback {
    private static final String TAG = "TrackerFragment";
    public static UlsFaceAR.FaceDetectionCallback mFaceDetectionCallback;

    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private final SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private final Object mLockObject = new Object();
    private boolean mReady = false;

    private volatile RenderHandler mHandler;
    private final Context ulsContext;
    private final String activationKey;
    private final int mMaxTrackers;
    /** The (<= 0) margins of the over-sized surface: the visible part starts at -offX, -offY. */
    private final int mOffX;
    private final int mOffY;

    private final float[][] mShape;
    private final float[][] mConfidence;
    private final float[][] mPose;
    private final float[] mPoseQuality;
    private final float[][] mGaze;
    private final float[][] mPupils;
    private boolean faceTracked = false;
    private volatile boolean mHasFace = false;

    public volatile boolean isPauseState;

    private int mCameraTexture = -1;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mSTMatrix = new float[16];
    private volatile FloatBuffer mCameraTextureBuffer;
    private volatile int mCameraRotation = 90;
    private volatile boolean mIsFront = true;
    private boolean mDeviceSupportsFaceDetection;
    private boolean mFaceDetectionOn;

    private String mPicturePath;
    private OnTakePicListener mTakePicListener;

    private volatile boolean mbGetCameraFrame = false;
    private UlsRenderer.ImageDataType mFrameDataType;
    private ByteBuffer[] mFrameBuffers;
    private Handler mHandlerSendCameraFrame;
    private ThreadPoolExecutor mThreadPool = null;
    private Bitmap mBmpOri;
    private Canvas mCanvasRenderResult;
    private int[] argb;
    private byte[] yuv;

    private Recorder mRecorder;
    private WindowSurface mInputWindowSurface;

    private String mMaskFileLoaded;
    private int mMaskTexture = -1;
    private final GPUImageFilter mMaskFilter = new GPUImageFilter();

    public ProcessAndRenderThread(SurfaceHolder holder, Context c, String activationKey, int maxTrackers, int offX, int offY) {
        this.activationKey = activationKey;
        this.mMaxTrackers = maxTrackers;
        this.mOffX = offX;
        this.mOffY = offY;
        mSurfaceHolder = holder;
        ulsContext = c;

        mShape = new float[mMaxTrackers][];
        mConfidence = new float[mMaxTrackers][];
        mPose = new float[mMaxTrackers][];
        mPoseQuality = new float[mMaxTrackers];
        mPupils = new float[mMaxTrackers][];
        mGaze = new float[mMaxTrackers][];
        android.opengl.Matrix.setIdentityM(mSTMatrix, 0);
        updateCameraTextureCoordinates();
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new RenderHandler(this);
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        synchronized (mLockObject) {
            mReady = true;
            mLockObject.notify();
        }

        Log.d(TAG, "render looper started");
        Looper.loop();
        Log.d(TAG, "render looper quit");
        releaseGL();
        mEglCore.release();

        mHandler = null;
        synchronized (mLockObject) {
            mReady = false;
        }
    }

    /**
     * Waits until the render thread is ready to receive messages. Call from the UI thread.
     */
    public void waitUntilReady() {
        synchronized (mLockObject) {
            while (!mReady) {
                try {
                    mLockObject.wait();
                } catch (Exception ie) { }
            }
        }
    }

    /**
     * Returns the render thread's Handler, null before run() and after the looper has quit.
     */
    public RenderHandler getHandler() {
        return mHandler;
    }

    public static void setFaceDetectionCallback(UlsFaceAR.FaceDetectionCallback f) {
        mFaceDetectionCallback = f;
    }

    /** Makes this thread the receiver of the camera's NV21 preview frames. */
    public void setPreviewCallback(Camera camera) {
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
    }

    /**
     * Shuts everything down; runs on the render thread.
     */
    void shutdown() {
        if (mRecorder != null) {
            setRecordingEnabled(false, "no_fragment");
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mThreadPool != null) {
            mThreadPool.shutdown();
        }
        for (int i = 0; i < Mesh.mTextureId.length; i++) {
            Mesh.mTextureId[i] = 0;
        }
        Looper.myLooper().quit();
    }

    /**
     * Creates the window surface and the camera's texture, hands the texture to the camera thread,
     * activates the tracker and sets up the renderer.
     */
    void surfaceCreated() {
        try {
            mWindowSurface = new WindowSurface(mEglCore, mSurfaceHolder.getSurface(), false);
            mWindowSurface.makeCurrent();

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            glUtils.checkGLError("glGenTextures");
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            mCameraTexture = textures[0];

            mSurfaceTexture = new SurfaceTexture(mCameraTexture);
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    RenderHandler rh = mHandler;
                    if (rh != null) {
                        rh.sendUpdateTexImage();
                    }
                }
            });
            attachSurfaceTextureToCamera();

            UlsRenderer.mULSTracker.activate(activationKey);
            UlsRenderer.mULSTracker.initialise();

            UlsRenderer.ulsrender = new UlsRenderer(ulsContext);
            UlsRenderer.ulsrender.ulsSurfaceCreated(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera thread attaches the texture and starts the preview. Going through its handler
     * queues this after a pending openCamera.
     */
    private void attachSurfaceTextureToCamera() {
        CameraThread cameraThread = UlsRenderer.mCameraThread;
        if (cameraThread != null && mSurfaceTexture != null) {
            CameraHandler ch = cameraThread.getHandler();
            if (ch != null) {
                ch.sendSetSurfaceTexture(mSurfaceTexture);
            }
        }
    }

    /** After a camera switch: the new camera thread gets the existing SurfaceTexture. */
    void resetCameraWithSurface() {
        attachSurfaceTextureToCamera();
    }

    void surfaceChanged(int width, int height) {
        try {
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            UlsRenderer.ulsrender.ulsSurfaceChanged(null, width, height);

            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            GPUImageHelper.setContext(ulsContext);
            GPUImageHelper.gpuImageOnSurfaceChanged(width, height);
            GPUImageHelper.initFilter(mMaskFilter);
            mMaskFilter.onOutputSizeChanged(width, height);
        } catch (Exception e) {
            Log.e("RenderThread", "surfaceChanged", e);
        }
    }

    private void releaseGL() {
        try {
            if (mInputWindowSurface != null) {
                mInputWindowSurface.release();
                mInputWindowSurface = null;
            }
            if (mWindowSurface != null) {
                mWindowSurface.releaseEglSurface();
                mWindowSurface = null;
            }
            UlsRenderer.ulsrender = null;
            mEglCore.makeNothingCurrent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setDeviceSupportsFaceDetection(boolean supported, int unused) {
        mDeviceSupportsFaceDetection = supported;
    }

    /** cameraRotation is the display orientation of the preview (90 or 270 in portrait). */
    void updateTracking(int cameraRotation, boolean faceDetectionOn) {
        mCameraRotation = cameraRotation;
        mFaceDetectionOn = faceDetectionOn;
        updateCameraTextureCoordinates();
    }

    void turnCamera(boolean isFront) {
        mIsFront = isFront;
        updateCameraTextureCoordinates();
        resetTracker();
    }

    /** Loads a Photoshop .acv curve into a new live tone-curve filter; the stream is closed. */
    void setToneCurveFilter(InputStream is) {
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        try {
            filter.setFromCurveFileInputStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.w(TAG, "tone curve stream", e);
            }
        }
        GPUImageToneCurveFilter old = GPUImageHelper.toneCurveFilter;
        if (mSurfaceWidth > 0) {
            // GL is set up in this thread: build the new program now and drop the old one.
            filter.ifNeedInit();
            filter.onOutputSizeChanged(mSurfaceWidth, mSurfaceHeight);
            if (old.isInitialized()) {
                old.destroy();
            }
        }
        GPUImageHelper.toneCurveFilter = filter;
    }

    void resetTracker(int rotation, RectF faceRect) {
        resetTracker();
    }

    void resetTracker() {
        try {
            for (int i = 0; i < mMaxTrackers; i++) {
                UlsRenderer.mULSTracker.resetTracker(i);
            }
            UlsRenderer.mULSTracker.activate(activationKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tracking (camera thread)
    // ---------------------------------------------------------------------------------------

    /**
     * Tracks one NV21 preview frame of mCameraWidth x mCameraHeight, hands the landmarks of the
     * biggest face to the beautify filter and the animation planes, and reports a face that
     * appears or goes.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = UlsRenderer.mCameraWidth;
        int height = UlsRenderer.mCameraHeight;
        if (isPauseState || data == null || data.length < width * height * 3 / 2) {
            return;
        }
        UlsMultiTracker tracker = UlsRenderer.mULSTracker;
        boolean bFindFace = tracker.findFacesAndAdd(data, width, height, mCameraRotation, UlsMultiTracker.ImageDataType.NV21);
        if (bFindFace) {
            int faceNum = tracker.update(data, width, height, UlsMultiTracker.ImageDataType.NV21);
            Log.d(TAG, "Tracked faces: " + faceNum);
            for (int k = 0; k < mMaxTrackers; k++) {
                mShape[k] = tracker.getShape(k);
                mConfidence[k] = tracker.getConfidence(k);
                float[] xy = tracker.getTranslationInImage(k);
                if (xy != null) {
                    float[] angles = tracker.getRotationAngles(k);
                    mPose[k] = new float[]{angles[0], angles[1], angles[2], xy[0], xy[1], tracker.getScaleInImage(k)};
                } else {
                    mPose[k] = null;
                }
                mPoseQuality[k] = tracker.getPoseQuality(k);
                mGaze[k] = tracker.getGaze(k);
                mPupils[k] = tracker.getPupils(k);
            }
        } else {
            for (int k = 0; k < mMaxTrackers; k++) {
                mShape[k] = null;
                mConfidence[k] = null;
                mPose[k] = null;
                mPoseQuality[k] = 0;
                mGaze[k] = null;
                mPupils[k] = null;
            }
        }
        updateFace(width, height, mShape, mConfidence, mPose, mPoseQuality, mGaze, mPupils);
    }

    /**
     * Hands one frame's tracking result (width x height camera pixels, one row per tracker slot)
     * on: the biggest face with a pose goes to the beautify filter and UlsRenderer.setTrackParam;
     * with no face the filter gets -100 points and only coordinate-placed layers are updated.
     */
    void updateFace(int width, int height, float[][] shape, float[][] confidence, float[][] pose,
                    float[] poseQuality, float[][] gaze, float[][] pupils) {
        int best = -1;
        for (int i = 0; i < pose.length; i++) {
            if (pose[i] != null && shape[i] != null && (best < 0 || pose[i][5] > pose[best][5])) {
                best = i;
            }
        }
        boolean hasFace = best >= 0;
        if (hasFace != faceTracked) {
            faceTracked = hasFace;
            if (mFaceDetectionCallback != null) {
                if (hasFace) {
                    mFaceDetectionCallback.onNewlyFaceDeteced();
                } else {
                    mFaceDetectionCallback.onFaceLost();
                }
            }
        }
        mHasFace = hasFace;

        GPUImageHelper.beautifyFilter.setFaceCount(hasFace ? 1 : 0);
        updateBeautifyLandmarks(hasFace ? shape[best] : null, width, height);

        UlsRenderer renderer = UlsRenderer.ulsrender;
        if (renderer != null) {
            if (hasFace) {
                renderer.setTrackParam(width, height, shape[best], confidence[best], pupils[best], gaze[best],
                        pose[best], poseQuality[best], mIsFront, mCameraRotation);
            } else {
                renderer.setTrackParamNoFace(mIsFront);
            }
        }
    }

    /**
     * Landmark point n of shape (camera pixels) in the drawn image's texture space (0..1, v down):
     * the front camera's image is mirrored, then turned by the display rotation. -100 without a
     * shape.
     */
    private float[] toOutput(float[] shape, int n, int width, int height) {
        if (shape == null) {
            return new float[]{-100.0f, -100.0f};
        }
        float cx = shape[2 * n] / width;
        float cy = shape[2 * n + 1] / height;
        if (mIsFront) {
            cx = 1.0f - cx;
        }
        switch (mCameraRotation) {
            case 90:
                return new float[]{1.0f - cy, cx};
            case 180:
                return new float[]{1.0f - cx, 1.0f - cy};
            case 270:
                return new float[]{cy, 1.0f - cx};
            default:
                return new float[]{cx, cy};
        }
    }

    private static float[] middle(float[] a, float[] b) {
        if (a[0] == -100.0f) {
            return a;
        }
        return new float[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    /** Distance of two texture-space points with u stretched to the drawn image's aspect. */
    private float distance(float[] a, float[] b) {
        if (a[0] == -100.0f || b[0] == -100.0f) {
            return 0.0f;
        }
        float aspect = mSurfaceHeight > 0 ? (float) mSurfaceWidth / mSurfaceHeight : 720.0f / 1280.0f;
        float dx = (a[0] - b[0]) * aspect;
        float dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The same landmark choice as the still thread (66-point layout): eye corners 36/39 and
     * 42/45, nose 31/33/35, mouth 48/50..58/54, jaw 4/12, chin 8 and lower lip 57.
     */
    private void updateBeautifyLandmarks(float[] shape, int width, int height) {
        float[] eyeL = middle(toOutput(shape, 36, width, height), toOutput(shape, 39, width, height));
        float[] eyeR = middle(toOutput(shape, 42, width, height), toOutput(shape, 45, width, height));
        float[] eyeRadius = shape == null ? new float[]{-100.0f, -100.0f} : new float[]{
                plainDistance(toOutput(shape, 36, width, height), toOutput(shape, 39, width, height)),
                plainDistance(toOutput(shape, 42, width, height), toOutput(shape, 45, width, height))};
        GPUImageHelper.beautifyFilter.setEyeLeft(eyeL);
        GPUImageHelper.beautifyFilter.setEyeRight(eyeR);
        GPUImageHelper.beautifyFilter.setEyeRadius(eyeRadius);

        float[] noseM = toOutput(shape, 33, width, height);
        float[] noseL = toOutput(shape, 31, width, height);
        float[] noseR = toOutput(shape, 35, width, height);
        if (shape != null) {
            // Both side points move outwards by 15% of their distance.
            float vx = (noseR[0] - noseL[0]) * 0.15f, vy = (noseR[1] - noseL[1]) * 0.15f;
            noseL = new float[]{noseL[0] - vx, noseL[1] - vy};
            noseR = new float[]{noseR[0] + vx, noseR[1] + vy};
        }
        GPUImageHelper.beautifyFilter.setNoseMiddle(noseM);
        GPUImageHelper.beautifyFilter.setNoseLeft(noseL);
        GPUImageHelper.beautifyFilter.setNoseRightPoints(noseR);
        GPUImageHelper.beautifyFilter.setNoseRadius(new float[]{distance(noseL, noseM) * 1.8f, distance(noseR, noseM) * 1.8f});

        GPUImageHelper.beautifyFilter.setMouthL(toOutput(shape, 48, width, height));
        GPUImageHelper.beautifyFilter.setMouthLM(middle(toOutput(shape, 50, width, height), toOutput(shape, 58, width, height)));
        GPUImageHelper.beautifyFilter.setMouthM(middle(toOutput(shape, 51, width, height), toOutput(shape, 57, width, height)));
        GPUImageHelper.beautifyFilter.setMouthRM(middle(toOutput(shape, 52, width, height), toOutput(shape, 56, width, height)));
        GPUImageHelper.beautifyFilter.setMouthR(toOutput(shape, 54, width, height));

        float[] jawL = toOutput(shape, 4, width, height);
        float[] jawR = toOutput(shape, 12, width, height);
        GPUImageHelper.beautifyFilter.setFaceLeft(jawL);
        GPUImageHelper.beautifyFilter.setFaceRight(jawR);
        GPUImageHelper.beautifyFilter.setFaceRadius(new float[]{0.7f * distance(jawL, jawR)});

        float[] chin = toOutput(shape, 8, width, height);
        float[] lip = toOutput(shape, 57, width, height);
        GPUImageHelper.beautifyFilter.setChinBottom(chin);
        GPUImageHelper.beautifyFilter.setChinTop(lip);
        GPUImageHelper.beautifyFilter.setChinRadius(new float[]{0.7f * distance(lip, chin)});
    }

    private static float plainDistance(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Texture coordinates that sample the camera's SurfaceTexture for the flipped quad
     * (GPUImageHelper.mGLCubeBuffer_0_Flip): the inverse of toOutput, so landmarks and pixels
     * agree.
     */
    private void updateCameraTextureCoordinates() {
        // (u, v) of the flipped quad's corners: (-1,1), (1,1), (-1,-1), (1,-1)
        float[] uv = {0, 1, 1, 1, 0, 0, 1, 0};
        float[] st = new float[8];
        for (int i = 0; i < 4; i++) {
            float u = uv[2 * i], v = uv[2 * i + 1];
            float cx, cy;
            switch (mCameraRotation) {
                case 90:
                    cx = v;
                    cy = 1 - u;
                    break;
                case 180:
                    cx = 1 - u;
                    cy = 1 - v;
                    break;
                case 270:
                    cx = 1 - v;
                    cy = u;
                    break;
                default:
                    cx = u;
                    cy = v;
                    break;
            }
            if (mIsFront) {
                cx = 1 - cx;
            }
            // SurfaceTexture coordinates have t = 0 at the image's last row.
            st[2 * i] = cx;
            st[2 * i + 1] = 1 - cy;
        }
        mCameraTextureBuffer = GPUImageHelper.floatBuffer(st);
    }

    // ---------------------------------------------------------------------------------------
    // Rendering (render thread)
    // ---------------------------------------------------------------------------------------

    /** A new camera image is in the SurfaceTexture: latch it and draw. */
    void updateTexImage() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSTMatrix);
        }
        render();
    }

    /**
     * Draws the latest camera image to the screen, then serves a pending picture or frame
     * request, and feeds the recorder.
     */
    void render() {
        if (isPauseState || mWindowSurface == null || mSurfaceWidth <= 0 || GPUImageHelper.mFrameBuffers == null) {
            return;
        }
        try {
            drawFrame();
            drawOutput(false);

            if (mPicturePath != null) {
                savePicture();
            }
            if (mbGetCameraFrame) {
                readCameraFrame();
            }

            boolean swapResult = mWindowSurface.swapBuffers();
            if (!swapResult) {
                Log.e(TAG, "swapBuffers failed, killing renderer thread");
                shutdown();
                return;
            }

            if (mRecorder != null && !mRecorder.paused && mInputWindowSurface != null) {
                mInputWindowSurface.makeCurrent();
                // The encoder's surface is the visible part of the screen.
                GLES20.glViewport(mOffX, mOffY, mSurfaceWidth, mSurfaceHeight);
                drawOutput(true);
                mInputWindowSurface.setPresentationTime(mRecorder.timestampNs());
                mInputWindowSurface.swapBuffers();
                mRecorder.drainVideo(false);
                mWindowSurface.makeCurrent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Camera texture to framebuffer 0, then beautify to framebuffer 1. */
    private void drawFrame() {
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GPUImageHelper.mFrameBuffers[0]);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GPUImageHelper.cameraInputFilter.onDrawExternal(mCameraTexture, mSTMatrix, GPUImageHelper.mGLCubeBuffer_0_Flip, mCameraTextureBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GPUImageHelper.mFrameBuffers[1]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GPUImageHelper.beautifyFilter.onDraw(GPUImageHelper.mFrameBufferTextures[0], GPUImageHelper.mGLCubeBuffer_0_Flip, GPUImageHelper.mGLTextureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        glUtils.checkGLError("drawFrame");
    }

    /**
     * The beautified frame through the tone curve to the current surface, the single mask and the
     * animation layers on top (the watermark layer only for the recording).
     */
    private void drawOutput(boolean withWatermark) {
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GPUImageHelper.toneCurveFilter.onDraw(GPUImageHelper.mFrameBufferTextures[1], GPUImageHelper.mGLCubeBuffer_0_NoFlip, GPUImageHelper.mGLTextureBuffer);

        drawSingleMask();
        UlsRenderer renderer = UlsRenderer.ulsrender;
        if (renderer != null) {
            renderer.ulsDrawFrame(null, 0, (float) mSurfaceWidth / mSurfaceHeight, mHasFace, withWatermark);
        }
    }

    /** The single-mask image (UlsRenderer.getMaskFile) drawn over the whole frame. */
    private void drawSingleMask() {
        String maskFile = UlsRenderer.getMaskFile();
        if (maskFile == null) {
            return;
        }
        if (!maskFile.equals(mMaskFileLoaded)) {
            Bitmap bmp = BitmapFactory.decodeFile(maskFile);
            if (bmp == null) {
                return;
            }
            if (mMaskTexture < 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                mMaskTexture = textures[0];
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
            bmp.recycle();
            mMaskFileLoaded = maskFile;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mMaskFilter.onDraw(mMaskTexture, GPUImageHelper.mGLCubeBuffer_0_NoFlip, GPUImageHelper.mGLTextureBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** The visible part of the drawn screen as an upright bitmap. */
    private Bitmap readVisiblePixels() {
        int x = Math.max(0, -mOffX), y = Math.max(0, -mOffY);
        int w = mSurfaceWidth - 2 * x, h = mSurfaceHeight - 2 * y;
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        ((Buffer) buf).rewind();
        Bitmap raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(buf);
        // GL rows start at the bottom.
        Matrix flip = new Matrix();
        flip.postScale(1f, -1f);
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, w, h, flip, true);
        raw.recycle();
        return upright;
    }

    /**
     * Asks for the next drawn frame as a PNG file; the listener hears on the main thread.
     */
    public void takePicture(String path, OnTakePicListener listener) {
        RenderHandler rh = mHandler;
        if (rh == null) {
            return;
        }
        rh.post(new Runnable() {
            @Override
            public void run() {
                mPicturePath = path;
                mTakePicListener = listener;
            }
        });
    }

    private void savePicture() {
        final String path = mPicturePath;
        final OnTakePicListener listener = mTakePicListener;
        mPicturePath = null;
        mTakePicListener = null;
        boolean saved = false;
        Bitmap bmp = readVisiblePixels();
        try (FileOutputStream out = new FileOutputStream(path)) {
            saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
        }
        bmp.recycle();
        if (listener != null) {
            final boolean success = saved;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        listener.onTakePicSuccess();
                    } else {
                        listener.onTakePicFail();
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------
    // Frame requests (GetCameraFrameHandler)
    // ---------------------------------------------------------------------------------------

    /**
     * Asks for the next drawn frame, scaled to UlsRenderer.mOutFrameWidth x mOutFrameHeight
     * (turned by -90 degrees when mbRotate) and converted to type. It arrives in byBuf[0], with
     * message -1000 to handler.
     */
    public void getCameraFrame(UlsRenderer.ImageDataType type, ByteBuffer[] byBuf, Handler handler) {
        RenderHandler rh = mHandler;
        if (rh == null) {
            return;
        }
        rh.post(new Runnable() {
            @Override
            public void run() {
                mFrameDataType = type;
                mFrameBuffers = byBuf;
                mHandlerSendCameraFrame = handler;
                mbGetCameraFrame = true;
            }
        });
    }

    private void readCameraFrame() {
        mbGetCameraFrame = false;
        mBmpOri = readVisiblePixels();
        sendOutCameraFrame(mFrameDataType, mFrameBuffers, mHandlerSendCameraFrame, mBmpOri);
    }

    private void sendOutCameraFrame(final UlsRenderer.ImageDataType type, final ByteBuffer[] byBuf, final Handler handler, final Bitmap bmpOri) {
        submitTaskToThreadPool(new Runnable() {
            @Override
            public void run() {
                if (UlsRenderer.mBmpRenderResult == null || mCanvasRenderResult == null ||
                        UlsRenderer.mCurrOutFrameWidth != UlsRenderer.mOutFrameWidth ||
                        UlsRenderer.mCurrOutFrameHeight != UlsRenderer.mOutFrameHeight) {
                    argb = null;
                    yuv = null;
                    UlsRenderer.mCurrOutFrameWidth = UlsRenderer.mOutFrameWidth;
                    UlsRenderer.mCurrOutFrameHeight = UlsRenderer.mOutFrameHeight;
                    UlsRenderer.mBmpRenderResult = Bitmap.createBitmap(UlsRenderer.mCurrOutFrameWidth, UlsRenderer.mCurrOutFrameHeight, Bitmap.Config.ARGB_8888);
                    mCanvasRenderResult = new Canvas(UlsRenderer.mBmpRenderResult);
                }
                mCanvasRenderResult.drawBitmap(bmpOri, new Rect(0, 0, bmpOri.getWidth(), bmpOri.getHeight()),
                        new Rect(0, 0, UlsRenderer.mCurrOutFrameWidth, UlsRenderer.mCurrOutFrameHeight), null);

                byte[] data;
                if (type == UlsRenderer.ImageDataType.I420) {
                    data = getI420FromBitmap();
                } else if (type == UlsRenderer.ImageDataType.NV21) {
                    data = getNV21FromBitmap();
                } else {
                    data = getARGBFromBitmap();
                }
                byBuf[0] = ByteBuffer.wrap(data);

                Bundle b = new Bundle();
                if (UlsRenderer.mbRotate) {
                    b.putInt(UlsRenderer.DATA_KEY_FRAME_WIDTH, UlsRenderer.mCurrOutFrameHeight);
                    b.putInt(UlsRenderer.DATA_KEY_FRAME_HEIGHT, UlsRenderer.mCurrOutFrameWidth);
                } else {
                    b.putInt(UlsRenderer.DATA_KEY_FRAME_WIDTH, UlsRenderer.mCurrOutFrameWidth);
                    b.putInt(UlsRenderer.DATA_KEY_FRAME_HEIGHT, UlsRenderer.mCurrOutFrameHeight);
                }
                b.putInt(UlsRenderer.DATA_KEY_FRAME_DATA_TYPE, type.getValue());
                Message msg = Message.obtain(handler, UlsRenderer.MSG_CAMERA_FRAME_READY);
                msg.setData(b);
                msg.sendToTarget();
            }
        });
    }

    private Bitmap rotateBitmap() {
        if (UlsRenderer.mbRotate) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            return Bitmap.createBitmap(UlsRenderer.mBmpRenderResult, 0, 0, UlsRenderer.mBmpRenderResult.getWidth(), UlsRenderer.mBmpRenderResult.getHeight(), matrix, true);
        }
        return Bitmap.createBitmap(UlsRenderer.mBmpRenderResult);
    }

    private byte[] getARGBFromBitmap() {
        Bitmap bmp = rotateBitmap();
        ByteBuffer byteBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
        bmp.copyPixelsToBuffer(byteBuffer);
        bmp.recycle();
        return byteBuffer.array();
    }

    /** The rotated result's pixels, row by row, in argb; returns {columns, rows}. */
    private int[] readArgb() {
        Bitmap bmp = rotateBitmap();
        int cols = bmp.getWidth(), rows = bmp.getHeight();
        if (argb == null || argb.length != cols * rows) {
            argb = new int[cols * rows];
            yuv = null;
        }
        bmp.getPixels(argb, 0, cols, 0, 0, cols, rows);
        bmp.recycle();
        if (yuv == null) {
            yuv = new byte[cols * rows * 3 / 2];
        }
        return new int[]{cols, rows};
    }

    /** I420: Y plane, then U, then V, each chroma plane a quarter of the frame. */
    private byte[] getI420FromBitmap() {
        int[] size = readArgb();
        int cols = size[0], rows = size[1];
        int frameSize = cols * rows;
        int yIndex = 0, uIndex = frameSize, vIndex = frameSize + frameSize / 4;
        int index = 0;
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                int R = (argb[index] & 0xff0000) >> 16;
                int G = (argb[index] & 0xff00) >> 8;
                int B = argb[index] & 0xff;
                yuv[yIndex++] = clamp(((66 * R + 129 * G + 25 * B + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uIndex++] = clamp(((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128);
                    yuv[vIndex++] = clamp(((112 * R - 94 * G - 18 * B + 128) >> 8) + 128);
                }
                index++;
            }
        }
        return yuv;
    }

    /** NV21: a full Y plane, then interleaved V, U pairs. */
    private byte[] getNV21FromBitmap() {
        int[] size = readArgb();
        int cols = size[0], rows = size[1];
        int yIndex = 0, uvIndex = cols * rows;
        int index = 0;
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                int R = (argb[index] & 0xff0000) >> 16;
                int G = (argb[index] & 0xff00) >> 8;
                int B = argb[index] & 0xff;
                yuv[yIndex++] = clamp(((66 * R + 129 * G + 25 * B + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uvIndex++] = clamp(((112 * R - 94 * G - 18 * B + 128) >> 8) + 128);
                    yuv[uvIndex++] = clamp(((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128);
                }
                index++;
            }
        }
        return yuv;
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
    }

    private void submitTaskToThreadPool(Runnable task) {
        if (mThreadPool == null || mThreadPool.isShutdown() || mThreadPool.getActiveCount() == mThreadPool.getMaximumPoolSize()) {
            if (mThreadPool != null) {
                mThreadPool.shutdown();
            }
            mThreadPool = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());
        }
        mThreadPool.submit(task);
    }

    // ---------------------------------------------------------------------------------------
    // Recording
    // ---------------------------------------------------------------------------------------

    /**
     * on: starts recording the visible frame (and the microphone, when it can be opened) to the
     * MP4 file arg. off: finishes the file; arg "no_fragment" means no save screen, otherwise
     * FaceCameraActivity.openFragment() opens it.
     */
    void setRecordingEnabled(boolean on, String arg) {
        if (on) {
            if (mRecorder != null || mSurfaceWidth <= 0) {
                return;
            }
            try {
                int w = mSurfaceWidth + 2 * Math.min(0, mOffX);
                int h = mSurfaceHeight + 2 * Math.min(0, mOffY);
                mRecorder = new Recorder(arg, w / 2 * 2, h / 2 * 2);
                mInputWindowSurface = new WindowSurface(mEglCore, mRecorder.inputSurface, true);
            } catch (Exception e) {
                Log.e(TAG, "cannot start recording", e);
                if (mRecorder != null) {
                    mRecorder.stop();
                }
                mRecorder = null;
            }
        } else {
            if (mRecorder == null) {
                return;
            }
            mRecorder.stop();
            mRecorder = null;
            if (mInputWindowSurface != null) {
                mInputWindowSurface.release();
                mInputWindowSurface = null;
            }
            if (!"no_fragment".equals(arg)) {
                ((FaceCameraActivity) ulsContext).openFragment();
            }
        }
    }

    void pauseRecord() {
        if (mRecorder != null) {
            mRecorder.setPaused(true);
        }
    }

    void restartRecord() {
        if (mRecorder != null) {
            mRecorder.setPaused(false);
        }
    }

    /** H.264 video from an input surface plus AAC microphone audio, muxed to MP4. */
    private static final class Recorder {
        private static final int SAMPLE_RATE = 44100;
        final Surface inputSurface;
        private final MediaCodec video;
        private MediaCodec audio;
        private AudioRecord audioRecord;
        private Thread audioThread;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        private int videoTrack = -1, audioTrack = -1;
        private boolean muxerStarted;
        private volatile boolean running = true;
        volatile boolean paused;
        private long pauseStartNs, pausedNs;

        Recorder(String path, int width, int height) throws IOException {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            video.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = video.createInputSurface();
            video.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                startAudio();
            } catch (Exception e) {
                // No microphone (or no permission): the file gets video only.
                Log.w(TAG, "recording without sound", e);
                releaseAudio();
            }
        }

        private void startAudio() throws IOException {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096) * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord not initialized");
            }
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audio.start();
            audioRecord.startRecording();
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    while (running) {
                        int in = audio.dequeueInputBuffer(10000);
                        if (in >= 0) {
                            ByteBuffer buf = audio.getInputBuffer(in);
                            int read = audioRecord.read(buf, buf.capacity());
                            if (paused || read <= 0) {
                                audio.queueInputBuffer(in, 0, 0, timestampNs() / 1000, 0);
                            } else {
                                audio.queueInputBuffer(in, 0, read, timestampNs() / 1000, 0);
                            }
                        }
                        drain(audio, info, false);
                    }
                }
            }, "Audio recorder");
            audioThread.start();
        }

        /** Time stamp for the next frame, paused time left out. */
        long timestampNs() {
            return System.nanoTime() - pausedNs;
        }

        synchronized void setPaused(boolean pause) {
            if (pause && !paused) {
                pauseStartNs = System.nanoTime();
            } else if (!pause && paused) {
                pausedNs += System.nanoTime() - pauseStartNs;
            }
            paused = pause;
        }

        void drainVideo(boolean endOfStream) {
            drain(video, videoInfo, endOfStream);
        }

        /** Moves encoded samples from codec to the muxer, which starts once every track is known. */
        private void drain(MediaCodec codec, MediaCodec.BufferInfo info, boolean endOfStream) {
            long deadline = System.currentTimeMillis() + (endOfStream ? 2000 : 0);
            while (true) {
                int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || System.currentTimeMillis() > deadline) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    synchronized (this) {
                        if (codec == video) {
                            videoTrack = muxer.addTrack(codec.getOutputFormat());
                        } else {
                            audioTrack = muxer.addTrack(codec.getOutputFormat());
                        }
                        if (videoTrack >= 0 && (audio == null || audioTrack >= 0)) {
                            muxer.start();
                            muxerStarted = true;
                        }
                    }
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    synchronized (this) {
                        if (!config && info.size > 0 && muxerStarted && data != null) {
                            muxer.writeSampleData(codec == video ? videoTrack : audioTrack, data, info);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }

        void stop() {
            running = false;
            try {
                if (audioThread != null) {
                    audioThread.join(1000);
                }
                video.signalEndOfInputStream();
                drainVideo(true);
            } catch (Exception e) {
                Log.w(TAG, "recorder stop", e);
            }
            video.stop();
            video.release();
            releaseAudio();
            synchronized (this) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }

        private void releaseAudio() {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
                audioRecord.release();
                audioRecord = null;
            }
            if (audio != null) {
                try {
                    audio.stop();
                } catch (Exception ignored) {
                }
                audio.release();
                audio = null;
            }
        }
    }
}
