/*
 * Starts and stops a repeating camera-frame fetch for outside listeners. getCameraFrame registers
 * the listener, enables fetching and posts a first request, in the asked format, to one static
 * GetCameraFrameHandler. That handler's replies then keep requesting further frames.
 * stopGetCameraFrame switches fetching off, which also empties the listener list.
 */
package com.elvalia.facearlib.renderer;

import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;

import java.nio.ByteBuffer;

public class GetCamFrameHandlerController
	{
	/**
	 * Created when the class loads, so it binds to the looper of the thread that first uses the
	 * class. Its one-slot buffer array is shared by every request.
	 */
	private static GetCameraFrameHandler getCameraFrameHandler = new GetCameraFrameHandler(new ByteBuffer[1]);

	//-------------------------------------------------------------------------
	// getCameraFrame()
	//-------------------------------------------------------------------------
	public static void getCameraFrame(final UlsFaceAR.ImageDataType imageDataType, UlsFaceAR.CameraFrameListener cameraFrameListener)
		{
		// Listeners accumulate across calls, and every listener gets each frame until fetching is
		// switched off.
		GetCameraFrameHandler.cameraFrameListeners.add(cameraFrameListener);

		getCameraFrameHandler.switchGetCameraFrame(true);
		getCameraFrameHandler.post(new Runnable()
			{
			@Override
			public void run()
				{
				// Until the render thread exists, the request is reposted every 1000 ms.
				if(UlsRenderer.mRenderThread != null)
					{
					switch (imageDataType)
						{
						case NV21:
							{
							UlsMaskTryOn.getCameraFrame(UlsRenderer.ImageDataType.NV21, getCameraFrameHandler.mbyBufCameraFrame, getCameraFrameHandler);
							break;
							}
						case I420:
							{
							UlsMaskTryOn.getCameraFrame(UlsRenderer.ImageDataType.I420, getCameraFrameHandler.mbyBufCameraFrame, getCameraFrameHandler);
							break;
							}
						default:
							// Any type other than NV21 or I420 is requested as ARGB.
							UlsMaskTryOn.getCameraFrame(UlsRenderer.ImageDataType.ARGB, getCameraFrameHandler.mbyBufCameraFrame, getCameraFrameHandler);
							break;
						}
					}
				else
					{
					// Render thread not ready yet; retry later
					getCameraFrameHandler.postDelayed(this, 1000);
					}
				}
			});
		}

	//-------------------------------------------------------------------------
	// stopGetCameraFrame()
	//-------------------------------------------------------------------------
	public static void stopGetCameraFrame()
		{
		getCameraFrameHandler.switchGetCameraFrame(false);
		// A first request still waiting for the render thread is dropped with the rest.
		getCameraFrameHandler.removeCallbacksAndMessages(null);
		}
	}
