/*
 * Handles camera-frame-ready messages: it hands the shared buffer array to every registered
 * listener, then requests the next frame in the same format while fetching stays enabled. The
 * listener list is static and shared by all instances. Switching fetching off empties the list, so
 * a later start needs its listeners added again.
 */
package com.elvalia.facearlib.renderer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GetCameraFrameHandler extends Handler
	{
	/**
	 * Starts true, and only switchGetCameraFrame changes it.
	 */
	private boolean mbGetCameraFrame = true;
	/**
	 * This same array goes to every frame request and to every listener.
	 */
	ByteBuffer[] mbyBufCameraFrame;
	public static ArrayList<UlsFaceAR.CameraFrameListener> cameraFrameListeners = new ArrayList<>();

	//-------------------------------------------------------------------------
	// GetCameraFrameHandler
	//-------------------------------------------------------------------------
	public GetCameraFrameHandler(ByteBuffer[] buffers)
		{
		mbyBufCameraFrame = buffers;
		}

	//-------------------------------------------------------------------------
	// handleMessage
	//-------------------------------------------------------------------------
	@Override
	public void handleMessage(Message msg)
		{
		switch(msg.what)
			{
			case UlsRenderer.MSG_CAMERA_FRAME_READY:
				{
				// Width, height and data type come from the message bundle under UlsRenderer's
				// keys.
				Bundle bundleCameraFrame = msg.getData();
				int iFrameWidth = bundleCameraFrame.getInt(UlsRenderer.DATA_KEY_FRAME_WIDTH);
				int iFrameHeight = bundleCameraFrame.getInt(UlsRenderer.DATA_KEY_FRAME_HEIGHT);
				int iImageDataType = bundleCameraFrame.getInt(UlsRenderer.DATA_KEY_FRAME_DATA_TYPE);

				for(int i = 0; i < cameraFrameListeners.size(); i++)
					{
					// Each listener gets the buffer array, the frame size and the renderer's
					// current result bitmap.
					cameraFrameListeners.get(i).onCameraFrame(mbyBufCameraFrame, iFrameWidth, iFrameHeight, UlsRenderer.mBmpRenderResult);
					}

				// Request the next frame in the same format
				if(mbGetCameraFrame)
					{
					// The received type chooses the next request, so the chain stays in one
					// format. Any value other than I420 or NV21 falls back to ARGB.
					if (iImageDataType == UlsRenderer.ImageDataType.I420.getValue())
						{
						UlsMaskTryOn.getCameraFrame(UlsRenderer.ImageDataType.I420, mbyBufCameraFrame, this);
						}
					else if (iImageDataType == UlsRenderer.ImageDataType.NV21.getValue())
						{
						UlsMaskTryOn.getCameraFrame(UlsRenderer.ImageDataType.NV21, mbyBufCameraFrame, this);
						}
					else
						{
						UlsMaskTryOn.getCameraFrame(UlsRenderer.ImageDataType.ARGB, mbyBufCameraFrame, this);
						}
					}
				break;
				}
			}
		}

	//-------------------------------------------------------------------------
	// clearCameraFrameListeners()
	//-------------------------------------------------------------------------
	public static void clearCameraFrameListeners()
		{
		cameraFrameListeners.clear();
		}

	//-------------------------------------------------------------------------
	// switchGetCameraFrame()
	//-------------------------------------------------------------------------
	public void switchGetCameraFrame(boolean b)
		{
		// Turning fetching off also clears every listener, while turning it on leaves the list
		// unchanged.
		mbGetCameraFrame = b;

		if(!mbGetCameraFrame)
			{
			clearCameraFrameListeners();
			}
		}
	}
