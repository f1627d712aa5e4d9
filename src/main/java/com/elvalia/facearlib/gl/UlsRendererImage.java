/*
 * Places 2D overlay planes on a tracked face and draws them with OpenGL ES 2.0. The constructor
 * parses an OBJ model from the app assets into a static field. ulsSurfaceCreated compiles two
 * shader programs and stores their handles in static fields. Per frame, setTrackParam (or
 * setTrackParamNoFace when no face is found) turns tracker pose and landmarks into rotation, scale
 * and position for each live animation slot; it reads each slot with getNewAnimationObject and
 * writes it back with setAnimationObjects. ulsDrawFrame then looks up shader locations into Mesh's
 * static fields and draws the slots returned by getAnimationObject, so ulsSurfaceCreated must run
 * before any draw.
 */
package com.elvalia.facearlib.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.elvalia.facearlib.objLoader.OBJParser;
import com.elvalia.facearlib.objLoader.TDModelPart;
import com.elvalia.facearlib.renderer.AnimationObject;
import com.elvalia.facearlib.renderer.AnimationObjectHolder;
import com.elvalia.facearlib.renderer.ProcessAndRenderThreadImage;
import com.elvalia.facearlib.utils.ResUtils;
import com.beltelor.gl.Mesh;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Most fields are static, so every instance and any other class that reads them share a single
 * copy.
 */
public class UlsRendererImage {

	// =============static===================
	public static UlsRendererImage ulsrender;
	public static boolean					isFront=true;
	public static Handler 					mMainThreadHandler;
	public static ProcessAndRenderThreadImage	mRenderThread;
	public static final String				TAG 								= "TrackerFragment";
	public static int mProgramHandle;
	public static int mProgramHandleX;

	public static String					msFileMaskToLoad;
	/**
	 * Static, so each new instance replaces the model parsed by the previous one.
	 */
	public static TDModelPart              mTDModelPart = null;
	public static boolean 					mbUseRecordingHint					= false;
	public static boolean					mbShowPitchRollYaw					= false;

	public static Bitmap 					mBmpRenderResult					= null;
	public static int 						mOutFrameWidth						= 480;
	public static int 						mOutFrameHeight						= 640;
	public static int						mCurrOutFrameWidth					= 0;
	public static int						mCurrOutFrameHeight					= 0;
	public static boolean					mbRotate							= true;
	public static boolean 					mbAppIsLandscape					= false;
	public static float 					mWidthScale							= 1.0f;

	public static final String				DATA_KEY_FRAME_DATA_TYPE			= "frame data type";
	public static final String				DATA_KEY_FRAME_WIDTH				= "frame width";
	public static final String				DATA_KEY_FRAME_HEIGHT				= "frame height";

	public static final int					MSG_CAMERA_FRAME_READY				= -1000;
	public static final int					MSG_LANDMARK_READY					= -1001;

	public static UlsMultiTracker mULSTracker 							= null;

	private final Context					mActivityContext;
	private OBJParser parser;

	/**
	 * Copy of the last non-null pose; index 5 is read as the face scale, so the pose array needs
	 * at least six values whenever a live slot is face-anchored.
	 */
	private float[]							mPose;
	/**
	 * Float.MAX_VALUE means no pose has been stored yet, which makes the first setTrackParam call
	 * pass the change check.
	 */
	private float							mfFacePoseElement0					= Float.MAX_VALUE;
	private float							mfFacePoseElement1					= Float.MAX_VALUE;
	private float							mfFacePoseElement2					= Float.MAX_VALUE;

	/**
	 * Multiplies the maximum shift pitch; for example, 0.5 adds half of 5 degrees, about 0.0436
	 * radians, to the pitch of rotated planes.
	 */
	private static double					mdGlassesShiftRatio					= 0;
	private static double					mdGlassesManualAdjustPitchInRadian;
	private static double					mdGlassesManualAdjustPitchInRadianOld;

	/**
	 * Converted to radians in setTrackParam: 5 / 360 * 2 * PI is about 0.0873.
	 */
	private static final int				GLASSES_MAX_PITCH_WHEN_SHIFT		= 5;	// in Degree

