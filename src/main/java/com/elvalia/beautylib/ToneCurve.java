package com.elvalia.beautylib;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Photoshop tone curve (.acv: version, curve count, then per curve its point count and
 * output/input pairs, all big-endian shorts; curve 0 is the RGB composite, 1-3 red, green, blue),
 * applied on the CPU to a still image: each channel goes through its own curve, then through the
 * composite, as the live GPUImage tone-curve filter does.
 */
public class ToneCurve {

    /**
     * Reads the curve from the stream (and closes it) and applies it to the bitmap in place; an
     * unreadable curve leaves the bitmap as it is.
     */
    public static void apply(InputStream acv, Bitmap b) {
        int[][] luts = new int[4][];
        try (DataInputStream in = new DataInputStream(acv)) {
            in.readShort();
            int count = in.readShort();
            for (int c = 0; c < 4; c++) {
                float[] xs = {0, 255}, ys = {0, 255};
                if (c < count) {
                    int n = in.readShort();
                    xs = new float[n];
                    ys = new float[n];
                    for (int i = 0; i < n; i++) {
                        ys[i] = in.readShort();
                        xs[i] = in.readShort();
                    }
                }
                luts[c] = spline(xs, ys);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] rgb = luts[0];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = (p & 0xFF000000) | rgb[luts[1][(p >> 16) & 0xFF]] << 16 | rgb[luts[2][(p >> 8) & 0xFF]] << 8 | rgb[luts[3][p & 0xFF]];
        }
        b.setPixels(px, 0, w, 0, 0, w, h);
    }

    /**
     * 256-entry table through the control points: a natural cubic spline, flat before the first
     * and after the last point, clamped to 0..255.
     */
    static int[] spline(float[] x, float[] y) {
        int n = x.length;
        double[] d2 = new double[n];
        if (n > 2) {
            double[] u = new double[n];
            for (int i = 1; i < n - 1; i++) {
                double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
                double p = sig * d2[i - 1] + 2;
                d2[i] = (sig - 1) / p;
                u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
                u[i] = (6 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
            }
            for (int i = n - 2; i >= 0; i--) {
                d2[i] = d2[i] * d2[i + 1] + u[i];
            }
        }
        int[] lut = new int[256];
        int k = 0;
        for (int v = 0; v < 256; v++) {
            double out;
            if (v <= x[0]) {
                out = y[0];
            } else if (v >= x[n - 1]) {
                out = y[n - 1];
            } else {
                while (v > x[k + 1]) k++;
                double hh = x[k + 1] - x[k], a = (x[k + 1] - v) / hh, bb = (v - x[k]) / hh;
                out = a * y[k] + bb * y[k + 1] + ((a * a * a - a) * d2[k] + (bb * bb * bb - bb) * d2[k + 1]) * hh * hh / 6;
            }
            lut[v] = (int) Math.max(0, Math.min(255, Math.round(out)));
        }
        return lut;
    }
}
