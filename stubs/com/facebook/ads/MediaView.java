// Stand-in for Facebook Audience Network's com.facebook.ads.MediaView: shows the placeholder ad's blank
// cover image.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        removeAllViews();
        ImageView image = new ImageView(getContext());
        // Shows a plain grey fill, never the ad's cover image or video.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), image);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
