// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAd: the plain placeholder
// ad's parts (headline, body, call-to-action word, a blank image); no network.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.PlaceholderAd;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    private final VideoController videoController = new VideoController();
    final Image image = new Image();

    /**
     * Headline, body and call-to-action are fixed placeholder words here, while the real SDK
     * returns the loaded ad's own assets.
     */
    public CharSequence getHeadline() {
        return PlaceholderAd.HEADLINE;
    }

    public CharSequence getBody() {
        return PlaceholderAd.BODY;
    }

    public CharSequence getCallToAction() {
        return PlaceholderAd.CALL_TO_ACTION;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public static class Image {
        public Drawable getDrawable() {
            return new ColorDrawable(Color.LTGRAY);
        }
    }
}
