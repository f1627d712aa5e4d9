package com.elvalia.facearlib.renderer;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

//-----------------------------------------------------------------------------
// CameraHandler
//  Handler for sending messages to the camera thread. Messages run in the order they are sent,
//  so a SurfaceTexture sent after sendOpenCamera reaches an opened camera.
//-----------------------------------------------------------------------------
public class CameraHandler extends Handler
	{
	private static final int MSG_OPEN_CAMERA = 0;
	private static final int MSG_SHUTDOWN = 1;
	private static final int MSG_SET_SURFACE_TEXTURE = 2;

	private WeakReference<CameraThread> mWeakCameraThread;

	//-------------------------------------------------------------------------
	// CameraHandler
	//  Constructor; call on the camera thread after Looper.prepare()
	//-------------------------------------------------------------------------
	public CameraHandler(CameraThread ct)
		{
		mWeakCameraThread = new WeakReference<CameraThread>(ct);
		}

	public void sendOpenCamera(int width, int height, boolean bFrontCamera)
		{
		sendMessage(obtainMessage(MSG_OPEN_CAMERA, width, height, bFrontCamera));
		}

	public void sendShutdown()
		{
		sendMessage(obtainMessage(MSG_SHUTDOWN));
		}

	public void sendSetSurfaceTexture(SurfaceTexture st)
		{
		sendMessage(obtainMessage(MSG_SET_SURFACE_TEXTURE, st));
		}

	@Override
	public void handleMessage(Message msg)
		{
		CameraThread cameraThread = mWeakCameraThread.get();
		if (cameraThread == null)
			{
			Log.w("TrackerFragment", "CameraHandler.handleMessage: weak ref is null");
			return;
			}

		switch (msg.what)
			{
			case MSG_OPEN_CAMERA:
				cameraThread.openCamera(msg.arg1, msg.arg2, (Boolean) msg.obj);
				break;
			case MSG_SHUTDOWN:
				cameraThread.shutdown();
				break;
			case MSG_SET_SURFACE_TEXTURE:
				cameraThread.setSurfaceTexture((SurfaceTexture) msg.obj);
				break;
			default:
				throw new RuntimeException("CameraHandler - unknown message " + msg.what);
			}
		}
	}
