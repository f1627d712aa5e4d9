/*
 * Loads one AdMob native ad, either an app-install ad or a content ad, and places it as the only
 * child of a LinearLayout in the given activity. Construction does all the work. init measures the
 * screen, caches in default shared preferences whether on-screen navigation keys exist, picks a
 * maximum media height from the screen's height-to-width ratio, initializes MobileAds and starts
 * the request. When an ad arrives, the callback for its type inflates that type's layout, fills
 * the views, caps image or video height and swaps the result into the parent. An optional listener
 * is read only when loading ends, so it can be set after construction.
 */
package com.elvalia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.elvalia.adlib.R;

import java.util.List;
import java.util.Random;

public class AdmobNativeAdvancedHelper {


    /**
     * Height dimens for the back-screen variant. Slots 0 to 3 run from the lowest ratio band up to
     * ratios of 1.8 and above, and setMaxHeight reads these four slots.
     */
    private static final int[] sizeListBack = {
            R.dimen.admob_native_ad_image_extra_dimen_1_back,
            R.dimen.admob_native_ad_image_extra_dimen_2_back,
            R.dimen.admob_native_ad_image_extra_dimen_3_back,
            R.dimen.admob_native_ad_image_extra_dimen_4_back
    };

    /**
     * Same four ratio bands as sizeListBack, used when isBackScreen is false.
     */
    private static final int[] sizeListFront = {
            R.dimen.admob_native_ad_image_extra_dimen_1,
            R.dimen.admob_native_ad_image_extra_dimen_2,
            R.dimen.admob_native_ad_image_extra_dimen_3,
            R.dimen.admob_native_ad_image_extra_dimen_4
    };

    /**
     * Subtracted from each ratio threshold so a screen just under a band edge still falls into
     * that band. For example, 1920/1080 gives 1.7778, which clears 16/9 - 0.006 = 1.7718.
     */
    private static final float epsilon = 0.006f;

    private Activity activity;
    /**
     * Resource id of the parent that receives the inflated ad. The load callbacks cast the view
     * found under this id to LinearLayout.
     */
    private int parentId;

    /**
     * Pixel size from Display.getSize, read once in init. screenWidth also sets the natural video
     * height.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Height divided by width, so portrait screens give values above 1.
     */
    private float screenRatio = 1.0f;
    /**
     * Upper bound in pixels for the media view and the main image, set once by setMaxHeight.
     * Images are capped only when it is positive.
     */
    int maxHeight;

    /**
     * Whether on-screen navigation keys were detected. init caches this across runs in shared
     * preferences.
     */
    boolean hasSoftKeys = false;

    /**
     * Ad unit string resolved from the resource id passed to the constructor.
     */
    private String ADMOB_AD_UNIT_ID;

    private static final String TAG = "AdmobNativeAdvHelper";

    /**
     * Points at sizeListFront or sizeListBack. It is chosen in init before setMaxHeight indexes
     * into it.
     */
    private int[] sizeCurrent;


    /**
     * Reports the outcome of the single request started during construction.
     */
    public interface AdmobNativeAdvancedAdLoadListener {

        void onAdLoaded();

        void onAdFailed();
    }

    /**
     * May stay null; the AdLoader listener checks it before every call.
     */
    private AdmobNativeAdvancedAdLoadListener admobNativeAdvancedAdLoadListener;

    public void setAdmobNativeAdvancedAdLoadListener(AdmobNativeAdvancedAdLoadListener admobNativeAdvancedAdLoadListener) {
        this.admobNativeAdvancedAdLoadListener = admobNativeAdvancedAdLoadListener;
    }


    /**
     * Constructor for a single layout with a custom headline and body colour. The assignment runs
     * after the field initializer, so it replaces the sentinel before init starts loading.
     */
    public AdmobNativeAdvancedHelper(Activity activity,
                                     int adUnitId,
                                     int parentId,
                                     int layoutId_Back_App,
                                     int layoutId_Back_Content,
                                     boolean isBackScreen,
                                     int textColor) {

        this.textColor = textColor;

        init(activity, adUnitId, parentId, layoutId_Back_App, layoutId_Back_Content, isBackScreen);


    }

