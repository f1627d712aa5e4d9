/*
 * Abstract base for bitmap warps driven by line pairs. filter sets both spaces to (0, 0, w, h),
 * lets a subclass adjust the transformed space, packs each line into six ints and passes the
 * bitmap to one of two native routines, chosen by interpolation. It returns the same Bitmap object
 * it received and drops the native return values, so results reach the caller only through that
 * bitmap.
 */
package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

/**
 * Base class for filters that warp a bitmap along line pairs.
 */
public abstract class TransformFilter {
    /**
     * Edge modes for coordinates outside the image, as getPixel applies them: ZERO gives 0, CLAMP
     * gives the nearest edge pixel, WRAP gives the pixel from the opposite side, and RGB_CLAMP
     * gives the nearest edge pixel with its alpha byte cleared.
     */
    public static final int ZERO = 0;
    public static final int CLAMP = 1;
    public static final int WRAP = 2;
    public static final int RGB_CLAMP = 3;
    public static final int NEAREST_NEIGHBOUR = 0;
    public static final int BILINEAR = 1;
    protected Rect originalSpace;
    protected Rect transformedSpace;
    /**
     * Sent to native code only on the nearest-neighbour path; the bilinear path always sends
     * CLAMP.
     */
    protected int edgeAction = RGB_CLAMP;
    protected int interpolation = BILINEAR;

    public void setEdgeAction(int edgeAction) {
        this.edgeAction = edgeAction;
    }

    public int getEdgeAction() {
        return edgeAction;
    }

    public void setInterpolation(int interpolation) {
        this.interpolation = interpolation;
    }

    public int getInterpolation() {
        return interpolation;
    }

    /**
     * The default leaves the rect as (0, 0, w, h). An override changes the right, bottom, left and
     * top values sent to native code and the length of the scratch array sized by right.
     */
    protected void transformSpace(Rect rect) {
    }

    protected abstract void transformInverse(int x, int y, float[] out);

    public Bitmap filter(Bitmap src, int w, int h,
                         FieldWarpFilter.Line[] inLines,
                         FieldWarpFilter.Line[] intermediateLines) {
        
        Log.d("DEBUG", "width = " + w + "  height = " + h );
        originalSpace = new Rect(0, 0, w, h);
        transformedSpace = new Rect(0, 0, w, h);
        transformSpace(transformedSpace);
        // Line i fills slots 6i to 6i + 5 as x1, y1, x2, y2, dx, dy, so two lines give 12 ints,
        // with the second line's x1 at index 6.
        int[] tempInline = new int[inLines.length * 6];
        for (int i = 0; i < inLines.length; ++i) {
            tempInline[i * 6] = inLines[i].x1;
            tempInline[i * 6 + 1] = inLines[i].y1;
            tempInline[i * 6 + 2] = inLines[i].x2;
            tempInline[i * 6 + 3] = inLines[i].y2;
            tempInline[i * 6 + 4] = inLines[i].dx;
            tempInline[i * 6 + 5] = inLines[i].dy;
        }
        int[] tempLine = new int[intermediateLines.length * 6];
        for (int i = 0; i < intermediateLines.length; ++i) {
            tempLine[i * 6] = intermediateLines[i].x1;
            tempLine[i * 6 + 1] = intermediateLines[i].y1;
            tempLine[i * 6 + 2] = intermediateLines[i].x2;
            tempLine[i * 6 + 3] = intermediateLines[i].y2;
            tempLine[i * 6 + 4] = intermediateLines[i].dx;
            tempLine[i * 6 + 5] = intermediateLines[i].dy;
        }

        // The default, BILINEAR, takes the else branch. outX and outY receive
        // transformedSpace.left and top, which stay 0 unless transformSpace moves them.
        if (interpolation == NEAREST_NEIGHBOUR)
            src = filterPixelsNN(w, h, src, transformedSpace, tempInline, tempLine);
        else
            BeautyJNI.filterPixelsNNJNI2(w, h,
                    src,
                    w,
                    h,
                    w - 1,
                    h - 1,
                    transformedSpace.right,
                    transformedSpace.bottom,
                    transformedSpace.left,
                    transformedSpace.top,
                    new int[transformedSpace.right],
                    new float[2],
                    CLAMP,
                    tempInline,
                    tempLine);
        return src;
    }

    /**
     * With lineWidth 4 and y 2 this writes dst[8] to dst[11], so dst needs at least (y + 1) *
     * lineWidth entries.
     */
    private void setLineRGB(int[] dst, int y, int lineWidth, int[] rgb) {
        for (int x = 0; x < lineWidth; ++x) {
            dst[x + (y * lineWidth)] = rgb[x];
        }
    }

