// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.MediaView: a plain ViewGroup that
// shows the placeholder ad's blank image.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
