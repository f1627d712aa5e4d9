// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeContentAd: the plain
// placeholder content ad.
package com.google.android.gms.ads.formats;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeAd.Image getLogo() {
        return image;
    }
}
