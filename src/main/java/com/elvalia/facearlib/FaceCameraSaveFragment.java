/*
 * Shows a saved photo or video and runs the ads and rating prompts around it. The arguments bundle
 * must hold "path", "isPhoto" and "adCount"; onCreateView reads them and loads a banner for
 * non-pro users. onActivityCreated then shows either a decoded bitmap or a looping video. onPause
 * records the playback position and onResume seeks back to it before restarting. onResume also
 * runs the rating checks. onDetach may show an interstitial and tears down the banner.
 */
package com.elvalia.facearlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvalia.ads.AdUtility;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.ratelib.AppiraterBase;

import fr.nicolaspomepuy.discreetapprate.AppRate;
import fr.nicolaspomepuy.discreetapprate.AppRateTheme;
import fr.nicolaspomepuy.discreetapprate.RetryPolicy;
import fr.nicolaspomepuy.discreetapprate.Utils;

public class FaceCameraSaveFragment extends Fragment {
    static final String TAG = "FaceCameraSaveFragment";

    String path;
    AdView adWhirlLayout;
    boolean isPhoto;
    /**
     * Ad-rotation counter supplied by the caller; its parity decides in onDetach whether the
     * interstitial is shown.
     */
    int adCount;
    VideoView videoView;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    int stopPosition;

    public FaceCameraSaveFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        path = args.getString("path");
        isPhoto = args.getBoolean("isPhoto");
        adCount = args.getInt("adCount");
        View v = inflater.inflate(R.layout.fragment_save, container, false);
        // Pro users get no banner, so adWhirlLayout stays null; onDetach checks for that before
        // destroying it.
        boolean isAppPro = CommonLibrary.isAppPro(getContext());
        if (!isAppPro) {
            adWhirlLayout = v.findViewById(R.id.face_banner_ad_id);
            // Raises the banner above its siblings so the image or video cannot hide it.
            adWhirlLayout.bringToFront();
            AdRequest adRequest = new AdRequest.Builder().build();
            adWhirlLayout.loadAd(adRequest);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        ImageView imageView = v.findViewById(R.id.image_view);
        videoView = v.findViewById(R.id.video_view);

        if (isPhoto) {
            videoView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // decodeFile returns null for a missing or undecodable file, and setImageBitmap(null)
            // then leaves the view empty.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bmp);
        } else {
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            videoView.setVideoPath(path);
            videoView.requestFocus();
            videoView.start();
            // Puts the video surface above the window so it is not hidden behind the fragment's
            // other views.
            videoView.setZOrderOnTop(true);
            // Looping can only be set on the MediaPlayer, which is handed over once the video is
            // prepared.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position must be read before pausing, so onResume can continue from the same point.
        stopPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }


    @Override
    public void onResume() {
        // The listener is attached again so that looping is turned back on if the player is
        // prepared anew. AppRate shows its dialog only after 7 launches, with at least 5000 ms
        // between them, and backs off with an incremental retry policy.
        super.onResume();
        if (videoView != null) {
            videoView.seekTo(stopPosition);
            videoView.requestFocus();
            videoView.start();
            videoView.setZOrderOnTop(true);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        }


        // Check if start needed
        AppiraterBase.checkAppirater(getActivity());


        // Application Rate DialogBox
        AppRate.with(getActivity())
                .initialLaunchCount(7)
                .minInterval(5000)
                .retryPolicy(RetryPolicy.INCREMENTAL)
                .theme(AppRateTheme.YELLOW)
                .installedSince(Utils.dayToMilliSeconds(0.0))
                .checkAndShow();


    }

    @Override
    public void onDetach() {
        Log.e("FaceCameraSaveFragment","adCount "+adCount);
        super.onDetach();
        // Only even counts show the interstitial: 0 and 2 do, 1 and 3 do not. The host activity
        // must be a FaceCameraActivity for the cast to succeed.
        if (adCount % 2 == 0) {
            // show Interstitial ad when leaving this screen
            AdUtility.displayInterStitialWithSplashScreen(
                    ((FaceCameraActivity) getActivity()).interstitial, getActivity(),
                    AdUtility.SPLASH_TIME_OUT_DEFAULT, "Face_Camera_Lib_Save");
        }
        adCount++;
        if (null != adWhirlLayout) {
            // Frees the banner's views and ad resources when the fragment leaves its activity.
            adWhirlLayout.removeAllViews();
            adWhirlLayout.destroy();
        }
    }
}
