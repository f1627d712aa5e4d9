package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.lyrebirdlibrary.LibUtility;
import com.elvalia.lyrebirdlibrary.MyRecyclerViewAdapter;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {
    Context context = this;
    Activity activity = this;
    BeautyView beautyView;
    MyRecyclerViewAdapter filterAdapter;

    // variables of data about actions done
    int selectedFilterIndex;
    // base color
    int selectedBaseColorIndex;
    // eye color
    int selectedEyeColorIndex;

    Bitmap sourceBitmap;

    // variables related to progress dialog
    ProgressDialog progressDialog;
    int[] faceRect; // face rectangle

    /**
     * Opens the save screen only for a non-null result path; ad extras are turned off for pro
     * users.
     */
    void saveNormal(String resultPath) {
        // save image normal way
        Intent fbIntent = new Intent(context, SaveImageActivity.class);

        if (resultPath != null) {
            fbIntent.putExtra("imagePath", resultPath);
            fbIntent.putExtra("urlFacebookLike", getString(R.string.facebook_like_url));
            fbIntent.putExtra("proVersionUrl", "");
            fbIntent.putExtra("folder", getString(R.string.directory));
            fbIntent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            fbIntent.putExtra("should_show_ads", !CommonLibrary.isAppPro(context));
            fbIntent.putExtra("show_inter_ad", !CommonLibrary.isAppPro(context) && context.getResources().getBoolean(R.bool.showInterstitialAds));

            boolean isShowInterstitialAd = !CommonLibrary.isAppPro(context) && context.getResources().getBoolean(R.bool.showInterstitialAds);
            fbIntent.putExtra("show_inter_ad", isShowInterstitialAd);
            // Request code 1747 lets the returned result be matched to this launch.
            startActivityForResult(fbIntent, 1747);
        }
    }

    // tints the eye contact mask with the selected eye color and draws it over both eyes
    public class EyeColorTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public EyeColorTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // reset to original image firstly
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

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
                            leftEyeCanvas.drawBitmap(bv.savedSessionBitmap, bv.leftMaskRect, new Rect(0, 0, bv.leftMaskRect.width(), bv.leftMaskRect.height()), null);

                            if (bv.leftEyeLandmarks != null && bv.leftEyeLandmarks.size() != 0) {
                                bv.leftEyePath = BeautyHelper.drawPath(bv.leftEyeLandmarks);
                                bv.leftEyePath.offset(-bv.leftMaskRect.left, -bv.leftMaskRect.top);
                                // INVERSE_EVEN_ODD fills everything outside the eye outline, so
                                // the CLEAR draw below wipes the area around the eye and keeps
                                // only the eye region's pixels.
                                bv.leftEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                                // clear everything outside the eye
                                Paint leftClearPaint = new Paint();
                                leftClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                leftEyeCanvas.drawPath(bv.leftEyePath, leftClearPaint);

                                Paint leftContactPaint = new Paint();
                                // SRC_IN keeps the contact bitmap only where the eye bitmap still
                                // has pixels, which after the clear is just inside the eye
                                // outline.
                                leftContactPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                                if (bv.eyeContact != null && !bv.eyeContact.isRecycled() && bv.pupilLeft != null) {
                                    // make a pupilLeft eye using this
                                    leftEyeCanvas.drawBitmap(bv.eyeContact, bv.pupilLeft.x - beautyView.eyeRadius / 2 - bv.leftMaskRect.left, bv.pupilLeft.y - beautyView.eyeRadius / 2 - bv.leftMaskRect.top, leftContactPaint);

                                    // restore original image
                                    bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                                    Paint eyeColorPaint = new Paint();
                                    // Opacity grows with the slider at 5 per step and reaches full
                                    // 255 at progress 51; e.g. progress 20 gives alpha 100.
                                    eyeColorPaint.setAlpha(bv.progress * 5);
                                    // A radius-2 blur softens the pasted eye's edge against the
                                    // surrounding skin.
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

        @Override
        protected void onPostExecute(Void result) {
            // The filter is reapplied on the UI thread after the background drawing so the view
            // shows the new session.
            bv.applyFilter();
            bv.invalidate();
            // dismiss can throw if the activity's window is already gone; the exception is printed
            // and ignored.
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Paints the selected base color over the face, leaving eyes, mouth and border softened, and
     * blends it onto the session.
     */
    public class BaseTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BaseTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without baseDrawPaint and border the session is left as it is.
            if (bv.baseDrawPaint != null && bv.border != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                // Base opacity rises 10 per step and is full at progress 25; e.g. progress 10
                // gives alpha 100.
                bv.baseDrawPaint.setAlpha(bv.progress * 10);
                bv.basePaint.setColor(BeautyHelper.colorPaletteBase[selectedBaseColorIndex]);

                // The oval fills the face rectangle at the canvas origin, so baseBitmap is in
                // face-local coordinates and is drawn back at faceRect.left and faceRect.top
                // below.
                bv.baseCanvas.drawOval(new RectF(0, 0, bv.faceRect.width(), bv.faceRect.height()), bv.basePaint);

                Paint x = new Paint();
                x.setColor(Color.WHITE);
                x.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
                // Eyes and mouth are painted white with a soft radius-10 edge so they stand apart
                // from the base color in the layer.
                bv.baseCanvas.drawPath(bv.baseEyePathLeft, x);
                bv.baseCanvas.drawPath(bv.baseEyePathRight, x);
                bv.baseCanvas.drawPath(bv.baseMouthPath, x);

                // The border blur scales with the face; a 240 px wide face gives radius 20.
                x.setMaskFilter(new BlurMaskFilter(bv.faceRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
                bv.baseCanvas.drawPath(bv.border, x);
                bv.baseCanvas.drawPath(bv.border1, x);
                bv.baseCanvas.drawPath(bv.border2, x);
                bv.baseCanvas.drawPath(bv.border3, x);

                int[] tmpBasePix = new int[bv.baseBitmap.getWidth() * bv.baseBitmap.getHeight()];
                // Reads the original pixels under the face using baseBitmap's size from the face
                // rectangle's corner; getPixels throws if that region reaches past
                // savedSessionBitmap's edges.
                bv.savedSessionBitmap.getPixels(tmpBasePix, 0, bv.baseBitmap.getWidth(), bv.faceRect.left, bv.faceRect.top, bv.baseBitmap.getWidth(), bv.baseBitmap.getHeight());
                bv.baseBitmap.getPixels(bv.basePix, 0, bv.baseBitmap.getWidth(), 0, 0, bv.baseBitmap.getWidth(), bv.baseBitmap.getHeight());
                // The first palette entry is blended in mode 2, every other entry in mode 1.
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
    }


    /**
     * Lightens the area under both eyes by filling each eye-bag region with its average color,
     * feathered, and drawing the result back onto bitmapCanvas.
     */
    private void removeDarkCircles(List<Landmark> leftEyeLandmarks, List<Landmark> rightEyeLandmarks, Bitmap sourceBitmap, Rect faceRect, Canvas bitmapCanvas, int progress) {
        Paint mRectPaint;      // paint object

        // init paint object here
        mRectPaint = new Paint();
        mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Both eyes need landmarks; if either list is null or empty nothing is drawn.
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
            mPaintPath.setColor(BeautyHelper.getAverageColor(sourceBitmap, leftRectBag));
            // createBitmap throws if the computed bounds have zero width or height.
            Bitmap leftEyeBag = Bitmap.createBitmap(leftRectBag.width(), leftRectBag.height(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas();
            BeautyHelper.featherBitmap(tmpCanvas, leftEyeBagPath, leftRectBag, sourceBitmap, leftEyeBag, mPaintPath);                         // feather the selected region

            mPaintPath.setColor(BeautyHelper.getAverageColor(sourceBitmap, rightRectBag));
            Bitmap rightEyeBag = Bitmap.createBitmap(rightRectBag.width(), rightRectBag.height(), Bitmap.Config.ARGB_8888);
            BeautyHelper.featherBitmap(tmpCanvas, rightEyeBagPath, rightRectBag, sourceBitmap, rightEyeBag, mPaintPath);                       // feather the selected region

            // Paths are shifted again into each bag bitmap's local space before the removal step.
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

    AlertDialog saveImageAlert;

    private void backButtonAlertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        // Yes saves and finishes, No closes without saving, and Cancel just dismisses the dialog.
        builder.setMessage(getString(R.string.saveAlert)).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new SaveImageTask(beautyView).execute(Integer.valueOf(SAVE_FINISH));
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

    int SAVE_FINISH = 4;

    public void openFilterFragment() {
        if (beautyView.filterBitmap == null) {
            // The filter bitmap is a mutable copy of the source, made once and kept on later
            // openings.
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
        // arraycopy throws if filterResThumb holds fewer than 15 entries.
        System.arraycopy(LibUtility.filterResThumb, 0, subFilter, 0, 15);

        filterAdapter = new MyRecyclerViewAdapter(subFilter, indexListener, R.color.lib_footer_second_bg, R.color.lib_footer_button_color_pressed, 100, false);
        filterAdapter.setSelectedIndexChangedListener(new MyRecyclerViewAdapter.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                // The adapter reports the chosen index here, while indexListener redraws the view.
                selectedFilterIndex = index;
            }
        });
    }

}
