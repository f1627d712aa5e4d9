/*
 * Static bridge to the native library "people_det": a static initializer tries to load it once,
 * when the class is initialized, and each public method passes its arguments unchanged to a
 * private native method and returns that method's result, if it has one. The void methods return
 * nothing, so callers can see their work only through the bitmaps and arrays they hand over. If
 * loading fails, the class still loads and sInitialized stays false, but the first call to any
 * native method then throws UnsatisfiedLinkError.
 */
package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.util.Log;

public class BeautyJNI
{
    /**
     * Set to true only after loadLibrary returns normally. It is protected and static, so code
     * outside this class can read it before calling a wrapper.
     */
    protected static boolean sInitialized = false;
    static {
        try {
            // On Android this name resolves to libpeople_det.so in the app's native library
            // directories.
            System.loadLibrary("people_det");
            sInitialized = true;
            Log.d("PeopleDet", "jniNativeClassInit success");
        } catch (UnsatisfiedLinkError e) {
            Log.d("PeopleDet", "library not found!");
        }
    }

    /**
     * No argument is checked on the Java side; the lengths of pin and pout and the state of the
     * bitmap are left to the native routine.
     */
    public static void slimFace(Bitmap srcBitmap,  float[] pin, float[] pout, int direction, float radius) {
        jniSlimFace(srcBitmap, pin, pout, direction, radius);
    }

    public static void inpaintRegion(Bitmap healBitmap, int radius, int inpaintRadius) {
        jniInpaintRegion(healBitmap, radius, inpaintRadius);
    }

    public static void inpaintAll(Bitmap healBitmap, Bitmap map, int radius) {
        jniInpaintAll(healBitmap, map, radius);
    }
    public static void removeBlobs(Bitmap srcBitmap, int size) {
        jniRemoveBlob(srcBitmap, size);
    }
    public static void generateDetailMapArray(int[] inDetailMapArray, int[]outputMapArray)
    {
        jniGenerateDetailMapArray(inDetailMapArray, outputMapArray);
    }

    private static native void jniGenerateDetailMapArray(int[] inDetailMapArray, int[]outputMapArray);

    public static void inpaint(Bitmap srcBitmap, Bitmap maskBmp, int radius) {
        jniInpaint(srcBitmap, maskBmp, radius);
    }
    /**
     * TransformFilter.filterPixelsNN calls this with the bitmap size as both width/height and
     * srcWidth/srcHeight. For outPixels, rgb and out it passes fresh scratch arrays of length
     * transformedSpace.right, 4 and 2, and it passes line pairs packed as six ints per line. It
     * discards the returned array.
     */
    public static int[] filterPixelsNNJNI(int width, int height,
                                          Bitmap src,
                                          int srcWidth,
                                          int srcHeight,
                                          int transformedSpaceRight,
                                          int transformedSpaceBottom,
                                          int outX, int outY,
                                          int[] outPixels,
                                          int[] rgb,
                                          float[] out,
                                          int edgeAction,
                                          int[] inLines,
                                          int[] intermediateLines) {
        return jniFilterPixelsNN(width,height,src,srcWidth,srcHeight, transformedSpaceRight, transformedSpaceBottom, outX, outY, outPixels, rgb, out, edgeAction, inLines, intermediateLines);
    }

    private static native int[] jniFilterPixelsNN(int width,
                                           int height,
                                           Bitmap src,
                                           int srcWidth,
                                           int srcHeight,
                                           int transformedSpaceRight,
                                           int transformedSpaceBottom,
                                           int outX, int outY,
                                           int[] outPixels,
                                           int[] rgb,
                                           float[] out,
                                           int edgeAction,
                                           int[] inLines,
                                           int[] intermediateLines);


    /**
     * Same shape as filterPixelsNNJNI, but with srcWidth1/srcHeight1 added and no rgb array.
     * TransformFilter.filter passes w - 1 and h - 1 for those two, always passes CLAMP as
     * edgeAction, and ignores the return value.
     */
    public static int[] filterPixelsNNJNI2(int width, int height,
                                          Bitmap src,
                                          int srcWidth,
                                          int srcHeight,
                                          int srcWidth1,
                                          int srcHeight1,
                                          int transformedSpaceRight,
                                          int transformedSpaceBottom,
                                          int outX, int outY,
                                          int[] outPixels,
                                          float[] out,
                                          int edgeAction,
                                          int[] inLines,
                                          int[] intermediateLines) {
        return jniFilterPixelsNN2(width,height,src,srcWidth,srcHeight, srcWidth1, srcHeight1, transformedSpaceRight, transformedSpaceBottom, outX, outY, outPixels, out, edgeAction, inLines, intermediateLines);
    }

    private static native int[] jniFilterPixelsNN2(int width,
                                                  int height,
                                                  Bitmap src,
                                                  int srcWidth,
                                                  int srcHeight,
                                                  int srcWidth1,
                                                  int srcHeight1,
                                                  int transformedSpaceRight,
                                                  int transformedSpaceBottom,
                                                  int outX, int outY,
                                                  int[] outPixels,
                                                  float[] out,
                                                  int edgeAction,
                                                  int[] inLines,
                                                  int[] intermediateLines);

    /**
     * Both arrays go straight to native code; the Java side neither checks their lengths nor
     * copies them.
     */
    public static void colorBlendSoftLight(int[] srcArray, int[] destArray) {
        jniColorBlendSoftLight(srcArray, destArray);
    }

    private static native void jniColorBlendSoftLight(int[] srcArray, int[] destArray);

    private static native void jniSlimFace(Bitmap srcBitmap, float[] pin, float[] pout, int direction,float radius);

    private static native void jniInpaintRegion(Bitmap healBitmap, int radius, int inpaintRadius);

    private static native void jniInpaintAll(Bitmap healBitmap, Bitmap map, int radius);

    private static native void jniRemoveBlob(Bitmap srcBitmap, int size);

    private static native void jniInpaint(Bitmap srcBitmap,Bitmap maskBitmap,int radius);

    /**
     * Returns the native array as it is, so its length and the meaning of each entry are set by
     * the native routine.
     */
    public static int[] getEyeBallPoint(Bitmap eye, int leftP, int rightP, int hValue, int wValue) {
        return jniGetEyeBallPosition(eye, leftP, rightP, hValue, wValue);
    }

    private static native int[] jniGetEyeBallPosition(Bitmap eye, int leftP, int rightP, int hValue, int wValue);
}
