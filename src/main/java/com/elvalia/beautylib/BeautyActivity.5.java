package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.multifacetrackerlib.UlsTrackerMode;
import java.util.Collection;
import java.util.Iterator;

public class BeautyActivity extends AppCompatActivity  {

    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH, NOSE, MOUTH
    }

    /**
     * Beauty mode selected.
     */
    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    /**
     * previously selected beauty mode .
     */
    BEAUTY_MODE beautyModePrev = BEAUTY_MODE.NONE;

    // acne
    /**
     * if acne detection has been called. default is false.
     */
    boolean isAcneDetecting = false;

    /**
     * Cleared whenever AUTO is applied or cancelled.
     */
    boolean isAnimShowed = false;

    int selectedLipColorIndex;

    int selectedBlushColorIndex;

    int selectedBaseColorIndex;

    int selectedEyeColorIndex;

    int mMaxTrackers = 2;

    /**
     * u-landmark tracker object.
     */
    UlsMultiTracker mTracker;


    BeautyView beautyView;
    TextView beautyEditLabel;
    SeekBar beautySeekbar;

    /**
     * adapter for custom color selection.
     */
    MyRecyclerView colorAdapter;

    /**
     * Value passed to setFooterMode to show only the seekbar container.
     */
    int FOOTER_MODE_PANEL = 1;

    /**
     * Value passed to setFooterMode to show the custom and auto/manual containers and hide the
     * seekbar.
     */
    int FOOTER_MODE_PANEL_ACNE = 3;

    int footerMode = FOOTER_MODE_PANEL;


    View autoManualContainer;
    View customContainer;
    View seekbarContainer;

    private void initialiseTracker(Context context) {

        // The tracker is created for up to mMaxTrackers (2) faces and takes NV21 byte-array
        // frames.
        mTracker = new UlsMultiTracker(context, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);

        // just passing activation key
        String key = "YOUR_ULS_ACTIVATION_KEY";

        boolean mbActivated = mTracker.activate(key);

        // initialise() is only called after a successful activate(). On failure the user gets a
        // toast. setTrackMode below runs in both cases.
        if (!mbActivated) {
            Toast.makeText(this, "Activation key failed.", Toast.LENGTH_LONG).show();

        } else {
            mTracker.initialise();
        }

        mTracker.setTrackMode(UlsTrackerMode.TRACK_COMBINED);
    }

    /**
     * This commits the current mode. Most modes reapply the saved curve filter and store the
     * slider value into the matching parameters field. LIP, BLUSH, BASE, EYECOLOR and TEETH store
     * no progress.
     */
    private void updateProgressApply() {
        switch (beautyMode) {
            case LANDMARK:
                beautyEditLabel.setVisibility(View.VISIBLE);
                beautySeekbar.setVisibility(View.VISIBLE);
                // Leaving landmark editing returns to the mode that opened it. For any other
                // previous mode, beautyMode stays LANDMARK.
                if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                    setSelectedTab(4);
                    beautyMode = beautyModePrev;
                } else if (beautyModePrev.equals(BEAUTY_MODE.LIP)) {
                    setSelectedTab(4);
                    beautyMode = beautyModePrev;
                } else if (beautyModePrev.equals(BEAUTY_MODE.TEETH)) {
                    beautyEditLabel.setVisibility(View.VISIBLE);
                    beautySeekbar.setVisibility(View.VISIBLE);
                    setSelectedTab(0);
                    beautyMode = beautyModePrev;

                }

                // Clearing the handles and invalidating removes them from the next draw.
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
                // The auto acne level is saved, and its detail bitmap freed, only outside manual
                // mode. Session bitmaps and manual heals are released in both modes.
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
            case EYEBAG:
                if (beautyView.leftEyeBag != null && !beautyView.leftEyeBag.isRecycled()) {
                    beautyView.leftEyeBag.recycle();
                }
                if (beautyView.rightEyeBag != null && !beautyView.rightEyeBag.isRecycled()) {
                    beautyView.rightEyeBag.recycle();
                }
                // The flag is reset together with the eye-bag bitmaps recycled just above.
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
                // The flag is reset on every apply of AUTO, whatever the progress.
                isAnimShowed = false;

                break;

        }


    }

    /**
     * The collection must not be empty. The first next() runs before any hasNext() check and
     * throws NoSuchElementException on an empty collection. A single-element collection returns
     * that element.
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
     * Cancel never writes beautyView.progress into parameters, unlike updateProgressApply, so the
     * stored per-mode progress values stay as they were.
     */
    private void updateProgressCancel() {
        switch (beautyMode) {
            case LANDMARK:
                beautyEditLabel.setVisibility(View.VISIBLE);
                beautySeekbar.setVisibility(View.VISIBLE);
                if (beautyView.mLandmarks != null) {
                    beautyView.mLandmarks.clear();
                }

                // The edited points are replaced by the copies held in parameters. Pupils are
                // updated field by field and the lists are cleared and refilled, so beautyView
                // keeps the same PointF and list objects.
                if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                    setSelectedTab(4);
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
                    setSelectedTab(4);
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
                    setSelectedTab(0);
                    beautyMode = beautyModePrev;
                    if (beautyView.inMouthLandmarks != null && beautyView.parameters.inMouthLandmarks != null) {
                        beautyView.inMouthLandmarks.clear();
                        beautyView.inMouthLandmarks.addAll(beautyView.parameters.inMouthLandmarks);
                    }
                }
                beautyView.invalidate();
                break;
            case ACNE:
                // detailBitmapAcne is left alone while isAcneDetecting is true. In manual mode it
                // is never recycled here.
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
            case EYECOLOR:
                if (beautyView.leftEyeBag != null && !beautyView.leftEyeBag.isRecycled()) {
                    beautyView.leftEyeBag.recycle();
                }
                if (beautyView.rightEyeBag != null && !beautyView.rightEyeBag.isRecycled()) {
                    beautyView.rightEyeBag.recycle();
                }
                beautyView.isDarkCircleInit = false;

                break;
            case AUTO:
                if (!isAcneDetecting && beautyView.detailBitmapAcne != null) {
                    beautyView.detailBitmapAcne.recycle();
                }

                isAnimShowed = false;
                break;
        }
    }


    /**
     * Only FOOTER_MODE_PANEL (1) and FOOTER_MODE_PANEL_ACNE (3) change visibility. Any other value
     * is stored in footerMode and leaves the containers as they are. INVISIBLE keeps each
     * container's layout space.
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

    public void openLipColorFragment() {
        MyRecyclerView.RecyclerAdapterIndexChangedListener colorAdapterIndexChangedListener = new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                // A change of index reapplies the filter and redraws straight away, on the calling
                // thread.
                beautyView.applyFilter();
                beautyView.invalidate();
            }
        };

        colorAdapter = new MyRecyclerView(BeautyHelper.colorPaletteLip, colorAdapterIndexChangedListener, 100, false);
        colorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedLipColorIndex = index;

                // Initialisation is lazy, on the first colour pick. The second check is separate
                // rather than an else, so a pick that has just initialised still starts the task.
                // If initLip leaves isLipInit false, no task is started.
                if (!beautyView.isLipInit) {
                    beautyView.initLip();
                }

                if (beautyView.isLipInit) {
                    // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
                    // instead of queuing on the default serial executor.
                    new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

    }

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

                // Same lazy-init pattern as the lip colour listener: the task starts only once
                // isEyeColorInit is true.
                if (!beautyView.isEyeColorInit) {
                    beautyView.initEyeColor();
                }

                if (beautyView.isEyeColorInit) {
                    new EyeColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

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

                // Same lazy-init pattern. Blush is initialised with argument 1 before the first
                // task.
                if (!beautyView.isBlushInit) {
                    beautyView.initBlush(1);
                }

                if (beautyView.isBlushInit) {
                    new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }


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

                // Same lazy-init pattern. BaseTask runs only after initBase has set isBaseInit.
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
     * An editable landmark handle. On the lip and teeth paths, centerX/centerY become the landmark
     * point and id is the landmark index it replaces.
     */
    private class CircleArea {
        int radius;
        int centerX, centerY, xPos, yPos, paintColor, id;

        CircleArea(int centerX, int centerY, int radius, int xPos, int yPos, int paintColor, int id) {
            this.radius = radius;
            this.centerX = centerX;
            this.centerY = centerY;
            this.xPos = xPos;
            this.yPos = yPos;
            this.paintColor = paintColor;
            this.id = id;
        }
    }

    private void updateLandmark(){
        if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {

            if (beautyView.mLandmarks != null && beautyView.mLandmarks.size() != 0)
            {
                CircleArea circleArea;
                Iterator<CircleArea> iterator = beautyView.mLandmarks.iterator();
                // left eye landmarks are 36..41, right eye landmarks are 42..47
                int i = 36;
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

                    // Each handle's id is the index it overwrites in face.landmarks. The face
                    // points have to be rewritten before the mouth lists below are rebuilt from
                    // them.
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

            // initLip runs on the rebuilt mouth outlines before LipColorTask starts, so the colour
            // task works from the edited points.
            beautyView.initLip();

            new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (beautyModePrev.equals(BEAUTY_MODE.TEETH)) {

            if (beautyView.mLandmarks != null) {
                Iterator<CircleArea> iterator = beautyView.mLandmarks.iterator();
                while (iterator.hasNext()) {
                    CircleArea circleArea = iterator.next();

                    PointF point = new PointF(circleArea.centerX, circleArea.centerY);
                    Landmark landmark = new Landmark(point, circleArea.id);

                    // Only the inner mouth is rebuilt for teeth, because getInnerMouthLandmarks is
                    // the only outline read on this path.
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
}
