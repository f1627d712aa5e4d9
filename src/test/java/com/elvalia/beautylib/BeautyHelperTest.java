/*
 * Robolectric tests, run with native graphics, that drive BeautyHelper's static routines on small
 * synthetic bitmaps and then sample chosen pixels inside and outside the area each effect should
 * touch. Each test builds a flat image with plain and landmark lists with points, and draws any
 * features onto the image with Canvas. It then calls the helper steps in the order the effect
 * tasks use them: path, then bounds, then a layer or mask, then a blend, then drawing back at the
 * bounds' origin. Unaffected pixels are compared exactly against their starting colour, so any
 * spill outside the expected region fails.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyHelperTest {
    /**
     * Opaque skin tone used as the untouched background, so exact equality against it detects any
     * change outside an effect's area.
     */
    static final int SKIN = Color.rgb(200, 160, 130);

    /**
     * Reads the varargs as x,y pairs and numbers each landmark by its pair index (i / 2), so
     * points(10,10, 30,10) gives landmarks 0 and 1. An odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    static List<Landmark> points(float... xy) {
        List<Landmark> l = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) l.add(new Landmark(new PointF(xy[i], xy[i + 1]), i / 2));
        return l;
    }

    /**
     * Every pixel starts opaque and equal, so any later sample can be compared with the fill
     * colour exactly.
     */
    static Bitmap plain(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    // a six-point eye around (50,40), as Face.getLeftEyeLandmarks orders them
    static final List<Landmark> EYE = points(35, 40, 42, 35, 58, 35, 65, 40, 58, 45, 42, 45);

    @Test
    public void lipBlendTintsOnlyThePaintedLayerInsideTheLandmarkBounds() {
        Bitmap image = plain(40, 40, SKIN);
        Path lip = BeautyHelper.drawPath(points(10, 10, 30, 10, 30, 30, 10, 30));
        // The square 10..30 padded by radius 5 gives 5..35. In the next line, landmarks (2,2) and
        // (38,30) padded by 5 would reach -3..43 by -3..35, and the expected Rect(0, 0, 40, 35)
        // shows the bounds are clipped to the 40x40 image.
        Rect rect = BeautyHelper.computeBoundsWithRadius(lip, image, 5);
        assertEquals(new Rect(5, 5, 35, 35), rect);
        assertEquals(new Rect(0, 0, 40, 35), BeautyHelper.computeBoundsWithRadius(BeautyHelper.drawPath(points(2, 2, 38, 30)), image, 5));

        // LipColorTask's steps: paint the path on a layer, multiply the lip pixels into it, draw it
        lip.offset(-rect.left, -rect.top);
        // The mask has the size of the bounds, and the path was already shifted by -rect.left,
        // -rect.top, so the lip square 10..30 lands at 5..25 in mask coordinates.
        Bitmap mask = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(mask).drawPath(lip, red);
        // Both arrays hold one int per bounds pixel with row stride rect.width(), so index k in
        // lipPixels and in layer refer to the same image pixel.
        int[] lipPixels = new int[rect.width() * rect.height()], layer = new int[lipPixels.length];
        image.getPixels(lipPixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        mask.getPixels(layer, 0, rect.width(), 0, 0, rect.width(), rect.height());
        // The blend writes into its second argument, which is why layer, not lipPixels, is copied
        // back onto the mask. Where the path painted red (255,0,0) over SKIN (200,160,130), the
        // expected result is (200,0,0). Where the mask stayed transparent, the result must stay
        // transparent, or the draw below would change skin around the lip.
        BeautyHelper.colorBlendMultiply(lipPixels, layer);
        mask.setPixels(layer, 0, rect.width(), 0, 0, rect.width(), rect.height());
        // A null paint draws with default source-over blending, so transparent mask pixels leave
        // the image as it was.
        new Canvas(image).drawBitmap(mask, rect.left, rect.top, null);
        assertEquals(Color.rgb(200, 0, 0), image.getPixel(20, 20));
        // (7,20) lies inside the bounds but left of the lip path; (38,38) lies outside the bounds
        // altogether.
        assertEquals(SKIN, image.getPixel(7, 20));
        assertEquals(SKIN, image.getPixel(38, 38));

        // white parts of the foundation layer leave the skin as it is; transparent ones stay so
        int[] base = {Color.WHITE, 0x00000000, 0xFF808080};
        // Both modes run on the same three layer pixels: opaque white, fully transparent, and mid
        // grey. Grey must lower the red channel below 200 in mode 1 and raise it above 200 in mode
        // 2.
        for (int mode = 1; mode <= 2; mode++) {
            // colorBlendBase writes into dst, so each mode starts from a fresh clone of the base
            // layer.
            int[] dst = base.clone();
            BeautyHelper.colorBlendBase(new int[]{SKIN, SKIN, SKIN}, dst, 3, 1, mode);
            assertEquals(SKIN, dst[0]);
            assertEquals(0, Color.alpha(dst[1]));
            assertTrue(mode == 1 ? Color.red(dst[2]) < 200 : Color.red(dst[2]) > 200);
        }

        // the lens mask can be tinted again with another colour (EyeColorTask reuses the array)
        int[] lens = {0xFF000000, 0x80000000, 0}, again = lens.clone();
        BeautyHelper.eyeColorBlendMultiply(again, Color.BLUE);
        BeautyHelper.eyeColorBlendMultiply(again, Color.GREEN);
        BeautyHelper.eyeColorBlendMultiply(lens, Color.GREEN);
        // Tinting blue and then green must equal tinting green once, so a second call on the same
        // array replaces the earlier tint rather than compounding it.
        assertArrayEquals(lens, again);
    }

    @Test
    public void darkCircleUnderTheEyeIsLightenedAndTheRestKept() {
        Bitmap image = plain(100, 100, SKIN);
        Paint dark = new Paint();
        dark.setColor(Color.rgb(120, 90, 70));
        Canvas canvas = new Canvas(image);
        // The dark patch spans x 42..58 and y 49..55, just below the eye's lower landmarks at y
        // 45.
        canvas.drawRect(42, 49, 58, 55, dark);
        // The helpers read from this immutable snapshot while canvas writes the result into image,
        // so reads never see half-applied output.
        Bitmap saved = image.copy(Bitmap.Config.ARGB_8888, false);

        // initRemoveDarkCircles and DarkCircleTask for one eye
        Path bag = BeautyHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(EYE, 2, 20));
        // Unlike the lip and eye steps, these bounds take no radius, so they follow the extended
        // dark-circle path itself.
        Rect rect = BeautyHelper.computeBounds(bag, saved);
        Paint pathPaint = new Paint(), rectPaint = new Paint();
        // SRC_IN keeps rectPaint's source only where the destination already has alpha; it is
        // handed to removeDarkCircles together with pathPaint.
        rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The path fill takes the average colour of the snapshot inside the bounds, so the patch
        // tends toward the surrounding skin rather than a fixed colour.
        pathPaint.setColor(BeautyHelper.getAverageColor(saved, rect));
        Bitmap eyeBag = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas();
        BeautyHelper.featherBitmap(tmpCanvas, bag, rect, saved, eyeBag, pathPaint);
        // The offset must come after featherBitmap, which used image coordinates, and before
        // removeDarkCircles, whose bitmap is drawn back at rect.left, rect.top.
        bag.offset(-rect.left, -rect.top);
        canvas.drawBitmap(BeautyHelper.removeDarkCircles(tmpCanvas, eyeBag, bag, pathPaint, rectPaint, 25), rect.left, rect.top, null);

        // (50,52) sits in the patch whose red started at 120 and must rise above 150; (50,90) and
        // (5,52) lie far from the eye and must stay exactly SKIN.
        assertTrue(Color.red(image.getPixel(50, 52)) > 150);
        assertEquals(SKIN, image.getPixel(50, 90));
        assertEquals(SKIN, image.getPixel(5, 52));
    }

    @Test
    public void brightenEyesBrightensInsideTheEyePathOnly() {
        Bitmap image = plain(100, 100, Color.rgb(100, 100, 100));
        Bitmap saved = image.copy(Bitmap.Config.ARGB_8888, false);
        Path eye = BeautyHelper.drawPath(EYE);
        // The eye landmarks span x 35..65 and y 35..45, and radius 5 pads them to 30..70 by 30..50
        // before the path is moved into bounds-local coordinates.
        Rect rect = BeautyHelper.computeBoundsWithRadius(eye, saved, 5);
        eye.offset(-rect.left, -rect.top);
        Paint pathPaint = new Paint(), rectPaint = new Paint();
        pathPaint.setColor(Color.WHITE);
        rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        BeautyHelper.brightenEyes(new Canvas(image), new Canvas(), saved, eye, rect, pathPaint, rectPaint, new Paint(), 50);
        // With 50 as the last argument, red at the eye centre rises from 100 to 150. (36,34) lies
        // just above the outline's upper-left edge, where y is about 39.3 at x = 36, and (50,48)
        // lies below the lower edge at y 45, so both must keep 100.
        assertEquals(150, Color.red(image.getPixel(50, 40)));
        assertEquals(100, Color.red(image.getPixel(36, 34)));
        assertEquals(100, Color.red(image.getPixel(50, 48)));
    }

    @Test
    public void autoAcneHealsTheSpotsTheDetailMapMarksAboveTheLevel() {
        Bitmap image = plain(80, 80, Color.BLACK);
        Rect face = new Rect(10, 10, 70, 70);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        canvas.drawRect(face, paint);
        paint.setColor(Color.rgb(110, 50, 40));
        canvas.drawCircle(40, 40, 3, paint);
        canvas.drawCircle(25, 25, 3, paint);
        // Snapshot taken after drawing, so it holds both dark dots and serves as the read source
        // and the unchanged reference.
        Bitmap saved = image.copy(Bitmap.Config.ARGB_8888, false);
        // face-local detail map: a strong spot at the first dot, a faint one at the second
        Bitmap detail = Bitmap.createBitmap(60, 60, Bitmap.Config.RGB_565);
        Canvas d = new Canvas(detail);
        paint.setColor(Color.WHITE);
        d.drawCircle(30, 30, 3, paint);
        paint.setColor(Color.rgb(100, 100, 100));
        d.drawCircle(15, 15, 3, paint);

        BeautyHelper.autoAcneRemove(canvas, saved, detail, face, 0, new Paint());
        // Level 0 must leave the image identical to the snapshot.
        assertTrue(image.sameAs(saved));

        BeautyHelper.autoAcneRemove(canvas, saved, detail, face, 10, new Paint());
        // At level 10 the spot marked white is healed back to exact SKIN, while the spot marked
        // grey keeps its dark pixel. Black outside the face and unmarked skin at (60,60) must stay
        // unchanged.
        assertEquals(SKIN, image.getPixel(40, 40));
        assertEquals(saved.getPixel(25, 25), image.getPixel(25, 25));
        assertEquals(Color.BLACK, image.getPixel(5, 5));
        assertEquals(SKIN, image.getPixel(60, 60));
    }

    @Test
    public void skinMapMarksSkinWithItsSpotsButNotEyesOrBackground() {
        Bitmap image = plain(100, 100, Color.rgb(30, 40, 120));
        Rect face = new Rect(20, 10, 100, 90);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        // Skin covers only x 20..80, while the face rect reaches 100, so its right 20 columns stay
        // blue background.
        canvas.drawRect(20, 10, 80, 90, paint);
        paint.setColor(Color.rgb(110, 50, 40));
        canvas.drawCircle(45, 70, 2, paint);

        Bitmap heal = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[80 * 80];
        // Pixels are read from the face origin with stride 80, so heal(x, y) corresponds to
        // image(x + 20, y + 10), which the subtractions in the asserts spell out.
        image.getPixels(pixels, 0, 80, face.left, face.top, 80, 80);
        // EYE is given in image coordinates around (50,40), and the last argument is null. Plain
        // skin and the dark spot must map white; the eye centre and the blue background must map
        // black.
        BeautyHelper.getSkinRegionMap(heal, pixels, face, EYE, null);
        assertEquals(Color.WHITE, heal.getPixel(30 - 20, 80 - 10));
        assertEquals(Color.WHITE, heal.getPixel(45 - 20, 70 - 10));
        assertEquals(Color.BLACK, heal.getPixel(50 - 20, 40 - 10));
        assertEquals(Color.BLACK, heal.getPixel(95 - 20, 50 - 10));
    }
}