	/**
	 * getValue returns 1, 2 or 3 for the three pixel layouts.
	 */
	public enum ImageDataType {
		I420(1), NV21(2), ARGB(3);

		private final int miValue;

		private ImageDataType(int iValue) {
			miValue = iValue;
		}

		public int getValue() {
			return miValue;
		}
	}

	/**
	 * Looks up a raw resource id by name through ResUtils, then reads the whole resource as text.
	 */
	protected String getVertexShader(String vertexShaderId){
		return ToolsUtil.readTextFileFromRawResource(mActivityContext, ResUtils.getResourceId(this.mActivityContext, ResUtils.ResType.raw,vertexShaderId));
	}

	public UlsRendererImage(Context context) {
		mActivityContext = context;
		parser =new OBJParser(mActivityContext);
		try {
			// If the asset can't be opened or read, the IOException is only printed and
			// mTDModelPart keeps its earlier value, which is null on first use.
			InputStream inputStream =context.getAssets().open("masks_v3/lens.obj");
			mTDModelPart=parser.parseOBJ(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected String getFragmentShader(String fragmentShaderId){
		return ToolsUtil.readTextFileFromRawResource(mActivityContext, ResUtils.getResourceId(this.mActivityContext, ResUtils.ResType.raw,fragmentShaderId));
	}

	public void ulsSurfaceCreated(GL10 glUnused, EGLConfig config) {
		Log.d("onSurfaceCreated", "GL_RENDERER = " + android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER));
		Log.d("onSurfaceCreated", "GL_VENDOR = " + android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VENDOR));
		Log.d("onSurfaceCreated", "GL_VERSION = " + android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION));
		Log.i("onSurfaceCreated", "GL_EXTENSIONS = " + android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_EXTENSIONS));

		// Set the background clear color to black.
		android.opengl.GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		// Eye at z -3.5 looking toward z -5 with +Y up, written into the view matrix shared
		// through Mesh.
		Matrix.setLookAtM(Mesh.mViewMatrix, 0,
				0.0f, 0.0f, -3.5f,0.0f, 0.0f, -5.0f, 0f, 1.0f, 0.0f);

		// Table Vertex Shader
		String perPixelVertexShader = getVertexShader("per_pixel_vertex_shader");

