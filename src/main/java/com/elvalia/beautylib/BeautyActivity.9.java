package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;

public class BeautyActivity extends AppCompatActivity {
    BeautyView beautyView;
    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    BEAUTY_MODE beautyModePrev = BEAUTY_MODE.NONE;
    Bitmap sourceBitmap;
    int[] faceRect;

    int viewWidth;
    int viewHeight;
    /**
     * A draggable marker. centerX and centerY are bitmap pixel coordinates and xPos and yPos are
     * screen coordinates. An id of -1 draws an extra pupil disc under the marker.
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
    /**
     * beautyModePrev keeps the mode that was active before LANDMARK, so a landmark edit can re-run
     * EYECOLOR.
     */
    public enum BEAUTY_MODE {
        NONE,
        AUTO,
        FILTER,
        SKIN,
        ACNE,
        SLIM,
        EYEBAG,
        ENLARGE,
        BRIGHTEN,
        APPLY,
        CANCEL,
        LIP,
        BLUSH,
        BASE,
        EYECOLOR,
        LANDMARK,
        TEETH,
        NOSE,
        MOUTH
    }

    public class BeautyView extends View {

        Matrix matrixBitmap;
        int bitmapWidth;
        int bitmapHeight;
        int offsetX=0;
        int offsetY=0;

        boolean isManual =true;

        float[] pointBuffer=new float[2];
        PointF centerOriginal=new PointF();
        
        float minScale=0.1f;
        private ScaleGestureDetector mScaleDetector;

        Bitmap detailBitmapAcne;

        public void setScaleMatrix(int mode) {
            // The pivot is the image centre as currently mapped on screen, taken before any
            // change. Rotations and flips therefore compound with earlier ones. Any mode outside 0
            // to 5 only redraws.
            PointF p = getCenterOfImage();
            if (mode == 0) {
                matrixBitmap.reset();
                // Mode 0 reuses the existing matrix with the same fit as setViewMatrix but adds
                // offsetX and offsetY.
                float scale = Math.min((float) viewWidth / (float) bitmapWidth, (float) viewHeight / (float) bitmapHeight);

                float dx = offsetX + (viewWidth - (scale * bitmapWidth)) / 2;
                float dy = offsetY + (viewHeight - (scale * bitmapHeight)) / 2;
                matrixBitmap.postScale(scale, scale);
                matrixBitmap.postTranslate(dx, dy);

            } else if (mode == 1) {

                // Mode 1 replaces matrixBitmap with a new instance and ignores the offsets.
                setViewMatrix(viewWidth,viewHeight);

            } else if (mode == 3) {

                matrixBitmap.postRotate(-90.f, p.x, p.y);

            } else if (mode == 2) {

                matrixBitmap.postRotate(90.f, p.x, p.y);

            } else if (mode == 4) {

                matrixBitmap.postScale(-1, 1, p.x, p.y);

            } else if (mode == 5) {

                matrixBitmap.postScale(1, -1, p.x, p.y);

            }


            postInvalidate();
        }

        boolean isManuelAcneInit;


        private int mActivePointerId = 1;
        float mLastTouchX;
        float mLastTouchY;
        float mLastTouchX2;
        float mLastTouchY2;

        Rect faceRect;

        SparseArray<CircleArea> mCirclePointer;
        SparseArray<CircleArea> mLandmarkPointer;

        Paint mRectPaint;
        HashSet<CircleArea> mCircles;

        Matrix inverseMatrix;

        int circleRadius;
        int eyeRadius;
        Paint pupilPaint;


        Bitmap detailBitmapBeauty;
        Bitmap dstBitmapBeauty;

        boolean landmarkMoved = false;
        /**
         * These initializers run before the constructor body, so sourceBitmap must already be set
         * when a BeautyView is created. Both copies are mutable ARGB_8888 bitmaps.
         * savedSessionBitmap is the backdrop repainted under the landmark markers, and
         * sessionBitmap is the one those markers are drawn onto.
         */
        Bitmap sessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap savedSessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas sessionCanvas = new Canvas(sessionBitmap);
        Canvas filterCanvas = new Canvas(filterBitmap);