    /**
     * For a 4 x 3 image and the point (-1, 1): WRAP reads index 7, CLAMP reads index 4, RGB_CLAMP
     * reads index 4 with alpha masked off, and an unknown mode yields 0.
     */
    private final int getPixel(int[] pixels, int x, int y, int width, int height)
    {
        int rgb;
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            switch (edgeAction) {
                case ZERO:
                    rgb = 0;
                    break;
                case WRAP:
                    rgb = pixels[(mod(y, height) * width) + mod(x, width)];
                    break;
                case CLAMP:
                    rgb = pixels[(clamp(y, 0, height - 1) * width) + clamp(x, 0, width - 1)];
                    break;
                case RGB_CLAMP:
                    rgb = pixels[(clamp(y, 0, height - 1) * width) + clamp(x, 0, width - 1)] & 0x00ffffff;
                    break;
                default:
                    rgb = 0;
            }
        } else {
            rgb = pixels[y * width + x];
        }
        return rgb;
    }

    protected Bitmap filterPixelsNN(int width, int height,
                                  Bitmap src,
                                  Rect transformedSpace,
                                  int[] inLines,
                                  int[] intermediateLines) {
        BeautyJNI.filterPixelsNNJNI(width,
                height,
                src,
                width,
                height,
                transformedSpace.right,
                transformedSpace.bottom,
                transformedSpace.left,
                transformedSpace.top,
                new int[transformedSpace.right],
                new int[4],
                new float[2],
                edgeAction,
                inLines,
                intermediateLines);
        return src;
    }

    /**
     * x and y are fractional offsets from the top-left sample. Each channel is blended along x
     * across the top pair and the bottom pair, then along y, and the result is truncated; for
     * example, with x 0.5 and y 0, a red of 100 on nw and 200 on ne gives 150.
     */
    private int bilinearInterpolate(float x, float y, int nw, int ne, int sw, int se)
    {
        float m, n;
        int a0, r0, g0, b0, a1, r1, g1, b1, a2, r2, g2, b2, a3, r3, g3, b3, a, r, g, b;
        a0 = (nw >> 24) & 0xff;
        r0 = (nw >> 16) & 0xff;
        g0 = (nw >> 8) & 0xff;
        b0 = nw & 0xff;

        a1 = (ne >> 24) & 0xff;
        r1 = (ne >> 16) & 0xff;
        g1 = (ne >> 8) & 0xff;
        b1 = ne & 0xff;

        a2 = (sw >> 24) & 0xff;
        r2 = (sw >> 16) & 0xff;
        g2 = (sw >> 8) & 0xff;
        b2 = sw & 0xff;

        a3 = (se >> 24) & 0xff;
        r3 = (se >> 16) & 0xff;
        g3 = (se >> 8) & 0xff;
        b3 = se & 0xff;

        float cx = 1.0f - x;
        float cy = 1.0f - y;

        m = cx * a0 + x * a1;
        n = cx * a2 + x * a3;
        a = (int) (cy * m + y * n);

        m = cx * r0 + x * r1;
        n = cx * r2 + x * r3;
        r = (int) (cy * m + y * n);

        m = cx * g0 + x * g1;
        n = cx * g2 + x * g3;
        g = (int) (cy * m + y * n);

        m = cx * b0 + x * b1;
        n = cx * b2 + x * b3;
        b = (int) (cy * m + y * n);

        return (a << 24) | (r << 16) | (g << 8) | b;

    }

    /**
     * The truncating division leaves a remainder with the sign of a, so a negative remainder is
     * raised by b: mod(-1, 4) and mod(-5, 4) both give 3.
     */
    private double mod(double a, double b) {
        int n = (int) (a / b);
        a -= n * b;
        if (a < 0) {
            return b + a;
        }
        return a;
    }

    private float mod(float a, float b) {
        int n = (int) (a / b);
        a -= n * b;
        if (a < 0) {
            return b + a;
        }
        return a;
    }

    /**
     * A b of 0 throws ArithmeticException at the integer division.
     */
    private int mod(int a, int b) {
        int n = a / b;
        a -= n * b;
        if (a < 0) {
            return b + a;
        }
        return a;
    }

    /**
     * Assumes a <= b; clamp(7, 0, 3) gives 3 and clamp(-2, 0, 3) gives 0.
     */
    private int clamp(int x, int a, int b)
    {
        return x < a ? a : (x > b ? b : x);
    }
}
