package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import com.elvalia.facearlib.renderer.UlsMaskTryOnImage;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Click hub for the beauty editor. It keeps three images in step: savedSessionBitmap holds
 * committed edits, sessionBitmap holds the tool being worked on, and filterBitmap is what gets
 * uploaded as the try-on texture.
 */
public class BeautyActivity extends AppCompatActivity {

    /**
     * A draggable landmark handle. Centre and position start equal. id is -1 for pupils, otherwise
     * the landmark's own id.
     */
    private class CircleArea {
        int radius;
        int centerX;
        int centerY;
        int xPos;
        int yPos;
        int paintColor;
        int id;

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

    BeautyView beautyView;

    ImageView beautyUndo;
    SeekBar beautySeekbar;
    SeekBar beautyCustomSeekbar;
    Bitmap sourceBitmap;
    LinearLayout switchContainer;
    TextView beautyEditLabel;
    LinearLayout blushStyleContainer;
    ImageView blush1;
    ImageView blush2;
    ImageView blush3;
    ImageView blush4;
    TextView beautyPanelAuto;
    TextView beautyPanelManual;
    TextView headerLabel;
    TextView editLandmark;
    ViewGroup mainLayout;
    View paintOverlay;
    int viewHeight;
    int viewWidth;
    Switch mouthSwitch;
    TextView switchText;
    int selectedFilterIndex;
    int selectedLipColorIndex;
    int selectedEyeColorIndex;
    int selectedBlushColorIndex;
    int measuredWidth = 0;
    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    BEAUTY_MODE beautyModePrev = BEAUTY_MODE.NONE;
    boolean isFaceDetected = true;
    boolean isMouthOpen = true;
    boolean savedCanvasChanged = false;
    int FOOTER_MODE_PANEL = 1;
    int FOOTER_MODE_PANEL_ACNE = 3;

    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH, NOSE, MOUTH
    }

    MyRecyclerView colorAdapter;
    RecyclerView colorRecyclerView;
    SeekBar colorSeekBar;
    int selectedBaseColorIndex;