        private void getAcneBitmapFromBuffer() {

            // faceRect must have a positive width and height, because createBitmap sits outside
            // the try and throws for a zero size. Failures inside the try are only printed, and
            // the new bitmap keeps whatever pixels it was allocated with.
            detailBitmapAcne = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);

            try {

                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");

                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                FileChannel channel = randomAccessFile.getChannel();
                // The mapped length is row bytes times rows of one RGB_565 crop at 2 bytes per
                // pixel. For example, a 200x150 rect maps 400 x 150 = 60000 bytes.
                MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapAcne.getRowBytes() * faceRect.height());
                detailBitmapAcne.copyPixelsFromBuffer(map);
                channel.close();
                randomAccessFile.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void getAutoBeautyBitmapFromBuffer() {

            detailBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            dstBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);

            try {

                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp");

                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                FileChannel channel = randomAccessFile.getChannel();
                // Both files hold one RGB_565 crop the size of faceRect. The destination file is
                // read only if the detail file loaded, since any exception skips the rest of the
                // try.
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

        public BeautyView(Context context,final int w,final int h) {
            super(context);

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

            // matrixBitmap stays null until this thread calls setViewMatrix, and that happens only
            // for a positive width and height. getCenterOfImage, setScaleMatrix and the touch
            // handlers all dereference it, so they must run after it is set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (h > 0 && w > 0) {
                        setViewMatrix(w, h);
                    }
                }
            }).start();
        }

        private void setViewMatrix(final int w, final int h){

            if (w > 0 && h > 0) {
                final float w_t = sourceBitmap.getWidth();
                final float h_t = sourceBitmap.getHeight();


                // This scale fits the whole bitmap inside the view. For example, a 2000x1000
                // bitmap in a 1080x1920 view gives min(0.54, 1.92) = 0.54, so it is drawn at
                // 1080x540.
                final float scale = Math.min(w/w_t, h/h_t);

                // minScale records this fit scale.
                minScale=scale;
                matrixBitmap = new Matrix();
                matrixBitmap.reset();

                matrixBitmap.postScale(scale, scale);
                // This centres the bitmap. In the example above the translation is (0, (1920 -
                // 540) / 2) = (0, 690).
                matrixBitmap.postTranslate((w - w_t * scale) / 2, (h - h_t * scale) / 2);

                invalidate();
            }
        }

        // Scales the bitmap so that it fills the whole view, then centers it.
        void setMatrixCenterEx(Matrix m, float btmwidth, float btmheight) {
            m.reset();
            // max crops instead of letterboxing. A 1000x1000 bitmap in a 1080x1920 view scales by
            // 1.92 and is shifted by (1080 - 1920) / 2 = -420 horizontally.
            float scale = Math.max(viewWidth / btmwidth, viewHeight / btmheight);

            float dx = offsetX + (viewWidth - (scale * btmwidth)) / 2;
            float dy = offsetY + (viewHeight - (scale * btmheight)) / 2;
            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
        }

        /**
         * The returned PointF is shared and overwritten on every call, so callers that keep it
         * must copy it.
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

        @Override
        public boolean onTouchEvent(MotionEvent ev) {

            if (inverseMatrix == null) {
                inverseMatrix = new Matrix();
            }
            // The scale detector receives every event before the switch, including ones the switch
            // ignores.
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

                            if (isManuelAcneInit) {

                                mCirclePointer.clear();

                                // The inverted matrix turns the screen touch into bitmap pixel
                                // coordinates. The int cast truncates toward zero.
                                matrixBitmap.invert(inverseMatrix);

                                float pts[] = new float[2];
                                pts[0] = x;
                                pts[1] = y;

                                inverseMatrix.mapPoints(pts);
                                int x_shift = (int) pts[0];
                                int y_shift = (int) pts[1];

                                // The whole circle of circleRadius must lie inside the bitmap.
                                // With radius 120 and a bitmap 1000 wide, x must be in [120, 880].
                                // circleRadius comes from the view width in the constructor, for
                                // example 120 at w = 1080 and 80 at w = 720.
                                if (x_shift - circleRadius >= 0 && x_shift + circleRadius <= sourceBitmap.getWidth()
                                        && y_shift - circleRadius >= 0 && y_shift + circleRadius <= sourceBitmap.getHeight()) {


                                    CircleArea c = obtainTouchedCircle(x_shift, y_shift, (int) x, (int) y);
                                    c.centerX = x_shift;
                                    c.centerY = y_shift;
                                    c.xPos = (int) x;
                                    c.yPos = (int) y;
                                    mCirclePointer.put(mActivePointerId, c);

                                    drawManualAcne();

                                    // filterCanvas gets a copy of sessionBitmap after every redraw
                                    // so the two stay in step.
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
                        // A null result means no landmark is under the finger. Nothing is
                        // captured, so later MOVE events leave the landmarks untouched.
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
                                    // The pupil is drawn before the coloured disc, so the disc
                                    // paints over it where they overlap. Both radius values are
                                    // halved, which treats them as diameters.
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
                    checkBoundries();
                    // The reset value is 1, not a real pointer id.
                    mActivePointerId = 1;
                    if (beautyMode.equals(BEAUTY_MODE.ACNE)) {
                        if (isManual) {

                            if (isManuelAcneInit) {

                                // Healing is applied only when the finger lifts. The pointer map
                                // and circles are then cleared and the view redrawn without
                                // markers.
                                spotHeal();

                                mCirclePointer.clear();
                                mCircles.clear();

                                drawManualAcne();

                                filterCanvas.drawBitmap(sessionBitmap,0,0,null);
                                invalidate();
                            }
                        }
                    } else if (beautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                        // updateLandmark runs only if a drag actually moved a captured landmark.
                        // Eye colour is recomputed on the thread pool only when the mode before
                        // LANDMARK was EYECOLOR.
                        if (landmarkMoved) {
                            updateLandmark();


                            if (beautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                                initEyeColor();
                                EyeColorTask task = new EyeColorTask(beautyView);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }

                        mLandmarkPointer.clear();
                        mCircles.clear();
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = 1;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {

                    final int pointerCount = ev.getPointerCount();
                    if (pointerCount >= 2) {
                        final int pointerId = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                        final int pointerIndex2 = ev.findPointerIndex(pointerId);
                        if (pointerIndex2 != -1) {
                            final float x = ev.getX(pointerIndex2);
                            final float y = ev.getY(pointerIndex2);

                            // This stores the second finger's starting position as the baseline
                            // for the two-finger pan deltas.
                            mLastTouchX2 = x;
                            mLastTouchY2 = y;

                            if (beautyMode.equals(BEAUTY_MODE.ACNE)) {

                                if (isManual) {

                                    if (isManuelAcneInit) {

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
                    checkBoundries();
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    // If the active finger lifts, the remaining finger takes over. The last
                    // position is reset to it so the next move does not jump.
                    if (pointerId == mActivePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }

                    if (beautyMode.equals(BEAUTY_MODE.ACNE)) {
                        if (isManual) {

                            if (isManuelAcneInit) {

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
                    if (pointerCount < 2) {
                        if (beautyMode.equals(BEAUTY_MODE.ACNE)) {
                            if (isManual) {

                                if (isManuelAcneInit) {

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
                                            mCircles.clear();
                                            invalidate();
                                            // This break leaves only the for loop. drawManualAcne
                                            // and the filter copy below still run.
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
                                        // This flag is the only thing that lets ACTION_UP call
                                        // updateLandmark.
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
                        float scaleDx1 = 0;
                        float scaleDx2 = 0;
                        float scaleDy1 = 0;
                        float scaleDy2 = 0;
                        float dx = 0;
                        float dy = 0;
                      


                        // Only pointer ids 0 and 1 count, and a third finger is ignored. If one of
                        // them is absent its delta stays 0, which halves the pan. For example, +10
                        // and +20 give 15, but +20 alone gives 10.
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

                        // Two fingers only translate here. Zooming is left to mScaleDetector.
                        matrixBitmap.postTranslate(dx, dy);

                        invalidate();
                    }

                    break;
                }

            }
            return true;
        }

    }

}
