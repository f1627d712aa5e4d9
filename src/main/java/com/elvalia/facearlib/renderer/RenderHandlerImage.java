/*
 * Uses the same message pattern for a ProcessAndRenderThreadImage: the send methods queue coded
 * messages, and handleMessage calls the matching thread method, in order, on the handler's looper
 * thread. It covers the surface lifecycle, shutdown, tracker reset, source-texture update, image
 * processing and drawing. The thread is held weakly, so messages for a collected thread are logged
 * and dropped.
 */
package com.elvalia.facearlib.renderer;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

//-----------------------------------------------------------------------------
// RenderHandlerImage
//  Handler for sending messages to the image render thread.
//-----------------------------------------------------------------------------
public class RenderHandlerImage extends Handler
	{
	/**
	 * Codes are not consecutive. 11 and 22 have the same values as RenderHandler's codes, but each
	 * handler only receives messages it obtained itself.
	 */
	private static final int MSG_SURFACE_CREATED = 0;
	private static final int MSG_SURFACE_CHANGED = 1;
	private static final int MSG_SHUTDOWN = 2;
	private static final int MSG_PROCESS_IMAGE = 3;

	private static final int MSG_UPDATE_TEXTURE = 4;
	private static final int MSG_RENDER = 22;
	private static final int MSG_RESET_TRACKER = 11;

	/**
	 * Weak, so queued messages do not keep the image thread reachable.
	 */
	private WeakReference<ProcessAndRenderThreadImage> mWeakRenderThread;
	
	//-------------------------------------------------------------------------
	// RenderHandlerImage
	//  Constructor
	//-------------------------------------------------------------------------
	public RenderHandlerImage(ProcessAndRenderThreadImage rt)
		{
		mWeakRenderThread = new WeakReference<>(rt);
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
		// The rotation goes in arg1 and the caller's rectangle in obj.
		sendMessage(obtainMessage(MSG_RESET_TRACKER, nRotation, 0, rectFrame));
		}

	public void sendProcessImage(byte[] byImgSrc)
		{
		// byImgSrc is carried in msg.obj, but handleMessage does not read it.
		sendMessage(obtainMessage(MSG_PROCESS_IMAGE, byImgSrc));
		}

	public void sendUpdateTexture(Bitmap bmpImgSrc)
		{
		// The bitmap reference is carried in obj to updateSourceTexture.
		sendMessage(obtainMessage(MSG_UPDATE_TEXTURE, bmpImgSrc));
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
		ProcessAndRenderThreadImage renderThread = mWeakRenderThread.get();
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
			case MSG_PROCESS_IMAGE:
				{
				// The image processed is the thread's own source bitmap.
				renderThread.processImage();
				break;
				}
			case MSG_UPDATE_TEXTURE:
				{
				renderThread.updateSourceTexture((Bitmap) msg.obj);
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
