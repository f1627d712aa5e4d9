/*
 * Robolectric tests for FieldWarpFilter and for two BeautyJNI routines. gradient makes a 40x40
 * image in which each pixel's colour encodes its position, plus one marked pixel, so any moved
 * pixel can be traced back to its source. warp builds a fresh filter, sets the interpolation, the
 * in lines and the out lines (the out lines are the in lines shifted right), and filters the
 * bitmap in place. The other tests run inpainting and detail-map generation on flat skin images
 * with dark dots and check the colours they leave behind.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyJNITest {
    /**
     * MARK is magenta and has a full blue channel, which the gradient never produces because its
     * blue is always zero.
     */
    private static final int SKIN = 0xFFC8A08C;
    private static final int MARK = 0xFFFF00FF;

    /** A 40x40 gradient with one marked pixel at (12, 20). */
    private static int[] gradient() {
        int[] px = new int[40 * 40];
        for (int i = 0; i < px.length; i++) {
            // Red is column * 6 and green is row * 6, so column 39 gives 234 and no channel passes
            // 255. Multiplication binds tighter than the shifts, and the shifts tighter than the
            // ORs.
            px[i] = 0xFF000000 | (i % 40) * 6 << 16 | (i / 40) * 6 << 8;
        }
        // Row-major index of x = 12, y = 20.
        px[20 * 40 + 12] = MARK;
        return px;
    }

    /** Warps the gradient as the slim-face tool does, with the out lines shifted right by shift. */
    private static Bitmap warp(int interpolation, int shift) {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.setPixels(gradient(), 0, 40, 0, 0, 40, 40);
        FieldWarpFilter fwf = new FieldWarpFilter();
        fwf.setInterpolation(interpolation);
        fwf.setInLines(new FieldWarpFilter.Line[]{new FieldWarpFilter.Line(10, 0, 10, 39),
                new FieldWarpFilter.Line(30, 5, 25, 35)});
        // One vertical line and one slanted line, each moved by shift in x; with shift 0 the out
        // lines equal the in lines.
        fwf.setOutLines(new FieldWarpFilter.Line[]{new FieldWarpFilter.Line(10 + shift, 0, 10 + shift, 39),
                new FieldWarpFilter.Line(30 + shift, 5, 25 + shift, 35)});
        // The result is read back from bmp, so the filter writes into the bitmap it is given.
        fwf.filter(bmp, 40, 40);
        return bmp;
    }

    @Test
    public void identicalLinesLeaveTheImageUnchanged() {
        // Both interpolation modes must reproduce the gradient exactly when no line moves.
        for (int interpolation : new int[]{TransformFilter.NEAREST_NEIGHBOUR, TransformFilter.BILINEAR}) {
            int[] px = new int[40 * 40];
            warp(interpolation, 0).getPixels(px, 0, 40, 0, 0, 40, 40);
            assertArrayEquals(gradient(), px);
        }
    }

    @Test
    public void shiftedLinesMoveTheMarkedPixel() {
        for (int interpolation : new int[]{TransformFilter.NEAREST_NEIGHBOUR, TransformFilter.BILINEAR}) {
            Bitmap bmp = warp(interpolation, 5);
            // A shift of 5 moves the mark from x 12 to x 17. Pixel (12,20) must now hold the
            // source pixel five columns to its left, index 20 * 40 + 7.
            assertEquals(MARK, bmp.getPixel(17, 20));
            assertEquals(gradient()[20 * 40 + 12 - 5], bmp.getPixel(12, 20));
        }
    }

    @Test
    public void inpaintRegionHealsTheDarkDot() {
        Bitmap session = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        session.eraseColor(SKIN);
        Paint dark = new Paint();
        dark.setColor(0xFF302020);
        new Canvas(session).drawCircle(30, 30, 3, dark);
        // As spotHeal crops a 2 * radius square around the circle.
        Bitmap heal = Bitmap.createBitmap(session, 20, 20, 20, 20);
        // The crop starts at (20,20), so the dot's centre (30,30) is at (10,10) in the crop; the
        // arguments are half the crop side and the dot's radius.
        BeautyJNI.inpaintRegion(heal, 10, 3);
        int healed = heal.getPixel(10, 10);
        // Each channel of the healed centre must be within 8 of SKIN.
        assertTrue(Math.abs(Color.red(healed) - Color.red(SKIN)) < 8
                && Math.abs(Color.green(healed) - Color.green(SKIN)) < 8
                && Math.abs(Color.blue(healed) - Color.blue(SKIN)) < 8);
    }

    @Test
    public void detailMapMarksBlemishesOnSkinOnly() {
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        face.eraseColor(SKIN);
        Paint dark = new Paint();
        dark.setColor(0xFF8C6450);
        Canvas canvas = new Canvas(face);
        canvas.drawCircle(30, 20, 2, dark);
        // One dot at x 30, on the half the map below marks as skin, and one at x 8, on the half it
        // marks as non-skin.
        canvas.drawCircle(8, 20, 2, dark);
        int[] srcPixels = new int[40 * 40];
        face.getPixels(srcPixels, 0, 40, 0, 0, 40, 40);
        // Skin-region map: skin on the right half only.
        int[] healPixels = new int[40 * 40];
        for (int i = 0; i < healPixels.length; i++) {
            healPixels[i] = i % 40 >= 20 ? Color.WHITE : Color.BLACK;
        }
        // The routine overwrites healPixels in place: the dot on the white half must stay white,
        // plain skin at (30,5) must turn black, and the dot on the black half must stay black.
        BeautyJNI.generateDetailMapArray(healPixels, srcPixels);
        assertEquals(Color.WHITE, healPixels[20 * 40 + 30]);
        assertEquals(Color.BLACK, healPixels[5 * 40 + 30]);
        assertEquals(Color.BLACK, healPixels[20 * 40 + 8]);
    }
}
