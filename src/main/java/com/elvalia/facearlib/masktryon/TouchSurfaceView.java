package com.elvalia.facearlib.masktryon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The live camera's drawing surface; TrackerFragment hangs its swipe listener on it.
 */
public class TouchSurfaceView extends SurfaceView {
    public TouchSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
