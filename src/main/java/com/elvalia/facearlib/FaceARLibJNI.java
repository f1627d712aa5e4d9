/*
 * Static bridge to the native library "filter", which is loaded once when the class is first used.
 * Each public method passes its arguments unchanged to a private native method. Matrices cross the
 * boundary as long handles: createMat returns one, and the other methods take one.
 */
package com.elvalia.facearlib;

import android.util.Log;

// Wrapper for native library
public class FaceARLibJNI {

     static {
        // A load failure is only logged, so the class still initializes and the error appears
        // later, as UnsatisfiedLinkError, on the first native call.
        try {
            System.loadLibrary("filter");
            Log.d("filter", "jniNativeClassInit success");
        } catch (UnsatisfiedLinkError e) {
            Log.d("filter", "library not found!");
        }
    }

    /**
     * The int array is handed over by reference, so anything the native side writes into it is
     * visible to the caller afterwards.
     */
    public static boolean initMat(String filename, long inputMat, int[] outputSize_out) {
        return jniInitMat(filename, inputMat, outputSize_out);
    }

    public static long createMat() {
        return jniCreateMat();
    }

    public static void deleteMat(long mat) {
        jniDeleteMat(mat);
    }

    public static int getMatBytes(long mat, int inputBytesPerRow, int outputBytesPerRow, int height, byte[] bytes) {
        return jniGetMatBytes(mat, inputBytesPerRow,outputBytesPerRow, height, bytes);
    }

    // native part
    private static native boolean jniInitMat(String filename, long inputMat, int[] outputSize);
    private static native long jniCreateMat();
    private static native void jniDeleteMat(long mat);
    private static native int jniGetMatBytes(long mat, int inputBytesPerRow, int outputBytesPerRow, int height, byte[] bytes);
}