    /**
     * A/B constructor that may pick one app-install layout and its matching ad unit at random
     * before calling init. textColor keeps its sentinel here, so no colour is applied. Note that
     * parentId comes before adUnitId here, the reverse order of the other constructor.
     */
    public AdmobNativeAdvancedHelper(Activity activity,
                                     int parentId,
                                     int adUnitId,
                                     boolean isABTesting,
                                     int[] colorsTesting,
                                     int[] colorspecificIds,
                                     int layoutId_Back_App,
                                     int layoutId_Back_Content,
                                     boolean isBackScreen
                                     ) {


        //default
        int layoutId_nonSpecific_App = layoutId_Back_App;

        // Testing needs at least two colour layouts. With one entry, or with isABTesting false,
        // the default layout and ad unit pass through unchanged.
        boolean isAbTestingEnabled =
                isABTesting &&
                        colorsTesting.length - 1 > 0;

        // randInt includes both ends, so three layouts give an index of 0, 1 or 2.
        int randomTestIndex = isAbTestingEnabled ? randInt(0, colorsTesting.length - 1) : 0;


        if (isAbTestingEnabled) {

            // The index is drawn from colorsTesting's length but is also used on colorspecificIds.
            // It is applied only if that array is long enough; otherwise both defaults are kept.
            if (randomTestIndex >= 0 && randomTestIndex < colorspecificIds.length) {
                adUnitId = colorspecificIds[randomTestIndex];
                layoutId_nonSpecific_App = colorsTesting[randomTestIndex];
            }
        }


        init(activity, adUnitId, parentId, layoutId_nonSpecific_App, layoutId_Back_Content, isBackScreen);


    }


    /**
     * Order matters here. activity and hasSoftKeys must be set before setMaxHeight reads them,
     * sizeCurrent must be chosen before setMaxHeight indexes into it, and ADMOB_AD_UNIT_ID must be
     * resolved before refreshAd builds the loader.
     */
    void init(Activity activity,
              int adUnitId,
              int parentId,
              int layoutId_Back_App,
              int layoutId_Back_Content,
              boolean isBackScreen
              ) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.activity = activity;
        this.parentId = parentId;

        screenWidth = size.x;
        screenHeight = size.y;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Detection runs only on the first construction after install. Later instances reuse the
        // stored answer under the keys hasSoftKeyChecked and hasSoftKeys.
        boolean hasSoftKeyChecked = prefs.getBoolean("hasSoftKeyChecked", false);

        if (hasSoftKeyChecked) {
            // The default of true applies only if hasSoftKeys is missing while the checked flag is
            // present.
            hasSoftKeys = prefs.getBoolean("hasSoftKeys", true);
            Log.e(TAG, "from prefs hasSoftKeys " + hasSoftKeys);

        } else {
            SharedPreferences.Editor editor = prefs.edit();
            hasSoftKeys = AdmobNativeAdvancedHelper.hasSoftKeys(activity, display);

            editor.putBoolean("hasSoftKeyChecked", true);
            editor.putBoolean("hasSoftKeys", hasSoftKeys);
            // commit writes synchronously, so both keys are stored before init continues.
            editor.commit();
        }


        sizeCurrent = sizeListFront;
        if (isBackScreen) {
            sizeCurrent = sizeListBack;
        }


        // The float cast avoids integer division. For example, 1920 by 1080 gives 1.7778 rather
        // than 1.
        screenRatio = (float) screenHeight / screenWidth;
        Log.e(TAG, "screenRatio " + screenRatio);
        Log.e(TAG, "hasSoftKeys " + hasSoftKeys);

        maxHeight = setMaxHeight(screenRatio, isBackScreen);
        Log.e(TAG, "max height " + maxHeight);

        String ADMOB_APP_ID = activity.getString(R.string.admob_app_id);
        ADMOB_AD_UNIT_ID = activity.getString(adUnitId);

        MobileAds.initialize(activity, ADMOB_APP_ID);

        boolean requestAppInstallAd = true;
        boolean requestContentAd = true;

