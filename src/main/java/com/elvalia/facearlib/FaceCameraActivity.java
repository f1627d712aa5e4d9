/*
 * Runs a portrait camera screen that tracks faces, overlays a chosen AR mask, and takes photos or
 * records clips of about fifteen seconds. onCreate builds the mask strip from
 * EFFECT_ITEM_RES_ARRAY and sizes the camera view once layout is known. It then asks for camera
 * permission, then storage; launch copies the bundled mask assets to external storage, decoding
 * each .dat clip into numbered PNG frames with FFmpeg, and adds the TrackerFragment. A snap,
 * swipe, tap or download calls switchMask, which parses that mask's mask.json into Sticker objects
 * and feeds them to UlsFaceAR on a runnable repeating about 30 times a second on mHandler.
 * itemList has two blank items at each end, so mask index i sits at list position i + 2;
 * currMaskIndex, selectedItem and itemList must stay in step. A finished capture opens
 * FaceCameraSaveFragment, and the save and share buttons act on savePath.
 */
package com.elvalia.facearlib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.bugsnag.android.Bugsnag;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalia.ads.AdmobNativeAdvancedHelper;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.masktryon.OnSwipeListener;
import com.elvalia.facearlib.masktryon.OnTakePicListener;
import com.elvalia.facearlib.masktryon.TrackerFragment;
import com.elvalia.facearlib.renderer.UlsMaskTryOn;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mask.EffectAndFilterItemView;
import mask.EffectAndFilterSelectAdapter;
import mask.ImageUtility;
import mask.MaskHelper;
import mask.MaskOnlineFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceCameraActivity extends FragmentActivity implements OnSwipeListener, View.OnClickListener {

    /**
     * Version every mask.json must carry; on a mismatch switchMask deletes the copied file and
     * copies the bundled asset again before parsing.
     */
    private static final int JSON_VERSION = 3;

    /**
     * Asset folder that holds the bundled masks; its tree is mirrored under maskAndGlassesPath, so
     * the same relative path works for an asset and for its copy on disk.
     */
    public static final String ASSET_DIR = "masks_v3";
    /**
     * Slash-wrapped form of ASSET_DIR, put between maskAndGlassesPath and a mask label to build
     * mask.json and frame PNG paths.
     */
    public static final String MASKS_DIR = "/"+ASSET_DIR+"/";
    static final String TAG = "FaceCameraSaveFragment";
    Context mContext;
    AssetManager assetManager;
    /**
     * Static root on external storage for the copied mask tree; set in onCreate to the same value
     * as mBasePath and read by every copy and path-building method.
     */
    public static String maskAndGlassesPath;
    String mPhotoPath;
    Fragment fragment;
    RecyclerView recyclerView;
    EffectAndFilterSelectAdapter mEffectRecyclerAdapter;
    View exitScreen = null;
    ProgressDialog progress;
    CircleProgressView progressView;
    LinearLayout promptLayout;
    MaskHelper maskHelper;
    Button captureBtn;
    ImageButton recordButton;
    AdmobNativeAdvancedHelper admobNativeAdvancedHelper;
    InterstitialAd interstitial;
    /**
     * List position, not mask index, of the item last centred in the strip; it starts at 2, the
     * "none" entry, and moveToPosition compares against it to choose a scroll direction.
     */
    int selectedItem = 2;
    /**
     * Screen width in pixels, read from the display in onCreate; the strip items and the capture
     * button are each a fifth of it.
     */
    int width;
    FirebaseAnalytics mFirebaseAnalytics;
    private String mBasePath;
    String mVideoPath;
    /**
     * Main-thread handler that runs the recording poll below; onClick removes any pending poll
     * before posting a new one.
     */
    final Handler handler = new Handler();
    Runnable runnable;
    /**
     * Request codes that tell onRequestPermissionsResult which of the three single-permission
     * requests is answering.
     */
    private static final int REQUEST_MIC_PERMISSION = 0;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;
    SnapHelper snapHelperStart;

    /**
     * Writes nothing and skips the super call, so neither the activity nor its fragments store
     * instance state; fragment changes elsewhere go through commitAllowingStateLoss.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags for full screen are set before setContentView so the first layout already
        // fills the screen.
        hideTitle();

        setContentView(R.layout.activity_face_camera);
        Bugsnag.init(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The application context serves as context for item views, the smooth scroller, resource
        // lookups and the FileProvider URI.
        mContext = getApplicationContext();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(FaceCameraActivity.this);
        progress = new ProgressDialog(this);
        int i = 0;

        // One item view per array entry, in the same order, so itemList keeps the two blank items
        // at each end; isLoading stays false until an FFmpeg extraction for that label starts.
        for (i = 0; i < EFFECT_ITEM_RES_ARRAY.length; ++i) {
            EffectAndFilterItemView item = new EffectAndFilterItemView(mContext, width);
            item.resId = EFFECT_ITEM_RES_ARRAY[i].resId;
            item.setLabel(EFFECT_ITEM_RES_ARRAY[i].label);
            item.isLoading = false;
            itemList.add(item);
        }

        // Loads the FFmpeg binary once here so later runFFMPEG calls can execute; a device without
        // support only leaves the exception caught.
        final FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
        try {
            ffmpeg.loadBinary(null);
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
        }

        // Videos go to a subfolder of the base path, while photos and the copied mask tree sit
        // directly under it.
        mBasePath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory);
        mVideoPath = mBasePath + getString(R.string.folder) + "Videos" + File.separator;
        mPhotoPath = mBasePath;
        maskAndGlassesPath = mBasePath;

        findViewById(R.id.switch_camera).setOnClickListener(this);
        progressView = findViewById(R.id.progressview);
        // Polls once a second while recording. When the progress circle reaches 100, recording
        // stops through onClick_record; otherwise the runnable reposts itself until recording ends.
        runnable = new Runnable() {
            public void run() {
                if (bRecordingVideo && (int) progressView.getCurrentValue() >= 100) {
                    progressView.setValue(0);
                    onClick_record();
                } else if (bRecordingVideo) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        width = size.x;
        // Five items fill the strip, so the centred item is always two places after the first
        // visible one; the capture button takes the same size.
        int itemWidth = width / 5;
        captureBtn = findViewById(R.id.toggleCapture_button);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemWidth, Gravity.CENTER);
        captureBtn.setLayoutParams(params);

        recordButton = findViewById(R.id.toggleRecording_button);

        promptLayout = findViewById(R.id.activity_prompt_layout);
        // Layout manager whose smooth scroll is slower than the default: speed is milliseconds per
        // pixel, SPEED / densityDpi, e.g. 150 / 480 ≈ 0.31 ms per pixel at 480 dpi, so a 1000 px
        // scroll takes about 312 ms.
        LinearLayoutManager layoutManagerPattern = new LinearLayoutManager(this) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {
                    private static final float SPEED = 150f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return SPEED / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

            // Predictive item animations are turned off for this strip.
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

        layoutManagerPattern.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView = findViewById(R.id.recycler_styles);
        recyclerView.setLayoutManager(layoutManagerPattern);

        // The adapter gets the same itemList instance, so items added or removed later show after
        // notifyDataSetChanged without building a new adapter.
        mEffectRecyclerAdapter = new EffectAndFilterSelectAdapter(itemList, width / 5);
        // A tap only scrolls; the mask changes when the scroll settles and the snap helper calls
        // onSnap.
        mEffectRecyclerAdapter.setOnItemSelectedListener(new EffectAndFilterSelectAdapter.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final int itemPosition) {
                moveToPosition(itemPosition);
            }
        });


        // Must run after the adapter is built, because MaskHelper receives mEffectRecyclerAdapter
        // and itemList.
        maskHelperInit();
        recyclerView.setAdapter(mEffectRecyclerAdapter);

        // Snapping to START reports the first visible position p; with five items on screen the
        // centred one is p + 2, so it becomes selectedItem and p is the mask index, e.g. p = 3
        // centres list item 5 and loads mask 3.
        snapHelperStart = new GravitySnapHelper(Gravity.START, true, new GravitySnapHelper.SnapListener() {
            @Override
            public void onSnap(int position) {
                selectedItem = position + 2;
                currMaskIndex = position;
                try {
                    switchMask(currMaskIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        snapHelperStart.attachToRecyclerView(recyclerView);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final FrameLayout cameraContainer = findViewById(R.id.container);
        final ViewTreeObserver vto = cameraContainer.getViewTreeObserver();
        // Runs once, after the container is first measured, to size the camera view to the
        // camera's aspect ratio.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the layout change made below doesn't call
                // it again; the removal method name differs before API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    cameraContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    cameraContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int mSurfaceWidth = cameraContainer.getMeasuredWidth();
                int mSurfaceHeight = cameraContainer.getMeasuredHeight();
                int width, height;
                // The camera size is taken as landscape, so in portrait the ratio scales the
                // view's height from its width.
                float cam_aspect = (float) UlsRenderer.mCameraWidth / UlsRenderer.mCameraHeight;

                // Scales the view to cover the container: if the ratio were 4/3 and the container
                // 1080×1920, 1920 ≥ 1440, so height = 1920 and width = 1440, leaving offX = −180
                // and offY = 0.
                if (mSurfaceHeight < mSurfaceWidth * cam_aspect) {
                    width = mSurfaceWidth;
                    height = (int) (mSurfaceWidth * cam_aspect);
                    // Integer halving and doubling rounds the size down to an even number.
                    height = height / 2 * 2;
                } else {
                    height = mSurfaceHeight;
                    width = (int) (mSurfaceHeight / cam_aspect);
                    width = width / 2 * 2;
                }
                // Offsets are negative when the view overflows the container, so equal margins on
                // both sides keep it centred.
                offX = (mSurfaceWidth - width) / 2;
                offY = (mSurfaceHeight - height) / 2;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.setMargins(offX, offY, offX, offY);
                cameraContainer.setLayoutParams(params);

                // The fragment gets the offsets but is added to the container only in launch,
                // after both permissions are granted.
                mTrackerFragment = TrackerFragment.newInstance(getString(R.string.key), offX, offY);
                mTrackerFragment.setOnSwipeListener(FaceCameraActivity.this);
                mTrackerFragment.setIsFront(true);
                // Starts the chain camera → storage → launch; each later step runs only once the
                // previous permission is held.
                requestForCameraPermission();
            }
        });


        exitScreen = findViewById(R.id.layout_admob_native_exit);
        View exitButtonOk = findViewById(R.id.exit_screen_ok);
        exitButtonOk.setOnClickListener(this);
        View exitButtonCancel = findViewById(R.id.exit_screen_cancel);
        exitButtonCancel.setOnClickListener(this);

        // Ads are set up only when the app is neither purchased nor pro.
        if (!CommonLibrary.purchased && !CommonLibrary.isAppPro(this)) {
            if (getResources().getBoolean(R.bool.showInterstitialAds)) {
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(getString(R.string.interstital_ad_id));
                AdRequest req = new AdRequest.Builder().build();
                interstitial.loadAd(req);
            }
            admobNativeAdvancedHelper = new AdmobNativeAdvancedHelper(this,
                    R.string.admob_native_advanced_ad_id_face,
                    R.id.exit_nativeAdContainer,
                    R.layout.admob_native_ad_app_install_front,
                    R.layout.admob_native_ad_content_front,
                    false,
                    Color.BLACK);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries;
     * failures are not reported.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            if (fileOrDirectory.listFiles() != null)
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * On a denied earlier request the system asks for a rationale, which goes through a dialog
     * whose OK button sends the request; granted camera goes straight on to storage.
     */
    public void requestForCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showPermissionRationaleDialog(getString(R.string.prompt_permission_camera_storage), Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
            } else {
                requestForPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
            }
        }
        else{
            requestForStoragePermission();
        }
    }
    /**
     * Storage is the last gate: once it is held, launch copies assets and adds the camera
     * fragment.
     */
    public void requestForStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION);
        }
        else{
            launch();
        }
    }
    /**
     * Guards the switch into video mode; toggleRecordButton runs here only when the microphone is
     * already allowed, otherwise after the grant.
     */
    public void requestForMicPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            requestForPermission(Manifest.permission.RECORD_AUDIO, REQUEST_MIC_PERMISSION);
        } else {
            toggleRecordButton();
        }
    }


    /**
     * Removes an older "masks_new" tree in internal storage, starts the asset copy and the remote
     * mask-list download, and adds the tracker fragment.
     */
    private void launch() {
        String path = getFilesDir().getPath();
        path = path + File.separator + "masks_new";
        deleteRecursive(new File(path));


        assetManager = getAssets();
        // checkFiles copies on a background task, so it returns before any mask file exists.
        checkFiles();
        try {
            // Mask 0 is the "none" entry with an empty label, so switching to it needs no copied
            // file and can run before the copy ends.
            switchMask(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageUtility.StickerJSONDownloadListener listener = new ImageUtility.StickerJSONDownloadListener() {
            @Override
            public void onStickerJSONDownloaded(String path) {
            }

            @Override
            public void onStickerJSONDownloadFailed() {

            }
        };
        // Downloads the mask list into MASKS_DIR; both listener methods leave the result unused
        // here.
        ImageUtility.downloadJSON(this, MASK_LIST_URL ,MASKS_DIR, listener);

        // The isAdded check stops a second add of the same fragment; commitAllowingStateLoss lets
        // the add go through even after state was saved.
        if (mTrackerFragment != null && !mTrackerFragment.isAdded())
            getSupportFragmentManager().beginTransaction().add(R.id.container, mTrackerFragment).commitAllowingStateLoss();

    }

    private void requestForPermission(String permission, int permissionType) {
        ActivityCompat.requestPermissions(this,
                new String[]{permission}, permissionType);
    }

    private void showPermissionRationaleDialog(String message, final String permission,
                                               final int permissionRequestCode) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestForPermission(permission, permissionRequestCode);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MIC_PERMISSION: {

                // Each request asks for one permission, so exactly one result is expected; an
                // empty array, as from a cancelled request, counts as denied.
                boolean isGranted = grantResults.length == 1 && grantResults[grantResults.length - 1] ==
                        PackageManager.PERMISSION_GRANTED;

                if (isGranted) {
                    toggleRecordButton();
                } else {

                    // A denied microphone only warns, and the screen stays in photo mode.
                    new AlertDialog.Builder(this)
                            .setMessage( R.string.permission_warn_mic )
                            .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION: {
                boolean isGranted = grantResults.length == 1 && grantResults[grantResults.length - 1] ==
                        PackageManager.PERMISSION_GRANTED;

                if (isGranted) {
                    requestForStoragePermission();
                } else {
                    // Without the camera the screen cannot work, so the non-cancelable dialog
                    // closes the activity on OK; denied storage below does the same.
                    new AlertDialog.Builder(this)
                            .setMessage( R.string.permission_warn_camera )
                            .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION: {
                boolean isGranted = grantResults.length == 1 && grantResults[grantResults.length - 1] ==
                        PackageManager.PERMISSION_GRANTED;

                if (isGranted) {
                    launch();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage( R.string.permission_warn_storage )
                            .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Positions 0 and 1 are padding and are ignored. Scrolling two past the target leaves it in
     * the middle of five: from 2 to 6 the strip scrolls to 8, showing 4…8, and back from 8 to 4 it
     * scrolls to 2, showing 2…6.
     */
    private void moveToPosition(int itemPosition) {
        if (itemPosition >= 2) {
            if (itemPosition > selectedItem) {
                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, itemPosition + 2);
                selectedItem = itemPosition;
            } else {
                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, itemPosition - 2);
                selectedItem = itemPosition;
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending frame runnable from switchMask so it stops repeating once the activity
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void hideTitle() {
        try {
            // There may be no title view, in which case the lookup throws and the catch below
            // leaves the layout as it is.
            View decorView = ((View) findViewById(android.R.id.title).getParent());
            decorView.setVisibility(View.GONE);
        } catch (Exception e) {

        }
        // hide the top notification bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Reads line by line and adds "\n" after every line, the last one too, so line endings come
     * out as "\n"; closing the reader closes the stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads a whole text file; a missing file throws FileNotFoundException, which switchMask hands
     * to its callers.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Animation state of one sticker: one native Mat handle per frame, made in the constructor and
     * filled lazily on first display (matArrLoaded), plus a frame counter from 1 to frameMax.
     */
    private class Sticker {
        int frameMax;
        String frameName;
        /**
         * Indexed by maskFrameNumber − 1, since frame numbers and the PNG file names start at 1.
         */
        long matArr[];
        int size[];
        boolean matArrLoaded[];
        int pointIndex;
        int point_x;
        int point_y;
        float scale;
        boolean isRotationNeeded;
        boolean isLoop = true;
        /**
         * With isLoop false, the sticker is inserted only until its last frame has been shown
         * once.
         */
        boolean isPlayedOnce = false;
        boolean isContinous = false;
        int maskFrameNumber = 1;

        /**
         * Allocates all frameMax native Mats at once; each must later be freed through releaseMat.
         */
        Sticker(int frameMax, String frameName) {
            this.frameMax = frameMax;
            this.frameName = frameName;
            matArr = new long[frameMax];
            matArrLoaded = new boolean[frameMax];
            size = new int[2];
            for (int i = 0; i < matArr.length; i++) {
                matArr[i] = FaceARLibJNI.createMat();
            }
        }

        void releaseMat() {
            for (int i = 0; i < matArr.length; i++) {
                FaceARLibJNI.deleteMat(matArr[i]);
            }
        }
    }

    /**
     * Mask index, equal to the itemList position minus 2; 0 is the "none" entry.
     */
    int currMaskIndex = 0;
    List<Sticker> stickerList;
    List<Sticker> mouthStickerList;
    /**
     * Set from the mouth sticker's is_continous while it plays, and keeps the mouth animation
     * running after the mouth closes until its last frame.
     */
    boolean isContinous;

    /**
     * Switches to the mask at the given index (offset by the two leading
     * placeholder items of itemList).
     */
    public void switchMask(final int index) throws Exception {

        // The list position of the chosen mask, used for its label and captured by the frame
        // runnable.
        int indx = index + 2;
        isContinous = false;
        promptLayout.setVisibility(View.INVISIBLE);
        // Cancels the previous mask's frame runnable before its stickers are released below.
        mHandler.removeCallbacksAndMessages(null);
        // Frees every native Mat held by the previous mask's stickers.
        if (stickerList != null) {
            for (Sticker s : stickerList) {
                s.releaseMat();
            }
        }
        if (mouthStickerList != null) {
            for (Sticker s : mouthStickerList) {
                s.releaseMat();
            }
        }
        stickerList = mouthStickerList = null; // released once: a later switch must not free these mats again
        // An empty label belongs to padding or to the "none" entry, handled by the reset in the
        // else branch.
        if (!itemList.get(indx).getLabel().equals("")) {
            // Loading new JSON file
            String jsonPath = maskAndGlassesPath + MASKS_DIR+ itemList.get(indx).getLabel() + "/mask.json";
            String jsonString;
            JSONObject jObject;
            // Throws if the asset copy hasn't reached this mask yet; callers catch and print the
            // exception.
            jsonString = getStringFromFile(jsonPath);
            jObject = new JSONObject(jsonString);
            stickerList = new ArrayList<Sticker>();
            mouthStickerList = new ArrayList<Sticker>();
            // verify sticker version; an outdated file is replaced by the asset copy
            int jsonVersion = jObject.getInt("version");
            if (jsonVersion != JSON_VERSION) {
                File jsonFile = new File(jsonPath);
                jsonFile.delete();
                // copyFile skips any file that already exists, so the delete above is what lets
                // the asset copy replace the old one.
                copyFile(ASSET_DIR + "/" + itemList.get(indx).getLabel() + "/mask.json", getAssets());
                jsonString = getStringFromFile(jsonPath);
                jObject = new JSONObject(jsonString);
            }
            // Face stickers follow a tracked landmark given by point_index; position i in this
            // array becomes animation slot i.
            JSONArray stickers = jObject.getJSONArray("face_sticker");
            for (int i = 0; i < stickers.length(); i++) {
                JSONObject stickerJSON = stickers.getJSONObject(i);
                Sticker sticker = new Sticker(stickerJSON.getInt("frame_max"), stickerJSON.getString("frame_name"));
                sticker.frameMax = stickerJSON.getInt("frame_max");
                sticker.frameName = stickerJSON.getString("frame_name");
                sticker.pointIndex = stickerJSON.getInt("point_index");
                // The scale is stored as a JSON string and parsed here.
                sticker.scale = Float.parseFloat(stickerJSON.getString("scale"));
                sticker.isRotationNeeded = stickerJSON.getBoolean("is_rotation_needed");
                stickerList.add(sticker);
            }
            // Only the first scene sticker is read; isNull(0) is also true for an empty array,
            // which skips the block.
            JSONArray scenes = jObject.getJSONArray("scene_sticker");

            // The scene sticker is appended after the face stickers and is never rotated; is_loop
            // decides whether it plays once or repeats.
            if(!scenes.isNull(0)) {
                JSONObject stickerJSON = scenes.getJSONObject(0);
                Sticker scene = new Sticker(stickerJSON.getInt("frame_max"), stickerJSON.getString("frame_name"));
                scene.frameMax = stickerJSON.getInt("frame_max");
                scene.frameName = stickerJSON.getString("frame_name");
                scene.pointIndex = stickerJSON.getInt("point_index");
                scene.point_x = stickerJSON.getInt("point_x");
                scene.point_y = stickerJSON.getInt("point_y");
                scene.scale = Float.parseFloat(stickerJSON.getString("scale"));
                scene.isRotationNeeded = false;
                scene.isLoop = stickerJSON.getBoolean("is_loop");
                stickerList.add(scene);
            }
            JSONArray mouthSticker = jObject.getJSONArray("mouth_sticker");
            // A mouth sticker goes in its own list and uses slot stickerList.size(), one past all
            // face and scene stickers.
            if(!mouthSticker.isNull(0)) {
                JSONObject stickerJSON = mouthSticker.getJSONObject(0);
                Sticker scene = new Sticker(stickerJSON.getInt("frame_max"), stickerJSON.getString("frame_name"));
                scene.frameMax = stickerJSON.getInt("frame_max");
                scene.frameName = stickerJSON.getString("frame_name");
                scene.pointIndex = stickerJSON.getInt("point_index");
                scene.point_x = stickerJSON.getInt("point_x");
                scene.point_y = stickerJSON.getInt("point_y");
                scene.scale = Float.parseFloat(stickerJSON.getString("scale"));
                scene.isRotationNeeded = stickerJSON.getBoolean("is_rotation_needed");
                scene.isContinous = stickerJSON.getBoolean("is_continous");
                mouthStickerList.add(scene);
                // Shows the prompt for four seconds on a worker thread; both visibility changes
                // are posted to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promptLayout.setVisibility(View.VISIBLE);
                                    promptLayout.bringToFront();
                                }
                            });
                            Thread.sleep(4000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promptLayout.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            // Mask-wide settings: eye bulge amount, whether a mouth sticker reacts to an open
            // mouth, single-mask versus animated mode, and one slot to clear each frame.
            final float eyeBulgeScale = Float.parseFloat(jObject.getString("eye_bulge"));
            jObject.getString("scene_name");
            boolean isMouthOpen = jObject.getBoolean("is_mouth_open");
            boolean isAnim = !jObject.getBoolean("is_single_mask");
            boolean isCleanAnimNeeded = jObject.getBoolean("is_clean_anim_needed");
            int cleanAnimIndex = jObject.getInt("clean_anim_index");
            String toneCurve = jObject.getString("tone_curve");

            InputStream tcis = null;
            // The tone curve names a raw resource looked up by name; getIdentifier gives 0 for an
            // unknown name, and openRawResource then throws Resources.NotFoundException.
            tcis = getResources().openRawResource(getResources().getIdentifier(toneCurve,
                    "raw", getPackageName()));

            UlsFaceAR.adjustToneCurve(tcis);
            // One tick per animation frame: set eye size, show the current frame of each sticker,
            // advance it, handle the mouth sticker, clear the chosen slot, and post itself again.
            Runnable switchMaskFrameRunnable = new Runnable() {
                @Override
                public void run() {
                    UlsFaceAR.adjustEyeSize(eyeBulgeScale);

                    for (int i = 0; i < stickerList.size(); i++) {

                        Sticker s = stickerList.get(i);
                        String maskPath = maskAndGlassesPath +MASKS_DIR
                                + itemList.get(indx).getLabel() + "/" + s.frameName + Integer.toString(s.maskFrameNumber) + ".png";

                        // Animated masks place each frame as an animation object; a single mask
                        // instead hands the frame PNG path to the tracker fragment.
                        if (isAnim)
                        {
                                // A frame PNG is decoded into its Mat only the first time it is
                                // shown; later passes reuse the loaded Mat.
                                if (!s.matArrLoaded[s.maskFrameNumber - 1]) {
                                    s.matArrLoaded[s.maskFrameNumber - 1] = FaceARLibJNI.initMat(maskPath, s.matArr[s.maskFrameNumber - 1], s.size);
                                }
                                if (s.isLoop || !s.isPlayedOnce) {
                                // A point index of −1 means the sticker sits at the fixed point_x,
                                // point_y instead of following a landmark.
                                if (s.pointIndex != -1)
                                    UlsFaceAR.insertAnimationObjectAtIndex(i, maskPath, s.matArr[s.maskFrameNumber - 1], s.size, s.pointIndex, s.isRotationNeeded, s.scale);
                                else {

                                    UlsFaceAR.insertAnimationObjectAtIndex(i, maskPath, s.matArr[s.maskFrameNumber - 1], s.size, s.point_x, s.point_y, s.isRotationNeeded, s.scale);
                                }
                            }

                        } else {
                                mTrackerFragment.switchMask(maskPath);
                        }
                        // Counts 1, 2, …, frameMax and wraps to 1, marking the first full pass:
                        // with frameMax = 3 the frames run 1, 2, 3, 1, 2, 3.
                        if (s.maskFrameNumber < s.frameMax) {
                            s.maskFrameNumber++;
                        } else {
                            s.isPlayedOnce = true;
                            s.maskFrameNumber = 1;
                        }
                    }
                    // The mouth sticker plays while a tracked mouth is open, or keeps playing
                    // while isContinous is set.
                    if ((isMouthOpen && mouthStickerList != null && mouthStickerList.size() > 0 && isOpenMouth())||isContinous) {
                        Sticker s = mouthStickerList.get(0);
                        isContinous = s.isContinous;
                        String maskPath = maskAndGlassesPath + MASKS_DIR
                                + itemList.get(indx).getLabel() + "/" + s.frameName + Integer.toString(s.maskFrameNumber) + ".png";

                            if (!s.matArrLoaded[s.maskFrameNumber - 1]) {
                                s.matArrLoaded[s.maskFrameNumber - 1] = FaceARLibJNI.initMat(maskPath, s.matArr[s.maskFrameNumber - 1], s.size);
                            }
                            if (s.isLoop) {

                                if (s.pointIndex != -1)
                                    UlsFaceAR.insertAnimationObjectAtIndex(stickerList.size(), maskPath, s.matArr[s.maskFrameNumber - 1], s.size, s.pointIndex, s.isRotationNeeded, s.scale);
                                else {

                                    UlsFaceAR.insertAnimationObjectAtIndex(stickerList.size(), maskPath, s.matArr[s.maskFrameNumber - 1], s.size, s.point_x, s.point_y, s.isRotationNeeded, s.scale);
                                }
                            }
                        // Unlike face stickers, the mouth counter doesn't wrap: with frameMax = 10
                        // it stops at frame 10 while the mouth stays open, and reaching it clears
                        // isContinous.
                        if (s.maskFrameNumber < s.frameMax) {
                            s.maskFrameNumber++;
                        } else {
                            isContinous = false;
                        }
                    } else {
                        // Once the mouth closes, the sticker resets to frame 1 and its slot is
                        // cleared, so the next opening starts from the beginning.
                        if (isMouthOpen && mouthStickerList != null && mouthStickerList.size() > 0) {
                            mouthStickerList.get(0).maskFrameNumber = 1;
                            UlsFaceAR.cleanAnimationObjectAtIndex(stickerList.size());

                        }
                    }
                    if (isCleanAnimNeeded)
                        UlsFaceAR.cleanAnimationObjectAtIndex(cleanAnimIndex);
                    // 1000 / 30 in integer math is 33 ms, about 30 frames a second.
                    mHandler.postDelayed(this, 1000 / 30);
                }
            };
            // The previous mask and all its animation objects are cleared before the first tick of
            // the new mask.
            UlsFaceAR.setMask(null);
            UlsFaceAR.cleanAllAnimationObjects();

            mHandler.post(switchMaskFrameRunnable);

        } else {
            // The "none" entry resets to the default tone curve, no eye bulge, no animation
            // objects and no mask.
            InputStream tcis = null;
            tcis = getResources().openRawResource(getResources().getIdentifier("default_curve",
                    "raw", getPackageName()));
            UlsFaceAR.adjustToneCurve(tcis);
            UlsFaceAR.adjustEyeSize(0f);
            UlsFaceAR.cleanAllAnimationObjects();
            UlsFaceAR.setMask(null);

        }
    }

    /**
     * True as soon as any tracked face shows an open mouth; a tracker with no shape or a
     * non-positive scale is skipped.
     */
    public boolean isOpenMouth() {
        boolean isOpen = false;
        for (int k = 0; k < TrackerFragment.mMaxTrackers; k++) {
            if (mShape == null) {
                mShape = new float[5][];
            }
            mShape[k] = UlsRenderer.mULSTracker.getShape(k);
            mScale = UlsRenderer.mULSTracker.getScaleInImage(k);

            if ((mShape[k] != null) && (mScale > 0)) {
                // The division sits inside the square root, so the test is d² > 16 × 0.9 × scale,
                // where d is the distance between points (120,121) and (130,131): at scale 10, d
                // must pass 12.
                double distance = java.lang.Math.sqrt(((mShape[k][120] - mShape[k][130]) * (mShape[k][120] - mShape[k][130])
                        + (mShape[k][121] - mShape[k][131]) * (mShape[k][121] - mShape[k][131])) / (0.9 * mScale));
                if (distance > 4) {
                    isOpen = true;
                    break;
                }
            }
        }
        return isOpen;
    }

    /**
     * Makes the root folder, then starts the copy on a background task and returns at once.
     */
    private void checkFiles() {
        File clipartdir = new File(maskAndGlassesPath);
        if (!clipartdir.exists())
            clipartdir.mkdirs();
        CopyMaskTask task = new CopyMaskTask();
        task.execute();

    }

    private class CopyMaskTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            copyFileOrDir(ASSET_DIR);
            return null;
        }
    }

    private void copyFileOrDir(String path) {
        try {
            String[] assets = assetManager.list(path);
            // AssetManager.list gives an empty array for a file, so that path is copied as a
            // single file.
            if (assets.length == 0) {
                copyFile(path, assetManager);
            } else {
                String fullPath = maskAndGlassesPath + path;
                File dir = new File(fullPath);
                // A directory made here also gets an empty .nomedia file, so media scanners leave
                // the mask PNGs out of the gallery; mkdir works because recursion has already made
                // the parent.
                if (!dir.exists()) {
                    dir.mkdir();
                    File tmp = new File(fullPath + File.separator + ".nomedia");
                    tmp.createNewFile();
                }
                for (String item : assets) {
                    // Images, JSON and .nomedia files are copied as they are, .dat clips are
                    // copied and decoded into frames, and any other entry is treated as a
                    // subfolder.
                    if (item.endsWith(".json") || item.endsWith(".png") || item.endsWith(".nomedia")) {
                        copyFile(path+"/"+item, assetManager);
                    } else if (item.endsWith(".dat")) {
                        copyAndExtractVideo(path + "/" + item, fullPath, assetManager);
                    } else copyFileOrDir(path + "/" + item);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    /**
     * Copies one asset to the same relative path under maskAndGlassesPath in 1 KB chunks; a file
     * already on disk is left untouched.
     */
    private void copyFile(String filename, AssetManager assetManager) {
        try {
            File file = new File(maskAndGlassesPath + filename);
            if (!file.exists()) {
                InputStream in = assetManager.open(filename);
                String newFileName = maskAndGlassesPath + "/" + filename;
                OutputStream out = new FileOutputStream(newFileName);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    private void copyAndExtractVideo(String filename, String fullPath, AssetManager assetManager) {
        File file = new File(maskAndGlassesPath + filename);
        String[] tmp = filename.split("/");
        // Strips the four-character extension: for "masks_v3/cat/anim.dat", baseName is "anim" and
        // tmp[1], "cat", is the label of the mask that owns it.
        String baseName = tmp[tmp.length - 1].substring(0, tmp[tmp.length - 1].length() - 4);
        // A new clip is copied first and then decoded below.
        if (!file.exists()) {
            try {
                InputStream in = assetManager.open(filename);
                String newFileName = maskAndGlassesPath + filename;
                OutputStream out = new FileOutputStream(newFileName);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File dir = new File(fullPath);
            if (dir != null) {
                // frames already extracted: only clear the loading state
                for (File f : dir.listFiles()) {
                    // Any PNG whose name holds the clip's base name counts as already decoded
                    // frames, so the item is marked ready without running FFmpeg.
                    if (f.getName().contains(baseName) && f.getName().contains("png")) {
                        for (EffectAndFilterItemView view : itemList) {
                            if (view.getLabel() != null && view.getLabel().equals(tmp[1])) {
                                view.isLoading = false;
                                handlerAdapter.post(refreshAdapter);
                                return;
                            }
                        }
                    }
                }
            } else {
                for (EffectAndFilterItemView view : itemList) {
                    if (view.getLabel() != null && view.getLabel().equals(tmp[1])) {
                        view.isLoading = false;
                        handlerAdapter.post(refreshAdapter);
                        return;
                    }
                }
            }

        }
        // Reached after a fresh copy, or when the clip exists but no decoded frame matches; "%d"
        // makes FFmpeg write anim1.png, anim2.png and so on, matching frame numbers that start at
        // 1.
        runFFMPEG(file.getAbsolutePath(), fullPath + "/" + baseName + "%d.png", tmp[1]);
    }

    /**
     * Decodes a clip into frame PNGs; the matching strip item shows as loading from start until
     * success, and the refresh is posted to the main thread because this may run on the copy
     * task's thread.
     */
    private void runFFMPEG(String videoPath, String imagePath, final String label) {
        final FFmpeg ffmpeg = FFmpeg.getInstance(FaceCameraActivity.this);
        try {
            // Reads the input as VP9 at 30 frames a second and writes one numbered image per
            // frame.
            String[] cmd = {"-r", "30", "-c:v", "libvpx-vp9", "-i", videoPath, imagePath};
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    for (EffectAndFilterItemView view : itemList) {
                        if (view.getLabel().equals(label)) {
                            view.isLoading = true;
                            handlerAdapter.post(refreshAdapter);
                            break;
                        }
                    }
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onFailure(String message) {

                }

                @Override
                public void onSuccess(String message) {

                    for (EffectAndFilterItemView view : itemList) {
                        if (view.getLabel().equals(label)) {
                            view.isLoading = false;
                            handlerAdapter.post(refreshAdapter);
                            break;
                        }
                    }

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // FFmpeg runs one command at a time: this extraction is tried again until the running
            // one has ended.
            handlerAdapter.postDelayed(new Runnable() {
                public void run() {
                    runFFMPEG(videoPath, imagePath, label);
                }
            }, 1000);
        }
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onSwipeRight() {
        // Swiping right goes to the previous mask and wraps from 0 to the last; real masks number
        // itemList.size() − 4, so 31 entries give indices 0 to 26.
        if (currMaskIndex == 0) {
            currMaskIndex = itemList.size() - 5;
        } else currMaskIndex--;
        try {
            switchMask(currMaskIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        moveToPosition(currMaskIndex + 2);
    }

    @Override
    public void onSwipeLeft() {
        currMaskIndex++;
        // Swiping left goes to the next mask, wrapping with a modulo: 26 + 1 = 27, and 27 % 27 =
        // 0.
        currMaskIndex = currMaskIndex % (itemList.size() - 4);
        try {
            switchMask(currMaskIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        moveToPosition(currMaskIndex + 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both callbacks only log; onPause removes them again.
        UlsFaceAR.setCameraCallback(new UlsFaceAR.CameraCallback() {
            @Override
            public void onCameraOpen() {
                Log.d(getClass().getName(), "onCameraOpen");
            }

            @Override
            public void onCameraClose() {
                Log.d(getClass().getName(), "onCameraClose");
            }
        });

        UlsFaceAR.setFaceDetectionCallback(new UlsFaceAR.FaceDetectionCallback() {
            @Override
            public void onNewlyFaceDeteced() {
                Log.d(getClass().getName(), "onNewlyFaceDeteced");
            }

            @Override
            public void onFaceLost() {
                Log.d(getClass().getName(), "onFaceLost");
            }
        });


        // Face-shaping values go back to their defaults on every resume.
        mEyeProgress = 50;
        mFaceProgress = 50;
        mNoseProgress = 50;
        mChinProgress = 50;
        mMouthProgress = 50;
        mSmoothProgress = 0;


        try {
            // Every resume goes back to the "none" mask at list position 2 and drops the earlier
            // choice.
            currMaskIndex = 0;
            switchMask(currMaskIndex);
            moveToPosition(currMaskIndex + 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording state and clears the progress circle and the
        // recording watermark.
        progressView.stopSpinning();
        progressView.setValue(0);
        bRecordingVideo = false;
        UlsFaceAR.cleanWatermarkWhileRecording();
        UlsFaceAR.setCameraCallback(null);
        UlsFaceAR.setFaceDetectionCallback(null);
    }

    Handler pdCanceller = new Handler();
    /**
     * Scheduled by openFragment: closes the "please wait" dialog shown after recording and opens
     * the save screen for the video at savePath.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progress.cancel();
            try {
                openFragmentInner(savePath, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.switch_camera) {
            mTrackerFragment.reverseCamera();
        } else if (viewId == R.id.toggleRecording_button) {
            // The recording toggle switches between photo and video mode, gated on microphone
            // permission.
            requestForMicPermission();
        } else if (viewId == R.id.toggleCapture_button || viewId == R.id.progressview) {
            if (isCapturing) {
                onClick_takePic();
            } else {
                // Starting a recording: the poll begins after 10 ms and then repeats each second,
                // while the circle animates from 0 to 101 over 15 s; it passes 100 near the end,
                // so recording stops at about 15 s.
                if (!bRecordingVideo) {
                    handler.removeCallbacks(runnable); // a poll left from the last recording
                    handler.postDelayed(runnable, 10);
                    progressView.setValueAnimated(0, 101, 15000);
                } else {
                    // Stopping by hand resets the circle before onClick_record stops the
                    // recording.
                    progressView.setValue(0);
                }
                onClick_record();
            }
        } else if (viewId == R.id.mask_fragment) {
            if (maskHelper == null) {
                maskHelperInit();
            }
            maskHelper.patternDownloadClicker(this);

        } else if (viewId == R.id.fragment_save_retake) {
            onBackPressed();
        } else if (viewId == R.id.fragment_save_save) {
            // The capture is already on disk at savePath; the media scan only makes it appear in
            // the gallery.
            Toast msg = Toast.makeText(this, "Image saved in gallery!", Toast.LENGTH_LONG);
            msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
            new MyMediaScannerConnectionClient(mContext, new File(savePath), null);
            msg.show();
            new MyMediaScannerConnectionClient(mContext, new File(savePath), null);
        } else if (viewId == R.id.fragment_save_share) {
            // Shares savePath as JPEG in photo mode and MP4 in video mode, and nothing is sent
            // when savePath is empty.
            Intent messageIntent = new Intent(Intent.ACTION_SEND);
            messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            if (isCapturing) {
                messageIntent.setType("image/jpeg");
            } else {
                messageIntent.setType("video/mp4");
            }
            if (savePath != null && !savePath.equals("")) {
                File downloadedPic = new File(savePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri imageUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", downloadedPic);
                    messageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                } else {
                    messageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(downloadedPic));
                }
                startActivity(messageIntent);

            }
            new MyMediaScannerConnectionClient(mContext, new File(savePath), null);
        } else if (viewId == R.id.exit_screen_cancel) {
            exitScreen.setVisibility(View.INVISIBLE);

        } else if (viewId == R.id.exit_screen_ok) {
            finish();

        }
    }

    /**
     * Connects to the media scanner when built, scans the one file once connected, and disconnects
     * when the scan completes; a null MIME type lets the scanner judge it from the extension.
     */
    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        private String mMimetype;

        public MyMediaScannerConnectionClient(Context ctx, File file, String mimetype) {
            mFilename = file.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();

        }

        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, mMimetype);
        }

        public void onScanCompleted(String path, Uri uri) {
            mConn.disconnect();
        }
    }

    /**
     * True from the start of a recording until it stops; isCapturing is true in photo mode and
     * false in video mode.
     */
    boolean bRecordingVideo = false;
    boolean isCapturing = true;

    private void toggleRecordButton() {
        // Mode changes only while not recording; photo mode shows the shutter and hides the
        // progress circle, video mode shows both, and the toggle's icon shows the other mode.
        if (!bRecordingVideo) {
            if (isCapturing) {
                captureBtn.setBackgroundDrawable(getResources().
                        getDrawable(R.drawable.record_button));
                progressView.setVisibility(View.VISIBLE);
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_24dp));
                isCapturing = false;
            } else {
                captureBtn.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                captureBtn.setBackgroundDrawable(getResources().
                        getDrawable(R.drawable.shutter_button));
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_videocam_white_24dp));
                isCapturing = true;
            }
        }
    }

    void maskHelperInit() {

        maskHelper = new MaskHelper(this, new MaskHelper.MaskListener() {
            @Override
            public void maskDownloaded(EffectAndFilterItemView item) {

                // Handles a finished download in one of three cases, chosen by whether the label
                // is already in itemList and whether the online mask list is showing; when that
                // fragment isn't found by its tag, no case applies.
                MaskOnlineFragment maskOnlineFragment = (MaskOnlineFragment) getSupportFragmentManager().findFragmentByTag(MaskOnlineFragment.FRAGMENT_TAG);

                List<String> maskStr = new ArrayList<String>();
                for (EffectAndFilterItemView e : itemList) {
                    maskStr.add(e.getLabel());
                }
                // Known label with the online list showing: the list closes, the mask's clips are
                // decoded, and the strip centres on it and switches to it.
                if (maskStr.contains(item.getLabel()) && maskOnlineFragment != null && maskOnlineFragment.isVisible()) {
                    MaskHelper.onBackPressed(FaceCameraActivity.this);
                    // The mask is centred where it sits in itemList; its mask index is two less.
                    int position = maskStr.indexOf(item.getLabel());
                    currMaskIndex = position - 2;
                    File file = new File(item.path);
                    File[] files = file.listFiles();
                    // Each .dat clip is decoded into frames beside it: "/x/cat/anim.dat" gives
                    // "/x/cat/anim%d.png".
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getAbsolutePath().endsWith(".dat")) {
                            String tmp = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 4);
                            runFFMPEG(files[i].getAbsolutePath(), tmp + "%d.png", item.getLabel());
                        }
                    }
                    moveToPosition(position);
                    try {
                        switchMask(currMaskIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (!maskStr.contains(item.getLabel()) && maskOnlineFragment != null && !maskOnlineFragment.isVisible()) {
                    // New label while the online list is hidden: the item goes in at position 8,
                    // which is mask index 6, and becomes the shown mask.
                    selectedItem--;
                    File file = new File(item.path);
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getAbsolutePath().endsWith(".dat")) {
                            String tmp = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 4);
                            runFFMPEG(files[i].getAbsolutePath(), tmp + "%d.png", item.getLabel());
                        }
                    }
                    itemList.add(8, item);
                    currMaskIndex = 6;
                    moveToPosition(8);

                    try {
                        switchMask(6);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!maskStr.contains(item.getLabel()) && maskOnlineFragment != null && maskOnlineFragment.isVisible()) {
                    // New label with the online list still showing: the mask is decoded and added
                    // at position 8 but not shown yet.
                    File file = new File(item.path);
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getAbsolutePath().endsWith(".dat")) {
                            String tmp = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 4);
                            runFFMPEG(files[i].getAbsolutePath(), tmp + "%d.png", item.getLabel());
                        }
                    }
                    itemList.add(8, item);
                }
            }

            @Override
            public void maskDeleted(EffectAndFilterItemView item) {
                selectedItem--;
                // Removal goes through itemList.remove(Object), so it matches by
                // EffectAndFilterItemView's equals on an item rebuilt with the same label and
                // path; afterwards the "none" mask at position 2 is shown.
                EffectAndFilterItemView i = new EffectAndFilterItemView(mContext, width);
                i.setLabel(item.getLabel());
                i.path = item.path;
                itemList.remove(i);
                currMaskIndex = 0;
                moveToPosition(2);

                try {
                    switchMask(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mEffectRecyclerAdapter, itemList, width);
    }
    /**
     * One shape array per tracker, filled by isOpenMouth; mScale holds the last scale it read.
     */
    float[][] mShape = null;
    private TrackerFragment mTrackerFragment;
    float mScale;
    /**
     * Shared with the adapter and MaskHelper; order is two blank items, "none", the masks, two
     * blank items, and downloads go in at position 8.
     */
    private ArrayList<EffectAndFilterItemView> itemList = new ArrayList<EffectAndFilterItemView>();
    private class EffectItem {
        int resId;
        String label;

        EffectItem(final int resId, final String label) {
            this.resId = resId;
            this.label = label;
        }
    }

    /**
     * 31 entries: positions 0, 1, 29 and 30 are blank padding, 2 is "none", and each other label
     * names the mask's folder under MASKS_DIR.
     */
    public final EffectItem[] EFFECT_ITEM_RES_ARRAY = {
            new EffectItem(R.drawable.empty, ""),
            new EffectItem(R.drawable.empty, ""),
            new EffectItem(R.drawable.none, ""),
            new EffectItem(R.drawable.dog, "dog"),
            new EffectItem(R.drawable.polkadog, "polkadog"),
            new EffectItem(R.drawable.icecream, "aicecream"),
            new EffectItem(R.drawable.mermaid, "amermaid"),
            new EffectItem(R.drawable.angel, "angel"),
            new EffectItem(R.drawable.blinking_stars, "blinking_stars"),
            new EffectItem(R.drawable.butterfly, "butterfly"),
            new EffectItem(R.drawable.cat, "cat"),
            new EffectItem(R.drawable.dalmatian, "dalmatian"),
            new EffectItem(R.drawable.deer, "deer"),
            new EffectItem(R.drawable.flamengo, "flamengo"),
            new EffectItem(R.drawable.floral_mouse, "floral_mouse"),
            new EffectItem(R.drawable.flower, "flower"),
            new EffectItem(R.drawable.flower_cat, "flower_cat"),
            new EffectItem(R.drawable.flower_deer, "flower_deer"),
            new EffectItem(R.drawable.flower_glass, "flower_glass"),
            new EffectItem(R.drawable.fox, "fox"),
            new EffectItem(R.drawable.glitter_cat, "glitter_cat"),
            new EffectItem(R.drawable.glitter_deer, "glitter_deer"),
            new EffectItem(R.drawable.glitter_mouse, "glitter_mouse"),
            new EffectItem(R.drawable.mice, "mice"),
            new EffectItem(R.drawable.rabbit, "rabbit"),
            new EffectItem(R.drawable.rainbow_bunny, "rainbow_bunny"),
            new EffectItem(R.drawable.rainbow_ribbon, "rainbow_ribbon"),
            new EffectItem(R.drawable.rose, "rose"),
            new EffectItem(R.drawable.yellow_glitter, "yellow_glitter"),
            new EffectItem(R.drawable.empty, ""),
            new EffectItem(R.drawable.empty, "")};

    public static void stopCamera() {
        UlsMaskTryOn.stopCameraThread();
    }

    private void onClick_record() {
        // A recording gets its timestamped file name only when savePath is empty, and
        // onBackPressed empties it, so each new recording gets a new file.
        if (savePath.equals(""))
            savePath = mVideoPath + new Date().getTime() + ".mp4";
        if (!bRecordingVideo) {
            bRecordingVideo = true;
            // Stopping passes true and shows a non-cancelable wait dialog, which progressRunnable
            // later closes.
            recordVideo(true, savePath);
        } else {
            bRecordingVideo = false;
            recordVideo(false, savePath);
            progress.setMessage(getString(R.string.pleaseWait));
            progress.setCancelable(false);
            progress.show();
        }
    }

    /**
     * Posts and cancels the frame runnable from switchMask; StaticHandler holds the activity only
     * through a weak reference.
     */
    public final StaticHandler mHandler = new StaticHandler(this);

    public void recordVideo(final boolean bOn, final String filePath) {
        if (mTrackerFragment == null)
            mTrackerFragment = TrackerFragment.newInstance(getString(R.string.key), offX, offY);
        if (bOn) {
            mTrackerFragment.startVideo(filePath);
            try {
                if (mFirebaseAnalytics == null) {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(FaceCameraActivity.this);
                }
                if (currMaskIndex >= 0) {
                    Bundle bundle = new Bundle();
                    // Logs the mask label at list position currMaskIndex + 2; the catch makes any
                    // analytics failure leave recording untouched.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemList.get(currMaskIndex + 2).getLabel());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + (currMaskIndex + 2));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "record");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "record_2");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            } catch (Exception ex) {

            }
        } else {
            // Stopping from the capture button passes true; stopping from the back key passes
            // false.
            mTrackerFragment.stopVideo(true);
        }
    }

    /**
     * Margins of the camera view from the layout listener, passed to every TrackerFragment built
     * here.
     */
    int offX, offY;

    private static class StaticHandler extends Handler {

        private final WeakReference<FaceCameraActivity> mActivity;

        StaticHandler(FaceCameraActivity activity) {
            mActivity = new WeakReference<FaceCameraActivity>(activity);
        }


    }

    private void onClick_takePic() {
        // Each photo gets a new timestamped PNG path, so share and save act on the latest capture.
        savePath = mPhotoPath + new Date().getTime() + ".png";
        if (mTrackerFragment == null)
            mTrackerFragment = TrackerFragment.newInstance(getString(R.string.key), offX, offY);

        mTrackerFragment.takePic(savePath, new OnTakePicListener() {
            @Override
            public void onTakePicSuccess() {
                try {
                    // Waits half a second on the callback's thread before opening the save screen
                    // as a photo.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                openFragmentInner(savePath, true);
            }

            @Override
            public void onTakePicFail() {
                AlertDialog.Builder altDlgBld = new AlertDialog.Builder(FaceCameraActivity.this);
                altDlgBld.setMessage(R.string.fail_take_picture);
                altDlgBld.setIcon(android.R.drawable.ic_dialog_info);
                altDlgBld.setTitle(android.R.string.dialog_alert_title);
                altDlgBld.setCancelable(true);
                altDlgBld.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                altDlgBld.show();
            }
        });
        try {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(FaceCameraActivity.this);
            }
            if (currMaskIndex >= 0) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemList.get(currMaskIndex + 2).getLabel());
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + (currMaskIndex + 2));
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "capture");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "capture_2");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Holds the same value as MASKS_DIR and is used to build the mask-list URL.
     */
    public static final String folderName= "/masks_v3/";
    // The server's base is the setting "mask.server" (a system property); the maker's host is the default.
    static final String MASK_LIST_URL =System.getProperty("mask.server", "https://assets.example/face_mask")+folderName+"list.txt";
    public void openFragment() {
        // The save screen for a recording opens only after this delay, 3 s or 6 s before Lollipop,
        // through progressRunnable.
        int timeout = 3000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            timeout = 6000;
        }
        pdCanceller.postDelayed(progressRunnable, timeout);
    }

    int adCount = 0;

    public void openFragmentInner(String savePath, boolean isPhoto) {

        FragmentManager fm = getSupportFragmentManager();
        // Adds the save screen on top of the camera under the tag "save"; the field keeps it so
        // onBackPressed can remove it.
        fragment = new FaceCameraSaveFragment();
        Bundle args = new Bundle();
        args.putString("path", savePath);
        args.putBoolean("isPhoto", isPhoto);
        // The fragment receives the count of save screens opened before it, which then goes up by
        // one: the first gets 0.
        args.putInt("adCount", adCount);
        fragment.setArguments(args);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.save_fragment_container, fragment, "save");
        ft.commitAllowingStateLoss();
        adCount++;
    }

    /**
     * Path of the latest photo or recording; an empty string means none is chosen yet.
     */
    public String savePath = "";

    private void saveARGBImageToFile(ByteBuffer frameBuf, int frameWidth, int frameHeight) {
        String path = mBasePath + "CameraFrame_" + new Date().getTime() + ".jpg";
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(path)));
            // The buffer must hold width × height × 4 bytes, e.g. 3,686,400 for 720×1280;
            // rewinding first makes the copy start at byte 0.
            Bitmap bmp = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            frameBuf.rewind();
            bmp.copyPixelsFromBuffer(frameBuf);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bmp.recycle();
        } catch (Exception e) {

        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private void saveNV21ImageToFile(ByteBuffer frameBuf, int frameWidth, int frameHeight) {
        if (frameBuf != null) {
            byte[] data;
            // Copies the whole buffer; NV21 needs width × height × 3 / 2 bytes, e.g. 460,800 for
            // 640×480, and a null buffer writes nothing.
            data = new byte[frameBuf.capacity()];
            frameBuf.rewind();
            frameBuf.get(data, 0, data.length);

            String path = mBasePath + "Image_" + new Date().getTime() + ".jpg";
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            YuvImage yuvImg = new YuvImage(data, ImageFormat.NV21, frameWidth, frameHeight, null);
            yuvImg.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 90, bos);
            try {
                bos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Created on the main thread, so refreshAdapter posts from FFmpeg callbacks or the copy task
     * run there.
     */
    Handler handlerAdapter = new Handler();

    final Runnable refreshAdapter = new Runnable() {
        public void run() {
            mEffectRecyclerAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onBackPressed() {
        // Clears savePath first, so the next capture or recording chooses a new file.
        savePath = "";
        // Back is handled in order: MaskHelper's screens, then the save screen, then a running
        // recording, and only then the exit screen.
        if (MaskHelper.onBackPressed(this)) {
            return;
        }
        if (fragment != null && fragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        } else {
            // Back during a recording stops it with false and shows no wait dialog.
            if (bRecordingVideo) {
                progressView.setValue(0);
                bRecordingVideo = false;
                mTrackerFragment.stopVideo(false);
            } else {
                if (exitScreen == null) {
                    exitScreen = findViewById(R.id.layout_admob_native_exit);
                }
                exitScreen.setVisibility(View.VISIBLE);
                exitScreen.bringToFront();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    boolean surfaceviewVisible = true;

    /**
     * Face-shaping defaults, also restored in onResume: 50 for each feature and 0 for smoothing.
     */
    int mEyeProgress = 50;
    int mNoseProgress = 50;
    int mMouthProgress = 50;
    int mChinProgress = 50;
    int mFaceProgress = 50;
    int mSmoothProgress = 0;

}
