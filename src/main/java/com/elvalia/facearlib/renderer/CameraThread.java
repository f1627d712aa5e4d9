/*
 * Runs the camera on its own looper thread: run() prepares a Looper, creates the CameraHandler and
 * wakes waitUntilReady() callers, then loops until shutdown() quits it. The camera, its display
 * rotation and the face-coordinate matrix are shared state that openCamera, setSurfaceTexture and
 * the face-detection toggles read and update. The usual order is openCamera, which calls
 * getAndSetPreviewFPS and then initUls, followed by setSurfaceTexture to start the preview.
 * Results go to the render thread as RenderHandler messages: which camera faces the user,
 * face-detection support, tracker config, and tracker resets built from hardware-detected faces.
 */
package com.elvalia.facearlib.renderer;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;

import java.util.List;

//-----------------------------------------------------------------------------
// CameraThread
//  Opens the camera and sends its preview to the surface
//-----------------------------------------------------------------------------
public class CameraThread extends Thread implements Camera.FaceDetectionListener
	{
	/**
	 * mDeviceSupportsFaceDetection gates every face-detection call to the camera; initUls sets it
	 * from the opened camera's parameters.
	 */
	private boolean mDeviceSupportsFaceDetection = false;
	/**
	 * Whether face detection is wanted. initUls sets it true, and the start and stop methods
	 * toggle it and send it to the render thread with the rotation. It can be true on a device
	 * with no hardware detection, because every camera call stays gated by
	 * mDeviceSupportsFaceDetection.
	 */
	private volatile boolean mFaceDetectionOn;

	/**
	 * Static, so one callback set through setCameraCallback is shared by every instance. It gets
	 * onCameraOpen after a camera opens and onCameraClose after release.
	 */
	private static UlsFaceAR.CameraCallback mCameraCallback;
	private Activity mActivity;

	private Camera mCamera;
	/**
	 * Written on this thread in run() and read from other threads through getHandler(). It is null
	 * before run() creates it and again after the looper quits.
	 */
	private volatile CameraHandler mCameraHandler;
	/**
	 * Maps the first face's rectangle into preview pixels. initUls rebuilds it for each opened
	 * camera and requested size.
	 */
	private Matrix mMatrix;
	/**
	 * Guards mReady, which is the handshake between run() and waitUntilReady().
	 */
	private Object mLockObject = new Object();
	private boolean mReady = false;
	SurfaceTexture texture;
	/**
	 * Static facing of the last opened camera, as a Camera.CameraInfo facing constant.
	 */
	public static int mFacing;
	/**
	 * Display orientation in degrees from computeCameraRotation. It is also sent with tracker
	 * resets and tracker config.
	 */
	public int mCameraRotation;

	private int allCameraNum = 0;

	
	//-------------------------------------------------------------------------
	// CameraThread()
	//  Constructor
	//-------------------------------------------------------------------------
	public CameraThread(Activity activity)
		{
		mActivity = activity;
		}
	
	//-------------------------------------------------------------------------
	// run()
	//  Thread's run method, sets up Looper then loops.
	//-------------------------------------------------------------------------
	@Override
	public void run()
		{
		// Looper.prepare must come before the handler is created, because the handler binds to
		// this thread's looper.
		Looper.prepare();
		mCameraHandler = new CameraHandler(this);

		// mReady is set and a waiter woken only after mCameraHandler is assigned, so getHandler()
		// called after waitUntilReady() returns a handler.
		synchronized(mLockObject)
			{
			mReady = true;
			mLockObject.notify();
			}

		Log.d("TrackerFragment", "Camera thread looper started");

		// Blocks here dispatching messages until shutdown() quits the looper.
		Looper.loop();

		// Once the loop ends, getHandler() returns null and waitUntilReady() blocks again until a
		// new run.
		mCameraHandler = null;
		Log.d("TrackerFragment", "Camera thread looper finished");
		synchronized(mLockObject)
			{
			mReady = false;
			}
		}

	//-------------------------------------------------------------------------
	// waitUntilReady()
	//  Waits until ready
	//-------------------------------------------------------------------------
	public void waitUntilReady()
		{
		synchronized(mLockObject)
			{
			// Exceptions from wait() are ignored and mReady is checked again, so this returns only
			// after run() has set it.
			while(!mReady)
				{
				try
					{
					mLockObject.wait();
					}
				catch(Exception ex)
					{
					}
				}
			}
		}

	//-------------------------------------------------------------------------
	// getHandler()
	//  Gets the Handler
	//-------------------------------------------------------------------------
	public CameraHandler getHandler()
		{
		return mCameraHandler;
		}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera)
		{
		try
			{
			// Only the first face is used, and only when its score, which runs from 1 to 100,
			// exceeds 50.
			if(faces.length > 0 && faces[0].score > 50)
				{
				RectF ro = new RectF(faces[0].rect);
				mMatrix.mapRect(ro);
				int rotation = mCameraRotation;
				if(faces[0].leftEye != null && faces[0].rightEye != null)
					{
					}

				// Rejects boxes far from square. A mapped 200x120 box gives a ratio of 1.67 and
				// resets the tracker, while 300x100 gives 3 and is dropped.
				float ratio = ro.width()/ro.height();
				if (ratio > 2 || ratio < 0.5f)
					return;

				// The reset goes to the render thread with the current rotation. Any exception
				// here is only logged.
				RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				rh.sendResetTracker(ro, rotation);
				}
			}
		catch (Exception e)
			{
			Log.e("MENG", e.getStackTrace().toString());
			}
		}

	public static void setCameraCallback(UlsFaceAR.CameraCallback cameraCallback)
		{
		mCameraCallback = cameraCallback;
		}

	//-------------------------------------------------------------------------
	// openCamera()
	//  Opens a camera.
	//-------------------------------------------------------------------------
	void openCamera(int desiredWidth, int desiredHeight, boolean bFrontCamera)
		{
		try
			{
			// Reopening closes the old camera first, so switching between back and front releases
			// the hardware before Camera.open runs again.
			if(mCamera != null)
				{
				closeCamera();
				}

			Camera.CameraInfo info = new Camera.CameraInfo();
			allCameraNum = Camera.getNumberOfCameras();
			// Opens the first camera whose facing matches bFrontCamera. The FPS range is set right
			// after open, and the render thread is told which side is in use.
			for (int i = 0; i < allCameraNum; i++)
				{
				Camera.getCameraInfo(i, info);

				if(bFrontCamera)
					{
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
						Log.d("TrackerFragment", "Open FRONT camera :"+String.valueOf(desiredWidth)+", "+String.valueOf(desiredHeight));
						mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
						mCamera = Camera.open(i);
						getAndSetPreviewFPS();

						if(mCameraCallback != null) mCameraCallback.onCameraOpen();
						if(UlsRenderer.mRenderThread != null) UlsRenderer.mRenderThread.getHandler().sendTurnCamera(true);
						break;
						}
					}
				else
					{
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
						{
						Log.d("TrackerFragment", "Open BACK camera :"+String.valueOf(desiredWidth)+", "+String.valueOf(desiredHeight));
						mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
						mCamera = Camera.open(i);
						getAndSetPreviewFPS();

						if(mCameraCallback != null) mCameraCallback.onCameraOpen();
						if(UlsRenderer.mRenderThread != null) UlsRenderer.mRenderThread.getHandler().sendTurnCamera(false);
						break;
						}
					}
				}

			// info still holds the opened camera's data, because the loop breaks right after
			// opening it. If no camera faces the requested way, none is opened and the calls below
			// throw into the catch blocks.
			initUls(info, desiredWidth, desiredHeight, bFrontCamera);
			UlsFaceAR.setCameraPreviewCallback();

			// Supported preview sizes are only logged. initUls sets the requested size without
			// checking this list.
			List<Camera.Size> list = mCamera.getParameters().getSupportedPreviewSizes();
			for (int i = 0; i < list.size(); i++)
				{
				Log.d("SIZE",  list.get(i).width + "X" + list.get(i).height);
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	//-------------------------------------------------------------------------
	// getAndSetPreviewFPS()
	//  Picks the supported range with the lowest maximum (then lowest minimum)
	//-------------------------------------------------------------------------
	void getAndSetPreviewFPS()
		{
		// Each range entry is a [min, max] pair. range.get(0) throws on an empty list, and
		// openCamera's catch absorbs that.
		Camera.Parameters params = mCamera.getParameters();

		List<int[]> range = params.getSupportedPreviewFpsRange();

		int highestFps = range.get(0)[1];
		int lowestFps = range.get(0)[0];
		int selectedRange = 0;
		Log.d(this.getClass().getName(), "Supported FPS[0]: " + lowestFps + "/" + highestFps);
		// Keeps the lowest maximum, with ties broken by the lowest minimum. With [15000,30000],
		// [7500,30000] and [30000,30000], entry 1 wins the tie on 7500, and entry 2 has the same
		// maximum but a higher minimum, so [7500,30000] is set.
		for (int i = 1; i<range.size(); i++)
			{
			int nHigher = range.get(i)[1];
			int nLower = range.get(i)[0];

			Log.d(this.getClass().getName(), "Supported FPS[" + i + "]:" + nLower + "/" + nHigher);

			if(highestFps > nHigher)
				{
				highestFps = nHigher;
				lowestFps = nLower;
				selectedRange = i;
				}
			else if (highestFps == nHigher && lowestFps > nLower)
				{
				lowestFps = nLower;
				selectedRange = i;
				}
			}

		Log.d(this.getClass().getName(), "Selected FPS: " + selectedRange + "]:" + range.get(selectedRange)[0] + "/" + highestFps);
		params.setPreviewFpsRange(range.get(selectedRange)[0], range.get(selectedRange)[1]);
		mCamera.setParameters(params);
		}

	//-------------------------------------------------------------------------
	// initUls()
	//-------------------------------------------------------------------------
	void initUls(Camera.CameraInfo info, int desiredWidth, int desiredHeight, boolean bFrontCamera)
		{
		try
			{
			// Rotation is computed first because setDisplayOrientation and the tracker config both
			// use it.
			mCameraRotation = computeCameraRotation(info);

			mCamera.setDisplayOrientation(mCameraRotation);

			mMatrix = new Matrix();
			// Maps face coordinates to preview pixels, x and y both from -1000..1000. For 640x480
			// the scales are 0.32 and 0.24, so (-1000,-1000) goes to (-320,-240), then to (0,0).
			mMatrix.postScale(desiredWidth / 2000.0f, desiredHeight / 2000.0f);
			mMatrix.postTranslate(desiredWidth / 2.0f, desiredHeight / 2.0f);

			Camera.Parameters params = mCamera.getParameters();
			// The matrix above assumes the preview is exactly desiredWidth x desiredHeight, so
			// both must use the same size.
			params.setPreviewSize(desiredWidth, desiredHeight);

			params.setPictureSize(desiredWidth, desiredHeight);

			// In recording-hint mode the hint starts off, matching the detection-on state set
			// below. stopFaceDetection turns it back on.
			if (UlsRenderer.mbUseRecordingHint)
				params.setRecordingHint(false);

			// Set the auto-focus mode to "continuous".
			if (!bFrontCamera)
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			mCamera.setParameters(params);

			// Support is read from the parameters after they are applied. The listener is
			// registered only when the hardware reports at least one detectable face.
			mDeviceSupportsFaceDetection = params.getMaxNumDetectedFaces() > 0;
			if(mDeviceSupportsFaceDetection)
				{
				mCamera.setFaceDetectionListener(this);
				}

			mFaceDetectionOn = true;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	//-------------------------------------------------------------------------
	// shutdown()
	//  Quits looper, shuts down everything
	//-------------------------------------------------------------------------
	void shutdown()
		{
		// Looper.myLooper() returns the calling thread's looper, so this must run on the camera
		// thread to end its loop.
		closeCamera();
		Looper.myLooper().quit();
		}

	//-------------------------------------------------------------------------
	// closeCamera()
	//  Closes the current camera.
	//-------------------------------------------------------------------------
	private void closeCamera()
		{
		try
			{
			if(mCamera != null)
				{
				// The preview is stopped and its callback detached before release, and the
				// renderer's registration flag is cleared to match.
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				UlsRenderer.cameraPreviewCallbackRegistered = false;

				// Face-detection errors are swallowed so that the camera is still released.
				try
					{
					if(mDeviceSupportsFaceDetection)
						{
						mCamera.stopFaceDetection();
						}
					}
				catch(Exception ex)
					{
					}

				mCamera.release();
				// The close callback runs after release, and mCamera is then nulled so that
				// openCamera and later closes skip it.
				if(mCameraCallback!= null) mCameraCallback.onCameraClose();
				mCamera = null;
				Log.d("TrackerFragment", "Camera released");
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	//-------------------------------------------------------------------------
	// setSurfaceTexture()
	//  After running init() and creating the surface, sets it here
	//-------------------------------------------------------------------------
	void setSurfaceTexture(SurfaceTexture st)
		{
		// If attaching the texture fails, the method returns without starting the preview or
		// messaging the render thread.
		texture = st;
		try
			{
			mCamera.setPreviewTexture(st);
			}
		catch (Exception ex)
			{
			return;
			}

		try
			{
			RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
			if(rh != null)
				{
				// The render thread learns about face-detection support and gets the tracker
				// config before the preview starts.
				rh.sendDeviceSupportsFaceDetection(mDeviceSupportsFaceDetection);
				rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
				}

			mCamera.startPreview();
			// Face detection is started only after startPreview, which the camera requires.
			if(mDeviceSupportsFaceDetection)
				{
				mCamera.startFaceDetection();
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	//-------------------------------------------------------------------------
	// startFaceDetection()
	//-------------------------------------------------------------------------
	void startFaceDetection()
		{
		try
			{
			// Does nothing when detection is already on, so repeated calls never restart the
			// preview.
			if(!mFaceDetectionOn)
				{
				try
					{
					// In recording-hint mode the preview is stopped, the hint turned off and the
					// preview restarted before detection begins.
					if (UlsRenderer.mbUseRecordingHint)
						{
						mCamera.stopPreview();
						Camera.Parameters params = mCamera.getParameters();
						params.setRecordingHint(false);
						mCamera.setParameters(params);
						mCamera.startPreview();
						}

					if(mDeviceSupportsFaceDetection)
						{
						mCamera.startFaceDetection();
						}
					}
				catch(RuntimeException ex)
					{
					}
				// Camera errors above are ignored, so the flag is still set and the render thread
				// still informed.
				mFaceDetectionOn =  true;

				RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				if(rh != null)
					{
					rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	//-------------------------------------------------------------------------
	// stopFaceDetection()
	//-------------------------------------------------------------------------
	void stopFaceDetection()
		{
		try
			{
			// Mirrors startFaceDetection: it acts only when detection is on, and in recording-hint
			// mode it turns the hint back on around a preview restart.
			if(mFaceDetectionOn)
				{
				if (UlsRenderer.mbUseRecordingHint)
					{
					mCamera.stopPreview();
					Camera.Parameters params = mCamera.getParameters();
					params.setRecordingHint(true);
					mCamera.setParameters(params);
					mCamera.startPreview();
					}

				if(mDeviceSupportsFaceDetection)
					{
					mCamera.stopFaceDetection();
					}
				// The flag is cleared and sent to the render thread even when the device has no
				// hardware detection.
				mFaceDetectionOn = false;

				RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				if(rh != null) rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	//-------------------------------------------------------------------------
	// computeCameraRotation()
	//-------------------------------------------------------------------------
	private int computeCameraRotation(Camera.CameraInfo info)
		{
		int result = 0;
		try
			{
			// The display rotation constant is turned into degrees: 0, 90, 180 or 270.
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			int degrees = 0;
			switch (rotation)
				{
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;

				case Surface.ROTATION_270:
					degrees = 270;
					break;
				}

			// For a front camera with orientation 270 and the display at ROTATION_0, (270+0)%360
			// gives 270, and (360-270)%360 gives 90.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
				}
			else
				{  // back-facing
				// For a back camera, 180 is added to the display degrees. Orientation 90 at
				// ROTATION_0 gives (90-180+360)%360 = 270.
				degrees += 180;
				result = (info.orientation - degrees + 360) % 360;
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		// If any exception occurred, 0 is returned.
		return result;
		}

	//-------------------------------------------------------------------------
	// getCamera()
	//  Gets the camera.
	//-------------------------------------------------------------------------
	public Camera getCamera()
		{
		// Returns null before openCamera and after closeCamera.
		return mCamera;
		}


	}
