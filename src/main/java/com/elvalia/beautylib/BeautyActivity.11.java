package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {
    int[] faceRect;
    Bitmap sourceBitmap;
    int measuredWidth = 0;

    /**
     * View that visually handles the beautifying operations.
     */
    public class BeautyView extends View {
        /**
         * Copied at construction as a mutable ARGB_8888 bitmap, so the outer sourceBitmap must
         * already be set before a BeautyView is created. The init methods read their regions from
         * this copy, not from sourceBitmap.
         */
        Bitmap savedSessionBitmap = BeautyActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Lip fields
        Path outLipPath;
        Path inLipPath;
        Paint outerLipPaint;
        Paint innerLipPaint;
        Rect lipRect;
        Bitmap lipMaskBitmap;
        Canvas lipCanvas;
        int[] lipPixels;
        Paint lipDrawPaint;

        // Manual acne fields
        int magnifyArea;
        RectF magnifyRect;
        RectF magnifyDstRect;
        Matrix matrixBitmap;
        Matrix inverseMatrix;
        Rect leftDrawRect;
        Rect rightDrawRect;
        Rect tmpRect;
        HashSet<CircleArea> mCircles;
        SparseArray<CircleArea> mCirclePointer;
        LinkedHashSet<BitmapArea> mHeals;
        Paint mRectPaint;

        // Teeth fields
        Bitmap teethBitmap;
        Paint teethDrawPaint;
        Rect teethRect;

        // Brighten eyes fields
        List<Landmark> leftEyeLandmarks;
        List<Landmark> rightEyeLandmarks;
        List<Landmark> noseLandmarks;
        Path leftEyePath;
        Path rightEyePath;
        Paint mPaintPath;
        Rect leftRectBright;
        Rect rightRectBright;

        // Remove dark circles fields
        Bitmap leftEyeBag;
        Bitmap rightEyeBag;
        Path leftEyeBagPath;
        Path rightEyeBagPath;
        Rect leftRectBag;
        Rect rightRectBag;
        Canvas tmpCanvas = new Canvas();

        // Enlarge eyes fields
        Rect leftRectEnlarge;
        Rect rightRectEnlarge;

        // Slim face fields
        List<Landmark> leftSlimLandmarks;
        List<Landmark> rightSlimLandmarks;
        List<Landmark> inMouthLandmarks;
        List<Landmark> outMouthLandmarks;
        FieldWarpFilter fwf;
        /**
         * This Rect shadows the outer int[] faceRect. Inside BeautyView, faceRect always means
         * this field.
         */
        Rect faceRect;

        /**
         * initLip, initTeeth and initManualAcne-style flags differ in when they are set. initLip
         * and initTeeth set theirs only after the bitmap is built. initBrightenEyes,
         * initRemoveDarkCircles and initSlimFace set theirs first, so the flag can be true while
         * the paths or bitmaps stay null after an early return.
         */
        boolean isTeethInit;
        boolean isLipInit;
        boolean isManuelAcneInit;
        boolean isSlimFaceInit;
        boolean isDarkCircleInit;
        boolean isEnlargeInit;
        boolean isBrightenInit;

        /**
         * A landmark position plus a tangent offset. The offset is a third of the vector between
         * its neighbours; for example, neighbours at (0,0) and (30,6) give dx=10, dy=2. A cubic
         * segment then uses point-offset and point+offset as control points.
         */
        class PointLip {
            float x;
            float y;
            float dx;
            float dy;

            public String toString() {
                return x + ", " + y;
            }
        }


        /**
         * Builds the outer and inner lip paths and an empty ARGB mask the size of the padded lip
         * bounds. It returns without setting isLipInit when either mouth list is null or empty. In
         * that case outLipPath may already be set while inLipPath is not.
         */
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
            // Starts at size-2 and skips negative indices, so only the last two landmarks are
            // visited.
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
            // Index 0 opens a new contour with moveTo. Each later landmark adds one cubic segment
            // from the previous landmark.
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

            // The bounds are padded by 5, the same as the outer blur radius below. Both paths are
            // then shifted so lipRect's top-left becomes (0,0), matching the origin of
            // lipMaskBitmap.
            lipRect = BeautyHelper.computeBoundsWithRadius(outLipPath, savedSessionBitmap, 5);
            outLipPath.offset(-lipRect.left, -lipRect.top);
            inLipPath.offset(-lipRect.left, -lipRect.top);
            outerLipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerLipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            outerLipPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

            innerLipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerLipPaint.setColor(0);
            innerLipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // CLEAR writes transparent pixels whatever the paint colour is. Drawing the inner path
            // with this paint after the outer one cuts the mouth opening out of the mask, with a
            // softer 2px blur on that edge.
            innerLipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            innerLipPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
            // A zero-area rect is skipped because createBitmap rejects a zero width or height. For
            // a 40x20 rect, lipPixels holds 800 ints in row-major order with a stride of 40.
            if (lipRect.width() * lipRect.height() > 0) {
                lipPixels = new int[lipRect.width() * lipRect.height()];
                savedSessionBitmap.getPixels(lipPixels, 0, lipRect.width(), lipRect.left, lipRect.top, lipRect.width(), lipRect.height());
                // Recycles the mask from an earlier call before it is replaced.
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

        /**
         * Draws the inner-mouth shape as a blurred white mask. It then blends the original teeth
         * pixels into it with colorBlendTeeth, and stores the result in teethBitmap.
         */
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
                // The original pixels of the region, taken before any drawing.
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


                    // The mask must be drawn before it is read back here. colorBlendTeeth writes
                    // its result into src, which then replaces the mask pixels.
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
            // mRectPaint is created in initManualAcne, so that method must run first or this line
            // throws. If initManualAcne runs again afterwards, it replaces the paint and drops
            // this SRC_IN mode.
            mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mPaintPath.setColor(Color.WHITE);
            mPaintPath.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPath.setAntiAlias(true);
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0) {
                return;
            }
            leftEyePath = BeautyHelper.drawPath(Landmark.generateExtendedLandmarks(leftEyeLandmarks, 2, 20, false));
            leftRectBright = BeautyHelper.computeBoundsWithRadius(leftEyePath, savedSessionBitmap, 5);
            // The path becomes local to leftRectBright. The right eye is skipped if its landmarks
            // are missing, which leaves rightEyePath null.
            leftEyePath.offset(-leftRectBright.left, -leftRectBright.top);
            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) {
                return;
            }
            rightEyePath = BeautyHelper.drawPath(Landmark.generateExtendedLandmarks(rightEyeLandmarks, 2, 20, false));
            rightRectBright = BeautyHelper.computeBoundsWithRadius(rightEyePath, savedSessionBitmap, 5);
            rightEyePath.offset(-rightRectBright.left, -rightRectBright.top);
        }

        public void initEnlargeEyes() {
            // Reads from sourceBitmap rather than savedSessionBitmap, and does not check the
            // landmark lists for null.
            leftRectEnlarge = BeautyHelper.getEyeRectanglePositions(leftEyeLandmarks, noseLandmarks, sourceBitmap);
            rightRectEnlarge = BeautyHelper.getEyeRectanglePositions(rightEyeLandmarks, noseLandmarks, sourceBitmap);
            isEnlargeInit = true;
        }

        /**
         * Each eye bag is filled with the average colour of its own bounds, then feathered into a
         * bitmap the size of those bounds. If only the left landmarks exist, the method returns
         * before any bitmap is made.
         */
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
            // featherBitmap receives the paths in image coordinates. The offsets to local
            // coordinates must stay after both featherBitmap calls.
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
            isManuelAcneInit = true;
            // pimple remover
            if (measuredWidth != 0) {
                // The magnifier side is a sixth of the view width, or of the image width before
                // layout. For example, a width of 1080 gives 180, so leftDrawRect is 360x360 at
                // the top-left and rightDrawRect spans x 720 to 1080.
                magnifyArea = measuredWidth / 6;
            } else {
                magnifyArea = sourceBitmap.getWidth() / 6;
            }

            leftDrawRect = new Rect(0, 0, magnifyArea * 2, magnifyArea * 2);
            rightDrawRect = new Rect(measuredWidth - magnifyArea * 2, 0, measuredWidth, magnifyArea * 2);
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
            // matrixBitmap must be set before this call. If it is not invertible, invert returns
            // false and inverseMatrix stays the identity.
            matrixBitmap.invert(inverseMatrix);
        }

        // Builds the outer warp lines from the jaw landmarks, relative to the face rectangle
        private void createOutPoints(FieldWarpFilter fwf) {
            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0 || rightSlimLandmarks == null
                    || rightSlimLandmarks.size() == 0) {
                return;
            }
            // Only slots 1-4, 6, 8-11 and 13 are filled. The rest stay null and are passed to
            // setOutLines that way.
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
            // Fixed lines along the left and right edges of faceRect bracket the jaw lines on each
            // side.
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
    }
}
