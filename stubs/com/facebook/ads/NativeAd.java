// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (ad service; no SDK here).
// loadAd() "loads" one plain placeholder ad (title, body, call-to-action word, blank images) on the
// main looper, without any network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    public enum MediaCacheFlag {ALL}

    private AdListener listener;
    private View.OnTouchListener touchListener;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub, onAdLoaded is always posted to the main looper and onError is never called,
     * unlike the SDK, which fetches an ad over the network and can fail.
     */
    public void loadAd(MediaCacheFlag flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdTitle() {
        return "Ad";
    }

    public String getAdBody() {
        return "Placeholder ad";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return new Image(64, 64);
    }

    public Image getAdCoverImage() {
        return new Image(1200, 628);
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        // Downloads nothing in this stub; the view just gets a grey fill.
        imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
        if (registeredView != null) registeredView.setOnTouchListener(listener);
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnTouchListener(touchListener);
    }

    public void unregisterView() {
        if (registeredView != null) registeredView.setOnTouchListener(null);
        registeredView = null;
    }

    public static class Image {
        private final int width, height;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
