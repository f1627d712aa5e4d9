package com.elvalia.beautylib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {

    Context context = this;

    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    BeautyView beautyView;

    int selectedFilterIndex;

    /**
     * Save modes passed to SaveImageTask as its first parameter.
     */
    int SAVE_NORMAL = 3, SAVE_FINISH = 4;

    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH, NOSE, MOUTH
    }

    Bitmap sourceBitmap;
    int[] faceRect;

    int viewWidth, viewHeight;

    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        private String mMimetype;

        public MyMediaScannerConnectionClient(Context ctx, File file,
                                              String mimetype) {
            mFilename = file.getAbsolutePath();

            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, mMimetype);
        }

        public void onScanCompleted(String path, Uri uri) {

            // Each client scans one file, so the connection is closed as soon as that scan reports
            // back.
            mConn.disconnect();
        }
    }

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
            // The first parameter is the save mode, SAVE_NORMAL or SAVE_FINISH, and must be an
            // Integer. Any other value only saves and scans.
            if (params != null)
                saveMode = (Integer) params[0];

            // This runs off the UI thread and reads bv.filterBitmap, so that bitmap must not be
            // recycled or replaced while the save runs.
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
                // cancel is wrapped so an error while closing the dialog still lets the save
                // result be handled.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // SAVE_FINISH shows the saved message, has the file scanned and closes the activity.
            // SAVE_NORMAL hands the path to saveNormal.
            if (saveMode == SAVE_FINISH) {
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
            new MyMediaScannerConnectionClient(getApplicationContext(), new File(resultPath), null);

        }

        private String saveBitmap(BeautyView bv) {

            String twitterUploadFile = String.valueOf(System.currentTimeMillis());
            // The name is the current time in milliseconds. R.string.directory is joined with no
            // separators added, so it has to begin and end with one.
            String resultPath = Environment.getExternalStorageDirectory().toString()
                    + getString(R.string.directory) + twitterUploadFile + ".jpg";
            File f = new File(resultPath);
            // This creates any missing directories. Its result is not checked.
            f.getParentFile().mkdirs();

            try {

                FileOutputStream out = new FileOutputStream(resultPath);
                // JPEG quality is 90 and the alpha channel is dropped.
                bv.filterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultPath;

        }

    }

    /**
     * Marker kept in bitmap coordinates. For landmarks, id -1 marks a pupil, and the acne traces
     * use xPos and yPos for the magnified area.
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

    public class BeautyView extends View {

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float mScaleFactor = detector.getScaleFactor();
                float[] p = new float[]{detector.getFocusX(), detector.getFocusY()};

                // Limit a single scaling step
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
                matrixBitmap.postScale(mScaleFactor, mScaleFactor, p[0], p[1]);

                // Do not zoom out below the minimum scale
                matrixBitmap.getValues(values);
                float scale = values[0];
                if (scale < minScale) {
                    matrixBitmap.postScale(minScale / scale, minScale / scale, p[0], p[1]);
                }

                invalidate();
                return true;
            }
        }

        private class BitmapArea {
            Bitmap bmp;
            int x, y;

            BitmapArea(Bitmap b, int _x, int _y) {
                bmp = b;
                x = _x;
                y = _y;
            }
        }

        public class Point {
            float x, y;

            Point(float _x, float _y) {
                x = _x;
                y = _y;
            }
        }

        FieldWarpFilter fwf;
        boolean isFirstTime = true;
        boolean isManual = true;
        boolean isCompare = false;

        private final static int INVALID_POINTER_ID = 1;
        public final static int MATRIX_MODE_FIT = 0, MATRIX_MODE_CENTER = 1,
                MATRIX_MODE_ROTATE_RIGHT = 2, MATRIX_MODE_ROTATE_LEFT = 3,
                MATRIX_MODE_FLIP_HORIZONTAL = 4, MATRIX_MODE_FLIP_VERTICAL = 5;

        Paint mRectPaint, mPaintPath;
        Matrix matrixBitmap;


        Matrix inverseMatrix;
        float[] f = new float[2];
        int circleRadius;
        int eyeRadius;
        PointF centerOriginal = new PointF();


        float minScale = 0.1f;
        float[] values = new float[9];
        private int mActivePointerId = INVALID_POINTER_ID;
        private ScaleGestureDetector mScaleDetector;

        Bitmap leftBlushBitmap, rightBlushBitmap, eyeContactMask, eyeColorBitmapLeft, eyeColorBitmapRight, leftEyeBag, rightEyeBag;
        Bitmap eyeContact;
        Canvas leftBlushCanvas, rightBlushCanvas, eyeContactCanvas;
        int[] leftBlushPix, rightBlushPix, eyeContactMaskPix;
        Rect leftMaskRect, rightMaskRect, leftBlushRect, rightBlushRect;

        Rect leftRectBag, rightRectBag;
        Rect leftRectColor, rightRectColor;
        Rect leftRectBright, rightRectBright;
        Rect leftRectEnlarge, rightRectEnlarge;

        List<Landmark> leftEyeLandmarks, rightEyeLandmarks, noseLandmarks, leftSlimLandmarks, rightSlimLandmarks, inMouthLandmarks, outMouthLandmarks;
        Face face;
        Point newLeft, newRight;
        int offsetX = 0, offsetY = 0;
        Paint mCirclePaint, pupilPaint, strokePaint;
        boolean landmarkMoved = false;
        SparseArray<CircleArea> mCirclePointer, mLandmarkPointer;
        HashSet<CircleArea> mCircles, mLandmarks;

        boolean isTeethInit, isEyeColorInit, isBaseInit, isBlushInit, isLipInit, isManuelAcneInit, isSlimFaceInit, isDarkCircleInit, isEnlargeInit, isBrightenInit;

        RectF viewRect = new RectF();
        RectF bitmapRect = new RectF();
        Runnable animator;
        boolean animate = false;
        float mLastTouchX, mLastTouchY;
        float mLastTouchX2, mLastTouchY2;
        int animationCount = 0;
        int animationLimit = 20;

        android.graphics.Point pupilLeft, pupilRight;
        int[] basePix;
        Rect teethRect, tmpRect;
        Bitmap dstBitmapBeauty, detailBitmapBeauty, detailBitmapAcne, acneSessionBitmap, acneSessionBitmap2, teethBitmap, baseBitmap;
        Canvas lipCanvas, baseCanvas;
        Rect leftDrawRect, rightDrawRect, faceRect;
        Paint smoothPaint, acnePaint, basePaint, baseDrawPaint, teethDrawPaint, innerLipPaint, outerLipPaint, lipDrawPaint, blushPaint, blushDrawPaint;

        int progress, bitmapWidth, bitmapHeight;
        LinkedHashSet<BitmapArea> mHeals;

        Path border, border1, border2, border3, inLipPath, outLipPath, baseMouthPath, leftEyeBagPath, rightEyeBagPath, leftBlushPath, rightBlushPath, baseEyePathLeft, baseEyePathRight, leftEyePath, rightEyePath;

        int frameDuration = 15;

        RectF magnifyRect, magnifyDstRect;
        int magnifyArea;

        /**
         * These initializers run when the view is constructed and read sourceBitmap, so the
         * activity must set it before creating a BeautyView. Each field gets its own mutable
         * ARGB_8888 copy, so drawing into one never changes the others or the source.
         */
        Bitmap sessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true),
                filterBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true),
                savedSessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap lipMaskBitmap;
        int[] lipPixels;
        Rect lipRect;


        /**
         * Each canvas draws straight into the bitmap it wraps, so sessionCanvas edits
         * sessionBitmap and filterCanvas edits filterBitmap, which is the bitmap that is shown and
         * saved.
         */
        Canvas sessionCanvas = new Canvas(sessionBitmap),
                savedSessionCanvas = new Canvas(savedSessionBitmap),
                filterCanvas = new Canvas(filterBitmap), tmpCanvas = new Canvas();
        BeautyParams parameters = new BeautyParams();

        Paint paintBtm = new Paint();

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
            isManuelAcneInit = false;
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


        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);

            // The activity-wide view size is updated here before the matrix is rebuilt for the new
            // size.
            viewWidth = xNew;
            viewHeight = yNew;

            setViewMatrix(xNew, yNew);

        }


        @Override
        public void onDraw(Canvas canvas) {
            if (isCompare) {
                // In compare mode with no edit in progress, the untouched source is drawn and
                // nothing else. During an edit, filterBitmap is rebuilt from the saved session
                // with the saved filter, so the current unsaved change is hidden while compare is
                // on.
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
                    // Landmark centres are in bitmap coordinates, so they are mapped through the
                    // view matrix before drawing. Radii are mapped the same way below.
                    beautyView.matrixBitmap.mapPoints(points);
                    mCirclePaint.setColor(circle.paintColor);

                    // An id of -1 marks the pupil marker. Its radii use integer division of
                    // eyeRadius, for example eyeRadius 25 gives 12 and 2 before mapping.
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
        }

        private void drawAutoBeauty() {
            BeautyHelper.smoothenFace(sessionCanvas, dstBitmapBeauty, detailBitmapBeauty, faceRect, progress, smoothPaint);
        }

        private void drawManualAcne() {

            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                acneSessionBitmap = beautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                acneSessionBitmap2 = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;


            // sessionBitmap is first reset from acneSessionBitmap, so each call redraws every heal
            // patch from the same base instead of stacking on the last result.
            sessionCanvas.drawBitmap(acneSessionBitmap, 0, 0, paintBtm);


            beautyView.setCurveFilter(parameters.savedFilterIndex, sessionBitmap);


            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                return;


            Canvas c = new Canvas(acneSessionBitmap2);

            // acneSessionBitmap2 collects the patches unfiltered, while sessionBitmap gets
            // filtered copies.
            for (BitmapArea b : mHeals) {

                c.drawBitmap(b.bmp, b.x, b.y, null);

                // The patch is copied so the filter does not change the stored heal. The copy is
                // recycled once drawn.
                Bitmap tmp = b.bmp.copy(Bitmap.Config.ARGB_8888, true);

                beautyView.setCurveFilter(parameters.savedFilterIndex, tmp);

                sessionCanvas.drawBitmap(tmp, b.x, b.y, null);

                tmp.recycle();
            }

            // With no heals, acneSessionBitmap2 is reset to the base.
            if (mHeals.size() == 0)
                c.drawBitmap(acneSessionBitmap, 0, 0, null);


            for (CircleArea circle : mCircles) {
                int x = circle.centerX;
                int y = circle.centerY;

                sessionCanvas.drawCircle(x, y, circle.radius, mRectPaint);
            }


        }

        private void drawAutoAcne() {


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                acneSessionBitmap = beautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                acneSessionBitmap2 = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;


            // Auto removal works from savedSessionBitmap on top of the restored base. Manual heals
            // are then drawn over it, so they win where they overlap.
            sessionCanvas.drawBitmap(acneSessionBitmap, 0, 0, paintBtm);


            BeautyHelper.autoAcneRemove(sessionCanvas, savedSessionBitmap, detailBitmapAcne, faceRect, progress, acnePaint);


            for (BitmapArea b : mHeals)
                sessionCanvas.drawBitmap(b.bmp, b.x, b.y, null);


            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;

            // The result is copied back into both acne bitmaps. The next call, including manual
            // acne, then starts from this output.
            Canvas c = new Canvas(acneSessionBitmap);
            c.drawBitmap(sessionBitmap, 0, 0, null);


            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                return;

            Canvas c1 = new Canvas(acneSessionBitmap2);
            c1.drawBitmap(sessionBitmap, 0, 0, null);

        }


        private void applyFilter() {

            // The filter is always applied to a fresh copy of sessionBitmap, so repeated calls do
            // not stack the filter.
            filterCanvas.drawBitmap(sessionBitmap, 0, 0, null);

            beautyView.setCurveFilter(selectedFilterIndex, filterBitmap);

        }

    }


}
