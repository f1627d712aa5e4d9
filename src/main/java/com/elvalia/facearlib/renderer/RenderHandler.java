/*
 * Passes work to a ProcessAndRenderThread through a message queue. Each send method wraps its
 * arguments in a message with a private code. handleMessage runs on the handler's looper thread,
 * unpacks the message and calls the matching render-thread method, so those calls run in queue
 * order on one thread. The thread is held weakly, so messages that arrive after it is collected
 * are logged and dropped. Integers and flags travel in arg1 and arg2, and objects in msg.obj.
 */
package com.elvalia.facearlib.renderer;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;

//-----------------------------------------------------------------------------
// RenderHandler
//  Handler for sending messages to the render thread.
//-----------------------------------------------------------------------------
public class RenderHandler extends Handler
	{
	/**
	 * Codes only need to be distinct within this handler. handleMessage switches on them and
	 * throws on any other value.
	 */
	private static final int MSG_SURFACE_CREATED = 0;
	private static final int MSG_SURFACE_CHANGED = 1;
	private static final int MSG_SHUTDOWN = 2;
	private static final int MSG_RESET_CAMERA_WITH_SURFACE = 3;
	private static final int MSG_UPDATE_TRACKER_CONFIG = 10;
	private static final int MSG_RESET_TRACKER = 11;
	private static final int MSG_DEVICE_SUPPORTS_FACE_DETECTION = 12;
	private static final int MSG_SEND_TONE_CURVE = 13;
	private static final int MSG_TURN_CAMERA = 14;

	private static final int MSG_START_RECORDER = 17;
	private static final int MSG_STOP_RECORDER = 18;
	private static final int MSG_PAUSE_RECORDER = 19;
	private static final int MSG_RESTART_RECORDER = 20;

	private static final int MSG_UPDATE_TEX_IMAGE = 21;
	private static final int MSG_RENDER = 22;

	/**
	 * Weak, so queued messages do not keep the render thread reachable.
	 */
	private WeakReference<ProcessAndRenderThread> mWeakRenderThread;
	
	//-------------------------------------------------------------------------
	// RenderHandler
	//  Constructor
	//-------------------------------------------------------------------------
	public RenderHandler(ProcessAndRenderThread rt)
		{
		mWeakRenderThread = new WeakReference<ProcessAndRenderThread>(rt);
		}
	
	//-------------------------------------------------------------------------
	// sendSurfaceCreated
	//  Sends surface created message
	//-------------------------------------------------------------------------
	public void sendSurfaceCreated()
		{
		sendMessage(obtainMessage(MSG_SURFACE_CREATED));
		}


	//-------------------------------------------------------------------------
	// sendSurfaceChanged
	//  Sends surface changed message
	//-------------------------------------------------------------------------
	public void sendSurfaceChanged(int width, int height)
		{
		// The width goes in arg1 and the height in arg2.
		sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
		}
	
	
	//-------------------------------------------------------------------------
	// sendResetCameraSurface
	//  Resets the camera surface/texture
	//-------------------------------------------------------------------------
	public void sendResetCameraSurface()
		{
		sendMessage(obtainMessage(MSG_RESET_CAMERA_WITH_SURFACE));
		}


	//-------------------------------------------------------------------------
	// sendToneCurveFilter()
	//-------------------------------------------------------------------------
	public void sendToneCurveFilter(InputStream isCurveFile)
		{
		// The open stream is passed through the queue as is and reaches setToneCurveFilter later,
		// on the handler's thread.
		sendMessage(obtainMessage(MSG_SEND_TONE_CURVE, isCurveFile));
		}

	//-------------------------------------------------------------------------
	// sendShutdown
	//  Sends shutdown message
	//-------------------------------------------------------------------------
	public void sendShutdown()
		{
		sendMessage(obtainMessage(MSG_SHUTDOWN));
		}
	
	//-------------------------------------------------------------------------
	// sendResetTracker
	//-------------------------------------------------------------------------
	public void sendResetTracker(RectF rectFrame, int nRotation)
		{
		// The rotation goes in arg1 and the caller's rectangle object in obj.
		sendMessage(obtainMessage(MSG_RESET_TRACKER, nRotation, 0, rectFrame));
		}

	//-------------------------------------------------------------------------
	// sendDeviceSupportsFaceDetection
	//-------------------------------------------------------------------------
	public void sendDeviceSupportsFaceDetection(boolean bDetectSupported)
		{
		// The flag is packed as 1 or 0 in arg1.
		sendMessage(obtainMessage(MSG_DEVICE_SUPPORTS_FACE_DETECTION, bDetectSupported ? 1:0, 0));
		}

	public void sendUpdateTrackerConfig(int cameraRotation, boolean faceDetection)
		{
		// The rotation goes in arg1 and the detection flag, as 1 or 0, in arg2.
		sendMessage(obtainMessage(MSG_UPDATE_TRACKER_CONFIG, cameraRotation, faceDetection? 1:0));
		}

	public void sendTurnCamera(boolean isfront)
		{
		// The flag is boxed into a Boolean in obj and unboxed in handleMessage.
		sendMessage(obtainMessage(MSG_TURN_CAMERA, isfront));
		}

	public void sendStartRecorder(String SavePath)
		{
		sendMessage(obtainMessage(MSG_START_RECORDER, SavePath));
		}


	public void sendStopRecorder(boolean saveRecordedMP4)
		{
		// The flag is boxed in obj. handleMessage turns it into the path argument for
		// setRecordingEnabled.
		sendMessage(obtainMessage(MSG_STOP_RECORDER, saveRecordedMP4));
		}


	public void sendPauseRecorder()
		{
		sendMessage(obtainMessage(MSG_PAUSE_RECORDER));
		}


	public void sendRestartRecorder()
		{
		sendMessage(obtainMessage(MSG_RESTART_RECORDER));
		}

	public void sendUpdateTexImage()
		{
		sendMessage(obtainMessage(MSG_UPDATE_TEX_IMAGE));
		}

	public void sendDraw()
		{
		sendMessage(obtainMessage(MSG_RENDER));
		}

	//-------------------------------------------------------------------------
	// handleMessage
	//  Handles messages
	//-------------------------------------------------------------------------
	@Override
	public void handleMessage(Message msg)
		{
		int what = msg.what;

		// If the thread has been collected, the message is only logged.
		ProcessAndRenderThread renderThread = mWeakRenderThread.get();
		if (renderThread == null)
			{
			Log.w("TrackerFragment", "RenderHandler.handleMessage: weak ref is null");
			return;
			}

		switch (what)
			{
			case MSG_SURFACE_CREATED:
				{
				renderThread.surfaceCreated();
				break;
				}
			case MSG_RESET_CAMERA_WITH_SURFACE:
				{
				renderThread.resetCameraWithSurface();
				break;
				}
			case MSG_SURFACE_CHANGED:
				{
				renderThread.surfaceChanged(msg.arg1, msg.arg2);
				break;
				}
			case MSG_SHUTDOWN:
				{
				renderThread.shutdown();
				break;
				}
			case MSG_RESET_TRACKER:
				{
				renderThread.resetTracker(msg.arg1, (RectF)msg.obj);
				break;
				}
			case MSG_DEVICE_SUPPORTS_FACE_DETECTION:
				{
				// This path always passes 0 as the second argument.
				renderThread.setDeviceSupportsFaceDetection(msg.arg1 != 0, 0);
				break;
				}
			case MSG_UPDATE_TRACKER_CONFIG:
				{
				// A nonzero arg2 means face detection is on.
				renderThread.updateTracking(msg.arg1, msg.arg2 != 0);
				break;
				}
			case MSG_SEND_TONE_CURVE:
				{
				renderThread.setToneCurveFilter((InputStream) msg.obj);
				break;
				}
			case MSG_TURN_CAMERA:
				{
				renderThread.turnCamera((Boolean)msg.obj);
				break;
				}
			case MSG_START_RECORDER:
				{
				renderThread.setRecordingEnabled(true, (String)msg.obj);
				break;
				}
			case MSG_STOP_RECORDER:
				{
				// false passes "no_fragment" and true passes "". For example,
				// sendStopRecorder(true) ends in setRecordingEnabled(false, "").
				boolean saveRecordedMP4 = (boolean)msg.obj;
				if(!saveRecordedMP4)
					{
					renderThread.setRecordingEnabled(false, "no_fragment");
					}
				else
					{
					renderThread.setRecordingEnabled(false, "");
					}
				break;
				}
			case MSG_PAUSE_RECORDER:
				{
				renderThread.pauseRecord();
				break;
				}
			case MSG_RESTART_RECORDER:
				{
				renderThread.restartRecord();
				break;
				}

			case MSG_UPDATE_TEX_IMAGE:
				{
				renderThread.updateTexImage();
				break;
				}

			case MSG_RENDER:
				{
				renderThread.render();
				break;
				}

			default:
				{
				// An unknown code throws on the handler thread instead of being ignored.
				throw new RuntimeException("RenderHandler - unknown message " + what);
				}
			}
		}
	
	}
