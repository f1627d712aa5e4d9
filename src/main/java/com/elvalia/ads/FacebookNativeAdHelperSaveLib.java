/*
 * Loads one Facebook Audience Network native ad into a caller-supplied container and fills it from
 * the ad's metadata. The constructor stores the views and placement id, then init inflates the
 * layout into the container and starts an asynchronous load with this object as the SDK listener.
 * On success, onAdLoaded shows the container and adds the AdChoices badge. It then calls the
 * static inflateAd to bind the texts, the icon and a screen-sized cover view, may hide a banner
 * view, and notifies the optional FacebookNativeAdListener. Errors are logged and forwarded to
 * that listener.
 */
package com.elvalia.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.elvalia.adlib.R;

public class FacebookNativeAdHelperSaveLib implements AdListener {

    /**
     * Pass this as bannerAdId to keep the host's banner visible when the native ad loads.
     */
    public final static int BANNER_ID_SENTINEL = -1;
    protected static final String TAG = FacebookNativeAdHelperSaveLib.class.getSimpleName();
    /**
     * Optional; both callbacks check it for null, so leaving it unset only drops the
     * notifications.
     */
    private FacebookNativeAdListener fanAdListner;
    private NativeAd nativeAd;
    private Context context;
    private ViewGroup mainLayout;
    private ViewGroup nativeAdContainer;
    private int bannerAdId;
    private String placementId;
    private LinearLayout nativeAdView;
    /**
     * Created on the first successful load and kept, so later loads reuse the badge instead of
     * adding another.
     */
    private AdChoicesView adChoicesView;

    public void setFacebookNativeAdListener(FacebookNativeAdListener facebookNativeAdListener) {
        this.fanAdListner = facebookNativeAdListener;
    }

    public FacebookNativeAdHelperSaveLib(LinearLayout nativeAdContainer, Context context, ViewGroup mainLayout,
                                         int bannerAdId, String placementId, int layoutId) {
        super();
        this.context = context;
        this.mainLayout = mainLayout;
        this.nativeAdContainer = nativeAdContainer;
        this.bannerAdId = bannerAdId;
        this.placementId = placementId;
        // init reads the placementId field, so that field must be assigned before this call, as it
        // is above.
        init(nativeAdContainer, context, layoutId);
    }

    public void init(LinearLayout nativeAdContainer, Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to nativeAdContainer and returns the
        // container itself, so nativeAdView is the container and later lookups search everything
        // inside it.
        nativeAdView = (LinearLayout) inflater.inflate(layoutId, nativeAdContainer);

        // Create a native ad request for this placement ID.
        nativeAd = new NativeAd(context, placementId);

        // Set a listener to get notified when the ad was loaded.
        nativeAd.setAdListener(this);
        // Calling init again replaces nativeAd, and the identity check in onAdLoaded then drops a
        // late load of the earlier ad.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * Required by AdListener; clicks and impressions need no handling here.
     */
    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    /**
     * Host callbacks, one after the ad is shown and one after a load error.
     */
    public interface FacebookNativeAdListener {
        void onFANAdLoaded();

        void onFANError();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e(TAG, "facebook native onError");

        if (fanAdListner != null) {
            fanAdListner.onFANError();
        }
    }

    // Called when the Ad loaded callback is received.
    @Override
    public void onAdLoaded(Ad ad) {
        // Make sure the ad has finished loading and the ad object reference
        // matches the current one.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }

        // Unregister the view before populating it with a new ad
        nativeAd.unregisterView();

        // Make the view visible only after the ad is loaded
        nativeAdContainer.setVisibility(View.VISIBLE);

        // Add the AdChoicesView once, at the top right of the ad unit.
        if (adChoicesView == null) {
            adChoicesView = new AdChoicesView(context, nativeAd, true);
            // An alpha byte of zero makes the badge background fully transparent.
            adChoicesView.setBackgroundColor(0x00FFFFFF);
            FrameLayout fl = (FrameLayout) nativeAdView.findViewById(R.id.adUnit);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.fan_ad_choices_width), FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.RIGHT | Gravity.TOP;

            // Index 1 places the badge after the frame's first child; addView throws if the adUnit
            // frame has no child yet, so the layout must provide one.
            fl.addView(adChoicesView, 1, flp);
        }

        // Inflate Native Ad into Container
        inflateAd(nativeAd, nativeAdView, context);

        // Log which part of the ad the user touched.
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int viewId = view.getId();
                    if (viewId == R.id.nativeAdCallToAction) {
                        Log.d(TAG, "Call to action button clicked");
                    } else if (viewId == R.id.nativeAdMedia) {
                        Log.d(TAG, "Main image clicked");
                    } else {
                        Log.d(TAG, "Other ad component clicked");
                    }
                }
                // Returning false leaves the touch unconsumed, so normal handling continues after
                // the log line.
                return false;
            }
        });

        // Hides the host's banner view by id unless the caller passed the sentinel or no main
        // layout.
        if (bannerAdId != BANNER_ID_SENTINEL && mainLayout != null) {
            mainLayout.findViewById(bannerAdId).setVisibility(View.GONE);
        }

        if (fanAdListner != null) {
            fanAdListner.onFANAdLoaded();
        }
    }

    /**
     * adView must contain views with all five ids below, of the types they are cast to.
     */
    public static void inflateAd(NativeAd nativeAd, View adView, Context context) {
        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);

        // Setting the Text
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        // Downloading and setting the ad icon
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Getting the cover image
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();

        // Getting image height, width
        int bannerWidth = adCoverImage.getWidth();
        int bannerHeight = adCoverImage.getHeight();

        //find screen Resolution
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // resizing cover Image
        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
                screenWidth, Math.min((int) (((double) screenWidth / (double) bannerWidth) * bannerHeight), screenHeight / 3));
        // The media view spans the screen width and keeps the cover's aspect ratio, capped at a
        // third of the screen height: on a 1080x1920 screen a 1200x628 cover gives 0.9*628=565 px,
        // under the 640 px cap, while a 600x600 cover would give 1080 px and is cut to 640.
        nativeAdMedia.setLayoutParams(marginParams);
        nativeAdMedia.setNativeAd(nativeAd);

        // Register the view for interaction reporting.
        nativeAd.registerViewForInteraction(adView);

    }

}
