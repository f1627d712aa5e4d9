// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAppInstallAd: the plain
// placeholder app-install ad (no price, store or rating).
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAd.Image getIcon() {
        return image;
    }

    public CharSequence getPrice() {
        return null;
    }

    public CharSequence getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }
}
