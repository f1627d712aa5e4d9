package com.elvalia.beautylib;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class BeautyActivity extends AppCompatActivity {
    Context context = this;
    Bitmap sourceBitmap;
    int viewHeight, viewWidth;
    BeautyView beautyView;
    int[] faceRect;

    public class BeautyView extends View {
        Paint blushPaint, blushDrawPaint, basePaint, baseDrawPaint;
        Path border, border1, border2, border3, leftEyePath, rightEyePath, leftBlushPath, rightBlushPath,
                baseEyePathLeft, baseEyePathRight, baseMouthPath;
        Rect leftBlushRect, rightBlushRect, leftMaskRect, rightMaskRect, leftRectColor, rightRectColor,
                faceRect;
        int eyeRadius, basePix[], leftBlushPix[], rightBlushPix[], eyeContactMaskPix[];
        Canvas baseCanvas, leftBlushCanvas, rightBlushCanvas;
        Bitmap baseBitmap, leftBlushBitmap, rightBlushBitmap, eyeContact, eyeContactMask, eyeColorBitmapLeft, eyeColorBitmapRight;
        android.graphics.Point pupilLeft, pupilRight;
        List<Landmark> leftEyeLandmarks, rightEyeLandmarks, leftSlimLandmarks, rightSlimLandmarks, outMouthLandmarks;
        boolean isEyeColorInit, isBaseInit, isBlushInit;
        Face face;
        boolean isFirstTime = true;
        Matrix matrixBitmap;
        float[] values = new float[9];
        RectF viewRect = new RectF();
        RectF bitmapRect = new RectF();
        Runnable animator;
        boolean animate = false;
        int animationCount = 0;
        int animationLimit = 20;
        int frameDuration = 15;

        /**
         * This initializer runs when a BeautyView is constructed, so sourceBitmap must already be
         * set by then. The working copy is mutable ARGB_8888.
         */
        Bitmap savedSessionBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        private void checkBoundries() {
            float w = sourceBitmap.getWidth();
            float h = sourceBitmap.getHeight();
            bitmapRect.set(0, 0, w, h);
            viewRect.set(0, 0, viewWidth, viewHeight);
            matrixBitmap.mapRect(bitmapRect);
            float dx = 0f;
            float dy = 0f;
            // When the mapped bitmap is larger than the view, an edge that has moved inward is
            // pulled back to the view's edge. When it is smaller, it is centred instead. For
            // example, view 1000, bitmap width 600 at left 100 gives dx = 200 - 100 = 100.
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

        float getScale() {
            matrixBitmap.getValues(values);
            float scalex = values[Matrix.MSCALE_X];
            float skewy = values[Matrix.MSKEW_Y];
            // This reads the scale even under rotation. A scale of 2 rotated 90° has MSCALE_X 0
            // and MSKEW_Y 2, giving 2. A zero result falls back to 1.
            float scale = (float) Math.sqrt(scalex * scalex + skewy * skewy);
            if (scale <= 0.0) {
                scale = 1.0f;
            }
            return scale;
        }

        public void startAnimator(final float dx, final float dy) {

            // The pending frame of an earlier animation is cancelled so two translations never
            // stack. Any part of the old offset not yet applied is dropped.
            animationCount = 0;
            animate = true;
            if (animator != null) {
                removeCallbacks(animator);
            }
            animator = new Runnable() {
                public void run() {
                    boolean scheduleNewFrame = false;
                    animationCount++;
                    // Each frame moves 1/animationLimit of the offset, so after 20 frames of 15 ms
                    // (about 300 ms) the full dx, dy has been applied.
                    matrixBitmap.postTranslate(dx / animationLimit, dy / animationLimit);
                    if (animationCount < animationLimit) {
                        scheduleNewFrame = true;
                    } else {
                        animate = false;
                    }
                    if (scheduleNewFrame) {
                        postDelayed(this, frameDuration);
                    }
                    // The view is invalidated on every frame, including the last one, so the final
                    // position is drawn.
                    BeautyView.this.postInvalidate();
                }
            };
            post(animator);
        }

        public void initBlush(int blushStyle) {

            int blurRadius = 50;
            if (face != null) {
                // The blur scales with the face: a 240 px wide face gives 20. 50 is used only when
                // no face is set.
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
                if (blushStyle == 3 || blushStyle == 4) {
                    leftBlushPath = BeautyHelper.drawPath(l);
                } else if (blushStyle == 2) {
                    // Style 2 drops the first landmark and style 1 drops the first and last. The
                    // later pivot lookups index into the trimmed list, so style 1 needs five
                    // landmarks, style 2 five, style 3 five and style 4 four.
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
            // The path is moved into the local coordinates of its own bitmap. That is why every
            // scale pivot below subtracts leftBlushRect.left and top.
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
                    // The path is scaled down around a point between landmarks 1 and 3 (or 0 and
                    // 2, or 1 and 4), so the blush shrinks toward that cheek point rather than
                    // toward the bitmap's corner.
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
            leftBlushPath.transform(scaleMatrix);
            blushDrawPaint = new Paint();
            // Sized to width times height so a whole-bitmap getPixels fits, with a stride equal to
            // the width.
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

            rightBlushBitmap = Bitmap.createBitmap(rightBlushRect.width(), rightBlushRect.height(), Bitmap.Config.ARGB_8888);
            if (rightBlushBitmap == null || rightBlushBitmap.isRecycled())
                return;
            rightBlushCanvas = new Canvas(rightBlushBitmap);
            scaleMatrix = new Matrix();
            if (r.size() != 0) {
                if (blushStyle == 4) {
                    // This is the same pivot as on the left side, written in mirrored form: r1 -
                    // (r1 - r3)/8 equals r1 + (r3 - r1)/8.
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
            isBlushInit = true;
        }

        public void initBase() {
            if (baseBitmap != null) {
                baseBitmap.recycle();
            }
            // This faceRect is the view's own Rect, not the activity's int[] of the same name. Any
            // early return here leaves isBaseInit false.
            if (faceRect == null || faceRect.width() == 0 || faceRect.height() == 0||
                    (faceRect.width()*faceRect.height()<=0))
                return;
            baseBitmap = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.ARGB_8888);
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;

            baseCanvas = new Canvas(baseBitmap);
            basePaint = new Paint();
            // The blur radius is a sixth of the face width, so a 300 px wide face gives 50.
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
            // Each border path is a corner triangle spanning half the height, e.g. top-left is
            // (0,0), (w/3,0), (0,h/2).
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

            // The border triangles above are already in face-rect-local coordinates. The eye and
            // mouth paths are shifted by the rect's top-left corner to match them.
            baseEyePathLeft.offset(-faceRect.left, -faceRect.top);
            baseEyePathRight.offset(-faceRect.left, -faceRect.top);
            baseMouthPath.offset(-faceRect.left, -faceRect.top);
            isBaseInit = true;
        }

        public void initEyeColor() {
            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0)
                return;
            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0)
                return;
            leftEyePath = BeautyHelper.drawPath(leftEyeLandmarks);
            rightEyePath = BeautyHelper.drawPath(rightEyeLandmarks);
            leftRectColor = BeautyHelper.computeBounds(leftEyePath, savedSessionBitmap);
            rightRectColor = BeautyHelper.computeBounds(rightEyePath, savedSessionBitmap);
            if (beautyView.isFirstTime) {
                beautyView.isFirstTime = false;
                // eyeRadius is fixed on the first call only, at 1.5 times the left eye's bounds
                // height (40 px gives 60). Later calls reuse it even if the landmarks change.
                eyeRadius = (int) (leftRectColor.height() * 1.5f);
            }

            leftMaskRect = new Rect();
            // The mask rect is the union of the eye bounds and an eyeRadius-wide square centred on
            // the pupil, so the lens fits even when the pupil sits near the eye's edge. For
            // example, eye left 100, pupil x 110 and eyeRadius 60 give left = min(100, 80) = 80.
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
            // The decoded bitmaps are requested mutable.
            o.inMutable = true;

            if (eyeContactMask != null && !eyeContactMask.isRecycled()) {
                eyeContactMask.recycle();
            }
            eyeContactMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_lens_mask, o);
            // The mask and the lens are both scaled to the same eyeRadius square without
            // filtering, so their pixel indices line up one to one.
            eyeContactMask = Bitmap.createScaledBitmap(eyeContactMask, eyeRadius, eyeRadius, false);

            eyeContactMaskPix = new int[eyeContactMask.getWidth() * eyeContactMask.getHeight()];
            // The row stride equals the width, so pixel (x, y) is at y * width + x.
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
    }
}
