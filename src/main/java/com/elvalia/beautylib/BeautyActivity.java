package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.masktryon.TrackerFragmentImage;
import com.elvalia.facearlib.renderer.UlsMaskTryOnImage;
import com.elvalia.lyrebirdlibrary.MyRecyclerViewAdapter;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;

public class BeautyActivity extends AppCompatActivity {

    Context context = BeautyActivity.this;
    Handler handler;

    public static final int INDEX_PANEL = 0;
    public static final int INDEX_EDIT = 1;
    public static final int INDEX_AUTO_FILTER = 2;
    public static final int INDEX_INVISIBLE_VIEW = 3;
    public static final int INDEX_COLOR = 4;

    int measuredWidth = 0;
    int measuredHeight = 0;

    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH, NOSE, MOUTH
    }

    /**
     * beautyModePrev is read on a LANDMARK release to decide whether the eye colour must be
     * redone.
     */
    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    BEAUTY_MODE beautyModePrev = BEAUTY_MODE.NONE;

    boolean isAcneDetecting = false;
    boolean isSmoothDetecting = false;
    boolean isAnimShowed = false;

    boolean reloadProgressAcne = false;

    /**
     * This starts as true, so effects are allowed until detection reports a failure.
     */
    boolean isFaceDetected = true;

    boolean isMouthOpen = true;

    // Applies the effect of the current beauty mode when the seekbar is released
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // These hold the last position per kind of move, so the release handler applies the value
        // seen before the thumb was lifted.
        int progress;
        int radius;

        @Override
        public void onProgressChanged(SeekBar seekBar, int _progress, boolean fromUser) {
            // LANDMARK moves write only radius and every other mode writes only progress, so
            // visiting the landmark view does not overwrite the value the other effects read when
            // the thumb is released.
            if(beautyMode.equals(BEAUTY_MODE.LANDMARK)){
                radius = _progress;
            } else{
                this.progress = _progress;
            }
            switch (beautyMode) {

                case LANDMARK:
                    // Eye radius grows linearly from the colour rect height. For a height of 40,
                    // radius 0 gives 40 and radius 25 gives 80.
                    beautyView.eyeRadius = (int)(beautyView.leftRectColor.height() * (1f+ radius/25f));
                    beautyView.invalidate();
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (beautyMode) {

                case LANDMARK:
                    // Every face-based effect returns early with a centred toast when no face was
                    // detected, leaving beautyView.progress unchanged.
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.eyeRadius = (int)(beautyView.leftRectColor.height() * (1f+ radius/25f));
                    // The radius has just changed, so coming from EYECOLOR the eye colour is
                    // rebuilt and reapplied to match the new size.
                    if(beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                        beautyView.initEyeColor();
                        EyeColorTask eyeColorTask = new EyeColorTask(beautyView);
                        eyeColorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;

                case SKIN:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    int mSmoothProgress;
                    beautyView.progress = this.progress;
                    // The progress is scaled by 4 and then cut into bands of 17. Progress 10 gives
                    // 40, which is smoothing level 2, and any scaled value of 85 or more gives
                    // level 5.
                    mSmoothProgress = beautyView.progress * 4;
                    if (mSmoothProgress < 17) {
                        UlsFaceAR.adjustSmoothLevelImage(0);
                    } else if (mSmoothProgress < 34) {
                        UlsFaceAR.adjustSmoothLevelImage(1);
                    } else if (mSmoothProgress < 51) {
                        UlsFaceAR.adjustSmoothLevelImage(2);
                    } else if (mSmoothProgress < 68) {
                        UlsFaceAR.adjustSmoothLevelImage(3);
                    } else if (mSmoothProgress < 85) {
                        UlsFaceAR.adjustSmoothLevelImage(4);
                    } else {
                        UlsFaceAR.adjustSmoothLevelImage(5);
                    }
                    // Eye, mouth and nose are reset to 0, so after this call smoothing is the only
                    // nonzero adjustment.
                    UlsFaceAR.adjustEyeSizeImage(0);
                    UlsFaceAR.adjustMouthSizeImage(0);
                    UlsFaceAR.adjustNoseSizeImage(0);
                    // The frame is fetched and the draw is requested only after all four levels
                    // are set, so the redraw sees one consistent combination.
                    UlsMaskTryOnImage.getCameraFrame();
                    UlsRendererImage.mRenderThread.getHandler().sendDraw();
                    return;

                case SLIM:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Slim data is initialised only while isSlimFaceInit is false. Later releases
                    // reuse it.
                    if (!beautyView.isSlimFaceInit) {
                        beautyView.initSlimFace();
                    }
                    // Out points are recomputed only when both in and out lines exist, and the
                    // slim task runs either way.
                    if (beautyView.fwf.getInLines() != null && beautyView.fwf.getOutLines() != null) {
                        beautyView.getSlimOutPoints(beautyView.fwf, this.progress);
                    }
                    SlimFaceTask slimFaceTask = new SlimFaceTask(beautyView);
                    slimFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case ACNE:
                    // In manual acne mode there is no face-detection check. The release only
                    // resizes the brush at the end of this case.
                    if (!beautyView.isManual) {
                        if (!isFaceDetected) {
                            Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                            msg.show();
                            return;
                        }
                        beautyView.progress = this.progress;
                        // If detection is still running, the release is recorded in
                        // reloadProgressAcne and the dialog stays up instead of applying now.
                        if (isAcneDetecting) {
                            reloadProgressAcne = true;
                            acneDialog.show();
                            return;
                        } else {
                            // The detail bitmap is rebuilt whenever it is missing or has been
                            // recycled, before drawAutoAcne uses it.
                            if (beautyView.detailBitmapAcne == null || beautyView.detailBitmapAcne.isRecycled()) {
                                beautyView.getAcneBitmapFromBuffer();
                            }
                            acneDialog.show();

                            // The dialog is dismissed from the UI thread after 250 ms, while
                            // drawAutoAcne, applyFilter and invalidate run right away on the
                            // calling thread.
                            Thread t1 = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(250);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                acneDialog.dismiss();
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            t1.start();

                            beautyView.drawAutoAcne();
                            beautyView.applyFilter();
                            beautyView.invalidate();

                            return;
                        }
                    }
                    // progress / 2 is integer division before the division by minScale. Progress
                    // 21 with minScale 0.5 gives (10 + 10) / 0.5 = 40.
                    beautyView.circleRadius = (int) ((this.progress / 2 + 10) / beautyView.minScale);
                    return;

                case EYEBAG:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Dark-circle data is initialised once and guarded by isDarkCircleInit.
                    if (!beautyView.isDarkCircleInit) {
                        beautyView.initRemoveDarkCircles();
                    }
                    DarkCircleTask darkCircleTask = new DarkCircleTask(beautyView);
                    darkCircleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case ENLARGE:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Progress 0 gives -0.5. Because progress is an int, the value is never
                    // exactly 0: 12 gives -0.02 and 13 gives 0.02.
                    float scale = ((float) beautyView.progress * 4f - 50f) / 100f;
                    UlsFaceAR.adjustEyeSizeImage(scale);
                    // Only the eye scale stays nonzero, and the other three adjustments are
                    // cleared before the redraw.
                    UlsFaceAR.adjustMouthSizeImage(0);
                    UlsFaceAR.adjustNoseSizeImage(0);
                    UlsFaceAR.adjustSmoothLevelImage(0);
                    UlsMaskTryOnImage.getCameraFrame();
                    UlsRendererImage.mRenderThread.getHandler().sendDraw();
                    return;

                case NOSE:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Dividing by 50 instead of 100 doubles the range of the eye formula, so
                    // progress 0 gives -1.0 and 25 gives 1.0.
                    float scale2 = ((float) beautyView.progress * 4f - 50f) / 50f;
                    UlsFaceAR.adjustNoseSizeImage(scale2);
                    UlsFaceAR.adjustEyeSizeImage(0);
                    UlsFaceAR.adjustMouthSizeImage(0);
                    UlsFaceAR.adjustSmoothLevelImage(0);
                    UlsMaskTryOnImage.getCameraFrame();
                    UlsRendererImage.mRenderThread.getHandler().sendDraw();
                    return;

                case MOUTH:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    float scale3 = ((float) beautyView.progress * 4f - 50f) / 50f;
                    UlsFaceAR.adjustMouthSizeImage(scale3);
                    UlsFaceAR.adjustEyeSizeImage(0);
                    UlsFaceAR.adjustNoseSizeImage(0);
                    UlsFaceAR.adjustSmoothLevelImage(0);
                    UlsMaskTryOnImage.getCameraFrame();
                    UlsRendererImage.mRenderThread.getHandler().sendDraw();
                    return;

                case BRIGHTEN:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Unlike the other colour effects, brighten re-initialises on every release,
                    // with no init flag.
                    beautyView.initBrightenEyes();
                    BrightenEyeTask brightenEyeTask = new BrightenEyeTask(beautyView);
                    brightenEyeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case LIP:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Lip, blush, base, eye colour and teeth each initialise lazily behind their
                    // own flag, then run their task on the thread pool so the UI thread is not
                    // blocked.
                    if (!beautyView.isLipInit) {
                        beautyView.initLip();
                    }

                    LipColorTask lipTask = new LipColorTask(beautyView);
                    lipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case BLUSH:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    if (!beautyView.isBlushInit) {
                        // The argument 1 is what this release passes on a first blush init.
                        beautyView.initBlush(1);
                    }

                    BlushTask blushTask = new BlushTask(beautyView);
                    blushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case BASE:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    if (!beautyView.isBaseInit) {
                        beautyView.initBase();
                    }

                    BaseTask baseTask = new BaseTask(beautyView);
                    baseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case EYECOLOR:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    if (!beautyView.isEyeColorInit) {
                        beautyView.initEyeColor();
                    }

                    EyeColorTask eyeColorTask = new EyeColorTask(beautyView);
                    eyeColorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case TEETH:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    if (!beautyView.isTeethInit) {
                        beautyView.initTeeth();
                    }

                    TeethTask teethTask = new TeethTask(beautyView);
                    teethTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
            }
        }
    };

    static final int SAVE_IMAGE_ID = 1747;

    boolean savedCanvasChanged = false;

    /**
     * beautyView must already exist here. Restoring state must read back the exact key strings
     * written below, spelling included.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The landmark and rect arrays are saved as they are and may be null if no face was
        // tracked.
        savedInstanceState.putIntArray("faceLandmarks", faceLandmarks);
        savedInstanceState.putIntArray("faceRect", faceRect);

        savedInstanceState.putBoolean("isAcneDetecting", isAcneDetecting);
        savedInstanceState.putBoolean("isSmoothDetecting", isSmoothDetecting);

        savedInstanceState.putInt("selectedFilterIndex", selectedFilterIndex);

        savedInstanceState.putBoolean("isDrawedLeft", beautyView.parameters.isDrawedLeft);
        // The key string differs from its field name and must be matched exactly when the state is
        // read back.
        savedInstanceState.putBoolean("isDrawedRgiht", beautyView.parameters.isDrawedRight);
        savedInstanceState.putInt("savedFilterIndex", beautyView.parameters.savedFilterIndex);

        savedInstanceState.putBoolean("isFirstTime", beautyView.isFirstTime);
    }

    int SAVE_NORMAL = 3;
    int SAVE_FINISH = 4;

    MyRecyclerViewAdapter filterAdapter;
    MyRecyclerView colorAdapter;

    android.support.v7.app.AlertDialog saveImageAlert;

    int FOOTER_MODE_PANEL = 1;
    int FOOTER_MODE_PANEL_ACNE = 3;
    int footerMode = FOOTER_MODE_PANEL;
    UlsMultiTracker mTracker;
    TrackerFragmentImage mTrackerFragment;

    int mMaxTrackers = 2;

    Activity activity = BeautyActivity.this;

    ProgressDialog acneDialog;

    ProgressDialog progressDialog;
    ProgressDialog skinDialog;

    InterstitialAd interstitial;
    AdView adWhirlLayout;

    int selectedLipColorIndex;
    int selectedEyeColorIndex;
    int selectedBlushColorIndex;
    int selectedBaseColorIndex;

    AcneTask acneTask;
    BeautyTask beautyTask;
    BeautyView beautyView;

    View autoManualContainer;
    SeekBar beautyCustomSeekbar;
    TextView beautyCutomEditLabel;
    TextView beautyEditLabel;
    TextView beautyPanelAuto;
    TextView beautyPanelManual;
    SeekBar beautySeekbar;
    Switch beautySwitch;
    View beautyToolBar;
    ImageView beautyUndo;
    ImageView blush1;
    ImageView blush2;
    ImageView blush3;
    ImageView blush4;
    LinearLayout blushStyleContainer;
    Animation bottomDown;
    Animation bottomUp;
    RecyclerView colorRecyclerView;
    SeekBar colorSeekBar;
    View customContainer;
    TextView editLandmark;
    int[] faceLandmarks;
    int[] faceRect;
    TextView headerLabel;
    ViewGroup hiddenPanel;
    ViewGroup mainLayout;
    Switch mouthSwitch;
    View paintOverlay;
    View seekbarContainer;
    int selectedFilterIndex;
    Bitmap sourceBitmap;
    View straightenContainer;
    LinearLayout switchContainer;
    TextView switchText;
    ViewFlipper viewFlipper;
    int viewHeight;
    int viewWidth;

}
