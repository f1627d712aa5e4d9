/*
 * Static front end to the face AR renderer, its camera and render threads, and its beauty filters.
 * Animation layers live in AnimationObjectHolder, indexed by zIndex, with a current slot and a new
 * slot for each index. Inserting builds a fresh AnimationObject, uploads its pixels into a
 * SimplePlane and stores it in the new slot. The public overloads then read it back to set its
 * placement. Cleaning marks both slots of an index as not alive. The beauty setters write to one
 * of two shared filters in GPUImageHelper. The tone-curve and preview-callback calls do nothing
 * until the render thread, and for the callback also the camera thread, exist.
 */
package com.elvalia.facearlib;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.elvalia.facearlib.gl.SimplePlane;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.renderer.AnimationObject;
import com.elvalia.facearlib.renderer.AnimationObjectHolder;
import com.elvalia.facearlib.renderer.CameraThread;
import com.elvalia.facearlib.renderer.ProcessAndRenderThread;

import gpuimage.util.GPUImageHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UlsFaceAR {

    // format type of image data
    public enum ImageDataType {
        I420,
        NV21, // YYYY YYYY VUVU
        ARGB // android graphic format
    }

    public interface CameraFrameListener {
        public void onCameraFrame(ByteBuffer[] buffer, int width, int height, Bitmap cameraBitmap);
    }

    /**
     * A path whose file does not exist is ignored, so the current mask stays in place.
     */
    public static void setMask(String path) {
        // set new mask if the file exists, clear it when path is null
        if (path != null) {
            File maskFile = new File(path);
            if (maskFile.exists()) {
                UlsRenderer.setMaskFile(path);
            }
        } else {
            UlsRenderer.setMaskFile(null);
        }
    }

    /**
     * Clean watermark
     */
    public static void cleanWatermarkWhileRecording() {
        // Both the current and the pending object at index 10 are hidden, so the watermark cannot
        // come back when the pending one is swapped in.
        AnimationObjectHolder.getAnimationObject(10).alive = false;
        AnimationObjectHolder.getNewAnimationObject(10).alive = false;
    }

    /**
     * The private overload must run first, because it stores the fresh object that
     * getNewAnimationObject then returns. Setting the coordinates before it would change the
     * previous object. imSize must hold at least two values, width then height.
     */
    public static void insertAnimationObjectAtIndex(int zIndex, String animPath, long FrameMat_in, int[] imSize,
                                                    int xcoord,int ycoord, boolean rotationNeeded, float imgScale) {
    	
        // set animation information
        insertAnimationObjectAtIndex(zIndex, animPath, 
        		FrameMat_in, imSize[0],imSize[1], 
        		rotationNeeded,imgScale);
        
        AnimationObject animObject = AnimationObjectHolder.getNewAnimationObject(zIndex);
        animObject.animateAtXcoord = xcoord;
        animObject.animateAtYcoord = ycoord;
        animObject.useCoordinate = true;
    }

    /**
     * Same order as the coordinate overload, but the object is tied to a point index;
     * useCoordinate false marks that the index, not x and y, is to be used.
     */
    public static void insertAnimationObjectAtIndex(int zIndex, String animPath, long FrameMat_in, int[] imSize,
                                              int pointId, boolean rotationNeeded, float imgScale) {
        insertAnimationObjectAtIndex(zIndex, animPath,
                FrameMat_in, imSize[0],imSize[1],
                rotationNeeded, imgScale);

        AnimationObject animObject = AnimationObjectHolder.getNewAnimationObject(zIndex);
        animObject.pointIndex = pointId;
        animObject.useCoordinate = false;
    }

    /**
     * w and h come from imSize[0] and imSize[1] in the public overloads.
     */
    private static void insertAnimationObjectAtIndex(int zIndex, String animPath, long FrameMat_in, int w, int h, boolean rotationNeeded, float imgScale) {
        AnimationObject ao = new AnimationObject();

        ao.imgScale = imgScale;
        // This compares string references, not contents, so an equal path held in a different
        // String object still counts as a change.
        if (ao.animObjPath != animPath) {
            ao.animObjPath = animPath;

            ao.animTempMat = FrameMat_in;
            ao.animWidth = w;
            ao.animHeight = h;

            // A 1 by 1 plane is created and filled from the pixel data behind FrameMat_in, using
            // the given width and height.
            ao.animPlane = new SimplePlane(1f,1f);
            ao.animPlane.loadPixels(FrameMat_in, ao.animWidth, ao.animHeight);
        }
        ao.isRotationNeeded = rotationNeeded;
        ao.alive = true;
        AnimationObjectHolder.setNewAnimationObjects(zIndex, ao);
    }

    /**
     * For example, zIndex 3 hides both objects at index 3. Neither object is removed, and the
     * index must already hold objects in both slots.
     */
    public static void cleanAnimationObjectAtIndex(int zIndex){
        //according to zIndex, clean one object.
        AnimationObject ao1 = AnimationObjectHolder.getAnimationObject(zIndex);
        ao1.alive = false;
        AnimationObject ao2 = AnimationObjectHolder.getNewAnimationObject(zIndex);
        ao2.alive = false;
    }

    public static void cleanAllAnimationObjects(){
        // layers 0..9; layer 10 holds the watermark
        for(int i = 0; i < 10; i++){
            cleanAnimationObjectAtIndex(i);
        }
    }

    /**
     * The setters without the Image suffix write to beautifyFilter, and those with it write to
     * beautifyFilterImage. Both are static, so every caller shares the same strength values.
     */
    public static void adjustEyeSize(float eyeStrength) {
        GPUImageHelper.beautifyFilter.setEyeStrength(eyeStrength);
    }

    public static void adjustNoseSize(float noseStrength) {
        GPUImageHelper.beautifyFilter.setNoseStrength(noseStrength);
    }

    public static void adjustMouthSize(float mouthStrength) {
        GPUImageHelper.beautifyFilter.setMouthStrength(mouthStrength);
    }

    public static void adjustFaceThinness(float faceStrength) {
        GPUImageHelper.beautifyFilter.setFaceStrength(faceStrength);
    }

    public static void adjustChinLength(float chinStrength) {
        GPUImageHelper.beautifyFilter.setChinStrength(chinStrength);
    }

    /**
     * Smoothing takes an int, while the other strengths are floats.
     */
    public static void adjustSmoothLevel(int smoothStrength) {
        GPUImageHelper.beautifyFilter.setSmoothStrength(smoothStrength);
    }

    public static void adjustEyeSizeImage(float eyeStrength) {
        GPUImageHelper.beautifyFilterImage.setEyeStrength(eyeStrength);
    }

    public static void adjustNoseSizeImage(float noseStrength) {
        GPUImageHelper.beautifyFilterImage.setNoseStrength(noseStrength);
    }

    public static void adjustMouthSizeImage(float mouthStrength) {
        GPUImageHelper.beautifyFilterImage.setMouthStrength(mouthStrength);
    }

    public static void adjustFaceThinnessImage(float faceStrength) {
        GPUImageHelper.beautifyFilterImage.setFaceStrength(faceStrength);
    }

    public static void adjustChinLengthImage(float chinStrength) {
        GPUImageHelper.beautifyFilterImage.setChinStrength(chinStrength);
    }

    public static void adjustSmoothLevelImage(int smoothStrength) {
        GPUImageHelper.beautifyFilterImage.setSmoothStrength(smoothStrength);
    }

    // Tone Curves
    public static void adjustToneCurve(InputStream is) {
        // If the render thread or its handler is not there yet, the stream is dropped without any
        // error.
        if (UlsRenderer.mRenderThread != null && UlsRenderer.mRenderThread.getHandler() != null) {
            UlsRenderer.mRenderThread.getHandler().sendToneCurveFilter(is);
        }
    }

    // preview callback
    public static void setCameraPreviewCallback() {
        if (UlsRenderer.mRenderThread != null &&
                UlsRenderer.mCameraThread != null) {
            // The flag is set only when both threads exist and the callback was attached.
            UlsRenderer.mRenderThread.setPreviewCallback(UlsRenderer.mCameraThread.getCamera());
            UlsRenderer.cameraPreviewCallbackRegistered = true;
        }
    }

    /**
     * These values are only written to static fields of UlsRenderer; nothing is notified, so
     * callers must set them before the renderer reads them.
     */
    public static void setCameraOutFrameSizeAndRotate(int outWidth, int outHeight, boolean bRotate) {
        // set camera out-frame size and output frame direction
        UlsRenderer.mOutFrameWidth = outWidth;
        UlsRenderer.mOutFrameHeight = outHeight;
        UlsRenderer.mbRotate = bRotate;
    }

    // interface
    public interface CameraCallback {
        void onCameraOpen();
        void onCameraClose();
    }

    public interface FaceDetectionCallback {
        void onNewlyFaceDeteced();
        void onFaceLost();
    }

    public static Camera getCamera() {
        return UlsRenderer.mCameraThread.getCamera();
    }

    public static void setCameraCallback(CameraCallback cameraCallback) {
        // Stored in a static field of CameraThread, so it replaces any callback set earlier.
        CameraThread.setCameraCallback(cameraCallback);
    }

    public static void setFaceDetectionCallback(FaceDetectionCallback faceDetectionCallback) {
        // Stored in a static field of ProcessAndRenderThread, so it replaces any callback set
        // earlier.
        ProcessAndRenderThread.setFaceDetectionCallback(faceDetectionCallback);
    }
}
