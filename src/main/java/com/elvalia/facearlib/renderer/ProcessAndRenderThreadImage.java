/*
 * Runs a Looper thread that owns an EGL context, uploads one still Bitmap into a GL texture, runs
 * the face tracker on that Bitmap's pixels and draws it through the beautify filter onto a window
 * surface. Callers start the thread, block in waitUntilReady, then use the Handler from
 * getHandler; surfaceCreated has to run first because it makes the window surface current, creates
 * the source texture and builds the shared renderer. processImage stores per-slot tracker output
 * in the arrays below and passes the landmarks of the largest face to the static beautify filter.
 * Results leave as Messages to the Handler given to the constructor: a landmark Bundle after each
 * processImage and a read-back Bitmap when render is asked for a frame.
 */
package com.elvalia.facearlib.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.masktryon.utils.EglCore;
import com.elvalia.facearlib.masktryon.utils.WindowSurface;
import com.beltelor.gl.Mesh;
import com.beltelor.gl.glUtils;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;

import gpuimage.GPUImageFilter;
import gpuimage.util.GPUImageHelper;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProcessAndRenderThreadImage extends Thread {
    private static final String TAG = "MediaRecorder";
    /**
     * Static, so one callback is shared by every instance; processImage calls it only when it is
     * non-null.
     */
    public static UlsFaceAR.FaceDetectionCallback mFaceDetectionCallback;

    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Monitor for mReady: run notifies on it once the Handler and EGL core exist, and
     * waitUntilReady waits on it.
     */
    private Object mLockObject = new Object();

    /**
     * Each array below has one entry per tracker slot, 0 to mMaxTrackers-1. processImage
     * overwrites every slot on each call, and a null entry means that slot produced no data.
     */
    private int mMaxTrackers;                //最大可检测人脸数
    private float[][] mShape;                //人脸关键点坐标
    private float[][] mConfidence;            //人脸关键点置信度
    /**
     * A non-null entry holds six floats: 0 to 2 from getRotationAngles, 3 and 4 from
     * getTranslationInImage, and 5 from getScaleInImage. Element 5 decides which face counts as
     * largest.
     */
    private float[][] mPose;                 //人脸姿态信息，实际为旋转角度，人脸中心位置和人脸大小
    private float[] mPoseQuality;            //人脸姿态质量
    private float[][] mGaze;                    //眼神
    private float[][] mPupils;              //瞳孔

    /**
     * draw sets this to 1, and drawTextureOnScreen then reads mFrameBufferTextures[1 - 1], which
     * is index 0.
     */
    private int textureIdToBeUsed;
    private boolean mReady = false;

    /**
     * Volatile so that a Handler assigned on the render thread is visible to getHandler callers on
     * other threads. It is null before run starts and after the looper quits.
     */
    private volatile RenderHandlerImage mHandler;
    private Context ulsContext;

    private String activationKey = "Activation Key";
    /**
     * Starts true, so the first non-paused render reads back and sends a frame. render clears it
     * after one send, and getCameraFrame sets it again.
     */
    private boolean mbGetCameraFrame = true;        //后台发送高清当前帧图像
    private ThreadPoolExecutor mThreadPool = null;
    /**
     * Frame-time accumulator for render: count runs from 2 to 11 over ten frames, then the average
     * of acc is logged and both reset.
     */
    int count = 1;
    long acc = 0;

    Bitmap mBmpOri;
    Canvas mCanvasRenderResult;
    int initCount;
    public boolean isPauseState;
    int miCurrSurfaceWidth;
    int miCurrSurfaceHeight;
    int miCurrRowStride;
    int miCurrPixelStride;
    byte[] yuv;
    int[] argb;
    private File mOutputFile;
    private WindowSurface mInputWindowSurface;

    /** 后台传来的队列 */
    private Handler mHandlerSendCameraFrame;
    /**
     * Public and never set back to false in this class, so the detection callback fires only on
     * the first processImage that finds a face.
     */
    public boolean faceTracked = false;
    /**
     * The source image. Its fixed width and height size the texture and also normalise every
     * landmark coordinate to the 0..1 range.
     */
    private Bitmap bmp;
    private int width;
    private int height;

    /**
     * Reads the Bitmap size at once, so data must be non-null. Only the outer per-slot arrays are
     * allocated here; the inner arrays come from the tracker in processImage. No GL work happens
     * because the context is only created in run.
     */
    public ProcessAndRenderThreadImage(SurfaceHolder holder, Context c, String activationKey, int maxTrackers, Bitmap data, Handler handler) {
        this.activationKey = activationKey;
        this.mMaxTrackers = maxTrackers;
        this.bmp = data;
        this.mHandlerSendCameraFrame = handler;
        this.width = bmp.getWidth();
        this.height = bmp.getHeight();

        mSurfaceHolder = holder;
        ulsContext = c;

        mShape = new float[mMaxTrackers][];
        mConfidence = new float[mMaxTrackers][];
        mPose = new float[mMaxTrackers][];
        mPoseQuality = new float[mMaxTrackers];
        mPupils = new float[mMaxTrackers][];
        mGaze = new float[mMaxTrackers][];
    }

    /**
     * Thread entry point.
     * 开启线程
     *
     * */
    @Override
    public void run(){
        // The Looper must be prepared before the Handler is built, because the Handler binds to
        // this thread's Looper.
        Looper.prepare();
        // We need to create the Handler before reporting ready.
        mHandler = new RenderHandlerImage(this);
        //initialize the EGL context previously
        mEglCore = new EglCore(null, 3);
        //插入notify会在挂起的线程列表中挑选一个去唤醒
        synchronized (mLockObject) {
            // Set under the lock only after mHandler and mEglCore exist, so a woken waiter can use
            // both.
            mReady = true;
            mLockObject.notify();
        }

        Log.d("TrackerFragment", "render looper started");
        // Blocks here handling messages until shutdown quits the looper.
        Looper.loop();
        Log.d("TrackerFragment", "render looper quit");
        // The window surface is released before the EGL core, since releaseGL still calls
        // makeNothingCurrent on mEglCore.
        releaseGL();

        mEglCore.release();

        // Cleared so getHandler returns null after exit, and mReady is reset so a later
        // waitUntilReady blocks again.
        mHandler = null;
        synchronized (mLockObject) {
            mReady = false;
        }
    }

    /**
     * Waits until the render thread is ready to receive messages.
     * <p>
     * Call from the UI thread.
     */
    public void waitUntilReady() {

        synchronized (mLockObject) {
            // The loop re-checks mReady after each wake-up. The catch swallows every exception,
            // interrupts included, so the caller keeps waiting until run reports ready.
            while (!mReady) {
                try {
                    //当前Entity线程会在此阻塞等待其它线程通知。当收到通知后，才会进入就绪状态。
                    mLockObject.wait();

                } catch (Exception ie) { }
            }
        }
    }

    /**
     * Returns the render thread's Handler.  This may be called from any thread.
     */
    public RenderHandlerImage getHandler() {
        // Null until run has created it, so call waitUntilReady first.
        return mHandler;
    }

    /**
     * Shuts everything down.
     */
    void shutdown() {
        // Zeroes every entry of the shared Mesh.mTextureId array before the loop stops.
        for (int i=0; i<Mesh.mTextureId.length; i++) {
            Mesh.mTextureId[i] = 0;
        }
        // Looper.myLooper() is the caller's own looper, so this stops the render loop only when
        // called on this thread. run then continues into releaseGL.
        Looper.myLooper().quit();
    }

    /**
     * Creates the window surface and the source texture, activates the tracker
     * and sets up the renderer.
     */
    void surfaceCreated() {

        try {
            //create a new WindowSurface (the constructor creates and sets up a new Surface internally),
            //associate it with the EGL context using EGL14.eglMakeCurrent
            mWindowSurface = new WindowSurface(mEglCore, mSurfaceHolder.getSurface(), false);
            // The context must be current before createSourceTexture issues GL calls.
            mWindowSurface.makeCurrent();

            // The exception thrown here is caught below, so tracker activation and renderer setup
            // are skipped and only a stack trace is printed.
            if (!createSourceTexture()) {
                throw new RuntimeException("Error creating source texture");
            }


            // The tracker is activated with the key before initialise is called.
            UlsRendererImage.mULSTracker.activate(activationKey);
            UlsRendererImage.mULSTracker.initialise();

            // Replaces the static renderer held in UlsRendererImage.ulsrender; releaseGL sets it
            // back to null.
            UlsRendererImage.ulsrender = new UlsRendererImage(ulsContext);
            UlsRendererImage.ulsrender.ulsSurfaceCreated(null, null);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void surfaceChanged(int width, int height) {
        try {
            // Stored for draw's viewport and for the glReadPixels size in render.
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            UlsRendererImage.ulsrender.ulsSurfaceChanged(null, width, height);

            // The viewport covers the whole surface, from (0,0) to width by height.
            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            GPUImageHelper.setContext(ulsContext);
            GPUImageHelper.gpuImageOnSurfaceChanged(width, height);

        } catch (Exception e) {
            Log.e("RenderThread", e.getStackTrace().toString());
        }
    }

    /**
     * Releases GL state.
     */
    private void releaseGL() {
        try{

            // The null check lets releaseGL run even when surfaceCreated failed before creating
            // the window surface.
            if (mWindowSurface != null) {
                mWindowSurface.releaseEglSurface();
                mWindowSurface = null;
            }
            UlsRendererImage.ulsrender = null;
            mEglCore.makeNothingCurrent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no texture exists; createSourceTexture also resets it to -1 before trying.
     */
    private int mTextureName = -1;
    /**
     * Returns false, leaving mTextureName at -1, when texture generation reports a GL error.
     * Otherwise it binds the new texture and uploads bmp into it.
     */
    private boolean createSourceTexture() {
        mTextureName = -1;
        boolean result = false;

        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        glUtils.checkGLError("glGenTextures");
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            Log.e("TrackerFragment", "glGenTextures failed creating srcTexture");
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            // Nearest filtering without mipmaps makes the texture complete with only level 0
            // uploaded.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            // Uploads bmp at level 0 at its own width by height. That size is the limit
            // updateSourceTexture must stay inside.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

            mTextureName = textureIds[0];
            Log.e("RenderThread1:", "" + mTextureName);
            result = true;
        }
        return result;
    }

    public boolean updateSourceTexture(Bitmap bitmap)
    {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureName);
        // Overwrites a region starting at (0,0) with the size of the given Bitmap and allocates no
        // new storage. The method returns true whether or not GL accepted the upload.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);

        return true;
    }

    /**
     * Draws the image, sends out the rendered frame when requested and swaps buffers.
     * */
    void render() {
        // A paused frame skips drawing, read-back, buffer swap and the timing counters.
        if (isPauseState) {
            return;
        }

        long startTick = System.currentTimeMillis();

        try {

            draw();


            // Read-back needs 4 bytes per RGBA pixel. For example, a 720x1280 surface needs
            // 720*1280*4 = 3,686,400 bytes.
            if (mbGetCameraFrame){
                /**
                 * 读取当前surface内容并发送给handler
                 * */
                ByteBuffer byBufPixel = ByteBuffer.allocateDirect(mSurfaceWidth * mSurfaceHeight * 4);
                byBufPixel.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) byBufPixel).rewind();
                // Reads before swapBuffers, so it captures the frame draw just produced.
                GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byBufPixel);
                Bitmap bmpTmp = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
                ((Buffer) byBufPixel).rewind();
                // The buffer is rewound again because glReadPixels does not move its position, and
                // copyPixelsFromBuffer reads from the current position.
                bmpTmp.copyPixelsFromBuffer(byBufPixel);

                Bundle b = new Bundle();
                b.putParcelable("data", bmpTmp);
                // Goes to the external Handler as MSG_CAMERA_FRAME_READY, with the Bitmap under
                // the key "data".
                Message msg = Message.obtain(mHandlerSendCameraFrame, UlsRendererImage.MSG_CAMERA_FRAME_READY);
                msg.setData(b);
                msg.sendToTarget();

                // A one-shot request: later frames are not read back until getCameraFrame is
                // called.
                mbGetCameraFrame = false;
            }

            boolean swapResult = mWindowSurface.swapBuffers();
            // If the swap fails, the looper quits and the thread goes on to release GL.
            if (!swapResult) {
                Log.e("TrackerFragment", "swapBuffers failed, killing renderer thread");
                shutdown();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, ten frames of 20 ms each take count from 2 to 11 and acc to 200, so "Draw
        // Time = 20" is logged.
        long ms = System.currentTimeMillis()-startTick;
        acc += ms;
        count++;
        if(count>10){

            Log.e(TAG,"Draw Time = "+acc/10);

            count=1;
            acc=0;
        }
    }



    public static void setFaceDetectionCallback(UlsFaceAR.FaceDetectionCallback f){

        mFaceDetectionCallback=f;

    }

    public void processImage() {
        if (isPauseState) {
            return;
        }

        // Takes a full copy of bmp's pixels, width*height ints with a stride of width.
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        // ByteBuffer is big-endian by default, and so is its IntBuffer view, so pixel 0xFF102030
        // becomes bytes FF 10 20 30 in A,R,G,B order. That order matches the ARGB type passed to
        // the tracker.
        ByteBuffer byteBuffer = ByteBuffer.allocate(argb.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(argb);
        byte[] byteArr = byteBuffer.array();
        boolean bFindFace = UlsRendererImage.mULSTracker.findFacesAndAdd(byteArr, width, height, 0, UlsMultiTracker.ImageDataType.ARGB);
        // Fires only on the transition from no face to a found face.
        if (!faceTracked && bFindFace) {
            if (mFaceDetectionCallback != null) {
                mFaceDetectionCallback.onNewlyFaceDeteced();
            }
            faceTracked = true;
        }
        if (bFindFace) {
            // faceNum starts at 5, so update runs at least once. It runs again up to five times in
            // all and stops after the first call that returns 0.
            int faceNum = 5;
            for (int i = 0; i < 5; i++) {
                if (faceNum == 0) {
                    break;
                }
                faceNum = UlsRendererImage.mULSTracker.update(byteArr, width, height, UlsMultiTracker.ImageDataType.ARGB);
                Log.d("MediaRecorder", "Tracked faces: " + String.valueOf(faceNum));

            }

            // Copies every slot, not only the tracked ones; a slot with no face comes back with
            // whatever the tracker returns, including null.
            for (int k = 0; k < mMaxTrackers; k++) {
                mShape[k] = UlsRendererImage.mULSTracker.getShape(k);
                mConfidence[k] = UlsRendererImage.mULSTracker.getConfidence(k);
                float[] xy = UlsRendererImage.mULSTracker.getTranslationInImage(k);
                // A null translation marks the slot as untracked, so its pose is set to null even
                // if a shape was returned.
                if (xy != null) {
                    mPose[k] = new float[6];
                    float[] angles = UlsRendererImage.mULSTracker.getRotationAngles(k);
                    mPose[k][0] = angles[0];
                    mPose[k][1] = angles[1];
                    mPose[k][2] = angles[2];
                    mPose[k][3] = xy[0];
                    mPose[k][4] = xy[1];
                    mPose[k][5] = UlsRendererImage.mULSTracker.getScaleInImage(k);
                } else {
                    mPose[k] = null;
                }
                mPoseQuality[k] = UlsRendererImage.mULSTracker.getPoseQuality(k);
                mGaze[k] = UlsRendererImage.mULSTracker.getGaze(k);
                mPupils[k] = UlsRendererImage.mULSTracker.getPupils(k);
            }
        } else {
            // With no face found, every slot is cleared, so the largest-face step below is
            // skipped.
            for (int k = 0; k < mMaxTrackers; k++) {
                mShape[k] = null;
                mConfidence[k] = null;
                mPose[k] = null;
                mPoseQuality[k] = 0;
                mGaze[k] = null;
                mPupils[k] = null;
            }
        }
        Bundle b = new Bundle();
        // The largest face is chosen only when slot 0 has a pose, starting from slot 0's scale.
        if (mPose[0] != null) {
            int maxIndex = 0;
            float temp = mPose[0][5];
            //Select Biggest
            for (int i = 0; i < mMaxTrackers; i++) {
                // Strict greater-than keeps the lower slot on ties. For example, scales of 0.8 in
                // slot 0 and 1.2 in slot 1 give maxIndex 1.
                if (mPose[i] != null && mShape[i] != null && mPose[i][5] > temp) {
                    maxIndex = i;
                    temp = mPose[i][5];
                }
            }

            // only one face is used
            GPUImageHelper.beautifyFilterImage.setFaceCount(1);
            // Each update method reads mShape and mPose at maxIndex and writes normalised points
            // into the shared beautify filter.
            updateEyes(maxIndex);
            updateNose(maxIndex);
            updateMouth(maxIndex);
            updateChin(maxIndex);
            updateFace(maxIndex);
            if (mShape != null) {
                // The landmarks and pupils of the chosen face go out under the keys "landmarks"
                // and "pupils".
                b.putFloatArray("landmarks", mShape[maxIndex]);
                b.putFloatArray("pupils", mPupils[maxIndex]);
            }
        }

        // Always sent, with an empty Bundle when slot 0 has no pose.
        Message msg = Message.obtain(mHandlerSendCameraFrame, UlsRendererImage.MSG_LANDMARK_READY);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Selectors for getCenterPosition: true picks the x coordinate of a point, false picks the y
     * coordinate.
     */
    private static boolean XCOOR = true;
    private static boolean YCOOR = false;

    /**
     * Shape arrays store point n at indices 2n and 2n+1, so 96/97 is point 48 and 108/109 is point
     * 54. When the face has no pose, all five mouth points are set to -100.
     */
    private void updateMouth(int index) {
        float[] leftMouth = new float[2];
        float[] rightMouth = new float[2];
        float[] midMouth = new float[2];
        float[] leftMidMouth = new float[2];
        float[] rightMidMouth = new float[2];

        if (mPose[index] == null) {
            leftMouth[0] = -100.0f;
            leftMouth[1] = -100.0f;

            rightMouth[0] = -100.0f;
            rightMouth[1] = -100.0f;

            leftMidMouth[0] = -100.0f;
            leftMidMouth[1] = -100.0f;

            rightMidMouth[0] = -100.0f;
            rightMidMouth[1] = -100.0f;

            midMouth[0] = -100.0f;
            midMouth[1] = -100.0f;

        } else {

            leftMouth[0] = mShape[index][96] / width;
            leftMouth[1] = mShape[index][97] / height;

            rightMouth[0] = mShape[index][108] / width;
            rightMouth[1] = mShape[index][109] / height;

            // Each of these mouth points is the normalised midpoint of two landmarks, for example
            // points 50 and 58.
            leftMidMouth[0] = getCenterPosition(index, 50, 58, XCOOR);
            leftMidMouth[1] = getCenterPosition(index, 50, 58, YCOOR);

            rightMidMouth[0] = getCenterPosition(index, 52, 56, XCOOR);
            rightMidMouth[1] = getCenterPosition(index, 52, 56, YCOOR);

            midMouth[0] = getCenterPosition(index, 51, 57, XCOOR);
            midMouth[1] = getCenterPosition(index, 51, 57, YCOOR);

        }
        GPUImageHelper.beautifyFilterImage.setMouthL(leftMouth);
        GPUImageHelper.beautifyFilterImage.setMouthLM(leftMidMouth);
        GPUImageHelper.beautifyFilterImage.setMouthM(midMouth);
        GPUImageHelper.beautifyFilterImage.setMouthRM(rightMidMouth);
        GPUImageHelper.beautifyFilterImage.setMouthR(rightMouth);
    }

    private void updateEyes(int index) {
        // left eye: points 36 and 39, right eye: points 42 and 45
        float[] leftEyes = new float[2];
        // Each eye is the midpoint of its two corner points, and its radius is the normalised
        // distance between them.
        float[] rightEyes = new float[2];
        float[] radiusArray = new float[2];
        if (mPose[index] == null) {
            leftEyes[0] = -100.0f;
            leftEyes[1] = -100.0f;

            rightEyes[0] = -100.0f;
            rightEyes[1] = -100.0f;

            radiusArray[0] = -100.0f;
            radiusArray[1] = -100.0f;

        } else {
            leftEyes[0] = getCenterPosition(index, 36, 39, XCOOR);
            leftEyes[1] = getCenterPosition(index, 36, 39, YCOOR);

            rightEyes[0] = getCenterPosition(index, 42, 45, XCOOR);
            rightEyes[1] = getCenterPosition(index, 42, 45, YCOOR);

            radiusArray[0] = getRadius(index, 36, 39);
            radiusArray[1] = getRadius(index, 42, 45);

        }

        GPUImageHelper.beautifyFilterImage.setEyeLeft(leftEyes);
        GPUImageHelper.beautifyFilterImage.setEyeRight(rightEyes);
        GPUImageHelper.beautifyFilterImage.setEyeRadius(radiusArray);
    }

    /**
     * Averages two landmarks and divides by the image size. For example, x values of 100 and 200
     * on a 400-wide image give 150/400 = 0.375. Returns -100 when the slot has no shape.
     */
    private float getCenterPosition(int faceNO, int index1, int index2, boolean isXCOOR) {
        if (mShape[faceNO] == null) return -100.0f;
        if (isXCOOR) {
            return (((mShape[faceNO][index1 * 2]) + (mShape[faceNO][index2 * 2])) / 2) / width;
        } else return (((mShape[faceNO][index1 * 2 + 1]) + (mShape[faceNO][index2 * 2 + 1])) / 2) / height;
    }

    /**
     * x and y are normalised separately before the Euclidean distance is taken. For example,
     * corners 40 px apart horizontally on a 400-wide image give a radius of 0.1.
     */
    private float getRadius(int faceNO, int index1, int index2) {
        float radius;
        if (mShape[faceNO] == null) return -100.0f;
        else {
            float diffX = (mShape[faceNO][index1 * 2] - mShape[faceNO][index2 * 2]) / width;
            float diffY = (mShape[faceNO][index1 * 2 + 1] - mShape[faceNO][index2 * 2 + 1]) / height;
            radius = (float) Math.sqrt(diffX * diffX + diffY * diffY);
        }
        return radius;
    }


    /**
     * Uses indices 66/67, 62/63 and 70/71, which are points 33, 31 and 35.
     */
    private void updateNose(int index) {
        //middle nose
        float[] middleNose = new float[2];
        //left nose
        float[] leftNose = new float[2];
        //right nose
        float[] rightNose = new float[2];
        // radius for the left and right
        float[] radiusArray = new float[2];


        // This branch checks mShape rather than mPose, unlike updateMouth and updateEyes.
        if (mShape[index] == null) {
            middleNose[0] = -100.0f;
            middleNose[1] = -100.0f;

            leftNose[0] = -100.0f;
            leftNose[1] = -100.0f;

            rightNose[0] = -100.0f;
            rightNose[1] = -100.0f;

        } else {
            middleNose[0] = mShape[index][66] / width;
            middleNose[1] = mShape[index][67] / height;

            leftNose[0] = mShape[index][62] / width;
            leftNose[1] = mShape[index][63] / height;

            rightNose[0] = mShape[index][70] / width;
            rightNose[1] = mShape[index][71] / height;

        }
        // Pushes both side points outward by 15% of the left-to-right vector. For example, x
        // values of 0.4 and 0.6 become 0.37 and 0.63. When the points are -100, the vector is 0
        // and they stay at -100.
        float vectorX = (rightNose[0] - leftNose[0]) * 0.15f;
        float vectorY = (rightNose[1] - leftNose[1]) * 0.15f;
        leftNose[0] = leftNose[0] - vectorX;
        leftNose[1] = leftNose[1] - vectorY;
        rightNose[0] = rightNose[0] + vectorX;
        rightNose[1] = rightNose[1] + vectorY;
        // x is multiplied by 1280/720 before measuring, then the distance is scaled by 1.8. For
        // example, left (0.37, 0.5) and middle (0.5, 0.5) give 0.13*1.778 ≈ 0.231, and 0.231*1.8 ≈
        // 0.416. With the -100 points the radius comes out as 0.
        radiusArray[0] = calculateDistance(leftNose[0] * 1280 / 720, leftNose[1], middleNose[0] * 1280 / 720, middleNose[1]) * 1.8f;
        radiusArray[1] = calculateDistance(rightNose[0] * 1280 / 720, rightNose[1], middleNose[0] * 1280 / 720, middleNose[1]) * 1.8f;

        GPUImageHelper.beautifyFilterImage.setNoseMiddle(middleNose);
        GPUImageHelper.beautifyFilterImage.setNoseLeft(leftNose);
        GPUImageHelper.beautifyFilterImage.setNoseRightPoints(rightNose);
        GPUImageHelper.beautifyFilterImage.setNoseRadius(radiusArray);
    }

    /**
     * Plain Euclidean distance between (actionDownX, actionDownY) and (x, y).
     */
    private float calculateDistance(float actionDownX, float actionDownY, float x, float y) {
        float distance = (float) Math.sqrt((actionDownX - x) * (actionDownX - x) + (actionDownY - y) * (actionDownY - y));
        return distance;
    }


    /**
     * The jaw points come from indices 8/9 and 24/25, which are points 4 and 12.
     */
    private void updateFace(int index) {
        float[] leftJaw = new float[2];
        float[] rightJaw = new float[2];
        float[] radiusArray = new float[1];


        if (mPose[index] == null) {
            leftJaw[0] = -100.0f;
            leftJaw[1] = -100.0f;
            rightJaw[0] = -100.0f;
            rightJaw[1] = -100.0f;

        } else {
            leftJaw[0] = mShape[index][8] / width;
            leftJaw[1] = mShape[index][9] / height;
            rightJaw[0] = mShape[index][24] / width;
            rightJaw[1] = mShape[index][25] / height;

        }
        // The radius is 0.7 of the distance with x scaled by 1280/720. When both points are -100,
        // the radius is 0.
        radiusArray[0] = 0.7f * calculateDistance(leftJaw[0] * 1280 / 720, leftJaw[1], rightJaw[0] * 1280 / 720, rightJaw[1]);

        GPUImageHelper.beautifyFilterImage.setFaceLeft(leftJaw);
        GPUImageHelper.beautifyFilterImage.setFaceRight(rightJaw);
        GPUImageHelper.beautifyFilterImage.setFaceRadius(radiusArray);
    }

    /**
     * The chin point comes from point 8 (indices 16/17) and the lower-lip point from point 57
     * (indices 114/115).
     */
    private void updateChin(int index) {
        float[] chin = new float[2];
        float[] bottomLip = new float[2];
        float[] radiusArray = new float[1];

        if (mShape[index] == null) {
            chin[0] = -100.0f;
            chin[1] = -100.0f;

            bottomLip[0] = -100.0f;
            bottomLip[1] = -100.0f;

        } else {
            chin[0] = mShape[index][16] / width;
            chin[1] = mShape[index][17] / height;

            bottomLip[0] = mShape[index][114] / width;
            bottomLip[1] = mShape[index][115] / height;
        }
        // Computed the same way as the face radius: 0.7 times the distance with x scaled by
        // 1280/720.
        radiusArray[0] = 0.7f * calculateDistance(bottomLip[0] * 1280 / 720, bottomLip[1], chin[0] * 1280 / 720, chin[1]);

        GPUImageHelper.beautifyFilterImage.setChinBottom(chin);
        GPUImageHelper.beautifyFilterImage.setChinTop(bottomLip);
        GPUImageHelper.beautifyFilterImage.setChinRadius(radiusArray);
    }


    private void drawTextureOnScreen(GPUImageFilter gpuImageFilter)
    {
        // Framebuffer 0 is the window surface, so this filter draws straight to the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Samples mFrameBufferTextures[1 - textureIdToBeUsed]; after draw that is index 0.
        gpuImageFilter.onDraw(GPUImageHelper.mFrameBufferTextures[1 - textureIdToBeUsed], GPUImageHelper.mGLCubeBuffer_0_NoFlip, GPUImageHelper.mGLTextureBuffer);


    }

    public void draw() {
        // Clears to transparent black.
        GLES20.glClearColor(0,0,0,0);
        textureIdToBeUsed = 1;
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The beautify filter then draws mTextureName, the uploaded image, with the flipped cube
        // coordinates, using the landmark uniforms set in processImage.
        glUtils.checkGLError("Clear target");

        /**
         * 调用美化特效程序
         * */
        GPUImageHelper.beautifyFilterImage.onDraw(mTextureName, GPUImageHelper.mGLCubeBuffer_0_Flip, GPUImageHelper.mGLTextureBuffer);

    }



    /**
     * For each of 99 points, x becomes width - x and y becomes height - y. For example, (100, 50)
     * in a 400x300 image becomes (300, 250). The destination needs at least 198 floats, and a null
     * source leaves it untouched.
     */
    private void flipFaceShape(float[] flippedFaceShape, float[] oriFaceShape) {

        if (oriFaceShape != null) {
            for (int i = 0; i < 99; i++) {
                flippedFaceShape[2 * i] = width - oriFaceShape[2 * i];
                flippedFaceShape[2 * i + 1] = height - oriFaceShape[2 * i + 1];
            }
        }
    }

    /**
     * Swaps the listed point pairs in slot 0's shape through reverseData, so mShape[0] must be
     * non-null.
     */
    private void reverseAllPoint() {
        reverseData(0, 16);

        reverseData(1, 15);

        reverseData(2, 14);

        reverseData(3, 13);

        reverseData(4, 12);

        reverseData(5, 11);

        reverseData(6, 10);

        reverseData(7, 9);

        reverseData(17, 26);

        reverseData(18, 25);

        reverseData(19, 24);

        reverseData(20, 23);

        reverseData(21, 22);

        reverseData(36, 45);

        reverseData(37, 44);

        reverseData(38, 43);

        reverseData(39, 42);

        reverseData(40, 47);

        reverseData(41, 46);

        reverseData(31, 35);
        reverseData(32, 34);

        reverseData(48, 54);
        reverseData(49, 53);
        reverseData(50, 52);
        reverseData(59, 55);
        reverseData(58, 56);
        reverseData(60, 63);
        reverseData(61, 62);
        reverseData(64, 65);

    }

    private void reverseData(int indexA, int indexB) {
        float tempax = getX(mShape[0], indexA);
        float tempay = getY(mShape[0], indexA);
        mShape[0][getXIndex(indexA)] = getX(mShape[0], indexB);
        mShape[0][getYIndex(indexA)] = getY(mShape[0], indexB);
        mShape[0][getXIndex(indexB)] = tempax;
        mShape[0][getYIndex(indexB)] = tempay;
    }

    private int getXIndex(int ind) {
        return ind == 0 ? 0 : (ind - 1) * 2;
    }

    private int getYIndex(int ind) {
        return ind == 0 ? 1 : (ind - 1) * 2 + 1;
    }

    private float getY(float[] shape, int index) {
        return index == 0 ? 1.0f : shape[(index - 1) * 2 + 1];
    }

    private float getX(float[] shape, int index) {
        return index == 0 ? 0.0f : shape[(index - 1) * 2];
    }

    /**
     * Ignores both arguments and does the same work as resetTracker().
     */
    void resetTracker(int rotation, RectF ro) {

        try {

            for (int i = 0; i < mMaxTrackers; i++) {
                // Every slot is reset first, then the tracker is activated again with the stored
                // key.
                UlsRendererImage.mULSTracker.resetTracker(i);

            }
            UlsRendererImage.mULSTracker.activate(activationKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetTracker() {

        try {

            for (int i = 0; i < mMaxTrackers; i++) {
                UlsRendererImage.mULSTracker.resetTracker(i);

            }
            UlsRendererImage.mULSTracker.activate(activationKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void flipGlesPixelBuf(ByteBuffer buf, int width, int height) {
        int widthStride = width * 4;
        int oneHalf = height / 2;
        byte[] temp = new byte[widthStride];
        int i = 0;
        do {
            int i1 = i + 1;
            if (i < oneHalf) {
                buf.get(temp);
                System.arraycopy(buf.array(), buf.limit() - buf.position(), buf.array(), buf.position() - widthStride, widthStride);
                System.arraycopy(temp, 0, buf.array(), buf.limit() - buf.position(), widthStride);
                i = i1;
            } else {
                ((Buffer) buf).rewind();
                return;
            }
        } while (true);
    }

    /**
     * Asks for one read-back on the next non-paused render.
     */
    public void getCameraFrame() {
        mbGetCameraFrame = true;
    }


    //------------------------------录像线程Begin---------------------------------------//



    private void sendOutCameraFrame(){
        // The body runs on a pool thread, not the render thread.
        submitTaskToThreadPool(new Runnable() {
            @Override
            public void run() {
                // The shared result Bitmap is rebuilt when it is missing or the requested output
                // size changed. The old one is recycled, and argb and yuv are dropped so the
                // converters reallocate them at the new size.
                if (UlsRendererImage.mBmpRenderResult == null || mCanvasRenderResult == null ||
                        UlsRendererImage.mCurrOutFrameWidth != UlsRendererImage.mOutFrameWidth ||
                        UlsRendererImage.mCurrOutFrameHeight != UlsRendererImage.mOutFrameHeight) {

                    if (UlsRendererImage.mBmpRenderResult != null) {
                        UlsRendererImage.mBmpRenderResult.recycle();
                    }

                    argb = null;
                    yuv = null;

                    UlsRendererImage.mCurrOutFrameWidth = UlsRendererImage.mOutFrameWidth;
                    UlsRendererImage.mCurrOutFrameHeight = UlsRendererImage.mOutFrameHeight;
                    UlsRendererImage.mBmpRenderResult = Bitmap.createBitmap(UlsRendererImage.mCurrOutFrameWidth, UlsRendererImage.mCurrOutFrameHeight, Bitmap.Config.ARGB_8888);
                    mCanvasRenderResult = new Canvas(UlsRendererImage.mBmpRenderResult);
                }

                //draw rgb and overlay buffers to mBmpRenderResult
                if (UlsRendererImage.mbAppIsLandscape) {
                    // overlay buffer in mBmpRenderState may be too wide, so cut it
                    int widthCut = 0;
                    // overlay buffer in mBmpRenderState may be different from mOutputWidth X mOutPutHeight
                    // so scale to mOutputWidth X mOutPutHeight
                    if (UlsRendererImage.mWidthScale > 1.0f) {
                        // For example, a width scale of 1.5 on a 720-high surface gives widthCut =
                        // 0.25*720 = 180, so source columns 180 to 540 are drawn.
                        widthCut = (int) ((UlsRendererImage.mWidthScale - 1.0f) / 2.0 * miCurrSurfaceHeight);
                    }
                    // rgb buffer
                    mCanvasRenderResult.drawBitmap(mBmpOri, new Rect(widthCut, 0, miCurrSurfaceHeight - widthCut, miCurrSurfaceHeight),
                            new Rect(0, 0, UlsRendererImage.mCurrOutFrameWidth, UlsRendererImage.mCurrOutFrameHeight), null);


                } else {
                    // rgb buffer
                    mCanvasRenderResult.drawBitmap(mBmpOri, new Rect(0, 0, miCurrSurfaceWidth, miCurrSurfaceHeight),
                            new Rect(0, 0, UlsRendererImage.mCurrOutFrameWidth, UlsRendererImage.mCurrOutFrameHeight), null);
                }

                getARGBFromBitmap();

                Bundle b;
                b = new Bundle();

                // send out out frame buffer
                // GL_RGBA, UNSIGNED_BYTE
                if (UlsRendererImage.mbRotate) {
                    // When rotating, the reported width and height are swapped to match the
                    // rotated frame.
                    b.putInt(UlsRendererImage.DATA_KEY_FRAME_WIDTH, UlsRendererImage.mCurrOutFrameHeight);
                    b.putInt(UlsRendererImage.DATA_KEY_FRAME_HEIGHT, UlsRendererImage.mCurrOutFrameWidth);
                } else {
                    b.putInt(UlsRendererImage.DATA_KEY_FRAME_WIDTH, UlsRendererImage.mCurrOutFrameWidth);
                    b.putInt(UlsRendererImage.DATA_KEY_FRAME_HEIGHT, UlsRendererImage.mCurrOutFrameHeight);
                }

                // Scaling y by -1 mirrors the result vertically before it is sent.
                Matrix flip = new Matrix();
                flip.postScale(1f, -1f); //Vertical flipping
                Bitmap bmp = Bitmap.createBitmap(UlsRendererImage.mBmpRenderResult, 0, 0, UlsRendererImage.mBmpRenderResult.getWidth(), UlsRendererImage.mBmpRenderResult.getHeight(), flip, true);

                b.putParcelable("data", bmp);
                Message msg = Message.obtain(mHandlerSendCameraFrame, UlsRendererImage.MSG_CAMERA_FRAME_READY);
                msg.setData(b);
                msg.sendToTarget();

            }
        });
    }

    /**
     * Buffer size is rowBytes*height. The rotated copy is recycled once its pixels are copied out.
     */
    private byte[] getARGBFromBitmap(){
        byte[] data = null;
        Bitmap bmp = rotateBitmap();
        if(bmp == null)
            return data;

        int size = bmp.getRowBytes() * bmp.getHeight();
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        bmp.copyPixelsToBuffer(byteBuffer);
        bmp.recycle();
        return byteBuffer.array();
    }

    /**
     * Returns a copy turned 90 degrees counter-clockwise when mbRotate is set, otherwise a plain
     * copy of the result Bitmap.
     */
    private Bitmap rotateBitmap(){
        Bitmap bmpResult;
        if (UlsRendererImage.mbRotate) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);//Counter-clockwise 90 degrees
            bmpResult = Bitmap.createBitmap(UlsRendererImage.mBmpRenderResult, 0, 0, UlsRendererImage.mBmpRenderResult.getWidth(), UlsRendererImage.mBmpRenderResult.getHeight(), matrix, true);
        } else {
            bmpResult = Bitmap.createBitmap(UlsRendererImage.mBmpRenderResult);
        }
        return bmpResult;
    }

    /**
     * The planar output has Y in bytes 0..frameSize-1, U from frameSize and V from frameSize +
     * frameSize/4. For example, a 4x2 frame has Y 0-7, U 8-9, V 10-11, 12 bytes in all.
     */
    private byte[] getI420FromBitmap(){
        byte[] data = null;
        Bitmap bmp = rotateBitmap();
        if(bmp == null)
            return data;

        if (argb == null || UlsRendererImage.mCurrOutFrameWidth != UlsRendererImage.mOutFrameWidth ||
                UlsRendererImage.mCurrOutFrameHeight != UlsRendererImage.mOutFrameHeight ){
            UlsRendererImage.mCurrOutFrameWidth = UlsRendererImage.mOutFrameWidth;
            UlsRendererImage.mCurrOutFrameHeight = UlsRendererImage.mOutFrameHeight;
            argb = new int[UlsRendererImage.mCurrOutFrameWidth * UlsRendererImage.mCurrOutFrameHeight];
        }

        if (UlsRendererImage.mbRotate) {
            // When rotated, the Bitmap is height wide, so the stride and read width use
            // mCurrOutFrameHeight.
            bmp.getPixels(argb, 0, UlsRendererImage.mCurrOutFrameHeight, 0, 0, UlsRendererImage.mCurrOutFrameHeight, UlsRendererImage.mCurrOutFrameWidth);
        } else {
            bmp.getPixels(argb, 0, UlsRendererImage.mCurrOutFrameWidth, 0, 0, UlsRendererImage.mCurrOutFrameWidth, UlsRendererImage.mCurrOutFrameHeight);
        }
        bmp.recycle();

        final int frameSize = UlsRendererImage.mCurrOutFrameWidth * UlsRendererImage.mCurrOutFrameHeight;
        final int chromasize = frameSize / 4;
        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = frameSize + chromasize;

        if(yuv == null)
        {
            yuv = new byte[UlsRendererImage.mCurrOutFrameWidth * UlsRendererImage.mCurrOutFrameHeight * 3 / 2];
        }

        int index = 0;
        int R, G, B, Y, U, V;

        int row, col;
        if (UlsRendererImage.mbRotate) {
            row = UlsRendererImage.mCurrOutFrameWidth;
            col = UlsRendererImage.mCurrOutFrameHeight;
        } else {
            row = UlsRendererImage.mCurrOutFrameHeight;
            col = UlsRendererImage.mCurrOutFrameWidth;
        }

        for (int j = 0; j < row; j++) {
            for (int i = 0; i < col; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // Fixed-point BT.601 conversion. For example, white (255,255,255) gives Y = (56228
                // >> 8) + 16 = 235 and U = V = 128.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is sampled at every second pixel on even rows only, giving one U and one
                // V sample per 2x2 block for even widths.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }

        return yuv;
    }

    /**
     * Produces the same conversion as getI420FromBitmap but as semi-planar data through
     * encodeYUV420SP, reusing argb and yuv between calls.
     */
    private byte[] getNV21FromBitmap() {
        byte[] data = null;
        Bitmap bmp = rotateBitmap();
        if(bmp == null)
            return data;

        if (argb == null || UlsRendererImage.mCurrOutFrameWidth != UlsRendererImage.mOutFrameWidth ||
                UlsRendererImage.mCurrOutFrameHeight != UlsRendererImage.mOutFrameHeight ){
            UlsRendererImage.mCurrOutFrameWidth = UlsRendererImage.mOutFrameWidth;
            UlsRendererImage.mCurrOutFrameHeight = UlsRendererImage.mOutFrameHeight;
            argb = new int[UlsRendererImage.mCurrOutFrameWidth * UlsRendererImage.mCurrOutFrameHeight];
        }
        if (UlsRendererImage.mbRotate) {
            bmp.getPixels(argb, 0, UlsRendererImage.mCurrOutFrameHeight, 0, 0, UlsRendererImage.mCurrOutFrameHeight, UlsRendererImage.mCurrOutFrameWidth);
        } else {
            bmp.getPixels(argb, 0, UlsRendererImage.mCurrOutFrameWidth, 0, 0, UlsRendererImage.mCurrOutFrameWidth, UlsRendererImage.mCurrOutFrameHeight);
        }
        bmp.recycle();

        if(yuv == null)
        {
            yuv = new byte[UlsRendererImage.mCurrOutFrameWidth * UlsRendererImage.mCurrOutFrameHeight * 3 / 2];
        }

        if (UlsRendererImage.mbRotate) {
            encodeYUV420SP(yuv, argb, UlsRendererImage.mCurrOutFrameHeight, UlsRendererImage.mCurrOutFrameWidth);
        } else {
            encodeYUV420SP(yuv, argb, UlsRendererImage.mCurrOutFrameWidth, UlsRendererImage.mCurrOutFrameHeight);
        }
        return yuv;
    }

    //YUV420 semi-planar with interleaved V/U samples (NV21).
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height)
    {
        // The Y plane fills bytes 0..frameSize-1. A single interleaved chroma plane follows, each
        // sample stored as a V byte then a U byte.
        final int frameSize = width * height;


        int yIndex, uvIndex;
        int a, R, G, B, Y, U, V;
        int index = 0;
        yIndex = 0;
        uvIndex = frameSize;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                a = (argb[index] & 0xff000000) >> 24;
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;


                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }
    }


    /**
     * The pool is created on first use. When it is shut down, or all of its maximum two threads
     * are busy, it is shut down and replaced, and the task goes to the new pool; running tasks in
     * the old pool still finish.
     */
    private void submitTaskToThreadPool(Runnable task) {
        if (mThreadPool==null){
            createThreadPool();
        }
        if (mThreadPool.isShutdown()  || mThreadPool.getActiveCount() == mThreadPool.getMaximumPoolSize()){
            Log.e("TrackerFragment", "Thread pool failed.");
            mThreadPool.shutdown();
            createThreadPool();
            mThreadPool.submit(task);
        }
        else {
            mThreadPool.submit(task);
        }
    }
    /**
     * One core thread and up to two in total, with an idle extra thread kept for one minute. The
     * SynchronousQueue holds no tasks, so each submit needs a free thread.
     */
    private void createThreadPool(){
        mThreadPool =new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());
    }

    /**
     * Copies the bytes from 0 up to the original's limit into a new heap buffer. The original is
     * left rewound, and the clone is flipped so it reads from 0.
     */
    private ByteBuffer cloneByteBuffer(ByteBuffer byteBuffer)
    {
        // Create clone with same capacity as original.
        ByteBuffer clone = ByteBuffer.allocate(byteBuffer.capacity());

        ((Buffer) byteBuffer).rewind();
        clone.put(byteBuffer);
        ((Buffer) byteBuffer).rewind();
        ((Buffer) clone).flip();

        return clone;
    }


}
