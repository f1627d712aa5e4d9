package com.beltelor.gl;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helpers for the render threads.
 */
public class glUtils {
    private static final String TAG = "glUtils";

    /**
     * Logs every pending GL error after the operation op. It never throws, so a frame goes on.
     */
    public static void checkGLError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
