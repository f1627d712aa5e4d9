/*
 * Android activity for a face retouching editor. It decodes the picture named in the launching
 * intent, hands it to a tracking and rendering fragment, and gets rendered frames and facial
 * landmarks back through a main-thread Handler. The inner BeautyView shows the picture with pinch
 * zoom and two-finger pan, and holds the per-tool masks and paths that its init methods build from
 * the landmark lists. Choosing a tool in myClickHandler sets beautyMode and opens a footer panel.
 * Releasing a slider runs that mode's effect, either as native face-AR settings plus a render
 * request, or as an AsyncTask that paints into BeautyView's canvases and refreshes the preview in
 * onPostExecute. Apply and Cancel commit or discard the result, recording per-tool settings in
 * BeautyParams, and SaveImageTask writes the previewed image as a JPEG.
 */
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint.Style;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.masktryon.TrackerFragmentImage;
import com.elvalia.facearlib.renderer.UlsMaskTryOnImage;
import com.elvalia.lyrebirdlibrary.MyRecyclerViewAdapter;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.multifacetrackerlib.UlsTrackerMode;
import com.elvalia.ads.AdUtility;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.imagesavelib.ImageUtility;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.lyrebirdlibrary.LibUtility;
import com.google.android.gms.ads.AdRequest;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Click hub for the beauty editor. It keeps three images in step: savedSessionBitmap holds
 * committed edits, sessionBitmap holds the tool being worked on, and filterBitmap is what gets
 * uploaded as the try-on texture.
 *
 * Hosts the background edits for BeautyView. Most tasks first repaint sessionCanvas from
 * savedSessionBitmap, so each run starts from the saved image and replaces the previous result
 * rather than stacking on it.
 */
public class BeautyActivity extends AppCompatActivity {

    //easy way to pass the context
    Context context = BeautyActivity.this;
    /**
     * Created in onCreate on the main looper and passed to TrackerFragmentImage.newInstance. Its
     * handleMessage accepts only the UlsRendererImage frame-ready and landmark-ready codes and
     * runs them on the UI thread.
     */
    Handler handler;

    /**
     * Child positions inside beauty_view_flipper, as setSelectedTab uses them.
     * INDEX_INVISIBLE_VIEW is the idle state: selecting it hides the flipper and slides the main
     * toolbar back in. onBackPressed treats any other displayed child as an open tool.
     */
    public static final int INDEX_PANEL = 0;
    public static final int INDEX_EDIT = 1;
    public static final int INDEX_AUTO_FILTER = 2;
    public static final int INDEX_INVISIBLE_VIEW = 3;
    public static final int INDEX_COLOR = 4;

    //screen width and height
    int measuredWidth = 0;
    /**
     * Stays zero until onCreate reads the default display. While measuredWidth is 0, the magnifier
     * setup in initManualAcne and in the landmark-edit button falls back to the bitmap width.
     */
    int measuredHeight = 0;

    //Beautify Mode Enumaration
    public enum BEAUTY_MODE {
        /**
         * APPLY and CANCEL are not tools but the states left by the Apply and Cancel buttons; with
         * NONE they make onDraw's compare view show the untouched sourceBitmap. LANDMARK is a
         * temporary sub-mode entered from EYECOLOR, LIP or TEETH. Most other values select a
         * branch in the slider listener.
         */
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH, NOSE, MOUTH
    }

    /**
     * Beauty mode selected.
     * beautyModePrev is read on a LANDMARK release to decide whether the eye colour must be
     * redone.
     * beautyModePrev keeps the mode that was active before LANDMARK, so a landmark edit can re-run
     * EYECOLOR.
     */
    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    /**
     * previously selected beauty mode .
     */
    BEAUTY_MODE beautyModePrev = BEAUTY_MODE.NONE;

    // conditions
    // acne
    /**
     * if acne detection has been called. default is false.
     */
    boolean isAcneDetecting = false;
    /**
     * Saved and restored with the other detection flag in onSaveInstanceState and onCreate.
     */
    boolean isSmoothDetecting = false;
    /**
     * Makes the particle animation play only once per AUTO session. updateProgressApply and
     * updateProgressCancel reset it when AUTO is applied or cancelled.
     */
    boolean isAnimShowed = false;

    /**
     * Set when the acne slider is released while AcneTask is still building the detail map.
     * AcneTask.onPostExecute then reloads the map, runs auto acne removal and clears the flag, so
     * the released value is still applied once detection ends.
     */
    boolean reloadProgressAcne = false;

    /**
     * This starts as true, so effects are allowed until detection reports a failure.
     *
     * Starts true, and spotHeal shows the detection-failed toast and returns only once this is
     * false.
     */
    boolean isFaceDetected = true;

    /**
     * Read by LipColorTask. When true, the inner-lip path is cleared out of the coloured mask, so
     * the open mouth stays uncoloured. The switch's checked-change listener and its click branch
     * in myClickHandler both keep it in step with the switch.
     */
    boolean isMouthOpen = true;

    // Applies the effect of the current beauty mode when the seekbar is released
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // progress keeps the tool intensity, and radius keeps the slider value seen in LANDMARK
        // mode. Resizing the iris marker therefore does not overwrite the intensity used by the
        // next tool release. Both stay in 0–25, the max given to all three sliders in onCreate.
        int progress;
        int radius;

        // Only LANDMARK reacts while the slider is dragged. eyeRadius is the left eye box height
        // times 1 + radius/25, so a 20 px box gives 20 at radius 0 and 40 at radius 25. Other
        // modes act only when the finger lifts. Calls to setProgress in code also arrive here,
        // with fromUser false.
        @Override
        public void onProgressChanged(SeekBar seekBar, int _progress, boolean fromUser) {
            if(beautyMode.equals(BEAUTY_MODE.LANDMARK)){
                radius = _progress;
            } else{
                this.progress = _progress;
            }
            switch (beautyMode) {

                case LANDMARK:
                    beautyView.eyeRadius = (int)(beautyView.leftRectColor.height() * (1f+ radius/25f));
                    beautyView.invalidate();
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Dispatches the effect for the current mode. Every branch except manual ACNE first checks
        // isFaceDetected and shows a centred toast instead of running. SKIN, ENLARGE, NOSE and
        // MOUTH set native UlsFaceAR levels, zero the other three, and request a render. SLIM,
        // EYEBAG, BRIGHTEN, LIP, BLUSH, BASE, EYECOLOR and TEETH copy progress into beautyView,
        // build their masks on first use and start a task on THREAD_POOL_EXECUTOR.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (beautyMode) {

                case LANDMARK:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    // Set again from radius on release, so the final size applies even without
                    // another progress callback. When LANDMARK was entered from EYECOLOR,
                    // initEyeColor rescales the lens and mask to the new eyeRadius and
                    // EyeColorTask redraws both irises.
                    beautyView.eyeRadius = (int)(beautyView.leftRectColor.height() * (1f+ radius/25f));
                    if(beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                        beautyView.initEyeColor();
                        new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;

                case SKIN:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    // The 0–25 slider is multiplied by 4 to reach 0–100, then cut into six bands
                    // of 17. Progress 4 gives 16, level 0. Progress 10 gives 40, below 51, so
                    // level 2. Progress 25 gives 100, level 5.
                    int mSmoothProgress;
                    beautyView.progress = this.progress;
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
                    // Eye, mouth and nose warps are set back to zero, so the rendered frame shows
                    // smoothing alone. ENLARGE, NOSE and MOUTH likewise zero the other three
                    // settings, so these four tools do not add up.
                    UlsFaceAR.adjustEyeSizeImage(0);
                    UlsFaceAR.adjustMouthSizeImage(0);
                    UlsFaceAR.adjustNoseSizeImage(0);
                    // Requests a new native render; nothing is drawn here directly. Rendered
                    // frames arrive in the handler's MSG_CAMERA_FRAME_READY case, which stretches
                    // them over sessionCanvas and refreshes the preview.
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
                    // initSlimFace builds the warp's in and out line sets from the slim landmarks
                    // once per session. getSlimOutPoints then replaces the four lines through the
                    // point-0 landmarks according to progress, and SlimFaceTask warps a fresh crop
                    // of the saved image.
                    if (!beautyView.isSlimFaceInit) {
                        beautyView.initSlimFace();
                    }
                    // Both line sets stay null when no slim landmarks were available.
                    // getSlimOutPoints is then skipped, since it indexes those landmarks directly.
                    if (beautyView.fwf.getInLines() != null && beautyView.fwf.getOutLines() != null) {
                        beautyView.getSlimOutPoints(beautyView.fwf, this.progress);
                    }
                    new SlimFaceTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case ACNE:
                    // Auto acne needs the detail map that AcneTask builds from the face. While
                    // detection is still running, the dialog stays up and reloadProgressAcne hands
                    // the work to AcneTask.onPostExecute. Otherwise the map is read back from
                    // detail.tmp when the in-memory copy is missing or recycled, and removal runs
                    // at once.
                    if (!beautyView.isManual) {
                        if (!isFaceDetected) {
                            Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                            msg.show();
                            return;
                        }
                        beautyView.progress = this.progress;
                        if (isAcneDetecting) {
                            reloadProgressAcne = true;
                            acneDialog.show();
                            return;
                        } else {
                            if (beautyView.detailBitmapAcne == null || beautyView.detailBitmapAcne.isRecycled()) {
                                beautyView.getAcneBitmapFromBuffer();
                            }
                            // The acne dialog is shown, and a helper thread posts its dismissal to
                            // the UI thread after 250 ms. drawAutoAcne, applyFilter and invalidate
                            // below run synchronously on the UI thread.
                            acneDialog.show();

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
                    // In manual mode the slider sets the brush size. progress/2 + 10 screen pixels
                    // is divided by the fit scale to give a radius in bitmap pixels. Progress 15
                    // at minScale 0.5 gives (7 + 10) / 0.5 = 34, with integer division on
                    // progress/2.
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
                    // initRemoveDarkCircles runs while isDarkCircleInit is false. Apply and Cancel
                    // recycle the eye bags and clear that flag, so each EYEBAG session rebuilds
                    // them from the image committed at that time.
                    if (!beautyView.isDarkCircleInit) {
                        beautyView.initRemoveDarkCircles();
                    }
                    new DarkCircleTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case ENLARGE:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Maps 0–25 to −0.5..+0.5, with 12.5 as neutral. Progress 12 gives (48 − 50) /
                    // 100 = −0.02, close to no change, and is the value the ENLARGE button puts on
                    // the slider. Progress 25 gives 0.5.
                    float scale = ((float) beautyView.progress * 4f - 50f) / 100f;
                    UlsFaceAR.adjustEyeSizeImage(scale);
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
                    // Same mapping as ENLARGE but divided by 50 instead of 100, so the range is
                    // −1..+1. Progress 0 gives −1, 12 gives −0.04, and 25 gives (100 − 50) / 50 =
                    // 1.
                    float noseScale = ((float) beautyView.progress * 4f - 50f) / 50f;
                    UlsFaceAR.adjustNoseSizeImage(noseScale);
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
                    // Same mapping as NOSE: progress 20 gives (80 − 50) / 50 = 0.6 for the mouth.
                    float mouthScale = ((float) beautyView.progress * 4f - 50f) / 50f;
                    UlsFaceAR.adjustMouthSizeImage(mouthScale);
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
                    // initBrightenEyes is called on every release, not only the first. The
                    // brightening paths and rectangles are therefore rebuilt from the current
                    // landmarks and saved image before each task runs.
                    beautyView.initBrightenEyes();
                    new BrightenEyeTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case LIP:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // The lip mask is built on first use only; a landmark edit rebuilds it in
                    // updateLandmark. LipColorTask reads selectedLipColorIndex and isMouthOpen
                    // when it runs.
                    if (!beautyView.isLipInit) {
                        beautyView.initLip();
                    }

                    new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case BLUSH:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // Style 1 is the default when no blush shape exists yet. The style buttons
                    // call initBlush with their own number, so a chosen style persists across
                    // later slider releases.
                    if (!beautyView.isBlushInit) {
                        beautyView.initBlush(1);
                    }

                    new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case BASE:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // initBase allocates the face-sized layer and masks, but leaves isBaseInit
                    // false when eye or mouth landmarks are missing. BaseTask checks for the
                    // border path, built only at the end of initBase, before drawing.
                    if (!beautyView.isBaseInit) {
                        beautyView.initBase();
                    }

                    new BaseTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;

                case EYECOLOR:
                    if (!isFaceDetected) {
                        Toast msg = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();
                        return;
                    }
                    beautyView.progress = this.progress;
                    // initEyeColor needs both eye landmark lists and both pupils. Once built, the
                    // lens bitmaps are reused by every EyeColorTask until a landmark edit or iris
                    // resize rebuilds them.
                    if (!beautyView.isEyeColorInit) {
                        beautyView.initEyeColor();
                    }

                    new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

                    // TeethTask only repaints the saved image and draws the whitened layer from
                    // initTeeth with an alpha taken from progress. The blend in initTeeth is
                    // therefore not repeated on each release.
                    new TeethTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
            }
        }
    };

    /**
     * Request code for SaveImageActivity. onActivityResult shows an interstitial only for results
     * that carry this code.
     */
    static final int SAVE_IMAGE_ID = 1747;

    /**
     * True after an Apply and false after a Cancel.
     */
    boolean savedCanvasChanged = false;

    /**
     * Stores the landmark arrays, detection flags, the previewed filter index and a few BeautyView
     * parameters. No bitmap is stored: after recreation onCreate decodes the source again and
     * every BeautyView canvas restarts from it. The key "isDrawedRgiht" is read under the same
     * spelling in onCreate, so both places must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putIntArray("faceLandmarks", faceLandmarks);
        savedInstanceState.putIntArray("faceRect", faceRect);

        savedInstanceState.putBoolean("isAcneDetecting", isAcneDetecting);
        savedInstanceState.putBoolean("isSmoothDetecting", isSmoothDetecting);

        savedInstanceState.putInt("selectedFilterIndex", selectedFilterIndex);

        savedInstanceState.putBoolean("isDrawedLeft", beautyView.parameters.isDrawedLeft);
        savedInstanceState.putBoolean("isDrawedRgiht", beautyView.parameters.isDrawedRight);
        savedInstanceState.putInt("savedFilterIndex", beautyView.parameters.savedFilterIndex);

        savedInstanceState.putBoolean("isFirstTime", beautyView.isFirstTime);
    }

    /**
     * Save modes passed to SaveImageTask.execute. SAVE_NORMAL opens SaveImageActivity with the
     * written file. SAVE_FINISH shows a saved toast, has the file scanned and closes this
     * activity.
     */
    int SAVE_NORMAL = 3;
    int SAVE_FINISH = 4;

    /**
     * Filter strip adapter created by openFilterFragment. onCreate calls that method before
     * configuring the filter RecyclerView, so the adapter exists when it is attached.
     */
    MyRecyclerViewAdapter filterAdapter;
    /**
     * adapter for custom color selection.
     */
    MyRecyclerView colorAdapter;

    android.support.v7.app.AlertDialog saveImageAlert;

    /**
     * Values for setFooterMode. PANEL shows the single intensity slider; PANEL_ACNE swaps it for
     * the auto/manual buttons and the custom slider. footerMode records the last value chosen.
     */
    int FOOTER_MODE_PANEL = 1;
    int FOOTER_MODE_PANEL_ACNE = 3;
    int footerMode = FOOTER_MODE_PANEL;
    /**
     * u-landmark tracker object.
     */
    UlsMultiTracker mTracker;
    /**
     * Fragment built from the key string, sourceBitmap and handler and added to R.id.container in
     * onCreate; the handler is how its output reaches this activity.
     */
    TrackerFragmentImage mTrackerFragment;

    /**
     * Number of faces passed to UlsMultiTracker in initialiseTracker.
     */
    int mMaxTrackers = 2;

    Activity activity = BeautyActivity.this;

    // variables related to progress dialog
    ProgressDialog acneDialog;

    /**
     * Shared by every edit task: shown in onPreExecute and dismissed in onPostExecute.
     * SlimFaceTask swaps its message to the slimming text and restores the default afterwards.
     */
    ProgressDialog progressDialog;
    ProgressDialog skinDialog;

    // AdMob
    InterstitialAd interstitial;
    AdView adWhirlLayout;

    // variables of data about actions done
    int selectedLipColorIndex;
    // eye color
    int selectedEyeColorIndex;
    int selectedBlushColorIndex;
    // base color
    int selectedBaseColorIndex;

    /**
     * The most recent AcneTask started by detectFaces.
     */
    AcneTask acneTask;
    BeautyTask beautyTask;
    BeautyView beautyView;

    //ui component
    View autoManualContainer;
    SeekBar beautyCustomSeekbar;
    TextView beautyCustomEditLabel;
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
    /**
     * Index of the tone curve shown in the preview; applyFilter uses it. Apply copies it to
     * parameters.savedFilterIndex and Cancel copies the saved value back, so browsing filters in
     * AUTO stays uncommitted until Apply. Reset sets it to 0, which means no curve.
     */
    int selectedFilterIndex;
    /**
     * The decoded input image, which is only ever read. BeautyView's bitmaps are copied from it,
     * Reset draws it back, and compare mode shows it. Its size also sets the tracker container,
     * the renderer output and the bitmap bounds checked in the touch code.
     */
    Bitmap sourceBitmap;
    View straightenContainer;
    LinearLayout switchContainer;
    TextView switchText;
    ViewFlipper viewFlipper;
    /**
     * Current BeautyView size, written by its onSizeChanged. Apply, Cancel and setScaleMatrix use
     * it to refit the matrix, and checkBoundaries uses it to clamp panning.
     */
    int viewHeight;
    int viewWidth;

	/**
	 * Builds the editor, and the order of steps matters. Window features are requested before
	 * setContentView, and sourceBitmap is decoded and checked before anything that reads its size.
	 * Then the Handler, the tracker fragment and BeautyView are created, any saved state is copied
	 * into BeautyView.parameters, and the widgets, sliders, ads, filter strip and compare button
	 * are wired up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		//hide the title bar and the status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_beauty);
		WindowManager wm = getWindowManager();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.pleaseWait));
		progressDialog.setCancelable(false);  //will not dismiss when touched outside of dialog

		acneDialog = new ProgressDialog(this);
		acneDialog.setMessage(getString(R.string.detectAcne));
		acneDialog.setCancelable(false);  //will not dismiss when touched outside of dialog

		skinDialog = new ProgressDialog(this);
		skinDialog.setMessage(getString(R.string.smoothingFace));
		skinDialog.setCancelable(false);  //will not dismiss when touched outside of dialog



		// The launching intent must carry selectedImagePath and MAX_SIZE. MAX_SIZE is passed to
		// ImageUtility.decodeBitmapFromFile together with the path.
		Bundle b = getIntent().getExtras();
		String selectedImagePath =  b.getString("selectedImagePath");
		final int MAX_SIZE =  b.getInt("MAX_SIZE");
		//retrieving selected image path from previous activity and load the picture
		sourceBitmap = ImageUtility.decodeBitmapFromFile(selectedImagePath , MAX_SIZE); 

		
		// A failed decode leaves nothing to edit. The return is needed because finish() only
		// schedules closing, and every later step dereferences sourceBitmap.
		if (sourceBitmap == null) {
			Toast msg = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
			msg.show();

			// Go back to the previous activity;
			finish();
			return;
		}

		
		// Bound to the main looper, so the canvas and view work below runs on the UI thread
		// whichever thread sends the message. It cannot process a message before onCreate returns,
		// so beautyView, assigned further down, is set by then.
		handler = new Handler( Looper.getMainLooper() )
		{
			
			@Override public void handleMessage( Message msg )
			{
				switch( msg.what )
				{
				case UlsRendererImage.MSG_CAMERA_FRAME_READY:
					
					// The rendered frame may not match the source size, so it is stretched over
					// the full sourceBitmap rectangle of sessionCanvas. filterCanvas is then
					// refreshed, and applyFilter applies the currently selected curve.
					Bitmap tmp = msg.getData().getParcelable( "data" );

					beautyView.sessionCanvas.drawBitmap(tmp    ,  
							new Rect(0, 0, tmp.getWidth(), tmp.getHeight()),
							new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), null);
					
					beautyView.filterCanvas.drawBitmap(beautyView.sessionBitmap, 0, 0, null);
					
					beautyView.applyFilter();					
					beautyView.invalidate();

					break;					
				// A landmark message carries "landmarks" and optionally "pupils", laid out as left
				// x, left y, right x, right y. A null landmark array means detection failed, which
				// the face tools then report with a toast. Pupils are read even in that case.
				case UlsRendererImage.MSG_LANDMARK_READY:		
					Bundle bundle = msg.getData();
					
					float[] resArr = bundle.getFloatArray("landmarks");
					float[] pupils = bundle.getFloatArray("pupils");
					
					if( pupils != null )
					{
						beautyView.pupilLeft = new android.graphics.Point( (int) pupils[ 0 ], (int) pupils[ 1 ] );
						beautyView.pupilRight = new android.graphics.Point( (int) pupils[ 2 ], (int) pupils[ 3 ] );
					}

					if( resArr != null )
					{
						isFaceDetected = true;	
						// Face wraps the flat landmark array. Each region list is cleared and
						// refilled in place rather than reassigned, so anything holding these list
						// objects sees the new points.
						beautyView.face = new Face( bundle.getFloatArray("landmarks") );
						
						
						
						beautyView.leftEyeLandmarks.clear();
						beautyView.leftEyeLandmarks.addAll( beautyView.face.getLeftEyeLandmarks() );

						beautyView.rightEyeLandmarks.clear();
						beautyView.rightEyeLandmarks.addAll( beautyView.face.getRightEyeLandmarks() );

						beautyView.noseLandmarks.clear();
						beautyView.noseLandmarks.addAll( beautyView.face.getNoseLandmarks() );

						beautyView.leftSlimLandmarks.clear();      
						beautyView.leftSlimLandmarks.addAll( beautyView.face.getLeftSlimLandmarks() );

						beautyView.rightSlimLandmarks.clear();						
						beautyView.rightSlimLandmarks.addAll( beautyView.face.getRightSlimLandmarks() );

						beautyView.outMouthLandmarks.clear();
						beautyView.outMouthLandmarks.addAll( beautyView.face.getOuterMouthLandmarks() );

						beautyView.inMouthLandmarks.clear();
						beautyView.inMouthLandmarks.addAll( beautyView.face.getInnerMouthLandmarks() );
	
						// The detected face box is widened before use: by an eighth of its width
						// on each side, half its height above and an eighth of its height below,
						// clamped to the bitmap. Width and height are re-read after each edge
						// moves, so later edges use the grown size. For example,
						// (100,200)-(300,400) becomes left 75 and top 100, then right 300 + 225/8
						// = 328 and bottom 400 + 300/8 = 437.
						beautyView.faceRect = beautyView.face.getFaceRect();

						beautyView.faceRect.left = Math.max(0, beautyView.faceRect.left - beautyView.faceRect.width() / 8 );
						beautyView.faceRect.top = Math.max(0, beautyView.faceRect.top - beautyView.faceRect.height() / 2 );

						beautyView.faceRect.right = Math.max(0,
								Math.min(sourceBitmap.getWidth(), beautyView.faceRect.right + beautyView.faceRect.width() / 8));
						beautyView.faceRect.bottom = Math.max(0,
								Math.min(sourceBitmap.getHeight(), beautyView.faceRect.bottom + beautyView.faceRect.height() / 8));




						// Paints read by the auto smoothing and auto acne helpers. smoothPaint
						// draws with PorterDuff ADD, which sums the source and destination colour
						// channels.
						beautyView.smoothPaint = new Paint();
						beautyView.smoothPaint.setFilterBitmap(true);
						beautyView.smoothPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

						beautyView.acnePaint = new Paint();
						beautyView.acnePaint.setFilterBitmap(true);
						// Now that faceRect exists, detectFaces starts AcneTask to build the acne
						// detail map in the background. Every later landmark message starts
						// another one.
						detectFaces(beautyView, false);
					}
					else
					{
						isFaceDetected = false;	
					}

					break; 
				// Any other message code ends the app with a RuntimeException.
				default:
					throw new RuntimeException( "BURDA - unknown message " + msg.what );
				}
			}
		};		
		
		FrameLayout layoutTracker = (FrameLayout) findViewById(R.id.container);

		// The fragment container is given the bitmap's pixel size rather than the screen size.
		layoutTracker.setLayoutParams(new RelativeLayout.LayoutParams(sourceBitmap.getWidth() , sourceBitmap.getHeight() ));
		
		mTrackerFragment = TrackerFragmentImage.newInstance( getString(R.string.key) , sourceBitmap, handler );
		
    	getSupportFragmentManager().beginTransaction().add( R.id.container, mTrackerFragment ).commit();
    	
    	// Static fields shared with UlsRendererImage, set to the source size right after the
    	// fragment is added.
    	UlsRendererImage.mOutFrameWidth = sourceBitmap.getWidth();
    	UlsRendererImage.mOutFrameHeight = sourceBitmap.getHeight();		
		
		
		// Assigning this after the Handler works because the handler runs on this same main thread
		// and cannot process a message until onCreate returns.
		beautyView = new BeautyView(this); 

	    
	    // Restores what onSaveInstanceState wrote into the new BeautyView. The restored parameters
	    // describe the old session, while the bitmaps restart from the freshly decoded source.
	    if(savedInstanceState!=null) //restoring a saved state
	    {
	    	faceLandmarks = savedInstanceState.getIntArray("faceLandmarks");
	    	faceRect = savedInstanceState.getIntArray("faceRect");
	    	
			isAcneDetecting = savedInstanceState.getBoolean("isAcneDetecting");
			isSmoothDetecting = savedInstanceState.getBoolean("isSmoothDetecting");
			
	    	selectedFilterIndex = savedInstanceState.getInt("selectedFilterIndex");  
	    	
	    	beautyView.parameters.isDrawedLeft = savedInstanceState.getBoolean("isDrawedLeft");
			beautyView.parameters.isDrawedRight = savedInstanceState.getBoolean("isDrawedRgiht");
			
	    	beautyView.parameters.savedFilterIndex = savedInstanceState.getInt("savedFilterIndex");
	    	
	    	beautyView.isFirstTime = savedInstanceState.getBoolean("isFirstTime");
			
					
	    	// faceRect is still null on a new BeautyView, so this call starts no task. Acne
	    	// detection actually starts from the landmark handler once a face has been found.
	    	detectFaces(beautyView, true);
	    	
	    }
	    else	//fresh start
	    	detectFaces(beautyView, false);
	    
	    
		//getting screen end coordinates with different ways depends on platform version
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
		{		 
			android.graphics.Point size = new android.graphics.Point();		  
			wm.getDefaultDisplay().getSize( size );
			measuredWidth = size.x;
			measuredHeight = size.y; 
		}
		else 
		{
			// Older platforms lack Display.getSize, so the deprecated width and height getters are
			// used.
			Display d = wm.getDefaultDisplay();		 
			measuredWidth = d.getWidth();
			measuredHeight = d.getHeight();
		}

		// Switched on, BeautyTask processes savedSessionBitmap, and the particle burst plays the
		// first time in this AUTO session. Switched off, the unapplied result is dropped by
		// repainting sessionCanvas from the saved image and refreshing the preview.
		beautySwitch = (Switch) findViewById(R.id.beauty_auto_switch);	         
		beautySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{				
				if(beautySwitch.isChecked())					
				{
					// execute() runs on AsyncTask's serial executor, whereas the tool tasks use
					// THREAD_POOL_EXECUTOR.
					new BeautyTask(beautyView,beautyView.savedSessionBitmap).execute(); 
					if(!isAnimShowed)
					{
						showAnim();	
						isAnimShowed = true;
					}
				}				
				else
				{
					beautyView.sessionCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, null);
					beautyView.applyFilter();
					beautyView.invalidate();
				}
			}
		});


		// Both positions relabel the switch, set isMouthOpen and rerun LipColorTask, building the
		// lip mask first if needed. switchText is looked up a few lines below; the listener reads
		// it only on a later user toggle, after onCreate has finished.
		mouthSwitch = (Switch) findViewById(R.id.beauty_action_switch_mouth);
		mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{				
				if(mouthSwitch.isChecked())					
				{
					switchText.setText(R.string.mouth_open);
					isMouthOpen = true;
					if(!beautyView.isLipInit)
						beautyView.initLip();
					new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
				else
				{
					switchText.setText(R.string.mouth_closed);
					isMouthOpen = false;
					if(!beautyView.isLipInit)
						beautyView.initLip();

					new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});


		switchText = (TextView) findViewById(R.id.beauty_action_switch_text);

		customContainer = findViewById(R.id.beauty_custom_container);
		autoManualContainer = findViewById(R.id.beauty_auto_manual_container);
		seekbarContainer = findViewById(R.id.beauty_seekbar_container);

		bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
		bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);

		hiddenPanel = (ViewGroup)findViewById(R.id.beauty_main_container);		
		hiddenPanel.setClickable(true);  //so no touch will pass the panel
		
		switchContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);

		blushStyleContainer = (LinearLayout) findViewById(R.id.beauty_blush_style_container);


		final View beautyPanelAutoContainer = findViewById(R.id.beauty_auto_filter_container);
		beautyPanelAutoContainer.setClickable(true);
		
		final View beautyPanelManualContainer = findViewById(R.id.beauty_color_container);

		beautyPanelManualContainer.setClickable(true);
		
		beautyEditLabel = (TextView) findViewById(R.id.beauty_edit_label);
		beautyCustomEditLabel = (TextView) findViewById(R.id.beauty_custom_edit_label);
		
		straightenContainer = findViewById(R.id.straighten_footer);
		beautyPanelAuto = (TextView) findViewById(R.id.beauty_panel_auto);
		beautyPanelManual = (TextView) findViewById(R.id.beauty_panel_manual);
		beautyUndo = (ImageView) findViewById(R.id.beauty_undo);

		headerLabel = (TextView) findViewById(R.id.beauty_action_label);

		blush1 = (ImageView) findViewById(R.id.blush_style_1);
		blush2 = (ImageView) findViewById(R.id.blush_style_2);
		blush3 = (ImageView) findViewById(R.id.blush_style_3);
		blush4 = (ImageView) findViewById(R.id.blush_style_4);


		beautySeekbar = (SeekBar) findViewById(R.id.beauty_seekbar);
		beautyCustomSeekbar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);

		// The three sliders share one listener, and with it its progress and radius fields.
		// Whichever slider moved last supplies the value read on release.
		beautySeekbar.setOnSeekBarChangeListener(mSeekBarListener);
		beautyCustomSeekbar.setOnSeekBarChangeListener(mSeekBarListener);

		// 25 is the range every formula in the listener assumes: ×4 reaches 100 for smoothing and
		// the warps, and radius/25 at most doubles the iris.
		beautySeekbar.setMax(25);
		beautyCustomSeekbar.setMax(25);

		
		colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
		colorSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		colorSeekBar.setMax(25);
  
		mainLayout = (ViewGroup)findViewById(R.id.beauty_main_layout);

		// BeautyView sits between the header and the toolbar; its onSizeChanged then fits the
		// image to that area.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		rlp.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar); 
		rlp.addRule(RelativeLayout.BELOW, R.id.beauty_header);	

		mainLayout.addView(beautyView ,rlp);

		beautyToolBar = findViewById(R.id.beauty_toolbar);		

	    adWhirlLayout = (AdView)findViewById(R.id.square_edit_ad_id);
	    adWhirlLayout.bringToFront();

		AdRequest adRequest = new AdRequest.Builder().build();
		adWhirlLayout.loadAd(adRequest);

	    // interstitial stays null unless the showInterstitialAds flag is on. onActivityResult
	    // checks the same flag before passing it to AdUtility.
	    if(context.getResources().getBoolean(R.bool.showInterstitialAds)){
	    	interstitial = new InterstitialAd(context);
	    	interstitial.setAdUnitId(getString(R.string.interstital_ad_id));
	        // Create ad request.
			AdRequest req = new AdRequest.Builder().build();

	        // Begin loading your interstitial.
	        interstitial.loadAd(req);
	    }

		viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
		// The editor opens idle, with no tool panel shown.
		viewFlipper.setDisplayedChild(INDEX_INVISIBLE_VIEW);
		viewFlipper.bringToFront(); 


	    // Runs before the RecyclerViews are configured, so filterAdapter exists when it is
	    // attached. colorAdapter is still null at this point; each colour tool builds its own and
	    // attaches it when opened.
	    openFilterFragment();

		final RecyclerView filterRecyclerView = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
		colorRecyclerView = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);

		
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);		
		filterRecyclerView.setLayoutManager(layoutManager);
		filterRecyclerView.setAdapter(filterAdapter);
		filterRecyclerView.setItemAnimator(new DefaultItemAnimator());
		LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
		colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);		
		colorRecyclerView.setLayoutManager(colorLayoutManager);
		colorRecyclerView.setAdapter(colorAdapter);
		colorRecyclerView.setItemAnimator(new DefaultItemAnimator());
		
		
		editLandmark = (TextView) findViewById(R.id.beauty_button_landmark_edit);
		editLandmark.bringToFront();
		editLandmark.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.beauty_button_save_reset).bringToFront();

	    final View compareButton = findViewById(R.id.beauty_button_compare);
	    compareButton.bringToFront();

	    // Pressing shows the comparison image, and releasing restores the preview through
	    // applyFilter. Returning true keeps the gesture on this button, so the release event
	    // arrives here.
	    compareButton.setOnTouchListener(new View.OnTouchListener() 
	    {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setPressed(true);				
					beautyView.isCompare = true;
					beautyView.invalidate();
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					beautyView.applyFilter();
					v.setPressed(false);
					beautyView.isCompare = false;
					beautyView.invalidate();
				}
	
				return true;
			}
		});		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// show an interstitial when returning from the save screen, for non-pro users
		if(requestCode == SAVE_IMAGE_ID && !CommonLibrary.isAppPro(context)
				&& context.getResources().getBoolean(R.bool.showInterstitialAds))
		{
			AdUtility.displayInterStitialWithSplashScreen(interstitial, this, AdUtility.SPLASH_TIME_OUT_DEFAULT,
					"COLLAGE_ACTIVITY_ONACTIVITYRESULT");
		}
	}

    /**
     * Plays anim_sound and fires a one-shot burst of 50 particles from beautyView. Each particle
     * lives 1000 ms, drifts slowly, rotates, grows from scale 0 to 1.5 over 1.5 s and fades out
     * over 200 ms.
     */
    private void showAnim() {
        final MediaPlayer mp = MediaPlayer.create(context,R.raw.anim_sound);
        mp.start();

        new ParticleSystem(this, 50,R.drawable.beauty_ic_manual_anim , 1000)
                .setSpeedByComponentsRange(-0.1f, 0.1f, -0.1f, 0.02f)
                .setAcceleration(0.000003f, 90)
                .setInitialRotationRange(0, 360)
                .setRotationSpeed(360)
                .setFadeOut(200)
                .addModifier(new ScaleModifier(0f, 1.5f, 0, 1500))
                .oneShot(beautyView, 50);
    }

    /**
     * Back closes one layer at a time. First the acne help overlay goes, then an open tool,
     * cancelled as if its Cancel button had been pressed. Only from the idle state does it show
     * the save prompt.
     */
    @Override
    public void onBackPressed() {

        //Hide the paint overlay first if it is showing
        if (paintOverlay != null && paintOverlay.getVisibility() == View.VISIBLE){
            paintOverlay.setVisibility(View.GONE);
            return;
        }

        if (viewFlipper.getDisplayedChild() != INDEX_INVISIBLE_VIEW) {
            //Cancel the current tool
            if (beautyMode.equals(BEAUTY_MODE.AUTO)) {
                // AUTO has its own cancel button id. Both ids reach the same cancel branch in
                // myClickHandler, which in LANDMARK only returns to the parent tool.
                myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            } else {
                myClickHandler(findViewById(R.id.beauty_action_cancel));
            }
            //When BackPress viewflipper disappear
            setSelectedTab(INDEX_INVISIBLE_VIEW);
        } else {
            backButtonAlertBuilder();
        }
    }

    /**
     * Switches the bottom panel. Tool children slide the flipper up and the toolbar down, and
     * INDEX_INVISIBLE_VIEW does the reverse. PANEL and COLOR make the landmark-edit button
     * visible, so callers whose tool has no landmark editing hide it again right after the call.
     * Returns quietly while the flipper is not yet inflated.
     */
    void setSelectedTab(int index) {
        if (viewFlipper == null) return;

        int displayedChild = viewFlipper.getDisplayedChild();

        if (index == INDEX_EDIT) {
            viewFlipper.setDisplayedChild(INDEX_EDIT);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

            if (displayedChild == INDEX_EDIT) {
                return;
            }

        }

        if (index == INDEX_PANEL) {
            editLandmark.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(INDEX_PANEL);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

            if (displayedChild == INDEX_PANEL) {
                return;
            }
        }

        if (index == INDEX_AUTO_FILTER) {
            editLandmark.setVisibility(View.INVISIBLE);
            viewFlipper.setDisplayedChild(INDEX_AUTO_FILTER);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

        }

        if (index == INDEX_COLOR) {
            editLandmark.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(INDEX_COLOR);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

        }

        if (index == INDEX_INVISIBLE_VIEW) {

            editLandmark.setVisibility(View.INVISIBLE);

            viewFlipper.setDisplayedChild(INDEX_INVISIBLE_VIEW);
            // The slide-down and GONE happen only while the flipper is visible, so repeated idle
            // calls do not replay them. The toolbar slide-up runs every time.
            if (viewFlipper.getVisibility() == View.VISIBLE) {
                viewFlipper.startAnimation(bottomDown);
                viewFlipper.setVisibility(View.GONE);
            }

            beautyToolBar.startAnimation(bottomUp);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adWhirlLayout != null) {
            adWhirlLayout.removeAllViews();
            adWhirlLayout.destroy();
        }
    }

    /**
     * onClick target for the editor's buttons, dispatched by view id. Tool buttons only set
     * beautyMode, the footer, the tab and a starting slider value; nothing is drawn until the
     * slider is released. The apply and cancel branches commit or discard the working image, and
     * leave the image alone while isFaceDetected is false.
     */
    public void myClickHandler(View view) {
        int viewId = view.getId();
        if (viewId == R.id.beauty_action_apply || viewId == R.id.beauty_action_apply_auto
                || viewId == R.id.beauty_action_apply_color) {
            // In LANDMARK, Apply just returns to the parent tool. The moved points were already
            // written back by updateLandmark on each finger lift.
            if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                beautyEditLabel.setText(R.string.intensity);
                updateProgressApply();
            } else {
                this.headerLabel.setText("");
                setSelectedTab(INDEX_INVISIBLE_VIEW);
                if (isFaceDetected) {
                    beautyView.parameters.savedFilterIndex = selectedFilterIndex;
                    // Acne results are committed from acneSessionBitmap2, which holds the heals
                    // without the tone curve; in manual mode sessionBitmap carries the saved
                    // curve. Other tools commit sessionBitmap, rebuild filterBitmap from the saved
                    // image and upload it as the try-on texture.
                    if (beautyMode.equals(BEAUTY_MODE.ACNE) && beautyView.acneSessionBitmap2 != null && !beautyView.acneSessionBitmap2.isRecycled()) {
                        beautyView.savedSessionCanvas.drawBitmap(beautyView.acneSessionBitmap2, 0, 0, beautyView.paintBtm);
                        beautyView.sessionCanvas.drawBitmap(beautyView.acneSessionBitmap2, 0, 0, beautyView.paintBtm);
                    }

                    if (!beautyMode.equals(BEAUTY_MODE.ACNE)) {
                        beautyView.savedSessionCanvas.drawBitmap(beautyView.sessionBitmap, 0, 0, beautyView.paintBtm);
                        beautyView.filterCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, beautyView.paintBtm);
                        UlsMaskTryOnImage.updateTexture(beautyView.filterBitmap);
                    }

                    // Must run while beautyMode still names the tool, because updateProgressApply
                    // switches on it; only afterwards does the mode become APPLY.
                    updateProgressApply();
                    savedCanvasChanged = true;
                    beautyMode = BEAUTY_MODE.APPLY;
                    // Refits the image, dropping any zoom, pan, rotation or flip made while the
                    // tool was open.
                    beautyView.setViewMatrix(viewWidth, viewHeight);
                }
            }
        } else if (viewId == R.id.beauty_action_cancel || viewId == R.id.beauty_action_cancel_auto
                || viewId == R.id.beauty_action_cancel_color) {
            if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                beautyEditLabel.setText(R.string.intensity);
                updateProgressCancel();
            } else {
                this.headerLabel.setText("");
                setSelectedTab(INDEX_INVISIBLE_VIEW);
                // Without a face the panel just closes; beautyMode and the canvases are left as
                // they are.
                if (isFaceDetected) {
                    // The previewed filter reverts to the committed one. Both working canvases are
                    // repainted from savedSessionBitmap before the saved curve is put back on the
                    // preview.
                    selectedFilterIndex = beautyView.parameters.savedFilterIndex;
                    updateProgressCancel();
                    beautyView.sessionCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, beautyView.paintBtm);
                    beautyView.filterCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, beautyView.paintBtm);
                    beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);

