// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAppInstallAdView.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
    private View iconView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public View getPriceView() {
        return null; // no setter is called for it
    }

    public View getStoreView() {
        return null; // no setter is called for it
    }

    public View getStarRatingView() {
        return null; // no setter is called for it
    }
}
