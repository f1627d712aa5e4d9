// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAdView: the frame that holds
// a native ad's views; setNativeAd puts the ad's blank image into its MediaView. No clicks are reported.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, imageView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public View getImageView() {
        return imageView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    /**
     * This only stores the ad and puts its blank image into the MediaView, while the real SDK also
     * registers the asset views to track impressions and clicks.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (mediaView != null) {
            mediaView.removeAllViews();
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(ad.image.getDrawable());
            mediaView.addView(image);
        }
    }
}