                    beautyView.setViewMatrix(viewWidth, viewHeight);

                    savedCanvasChanged = false;
                    beautyMode = BEAUTY_MODE.CANCEL;
                }
            }
        } else if (viewId == R.id.beauty_button_edit) {
            headerLabel.setText(R.string.edit);
            setSelectedTab(INDEX_EDIT);
        } else if (viewId == R.id.beauty_auto) {
            // AUTO opens the filter strip. The auto beauty effect itself is started by
            // beauty_auto_switch, and the filter choice is committed only by Apply.
            headerLabel.setText(R.string.auto);
            beautyMode = BEAUTY_MODE.AUTO;
            setSelectedTab(INDEX_AUTO_FILTER);
            openFilterFragment();
            beautyView.progress = 0;
            if (!isFaceDetected) {
            }
        } else if (viewId == R.id.beauty_button_skin) {
            headerLabel.setText(R.string.skin);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.SKIN;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(0);
        } else if (viewId == R.id.beauty_button_acne || viewId == R.id.beauty_panel_auto
                || viewId == R.id.beauty_panel_manual) {
            headerLabel.setText(R.string.acne);
            // Three buttons share this branch: the toolbar acne button enters ACNE in manual mode,
            // and the auto and manual panel buttons switch within it. Both acne working copies are
            // recreated from the saved image when missing or recycled, because Apply and Cancel
            // recycle them.
            boolean goManual = false;
            if (beautyView.acneSessionBitmap == null || beautyView.acneSessionBitmap.isRecycled()) {
                beautyView.acneSessionBitmap = beautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (beautyView.acneSessionBitmap2 == null || beautyView.acneSessionBitmap2.isRecycled()) {
                beautyView.acneSessionBitmap2 = beautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            beautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
            beautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
            beautyUndo.setImageResource(R.drawable.beauty_ic_undo_disabled);
            if (view.getId() == R.id.beauty_button_acne) {
                setFooterMode(FOOTER_MODE_PANEL_ACNE);
                beautyMode = BEAUTY_MODE.ACNE;
                setSelectedTab(INDEX_PANEL);
                editLandmark.setVisibility(View.INVISIBLE);
                goManual = true;
            }
            if (view.getId() == R.id.beauty_panel_auto) {
                beautyView.isManual = false;
                beautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                beautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                beautyUndo.setImageResource(R.drawable.beauty_ic_undo_disabled);
                beautyCustomSeekbar.setProgress(0);
                beautyView.progress = 0;
            } else if (view.getId() == R.id.beauty_panel_manual || goManual) {
                if (isFaceDetected) {
                    if (goManual) {
                        // A fresh entry starts manual mode from the saved image with the saved
                        // curve. Switching from auto to manual starts from acneSessionBitmap
                        // instead, which drawAutoAcne updates with its result.
                        beautyView.sessionCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, beautyView.paintBtm);
                        beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.sessionBitmap);
                    } else if (!goManual) {
                        if (beautyView.acneSessionBitmap != null && !beautyView.acneSessionBitmap.isRecycled()) {
                            beautyView.sessionCanvas.drawBitmap(beautyView.acneSessionBitmap, 0, 0, beautyView.paintBtm);
                        }
                        beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.sessionBitmap);
                    }
                }
                beautyView.isManual = true;
                // The first manual entry sets the slider to 15 and the radius to 17 / minScale,
                // matching the listener's 15/2 + 10 = 17. Later entries invert that formula:
                // radius 34 at minScale 0.5 gives (17 − 10) × 2 = 14.
                if (!beautyView.isManualAcneInit) {
                    beautyView.initManualAcne();
                    beautyCustomSeekbar.setProgress(15);
                    beautyView.circleRadius = (int) (17 / beautyView.minScale);
                } else {
                    beautyCustomSeekbar.setProgress((int) (beautyView.circleRadius * beautyView.minScale - 10) * 2);
                }
                // Undo is enabled only when heals from this session exist.
                if (beautyView.mHeals != null && beautyView.mHeals.size() > 0) {
                    beautyUndo.setImageResource(R.drawable.beauty_ic_undo);
                }
            }
        } else if (viewId == R.id.beauty_button_slim) {
            headerLabel.setText(R.string.slim);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.SLIM;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(0);
        } else if (viewId == R.id.beauty_button_eye_bag) {
            headerLabel.setText(R.string.eyebag);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.EYEBAG;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            // EYEBAG and BRIGHTEN reopen at the value stored by their last Apply. beautyMode is
            // set before setProgress, so when the value changes the listener records it as its own
            // progress.
            beautySeekbar.setProgress(beautyView.parameters.progressEyeBag);
            beautyView.progress = beautyView.parameters.progressEyeBag;
        } else if (viewId == R.id.beauty_button_enlarge) {
            headerLabel.setText(R.string.enlarge);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.ENLARGE;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            // The slider opens near neutral at 12, while beautyView.progress is restored from
            // parameters. On release the listener copies its own progress, last set from a slider,
            // into beautyView, and that is the value the warp uses.
            beautySeekbar.setProgress(12);
            beautyView.progress = beautyView.parameters.progressEnlarge;
        } else if (viewId == R.id.beauty_button_nose) {
            headerLabel.setText("Nose");
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.NOSE;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(12);
            beautyView.progress = beautyView.parameters.progressNose;
        } else if (viewId == R.id.beauty_button_mouth) {
            headerLabel.setText("Mouth");
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.MOUTH;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(12);
            beautyView.progress = beautyView.parameters.progressMouth;
        } else if (viewId == R.id.beauty_button_brighten) {
            headerLabel.setText(R.string.bright);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.BRIGHTEN;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(beautyView.parameters.progressBrighten);
            beautyView.progress = beautyView.parameters.progressBrighten;
        } else if (viewId == R.id.beauty_button_lips) {
            // The colour tools share the colour tab. Each rebuilds colorAdapter for its palette,
            // restores its last colour index and reattaches the adapter, since the RecyclerView
            // would otherwise keep the previous tool's adapter. Slider and progress start at 15.
            editLandmark.setVisibility(View.VISIBLE);
            headerLabel.setText(R.string.lip);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.LIP;
            switchContainer.setVisibility(View.VISIBLE);
            blushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(INDEX_COLOR);
            colorSeekBar.setProgress(15);
            beautyView.progress = 15;
            openLipColorFragment();
            colorAdapter.setSelectedIndex(selectedLipColorIndex);
            colorRecyclerView.setAdapter(colorAdapter);
        } else if (viewId == R.id.beauty_button_teeth) {
            editLandmark.setVisibility(View.VISIBLE);
            this.headerLabel.setText(R.string.teeth);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.TEETH;
            setSelectedTab(INDEX_PANEL);
            beautySeekbar.setProgress(0);
            beautyView.progress = 0;
        } else if (viewId == R.id.beauty_button_eyecolor) {
            editLandmark.setVisibility(View.VISIBLE);
            this.headerLabel.setText(R.string.eyecolor);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.EYECOLOR;
            switchContainer.setVisibility(View.INVISIBLE);
            blushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(INDEX_COLOR);
            colorSeekBar.setProgress(15);
            beautyView.progress = 15;
            openEyeColorFragment();
            colorAdapter.setSelectedIndex(selectedEyeColorIndex);
            colorRecyclerView.setAdapter(colorAdapter);
        } else if (viewId == R.id.beauty_button_base) {
            this.headerLabel.setText(R.string.base);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.BASE;
            switchContainer.setVisibility(View.INVISIBLE);
            blushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(INDEX_COLOR);
            editLandmark.setVisibility(View.INVISIBLE);
            colorSeekBar.setProgress(15);
            beautyView.progress = 15;
            openBaseColorFragment();
            colorAdapter.setSelectedIndex(selectedBaseColorIndex);
            colorRecyclerView.setAdapter(colorAdapter);
        } else if (viewId == R.id.beauty_button_blush) {
            headerLabel.setText(R.string.blush);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.BLUSH;
            switchContainer.setVisibility(View.INVISIBLE);
            blushStyleContainer.setVisibility(View.VISIBLE);
            setSelectedTab(INDEX_COLOR);
            editLandmark.setVisibility(View.INVISIBLE);
            colorSeekBar.setProgress(15);
            beautyView.progress = 15;
            openBlushColorFragment();
            colorAdapter.setSelectedIndex(selectedBlushColorIndex);
            colorRecyclerView.setAdapter(colorAdapter);

            // Style 1 is highlighted to match the initBlush(1) default used when no blush shape
            // has been built.
            blush1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush2.setBackgroundColor(Color.TRANSPARENT);
            blush3.setBackgroundColor(Color.TRANSPARENT);
            blush4.setBackgroundColor(Color.TRANSPARENT);
        } else if (viewId == R.id.beauty_button_cancel_image) {
            backButtonAlertBuilder();
        } else if (viewId == R.id.button_lib_ok || viewId == R.id.button_lib_cancel) {
            setSelectedTab(INDEX_INVISIBLE_VIEW);
        } else if (viewId == R.id.button_straighten_rotate_left) {
            // Rotations and flips change only the view matrix. The bitmaps, and so the saved JPEG,
            // are not affected.
            beautyView.setScaleMatrix(BeautyView.MATRIX_MODE_ROTATE_LEFT);
        } else if (viewId == R.id.button_straighten_rotate_right) {
            beautyView.setScaleMatrix(BeautyView.MATRIX_MODE_ROTATE_RIGHT);
        } else if (viewId == R.id.button_straighten_flip_horizontal) {
            beautyView.setScaleMatrix(BeautyView.MATRIX_MODE_FLIP_HORIZONTAL);
        } else if (viewId == R.id.button_straighten_flip_vertical) {
            beautyView.setScaleMatrix(BeautyView.MATRIX_MODE_FLIP_VERTICAL);
        } else if (viewId == R.id.beauty_edit_reset) {
            beautyView.setScaleMatrix(BeautyView.MATRIX_MODE_CENTER);
        } else if (viewId == R.id.beauty_button_save_image) {
            setSelectedTab(INDEX_INVISIBLE_VIEW);
            // Saves filterBitmap, the current preview, and then opens SaveImageActivity with the
            // file.
            new SaveImageTask(beautyView).execute(SAVE_NORMAL);
        } else if (viewId == R.id.beauty_button_save_reset) {
            // Reset draws the source into all three canvases and uploads it as the try-on texture.
            // It clears the heals, the parameters with their landmark snapshots, and the filter
            // choice. It also clears the init flags of brighten, dark circles, enlarge, slim and
            // manual acne, so those tools rebuild from the original.
            beautyView.savedSessionCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            beautyView.sessionCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            beautyView.filterCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            if (beautyView.mHeals != null && beautyView.mHeals.size() > 0)
                beautyView.mHeals.clear();
            beautyView.parameters.reset();
            selectedFilterIndex = 0;

            beautyView.isBrightenInit = false;
            beautyView.isDarkCircleInit = false;
            beautyView.isEnlargeInit = false;
            beautyView.isSlimFaceInit = false;
            beautyView.isManualAcneInit = false;

            UlsMaskTryOnImage.updateTexture(sourceBitmap);
            setSelectedTab(INDEX_INVISIBLE_VIEW);

            beautyView.invalidate();
        } else if (viewId == R.id.beauty_undo) {
            // Undo removes the last heal (mHeals keeps insertion order) and rebuilds the manual
            // preview from acneSessionBitmap and the remaining heals. It acts only in manual mode,
            // and disables its icon once the list is empty.
            beautyMode = BEAUTY_MODE.ACNE;
            if (beautyView.isManual) {
                if (beautyView.mHeals.size() > 0)
                    beautyView.mHeals.remove(getLastElement(beautyView.mHeals));
                if (beautyView.mHeals.size() == 0) {
                    beautyUndo.setImageResource(R.drawable.beauty_ic_undo_disabled);
                }
                beautyView.drawManualAcne();
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        } else if (viewId == R.id.beauty_help) {
            // The help overlay is inflated once and attached on first use; after that it is only
            // shown or hidden.
            if (mainLayout == null)
                mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
            if (paintOverlay == null)
                paintOverlay = getLayoutInflater().inflate(R.layout.beauty_acne_help, mainLayout, false);
            if (paintOverlay.getParent() == null) {
                mainLayout.addView(paintOverlay);
            }
            if (paintOverlay.getVisibility() != View.VISIBLE)
                paintOverlay.setVisibility(View.VISIBLE);
        } else if (viewId == R.id.beauty_acne_help_layout) {
            if (paintOverlay != null && paintOverlay.getVisibility() == View.VISIBLE)
                paintOverlay.setVisibility(View.GONE);
        } else if (viewId == R.id.beauty_button_landmark_edit) {
            // Landmark editing needs the points of the current mode to be present
            boolean pass = false;
            // pass means abort. It is set when the current tool's landmarks or pupils are missing,
            // and the button then does nothing.
            if (beautyMode.equals(BEAUTY_MODE.EYECOLOR)) {
                if (beautyView.leftEyeLandmarks == null || beautyView.leftEyeLandmarks.size() == 0
                        || beautyView.rightEyeLandmarks == null || beautyView.rightEyeLandmarks.size() == 0
                        || beautyView.pupilLeft == null || beautyView.pupilRight == null)
                    pass = true;
            } else if (beautyMode.equals(BEAUTY_MODE.TEETH)) {
                if (beautyView.inMouthLandmarks == null || beautyView.inMouthLandmarks.size() == 0)
                    pass = true;
            } else if (beautyMode.equals(BEAUTY_MODE.LIP)) {
                if (beautyView.inMouthLandmarks == null || beautyView.inMouthLandmarks.size() == 0
                        || beautyView.outMouthLandmarks == null || beautyView.outMouthLandmarks.size() == 0)
                    pass = true;
            }
            if (pass) return;
            setSelectedTab(INDEX_PANEL);
            editLandmark.setVisibility(View.INVISIBLE);
            // Same magnifier geometry as initManualAcne: two squares of side 2·magnifyArea in the
            // top corners. On a 1080 px wide screen magnifyArea is 180, giving (0,0)-(360,360) and
            // (720,0)-(1080,360).
            if (measuredWidth != 0)
                beautyView.magnifyArea = measuredWidth / 6;
            else
                beautyView.magnifyArea = sourceBitmap.getWidth() / 6;
            if (beautyView.leftDrawRect == null)
                beautyView.leftDrawRect = new Rect(0, 0, beautyView.magnifyArea * 2, beautyView.magnifyArea * 2);
            if (beautyView.rightDrawRect == null) {
                int width = measuredWidth != 0 ? measuredWidth : sourceBitmap.getWidth();
                beautyView.rightDrawRect = new Rect(width - beautyView.magnifyArea * 2, 0, width, beautyView.magnifyArea * 2);
            }
            if (beautyView.magnifyRect == null)
                beautyView.magnifyRect = new RectF();
            if (beautyView.magnifyDstRect == null)
                beautyView.magnifyDstRect = new RectF();
            if (beautyView.tmpRect == null)
                beautyView.tmpRect = new Rect();
            // mRectPaint is shared with the acne, brighten and dark-circle code. Here it becomes a
            // white anti-aliased fill for the markers drawn into sessionCanvas while dragging.
            if (beautyView.mRectPaint == null)
                beautyView.mRectPaint = new Paint();
            beautyView.mRectPaint.setColor(Color.WHITE);
            beautyView.mRectPaint.setStrokeWidth(1f);
            beautyView.mRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            beautyView.mRectPaint.setAntiAlias(true);
            // Markers are added in a fixed order that updateLandmark depends on: left pupil, left
            // eye points, right pupil, right eye points. The current points and pupils are copied
            // into parameters so Cancel can restore them.
            if (beautyMode.equals(BEAUTY_MODE.EYECOLOR)) {
                beautyEditLabel.setText(R.string.iris);
                beautySeekbar.setProgress(12);
                beautyModePrev = BEAUTY_MODE.EYECOLOR;
                beautyMode = BEAUTY_MODE.LANDMARK;

                // LinkedHashSet keeps that insertion order. CircleArea does not override equals or
                // hashCode, so each marker is a separate entry even when two share a position.
                beautyView.mLandmarks = new LinkedHashSet<>(14);
                beautyView.mLandmarkPointer = new SparseArray<>(1);
                beautyView.mCircles = new HashSet<>(1);

                // Pupil markers get id −1 and a hit radius of eyeRadius/5. Eye points use radius 5
                // in bitmap pixels and keep their landmark id.
                if (beautyView.pupilLeft != null)
                    beautyView.mLandmarks.add(new CircleArea(beautyView.pupilLeft.x, beautyView.pupilLeft.y, beautyView.eyeRadius / 5, beautyView.pupilLeft.x, beautyView.pupilLeft.y, Color.YELLOW, -1));
                if (beautyView.leftEyeLandmarks != null)
                    for (int i = 0; i < beautyView.leftEyeLandmarks.size(); i++) {
                        Landmark l = beautyView.leftEyeLandmarks.get(i);
                        beautyView.mLandmarks.add(new CircleArea((int) l.getPosition().x, (int) l.getPosition().y, 5, (int) l.getPosition().x, (int) l.getPosition().y, Color.WHITE, l.getId()));
                    }
                if (beautyView.pupilRight != null)
                    beautyView.mLandmarks.add(new CircleArea(beautyView.pupilRight.x, beautyView.pupilRight.y, beautyView.eyeRadius / 5, beautyView.pupilRight.x, beautyView.pupilRight.y, Color.YELLOW, -1));
                if (beautyView.rightEyeLandmarks != null)
                    for (Landmark l : beautyView.rightEyeLandmarks)
                        beautyView.mLandmarks.add(new CircleArea((int) l.getPosition().x, (int) l.getPosition().y, 5, (int) l.getPosition().x, (int) l.getPosition().y, Color.WHITE, l.getId()));

                // The snapshot copies the list contents. updateLandmark puts new Landmark objects
                // into the live lists, so the snapshot keeps the old positions.
                if (beautyView.parameters.leftEyeLandmarks != null && beautyView.leftEyeLandmarks != null && beautyView.leftEyeLandmarks.size() != 0) {
                    beautyView.parameters.leftEyeLandmarks.clear();
                    beautyView.parameters.leftEyeLandmarks.addAll(beautyView.leftEyeLandmarks);
                }

                if (beautyView.parameters.rightEyeLandmarks != null && beautyView.rightEyeLandmarks != null && beautyView.rightEyeLandmarks.size() != 0) {
                    beautyView.parameters.rightEyeLandmarks.clear();
                    beautyView.parameters.rightEyeLandmarks.addAll(beautyView.rightEyeLandmarks);
                }

                // Pupils are copied by value, so later drags of pupilLeft and pupilRight leave the
                // snapshot unchanged.
                if (beautyView.parameters.leftEyePupil != null && beautyView.pupilLeft != null) {
                    beautyView.parameters.leftEyePupil.x = beautyView.pupilLeft.x;
                    beautyView.parameters.leftEyePupil.y = beautyView.pupilLeft.y;
                }

                if (beautyView.parameters.rightEyePupil != null && beautyView.pupilRight != null) {
                    beautyView.parameters.rightEyePupil.x = beautyView.pupilRight.x;
                    beautyView.parameters.rightEyePupil.y = beautyView.pupilRight.y;
                }

                beautyView.invalidate();
            } else if (beautyMode.equals(BEAUTY_MODE.LIP)) {
                beautyEditLabel.setVisibility(View.INVISIBLE);
                beautySeekbar.setVisibility(View.INVISIBLE);
                beautyModePrev = BEAUTY_MODE.LIP;
                beautyMode = BEAUTY_MODE.LANDMARK;
                beautyView.mLandmarks = new LinkedHashSet<>(18);
                beautyView.mLandmarkPointer = new SparseArray<>(1);
                beautyView.mCircles = new HashSet<>(1);

                if (beautyView.outMouthLandmarks != null) {
                    for (Landmark l : beautyView.outMouthLandmarks) {
                        beautyView.mLandmarks.add(new CircleArea((int) l.getPosition().x, (int) l.getPosition().y, 5, (int) l.getPosition().x, (int) l.getPosition().y, Color.BLUE, l.getId()));
                    }

                    if (beautyView.parameters.outMouthLandmarks != null) {
                        beautyView.parameters.outMouthLandmarks.clear();
                        beautyView.parameters.outMouthLandmarks.addAll(beautyView.outMouthLandmarks);
                    }

                }

                if (beautyView.inMouthLandmarks != null) {
                    for (Landmark l : beautyView.inMouthLandmarks) {
                        beautyView.mLandmarks.add(new CircleArea((int) l.getPosition().x, (int) l.getPosition().y, 5, (int) l.getPosition().x, (int) l.getPosition().y, Color.CYAN, l.getId()));
                    }

                    if (beautyView.parameters.inMouthLandmarks != null) {
                        beautyView.parameters.inMouthLandmarks.clear();
                        beautyView.parameters.inMouthLandmarks.addAll(beautyView.inMouthLandmarks);
                    }
                }
                beautyView.invalidate();
            } else if (beautyMode.equals(BEAUTY_MODE.TEETH)) {
                beautyEditLabel.setVisibility(View.INVISIBLE);
                beautySeekbar.setVisibility(View.INVISIBLE);
                beautyModePrev = BEAUTY_MODE.TEETH;
                beautyMode = BEAUTY_MODE.LANDMARK;
                beautyView.mLandmarks = new LinkedHashSet<>(8);
                beautyView.mLandmarkPointer = new SparseArray<>(1);
                beautyView.mCircles = new HashSet<>(1);

                if (beautyView.inMouthLandmarks == null || beautyView.inMouthLandmarks.size() == 0) {
                    setSelectedTab(INDEX_PANEL);
                    beautyEditLabel.setVisibility(View.VISIBLE);
                    beautySeekbar.setVisibility(View.VISIBLE);
                    beautyMode = BEAUTY_MODE.TEETH;
                } else {
                    if (beautyView.inMouthLandmarks != null) {
                        for (Landmark l : beautyView.inMouthLandmarks) {
                            beautyView.mLandmarks.add(new CircleArea((int) l.getPosition().x, (int) l.getPosition().y, 5, (int) l.getPosition().x, (int) l.getPosition().y, Color.CYAN, l.getId()));
                        }

                        if (beautyView.parameters.inMouthLandmarks != null) {
                            beautyView.parameters.inMouthLandmarks.clear();
                            beautyView.parameters.inMouthLandmarks.addAll(beautyView.inMouthLandmarks);
                        }
                    }
                    beautyView.invalidate();
                }
            }
        } else if (viewId == R.id.beauty_action_switch_mouth) {
            // Keeps the label and flag in step on a click; the checked-change listener set in
            // onCreate also reacts to the same toggle.
            if (mouthSwitch.isChecked()) {
                switchText.setText(R.string.mouth_open);
                isMouthOpen = true;
            } else {
                switchText.setText(R.string.mouth_closed);
                isMouthOpen = false;
            }
        } else if (viewId == R.id.blush_style_1) {
            // Each style button highlights itself, rebuilds both cheek shapes for its style and
            // redraws with the current colour and progress.
            blush1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush2.setBackgroundColor(Color.TRANSPARENT);
            blush3.setBackgroundColor(Color.TRANSPARENT);
            blush4.setBackgroundColor(Color.TRANSPARENT);
            beautyView.initBlush(1);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (viewId == R.id.blush_style_2) {
            blush1.setBackgroundColor(Color.TRANSPARENT);
            blush2.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush3.setBackgroundColor(Color.TRANSPARENT);
            blush4.setBackgroundColor(Color.TRANSPARENT);
            beautyView.initBlush(2);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (viewId == R.id.blush_style_3) {
            blush1.setBackgroundColor(Color.TRANSPARENT);
            blush2.setBackgroundColor(Color.TRANSPARENT);
            blush3.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush4.setBackgroundColor(Color.TRANSPARENT);
            beautyView.initBlush(3);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (viewId == R.id.blush_style_4) {
            blush1.setBackgroundColor(Color.TRANSPARENT);
            blush2.setBackgroundColor(Color.TRANSPARENT);
            blush3.setBackgroundColor(Color.TRANSPARENT);
            blush4.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            beautyView.initBlush(4);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Creates a tracker for up to mMaxTrackers faces fed NV21 byte arrays and activates it with a
     * key. It initialises the tracker only when activation succeeds, and sets combined tracking
     * mode either way.
     */
    private void initialiseTracker(Context context) {

        mTracker = new UlsMultiTracker(context, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);

        // just passing activation key
        String key = "YOUR_ULS_ACTIVATION_KEY";

        boolean mbActivated = mTracker.activate(key);

        if (!mbActivated) {
            Toast.makeText(this, "Activation key failed.", Toast.LENGTH_LONG).show();

        } else {
            mTracker.initialise();
        }

        mTracker.setTrackMode(UlsTrackerMode.TRACK_COMBINED);
    }

    /**
     * Per-tool bookkeeping on Apply, switched on the tool mode before it becomes APPLY. The slider
     * value is stored in parameters so the tool reopens there, the saved curve is applied to
     * filterBitmap, and bitmaps used only by the tool are recycled. For LANDMARK it returns to the
     * parent tool instead.
     */
    private void updateProgressApply() {
        switch (beautyMode) {
            case LANDMARK:
                beautyEditLabel.setVisibility(View.VISIBLE);
                beautySeekbar.setVisibility(View.VISIBLE);
                // EYECOLOR and LIP go back to the colour tab and TEETH to the intensity panel. The
                // cleared marker set stops onDraw from drawing handles.
                if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                    setSelectedTab(INDEX_COLOR);
                    beautyMode = beautyModePrev;
                } else if (beautyModePrev.equals(BEAUTY_MODE.LIP)) {
                    setSelectedTab(INDEX_COLOR);
                    beautyMode = beautyModePrev;
                } else if (beautyModePrev.equals(BEAUTY_MODE.TEETH)) {
                    beautyEditLabel.setVisibility(View.VISIBLE);
                    beautySeekbar.setVisibility(View.VISIBLE);
                    setSelectedTab(INDEX_PANEL);
                    beautyMode = beautyModePrev;

                }

                if (beautyView.mLandmarks != null) {
                    beautyView.mLandmarks.clear();
                }
                beautyView.invalidate();
                break;
            case SKIN:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                beautyView.parameters.progressSmooth = beautyView.progress;
                break;
            case SLIM:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                beautyView.parameters.progressSlim = beautyView.progress;
                break;
            case ACNE:
                // The auto detail map is recycled only after auto mode. Both acne working copies
                // and the manual heals always go, and myClickHandler recreates the copies on the
                // next acne entry.
                if (!beautyView.isManual) {
                    beautyView.parameters.progressAutoAcne = beautyView.progress;

                    if (beautyView.detailBitmapAcne != null) {
                        beautyView.detailBitmapAcne.recycle();
                    }
                }

                if (beautyView.acneSessionBitmap != null) {
                    beautyView.acneSessionBitmap.recycle();
                }

                if (beautyView.acneSessionBitmap2 != null) {
                    beautyView.acneSessionBitmap2.recycle();
                }

                // manual acne heals are cleared here
                if (beautyView.mHeals != null && beautyView.mHeals.size() > 0) {
                    beautyView.mHeals.clear();
                }

                break;
            // Recycling the eye bags and clearing isDarkCircleInit makes the next EYEBAG session
            // rebuild them from the newly committed image.
            case EYEBAG:
                if (beautyView.leftEyeBag != null && !beautyView.leftEyeBag.isRecycled()) {
                    beautyView.leftEyeBag.recycle();
                }
                if (beautyView.rightEyeBag != null && !beautyView.rightEyeBag.isRecycled()) {
                    beautyView.rightEyeBag.recycle();
                }
                beautyView.isDarkCircleInit = false;

                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                beautyView.parameters.progressEyeBag = beautyView.progress;

                break;
            case ENLARGE:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                beautyView.parameters.progressEnlarge = beautyView.progress;
                break;
            case BRIGHTEN:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                beautyView.parameters.progressBrighten = beautyView.progress;
                break;
            case LIP:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                break;
            case BLUSH:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                break;
            case BASE:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                break;
            case EYECOLOR:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                break;
            case TEETH:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                break;
            // Recycles the auto beauty buffers and lets the particle animation play again in the
            // next AUTO session.
            case AUTO:
                beautyView.setCurveFilter(beautyView.parameters.savedFilterIndex, beautyView.filterBitmap);
                if (beautyView.detailBitmapBeauty != null) {
                    beautyView.detailBitmapBeauty.recycle();
                }
                if (beautyView.dstBitmapBeauty != null) {
                    beautyView.dstBitmapBeauty.recycle();
                }
                if (beautyView.progress != 0) {
                }
                isAnimShowed = false;

                break;

        }


    }

    /**
     * Walks the iterator to the end, since sets give no direct access to their last element. The
     * collection must not be empty: next() on an empty iterator throws NoSuchElementException, so
     * the undo branch checks the size first.
     */
    private Object getLastElement(final Collection c) {
        final Iterator itr = c.iterator();
        Object lastElement = itr.next();
        while (itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }


    /**
     * Per-tool cleanup on Cancel, switched on the tool mode. For LANDMARK it copies the snapshots
     * taken when editing began back into the live landmark lists and pupils, discarding any drags
     * made since.
     */
    private void updateProgressCancel() {
        switch (beautyMode) {
            case LANDMARK:
                beautyEditLabel.setVisibility(View.VISIBLE);
                beautySeekbar.setVisibility(View.VISIBLE);
                if (beautyView.mLandmarks != null) {
                    beautyView.mLandmarks.clear();
                }

                if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                    setSelectedTab(INDEX_COLOR);
                    beautyMode = beautyModePrev;
                    if (beautyView.pupilLeft != null && beautyView.parameters.leftEyePupil != null) {
                        beautyView.pupilLeft.x = beautyView.parameters.leftEyePupil.x;
                        beautyView.pupilLeft.y = beautyView.parameters.leftEyePupil.y;
                    }
                    if (beautyView.pupilRight != null && beautyView.parameters.rightEyePupil != null) {
                        beautyView.pupilRight.x = beautyView.parameters.rightEyePupil.x;
                        beautyView.pupilRight.y = beautyView.parameters.rightEyePupil.y;
                    }
                    if (beautyView.leftEyeLandmarks != null && beautyView.parameters.leftEyeLandmarks != null) {
                        beautyView.leftEyeLandmarks.clear();
                        beautyView.leftEyeLandmarks.addAll(beautyView.parameters.leftEyeLandmarks);
                    }
                    if (beautyView.rightEyeLandmarks != null && beautyView.parameters.rightEyeLandmarks != null) {
                        beautyView.rightEyeLandmarks.clear();
                        beautyView.rightEyeLandmarks.addAll(beautyView.parameters.rightEyeLandmarks);
                    }
                } else if (beautyModePrev.equals(BEAUTY_MODE.LIP)) {
                    setSelectedTab(INDEX_COLOR);
                    beautyMode = beautyModePrev;
                    if (beautyView.outMouthLandmarks != null && beautyView.parameters.outMouthLandmarks != null) {
                        beautyView.outMouthLandmarks.clear();
                        beautyView.outMouthLandmarks.addAll(beautyView.parameters.outMouthLandmarks);
                    }
                    if (beautyView.inMouthLandmarks != null && beautyView.parameters.inMouthLandmarks != null) {
                        beautyView.inMouthLandmarks.clear();
                        beautyView.inMouthLandmarks.addAll(beautyView.parameters.inMouthLandmarks);
                    }
                } else if (beautyModePrev.equals(BEAUTY_MODE.TEETH)) {
                    setSelectedTab(INDEX_PANEL);
                    beautyMode = beautyModePrev;
                    if (beautyView.inMouthLandmarks != null && beautyView.parameters.inMouthLandmarks != null) {
                        beautyView.inMouthLandmarks.clear();
                        beautyView.inMouthLandmarks.addAll(beautyView.parameters.inMouthLandmarks);
                    }
                }
                beautyView.invalidate();
                break;
            case ACNE:
                // The detail map is kept while AcneTask is running, since that task is still
                // creating and writing detailBitmapAcne.
                if (!beautyView.isManual && !isAcneDetecting && beautyView.detailBitmapAcne != null) {
                    beautyView.detailBitmapAcne.recycle();
                }
                if (beautyView.mHeals != null && beautyView.mHeals.size() > 0) {
                    beautyView.mHeals.clear();
                }
                if (beautyView.acneSessionBitmap != null) {
                    beautyView.acneSessionBitmap.recycle();
                }

                if (beautyView.acneSessionBitmap2 != null) {
                    beautyView.acneSessionBitmap2.recycle();
                }
                break;
            case EYEBAG:
                if (beautyView.leftEyeBag != null && !beautyView.leftEyeBag.isRecycled()) {
                    beautyView.leftEyeBag.recycle();
                }
                if (beautyView.rightEyeBag != null && !beautyView.rightEyeBag.isRecycled()) {
                    beautyView.rightEyeBag.recycle();
                }
                beautyView.isDarkCircleInit = false;

                break;
            // AUTO follows the same rule for the acne detail map and re-arms the particle
            // animation.
            case AUTO:
                if (!isAcneDetecting && beautyView.detailBitmapAcne != null) {
                    beautyView.detailBitmapAcne.recycle();
                }

                isAnimShowed = false;
                break;
        }
    }


    /**
     * Switches the footer between the plain intensity slider and the acne controls. Any other
     * value only updates footerMode.
     */
    void setFooterMode(int mode) {
        footerMode = mode;
        if (mode == FOOTER_MODE_PANEL) {
            customContainer.setVisibility(View.INVISIBLE);
            autoManualContainer.setVisibility(View.INVISIBLE);
            seekbarContainer.setVisibility(View.VISIBLE);

        } else if (mode == FOOTER_MODE_PANEL_ACNE) {
            customContainer.setVisibility(View.VISIBLE);
            autoManualContainer.setVisibility(View.VISIBLE);
            seekbarContainer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Replaces colorAdapter with one over the lip palette; the caller attaches it. The index
     * listener refreshes the preview. The selected-index listener stores the choice and reruns
     * LipColorTask, initialising the mask first when needed. Eye colour, blush and base below
     * follow the same pattern.
     */
    public void openLipColorFragment() {
        MyRecyclerView.RecyclerAdapterIndexChangedListener colorAdapterIndexChangedListener = new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        };

        colorAdapter = new MyRecyclerView(BeautyHelper.colorPaletteLip, colorAdapterIndexChangedListener, 100, false);
        colorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedLipColorIndex = index;

                if (!beautyView.isLipInit) {
                    beautyView.initLip();
                }

                if (beautyView.isLipInit) {
                    new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

    }

    /**
     * Eye colour palette adapter. A new colour reruns EyeColorTask, which tints the cached mask
     * pixels before drawing.
     */
    public void openEyeColorFragment() {
        MyRecyclerView.RecyclerAdapterIndexChangedListener colorAdapterIndexChangedListener = new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        };

        colorAdapter = new MyRecyclerView(BeautyHelper.colorPaletteEyeColor, colorAdapterIndexChangedListener, 100, false);
        colorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedEyeColorIndex = index;

                if (!beautyView.isEyeColorInit) {
                    beautyView.initEyeColor();
                }

                if (beautyView.isEyeColorInit) {
                    new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Blush palette adapter. It builds style 1 when no blush shape exists yet; otherwise it keeps
     * the chosen style.
     */
    public void openBlushColorFragment() {
        MyRecyclerView.RecyclerAdapterIndexChangedListener colorAdapterIndexChangedListener = new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        };

        colorAdapter = new MyRecyclerView(BeautyHelper.colorPaletteBlush, colorAdapterIndexChangedListener, 100, false);
        colorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedBlushColorIndex = index;

                if (!beautyView.isBlushInit) {
                    beautyView.initBlush(1);
                }

                if (beautyView.isBlushInit) {
                    new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }


    /**
     * Base palette adapter. The chosen index also sets BaseTask's blend mode: 2 for the first
     * colour and 1 for the others.
     */
    public void openBaseColorFragment() {
        MyRecyclerView.RecyclerAdapterIndexChangedListener colorAdapterIndexChangedListener = new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        };

        colorAdapter = new MyRecyclerView(BeautyHelper.colorPaletteBase, colorAdapterIndexChangedListener, 100, false);
        colorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedBaseColorIndex = index;

                if (!beautyView.isBaseInit) {
                    beautyView.initBase();
                }
                if (beautyView.isBaseInit) {
                    new BaseTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

    }

    /**
     * Writes dragged markers back into the model after a LANDMARK lift. For EYECOLOR it relies on
     * mLandmarks' insertion order, takes six points per eye and regenerates ids 36–41 and 42–47.
     * For LIP and TEETH, each marker's id indexes face.landmarks; the mouth lists are re-derived
     * from face, and the mask is rebuilt before the task reruns.
     */
    private void updateLandmark(){
        if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {

            if (beautyView.mLandmarks != null && beautyView.mLandmarks.size() != 0)
            {
                CircleArea circleArea;
                Iterator<CircleArea> iterator = beautyView.mLandmarks.iterator();
                // left eye landmarks are 36..41, right eye landmarks are 42..47
                int i = 36;
                // A pupil marker is consumed only when that pupil exists, mirroring how the
                // markers were added. This keeps the iterator aligned with the eye points.
                if (beautyView.pupilLeft != null) {
                    CircleArea pupilLeft = iterator.next();
                    beautyView.pupilLeft.x = pupilLeft.centerX;
                    beautyView.pupilLeft.y = pupilLeft.centerY;
                }
                if (beautyView.leftEyeLandmarks != null) {
                    beautyView.leftEyeLandmarks.clear();
                    for (; i <= 41; i++) {
                        circleArea = iterator.next();
                        PointF point = new PointF(circleArea.centerX, circleArea.centerY);
                        Landmark landmark = new Landmark(point, i);
                        beautyView.leftEyeLandmarks.add(landmark);
                    }
                }
                if (beautyView.pupilRight != null) {
                    CircleArea pupilRight = iterator.next();
                    beautyView.pupilRight.x = pupilRight.centerX;
                    beautyView.pupilRight.y = pupilRight.centerY;
                }
                if (beautyView.rightEyeLandmarks != null) {
                    beautyView.rightEyeLandmarks.clear();
                    for (i = 42; i <= 47; i++) {
                        circleArea = iterator.next();
                        PointF point = new PointF(circleArea.centerX, circleArea.centerY);
                        Landmark landmark = new Landmark(point, i);
                        beautyView.rightEyeLandmarks.add(landmark);
                    }
                }
            }
        } else if (beautyModePrev.equals(BEAUTY_MODE.LIP)) {
            if (beautyView.mLandmarks != null) {
                Iterator<CircleArea> iterator = beautyView.mLandmarks.iterator();
                while (iterator.hasNext()) {
                    CircleArea circleArea = iterator.next();

                    PointF point = new PointF(circleArea.centerX, circleArea.centerY);
                    Landmark landmark = new Landmark(point, circleArea.id);

                    // Replaces the landmark at the marker's id, so ids must be valid indexes into
                    // face.landmarks, as set when the markers were created.
                    beautyView.face.landmarks.set(circleArea.id, landmark);
                }
            }

            if (beautyView.outMouthLandmarks != null) {
                beautyView.outMouthLandmarks.clear();
                beautyView.outMouthLandmarks.addAll(beautyView.face.getOuterMouthLandmarks());
            }

            if (beautyView.inMouthLandmarks != null) {
                beautyView.inMouthLandmarks.clear();
                beautyView.inMouthLandmarks.addAll(beautyView.face.getInnerMouthLandmarks());
            }

            // initLip runs unconditionally here, because the paths and the lip rectangle depend on
            // the moved points.
            beautyView.initLip();

            new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (beautyModePrev.equals(BEAUTY_MODE.TEETH)) {

            if (beautyView.mLandmarks != null) {
                Iterator<CircleArea> iterator = beautyView.mLandmarks.iterator();
                while (iterator.hasNext()) {
                    CircleArea circleArea = iterator.next();

                    PointF point = new PointF(circleArea.centerX, circleArea.centerY);
                    Landmark landmark = new Landmark(point, circleArea.id);

                    beautyView.face.landmarks.set(circleArea.id, landmark);
                }
            }

            if (beautyView.inMouthLandmarks != null) {
                beautyView.inMouthLandmarks.clear();
                beautyView.inMouthLandmarks.addAll(beautyView.face.getInnerMouthLandmarks());
            }

            beautyView.initTeeth();

            new TeethTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Hands a written file to SaveImageActivity along with sharing text, the target folder and ad
     * settings. Its result comes back to onActivityResult under SAVE_IMAGE_ID. A null path does
     * nothing.
     */
    void saveNormal(String resultPath) {
        // save image normal way
        Intent saveIntent = new Intent(context, SaveImageActivity.class);

        if (resultPath != null) {
            saveIntent.putExtra("imagePath", resultPath);
            saveIntent.putExtra("urlFacebookLike", getString(R.string.facebook_like_url));
            saveIntent.putExtra("proVersionUrl", "");
            saveIntent.putExtra("folder", getString(R.string.directory));
            saveIntent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            saveIntent.putExtra("should_show_ads", !CommonLibrary.isAppPro(context));
            saveIntent.putExtra("show_inter_ad", !CommonLibrary.isAppPro(context) && context.getResources().getBoolean(R.bool.showInterstitialAds));

            boolean isShowInterstitialAd = !CommonLibrary.isAppPro(context) && context.getResources().getBoolean(R.bool.showInterstitialAds);
            saveIntent.putExtra("show_inter_ad", isShowInterstitialAd);
            startActivityForResult(saveIntent, SAVE_IMAGE_ID);
        }
    }

    // tints the eye contact mask with the selected eye color and draws it over both eyes
    public class EyeColorTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public EyeColorTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Runs once per colour or size change. Each eye is processed on a crop of the saved image
         * sized to leftMaskRect or rightMaskRect. In each crop, everything outside the eye outline
         * is cleared, the lens is drawn with SRC_IN so it survives only inside the eye, and the
         * crop is drawn over sessionCanvas. The right eye is handled only after the left
         * succeeded.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // reset to original image firstly
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

            // The palette colour is blended into the cached mask pixels. These are written back
            // into eyeContactMask, which is then drawn over the lens bitmap.
            if (bv.eyeContactMaskPix != null) {
                BeautyHelper.eyeColorBlendMultiply(bv.eyeContactMaskPix, BeautyHelper.colorPaletteEyeColor[selectedEyeColorIndex]);
                bv.eyeContactMask.setPixels(bv.eyeContactMaskPix, 0, bv.eyeContactMask.getWidth(), 0, 0, bv.eyeContactMask.getWidth(), bv.eyeContactMask.getHeight());

                // check here if we are getting a new bitmap created properly or not
                if (bv.eyeContact != null && !bv.eyeContact.isRecycled()) {
                    bv.eyeContactCanvas = new Canvas(bv.eyeContact);

                    Paint overlayPaint = new Paint();
                    overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

                    if (bv.eyeContactMask != null && !bv.eyeContactMask.isRecycled()) {
                        bv.eyeContactCanvas.drawBitmap(bv.eyeContactMask, 0, 0, null);


                        // left eye
                        if (bv.eyeColorBitmapLeft != null && !bv.eyeColorBitmapLeft.isRecycled()) {
                            Canvas leftEyeCanvas = new Canvas(bv.eyeColorBitmapLeft);
                            // Each crop starts as a copy of the saved image under its mask rect.
                            leftEyeCanvas.drawBitmap(bv.savedSessionBitmap, bv.leftMaskRect, new Rect(0, 0, bv.leftMaskRect.width(), bv.leftMaskRect.height()), null);

                            if (bv.leftEyeLandmarks != null && bv.leftEyeLandmarks.size() != 0) {
                                bv.leftEyePath = BeautyHelper.drawPath(bv.leftEyeLandmarks);
                                bv.leftEyePath.offset(-bv.leftMaskRect.left, -bv.leftMaskRect.top);
                                // INVERSE_EVEN_ODD fills everything outside the eye outline, so
                                // drawing the path with CLEAR erases the crop around the eye.
                                bv.leftEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                                // clear everything outside the eye
                                Paint leftClearPaint = new Paint();
                                leftClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                leftEyeCanvas.drawPath(bv.leftEyePath, leftClearPaint);

                                Paint leftContactPaint = new Paint();
                                // SRC_IN keeps lens pixels only where the crop is still opaque,
                                // which after the clear is the inside of the eye.
                                leftContactPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                                // The lens square is centred on the pupil in crop coordinates.
                                // Pupil (200,150), eyeRadius 40 and mask origin (170,130) give
                                // (200 − 20 − 170, 150 − 20 − 130) = (10, 0).
                                if (bv.eyeContact != null && !bv.eyeContact.isRecycled() && bv.pupilLeft != null) {
                                    // make a pupilLeft eye using this
                                    leftEyeCanvas.drawBitmap(bv.eyeContact, bv.pupilLeft.x - beautyView.eyeRadius / 2 - bv.leftMaskRect.left, bv.pupilLeft.y - beautyView.eyeRadius / 2 - bv.leftMaskRect.top, leftContactPaint);

                                    // restore original image
                                    bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                                    Paint eyeColorPaint = new Paint();
                                    // Alpha rises by 5 per slider step: progress 15, the colour
                                    // tools' starting value, gives 75 of 255, and the maximum 25
                                    // gives 125. The 2 px blur softens the crop edges.
                                    eyeColorPaint.setAlpha(bv.progress * 5);
                                    eyeColorPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
                                    if (bv.eyeColorBitmapLeft != null && !bv.eyeColorBitmapLeft.isRecycled()) {
                                        bv.sessionCanvas.drawBitmap(bv.eyeColorBitmapLeft, bv.leftMaskRect.left, bv.leftMaskRect.top, eyeColorPaint);

                                        // right eye
                                        if (bv.eyeColorBitmapRight != null && !bv.eyeColorBitmapRight.isRecycled()) {
                                            Canvas rightEyeCanvas = new Canvas(bv.eyeColorBitmapRight);
                                            rightEyeCanvas.drawBitmap(bv.savedSessionBitmap, bv.rightMaskRect, new Rect(0, 0, bv.rightMaskRect.width(), bv.rightMaskRect.height()), null);

                                            if (bv.rightEyeLandmarks != null && bv.rightEyeLandmarks.size() != 0) {
                                                bv.rightEyePath = BeautyHelper.drawPath(bv.rightEyeLandmarks);
                                                bv.rightEyePath.offset(-bv.rightMaskRect.left, -bv.rightMaskRect.top);
                                                bv.rightEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                                                // clear everything outside the eye
                                                rightEyeCanvas.drawPath(bv.rightEyePath, leftClearPaint);
                                                if (bv.eyeContact != null && !bv.eyeContact.isRecycled() && bv.pupilRight != null) {
                                                    // make a pupilRight eye using this
                                                    rightEyeCanvas.drawBitmap(bv.eyeContact, bv.pupilRight.x - beautyView.eyeRadius / 2 - bv.rightMaskRect.left, bv.pupilRight.y - beautyView.eyeRadius / 2 - bv.rightMaskRect.top, leftContactPaint);

                                                    if (bv.eyeColorBitmapRight != null && !bv.eyeColorBitmapRight.isRecycled()) {
                                                        bv.sessionCanvas.drawBitmap(bv.eyeColorBitmapRight, bv.rightMaskRect.left, bv.rightMaskRect.top, eyeColorPaint);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /**
         * Runs on the UI thread after the background work: rebuilds the filtered preview from
         * sessionBitmap and redraws. dismiss is wrapped in a try because it can throw once the
         * dialog's window is gone, for instance after the activity has finished.
         */
        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public class BaseTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BaseTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Foundation effect over the face rectangle. A blurred oval in the palette colour fills
         * baseBitmap, and the eyes, mouth and the four corner triangles from initBase are painted
         * over in blurred white. colorBlendBase combines that layer with the saved face pixels,
         * and the result is drawn at faceRect. Runs only once initBase has built the border paths.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (bv.baseDrawPaint != null && bv.border != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                // Alpha is progress × 10: 15 gives 150, and 25 gives 250, close to opaque.
                bv.baseDrawPaint.setAlpha(bv.progress * 10);
                bv.basePaint.setColor(BeautyHelper.colorPaletteBase[selectedBaseColorIndex]);

                // Cleared first, so the oval and masks do not build on the previous run.
                bv.baseBitmap.eraseColor(Color.TRANSPARENT);
                bv.baseCanvas.drawOval(new RectF(0, 0, bv.faceRect.width(), bv.faceRect.height()), bv.basePaint);

                Paint whitePaint = new Paint();
                whitePaint.setColor(Color.WHITE);
                whitePaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
                bv.baseCanvas.drawPath(bv.baseEyePathLeft, whitePaint);
                bv.baseCanvas.drawPath(bv.baseEyePathRight, whitePaint);
                bv.baseCanvas.drawPath(bv.baseMouthPath, whitePaint);

                // The corners get a much wider blur, a twelfth of the face width: 24 px for a 288
                // px wide face.
                whitePaint.setMaskFilter(new BlurMaskFilter(bv.faceRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
                bv.baseCanvas.drawPath(bv.border, whitePaint);
                bv.baseCanvas.drawPath(bv.border1, whitePaint);
                bv.baseCanvas.drawPath(bv.border2, whitePaint);
                bv.baseCanvas.drawPath(bv.border3, whitePaint);

                int[] tmpBasePix = new int[bv.baseBitmap.getWidth() * bv.baseBitmap.getHeight()];
                // Reads the face-sized block of the saved image at faceRect's origin, using
                // baseBitmap's width as stride. faceRect and baseBitmap must therefore have the
                // same size, as initBase allocates them.
                bv.savedSessionBitmap.getPixels(tmpBasePix, 0, bv.baseBitmap.getWidth(), bv.faceRect.left, bv.faceRect.top, bv.baseBitmap.getWidth(), bv.baseBitmap.getHeight());
                bv.baseBitmap.getPixels(bv.basePix, 0, bv.baseBitmap.getWidth(), 0, 0, bv.baseBitmap.getWidth(), bv.baseBitmap.getHeight());
                // Mode 2 is used for the first base colour and mode 1 for the others.
                BeautyHelper.colorBlendBase(tmpBasePix, bv.basePix, bv.baseBitmap.getWidth(), bv.baseBitmap.getHeight(), selectedBaseColorIndex == 0 ? 2 : 1);
                bv.baseBitmap.setPixels(bv.basePix, 0, bv.baseBitmap.getWidth(), 0, 0, bv.baseBitmap.getWidth(), bv.baseBitmap.getHeight());

                if (bv.baseBitmap != null && !bv.baseBitmap.isRecycled())
                    beautyView.sessionCanvas.drawBitmap(beautyView.baseBitmap, beautyView.faceRect.left, beautyView.faceRect.top, bv.baseDrawPaint);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void detectFaces(BeautyView bv, boolean restoreImage) {
        // Once a face is known, the detail map that auto acne reads is built in the background.
        if (bv.faceRect != null) {
            // Each call starts a new AcneTask on the thread pool and replaces the acneTask
            // reference.
            acneTask = new AcneTask(bv, bv.savedSessionBitmap, "detectFaces");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Dark-circle removal at a strength chosen by the caller; BeautyTask uses 15. Under-eye paths
     * built from extended eye landmarks are shifted by faceRect, then cropped and feathered with
     * each region's average colour. BeautyHelper.removeDarkCircles processes each crop, and the
     * result is drawn onto bitmapCanvas at the crop position. BeautyTask passes an empty Rect, so
     * the shift is zero and everything stays in bitmap coordinates.
     */
    private void removeDarkCircles(List<Landmark> leftEyeLandmarks, List<Landmark> rightEyeLandmarks, Bitmap sourceBitmap, Rect faceRect, Canvas bitmapCanvas, int progress) {
        Paint mRectPaint;      // paint object

        // init paint object here
        mRectPaint = new Paint();
        mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Both eyes need landmarks; otherwise nothing is drawn.
        if (leftEyeLandmarks != null && leftEyeLandmarks.size() != 0 && rightEyeLandmarks != null && rightEyeLandmarks.size() != 0) {

            //draw curve
            Path leftEyeBagPath = BeautyHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(leftEyeLandmarks, 2, 20));
            Path rightEyeBagPath = BeautyHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(rightEyeLandmarks, 2, 20));

            // offset
            leftEyeBagPath.offset(-faceRect.left, -faceRect.top);
            rightEyeBagPath.offset(-faceRect.left, -faceRect.top);

            Rect leftRectBag = BeautyHelper.computeBounds(leftEyeBagPath, sourceBitmap);
            Rect rightRectBag = BeautyHelper.computeBounds(rightEyeBagPath, sourceBitmap);

            Paint mPaintPath = new Paint();
            // The feather colour is set to each crop's average colour before that crop is
            // feathered.
            mPaintPath.setColor(BeautyHelper.getAverageColor(sourceBitmap, leftRectBag));
            Bitmap leftEyeBag = Bitmap.createBitmap(leftRectBag.width(), leftRectBag.height(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas();
            BeautyHelper.featherBitmap(tmpCanvas, leftEyeBagPath, leftRectBag, sourceBitmap, leftEyeBag, mPaintPath);                         // feather the selected region

            mPaintPath.setColor(BeautyHelper.getAverageColor(sourceBitmap, rightRectBag));
            Bitmap rightEyeBag = Bitmap.createBitmap(rightRectBag.width(), rightRectBag.height(), Bitmap.Config.ARGB_8888);
            BeautyHelper.featherBitmap(tmpCanvas, rightEyeBagPath, rightRectBag, sourceBitmap, rightEyeBag, mPaintPath);                       // feather the selected region

            // The paths move into crop coordinates before the removal call, which works inside
            // each crop.
            leftEyeBagPath.offset(-leftRectBag.left, -leftRectBag.top);
            rightEyeBagPath.offset(-rightRectBag.left, -rightRectBag.top);

            // if bitmaps for eyes are good then remove dark circles and overlay, otherwise, ignore them
            Bitmap tmp = BeautyHelper.removeDarkCircles(tmpCanvas, leftEyeBag, leftEyeBagPath, mPaintPath, mRectPaint, progress);   // removes the dark circles
            if (tmp != null && !tmp.isRecycled()) {
                // draw on this
                bitmapCanvas.drawBitmap(tmp, leftRectBag.left, leftRectBag.top, null); // overlay the changed circles back on the bitmap
            }

            tmp = BeautyHelper.removeDarkCircles(tmpCanvas, rightEyeBag, rightEyeBagPath, mPaintPath, mRectPaint, progress);   // removes the dark circles
            if (tmp != null && !tmp.isRecycled()) {
                // draw on this
                bitmapCanvas.drawBitmap(tmp, rightRectBag.left, rightRectBag.top, null); // overlay the changed circles back on the bitmap
            }

            // we are cleaning everything here
            if (tmp != null) {
                tmp.recycle();
            }
            leftEyeBag.recycle();
            rightEyeBag.recycle();
        }
    }

    /**
     * Save prompt with three answers. Yes saves with SAVE_FINISH, which closes the activity once
     * the file is written. No closes at once without saving. Cancel only dismisses the dialog.
     */
    private void backButtonAlertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.saveAlert)).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new SaveImageTask(beautyView).execute(SAVE_FINISH);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        saveImageAlert = builder.create();
        saveImageAlert.show();
    }

    /**
     * Builds the filter strip over the first 15 thumbnails. Picking one stores selectedFilterIndex
     * and refreshes the preview through applyFilter, which loads raw/filter_curve_N for that
     * index; index 0 shows the image with no curve. filterBitmap is copied from the source if it
     * does not exist yet.
     */
    public void openFilterFragment() {
        if (beautyView.filterBitmap == null) {
            beautyView.filterBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        MyRecyclerViewAdapter.RecyclerAdapterIndexChangedListener indexListener = new MyRecyclerViewAdapter.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int position) {
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        };

        // make a filter array from the first 15 thumbnails
        int[] subFilter = new int[15];
        // LibUtility.filterResThumb must hold at least 15 entries, or arraycopy throws.
        System.arraycopy(LibUtility.filterResThumb, 0, subFilter, 0, 15);

        filterAdapter = new MyRecyclerViewAdapter(subFilter, indexListener, R.color.lib_footer_second_bg, R.color.lib_footer_button_color_pressed, 100, false);
        filterAdapter.setSelectedIndexChangedListener(new MyRecyclerViewAdapter.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedFilterIndex = index;
            }
        });
    }

    public class BlushTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BlushTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Blush for both cheeks. For each cheek, the blurred blush path is drawn into the cheek
         * bitmap, soft-light blended with the saved pixels of the same rectangle, and drawn over
         * sessionCanvas. The right cheek is processed only when the left cheek bitmap is usable.
         * Requires a completed initBlush, which sets blushDrawPaint.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (bv.blushDrawPaint != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                // Alpha is progress × 6: 15 gives 90 and 25 gives 150.
                bv.blushDrawPaint.setAlpha(bv.progress * 6);

                int[] tmpBlushPix = new int[bv.leftBlushRect.width() * bv.leftBlushRect.height()];
                bv.blushPaint.setColor(BeautyHelper.colorPaletteBlush[selectedBlushColorIndex]);
                bv.leftBlushCanvas.drawPath(bv.leftBlushPath, bv.blushPaint);

                bv.savedSessionBitmap.getPixels(tmpBlushPix, 0, bv.leftBlushRect.width(), bv.leftBlushRect.left, bv.leftBlushRect.top, bv.leftBlushRect.width(), bv.leftBlushRect.height());
                bv.leftBlushBitmap.getPixels(bv.leftBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                BeautyHelper.colorBlendSoftLight(tmpBlushPix, bv.leftBlushPix);
                bv.leftBlushBitmap.setPixels(bv.leftBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                if (bv.leftBlushBitmap != null && !bv.leftBlushBitmap.isRecycled()) {
                    beautyView.sessionCanvas.drawBitmap(beautyView.leftBlushBitmap, beautyView.leftBlushRect.left, beautyView.leftBlushRect.top, bv.blushDrawPaint);
                    // The cheek bitmap is zeroed after drawing, so the next run paints its path on
                    // a transparent bitmap instead of over the previous colour.
                    for (int i = 0; i < tmpBlushPix.length; i++) {
                        tmpBlushPix[i] = 0;
                    }
                    bv.leftBlushBitmap.setPixels(tmpBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                    tmpBlushPix = new int[bv.rightBlushRect.width() * bv.rightBlushRect.height()];
                    bv.rightBlushCanvas.drawPath(bv.rightBlushPath, bv.blushPaint);
                    bv.savedSessionBitmap.getPixels(tmpBlushPix, 0, bv.rightBlushRect.width(), bv.rightBlushRect.left, bv.rightBlushRect.top, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    bv.rightBlushBitmap.getPixels(bv.rightBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    BeautyHelper.colorBlendSoftLight(tmpBlushPix, bv.rightBlushPix);
                    bv.rightBlushBitmap.setPixels(bv.rightBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    if (bv.rightBlushBitmap != null && !bv.rightBlushBitmap.isRecycled()) {
                        beautyView.sessionCanvas.drawBitmap(beautyView.rightBlushBitmap, beautyView.rightBlushRect.left, beautyView.rightBlushRect.top, bv.blushDrawPaint);
                        for (int i = 0; i < tmpBlushPix.length; i++) {
                            tmpBlushPix[i] = 0;
                        }
                        bv.rightBlushBitmap.setPixels(tmpBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public TeethTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Draws the whitened mouth layer from initTeeth over a fresh copy of the saved image, at
         * alpha progress × 4: 0–100 for the 0–25 slider.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (bv.teethDrawPaint != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, bv.paintBtm);

                bv.teethDrawPaint.setAlpha(bv.progress * 4);

                if (bv.teethBitmap != null && !bv.teethBitmap.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(bv.teethBitmap, bv.teethRect.left, bv.teethRect.top, bv.teethDrawPaint);
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class LipColorTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public LipColorTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Lip colour. The outline path is filled with the palette colour and a 5 px blur, and the
         * inner mouth is cleared when isMouthOpen. The mask is multiplied with the saved lip
         * pixels captured by initLip and drawn at lipRect with alpha progress × 6, which is 90 at
         * the starting value 15.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (bv.outerLipPaint != null && bv.outLipPath != null) {
                bv.outerLipPaint.setColor(BeautyHelper.colorPaletteLip[selectedLipColorIndex]);
                bv.lipCanvas.drawPath(bv.outLipPath, bv.outerLipPaint);

                if (isMouthOpen)
                    bv.lipCanvas.drawPath(bv.inLipPath, bv.innerLipPaint);

                // src is sized to lipRect, which matches lipMaskBitmap and lipPixels because
                // initLip allocates all three from it.
                int[] src = new int[bv.lipRect.width() * bv.lipRect.height()];
                bv.lipMaskBitmap.getPixels(src, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());

                BeautyHelper.colorBlendMultiply(bv.lipPixels, src);

                bv.lipMaskBitmap.setPixels(src, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());

                // The saved image is repainted only now, after the mask is ready, so each run
                // replaces the previous lip colour rather than stacking on it.
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, bv.paintBtm);

                bv.lipDrawPaint.setAlpha(bv.progress * 6);

                if (bv.lipMaskBitmap != null && !bv.lipMaskBitmap.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(bv.lipMaskBitmap, bv.lipRect.left, bv.lipRect.top, bv.lipDrawPaint);
                    // The mask is zeroed so the next run starts from a transparent bitmap.
                    for (int i = 0; i < src.length; i++) {
                        src[i] = 0;
                    }
                    bv.lipMaskBitmap.setPixels(src, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class SlimFaceTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public SlimFaceTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Slim face: crops faceRect from the saved image, lets the field-warp filter reshape it
         * using the in and out lines, and draws it back at the same spot. Unlike the other tasks,
         * it does not reset sessionCanvas first; the pasted crop covers the whole face rectangle.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Bitmap tmp = Bitmap.createBitmap(bv.savedSessionBitmap, bv.faceRect.left, bv.faceRect.top, bv.faceRect.width(), bv.faceRect.height());

            // Without warp lines the crop is not drawn.
            if (bv.fwf.getInLines() != null && bv.fwf.getOutLines() != null) {
                bv.fwf.filter(tmp, bv.faceRect.width(), bv.faceRect.height());

                if (tmp != null && !tmp.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(tmp, bv.faceRect.left, bv.faceRect.top, null);
                    tmp.recycle();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Uses the shared dialog with its own message. onPostExecute restores the default text
            // after dismissing it.
            progressDialog.setMessage(getString(R.string.slimming));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog.setMessage(getString(R.string.pleaseWait));
            }
        }
    }

    public class DarkCircleTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public DarkCircleTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Uses the bags, paths and paint prepared by initRemoveDarkCircles and redraws from the
         * saved image, with the raw 0–25 progress as strength. The right eye is processed only if
         * the left one produced a result.
         */
        @Override
        protected Void doInBackground(Void... params) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
            Bitmap tmp = BeautyHelper.removeDarkCircles(bv.tmpCanvas, bv.leftEyeBag, bv.leftEyeBagPath, bv.mPaintPath, bv.mRectPaint, bv.progress);
            if (tmp != null && !tmp.isRecycled()) {
                bv.sessionCanvas.drawBitmap(tmp, bv.leftRectBag.left, bv.leftRectBag.top, null);
                tmp = BeautyHelper.removeDarkCircles(bv.tmpCanvas, bv.rightEyeBag, bv.rightEyeBagPath, bv.mPaintPath, bv.mRectPaint, bv.progress);
                if (tmp != null && !tmp.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(tmp, bv.rightRectBag.left, bv.rightRectBag.top, null);
                    tmp.recycle();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class BrightenEyeTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BrightenEyeTask(BeautyView _bv) {
            bv = _bv;
        }

        /**
         * Brightens each eye with strength progress × 2, up to 50. leftEyePath and rightEyePath
         * are shared with EyeColorTask, which sets them in its own eye-crop coordinates;
         * initBrightenEyes rebuilds them for this task on every BRIGHTEN release.
         */
        @Override
        protected Void doInBackground(Void... params) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

            if (bv.leftEyePath != null)
                BeautyHelper.brightenEyes(
                        bv.sessionCanvas,
                        bv.tmpCanvas,
                        bv.savedSessionBitmap,
                        bv.leftEyePath,
                        bv.leftRectBright,
                        bv.mPaintPath,
                        bv.mRectPaint,
                        bv.paintBtm,
                        bv.progress * 2);

            if (bv.rightEyePath != null)
                BeautyHelper.brightenEyes(
                        bv.sessionCanvas,
                        bv.tmpCanvas,
                        bv.savedSessionBitmap,
                        bv.rightEyePath,
                        bv.rightRectBright,
                        bv.mPaintPath,
                        bv.mRectPaint,
                        bv.paintBtm,
                        bv.progress * 2);

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class BeautyTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;
        Bitmap srcBitmap;

        public BeautyTask(BeautyView _bv, Bitmap source) {
            bv = _bv;
            srcBitmap = source;
        }

        /**
         * Auto beauty. Dark circles are removed from srcBitmap into sessionCanvas at fixed
         * strength 15, and sessionBitmap becomes the try-on texture. The renderer is then asked
         * for smoothing level 4 with no warps. The smoothed frame returns through the handler and
         * is drawn over the whole of sessionCanvas, so the visible result appears only then.
         */
        @Override
        protected Void doInBackground(Void... params) {
            removeDarkCircles(bv.leftEyeLandmarks, bv.rightEyeLandmarks, srcBitmap, new Rect(), bv.sessionCanvas, 15);

            if (bv.sessionBitmap != null) {
                UlsMaskTryOnImage.updateTexture(bv.sessionBitmap);
            }

            UlsFaceAR.adjustSmoothLevelImage(4);
            UlsFaceAR.adjustEyeSizeImage(0.0f);
            UlsFaceAR.adjustMouthSizeImage(0.0f);
            UlsFaceAR.adjustNoseSizeImage(0.0f);
            UlsMaskTryOnImage.getCameraFrame();
            UlsRendererImage.mRenderThread.getHandler().sendDraw();

            return null;
        }
    }

    public class AcneTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;
        Bitmap srcBitmap;
        String message;

        public AcneTask(BeautyView _bv, Bitmap source, String msg) {
            bv = _bv;
            srcBitmap = source;
            message = msg;
        }

        /**
         * Builds the detail map for automatic acne removal, over faceRect only. The face block is
         * copied into healBitmap for getSkinRegionMap, and srcPixels is read again from srcBitmap
         * so generateDetailMapArray gets the original pixels; the combined result lands in
         * healPixels. It is stored as an RGB_565 bitmap, written to detail.tmp through a
         * memory-mapped file, and recycled; getAcneBitmapFromBuffer reads it back.
         */
        @Override
        protected Void doInBackground(Void... params) {
            System.out.println(message + " in");
            // A zero-sized face box skips the work; onPostExecute still clears isAcneDetecting.
            if (bv.faceRect != null && bv.faceRect.width() != 0 && bv.faceRect.height() != 0) {
                int w = bv.faceRect.width();
                int h = bv.faceRect.height();

                int[] srcPixels = new int[w * h];
                // Reading with stride w makes the array hold exactly the face block.
                srcBitmap.getPixels(srcPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);

                Bitmap healBitmap = Bitmap.createBitmap(w, h, srcBitmap.getConfig());
                if (healBitmap != null&&!healBitmap.isRecycled()) {
                    Canvas c = new Canvas(healBitmap);
                    if (srcBitmap != null && !srcBitmap.isRecycled()) {

                        // healBitmap receives the same face block, as the working image for
                        // getSkinRegionMap.
                        c.drawBitmap(srcBitmap, bv.faceRect, new Rect(0, 0, w, h), null);

                    if (!isCancelled()) {
                        System.out.println("Girdi");
                        System.out.println("1");
                        BeautyHelper.getSkinRegionMap(healBitmap, srcPixels, bv.faceRect, bv.leftEyeLandmarks, bv.rightEyeLandmarks);
                        srcBitmap.getPixels(srcPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);

                        System.out.println("2");

                        System.out.println("cikti");
                        int[] healPixels = new int[w * h];
                        healBitmap.getPixels(healPixels, 0, w, 0, 0, w, h);

                        BeautyJNI.generateDetailMapArray(healPixels, srcPixels);
                        // RGB_565 uses 2 bytes per pixel, and the mapped file is rowBytes × h; a
                        // 300 × 400 face gives 600 × 400 = 240000 bytes. getAcneBitmapFromBuffer
                        // maps the same size from faceRect, so faceRect must be unchanged when the
                        // map is read back.
                        bv.detailBitmapAcne = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        bv.detailBitmapAcne.setPixels(healPixels, 0, w, 0, 0, w, h);

                        // Keep the detail map in a memory-mapped temp file and free the bitmap
                        try {
                            File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                            // An existing file is deleted and recreated empty; mapping it in
                            // READ_WRITE mode then grows it to the mapped size.
                            if (file.exists()) {
                                file.delete();
                                file.createNewFile();
                            }
                            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                            FileChannel channel = randomAccessFile.getChannel();
                            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bv.detailBitmapAcne.getRowBytes() * h);
                            bv.detailBitmapAcne.copyPixelsToBuffer(map);
                            // Recycled once its pixels are in the file. Readers check isRecycled
                            // and reload from detail.tmp.
                            bv.detailBitmapAcne.recycle();
                            channel.close();
                            randomAccessFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        healBitmap.recycle();
                    }
                    System.out.println(message + " out");

                }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts, so from then on the slider listener
            // sees detection as in progress.
            isAcneDetecting = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                if (reloadProgressAcne) {
                    // The background step recycled the map after writing it, so it is normally
                    // reloaded from detail.tmp here before the deferred auto removal runs.
                    if (bv.detailBitmapAcne.isRecycled())
                        bv.getAcneBitmapFromBuffer();
                    bv.drawAutoAcne();
                    bv.applyFilter();
                    bv.invalidate();
                    reloadProgressAcne = false;
                }

                // Detection ends only for a task that was not cancelled.
                isAcneDetecting = false;
                if (acneDialog.isShowing()) {
                    try {
                        acneDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Connects on construction and requests the scan from onMediaScannerConnected, since connect()
     * completes asynchronously.
     */
    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        private String mMimetype;

        public MyMediaScannerConnectionClient (Context ctx, File file, String mimetype) {
            mFilename = file.getAbsolutePath();
            mMimetype = mimetype;
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, mMimetype);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Each client scans one file, so the connection is closed as soon as that scan reports
            // back.
            // Each client makes a single scan, so the connection is released here.
            mConn.disconnect();
        }
    }

    /**
     * Writes the preview to external storage off the UI thread. The first argument to execute must
     * be an Integer save mode, SAVE_NORMAL or SAVE_FINISH. Its own progressDialog field shadows
     * the activity's shared dialog.
     */
    private class SaveImageTask extends AsyncTask<Object, Object, Object> {

        int saveMode = 0;
        ProgressDialog progressDialog;
        String resultPath = null;
        BeautyView bv;

        SaveImageTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (params != null)
                saveMode = (Integer) params[0];

            resultPath = saveBitmap(bv);

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.save_image_lib_saving_message));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed write shows the saving error and leaves the editor open. Otherwise
            // SAVE_FINISH shows the saved message, has the file scanned and closes the activity,
            // and SAVE_NORMAL hands the path to saveNormal.
            if (resultPath == null) {
                Toast.makeText(context, R.string.save_image_lib_saving_error_message, Toast.LENGTH_LONG).show();
            } else if (saveMode == SAVE_FINISH) {
                super.onPostExecute(result);

                Toast msg = Toast.makeText(context, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)),
                        Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, msg.getXOffset() / 2,
                        msg.getYOffset() / 2);
                msg.show();

                new MyMediaScannerConnectionClient(getApplicationContext(), new File(resultPath), null);
                finish();
            } else if (saveMode == BeautyActivity.this.SAVE_NORMAL) {

                saveNormal(resultPath);
            }
            if (resultPath != null)
                new MyMediaScannerConnectionClient(getApplicationContext(), new File(resultPath), null);

        }

        /**
         * Writes filterBitmap, the preview with the currently selected curve, to external storage
         * under the directory string, named by the current time in milliseconds. Returns the path,
         * or null when the JPEG write fails or throws. View rotations and flips are not applied to
         * the file.
         */
        private String saveBitmap(BeautyView bv) {

            String fileName = String.valueOf(System.currentTimeMillis());
            String resultPath = Environment.getExternalStorageDirectory().toString()
                    + getString(R.string.directory) + fileName + ".jpg";
            File f = new File(resultPath);
            f.getParentFile().mkdirs();

            try (FileOutputStream out = new FileOutputStream(resultPath)) {

                // JPEG quality is 90 and the alpha channel is dropped. compress reports a failed
                // write by returning false.
                if (!bv.filterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    return null;
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return resultPath;

        }

    }

    /**
     * Marker kept in bitmap coordinates. For landmarks, id -1 marks a pupil, and the acne traces
     * use xPos and yPos for the magnified area.
     *
     * A draggable landmark handle. Centre and position start equal. id is -1 for pupils, otherwise
     * the landmark's own id.
     * An editable landmark handle. On the lip and teeth paths, centerX/centerY become the landmark
     * point and id is the landmark index it replaces.
     * A draggable marker. centerX and centerY are bitmap pixel coordinates and xPos and yPos are
     * screen coordinates. An id of -1 draws an extra pupil disc under the marker.
     * A circular touch target, used for hit testing by centre and radius. It also carries a
     * position, a colour and an id.
     */
    private class CircleArea {
        int radius;
        int centerX;
        int centerY;

        // Here the left/top corner of the rectangle is going to be stored
        int xPos;
        int yPos;

        int paintColor;

        int id;


        CircleArea(int centerX, int centerY, int radius, int xPos,
                   int yPos, int paintColor, int id)
        {
            this.radius = radius;
            this.centerX = centerX;
            this.centerY = centerY;
            this.xPos = xPos;
            this.yPos = yPos;
            this.paintColor = paintColor;
            this.id = id;
        }
    }

    /**
     * View that visually handles the beautifying operations.
     */
    public class BeautyView extends View {

        /**
         * Pinch zoom around the gesture focus. After each step the x scale is compared with
         * minScale, the fit scale from setViewMatrix, and scaled back up to it if lower. At fit
         * 0.5, current scale 0.6 and a step of 0.5, the scale drops to 0.3 and is then multiplied
         * by 0.5/0.3 ≈ 1.67, back to 0.5.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float mScaleFactor = detector.getScaleFactor();
                float[] p = {
                        detector.getFocusX(),
                        detector.getFocusY()
                };

                // Limit a single scaling step
                // Each event's factor is clamped to 0.1-5.0. The total zoom only has a lower
                // bound.
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

                matrixBitmap.postScale(mScaleFactor, mScaleFactor, p[0], p[1]);

                // Do not zoom out below the minimum scale
                matrixBitmap.getValues(values);

                float scale = values[Matrix.MSCALE_X];
                if (scale < minScale) {
                    float targetScale = minScale / scale;
                    matrixBitmap.postScale(targetScale, targetScale, p[0], p[1]);
                }

                invalidate();
                return true;
            }

        }

        /**
         * One healed patch from spotHeal, with its top-left position in bitmap coordinates; mHeals
         * keeps these in order for redraw and undo.
         */
        private class BitmapArea {
            Bitmap bmp;
            int x;
            int y;

            BitmapArea(Bitmap b, int _x, int _y) {
                bmp = b;
                x = _x;
                y = _y;
            }
        }

        /**
         * Float point for the slim targets newLeft and newRight, separate from the
         * android.graphics.Point used for the pupils.
         */
        public class Point {
            float x, y;

            Point(float _x, float _y) {
                x = _x;
                y = _y;
            }
        }

        // Slim face fields
        FieldWarpFilter fwf;
        /**
         * eyeRadius is derived from the eye box only on the first initEyeColor. After that it
         * keeps its value, and only the LANDMARK slider changes it. Saved across recreation.
         */
        boolean isFirstTime = true;
        /**
         * Acne starts in manual mode; the auto panel button clears this.
         */
        boolean isManual = true;
        /**
         * True while the compare button is held; onDraw then shows the comparison image.
         */
        boolean isCompare = false;

        private final static int INVALID_POINTER_ID = 1;
        /**
         * Modes for setScaleMatrix; the rotate, flip and reset buttons map to them.
         */
        public final static int MATRIX_MODE_FIT = 0, MATRIX_MODE_CENTER = 1,
                MATRIX_MODE_ROTATE_RIGHT = 2, MATRIX_MODE_ROTATE_LEFT = 3,
                MATRIX_MODE_FLIP_HORIZONTAL = 4, MATRIX_MODE_FLIP_VERTICAL = 5;

        Paint mRectPaint, mPaintPath;
        Matrix matrixBitmap;


        Matrix inverseMatrix;
        float[] f = new float[2];
        /**
         * Scratch array reused by getCenterOfImage.
         */
        float[] pointBuffer=new float[2];
        /**
         * Manual acne brush radius in bitmap pixels, set from the slider through minScale.
         */
        int circleRadius;
        /**
         * Lens and iris size in bitmap pixels. It scales the lens bitmaps in initEyeColor and the
         * pupil markers in onDraw.
         */
        int eyeRadius;
        PointF centerOriginal = new PointF();


        /**
         * Fit scale from setViewMatrix. It is the zoom-out limit for pinching and the divisor that
         * turns the brush slider into bitmap pixels.
         */
        float minScale = 0.1f;
        /**
         * Scratch array for Matrix.getValues.
         */
        float[] values = new float[9];
        private int mActivePointerId = INVALID_POINTER_ID;
        private ScaleGestureDetector mScaleDetector;

        /**
         * Per-eye and per-cheek layers. Each cheek has a bitmap, canvas, pixel buffer and rect,
         * and each eye a colour crop and mask rect; all rects are in bitmap coordinates.
         */
        Bitmap leftBlushBitmap, rightBlushBitmap, eyeContactMask, eyeColorBitmapLeft, eyeColorBitmapRight, leftEyeBag, rightEyeBag;
        Bitmap eyeContact;
        Canvas leftBlushCanvas, rightBlushCanvas, eyeContactCanvas;
        int[] leftBlushPix, rightBlushPix, eyeContactMaskPix;
        Rect leftMaskRect, rightMaskRect, leftBlushRect, rightBlushRect;

        // Remove dark circles fields
        Rect leftRectBag, rightRectBag;
        Rect leftRectColor, rightRectColor;
        // Brighten eyes fields
        Rect leftRectBright, rightRectBright;
        // Enlarge eyes fields
        Rect leftRectEnlarge, rightRectEnlarge;

        /**
         * Live landmark lists, refilled in place by each landmark message and edited by
         * updateLandmark; the tools build their paths from them.
         */
        List<Landmark> leftEyeLandmarks, rightEyeLandmarks, noseLandmarks, leftSlimLandmarks, rightSlimLandmarks, inMouthLandmarks, outMouthLandmarks;
        Face face;
        /**
         * The moved point-0 slim targets computed by getSlimOutPoints, in face-rect coordinates.
         */
        Point newLeft, newRight;
        int offsetX = 0, offsetY = 0;
        Paint mCirclePaint, pupilPaint, strokePaint;
        /**
         * Set by a LANDMARK drag; a lift without movement leaves the model untouched.
         */
        boolean landmarkMoved = false;
        /**
         * Maps a pointer id to the circle or marker it is dragging; cleared on each new touch.
         */
        SparseArray<CircleArea> mCirclePointer, mLandmarkPointer;
        /**
         * mCircles holds the manual acne brush circle, or the marker being dragged in LANDMARK.
         * mLandmarks holds the editable markers, and onDraw draws it whenever it is non-null.
         */
        HashSet<CircleArea> mCircles, mLandmarks;

        /**
         * Record which tool masks have been built; most tool branches call their init method while
         * the flag is false.
         */
        boolean isTeethInit, isEyeColorInit, isBaseInit, isBlushInit, isLipInit, isManualAcneInit, isSlimFaceInit, isDarkCircleInit, isEnlargeInit, isBrightenInit;

        RectF viewRect = new RectF();
        RectF bitmapRect = new RectF();
        /**
         * Snap-back animation state for startAnimator.
         */
        Runnable animator;
        boolean animate = false;
        float mLastTouchX, mLastTouchY;
        float mLastTouchX2, mLastTouchY2;
        int animationCount = 0;
        /**
         * The snap-back takes animationLimit steps of frameDuration ms each: 20 × 15 = 300 ms.
         */
        int animationLimit = 20;

        android.graphics.Point pupilLeft, pupilRight;
        int[] basePix;
        // Teeth fields
        Rect teethRect, tmpRect;
        Bitmap dstBitmapBeauty, detailBitmapBeauty, detailBitmapAcne, acneSessionBitmap, acneSessionBitmap2, teethBitmap, baseBitmap;
        Canvas lipCanvas, baseCanvas;
        /**
         * This Rect shadows the outer int[] faceRect. Inside BeautyView, faceRect always means
         * this field.
         * Inside BeautyView this Rect hides the activity's int[] faceRect. Slim coordinates are
         * taken relative to its left and top.
         */
        Rect leftDrawRect, rightDrawRect, faceRect;
        Paint smoothPaint, acnePaint, basePaint, baseDrawPaint, teethDrawPaint, innerLipPaint, outerLipPaint, lipDrawPaint, blushPaint, blushDrawPaint;

        /**
         * progress is the current tool's intensity in slider units 0–25; each task scales it to
         * its own alpha or strength.
         */
        int progress, bitmapWidth, bitmapHeight;
        /**
         * Heal patches in insertion order. initManualAcne creates a new set, so each manual
         * session starts empty.
         */
        LinkedHashSet<BitmapArea> mHeals;

        Path border, border1, border2, border3, inLipPath, outLipPath, baseMouthPath, leftEyeBagPath, rightEyeBagPath, leftBlushPath, rightBlushPath, baseEyePathLeft, baseEyePathRight, leftEyePath, rightEyePath;

        int frameDuration = 15;

        // Manual acne fields
        RectF magnifyRect, magnifyDstRect;
        /**
         * Half the side of the screen square that a magnifier inset copies; a sixth of the screen
         * width.
         */
        int magnifyArea;

        /**
         * These initializers run when the view is constructed and read sourceBitmap, so the
         * activity must set it before creating a BeautyView. Each field gets its own mutable
         * ARGB_8888 copy, so drawing into one never changes the others or the source.
         *
         * These initializers run before the constructor body, so sourceBitmap must already be set
         * when a BeautyView is created. Both copies are mutable ARGB_8888 bitmaps.
         * savedSessionBitmap is the backdrop repainted under the landmark markers, and
         * sessionBitmap is the one those markers are drawn onto.
         *
         * This initializer runs when a BeautyView is constructed, so sourceBitmap must already be
         * set by then. The working copy is mutable ARGB_8888.
         *
         * Copied at construction as a mutable ARGB_8888 bitmap, so the outer sourceBitmap must
         * already be set before a BeautyView is created. The init methods read their regions from
         * this copy, not from sourceBitmap.
         */
        Bitmap sessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true),
                filterBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true),
                savedSessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Lip fields
        Bitmap lipMaskBitmap;
        /**
         * Saved-image pixels under lipRect, captured by initLip; LipColorTask multiplies the
         * colour with them.
         */
        int[] lipPixels;
        Rect lipRect;


        /**
         * tmpCanvas starts without a bitmap and is passed to the BeautyHelper feathering,
         * brightening and dark-circle routines.
         */
        Canvas sessionCanvas = new Canvas(sessionBitmap),
                savedSessionCanvas = new Canvas(savedSessionBitmap),
                filterCanvas = new Canvas(filterBitmap), tmpCanvas = new Canvas();
        /**
         * Settings that outlive a single tool session.
         */
        BeautyParams parameters = new BeautyParams();

        /**
         * Bitmap filtering gives smooth scaling when the image is drawn through the view matrix.
         */
        Paint paintBtm = new Paint();

        /**
         * Constructor used by the activity. It sets up pinch detection, the marker paints and
         * empty landmark lists. matrixBitmap is created later, by setViewMatrix from
         * onSizeChanged, so drawing and touch handling rely on the view having been laid out.
         */
        public BeautyView(Context context) {
            super(context);

            paintBtm.setFilterBitmap(true);
            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();

            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mPaintPath = new Paint();
            mRectPaint = new Paint();
            leftEyeLandmarks = new ArrayList<Landmark>();
            rightEyeLandmarks = new ArrayList<Landmark>();
            noseLandmarks = new ArrayList<Landmark>();
            leftSlimLandmarks = new ArrayList<Landmark>();
            rightSlimLandmarks = new ArrayList<Landmark>();
            inMouthLandmarks = new ArrayList<Landmark>();
            outMouthLandmarks = new ArrayList<Landmark>();

            // Init isEnabled flags
            isTeethInit = false;
            isEyeColorInit = false;
            isBaseInit = false;
            isBlushInit = false;
            isLipInit = false;
            isManualAcneInit = false;
            isSlimFaceInit = false;
            isDarkCircleInit = false;
            isEnlargeInit = false;
            isBrightenInit = false;

            // Init painters
            mCirclePaint = new Paint();
            mCirclePaint.setColor(Color.WHITE);
            mCirclePaint.setStrokeWidth(3);
            mCirclePaint.setStyle(Style.FILL);
            mCirclePaint.setAntiAlias(true);
            pupilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pupilPaint.setColor(0x7FFF7F50);
            pupilPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Style.STROKE);
            strokePaint.setStrokeWidth(1f);
            strokePaint.setColor(Color.BLACK);
        }


        /**
         * Publishes the size to the activity's viewWidth and viewHeight, which Apply, Cancel and
         * checkBoundaries use, and refits the image.
         */
        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);

            viewWidth = xNew;
            viewHeight = yNew;

            setViewMatrix(xNew, yNew);

        }


        /**
         * Draws filterBitmap through matrixBitmap, then the landmark markers mapped to screen
         * space, then one magnifier inset per brush circle. In compare mode with no tool open, the
         * untouched source is shown instead. With a tool open, filterBitmap is rebuilt from the
         * committed image and saved curve, so the comparison is against the last Apply.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (isCompare) {
                if ((beautyMode.equals(BEAUTY_MODE.APPLY)) || beautyMode.equals(BEAUTY_MODE.CANCEL) || beautyMode.equals(BEAUTY_MODE.NONE)) {

                    canvas.drawBitmap(sourceBitmap, matrixBitmap, paintBtm);
                    return;
                } else {
                    filterCanvas.drawBitmap(savedSessionBitmap, 0, 0, null);

                    setCurveFilter(parameters.savedFilterIndex, filterBitmap);

                }
            }

            canvas.drawBitmap(filterBitmap, matrixBitmap, paintBtm);

            // draw landmark
            if (mLandmarks != null) {

                for (CircleArea circle : mLandmarks) {
                    float[] points = new float[]{circle.centerX, circle.centerY};
                    matrixBitmap.mapPoints(points);
                    mCirclePaint.setColor(circle.paintColor);

                    // Pupil markers draw a translucent disc of radius eyeRadius/2 and a dot of
                    // eyeRadius/10; other markers draw a filled circle with a black outline. Radii
                    // go through the matrix, so markers scale with the zoom.
                    if (circle.id == -1) {
                        //Draw pupil
                        canvas.drawCircle(points[0], points[1], matrixBitmap.mapRadius(eyeRadius / 2), pupilPaint);
                        canvas.drawCircle(points[0], points[1], matrixBitmap.mapRadius(eyeRadius / 10), mCirclePaint);
                    } else {
                        //Draw eye tracker
                        canvas.drawCircle(points[0], points[1], matrixBitmap.mapRadius(circle.radius), mCirclePaint);
                        canvas.drawCircle(points[0], points[1], matrixBitmap.mapRadius(circle.radius), strokePaint);
                    }
                }
            }

            // draw manual acne traces
            if (mCircles != null) {
                for (CircleArea circle : mCircles) {
                    drawMagnifiedRect(canvas, circle.xPos, circle.yPos);
                }
            }
        }

        private void setCurveFilter(int i, Bitmap b) {
            // Filter i of the strip is the tone curve raw/filter_curve_i, applied to b in place; 0
            // leaves b as it is.
            int id = getResources().getIdentifier("filter_curve_" + i, "raw", getContext().getPackageName());
            // getIdentifier returns 0 when raw/filter_curve_i does not exist, and that case also
            // leaves b unchanged.
            if (i > 0 && id != 0) ToneCurve.apply(getResources().openRawResource(id), b);
        }

        private void drawAutoBeauty() {
            BeautyHelper.smoothenFace(sessionCanvas, dstBitmapBeauty, detailBitmapBeauty, faceRect, progress, smoothPaint);
        }

        /**
         * Rebuilds the manual acne preview. sessionBitmap gets acneSessionBitmap with the saved
         * curve, then each heal patch; acneSessionBitmap2 collects the same patches unfiltered for
         * Apply. Finally the brush circle is outlined with mRectPaint. mHeals and mCircles must
         * exist, which initManualAcne ensures.
         */
        private void drawManualAcne() {

            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                acneSessionBitmap = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                acneSessionBitmap2 = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;


            // sessionBitmap restarts from acneSessionBitmap on every call, so the circle and heals
            // are redrawn each time rather than accumulated.
            sessionCanvas.drawBitmap(acneSessionBitmap, 0, 0, paintBtm);


            setCurveFilter(parameters.savedFilterIndex, sessionBitmap);


            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                return;


            Canvas c = new Canvas(acneSessionBitmap2);

            for (BitmapArea b : mHeals) {

                c.drawBitmap(b.bmp, b.x, b.y, null);

                // The patch is copied and given the saved curve before being drawn on the session,
                // so it matches the curved background. The unfiltered original goes to
                // acneSessionBitmap2.
                Bitmap tmp = b.bmp.copy(Bitmap.Config.ARGB_8888, true);

                setCurveFilter(parameters.savedFilterIndex, tmp);

                sessionCanvas.drawBitmap(tmp, b.x, b.y, null);

                tmp.recycle();
            }

            // With no heals, the commit copy is reset to acneSessionBitmap.
            if (mHeals.size() == 0)
                c.drawBitmap(acneSessionBitmap, 0, 0, null);


            for (CircleArea circle : mCircles) {
                int x = circle.centerX;
                int y = circle.centerY;

                sessionCanvas.drawCircle(x, y, circle.radius, mRectPaint);
            }


        }

        /**
         * Automatic acne removal. It starts from acneSessionBitmap, removes blemishes inside
         * faceRect using the detail map at the current progress, and draws the manual heals on
         * top. The result is stored in both acne copies, which Apply and manual mode read.
         */
        private void drawAutoAcne() {


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                acneSessionBitmap = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                acneSessionBitmap2 = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;


            sessionCanvas.drawBitmap(acneSessionBitmap, 0, 0, paintBtm);


            // detailBitmapAcne must be loaded; callers reload it from detail.tmp when it is
            // missing or recycled.
            BeautyHelper.autoAcneRemove(sessionCanvas, savedSessionBitmap, detailBitmapAcne, faceRect, progress, acnePaint);


            for (BitmapArea b : mHeals)
                sessionCanvas.drawBitmap(b.bmp, b.x, b.y, null);


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;

            Canvas c = new Canvas(acneSessionBitmap);
            c.drawBitmap(sessionBitmap, 0, 0, null);


            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                return;

            Canvas c1 = new Canvas(acneSessionBitmap2);
            c1.drawBitmap(sessionBitmap, 0, 0, null);

        }


        /**
         * Refreshes the preview: copies sessionBitmap into filterBitmap and applies the currently
         * selected curve, not the committed one. Browsing filters therefore never touches the
         * committed image.
         */
        private void applyFilter() {

            filterCanvas.drawBitmap(sessionBitmap, 0, 0, null);

            setCurveFilter(selectedFilterIndex, filterBitmap);

        }
        /**
         * Adjusts the view matrix. Rotations and flips pivot on the image centre as currently
         * mapped, so they compose with the existing zoom and pan. FIT refits using the current
         * offsets; CENTER calls setViewMatrix, which also resets minScale.
         */
        public void setScaleMatrix(int mode) {
            PointF p = getCenterOfImage();
            if (mode == MATRIX_MODE_FIT) {
                matrixBitmap.reset();
                float scale = Math.min((float) viewWidth / (float) bitmapWidth, (float) viewHeight / (float) bitmapHeight);

                float dx = offsetX + (viewWidth - (scale * bitmapWidth)) / 2;
                float dy = offsetY + (viewHeight - (scale * bitmapHeight)) / 2;
                matrixBitmap.postScale(scale, scale);
                matrixBitmap.postTranslate(dx, dy);

            } else if (mode == MATRIX_MODE_CENTER) {

                setViewMatrix(viewWidth,viewHeight);

            } else if (mode == MATRIX_MODE_ROTATE_LEFT) {

                matrixBitmap.postRotate(-90.f, p.x, p.y);

            } else if (mode == MATRIX_MODE_ROTATE_RIGHT) {

                matrixBitmap.postRotate(90.f, p.x, p.y);

            } else if (mode == MATRIX_MODE_FLIP_HORIZONTAL) {

                matrixBitmap.postScale(-1, 1, p.x, p.y);

            } else if (mode == MATRIX_MODE_FLIP_VERTICAL) {

                matrixBitmap.postScale(1, -1, p.x, p.y);

            }


            postInvalidate();
        }

        /**
         * Reads detail.tmp, written by AcneTask, into a new RGB_565 bitmap of faceRect size,
         * mapping rowBytes × height bytes just as the writer did. Errors are only printed and
         * leave the new bitmap blank.
         */
        private void getAcneBitmapFromBuffer() {

            detailBitmapAcne = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);

            try {

                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");

                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                FileChannel channel = randomAccessFile.getChannel();
                MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapAcne.getRowBytes() * faceRect.height());
                detailBitmapAcne.copyPixelsFromBuffer(map);
                channel.close();
                randomAccessFile.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same scheme for the auto smoothing buffers: dtlSmth.tmp fills the detail bitmap and
         * dstSmth.tmp the destination bitmap, both sized to faceRect.
         */
        private void getAutoBeautyBitmapFromBuffer() {

            detailBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            dstBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);

            try {

                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp");

                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                FileChannel channel = randomAccessFile.getChannel();
                MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapBeauty.getRowBytes() * faceRect.height());
                detailBitmapBeauty.copyPixelsFromBuffer(map);
                channel.close();
                randomAccessFile.close();

                File file1 = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSmth.tmp");

                RandomAccessFile randomAccessFile1 = new RandomAccessFile(file1, "rw");
                channel = randomAccessFile1.getChannel();
                map = channel.map(FileChannel.MapMode.READ_WRITE, 0, dstBitmapBeauty.getRowBytes() * faceRect.height());
                dstBitmapBeauty.copyPixelsFromBuffer(map);
                channel.close();
                randomAccessFile1.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Alternative constructor that takes a target size. The brush radius is 120/1080 of the
         * width (60 px at 540), and the fit matrix is computed on a separate thread when both
         * sizes are positive.
         */
        public BeautyView(Context context,final int w,final int h) {
            super(context);

            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mRectPaint = new Paint();
            mRectPaint.setStrokeWidth(0);
            mRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mRectPaint.setAntiAlias(true);


            pupilPaint = new Paint(mRectPaint);
            pupilPaint.setColor(Color.BLACK);

            circleRadius = (int) ((120.f / 1080.f) * w);

            mCircles = new HashSet<>(2);
            mCirclePointer = new SparseArray<>(1);
            mLandmarkPointer = new SparseArray<>(1);

            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (h > 0 && w > 0) {
                        setViewMatrix(w, h);
                    }
                }
            }).start();
        }

        /**
         * Fits the whole bitmap inside w × h, centres it, and stores the scale as minScale. A 2000
         * × 1500 image in a 1000 × 1000 view gets scale 0.5, is drawn at 1000 × 750 and is offset
         * 125 px vertically. A zero size leaves the matrix as it was.
         */
        private void setViewMatrix(final int w, final int h){

            if (w > 0 && h > 0) {
                final float w_t = sourceBitmap.getWidth();
                final float h_t = sourceBitmap.getHeight();


                final float scale = Math.min(w/w_t, h/h_t);

                minScale=scale;
                matrixBitmap = new Matrix();
                matrixBitmap.reset();

                matrixBitmap.postScale(scale, scale);
                matrixBitmap.postTranslate((w - w_t * scale) / 2, (h - h_t * scale) / 2);

                invalidate();
            }
        }

        // Scales the bitmap so that it fills the whole view, then centers it.
        void setMatrixCenterEx(Matrix m, float btmwidth, float btmheight) {
            m.reset();
            float scale = Math.max(viewWidth / btmwidth, viewHeight / btmheight);

            float dx = offsetX + (viewWidth - (scale * btmwidth)) / 2;
            float dy = offsetY + (viewHeight - (scale * btmheight)) / 2;
            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
        }

        /**
         * Maps the bitmap centre to screen space. The returned PointF is shared and overwritten by
         * the next call.
         */
        PointF getCenterOfImage(){
            if(centerOriginal==null){
                centerOriginal=new PointF();
            }
            if(pointBuffer==null){
                pointBuffer=new float[2];
            }
            float cx=bitmapWidth/2.0f;
            float cy=bitmapHeight/2.0f;
            pointBuffer[0]= cx;
            pointBuffer[1]=cy;
            matrixBitmap.mapPoints(pointBuffer);
            centerOriginal.set(pointBuffer[0],pointBuffer[1]);
            return centerOriginal;
        }

        /**
         * Touch handling; it always consumes the event, and the scale detector sees every event
         * first. One finger moves the acne brush in manual ACNE or drags a marker in LANDMARK. Two
         * fingers pan, and lifting a finger snaps the image back with checkBoundaries. Screen
         * points are mapped to bitmap pixels through the inverse of matrixBitmap.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {

            if (inverseMatrix == null) {
                inverseMatrix = new Matrix();
            }
            mScaleDetector.onTouchEvent(ev);
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    landmarkMoved = false;
                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;

                    mActivePointerId = ev.getPointerId(0);


                    if (beautyMode.equals(BEAUTY_MODE.ACNE)) {

                        if (isManual) {

                            if (isManualAcneInit) {

                                mCirclePointer.clear();

                                matrixBitmap.invert(inverseMatrix);

                                float pts[] = new float[2];
                                pts[0] = x;
                                pts[1] = y;

                                inverseMatrix.mapPoints(pts);
                                int x_shift = (int) pts[0];
                                int y_shift = (int) pts[1];

                                // The brush must lie wholly inside the bitmap. With radius 34, a
                                // touch mapped to x 20 fails because 20 − 34 < 0, and the brush is
                                // cleared instead.
                                if (x_shift - circleRadius >= 0 && x_shift + circleRadius <= sourceBitmap.getWidth()
                                        && y_shift - circleRadius >= 0 && y_shift + circleRadius <= sourceBitmap.getHeight()) {


                                    // Reuses the circle under the touch or makes a new one, then
                                    // re-centres it on the finger and binds it to the pointer.
                                    CircleArea c = obtainTouchedCircle(x_shift, y_shift, (int) x, (int) y);
                                    c.centerX = x_shift;
                                    c.centerY = y_shift;
                                    c.xPos = (int) x;
                                    c.yPos = (int) y;
                                    mCirclePointer.put(mActivePointerId, c);

                                    drawManualAcne();

                                    filterCanvas.drawBitmap(sessionBitmap,0,0,null);
                                    invalidate();
                                } else {
                                    mCircles.clear();
                                    invalidate();
                                }
                            }
                        }
                    } else if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                        mLandmarkPointer.clear();
                        matrixBitmap.invert(inverseMatrix);

                        float pts[] = new float[2];
                        pts[0] = x;
                        pts[1] = y;

                        inverseMatrix.mapPoints(pts);

                        int x_shift = (int) pts[0];
                        int y_shift = (int) pts[1];

                        CircleArea c;
                        // A marker is picked only inside its hit radius. The touched marker also
                        // goes into mCircles for the in-bitmap drawing below.
                        if ((c = obtainTouchedLandmark(x_shift, y_shift)) != null) {
                            c.centerX = x_shift;
                            c.centerY = y_shift;
                            mLandmarkPointer.put(mActivePointerId, c);

                            mCircles.add(c);
                            for (CircleArea cc : mCircles) {
                                sessionCanvas.drawBitmap(savedSessionBitmap,0,0,null);
                                int x_1 = cc.centerX;
                                int y_1 = cc.centerY;
                                mRectPaint.setColor(cc.paintColor);

                                if (cc.id == -1) {
                                    sessionCanvas.drawCircle(x_1, y_1, (eyeRadius / 2), pupilPaint);
                                }

                                sessionCanvas.drawCircle(x_1, y_1, (cc.radius / 2), mRectPaint);
                            }
                            invalidate();
                        }
                    }

                    break;
                }


                case MotionEvent.ACTION_UP: {
                    checkBoundaries();
                    mActivePointerId = INVALID_POINTER_ID;
                    if (beautyMode.equals(BEAUTY_MODE.ACNE)) {
                        if (isManual) {

                            if (isManualAcneInit) {

                                // Healing happens on lift: spotHeal inpaints the area under the
                                // brush into mHeals, then the brush is removed and the preview is
                                // rebuilt without it.
                                spotHeal();

                                mCirclePointer.clear();
                                mCircles.clear();

                                drawManualAcne();

                                filterCanvas.drawBitmap(sessionBitmap,0,0,null);
                                invalidate();
                            }
                        }
                    } else if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                        if (landmarkMoved) {
                            updateLandmark();


                            // The lens crops depend on pupil position and eye bounds, so
                            // initEyeColor runs before redrawing. LIP and TEETH rebuild inside
                            // updateLandmark.
                            if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                                initEyeColor();
                                new EyeColorTask(BeautyView.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }

                        mLandmarkPointer.clear();
                        mCircles.clear();
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                // A second finger records its starting point for panning and, in manual acne,
                // removes the brush.
                case MotionEvent.ACTION_POINTER_DOWN: {

                    final int pointerCount = ev.getPointerCount();
                    if (pointerCount >= 2) {
                        final int pointerId = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                        final int pointerIndex2 = ev.findPointerIndex(pointerId);
                        if (pointerIndex2 != -1) {
                            final float x = ev.getX(pointerIndex2);
                            final float y = ev.getY(pointerIndex2);

                            mLastTouchX2 = x;
                            mLastTouchY2 = y;

                            if (beautyMode.equals(BEAUTY_MODE.ACNE)) {

                                if (isManual) {

                                    if (isManualAcneInit) {

                                        mCircles.clear();
                                        drawManualAcne();
                                        invalidate();
                                    }

                                }
                            }

                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    checkBoundaries();
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    // If the active finger lifted, tracking moves to the remaining one, so the
                    // next pan delta starts from its position.
                    if (pointerId == mActivePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }

                    if (beautyMode.equals(BEAUTY_MODE.ACNE)) {
                        if (isManual) {

                            if (isManualAcneInit) {

                                mCircles.clear();
                                drawManualAcne();
                                invalidate();

                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final int pointerCount = ev.getPointerCount();
                    // One finger edits; two or more fingers pan.
                    if (pointerCount < 2) {
                        if (beautyMode.equals(BEAUTY_MODE.ACNE)) {
                            if (isManual) {

                                if (isManualAcneInit) {

                                    for (int i = 0; i < pointerCount; i++) {
                                        int id = ev.getPointerId(i);

                                        matrixBitmap.invert(inverseMatrix);

                                        float pts[] = new float[2];
                                        pts[0] = ev.getX(i);
                                        pts[1] = ev.getY(i);
                                        inverseMatrix.mapPoints(pts);

                                        int x_shift = (int) pts[0];
                                        int y_shift = (int) pts[1];

                                        if (x_shift - circleRadius >= 0 && x_shift + circleRadius <= sourceBitmap.getWidth()
                                                && y_shift - circleRadius >= 0 && y_shift + circleRadius <= sourceBitmap.getHeight()) {

                                            CircleArea c = mCirclePointer.get(id);
                                            if (c != null) {
                                                c.centerX = x_shift;
                                                c.centerY = y_shift;
                                                c.xPos = (int) ev.getX(i);
                                                c.yPos = (int) ev.getY(i);
                                            }

                                        } else {
                                            // Leaving the bitmap drops the brush and stops the
                                            // loop; the preview is still rebuilt below.
                                            mCircles.clear();
                                            invalidate();
                                            break;
                                        }

                                    }
                                    drawManualAcne();

                                    filterCanvas.drawBitmap(sessionBitmap,0,0,null);
                                    invalidate();
                                }


                            }
                        } else if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {

                            for (int i = 0; i < pointerCount; i++) {
                                int id = ev.getPointerId(i);

                                matrixBitmap.invert(inverseMatrix);

                                float pts[] = new float[2];
                                pts[0] = ev.getX(i);
                                pts[1] = ev.getY(i);
                                inverseMatrix.mapPoints(pts);

                                int x_shift = (int) pts[0];
                                int y_shift = (int) pts[1];

                                if (x_shift - circleRadius >= 0 && x_shift + circleRadius <= sourceBitmap.getWidth()
                                        && y_shift - circleRadius >= 0 && y_shift + circleRadius <= sourceBitmap.getHeight()) {

                                    CircleArea c = mLandmarkPointer.get(id);
                                    if (c != null) {
                                        c.centerX = x_shift;
                                        c.centerY = y_shift;
                                        c.xPos = (int) ev.getX(i);
                                        c.yPos = (int) ev.getY(i);
                                        landmarkMoved = true;
                                    }

                                } else {
                                    invalidate();
                                    break;
                                }

                                for (CircleArea cc : mCircles) {
                                    sessionCanvas.drawBitmap(savedSessionBitmap,0,0,null);
                                    int x = cc.centerX;
                                    int y = cc.centerY;
                                    mRectPaint.setColor(cc.paintColor);

                                    if (cc.id == -1) {
                                        sessionCanvas.drawCircle(x, y, (eyeRadius / 2), pupilPaint);
                                    }

                                    sessionCanvas.drawCircle(x, y, (cc.radius / 2), mRectPaint);
                                }
                                invalidate();

                            }
                        }


                    } else {
                        // Pointer ids 0 and 1 are each tracked against their own last position,
                        // and the pan is the mean of their deltas.
                        float scaleDx1 = 0;
                        float scaleDx2 = 0;
                        float scaleDy1 = 0;
                        float scaleDy2 = 0;
                        float dx = 0;
                        float dy = 0;
                      


                        for (int i = 0; i < pointerCount; i++) {
                            int pointerId = ev.getPointerId(i);

                            if (pointerId == 0) {
                                final float x = ev.getX(i);
                                final float y = ev.getY(i);
                                scaleDx1 = x - mLastTouchX;
                                scaleDy1 = y - mLastTouchY;

                                mLastTouchX = x;
                                mLastTouchY = y;

                            }
                            if (pointerId == 1) {
                                final float x2 = ev.getX(i);
                                final float y2 = ev.getY(i);
                                scaleDx2 = x2 - mLastTouchX2;
                                scaleDy2 = y2 - mLastTouchY2;

                                mLastTouchX2 = x2;
                                mLastTouchY2 = y2;

                            }
                        }

                        // Pan by the mean movement of both fingers
                        dx = (scaleDx1 + scaleDx2) / 2;
                        dy = (scaleDy1 + scaleDy2) / 2;

                        matrixBitmap.postTranslate(dx, dy);

                        invalidate();
                    }

                    break;
                }

            }
            return true;
        }

        /**
         * Computes the shift that brings the image back into view and animates it. On an axis
         * where the mapped image is larger than the view, a gap at either edge is closed; where it
         * is smaller, the image is centred. For a view 1000 wide and an image mapped 800 wide at
         * left 50, dx = (1000 − 800)/2 − 50 = 50.
         */
        private void checkBoundaries() {
            float w = sourceBitmap.getWidth();
            float h = sourceBitmap.getHeight();
            bitmapRect.set(0, 0, w, h);
            viewRect.set(0, 0, viewWidth, viewHeight);
            matrixBitmap.mapRect(bitmapRect);
            float dx = 0f;
            float dy = 0f;
            if (viewWidth < bitmapRect.width()) {
                if (bitmapRect.left > viewRect.left) {
                    dx = viewRect.left - bitmapRect.left;
                }
                if (bitmapRect.right < viewRect.right) {
                    dx = viewRect.right - bitmapRect.right;
                }
            } else {
                dx = (viewWidth - bitmapRect.width()) / 2 - bitmapRect.left;
            }
            if (viewHeight < bitmapRect.height()) {
                if (bitmapRect.top > viewRect.top) {
                    dy = viewRect.top - bitmapRect.top;
                }
                if (bitmapRect.bottom < viewRect.bottom) {
                    dy = viewRect.bottom - bitmapRect.bottom;
                }
            } else {
                dy = (viewHeight - bitmapRect.height()) / 2 - bitmapRect.top;
            }
            startAnimator(dx, dy);
        }

        /**
         * Zoom factor that survives rotation: the length of the matrix's first column, √(scaleX² +
         * skewY²). At 90° scaleX is 0 and skewY carries the scale. A non-positive result falls
         * back to 1.
         */
        float getScale() {
            matrixBitmap.getValues(values);
            float scalex = values[Matrix.MSCALE_X];
            float skewy = values[Matrix.MSKEW_Y];
            float scale = (float) Math.sqrt(scalex * scalex + skewy * skewy);
            if (scale <= 0.0) {
                scale = 1.0f;
            }
            return scale;
        }

        /**
         * Moves the image by dx, dy in animationLimit equal steps, one every frameDuration ms. A
         * new call removes the pending runnable, but steps already applied remain, so the new
         * shift is added to wherever the image already is.
         */
        public void startAnimator(final float dx, final float dy) {

            animationCount = 0;
            animate = true;
            if (animator != null) {
                removeCallbacks(animator);
            }
            animator = new Runnable() {
                public void run() {
                    boolean scheduleNewFrame = false;
                    animationCount++;
                    matrixBitmap.postTranslate(dx / animationLimit, dy / animationLimit);
                    if (animationCount < animationLimit) {
                        scheduleNewFrame = true;
                    } else {
                        animate = false;
                    }
                    if (scheduleNewFrame) {
                        postDelayed(this, frameDuration);
                    }
                    BeautyView.this.postInvalidate();
                }
            };
            post(animator);
        }

        /**
         * Builds each cheek's blush shape from the slim landmarks. The style picks the polygon: 1
         * drops the first and last points, 2 drops the first, 3 and 4 keep all. A scale matrix
         * then shrinks the shape around a style-specific pivot. Each cheek rect is the path bounds
         * grown by the blur radius, and the path is moved into that rect.
         */
        public void initBlush(int blushStyle) {

            // The blur is a twelfth of the face width, e.g. 20 px for a 240 px face, or 50 when no
            // face is known.
            int blurRadius = 50;
            if (face != null) {
                blurRadius = face.getFaceRect().width() / 12;
            }

            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0) return;
            if (rightSlimLandmarks == null || rightSlimLandmarks.size() == 0) return;
            List<Landmark> l = new ArrayList<>();
            l.addAll(leftSlimLandmarks);
            List<Landmark> r = new ArrayList<>();
            r.addAll(rightSlimLandmarks);
            if (l.size() == 0 && face != null && face.getLeftSlimLandmarks().size() != 0)
                l.addAll(face.getLeftSlimLandmarks());
            if (l.size() != 0) {
                // The pivots index up to point 4 of the possibly shortened list, so each side
                // needs at least five slim landmarks for every style.
                if (blushStyle == 3 || blushStyle == 4) {
                    leftBlushPath = BeautyHelper.drawPath(l);
                } else if (blushStyle == 2) {
                    l.remove(0);
                    leftBlushPath = BeautyHelper.drawPath(l);
                } else if (blushStyle == 1) {
                    l.remove(0);
                    l.remove(l.size() - 1);
                    leftBlushPath = BeautyHelper.drawPath(l);
                }
            } else {
                leftBlushPath = new Path();
            }
            leftBlushRect = BeautyHelper.computeBoundsWithRadius(leftBlushPath, savedSessionBitmap, blurRadius);
            leftBlushPath.offset(-leftBlushRect.left, -leftBlushRect.top);
            if (leftBlushBitmap != null) {
                leftBlushBitmap.recycle();
            }
            leftBlushBitmap = Bitmap.createBitmap(leftBlushRect.width(), leftBlushRect.height(), Bitmap.Config.ARGB_8888);
            if (leftBlushBitmap == null || leftBlushBitmap.isRecycled())
                return;

            leftBlushCanvas = new Canvas(leftBlushBitmap);
            blushPaint = new Paint();
            blushPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            Matrix scaleMatrix = new Matrix();
            if (l.size() != 0) {
                if (blushStyle == 4) {
                    scaleMatrix.setScale(0.45f, 0.65f, l.get(1).getPosition().x + (l.get(3).getPosition().x - l.get(1).getPosition().x) / 8f - leftBlushRect.left,
                            l.get(3).getPosition().y + (l.get(1).getPosition().y - l.get(3).getPosition().y) / 4f - leftBlushRect.top);
                } else if (blushStyle == 2) {
                    scaleMatrix.setScale(0.45f, 0.55f, l.get(1).getPosition().x + (l.get(3).getPosition().x - l.get(1).getPosition().x) / 4f - leftBlushRect.left,
                            l.get(3).getPosition().y + (l.get(1).getPosition().y - l.get(3).getPosition().y) / 2f - leftBlushRect.top);
                } else if (blushStyle == 1) {
                    scaleMatrix.setScale(0.65f, 0.5f, l.get(0).getPosition().x + (l.get(2).getPosition().x - l.get(0).getPosition().x) / 2f - leftBlushRect.left,
                            l.get(0).getPosition().y - leftBlushRect.top);
                } else if (blushStyle == 3) {
                    scaleMatrix.setScale(0.45f, 0.55f, l.get(1).getPosition().x + (l.get(4).getPosition().x - l.get(1).getPosition().x) / 3f - leftBlushRect.left,
                            l.get(1).getPosition().y - leftBlushRect.top);
                }
            }
            // The matrix is applied after the path was moved into cheek coordinates, which is why
            // the pivots subtract the rect's left and top.
            leftBlushPath.transform(scaleMatrix);
            blushDrawPaint = new Paint();
            leftBlushPix = new int[leftBlushRect.width() * leftBlushRect.height()];

            if (r.size() == 0 && face != null && face.getRightSlimLandmarks().size() != 0)
                r.addAll(face.getRightSlimLandmarks());
            if (r.size() != 0) {
                if (blushStyle == 3 || blushStyle == 4) {
                    rightBlushPath = BeautyHelper.drawPath(r);
                } else if (blushStyle == 2) {
                    r.remove(0);
                    rightBlushPath = BeautyHelper.drawPath(r);
                } else if (blushStyle == 1) {
                    r.remove(0);
                    r.remove(r.size() - 1);
                    rightBlushPath = BeautyHelper.drawPath(r);
                }
            } else {
                rightBlushPath = new Path();
            }
            rightBlushRect = BeautyHelper.computeBoundsWithRadius(rightBlushPath, savedSessionBitmap, blurRadius);
            rightBlushPath.offset(-rightBlushRect.left, -rightBlushRect.top);

            if (rightBlushBitmap != null) {
                rightBlushBitmap.recycle();
            }
            rightBlushBitmap = Bitmap.createBitmap(rightBlushRect.width(), rightBlushRect.height(), Bitmap.Config.ARGB_8888);
            if (rightBlushBitmap == null || rightBlushBitmap.isRecycled())
                return;
            rightBlushCanvas = new Canvas(rightBlushBitmap);
            scaleMatrix = new Matrix();
            if (r.size() != 0) {
                if (blushStyle == 4) {
                    scaleMatrix.setScale(0.45f, 0.65f, r.get(1).getPosition().x - (r.get(1).getPosition().x - r.get(3).getPosition().x) / 8f - rightBlushRect.left,
                            r.get(3).getPosition().y + (r.get(1).getPosition().y - r.get(3).getPosition().y) / 4f - rightBlushRect.top);
                } else if (blushStyle == 2) {
                    scaleMatrix.setScale(0.45f, 0.55f, r.get(1).getPosition().x - (r.get(1).getPosition().x - r.get(3).getPosition().x) / 4f - rightBlushRect.left,
                            r.get(3).getPosition().y + (r.get(1).getPosition().y - r.get(3).getPosition().y) / 2f - rightBlushRect.top);
                } else if (blushStyle == 1) {
                    scaleMatrix.setScale(0.65f, 0.5f, r.get(0).getPosition().x - (r.get(0).getPosition().x - r.get(2).getPosition().x) / 2f - rightBlushRect.left,
                            r.get(0).getPosition().y - rightBlushRect.top);
                } else if (blushStyle == 3) {
                    scaleMatrix.setScale(0.45f, 0.55f, r.get(1).getPosition().x - (r.get(1).getPosition().x - r.get(4).getPosition().x) / 3f - rightBlushRect.left,
                            r.get(1).getPosition().y - rightBlushRect.top);
                }
            }
            rightBlushPath.transform(scaleMatrix);
            rightBlushPix = new int[rightBlushRect.width() * rightBlushRect.height()];
            // Set only when both cheeks were built.
            isBlushInit = true;
        }

        /**
         * Prepares the face-sized layer and masks for BaseTask: eye and mouth outlines moved into
         * face coordinates, plus four corner triangles. The oval's blur is a sixth of the face
         * width. isBaseInit is set only at the end, once all three landmark sets were present.
         */
        public void initBase() {
            if (baseBitmap != null) {
                baseBitmap.recycle();
            }
            if (faceRect == null || faceRect.width() == 0 || faceRect.height() == 0||
                    (faceRect.width()*faceRect.height()<=0))
                return;
            baseBitmap = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.ARGB_8888);
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;

            baseCanvas = new Canvas(baseBitmap);
            basePaint = new Paint();
            // A 300 px wide face gets a 50 px blur on the base oval.
            basePaint.setMaskFilter(new BlurMaskFilter(faceRect.width() / 6, BlurMaskFilter.Blur.NORMAL));
            if (basePix == null)
                basePix = new int[faceRect.width() * faceRect.height()];

            baseDrawPaint = new Paint();

            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0)
                return;
            baseEyePathLeft = BeautyHelper.drawPath(leftEyeLandmarks);
            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0)
                return;
            baseEyePathRight = BeautyHelper.drawPath(rightEyeLandmarks);
            if (outMouthLandmarks == null || outMouthLandmarks.size() == 0)
                return;
            baseMouthPath = BeautyHelper.drawPath(outMouthLandmarks);

            //corner triangles of the face rectangle
            border = new Path();
            // Corner triangles in face coordinates, for a 300 × 400 face. Top-left is
            // (0,0),(100,0),(0,200), and top-right runs from x 198 to 300 down to y 200.
            // Bottom-right and bottom-left run from the bottom corners to the middle of the bottom
            // edge and up to y 200.
            border.moveTo(0, 0);
            border.lineTo(faceRect.width() / 3, 0);
            border.lineTo(0, faceRect.height() / 2);
            border.lineTo(0, 0);
            border.close();

            border1 = new Path();
            border1.moveTo(faceRect.width() * .66f, 0);
            border1.lineTo(faceRect.width(), 0);
            border1.lineTo(faceRect.width(), faceRect.height() / 2);
            border1.lineTo(faceRect.width() * .66f, 0);
            border1.close();

            border2 = new Path();
            border2.moveTo(faceRect.width(), faceRect.height());
            border2.lineTo(faceRect.width() / 2, faceRect.height());
            border2.lineTo(faceRect.width(), faceRect.height() / 2);
            border2.lineTo(faceRect.width(), faceRect.height());
            border2.close();

            border3 = new Path();
            border3.moveTo(0, faceRect.height());
            border3.lineTo(faceRect.width() / 2, faceRect.height());
            border3.lineTo(0, faceRect.height() / 2);
            border3.lineTo(0, faceRect.height());
            border3.close();

            baseEyePathLeft.offset(-faceRect.left, -faceRect.top);
            baseEyePathRight.offset(-faceRect.left, -faceRect.top);
            baseMouthPath.offset(-faceRect.left, -faceRect.top);
            isBaseInit = true;
        }

        /**
         * Prepares the lens layers for EyeColorTask. Each mask rect is the eye box widened to
         * contain an eyeRadius square centred on the pupil. Lens and mask drawables are scaled to
         * eyeRadius square, and the mask pixels are cached for tinting. Both pupils must be set,
         * since the rects read them without a null check.
         */
        public void initEyeColor() {
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0)
                return;
            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0)
                return;
            leftEyePath = BeautyHelper.drawPath(leftEyeLandmarks);
            rightEyePath = BeautyHelper.drawPath(rightEyeLandmarks);
            leftRectColor = BeautyHelper.computeBounds(leftEyePath, savedSessionBitmap);
            rightRectColor = BeautyHelper.computeBounds(rightEyePath, savedSessionBitmap);
            // First run only: eyeRadius is 1.5 × the left eye box height, so 30 for a 20 px box.
            if (isFirstTime) {
                isFirstTime = false;
                eyeRadius = (int) (leftRectColor.height() * 1.5f);
            }

            leftMaskRect = new Rect();
            leftMaskRect.left = leftRectColor.left > pupilLeft.x - eyeRadius / 2 ? pupilLeft.x - eyeRadius / 2 : leftRectColor.left;
            leftMaskRect.top = leftRectColor.top > pupilLeft.y - eyeRadius / 2 ? pupilLeft.y - eyeRadius / 2 : leftRectColor.top;
            leftMaskRect.right = leftRectColor.right > pupilLeft.x + eyeRadius / 2 ? leftRectColor.right : pupilLeft.x + eyeRadius / 2;
            leftMaskRect.bottom = leftRectColor.bottom > pupilLeft.y + eyeRadius / 2 ? leftRectColor.bottom : pupilLeft.y + eyeRadius / 2;

            rightMaskRect = new Rect();
            rightMaskRect.left = rightRectColor.left > pupilRight.x - eyeRadius / 2 ? pupilRight.x - eyeRadius / 2 : rightRectColor.left;
            rightMaskRect.top = rightRectColor.top > pupilRight.y - eyeRadius / 2 ? pupilRight.y - eyeRadius / 2 : rightRectColor.top;
            rightMaskRect.right = rightRectColor.right > pupilRight.x + eyeRadius / 2 ? rightRectColor.right : pupilRight.x + eyeRadius / 2;
            rightMaskRect.bottom = rightRectColor.bottom > pupilRight.y + eyeRadius / 2 ? rightRectColor.bottom : pupilRight.y + eyeRadius / 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inMutable = true;

            if (eyeContactMask != null && !eyeContactMask.isRecycled()) {
                eyeContactMask.recycle();
            }
            eyeContactMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_lens_mask, o);
            eyeContactMask = Bitmap.createScaledBitmap(eyeContactMask, eyeRadius, eyeRadius, false);

            eyeContactMaskPix = new int[eyeContactMask.getWidth() * eyeContactMask.getHeight()];
            eyeContactMask.getPixels(eyeContactMaskPix, 0, eyeContactMask.getWidth(), 0, 0, eyeContactMask.getWidth(), eyeContactMask.getHeight());

            if (eyeContact != null && !eyeContactMask.isRecycled()) {
                eyeContact.recycle();
            }
            eyeContact = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_lens, o);
            eyeContact = Bitmap.createScaledBitmap(eyeContact, eyeRadius, eyeRadius, false);

            if (eyeColorBitmapLeft != null && !eyeColorBitmapLeft.isRecycled()) {
                eyeColorBitmapLeft.recycle();
            }
            eyeColorBitmapLeft = Bitmap.createBitmap(leftMaskRect.width(), leftMaskRect.height(), Bitmap.Config.ARGB_8888);
            if (eyeColorBitmapRight != null && !eyeColorBitmapRight.isRecycled()) {
                eyeColorBitmapRight.recycle();
            }
            eyeColorBitmapRight = Bitmap.createBitmap(rightMaskRect.width(), rightMaskRect.height(), Bitmap.Config.ARGB_8888);
            isEyeColorInit = true;
        }

        class PointLip {
            float x, y;
            float dx, dy;

            @Override
            public String toString() {
                return "" + x + ", " + y;
            }
        }



        public void initLip() {
            if (outMouthLandmarks == null || outMouthLandmarks.size() == 0) {
                return;
            }
            outLipPath = BeautyHelper.drawPath(outMouthLandmarks);

            if (inMouthLandmarks == null || inMouthLandmarks.size() == 0) {
                return;
            }
            inLipPath = BeautyHelper.drawPath(inMouthLandmarks);
            // Compute dx and dy between neighbouring landmarks of the outer mouth
            int i;
            for (i = outMouthLandmarks.size() - 2; i < outMouthLandmarks.size(); i++) {
                if (i < 0) {
                    continue;
                }
                PointLip point = new PointLip();
                point.x = outMouthLandmarks.get(i).getPosition().x;
                point.y = outMouthLandmarks.get(i).getPosition().y;
                if (i == 0) {
                    PointLip next = new PointLip();
                    next.x = outMouthLandmarks.get(i + 1).getPosition().x;
                    next.y = outMouthLandmarks.get(i + 1).getPosition().y;
                    point.dx = (next.x - point.x) / 3.0f;
                    point.dy = (next.y - point.y) / 3.0f;
                } else if (i == outMouthLandmarks.size() - 1) {
                    PointLip prev = new PointLip();
                    prev.x = outMouthLandmarks.get(i - 1).getPosition().x;
                    prev.y = outMouthLandmarks.get(i - 1).getPosition().y;
                    point.dx = (point.x - prev.x) / 3.0f;
                    point.dy = (point.y - prev.y) / 3.0f;
                } else {
                    PointLip next = new PointLip();
                    PointLip prev = new PointLip();
                    next.x = outMouthLandmarks.get(i + 1).getPosition().x;
                    next.y = outMouthLandmarks.get(i + 1).getPosition().y;
                    prev.x = outMouthLandmarks.get(i - 1).getPosition().x;
                    prev.y = outMouthLandmarks.get(i - 1).getPosition().y;
                    point.dx = (next.x - prev.x) / 3.0f;
                    point.dy = (next.y - prev.y) / 3.0f;
                }
            }
            boolean first = true;
            for (i = 0; i < outMouthLandmarks.size(); i++) {
                PointLip point = new PointLip();
                point.x = outMouthLandmarks.get(i).getPosition().x;
                point.y = outMouthLandmarks.get(i).getPosition().y;
                if (first) {
                    first = false;
                    outLipPath.moveTo(point.x, point.y);
                } else {
                    PointLip prev = new PointLip();
                    prev.x = outMouthLandmarks.get(i - 1).getPosition().x;
                    prev.y = outMouthLandmarks.get(i - 1).getPosition().y;
                    outLipPath.cubicTo(prev.x + prev.dx, prev.y + prev.dy, point.x - point.dx, point.y - point.dy,
                            point.x, point.y);
                }
            }

            lipRect = BeautyHelper.computeBoundsWithRadius(outLipPath, savedSessionBitmap, 5);
            outLipPath.offset(-lipRect.left, -lipRect.top);
            inLipPath.offset(-lipRect.left, -lipRect.top);
            outerLipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerLipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            outerLipPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

            innerLipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerLipPaint.setColor(Color.TRANSPARENT);
            innerLipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            innerLipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            innerLipPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
            if (lipRect.width() * lipRect.height() > 0) {
                lipPixels = new int[lipRect.width() * lipRect.height()];
                savedSessionBitmap.getPixels(lipPixels, 0, lipRect.width(), lipRect.left, lipRect.top, lipRect.width(), lipRect.height());
                if (lipMaskBitmap != null && !lipMaskBitmap.isRecycled()) {
                    lipMaskBitmap.recycle();
                }
                lipMaskBitmap = Bitmap.createBitmap(lipRect.width(), lipRect.height(), Bitmap.Config.ARGB_8888);
                if (lipMaskBitmap != null && !lipMaskBitmap.isRecycled()) {
                    lipCanvas = new Canvas(lipMaskBitmap);
                    lipDrawPaint = new Paint();
                    isLipInit = true;
                }
            }
        }

        public void initTeeth() {
            if (inMouthLandmarks == null || inMouthLandmarks.size() == 0) {
                return;
            }
            Path teethPath = BeautyHelper.drawPath(inMouthLandmarks);
            int i;
            for (i = inMouthLandmarks.size() - 2; i < inMouthLandmarks.size(); i++) {
                if (i < 0) {
                    continue;
                }
                PointLip point = new PointLip();
                point.x = inMouthLandmarks.get(i).getPosition().x;
                point.y = inMouthLandmarks.get(i).getPosition().y;

                if (i == 0) {
                    PointLip next = new PointLip();
                    next.x = inMouthLandmarks.get(i + 1).getPosition().x;
                    next.y = inMouthLandmarks.get(i + 1).getPosition().y;
                    point.dx = (next.x - point.x) / 3.0f;
                    point.dy = (next.y - point.y) / 3.0f;
                } else if (i == inMouthLandmarks.size() - 1) {
                    PointLip prev = new PointLip();
                    prev.x = inMouthLandmarks.get(i - 1).getPosition().x;
                    prev.y = inMouthLandmarks.get(i - 1).getPosition().y;
                    point.dx = (point.x - prev.x) / 3.0f;
                    point.dy = (point.y - prev.y) / 3.0f;
                } else {
                    PointLip next = new PointLip();
                    PointLip prev = new PointLip();
                    next.x = inMouthLandmarks.get(i + 1).getPosition().x;
                    next.y = inMouthLandmarks.get(i + 1).getPosition().y;
                    prev.x = inMouthLandmarks.get(i - 1).getPosition().x;
                    prev.y = inMouthLandmarks.get(i - 1).getPosition().y;
                    point.dx = (next.x - prev.x) / 3.0f;
                    point.dy = (next.y - prev.y) / 3.0f;
                }
            }
            boolean first = true;
            for (i = 0; i < inMouthLandmarks.size(); i++) {
                PointLip point = new PointLip();
                point.x = inMouthLandmarks.get(i).getPosition().x;
                point.y = inMouthLandmarks.get(i).getPosition().y;
                if (first) {
                    first = false;
                    teethPath.moveTo(point.x, point.y);
                } else {
                    PointLip prev = new PointLip();
                    prev.x = inMouthLandmarks.get(i - 1).getPosition().x;
                    prev.y = inMouthLandmarks.get(i - 1).getPosition().y;
                    teethPath.cubicTo(prev.x + prev.dx, prev.y + prev.dy, point.x - point.dx, point.y - point.dy,
                            point.x, point.y);
                }
            }
            teethRect = BeautyHelper.computeBoundsWithRadius(teethPath, savedSessionBitmap, 2);
            teethPath.offset(-teethRect.left, -teethRect.top);
            Paint teethPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            teethPaint.setColor(Color.WHITE);
            teethPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            teethPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            if (teethRect.width() * teethRect.height() > 0) {
                int[] teethPixels = new int[teethRect.width() * teethRect.height()];
                savedSessionBitmap.getPixels(teethPixels, 0, teethRect.width(), teethRect.left, teethRect.top, teethRect.width(), teethRect.height());
                if (teethBitmap != null && !teethBitmap.isRecycled()) {
                    teethBitmap.recycle();
                }
                teethBitmap = Bitmap.createBitmap(teethRect.width(), teethRect.height(), Bitmap.Config.ARGB_8888);
                if (teethBitmap != null && !teethBitmap.isRecycled()) {
                    Canvas teethCanvas = new Canvas(teethBitmap);
                    teethCanvas.drawPath(teethPath, teethPaint);
                    teethDrawPaint = new Paint();


                    int[] src = new int[teethRect.width() * teethRect.height()];
                    teethBitmap.getPixels(src, 0, teethRect.width(), 0, 0, teethRect.width(), teethRect.height());
                    BeautyHelper.colorBlendTeeth(teethPixels, src);
                    teethBitmap.setPixels(src, 0, teethRect.width(), 0, 0, teethRect.width(), teethRect.height());
                    isTeethInit = true;
                }
            }
        }

        public void initBrightenEyes() {
            isBrightenInit = true;
            mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mPaintPath.setColor(Color.WHITE);
            mPaintPath.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPath.setAntiAlias(true);
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0) {
                return;
            }
            leftEyePath = BeautyHelper.drawPath(Landmark.generateExtendedLandmarks(leftEyeLandmarks, 2, 20, false));
            leftRectBright = BeautyHelper.computeBoundsWithRadius(leftEyePath, savedSessionBitmap, 5);
            leftEyePath.offset(-leftRectBright.left, -leftRectBright.top);
            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                return;
            }
            rightEyePath = BeautyHelper.drawPath(Landmark.generateExtendedLandmarks(rightEyeLandmarks, 2, 20, false));
            rightRectBright = BeautyHelper.computeBoundsWithRadius(rightEyePath, savedSessionBitmap, 5);
            rightEyePath.offset(-rightRectBright.left, -rightRectBright.top);
        }

        public void initEnlargeEyes() {
            leftRectEnlarge = BeautyHelper.getEyeRectanglePositions(leftEyeLandmarks, noseLandmarks, sourceBitmap);
            rightRectEnlarge = BeautyHelper.getEyeRectanglePositions(rightEyeLandmarks, noseLandmarks, sourceBitmap);
            isEnlargeInit = true;
        }

        public void initRemoveDarkCircles() {
            isDarkCircleInit = true;
            mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0) {
                return;
            }
            leftEyeBagPath = BeautyHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(leftEyeLandmarks, 2, 20));
            leftRectBag = BeautyHelper.computeBounds(leftEyeBagPath, savedSessionBitmap);
            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                return;
            }
            rightEyeBagPath = BeautyHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(rightEyeLandmarks, 2, 20));
            rightRectBag = BeautyHelper.computeBounds(rightEyeBagPath, savedSessionBitmap);

            mPaintPath.setColor(BeautyHelper.getAverageColor(savedSessionBitmap, leftRectBag));
            leftEyeBag = Bitmap.createBitmap(leftRectBag.width(), leftRectBag.height(), Bitmap.Config.ARGB_8888);
            BeautyHelper.featherBitmap(tmpCanvas, leftEyeBagPath, leftRectBag, savedSessionBitmap, leftEyeBag, mPaintPath);

            mPaintPath.setColor(BeautyHelper.getAverageColor(savedSessionBitmap, rightRectBag));
            rightEyeBag = Bitmap.createBitmap(rightRectBag.width(), rightRectBag.height(), Bitmap.Config.ARGB_8888);
            BeautyHelper.featherBitmap(tmpCanvas, rightEyeBagPath, rightRectBag, savedSessionBitmap, rightEyeBag, mPaintPath);

            leftEyeBagPath.offset(-leftRectBag.left, -leftRectBag.top);
            rightEyeBagPath.offset(-rightRectBag.left, -rightRectBag.top);
        }

        public void initSlimFace() {
            isSlimFaceInit = true;
            fwf = new FieldWarpFilter();
            createInPoints(fwf);
            createOutPoints(fwf);
        }

        public void initManualAcne() {
            isManualAcneInit = true;
            // pimple remover
            if (measuredWidth != 0) {
                magnifyArea = measuredWidth / 6;
            } else {
                magnifyArea = sourceBitmap.getWidth() / 6;
            }

            leftDrawRect = new Rect(0, 0, magnifyArea * 2, magnifyArea * 2);
            int width = measuredWidth != 0 ? measuredWidth : sourceBitmap.getWidth();
            rightDrawRect = new Rect(width - magnifyArea * 2, 0, width, magnifyArea * 2);
            magnifyRect = new RectF();
            magnifyDstRect = new RectF();
            tmpRect = new Rect();
            mRectPaint = new Paint();
            mRectPaint.setColor(Color.BLUE);
            mRectPaint.setStrokeWidth(4);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setAntiAlias(true);
            mCircles = new HashSet<>(1);
            mHeals = new LinkedHashSet<>(1);
            mCirclePointer = new SparseArray<>(1);
            inverseMatrix = new Matrix();
            matrixBitmap.invert(inverseMatrix);
        }

        // Builds the outer warp lines from the jaw landmarks, relative to the face rectangle
        private void createOutPoints(FieldWarpFilter fwf) {
            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0 || rightSlimLandmarks == null
                    || rightSlimLandmarks.size() == 0) {
                return;
            }
            FieldWarpFilter.Line[] olines = new FieldWarpFilter.Line[14];
            olines[1] = new FieldWarpFilter.Line((int) leftSlimLandmarks.get(1).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(1).getPosition().y - faceRect.top,
                    (int) leftSlimLandmarks.get(2).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(2).getPosition().y - faceRect.top);
            olines[2] = new FieldWarpFilter.Line((int) leftSlimLandmarks.get(2).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(2).getPosition().y - faceRect.top,
                    (int) leftSlimLandmarks.get(3).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(3).getPosition().y - faceRect.top);
            olines[3] = new FieldWarpFilter.Line((int) leftSlimLandmarks.get(3).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(3).getPosition().y - faceRect.top,
                    (int) leftSlimLandmarks.get(4).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(4).getPosition().y - faceRect.top);
            olines[4] = new FieldWarpFilter.Line((int) leftSlimLandmarks.get(4).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(4).getPosition().y - faceRect.top,
                    (int) leftSlimLandmarks.get(5).getPosition().x - faceRect.left,
                    (int) leftSlimLandmarks.get(5).getPosition().y - faceRect.top);
            olines[6] = new FieldWarpFilter.Line(0, 0, 0, faceRect.height());
            olines[8] = new FieldWarpFilter.Line((int) rightSlimLandmarks.get(1).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(1).getPosition().y - faceRect.top,
                    (int) rightSlimLandmarks.get(2).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(2).getPosition().y - faceRect.top);
            olines[9] = new FieldWarpFilter.Line((int) rightSlimLandmarks.get(2).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(2).getPosition().y - faceRect.top,
                    (int) rightSlimLandmarks.get(3).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(3).getPosition().y - faceRect.top);
            olines[10] = new FieldWarpFilter.Line((int) rightSlimLandmarks.get(3).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(3).getPosition().y - faceRect.top,
                    (int) rightSlimLandmarks.get(4).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(4).getPosition().y - faceRect.top);
            olines[11] = new FieldWarpFilter.Line((int) rightSlimLandmarks.get(4).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(4).getPosition().y - faceRect.top,
                    (int) rightSlimLandmarks.get(5).getPosition().x - faceRect.left,
                    (int) rightSlimLandmarks.get(5).getPosition().y - faceRect.top);
            olines[13] = new FieldWarpFilter.Line(faceRect.width(), 0, faceRect.width(), faceRect.height());
            fwf.setOutLines(olines);
        }

        private void createInPoints(FieldWarpFilter fwf) {
            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0 ||
                    rightSlimLandmarks == null || rightSlimLandmarks.size() == 0) {
                return;
            }
            FieldWarpFilter.Line[] ilines = {new FieldWarpFilter.Line((int) leftSlimLandmarks.get(0).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(0).getPosition().y - faceRect.top, (int) leftSlimLandmarks.get(1).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(1).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) leftSlimLandmarks.get(1).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(1).getPosition().y - faceRect.top, (int) leftSlimLandmarks.get(2).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(2).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) leftSlimLandmarks.get(2).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(2).getPosition().y - faceRect.top, (int) leftSlimLandmarks.get(3).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(3).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) leftSlimLandmarks.get(3).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(3).getPosition().y - faceRect.top, (int) leftSlimLandmarks.get(4).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(4).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) leftSlimLandmarks.get(4).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(4).getPosition().y - faceRect.top, (int) leftSlimLandmarks.get(5).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(5).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) leftSlimLandmarks.get(5).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(5).getPosition().y - faceRect.top, (int) leftSlimLandmarks.get(0).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(0).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line(0, 0, 0, faceRect.height()),
                    new FieldWarpFilter.Line((int) rightSlimLandmarks.get(0).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(0).getPosition().y - faceRect.top, (int) rightSlimLandmarks.get(1).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(1).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) rightSlimLandmarks.get(1).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(1).getPosition().y - faceRect.top, (int) rightSlimLandmarks.get(2).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(2).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) rightSlimLandmarks.get(2).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(2).getPosition().y - faceRect.top, (int) rightSlimLandmarks.get(3).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(3).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) rightSlimLandmarks.get(3).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(3).getPosition().y - faceRect.top, (int) rightSlimLandmarks.get(4).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(4).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) rightSlimLandmarks.get(4).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(4).getPosition().y - faceRect.top, (int) rightSlimLandmarks.get(5).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(5).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line((int) rightSlimLandmarks.get(5).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(5).getPosition().y - faceRect.top, (int) rightSlimLandmarks.get(0).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(0).getPosition().y - faceRect.top),
                    new FieldWarpFilter.Line(faceRect.width(), 0, faceRect.width(), faceRect.height())};
            fwf.setInLines(ilines);
        }

        public void getSlimOutPoints(FieldWarpFilter fwf, int progress) {
            float lx = leftSlimLandmarks.get(0).getPosition().x - faceRect.left;
            float ly = leftSlimLandmarks.get(0).getPosition().y - faceRect.top;
            float rx = rightSlimLandmarks.get(0).getPosition().x - faceRect.left;
            float ry = rightSlimLandmarks.get(0).getPosition().y - faceRect.top;
            if (ly > ry) {
                newLeft = new Point((rx - lx) / 30.0f * 4.0f * progress / 100.0f + lx, ly - (ly - ry) / 30.0f * 4.0f * progress / 100.0f);
            } else {
                newLeft = new Point((rx - lx) / 30.0f * 4.0f * progress / 100.0f + lx, (ry - ly) / 30.0f * 4.0f * progress / 100.0f + ly);
            }
            if (ly > ry) {
                newRight = new Point(rx - (rx - lx) / 30.0f * 4.0f * progress / 100.0f, (ly - ry) / 30.0f * 4.0f * progress / 100.0f + ry);
            } else {
                newRight = new Point(rx - (rx - lx) / 30.0f * 4.0f * progress / 100.0f, ry - (ry - ly) / 30.0f * 4.0f * progress / 100.0f);
            }

            FieldWarpFilter.Line lineLeft1 = new FieldWarpFilter.Line((int) newLeft.x, (int) newLeft.y, (int) leftSlimLandmarks.get(1).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(1).getPosition().y - faceRect.top);
            FieldWarpFilter.Line lineLeft = new FieldWarpFilter.Line((int) leftSlimLandmarks.get(5).getPosition().x - faceRect.left, (int) leftSlimLandmarks.get(5).getPosition().y - faceRect.top, (int) newLeft.x, (int) newLeft.y);

            FieldWarpFilter.Line lineRight1 = new FieldWarpFilter.Line((int) newRight.x, (int) newRight.y, (int) rightSlimLandmarks.get(1).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(1).getPosition().y - faceRect.top);
            FieldWarpFilter.Line lineRight = new FieldWarpFilter.Line((int) rightSlimLandmarks.get(5).getPosition().x - faceRect.left, (int) rightSlimLandmarks.get(5).getPosition().y - faceRect.top, (int) newRight.x, (int) newRight.y);

            if (fwf == null) {
                fwf = this.fwf = new FieldWarpFilter();
                createInPoints(fwf);
                createOutPoints(fwf);
            } else {
                if (fwf.getOutLines()[1] == null || fwf.getInLines()[1] == null) {
                    createInPoints(fwf);
                    createOutPoints(fwf);
                }
            }
            fwf.getOutLines()[0] = lineLeft1;
            fwf.getOutLines()[5] = lineLeft;
            fwf.getOutLines()[7] = lineRight1;
            fwf.getOutLines()[12] = lineRight;
        }

        private CircleArea obtainTouchedCircle(int xTouch, int yTouch, int xPos, int yPos) {
            CircleArea ca = getTouchedCircle(xTouch, yTouch);
            if (ca == null) {
                ca = new CircleArea(xTouch, yTouch, circleRadius, xPos, yPos, Color.WHITE, -2);
                if (mCircles.size() == 1) {
                    mCircles.clear();
                }
                mCircles.add(ca);
            }
            return ca;
        }

        private CircleArea getTouchedCircle(int xTouch, int yTouch) {
            CircleArea touched = null;
            for (CircleArea ca : mCircles) {
                if ((ca.centerX - xTouch) * (ca.centerX - xTouch) + (ca.centerY - yTouch) * (ca.centerY - yTouch) <= ca.radius * ca.radius) {
                    touched = ca;
                    break;
                }
            }
            return touched;
        }

        private CircleArea obtainTouchedLandmark(int xTouch, int yTouch) {
            return getTouchedLandmark(xTouch, yTouch);
        }

        private CircleArea getTouchedLandmark(int xTouch, int yTouch) {
            CircleArea touched = null;
            for (CircleArea ca : mLandmarks) {
                if ((ca.centerX - xTouch) * (ca.centerX - xTouch) + (ca.centerY - yTouch) * (ca.centerY - yTouch) <= ca.radius * ca.radius) {
                    touched = ca;
                    break;
                }
            }
            return touched;
        }

        private void drawMagnifiedRect(Canvas canvas, int ax, int ay) {
            if (leftDrawRect.contains(ax, ay) && parameters.isDrawedLeft) {
                parameters.isDrawedLeft = false;
                parameters.isDrawedRight = true;
            } else if (rightDrawRect.contains(ax, ay) && parameters.isDrawedRight) {
                parameters.isDrawedLeft = true;
                parameters.isDrawedRight = false;
            } else if (parameters.isDrawedLeft) {
                parameters.isDrawedLeft = true;
                parameters.isDrawedRight = false;
            } else if (parameters.isDrawedRight) {
                parameters.isDrawedLeft = false;
                parameters.isDrawedRight = true;
            } else {
                parameters.isDrawedLeft = true;
                parameters.isDrawedRight = false;
            }

            int l = ax < magnifyArea ? 0 : ax - magnifyArea;
            int t = ay < magnifyArea ? 0 : ay - magnifyArea;

            int r = l + magnifyArea * 2;
            int b = t + magnifyArea * 2;

            magnifyRect.left = l;
            magnifyRect.top = t;
            magnifyRect.right = r;
            magnifyRect.bottom = b;

            matrixBitmap.invert(inverseMatrix);
            inverseMatrix.mapRect(magnifyDstRect, magnifyRect);

            if (magnifyDstRect.left < 0) {
                magnifyDstRect.right -= magnifyDstRect.left;
                magnifyDstRect.left = 0;
            }
            if (magnifyDstRect.top < 0) {
                magnifyDstRect.bottom -= magnifyDstRect.top;
                magnifyDstRect.top = 0;
            }
            if (magnifyDstRect.right > sourceBitmap.getWidth()) {
                magnifyDstRect.left -= magnifyDstRect.right - sourceBitmap.getWidth();
                magnifyDstRect.right = sourceBitmap.getWidth();
            }
            if (magnifyDstRect.bottom > sourceBitmap.getHeight()) {
                magnifyDstRect.top -= magnifyDstRect.bottom - sourceBitmap.getHeight();
                magnifyDstRect.bottom = sourceBitmap.getHeight();
            }

            magnifyDstRect.round(tmpRect);

            if (parameters.isDrawedLeft) {
                canvas.drawBitmap(sessionBitmap, tmpRect, leftDrawRect, paintBtm);
            } else {
                canvas.drawBitmap(sessionBitmap, tmpRect, rightDrawRect, paintBtm);
            }
        }

        private void spotHeal() {
            if (!isFaceDetected) {
                Toast noFaceToast = Toast.makeText(BeautyActivity.this.context, R.string.detectFailed, Toast.LENGTH_LONG);
                noFaceToast.setGravity(Gravity.CENTER, noFaceToast.getXOffset() / 2, noFaceToast.getYOffset() / 2);
                noFaceToast.show();
                return;
            }

            for (BeautyActivity.CircleArea ca : mCircles) {
                int x = ca.centerX;
                int y = ca.centerY;

                Bitmap healBitmap = Bitmap.createBitmap(acneSessionBitmap, ca.centerX - ca.radius, ca.centerY - ca.radius, ca.radius * 2, ca.radius * 2);
                BeautyJNI.inpaintRegion(healBitmap, ca.radius, 3);
                mHeals.add(new BitmapArea(healBitmap, x - ca.radius, y - circleRadius));
            }
            if (mHeals.size() > 0) {
                beautyUndo.setImageResource(R.drawable.beauty_ic_undo);
            }
        }

        private class BeautyParams {
            public int progressAutoAcne = 0;
            public int progressSlim = 0;
            public int progressSmooth = 0;
            public int progressEyeBag = 0;
            public int progressMouth;
            public int progressNose;

            public int progressEnlarge = 0;
            public int progressBrighten = 0;
            public int savedFilterIndex = 0;
            public boolean isDrawedLeft = false;
            public boolean isDrawedRight = false;

            public BeautyParams() {

            }

            public void reset() {
                progressAutoAcne = 0;
                progressSlim = 0;
                progressSmooth = 0;
                progressEyeBag = 0;

                progressMouth = 0;
                progressNose = 0;

                progressEnlarge = 0;
                progressBrighten = 0;
                savedFilterIndex = 0;

                isDrawedLeft = false;
                isDrawedRight = false;

                leftEyeLandmarks.clear();
                rightEyeLandmarks.clear();
                outMouthLandmarks.clear();
                inMouthLandmarks.clear();
            }

            public List<Landmark> leftEyeLandmarks = new ArrayList<Landmark>();
            public List<Landmark> rightEyeLandmarks = new ArrayList<Landmark>();

            public List<Landmark> outMouthLandmarks = new ArrayList<Landmark>();
            public List<Landmark> inMouthLandmarks = new ArrayList<Landmark>();

            public android.graphics.Point leftEyePupil = new android.graphics.Point();
            public android.graphics.Point rightEyePupil = new android.graphics.Point();

        }

    }
}
