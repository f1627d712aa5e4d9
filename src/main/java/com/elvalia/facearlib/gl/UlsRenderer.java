/*
 * Positions and draws overlay planes over a camera preview, following face-tracking results, and
 * builds the GL programs those planes use. The constructor parses a lens OBJ model from the app
 * assets into the static mTDModelPart. ulsSurfaceCreated compiles and links two shader programs
 * into static handles, and ulsDrawFrame reads uniform and attribute locations from those handles,
 * so the surface must be created before any frame is drawn. For each frame, setTrackParam (face
 * found) or setTrackParamNoFace (no face) sets the rotation, scale and position of each live
 * AnimationObject's plane, reading slots through getNewAnimationObject and writing them back with
 * setAnimationObjects. ulsDrawFrame then reads slots through getAnimationObject and draws them
 * with a projection chosen from the camera rotation and facing. Much of the state is static and
 * shared with CameraThread and Mesh.
 */
package com.elvalia.facearlib.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.elvalia.facearlib.objLoader.OBJParser;
import com.elvalia.facearlib.objLoader.TDModelPart;
import com.elvalia.facearlib.renderer.AnimationObject;
import com.elvalia.facearlib.renderer.AnimationObjectHolder;
import com.elvalia.facearlib.renderer.CameraThread;
import com.elvalia.facearlib.renderer.ProcessAndRenderThread;
import com.elvalia.facearlib.utils.ResUtils;
import com.beltelor.gl.Mesh;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UlsRenderer {
    public static final String DATA_KEY_FRAME_DATA_TYPE = "frame data type";
    public static final String DATA_KEY_FRAME_HEIGHT = "frame height";
    public static final String DATA_KEY_FRAME_WIDTH = "frame width";
    private static final int GLASSES_MAX_PITCH_WHEN_SHIFT = 5;
    public static final int MSG_CAMERA_FRAME_READY = -1000;
    public static final String TAG = "TrackerFragment";
    public static CameraThread mCameraThread;
    public static Handler mMainThreadHandler;
    public static ProcessAndRenderThread mRenderThread;
    public static UlsRenderer ulsrender;
    private static double mdGlassesManualAdjustPitchInRadian = 0.0d;
    private static double mdGlassesManualAdjustPitchInRadianOld = 0.0d;
    /**
     * Scaled by 0.08726647 (5 degrees in radians) in setTrackParam, so a ratio of 1.0 adds 5
     * degrees of pitch to rotated planes.
     */
    private static double mdGlassesShiftRatio = 0.0d;
    public static int mProgramHandle;
    public static int mProgramHandleX;
    public static UlsMultiTracker mULSTracker;
    public static String msFileMaskToLoad;
    public static boolean isFront = true;
    private final Context mActivityContext;
    private float[] mPose;
    /**
     * The three cached pose angles start at Float.MAX_VALUE, which marks "no pose seen yet" and
     * makes the first setTrackParam call with a pose always store one.
     */
    private float mfFacePoseElement0 = Float.MAX_VALUE;
    private float mfFacePoseElement1 = Float.MAX_VALUE;
    private float mfFacePoseElement2 = Float.MAX_VALUE;
    private OBJParser parser;
    public static boolean cameraPreviewCallbackRegistered = false;
    /**
     * These defaults are overwritten by whatever sets the camera size; the renderer only reads
     * them.
     */
    public static int mCameraWidth = 1280;
    public static int mCameraHeight = 720;
    public static TDModelPart mTDModelPart = null;
    public static boolean mbUseRecordingHint = false;
    public static boolean mbShowPitchRollYaw = false;
    public static Bitmap mBmpRenderResult = null;
    public static int mOutFrameWidth = 480;
    public static int mOutFrameHeight = 640;
    public static int mCurrOutFrameWidth = 0;
    public static int mCurrOutFrameHeight = 0;
    public static boolean mbRotate = true;
    public static boolean mbAppIsLandscape = false;
    public static float mWidthScale = 1.0f;

    /**
     * Maps each frame pixel format to the integer id that getValue returns: 1, 2 or 3.
     */
    public enum ImageDataType {
        I420(1),
        NV21(2),
        ARGB(3);

        private final int miValue;

        ImageDataType(int miDataTypeID) {
            miValue = miDataTypeID;
        }

        public int getValue() {
            return miValue;
        }
    }

    /**
     * Loads the lens model once per instance. If the asset can't be opened, the stack trace is
     * printed and the static mTDModelPart keeps its earlier value, which is null when no earlier
     * load worked.
     */
    public UlsRenderer(Context activityContext) {
        mActivityContext = activityContext;
        parser = new OBJParser(mActivityContext);
        try {
            InputStream objInputStream =  activityContext.getAssets().open("masks_v3/lens.obj");
            mTDModelPart = parser.parseOBJ(objInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the raw resource id from its name, then reads that resource as text.
     * getFragmentShader does the same lookup, so the two differ only by which caller uses them.
     */
    protected String getVertexShader(String shaderSource) {
        return ToolsUtil.readTextFileFromRawResource(mActivityContext,
                ResUtils.getResourceId(mActivityContext, ResUtils.ResType.raw, shaderSource));
    }

    protected String getFragmentShader(String shaderSource) {
        return ToolsUtil.readTextFileFromRawResource(mActivityContext,
                ResUtils.getResourceId(mActivityContext, ResUtils.ResType.raw, shaderSource));
    }

    /**
     * Must run on the GL thread with a current context, because both program handles it stores are
     * only valid there.
     */
    public void ulsSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // The GL strings are logged for diagnosis only.
        Log.d("onSurfaceCreated", "GL_RENDERER = " + GLES20.glGetString(GLES20.GL_RENDERER));
        Log.d("onSurfaceCreated", "GL_VENDOR = " + GLES20.glGetString(GLES20.GL_VENDOR));
        Log.d("onSurfaceCreated", "GL_VERSION = " + GLES20.glGetString(GLES20.GL_VERSION));
        Log.i("onSurfaceCreated", "GL_EXTENSIONS = " + GLES20.glGetString(GLES20.GL_EXTENSIONS));
        // Clears to fully transparent black, so pixels with no plane drawn over them keep alpha 0.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The eye sits at z = -3.5 and looks toward z = -5 with +y up; this shared view matrix is
        // what Mesh draws with.
        Matrix.setLookAtM(Mesh.mViewMatrix, 0, 0.0f, 0.0f, -3.5f, 0.0f, 0.0f, -5.0f, 0.0f, 1.0f, 0.0f);
        String perPixelVertexShader = getVertexShader("per_pixel_vertex_shader");
        String perPixelFragmentShader = getFragmentShader("per_pixel_fragment_shader");
        int vertexShaderHandle = ToolsUtil.compileShader(GLES20.GL_VERTEX_SHADER, perPixelVertexShader);
        int fragmentShaderHandle = ToolsUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, perPixelFragmentShader);
        // The attribute names are bound at link time and must match the names in the raw shader
        // sources.
        mProgramHandle = ToolsUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"a_Position", "a_Color", "a_TexCoordinate"});
        // The second program binds four attribute names; ulsDrawFrame looks up locations in it but
        // draws planes only with mProgramHandle.
        String blendperPixelVertexShader = getVertexShader("blend_per_pixel_vertex_shader");
        String blendperPixelFragmentShader = getFragmentShader("blend_per_pixel_fragment_shader");
        int vertexShaderHandleX = ToolsUtil.compileShader(GLES20.GL_VERTEX_SHADER, blendperPixelVertexShader);
        int fragmentShaderHandleX = ToolsUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, blendperPixelFragmentShader);
        mProgramHandleX = ToolsUtil.createAndLinkProgram(vertexShaderHandleX, fragmentShaderHandleX, new String[]{"a_PositionX", "a_ColorX", "a_TexCoordinateX", "a_TexCoordinateX2"});
    }

    public void ulsSurfaceChanged(GL10 gLUnused, int width, int height) {
    }

    public void reverseCamera(boolean reverse, int previewWidth, int previewHeight) {
    }

    /**
     * Updates only when facePose is not null; otherwise only Mesh.isFront changes. facePose needs
     * at least three angles in radians, and mPose needs at least six entries, because index 5 is
     * used for scale. trackingResult holds interleaved x,y pixel pairs.
     */
    public void setTrackParam(int width, int height, float[] trackingResult, float[] confidence, float[] pupils, float[] gaze, float[] facePose, float sharpness, boolean bFront, int displayRotation) {
        Mesh.isFront = bFront;
        if (facePose != null) {
            mPose = Arrays.copyOf(facePose, facePose.length);
            // Extra pitch from the shift ratio, in radians. For example, a ratio of 0.5 gives
            // about 0.0436.
            float fGlasCurrPitchInRadian = (float) (mdGlassesShiftRatio * 0.08726647f);
            // The cache is refreshed when no pose was stored yet, when the summed absolute change
            // of the three angles exceeds 0.05 (for example 0.02 + 0.02 + 0.02 = 0.06), or when
            // the manual pitch adjustment changed.
            if (mfFacePoseElement0 == Float.MAX_VALUE || Math.abs(facePose[0] - mfFacePoseElement0) + Math.abs(facePose[1] - mfFacePoseElement1) + Math.abs(facePose[2] - mfFacePoseElement2) > 0.05d || mdGlassesManualAdjustPitchInRadianOld != mdGlassesManualAdjustPitchInRadian) {
                mfFacePoseElement0 = facePose[0];
                mfFacePoseElement1 = facePose[1];
                mfFacePoseElement2 = facePose[2];
                mdGlassesManualAdjustPitchInRadianOld = mdGlassesManualAdjustPitchInRadian;
            }
            for (int i = 0; i < AnimationObjectHolder.SLOT_COUNT; i++) {
                AnimationObject animObj = AnimationObjectHolder.getNewAnimationObject(i);
                if (animObj.alive) {
                    SimplePlane animPlane = animObj.animPlane;
                    animPlane.setVerticesWHScale(animObj.animWidth, animObj.animHeight);
                    // Angles are converted from radians to degrees with *180/π, and 4 degrees are
                    // taken off the roll. At display rotation 0 or 180, pitch and yaw swap places,
                    // and the roll gains displayRotation + 90. For rotations other than 0, 90, 180
                    // and 270, no case matches and the plane keeps its previous rotation.
                    if (animObj.isRotationNeeded) {
                        if (bFront) {
                            switch (displayRotation) {
                                case 0:
                                case 180:
                                    animPlane.setTrackRotation((facePose[1] + fGlasCurrPitchInRadian + ((float) mdGlassesManualAdjustPitchInRadian)) * 180.0f / 3.1415927f, facePose[0] * 180.0f / 3.1415927f, displayRotation + 90 + facePose[2] * 180.0f / 3.1415927f - 4.0f);
                                    break;
                                case 90:
                                case 270:
                                    animPlane.setTrackRotation(facePose[0] * 180.0f / 3.1415927f, (facePose[1] + fGlasCurrPitchInRadian + ((float) mdGlassesManualAdjustPitchInRadian)) * 180.0f / 3.1415927f, facePose[2] * 180.0f / 3.1415927f - 4.0f);
                                    break;
                            }
                        } else {
                            // The back camera mirrors the roll as 180 minus the front-camera
                            // value. For example, a roll of 0 at display rotation 0 gives 86
                            // degrees for the front camera and 180 - 86 = 94 for the back.
                            switch (displayRotation) {
                                case 0:
                                case 180:
                                    animPlane.setTrackRotation((facePose[1] + fGlasCurrPitchInRadian + ((float) mdGlassesManualAdjustPitchInRadian)) * 180.0f / 3.1415927f, facePose[0] * 180.0f / 3.1415927f, 180.0f - (displayRotation + 90 + facePose[2] * 180.0f / 3.1415927f - 4.0f));
                                    break;
                                case 90:
                                case 270:
                                    animPlane.setTrackRotation(facePose[0] * 180.0f / 3.1415927f, (facePose[1] + fGlasCurrPitchInRadian + ((float) mdGlassesManualAdjustPitchInRadian)) * 180.0f / 3.1415927f, 180.0f - (facePose[2] * 180.0f / 3.1415927f - 4.0f));
                                    break;
                            }
                        }
                    } else {
                        // Planes that don't follow the head only counter the camera's own
                        // rotation, around z.
                        animPlane.setTrackRotation(0.0f, 0.0f, (float) mCameraThread.mCameraRotation);
                    }
                    // Face-anchored planes scale with the pose's sixth element, so the plane grows
                    // and shrinks with the face. For example, imgScale 1 and mPose[5] 2 give 1.8.
                    if (!animObj.useCoordinate) {
                        animPlane.setUlsTrackScale(animObj.imgScale * mPose[5] * 0.9f);
                        try {
                            if (displayRotation == 0) {
                                // trackingResult holds interleaved x,y pixel pairs, so point k
                                // sits at 2k and 2k+1. Each value is mapped to [-1,1] as
                                // 2*(v/size)-1, with x and y swapped here and y flipped. For
                                // example, y=180 with height 720 gives 2*(1-0.25)-1 = 0.5.
                                animPlane.setTrackPostion((2.0f * (1.0f - (trackingResult[(animObj.pointIndex * 2) + 1] / ((float) height)))) - 1.0f, (2.0f * (trackingResult[animObj.pointIndex * 2] / ((float) width))) - 1.0f, 0.0f);
                            } else if (displayRotation == 180) {
                                // At 180 degrees the axes are swapped as at 0, but here x is
                                // flipped instead of y. For example, x = 320 with width 1280 gives
                                // y = 2*(1-0.25)-1 = 0.5.
                                animPlane.setTrackPostion((2.0f * (trackingResult[(animObj.pointIndex * 2) + 1] / ((float) height))) - 1.0f, (2.0f * (1.0f - (trackingResult[animObj.pointIndex * 2] / ((float) width)))) - 1.0f, 0.0f);
                            } else if (bFront) {
                                animPlane.setTrackPostion(((2.0f * (trackingResult[animObj.pointIndex * 2] / ((float) width))) - 1.0f) * 1280.0f / 720.0f, (2.0f * (trackingResult[(animObj.pointIndex * 2) + 1] / ((float) height))) - 1.0f, 0.0f);
                            } else {
                                animPlane.setTrackPostion(((2.0f * (trackingResult[animObj.pointIndex * 2] / ((float) width))) - 1.0f) * 1280.0f / 720.0f, -((2.0f * (trackingResult[(animObj.pointIndex * 2) + 1] / ((float) height))) - 1.0f), 0.0f);
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                        }
                    } else {
                        // Coordinate-anchored planes use a fixed scale factor, and their position
                        // is measured from the point (640,360), divided by 360. For example, x =
                        // 320 gives (640-320)/360 = 0.889.
                        animPlane.setUlsTrackScale(animObj.imgScale * 5.5f);
                        animPlane.setTrackPostion(((float) (640 - animObj.animateAtXcoord)) / 360.0f, ((float) (360 - animObj.animateAtYcoord)) / 360.0f, 0.0f);
                    }
                    // Writes the updated object back into its slot so that the slot read by
                    // ulsDrawFrame gets the new plane state.
                    AnimationObjectHolder.setAnimationObjects(i, animObj);
                }
            }
        }
    }

    /**
     * Used when no face is tracked. Only live coordinate-anchored slots are updated, with the same
     * rotation, scale and position as in setTrackParam, and face-anchored slots keep their last
     * state.
     */
    public void setTrackParamNoFace(boolean bFront) {
        Mesh.isFront = bFront;
        for (int i = 0; i < AnimationObjectHolder.SLOT_COUNT; i++) {
            AnimationObject animObj = AnimationObjectHolder.getNewAnimationObject(i);
            if (animObj.alive && animObj.useCoordinate) {
                SimplePlane animPlane = animObj.animPlane;
                animPlane.setVerticesWHScale(animObj.animWidth, animObj.animHeight);
                animPlane.setTrackRotation(0.0f, 0.0f, (float) mCameraThread.mCameraRotation);
                animPlane.setUlsTrackScale(animObj.imgScale * 5.5f);
                animPlane.setTrackPostion(((float) (640 - animObj.animateAtXcoord)) / 360.0f, ((float) (360 - animObj.animateAtYcoord)) / 360.0f, 0.0f);
                AnimationObjectHolder.setAnimationObjects(i, animObj);
            }
        }
    }

    /**
     * Locations are looked up on every frame from the current program handles into the static
     * fields of Mesh. A name missing from a linked program yields -1 there.
     */
    public void ulsDrawFrame(GL10 glUnused, int index, float aspectRatio, boolean withFace, boolean withWatermark) {
        // Standard alpha blending for the planes.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Mesh.mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        Mesh.mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
        Mesh.mTextureUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
        Mesh.mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        Mesh.mColorHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Color");
        Mesh.mNoMatPtHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_NoMatrixPt");
        Mesh.mDefMatPtHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_DefMatrix");
        Mesh.mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
        Mesh.mMVPMatrixHandleX = GLES20.glGetUniformLocation(mProgramHandleX, "u_MVPMatrixX");
        Mesh.mTextureUniformHandleX = GLES20.glGetUniformLocation(mProgramHandleX, "u_TextureX");
        Mesh.mTextureUniformHandle2X = GLES20.glGetUniformLocation(mProgramHandleX, "u_Texture2X");
        Mesh.mPositionHandleX = GLES20.glGetAttribLocation(mProgramHandleX, "a_PositionX");
        Mesh.mColorHandleX = GLES20.glGetAttribLocation(mProgramHandleX, "a_ColorX");
        Mesh.mTextureCoordinateHandleX = GLES20.glGetAttribLocation(mProgramHandleX, "a_TexCoordinateX");
        Mesh.mTextureCoordinateHandle2X = GLES20.glGetAttribLocation(mProgramHandleX, "a_TexCoordinate2X");
        Mesh.mUniformHandleWH = GLES20.glGetUniformLocation(mProgramHandleX, "u_DevWH");
        Mesh.mEnvRotateHandle = GLES20.glGetAttribLocation(mProgramHandleX, "a_Rotation");
        Mesh.mEnvMoveHandle = GLES20.glGetAttribLocation(mProgramHandleX, "a_Move");
        Mesh.mTextureCenterPosHandle = GLES20.glGetAttribLocation(mProgramHandleX, "a_mid");
        Mesh.mScaleHandle = GLES20.glGetAttribLocation(mProgramHandleX, "a_scale");
        // Slot 10 is drawn only when withWatermark is true. Face-anchored objects need withFace,
        // and coordinate-anchored objects are drawn only when index is 0.
        for (int i = 0; i < AnimationObjectHolder.SLOT_COUNT; i++) {
            if (i != 10 || withWatermark) {
                AnimationObject animObj = AnimationObjectHolder.getAnimationObject(i);
                if (animObj.alive && ((!animObj.useCoordinate && withFace) || (animObj.useCoordinate && index == 0))) {
                    switch (mCameraThread.mCameraRotation) {
                        // At 90 degrees the y range is narrowed by aspectRatio just for this draw.
                        // For example, aspectRatio 1.778 gives y in ±0.5625. The back camera swaps
                        // both pairs of limits, which mirrors x and y.
                        case 90:
                            if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, -1.0f, 1.0f, (-1.0f) / aspectRatio, 1.0f / aspectRatio, -50.0f, 100.0f);
                            } else {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, 1.0f, -1.0f, 1.0f / aspectRatio, (-1.0f) / aspectRatio, -50.0f, 100.0f);
                            }
                            animObj.animPlane.draw(glUnused, mProgramHandle, i);
                            // After the draw, the projection is reset to a square -1..1 box,
                            // mirrored in x for the back camera, so later draws that share
                            // Mesh.mProjectionMatrix start from that box.
                            if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -50.0f, 100.0f);
                                break;
                            } else {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, 1.0f, -1.0f, -1.0f, 1.0f, -50.0f, 100.0f);
                                break;
                            }
                        // At 270 degrees the front and back limits are the reverse of those at 90
                        // degrees, so the picture turns the other way.
                        case 270:
                            if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, 1.0f, -1.0f, 1.0f / aspectRatio, (-1.0f) / aspectRatio, -50.0f, 100.0f);
                            } else {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, -1.0f, 1.0f, (-1.0f) / aspectRatio, 1.0f / aspectRatio, -50.0f, 100.0f);
                            }
                            animObj.animPlane.draw(glUnused, mProgramHandle, i);
                            if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -50.0f, 100.0f);
                                break;
                            } else {
                                Matrix.orthoM(Mesh.mProjectionMatrix, 0, 1.0f, -1.0f, -1.0f, 1.0f, -50.0f, 100.0f);
                                break;
                            }
                        // Other camera rotations draw with whatever projection was last set in
                        // Mesh.mProjectionMatrix.
                        default:
                            animObj.animPlane.draw(glUnused, mProgramHandle, i);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only stores the mask file name; nothing in this class loads it.
     */
    public static void setMaskFile(String sFileMaskTemp) {
        msFileMaskToLoad = sFileMaskTemp;
    }

    public static String getMaskFile() {
        return msFileMaskToLoad;
    }

    /**
     * The match is exact and case-sensitive against the six names, and any other name, including
     * null, turns the recording hint off.
     */
    public static void setDevice(String sDeviceName) {
        mbUseRecordingHint = Arrays.asList(new String[]{"mako", "grouper", "tilapia", "flo", "deb", "manta"}).contains(sDeviceName);
    }
}
