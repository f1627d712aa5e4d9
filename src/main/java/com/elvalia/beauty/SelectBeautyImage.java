/*
 * Builds a photo-selection screen on top of the PhotoActivity base class. onCreate fills a pager
 * with a showcase page and a native ad page, sets up a promo button, and asks an AdMob helper for
 * an ad; once the ad loads, the pager switches to it. The overridden methods give the base class
 * its layout, toolbar, ad, gallery and showcase ids and define how the editor is launched for a
 * picked image. myClickHandler routes button taps to the gallery, collage, camera, store rating or
 * promo.
 */
package com.elvalia.beauty;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.ads.AdmobNativeAdvancedHelper;
import com.elvalia.ads.CustomPagerAdapter;
import com.elvalia.ads.MyViewPager;
import com.elvalia.beautylib.BeautyActivity;
import com.elvalia.beautylib.BeautyLoader;
import com.elvalia.collagelib.Utility;
import com.elvalia.photoactivity.PhotoActivity;
import com.elvalia.promodialog.ButtonPromoEntity;
import com.elvalia.promodialog.PromoButtonHelper;

public class SelectBeautyImage extends PhotoActivity {

    private final static String TAG = SelectBeautyImage.class.getSimpleName();
    /**
     * Showcase images handed to the base class through getShowCaseImageArray.
     */
    int[] showImageResArray = {
            R.drawable.show_0,
            R.drawable.show_1,
            R.drawable.show_2
    };

    /**
     * Pager pages in order: the showcase at index 0 and the native ad container at index 1, the
     * page that onAdLoaded below switches to.
     */
    int[] resArr = {R.id.colmir_show_case_container, R.id.nativeAdContainer};
    ButtonPromoEntity buttonPromoEntity;

    protected void onCreate(Bundle savedInstanceState) {
        BeautyLoader beautyLoader = new BeautyLoader(this);

        super.onCreate(savedInstanceState);

        final MyViewPager viewPagerTop = (MyViewPager) findViewById(R.id.view_pager);

        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(SelectBeautyImage.this, resArr);
        viewPagerTop.setAdapter(customPagerAdapter);

        TextView promoButtonTextView = (TextView) findViewById(R.id.promo_button_text);
        ImageView promoButtonImageView = (ImageView) findViewById(R.id.promo_button_image);

        // The returned entity is kept in a field so myClickHandler can pass it back when the promo
        // image is tapped.
        buttonPromoEntity = PromoButtonHelper.initPromoButton(getApplicationContext(), "/beauty_makeup/", promoButtonTextView, promoButtonImageView, 1);

        // Targets nativeAdContainer, the view that resArr places on page 1.
        AdmobNativeAdvancedHelper admobNativeAdvancedHelper = new AdmobNativeAdvancedHelper(this, R.string.admob_native_front,
                R.id.nativeAdContainer, R.layout.admob_native_ad_app_install_front, R.layout.admob_native_ad_content_front, false, AdmobNativeAdvancedHelper.TEXT_COLOR_SENTINEL);

        admobNativeAdvancedHelper.setAdmobNativeAdvancedAdLoadListener(new AdmobNativeAdvancedHelper.AdmobNativeAdvancedAdLoadListener() {
            @Override
            public void onAdLoaded() {
                Log.e(TAG, "ad loaded");

                if (viewPagerTop != null) {
                    // After a 300 ms delay the pager moves to index 1, the ad page, so a freshly
                    // loaded ad is brought into view.
                    viewPagerTop.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPagerTop.setCurrentItem(1);
                        }
                    }, 300);
                }
            }

            @Override
            public void onAdFailed() {

            }
        });

    }

    @Override
    protected int getToolbarId() {
        return R.id.my_awesome_toolbar;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_select_beauty_image;
    }

    @Override
    protected int getAdViewId() {
        return R.id.beauty_main_ad_id;
    }

    public boolean checkExitAd() {
        return true;
    }

    @Override
    protected void startShaderActivity() {
        // The editor receives the chosen image path from imageLoader, isSession set to false and
        // the computed MAX_SIZE; request code 45 marks its result when it returns to this
        // activity.
        int maxSize = Utility.maxSizeForDimension(context, 1, 950f);
        Intent startShaderActivityIntent = new Intent(getApplicationContext(), BeautyActivity.class);
        startShaderActivityIntent.putExtra("selectedImagePath", imageLoader.selectedImagePath);
        startShaderActivityIntent.putExtra("isSession", false);
        startShaderActivityIntent.putExtra("MAX_SIZE", maxSize);
        Utility.logFreeMemory(context);
        startActivityForResult(startShaderActivityIntent, 45);

    }

    @Override
    protected int galleryFragmentContainerId() {
        return R.id.beauty_gallery_fragment_container;
    }

    @Override
    protected boolean isShowCaseActive() {
        return true;
    }

    @Override
    protected int getShowCaseImageViewId() {
        return R.id.beauty_show_case;
    }

    @Override
    protected int[] getShowCaseImageArray() {
        return showImageResArray;
    }

    @Override
    public String getAdMessage() {
        return "NO_CROP_ON_RESULT_AFTER_EDIT";
    }

    /**
     * Routes taps by view id, and ids not listed are ignored; request codes 117 and 60 go to the
     * base class's gallery and camera calls.
     */
    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == (R.id.colmir_mirror)) {
            openGallery(117);
        } else if (id == (R.id.beauty_collage)) {
            openCollage(false, false, false);
        } else if (id == (R.id.beauty_shape)) {
            openCollage(true, false, true);
        } else if (id == (R.id.beauty_mirror_camera)) {
            // BuildConfig.FLAVOR is icecream in this build, so the camera button takes the
            // takePhoto branch; the chocolate branch calls FlavorHelper.selectFlavor, which is
            // empty here.
            if ("chocolate".equals(BuildConfig.FLAVOR)) {
                FlavorHelper.selectFlavor(context);
            } else {
                takePhoto(60);
            }
        } else if (id == (R.id.beauty_rate)) {
            Intent rateUsIntent = new Intent(Intent.ACTION_VIEW);
            // The store URI scheme is chosen per market, and the package name is lowercased before
            // building it. When no installed app handles the URI, the tap does nothing.
            if (Utility.getAmazonMarket(context)) {
                rateUsIntent.setData(Uri.parse("amzn://apps/android?p=" + getPackageName().toLowerCase()));
            } else {
                rateUsIntent.setData(Uri.parse("market://details?id=" + getPackageName().toLowerCase()));
            }
            try {
                startActivity(rateUsIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        } else if (id == (R.id.promo_button_image)) {
            // Uses the entity created in onCreate.
            PromoButtonHelper.clickHandlerForPromoButton(buttonPromoEntity, this);
        }
    }

}