    /**
     * Dispatches every clickable view by id. Apply and cancel behave differently while landmarks
     * are being edited.
     */
    public void myClickHandler(View view) {
        int viewId = view.getId();
        if (viewId == R.id.beauty_action_apply || viewId == R.id.beauty_action_apply_auto
                || viewId == R.id.beauty_action_apply_color) {
            // While editing landmarks, apply and cancel only restore the intensity label and hand
            // over to the progress helpers. No bitmap is touched and beautyMode is not changed
            // here.
            if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                beautyEditLabel.setText(R.string.intensity);
                updateProgressApply();
            } else {
                this.headerLabel.setText("");
                setSelectedTab(3);
                // With no face detected, apply only clears the header and changes tab. Bitmaps,
                // filter index and mode stay as they were.
                if (isFaceDetected) {
                    beautyView.parameters.savedFilterIndex = selectedFilterIndex;
                    // Acne work lives in acneSessionBitmap2, so it is copied into both the
                    // committed and the working canvases. The filter canvas and the texture are
                    // left untouched on this path.
                    if (beautyMode.equals(BEAUTY_MODE.ACNE) && beautyView.acneSessionBitmap2 != null && !beautyView.acneSessionBitmap2.isRecycled()) {
                        beautyView.savedSessionCanvas.drawBitmap(beautyView.acneSessionBitmap2, 0, 0, beautyView.paintBtm);
                        beautyView.sessionCanvas.drawBitmap(beautyView.acneSessionBitmap2, 0, 0, beautyView.paintBtm);
                    }

                    if (!beautyMode.equals(BEAUTY_MODE.ACNE)) {
                        // Order matters: commit the working bitmap into the saved one, then
                        // rebuild filterBitmap from it, then upload that. Swapping the steps would
                        // upload a stale image.
                        beautyView.savedSessionCanvas.drawBitmap(beautyView.sessionBitmap, 0, 0, beautyView.paintBtm);
                        beautyView.filterCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, beautyView.paintBtm);
                        UlsMaskTryOnImage.updateTexture(beautyView.filterBitmap);
                    }

                    // Runs while beautyMode still names the tool being applied. The switch to
                    // APPLY comes after it.
                    updateProgressApply();
                    savedCanvasChanged = true;
                    beautyMode = BEAUTY_MODE.APPLY;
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
                setSelectedTab(3);
                if (isFaceDetected) {
                    // Restore the filter index from the saved parameters before
                    // updateProgressCancel runs, so it sees the committed value.
                    selectedFilterIndex = beautyView.parameters.savedFilterIndex;
                    updateProgressCancel();
                    // Discards uncommitted work by overwriting the working and filter canvases
                    // with the last committed image. Then the saved curve filter is applied again
                    // to filterBitmap.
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
            setSelectedTab(1);
        } else if (viewId == R.id.beauty_auto) {
            headerLabel.setText(R.string.auto);
            beautyMode = BEAUTY_MODE.AUTO;
            setSelectedTab(2);
            openFilterFragment();
            beautyView.progress = 0;
            if (!isFaceDetected) {
            }
        } else if (viewId == R.id.beauty_button_skin) {
            headerLabel.setText(R.string.skin);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.SKIN;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(0);
        } else if (viewId == R.id.beauty_button_acne || viewId == R.id.beauty_panel_auto
                || viewId == R.id.beauty_panel_manual) {
            headerLabel.setText(R.string.acne);
            boolean goManual = false;
            // Both acne buffers are created lazily as mutable ARGB_8888 copies of the committed
            // image, so they can be drawn into. They are created again if missing or recycled.
            if (beautyView.acneSessionBitmap == null || beautyView.acneSessionBitmap.isRecycled()) {
                beautyView.acneSessionBitmap = beautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (beautyView.acneSessionBitmap2 == null || beautyView.acneSessionBitmap2.isRecycled()) {
                beautyView.acneSessionBitmap2 = beautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            beautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
            beautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
            beautyUndo.setImageResource(R.drawable.beauty_ic_undo_disabled);
            // The acne tool button itself enters manual mode. goManual routes it into the manual
            // branch below.
            if (view.getId() == R.id.beauty_button_acne) {
                setFooterMode(FOOTER_MODE_PANEL_ACNE);
                beautyMode = BEAUTY_MODE.ACNE;
                setSelectedTab(0);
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
                    // Entering from the tool button starts from the committed image. The manual
                    // panel button instead resumes from acneSessionBitmap, keeping earlier acne
                    // work. Both re-apply the saved curve filter to sessionBitmap.
                    if (goManual) {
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
                // On first use the radius is set from the fixed 17, e.g. minScale 0.5 gives 34
                // after int truncation. Later entries map the radius back to seekbar progress.
                // radius 34 at minScale 0.5 gives (17 - 10) * 2 = 14. The cast happens before the
                // doubling, so that progress is always even.
                if (!beautyView.isManuelAcneInit) {
                    beautyView.initManualAcne();
                    beautyCustomSeekbar.setProgress(15);
                    beautyView.circleRadius = (int) (17 / beautyView.minScale);
                } else {
                    beautyCustomSeekbar.setProgress((int) (beautyView.circleRadius * beautyView.minScale - 10) * 2);
                }
                // Undo is enabled only once at least one heal exists.
                if (beautyView.mHeals != null && beautyView.mHeals.size() > 0) {
                    beautyUndo.setImageResource(R.drawable.beauty_ic_undo);
                }
            }
        } else if (viewId == R.id.beauty_button_slim) {
            headerLabel.setText(R.string.slim);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.SLIM;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(0);
        } else if (viewId == R.id.beauty_button_eye_bag) {
            headerLabel.setText(R.string.eyebag);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.EYEBAG;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(beautyView.parameters.progressEyeBag);
            beautyView.progress = beautyView.parameters.progressEyeBag;
        } else if (viewId == R.id.beauty_button_enlarge) {
            headerLabel.setText(R.string.enlarge);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.ENLARGE;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(12);
            beautyView.progress = beautyView.parameters.progressEnlarge;
        } else if (viewId == R.id.beauty_button_nose) {
            headerLabel.setText("Nose");
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.NOSE;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(12);
            beautyView.progress = beautyView.parameters.progressNose;
        } else if (viewId == R.id.beauty_button_mouth) {
            headerLabel.setText("Mouth");
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.MOUTH;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(12);
            beautyView.progress = beautyView.parameters.progressMouth;
        } else if (viewId == R.id.beauty_button_brighten) {
            headerLabel.setText(R.string.bright);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.BRIGHTEN;
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            beautySeekbar.setProgress(beautyView.parameters.progressBrighten);
            beautyView.progress = beautyView.parameters.progressBrighten;
        } else if (viewId == R.id.beauty_button_lips) {
            editLandmark.setVisibility(View.VISIBLE);
            headerLabel.setText(R.string.lip);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.LIP;
            switchContainer.setVisibility(View.VISIBLE);
            blushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(4);
            // Colour tools start with both the seekbar and the view's progress at 15, so the two
            // agree on entry.
            colorSeekBar.setProgress(15);
            beautyView.progress = 15;
            openLipColorFragment();
            // The selected index is set before the adapter is reassigned, so the rebound list
            // shows the current colour of this tool.
            colorAdapter.setSelectedIndex(selectedLipColorIndex);
            colorRecyclerView.setAdapter(colorAdapter);
        } else if (viewId == R.id.beauty_button_teeth) {
            editLandmark.setVisibility(View.VISIBLE);
            this.headerLabel.setText(R.string.teeth);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.TEETH;
            setSelectedTab(0);
            beautySeekbar.setProgress(0);
            beautyView.progress = 0;
        } else if (viewId == R.id.beauty_button_eyecolor) {
            editLandmark.setVisibility(View.VISIBLE);
            this.headerLabel.setText(R.string.eyecolor);
            setFooterMode(FOOTER_MODE_PANEL);
            beautyMode = BEAUTY_MODE.EYECOLOR;
            switchContainer.setVisibility(View.INVISIBLE);
            blushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(4);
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
            setSelectedTab(4);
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
            setSelectedTab(4);
            editLandmark.setVisibility(View.INVISIBLE);
            colorSeekBar.setProgress(15);
            beautyView.progress = 15;
            openBlushColorFragment();
            colorAdapter.setSelectedIndex(selectedBlushColorIndex);
            colorRecyclerView.setAdapter(colorAdapter);

            // Entering blush always highlights style 1 and clears the other three.
            blush1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush2.setBackgroundColor(0);
            blush3.setBackgroundColor(0);
            blush4.setBackgroundColor(0);
        } else if (viewId == R.id.beauty_button_cancel_image) {
            backButtonAlertBuilder();
        } else if (viewId == R.id.button_lib_ok || viewId == R.id.button_lib_cancel) {
            setSelectedTab(3);
        } else if (viewId == R.id.button_straighten_rotate_left) {
            beautyView.setScaleMatrix(3);
        } else if (viewId == R.id.button_straighten_rotate_right) {
            beautyView.setScaleMatrix(2);
        } else if (viewId == R.id.button_straighten_flip_horizontal) {
            beautyView.setScaleMatrix(4);
        } else if (viewId == R.id.button_straighten_flip_vertical) {
            beautyView.setScaleMatrix(5);
        } else if (viewId == R.id.beauty_edit_reset) {
            beautyView.setScaleMatrix(1);
        } else if (viewId == R.id.beauty_button_save_image) {
            setSelectedTab(3);
            // execute() uses AsyncTask's default serial executor, unlike BlushTask below, which
            // runs on the thread pool.
            SaveImageTask saveImageTask = new SaveImageTask(beautyView);
            saveImageTask.execute(3);
        } else if (viewId == R.id.beauty_button_save_reset) {
            // Full reset copies the source image into all three canvases and clears heals and
            // parameters. The init flags are cleared so each tool sets itself up again on next
            // use. The texture is uploaded from sourceBitmap directly.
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
            beautyView.isManuelAcneInit = false;

            UlsMaskTryOnImage.updateTexture(sourceBitmap);
            setSelectedTab(3);

            beautyView.invalidate();
        } else if (viewId == R.id.beauty_undo) {
            // Undo always forces ACNE mode. It only acts in manual mode: it drops the last heal,
            // greys out the icon when none are left, then redraws the heals, re-filters and
            // repaints, in that order.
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
            // The help overlay is inflated once without attaching. It is added only if it has no
            // parent, because addView on a view that already has a parent throws
            // IllegalStateException.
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
            // Hidden with GONE but left attached, so the next help tap only makes it visible
            // again.
            if (paintOverlay != null && paintOverlay.getVisibility() == View.VISIBLE)
                paintOverlay.setVisibility(View.GONE);
        } else if (viewId == R.id.beauty_button_landmark_edit) {
            // Landmark editing needs the points of the current mode to be present
            boolean pass = false;
            // Landmark editing needs the points of the current mode. If they are missing, return
            // before any tab or mode change. Modes not listed here always go ahead.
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
            setSelectedTab(0);
            editLandmark.setVisibility(View.INVISIBLE);
            // Magnifier size is one sixth of the measured width, e.g. 1080 gives 180. The two
            // 360-pixel squares then sit at the top-left and top-right corners. The bitmap width
            // is used when the view is not measured yet.
            if (measuredWidth != 0)
                beautyView.magnifyArea = measuredWidth / 6;
            else
                beautyView.magnifyArea = sourceBitmap.getWidth() / 6;
            // These drawing helpers are allocated once and reused on later edits.
            if (beautyView.leftDrawRect == null)
                beautyView.leftDrawRect = new Rect(0, 0, beautyView.magnifyArea * 2, beautyView.magnifyArea * 2);
            if (beautyView.rightDrawRect == null)
                beautyView.rightDrawRect = new Rect(measuredWidth - beautyView.magnifyArea * 2, 0, measuredWidth, beautyView.magnifyArea * 2);
            if (beautyView.magnifyRect == null)
                beautyView.magnifyRect = new RectF();
            if (beautyView.magnifyDstRect == null)
                beautyView.magnifyDstRect = new RectF();
            if (beautyView.tmpRect == null)
                beautyView.tmpRect = new Rect();
            if (beautyView.mRectPaint == null)
                beautyView.mRectPaint = new Paint();
            beautyView.mRectPaint.setColor(Color.WHITE);
            beautyView.mRectPaint.setStrokeWidth(1f);
            beautyView.mRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            beautyView.mRectPaint.setAntiAlias(true);
            if (beautyMode.equals(BEAUTY_MODE.EYECOLOR)) {
                beautyEditLabel.setText(R.string.iris);
                beautySeekbar.setProgress(12);
                // beautyModePrev remembers which tool to return to once landmark editing ends.
                beautyModePrev = BEAUTY_MODE.EYECOLOR;
                beautyMode = BEAUTY_MODE.LANDMARK;

                // LinkedHashSet keeps insertion order: left pupil, left eye points, right pupil,
                // right eye points. CircleArea does not override equals or hashCode, so every
                // entry is kept even when two share coordinates.
                beautyView.mLandmarks = new LinkedHashSet<>(14);
                beautyView.mLandmarkPointer = new SparseArray<>(1);
                beautyView.mCircles = new HashSet<>(1);

                // Pupils are drawn yellow with radius eyeRadius / 5 and id -1. Eye contour points
                // are white with radius 5 and keep their landmark id.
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

                // Snapshot the current points into parameters only when both lists exist and the
                // source is non-empty. Otherwise the stored copy is left as it was.
                if (beautyView.parameters.leftEyeLandmarks != null && beautyView.leftEyeLandmarks != null && beautyView.leftEyeLandmarks.size() != 0) {
                    beautyView.parameters.leftEyeLandmarks.clear();
                    beautyView.parameters.leftEyeLandmarks.addAll(beautyView.leftEyeLandmarks);
                }

                if (beautyView.parameters.rightEyeLandmarks != null && beautyView.rightEyeLandmarks != null && beautyView.rightEyeLandmarks.size() != 0) {
                    beautyView.parameters.rightEyeLandmarks.clear();
                    beautyView.parameters.rightEyeLandmarks.addAll(beautyView.rightEyeLandmarks);
                }

                // Pupil coordinates are copied field by field into the existing parameter objects,
                // so those objects are never replaced.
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
                // Lip and teeth editing hide the label and seekbar. Eye colour editing keeps the
                // seekbar and relabels it for the iris.
                beautyEditLabel.setVisibility(View.INVISIBLE);
                beautySeekbar.setVisibility(View.INVISIBLE);
                beautyModePrev = BEAUTY_MODE.LIP;
                beautyMode = BEAUTY_MODE.LANDMARK;
                beautyView.mLandmarks = new LinkedHashSet<>(18);
                beautyView.mLandmarkPointer = new SparseArray<>(1);
                beautyView.mCircles = new HashSet<>(1);

                // Outer lip points are blue and inner mouth points are cyan. This makes the two
                // rings distinguishable when they overlap.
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
                    setSelectedTab(0);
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
            // The label and isMouthOpen always follow the switch's checked state after the tap.
            if (mouthSwitch.isChecked()) {
                switchText.setText(R.string.mouth_open);
                isMouthOpen = true;
            } else {
                switchText.setText(R.string.mouth_closed);
                isMouthOpen = false;
            }
        } else if (viewId == R.id.blush_style_1) {
            blush1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush2.setBackgroundColor(0);
            blush3.setBackgroundColor(0);
            blush4.setBackgroundColor(0);
            // The style is chosen with initBlush before the task starts. BlushTask uses the thread
            // pool so it does not queue behind a running save.
            beautyView.initBlush(1);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (viewId == R.id.blush_style_2) {
            blush1.setBackgroundColor(0);
            blush2.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush3.setBackgroundColor(0);
            blush4.setBackgroundColor(0);
            beautyView.initBlush(2);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (viewId == R.id.blush_style_3) {
            blush1.setBackgroundColor(0);
            blush2.setBackgroundColor(0);
            blush3.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            blush4.setBackgroundColor(0);
            beautyView.initBlush(3);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (viewId == R.id.blush_style_4) {
            blush1.setBackgroundColor(0);
            blush2.setBackgroundColor(0);
            blush3.setBackgroundColor(0);
            blush4.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
            beautyView.initBlush(4);
            new BlushTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