        refreshAd(requestAppInstallAd, requestContentAd, layoutId_Back_App, layoutId_Back_Content);
    }


    /**
     * Picks a height dimen by ratio band, checking the highest band first. Ratios above 1.794 use
     * slot 3, above 1.7718 slot 2, above 1.6607 slot 1, and anything lower slot 0. For back
     * screens with soft keys, only the two middle bands subtract the navigation bar height. For
     * example, a 1080 by 1920 screen lands in slot 2 and loses the bar height.
     */
    private int setMaxHeight(float screenRatio, boolean isBackScreen) {

        int sizeOfNav = getSizeOfSoftNav(activity);
        Log.e(TAG, "size of nav " + sizeOfNav);


        int size = 0;

        if (screenRatio > 1.8 - epsilon) {

            Log.e(TAG, "ratio 1.8");
            // getDimension returns pixels as a float, and the int cast drops the fraction.
            size = (int) activity.getResources().getDimension(sizeCurrent[3]);

        } else if (screenRatio > ((16f / 9f) - epsilon)) {

            size = (int) activity.getResources().getDimension(sizeCurrent[2]);
            Log.e(TAG, "ratio 16/9");

            if (isBackScreen && hasSoftKeys) {
                size = size - sizeOfNav;
            }

        } else if (screenRatio > ((5f / 3f) - epsilon)) {

            size = (int) activity.getResources().getDimension(sizeCurrent[1]);
            Log.e(TAG, "ratio 5/3");

            if (isBackScreen && hasSoftKeys) {
                size = size - sizeOfNav;
            }

        } else {
            Log.e(TAG, "ratio else");
            size = (int) activity.getResources().getDimension(sizeCurrent[0]);

        }

        return size;
    }


    /**
     * Colour for headline and body text. While it holds the sentinel, the layout's own text
     * colours are kept.
     */
    int textColor = AdmobNativeAdvancedHelper.TEXT_COLOR_SENTINEL;
    /**
     * Any textColor equal to 197 counts as unset, so that value is never applied as a colour.
     */
    public static final int TEXT_COLOR_SENTINEL = 197;

    /**
     * Populates a {@link NativeAppInstallAdView} object with data from a given
     * {@link NativeAppInstallAd}.
     *
     * @param nativeAppInstallAd the object containing the ad's assets
     * @param adView             the view to be populated
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
                                          NativeAppInstallAdView adView) {
        // The MediaView will display a video asset if one is present in the ad, and the
        // first image asset otherwise.

        VideoController vc = nativeAppInstallAd.getVideoController();

        // Selects the media branch below. With video, the MediaView is shown; otherwise the first
        // image goes into the separate ImageView.
        boolean hasVideo = vc.hasVideoContent();
        Log.e(TAG, "has video? = " + hasVideo);


        // Registering each asset view lets the SDK track it. These ids must exist in the inflated
        // layout, because the casts below dereference the results directly.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setMediaView((MediaView) adView.findViewById(R.id.appinstall_media));
        adView.setImageView(adView.findViewById(R.id.appinstall_image));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));

        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));


        // Some assets are guaranteed to be in every NativeAppInstallAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(
                nativeAppInstallAd.getIcon().getDrawable());

        if (textColor != TEXT_COLOR_SENTINEL) {
            ((TextView) adView.getHeadlineView()).setTextColor(textColor);
            ((TextView) adView.getBodyView()).setTextColor(textColor);

        }

        MediaView m = adView.getMediaView();

        if (hasVideo) {

            if (m != null) {

                m.setVisibility(View.VISIBLE);
                m.bringToFront();
                float ar = vc.getAspectRatio();

                // Height follows the video's width-to-height ratio at full screen width and is
                // then capped. For example, width 1080 and ratio 1.778 give 607, which is kept
                // unless maxHeight is smaller.
                int height = (int) (screenWidth / ar);
                if (height > maxHeight) height = maxHeight;

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, height);

                m.setLayoutParams(layoutParams);
            }

        } else {

            // Without video, the MediaView is hidden. The first image, if any, is brought to the
            // front in the ImageView and capped at maxHeight when that is positive.
            m.setVisibility(View.GONE);
            List<NativeAd.Image> images = nativeAppInstallAd.getImages();
            Log.e(TAG, "images size = " + images.size());
            if (images.size() > 0) {

                ImageView imageView = (ImageView) adView.getImageView();
                if (imageView != null) {
                    imageView.bringToFront();
                    imageView.setImageDrawable(images.get(0).getDrawable());

                    if (maxHeight > 0) {
                        imageView.setMaxHeight(maxHeight);
                    }
                }
            }

            if (m != null) {

                // The MediaView may add its own ImageView children later. Each such child gets
                // adjusted bounds and the front max-height dimen, not maxHeight.
                m.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {

                        Log.e(TAG, "child added ");

                        if (child instanceof ImageView) {
                            ImageView childImage = (ImageView) child;
                            childImage.setAdjustViewBounds(true);

                            int desiredHeight = -1;
                            if (AdmobNativeAdvancedHelper.this.activity != null) {
                                desiredHeight =
                                        (int) AdmobNativeAdvancedHelper.this.activity.getResources().getDimension(R.dimen.admob_native_ad_image_front_max_height);
                            }

                            if (desiredHeight > 0) {
                                childImage.setMaxHeight(desiredHeight);
                            }

                            Log.e(TAG, "child is imageview");
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        Log.e(TAG, "child removed");

                    }
                });

            }
        }

        // For each optional asset the ad lacks, such as price, store or rating, its view is made
        // INVISIBLE. Unlike GONE, this keeps the view's space in the layout.
        if (nativeAppInstallAd.getPrice() == null) {

            View priceView = adView.getPriceView();
            if (priceView != null) {
                priceView.setVisibility(View.INVISIBLE);
            }

        }

        if (nativeAppInstallAd.getStore() == null) {


            View storeView = adView.getStoreView();
            if (storeView != null) {
                storeView.setVisibility(View.INVISIBLE);
            }
        }

        if (nativeAppInstallAd.getStarRating() == null) {

            View starRatingView = adView.getStarRatingView();
            if (starRatingView != null) {
                starRatingView.setVisibility(View.INVISIBLE);
            }

        }

        // The ad is bound last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAppInstallAd);
    }


    /**
     * Content ads have no icon, price, store or rating. The view ids are the same appinstall_* ids
     * used for app-install ads, so a content layout must define them too, and the icon slot shows
     * the advertiser logo.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {


        VideoController vc = nativeContentAd.getVideoController();


        boolean hasVideo = vc.hasVideoContent();
        Log.e(TAG, "has video ? = " + hasVideo);

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setMediaView((MediaView) adView.findViewById(R.id.appinstall_media));
        adView.setImageView(adView.findViewById(R.id.appinstall_image));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));

        // The call-to-action is cast to TextView here, so any TextView subclass fits that slot.
        // The app_icon id also serves as the logo view.
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.appinstall_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        if (textColor != TEXT_COLOR_SENTINEL) {
            ((TextView) adView.getHeadlineView()).setTextColor(textColor);
            ((TextView) adView.getBodyView()).setTextColor(textColor);
        }

        // Media handling here works the same way as for app-install ads: the same height cap for
        // video, the same first-image fallback and the same cap on child images.
        MediaView m = adView.getMediaView();

        if (hasVideo) {

            if (m != null) {

                m.setVisibility(View.VISIBLE);
                m.bringToFront();
                float ar = vc.getAspectRatio();

                int height = (int) (screenWidth / ar);
                if (height > maxHeight) height = maxHeight;

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, height);

                m.setLayoutParams(layoutParams);
            }

        } else {

            m.setVisibility(View.GONE);
            List<NativeAd.Image> images = nativeContentAd.getImages();
            Log.e(TAG, "images size = " + images.size());
            if (images.size() > 0) {

                ImageView imageView = (ImageView) adView.getImageView();
                if (imageView != null) {
                    imageView.bringToFront();
                    imageView.setImageDrawable(images.get(0).getDrawable());

                    if (maxHeight > 0) {
                        imageView.setMaxHeight(maxHeight);
                    }

                }
            }

            if (m != null) {

                m.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {

                        Log.e(TAG, "child added ");

                        if (child instanceof ImageView) {
                            ImageView childImage = (ImageView) child;
                            childImage.setAdjustViewBounds(true);

                            int desiredHeight = -1;
                            if (AdmobNativeAdvancedHelper.this.activity != null) {
                                desiredHeight =
                                        (int) AdmobNativeAdvancedHelper.this.activity.getResources().getDimension(R.dimen.admob_native_ad_image_front_max_height);
                            }

                            if (desiredHeight > 0) {
                                childImage.setMaxHeight(desiredHeight);
                            }

                            Log.e(TAG, "child is imageview");
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        Log.e(TAG, "child removed");

                    }
                });

            }
        }


        // Some aren't guaranteed, however, and should be checked.
        NativeAd.Image logoImage = nativeContentAd.getLogo();
        // The logo is optional. When it is missing, the logo view is hidden; when present, its
        // drawable is set and the view is made visible.
        if (logoImage == null) {
            View logoView = adView.getLogoView();
            if (logoView != null) {
                logoView.setVisibility(View.INVISIBLE);
            }
        } else {

            ImageView iv = (ImageView) adView.getLogoView();


            if (iv != null) {
                iv.setImageDrawable(logoImage.getDrawable());
            }

            View logoView = adView.getLogoView();
            if (logoView != null) {


                logoView.setVisibility(View.VISIBLE);

            }
        }

        adView.setNativeAd(nativeContentAd);

    }


    /**
     * Builds one AdLoader that accepts either format, and whichever type the server returns fires
     * its own callback. Returns at once when neither type is requested, though init always passes
     * true for both.
     */
    private void refreshAd(
            boolean requestAppInstallAd,
            boolean requestContentAd,
            int layoutId_back_App,
            int layoutId_back_Content) {

        if (!requestAppInstallAd && !requestContentAd) {
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(activity, ADMOB_AD_UNIT_ID);

        if (requestAppInstallAd) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {

                    // The parent is looked up on each load. Its previous children, such as an
                    // earlier ad, are removed before the new view is added.
                    LinearLayout parentLayout = (LinearLayout) activity.findViewById(parentId);

                    // Inflated with no parent, so the XML root's layout params are dropped and the
                    // LinearLayout's defaults apply on addView.
                    NativeAppInstallAdView adView =
                            (NativeAppInstallAdView) activity.getLayoutInflater()
                                    .inflate(layoutId_back_App, null);

                    populateAppInstallAdView(appInstallAd, adView);

                    parentLayout.removeAllViews();
                    parentLayout.addView(adView);
                }
            });
        }


        if (requestContentAd) {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {

                    LinearLayout parentLayout = (LinearLayout) activity.findViewById(parentId);

                    NativeContentAdView adView =
                            (NativeContentAdView) activity.getLayoutInflater()
                                    .inflate(layoutId_back_Content, null);
                    // The content ad follows the same flow as the app-install callback, but
                    // inflates the content layout.
                    populateContentAdView(contentAd, adView);

                    parentLayout.removeAllViews();
                    parentLayout.addView(adView);
                }
            });
        }

        // Only success and failure are forwarded to the optional listener; the other AdListener
        // events keep their default behaviour.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (AdmobNativeAdvancedHelper.this.admobNativeAdvancedAdLoadListener != null) {

                    AdmobNativeAdvancedHelper.this.admobNativeAdvancedAdLoadListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                if (AdmobNativeAdvancedHelper.this.admobNativeAdvancedAdLoadListener != null) {

                    AdmobNativeAdvancedHelper.this.admobNativeAdvancedAdLoadListener.onAdFailed();
                }
            }
        }).build();

        // Registers network extras for the Facebook mediation adapter class, with null passed as
        // the bundle.
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(FacebookAdapter.class, null)
                .build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Returns a value between min and max, both included; randInt(0, 2) gives 0, 1 or 2. max - min
     * + 1 must be positive, or nextInt throws IllegalArgumentException.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }


    /**
     * From API 17, compares the display's real size with the size apps may use. Any gap in width
     * or height, such as 1920 real against 1794 usable, counts as on-screen keys. On older
     * versions, soft keys are assumed only when there is neither a permanent menu key nor a
     * hardware back key.
     */
    public static boolean hasSoftKeys(Context context, Display display) {
        boolean hasSoftwareKeys;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);

            int realHeight = metrics.heightPixels;
            int realWidth = metrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftwareKeys = ((realWidth - displayWidth) > 0) || ((realHeight - displayHeight) > 0);

        } else {
            final boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasSoftwareKeys = !hasMenuKey && !hasBackKey;
        }


        return hasSoftwareKeys;

    }

    /**
     * Reads the platform's navigation_bar_height dimen in pixels. Returns 0 when the id is missing
     * or the lookup throws, so setMaxHeight then subtracts nothing. The size is returned whether
     * or not keys exist; setMaxHeight checks hasSoftKeys itself.
     */
    private int getSizeOfSoftNav(Context context) {


        Resources resources = context.getResources();

        int resourceId = 0;
        try {
            resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");

            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {

        }

        return 0;
    }

}