		// Table Fragment Shader
		String perPixelFragmentShader = getFragmentShader("per_pixel_fragment_shader");
		int vertexShaderHandle = ToolsUtil.compileShader(android.opengl.GLES20.GL_VERTEX_SHADER, perPixelVertexShader);
		int fragmentShaderHandle = ToolsUtil.compileShader(android.opengl.GLES20.GL_FRAGMENT_SHADER, perPixelFragmentShader);
		mProgramHandle = ToolsUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[] { "a_Position", "a_Color", "a_TexCoordinate" });

		// Blend shader program
		String perPixelVertexShaderTexture = getVertexShader("blend_per_pixel_vertex_shader");
		String perPixelFragmentShaderTexture = getFragmentShader("blend_per_pixel_fragment_shader");
		int vertexShaderHandleTexture = ToolsUtil.compileShader(android.opengl.GLES20.GL_VERTEX_SHADER, perPixelVertexShaderTexture);
		int fragmentShaderHandleTexture = ToolsUtil.compileShader(android.opengl.GLES20.GL_FRAGMENT_SHADER, perPixelFragmentShaderTexture);

		mProgramHandleX = ToolsUtil.createAndLinkProgram(vertexShaderHandleTexture, fragmentShaderHandleTexture, new String[] { "a_PositionX", "a_ColorX", "a_TexCoordinateX","a_TexCoordinateX2" });
	}

	/**
	 * Empty, so a size change does not alter the viewport or the projection here.
	 */
	public void ulsSurfaceChanged(GL10 glUnused, int width, int height) {
	}

	public void reverseCamera(boolean isFront,int width,int height) {
	}

	/**
	 * shape holds interleaved x,y pixel pairs, normalized by w and h; pose values 0 to 2 are
	 * angles in radians and value 5 is a scale. A null pose leaves every plane as it was.
	 */
	public void setTrackParam(int w, int h, float[] shape, float[] shapeQuality,
                              float[] pupils, float[] gaze, float[] pose,
                              float poseQuality,boolean isFront,int cameraRotation) {
		Mesh.isFront=isFront;
		if (pose != null) {
			mPose = Arrays.copyOf(pose, pose.length);
			// check shift
			float fGlasMaxPitchInRadian = (float) (GLASSES_MAX_PITCH_WHEN_SHIFT / 360.000 * 2.000 * Math.PI);
			float fGlasCurrPitchInRadian = (float) (mdGlassesShiftRatio * fGlasMaxPitchInRadian);
			// Counts as changed when the summed absolute change of the first three pose values
			// passes 0.05 radians, or the manual pitch has moved; for example 0.02 on each axis
			// gives 0.06 and triggers it.
			if (mfFacePoseElement0 == Float.MAX_VALUE || Math.abs(pose[0] - mfFacePoseElement0) + Math.abs(pose[1] - mfFacePoseElement1) + Math.abs(pose[2] - mfFacePoseElement2) > 0.05
					|| mdGlassesManualAdjustPitchInRadianOld != mdGlassesManualAdjustPitchInRadian) {
				mfFacePoseElement0 = pose[0];
				mfFacePoseElement1 = pose[1];
				mfFacePoseElement2 = pose[2];
				mdGlassesManualAdjustPitchInRadianOld = mdGlassesManualAdjustPitchInRadian;
			}

			// Visits every slot, skipping those that are not alive.
			for (int i = 0; i < AnimationObjectHolder.SLOT_COUNT; i++) {
				AnimationObject myAnimObj = AnimationObjectHolder.getNewAnimationObject(i);

				if (!myAnimObj.alive) {
					continue;
				}
				SimplePlane aniplane = myAnimObj.animPlane;
				aniplane.setVerticesWHScale( myAnimObj.animWidth, myAnimObj.animHeight );
				if ( myAnimObj.isRotationNeeded ) {
					Log.d("DEBUG", "isFront=="+isFront+"  cameraRotation=="+cameraRotation);
					if(isFront) {
						// Radians become degrees through 180 / PI; for 0 and 180 the first two
						// pose values trade places. With rotation 0 and pose[2] = 0.1 rad (about
						// 5.73 degrees), z is 0 + 90 + 5.73 - 4 = 91.73. Any rotation other than
						// 0, 90, 180 or 270 matches no case and keeps the plane's earlier
						// rotation.
						switch (cameraRotation) {
						case 0:
						case 180:
							aniplane.setTrackRotation((pose[1] + fGlasCurrPitchInRadian + (float) mdGlassesManualAdjustPitchInRadian) * 180.0f / 3.1415927f,
									pose[0] * 180.0f / 3.1415927f,
									cameraRotation + 90 + pose[2]* 180.0f / 3.1415927f- 4.0f);
							break;
						case 90:
						case 270:
							aniplane.setTrackRotation(pose[0] * 180.0f / 3.1415927f,
									(pose[1] + fGlasCurrPitchInRadian + (float) mdGlassesManualAdjustPitchInRadian) * 180.0f / 3.1415927f,
									pose[2] * 180.0f / 3.1415927f -4f);
							break;
						}
					}else {
						// The back camera mirrors the z angle as 180 minus the front value; the
						// example above becomes 180 - 91.73 = 88.27.
						switch (cameraRotation) {
							case 0:
							case 180:
						        aniplane.setTrackRotation((pose[1] + fGlasCurrPitchInRadian + (float) mdGlassesManualAdjustPitchInRadian) * 180.0f / 3.1415927f,
									pose[0] * 180.0f / 3.1415927f,
									180.0f -(cameraRotation + 90 + pose[2]* 180.0f / 3.1415927f- 4.0f));
								break;
							case 90:
							case 270:
								aniplane.setTrackRotation(pose[0] * 180.0f / 3.1415927f,
									(pose[1] + fGlasCurrPitchInRadian + (float) mdGlassesManualAdjustPitchInRadian) * 180.0f / 3.1415927f,
									180.0f-( pose[2] * 180.0f / 3.1415927f -4f));
								break;
						}
					}
				}
				else {
					aniplane.setTrackRotation(0.0f, 0.0f, 0.0f);
				}

				if(!myAnimObj.useCoordinate) {
					// Face-anchored planes scale with the tracker's pose scale; for example,
					// pose[5] = 2 with imgScale 1 gives 1.8.
					aniplane.setUlsTrackScale(mPose[5] * myAnimObj.imgScale * 0.9f);
					try {
						if (cameraRotation == 0) {
							// Maps the landmark's pixel position to the -1..1 range with axes
							// swapped and y flipped. With w = 640, h = 480 and point (320, 120):
							// glY = 2 * (1 - 0.25) - 1 = 0.5, glX = 0, so the plane is placed at
							// (0.5, 0).
							float glYcoord = 2 * (1 - shape[myAnimObj.pointIndex*2+1] / h) - 1;
							float glXcoord = 2 * shape[myAnimObj.pointIndex*2] / w - 1;
							aniplane.setTrackPostion(glYcoord, glXcoord, 0.0f);
						} else if (cameraRotation == 180) {
							// Rotation 180 flips x instead of y, still with the axes swapped.
							float glYcoord = 2 * shape[myAnimObj.pointIndex*2 + 1] / h - 1;
							float glXcoord = 2 * (1 - shape[myAnimObj.pointIndex*2] / w) - 1;
							aniplane.setTrackPostion(glYcoord, glXcoord, 0.0f);
						} else {
							float glYcoord;
							float glXcoord;

							if (isFront) {
								// For 90 and 270, x is stretched by 1280 / 720 (about 1.78) for
								// the wider axis; the back camera also negates y.
								glXcoord = (2 * (shape[myAnimObj.pointIndex*2] / w) - 1) * 1280.0f / 720.0f;
								glYcoord = 2 * (shape[myAnimObj.pointIndex*2+ 1] / h) - 1;
							} else {
								glXcoord = (2 * (shape[myAnimObj.pointIndex*2] / w) - 1) * 1280.0f / 720.0f;
								glYcoord = -(2 * (shape[myAnimObj.pointIndex*2 + 1] / h) - 1);
							}
							aniplane.setTrackPostion(glXcoord, glYcoord, 0.0f);
						}
					} catch(ArrayIndexOutOfBoundsException e) {
						// A shape array that is too short is invalid; skip accessing it.
					}
				} else {
					// Screen-anchored planes use a fixed factor of 5.5 and ignore the pose scale.
					aniplane.setUlsTrackScale(myAnimObj.imgScale * 5.5f);
					// Pixel positions are measured from the point (640, 360) and divided by 360,
					// with both directions reversed; for example x = 1000 gives -1.0 and y = 0
					// gives 1.0.
					float glXcoord = (640 - myAnimObj.animateAtXcoord) / 360f;
					float glYcoord = (360 - myAnimObj.animateAtYcoord) / 360f;
					aniplane.setTrackPostion(glXcoord, glYcoord, 0.0f);
				}

				// Stores the updated object back into slot i.
				AnimationObjectHolder.setAnimationObjects(i, myAnimObj);
			}
		}
	}

	/**
	 * With no face, only live screen-anchored slots are updated, with zero rotation; face-anchored
	 * slots keep their last values, and ulsDrawFrame skips them when hasface is false.
	 */
	public void setTrackParamNoFace(boolean isFront) {
		Mesh.isFront=isFront;
		for (int i = 0; i < AnimationObjectHolder.SLOT_COUNT; i++) {
			AnimationObject myAnimObj = AnimationObjectHolder.getNewAnimationObject(i);
			if (!myAnimObj.alive || !myAnimObj.useCoordinate) {
				continue;
			}

			SimplePlane aniplane = myAnimObj.animPlane;
			aniplane.setVerticesWHScale( myAnimObj.animWidth, myAnimObj.animHeight );
			aniplane.setTrackRotation(0.0f, 0.0f, 0.0f);
			aniplane.setUlsTrackScale(myAnimObj.imgScale * 5.5f);
			float glXcoord = (640 - myAnimObj.animateAtXcoord) / 360f;
			float glYcoord = (360 - myAnimObj.animateAtYcoord) / 360f;
			aniplane.setTrackPostion(glXcoord, glYcoord, 0.0f);

			AnimationObjectHolder.setAnimationObjects(i, myAnimObj);
		}
	}

	public void ulsDrawFrame(GL10 glUnused,int cameraRotation, float ratioH, boolean hasface, boolean forFinalOutput) {
		// Standard alpha blending, so transparent texture pixels let what is already drawn show
		// through.
		android.opengl.GLES20.glEnable(android.opengl.GLES20.GL_BLEND);
		android.opengl.GLES20.glBlendFunc(android.opengl.GLES20.GL_SRC_ALPHA, android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Locations are fetched on every call and written to Mesh's static fields, which
		// plane.draw is expected to read; both programs must already be linked.
		Mesh.mMVPMatrixHandle = android.opengl.GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");

		Mesh.mMVMatrixHandle = android.opengl.GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");

		Mesh.mTextureUniformHandle = android.opengl.GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");

		Mesh.mPositionHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandle, "a_Position");

		Mesh.mColorHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandle, "a_Color");

		Mesh.mNoMatPtHandle = android.opengl.GLES20.glGetAttribLocation (mProgramHandle, "a_NoMatrixPt");

		Mesh.mDefMatPtHandle = android.opengl.GLES20.glGetUniformLocation(mProgramHandle, "u_DefMatrix");

		Mesh.mTextureCoordinateHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");


		Mesh.mMVPMatrixHandleX = android.opengl.GLES20.glGetUniformLocation(mProgramHandleX, "u_MVPMatrixX");

		Mesh.mTextureUniformHandleX = android.opengl.GLES20.glGetUniformLocation(mProgramHandleX, "u_TextureX");
		Mesh.mTextureUniformHandle2X = android.opengl.GLES20.glGetUniformLocation(mProgramHandleX, "u_Texture2X");

		Mesh.mPositionHandleX = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX, "a_PositionX");
		Mesh.mColorHandleX = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX, "a_ColorX");

		Mesh.mTextureCoordinateHandleX = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX, "a_TexCoordinateX");
		Mesh.mTextureCoordinateHandle2X = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX, "a_TexCoordinate2X");
		Mesh.mUniformHandleWH = android.opengl.GLES20.glGetUniformLocation(mProgramHandleX, "u_DevWH");
		Mesh.mEnvRotateHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX, "a_Rotation");
		Mesh.mEnvMoveHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX, "a_Move");
		Mesh.mTextureCenterPosHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX,"a_mid");
		Mesh.mScaleHandle = android.opengl.GLES20.glGetAttribLocation(mProgramHandleX,"a_scale");
		for (int i = 0; i < AnimationObjectHolder.SLOT_COUNT; i++) {
			// Slot 10 is drawn only when forFinalOutput is true.
			if ( (i == 10) && (forFinalOutput == false) ) {
				continue;
			}

			AnimationObject myAnimObj = AnimationObjectHolder.getAnimationObject(i);
			if (myAnimObj.alive == false) {
				continue;
			}

			// Face-anchored slots are drawn only when a face is present; screen-anchored slots are
			// drawn only when cameraRotation is 0.
			if ( (!myAnimObj.useCoordinate && hasface) || (myAnimObj.useCoordinate && cameraRotation == 0) ) {
				SimplePlane plane = myAnimObj.animPlane;

				// Only the first program handle and the slot index are passed in.
				plane.draw(glUnused, mProgramHandle, i);
			}
		}
	}

	/**
	 * Stores the mask path in a static field; nothing here loads the file.
	 */
	public static void setMaskFile(String sFileMask) {
		msFileMaskToLoad = sFileMask;
	}

	public static String getMaskFile() {
		return msFileMaskToLoad;
	}

	/**
	 * 设备名称。 特别区分Nexus系列的设备。
	 */
	public static void setDevice(String sDeviceName) {
		// mbUseRecordingHint becomes true only for an exact, case-sensitive match with one of
		// these six names.
		List<String> nexusdevices = Arrays.asList("mako", "grouper",
				"tilapia", "flo", "deb", "manta");
		mbUseRecordingHint = nexusdevices.contains(sDeviceName);
	}
}
