package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {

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

    Context context = this;

    /**
     * Starts true, and spotHeal shows the detection-failed toast and returns only once this is
     * false.
     */
    boolean isFaceDetected = true;

    ImageView beautyUndo;	//undo

    int[] faceRect;

    Bitmap sourceBitmap;

    /**
     * A circular touch target, used for hit testing by centre and radius. It also carries a
     * position, a colour and an id.
     */
    private class CircleArea {
        int centerX, centerY;
        int xPos, yPos;
        int radius;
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

    public class BeautyView extends View {
        Paint paintBtm;

        float minScale = 0.1f;
        float[] values = new float[9];

        Bitmap sessionBitmap;
        Bitmap acneSessionBitmap;
        Matrix matrixBitmap;
        Matrix inverseMatrix;

        List<Landmark> leftEyeLandmarks;
        List<Landmark> rightEyeLandmarks;
        List<Landmark> leftSlimLandmarks;
        List<Landmark> rightSlimLandmarks;
        List<Landmark> inMouthLandmarks;
        List<Landmark> outMouthLandmarks;

        int circleRadius;

        RectF magnifyRect;
        int magnifyArea;
        RectF magnifyDstRect;
        Rect tmpRect;
        Rect leftDrawRect;
        Rect rightDrawRect;

        /**
         * Inside BeautyView this Rect hides the activity's int[] faceRect. Slim coordinates are
         * taken relative to its left and top.
         */
        Rect faceRect;

        HashSet<CircleArea> mCircles;
        HashSet<CircleArea> mLandmarks;
        LinkedHashSet<BitmapArea> mHeals;

        Point newLeft;
        Point newRight;

        BeautyParams parameters;

        public BeautyView(Context context) {
            super(context);

            parameters = new BeautyParams();

            // sourceBitmap must be set before this view is constructed. Edits go to a mutable
            // ARGB_8888 copy so the source keeps the untouched image.
            sessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);


            paintBtm = new Paint();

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

        /**
         * Pulls the first contour landmark on each side toward the other by 4/30 of their gap,
         * scaled by progress. With lx=100, rx=400 and progress=50, each point moves
         * 300/30*4*50/100 = 20 px, so newLeft.x is 120 and newRight.x is 380. At progress 100 each
         * moves 4/30 of the gap. The y values close in the same way, so both branches only differ
         * in the sign of the vertical gap.
         */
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
                fwf = new FieldWarpFilter();
                createInPoints(fwf);
                createOutPoints(fwf);
            } else {
                if (fwf.getOutLines()[1] == null || fwf.getInLines()[1] == null) {
                    createInPoints(fwf);
                    createOutPoints(fwf);
                }
            }
            // Indices 0, 5, 7 and 12 are the lines touching landmark 0 on each side in the order
            // built by createInPoints. Only these move, so the rest of the contour and the
            // face-rect edge lines at 6 and 13 stay fixed.
            fwf.getOutLines()[0] = lineLeft1;
            fwf.getOutLines()[5] = lineLeft;
            fwf.getOutLines()[7] = lineRight1;
            fwf.getOutLines()[12] = lineRight;
        }

        public class Point {
            float x;
            float y;

            Point(float _x, float _y) {
                x = _x;
                y = _y;
            }
        }

        class PointLip {
            float x, y;
            float dx, dy;

            @Override
            public String toString() {
                // Formats as "x, y", leaving out dx and dy.
                return "" + x + ", " + y;
            }
        }

        /**
         * A bitmap patch paired with the x and y where it is placed.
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
         * A touch inside an existing circle returns that circle. A miss creates a new one with id
         * -2. When exactly one circle is present it is replaced rather than joined.
         */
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
                // Squared distances avoid a square root, and points on the rim count as hits. When
                // circles overlap, the hit is the first one in HashSet iteration order, which is
                // unspecified.
                if ((ca.centerX - xTouch) * (ca.centerX - xTouch) + (ca.centerY - yTouch) * (ca.centerY - yTouch) <= ca.radius * ca.radius) {
                    touched = ca;
                    break;
                }
            }
            return touched;
        }

        private CircleArea obtainTouchedLandmark(int xTouch, int yTouch) {
            CircleArea ca = getTouchedLandmark(xTouch, yTouch);
            return ca;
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
            // Touching inside the panel that is currently showing the loupe flips it to the other
            // panel so it does not sit under the finger. Otherwise the current side is kept, and
            // the left side is the default when neither is set.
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

            // The source square has side 2*magnifyArea around the touch, with left and top clamped
            // to 0. For magnifyArea=100 and ax=60 it spans 0 to 200.
            int l = ax < magnifyArea ? 0 : ax - magnifyArea;
            int t = ay < magnifyArea ? 0 : ay - magnifyArea;

            int r = l + magnifyArea * 2;
            int b = t + magnifyArea * 2;

            magnifyRect.left = l;
            magnifyRect.top = t;
            magnifyRect.right = r;
            magnifyRect.bottom = b;

            // Maps the view-space square into bitmap space. The shifts below push it back inside
            // the bitmap while keeping its size. sourceBitmap's size bounds sessionBitmap because
            // the session bitmap is a same-sized copy.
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

            // Each circle yields one healed patch. mHeals is a LinkedHashSet, so patches keep the
            // order they were added in.
            for (BeautyActivity.CircleArea ca : mCircles) {
                int x = ca.centerX;
                int y = ca.centerY;

                // The crop is a 2*radius square centred on the circle, so the centre must lie at
                // least radius from every edge of acneSessionBitmap. Otherwise Bitmap.createBitmap
                // throws.
                Bitmap healBitmap = Bitmap.createBitmap(acneSessionBitmap, ca.centerX - ca.radius, ca.centerY - ca.radius, ca.radius * 2, ca.radius * 2);
                BeautyJNI.inpaintRegion(healBitmap, ca.radius, 3);
                // Stores the patch's top-left corner so it can be drawn back at the spot it was
                // taken from.
                mHeals.add(new BitmapArea(healBitmap, x - ca.radius, y - circleRadius));
            }
            // The undo icon is set only when at least one patch exists.
            if (mHeals.size() > 0) {
                beautyUndo.setImageResource(R.drawable.beauty_ic_undo);
            }
        }

        private class BeautyParams {
            public int progressAutoAcne = 0;
            public int progressSlim = 0;
            public int progressSmooth = 0;
            public int progressEyeBag = 0;
            /**
             * These two have no initializer but start at 0 like the other int fields.
             */
            public int progressMouth;
            public int progressNose;

            public int progressEnlarge = 0;
            public int progressBrighten = 0;
            public int savedFilterIndex = 0;
            public boolean isDrawedLeft = false;
            public boolean isDrawedRight = false;

            public BeautyParams() {

            }

            /**
             * The four lists cleared here are this class's own fields, not the BeautyView lists
             * with the same names. The pupil points are left as they are.
             */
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

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float mScaleFactor = detector.getScaleFactor();
                float[] p = {
                        detector.getFocusX(),
                        detector.getFocusY()
                };

                // Each event's factor is clamped to 0.1-5.0. The total zoom only has a lower
                // bound.
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

                matrixBitmap.postScale(mScaleFactor, mScaleFactor, p[0], p[1]);

                matrixBitmap.getValues(values);

                float scale = values[Matrix.MSCALE_X];
                // When the total scale drops below minScale, a second scale about the same focus
                // restores it exactly. For example, at 0.05 the target is 2, which brings it back
                // to 0.1. MSCALE_X is read as the scale, which holds only while the matrix has no
                // rotation.
                if (scale < minScale) {
                    float targetScale = minScale / scale;
                    matrixBitmap.postScale(targetScale, targetScale, p[0], p[1]);
                }

                invalidate();
                return true;
            }

        }

    }
}
