package com.elvalia.beautylib;

import android.graphics.Bitmap;

/**
 * Field (line-pair) warp: the image follows each in line to its out line, every pair pulling
 * hardest near its own line. The slim-face tool moves the jaw lines of the face crop inwards.
 */
public class FieldWarpFilter extends TransformFilter {

    public static class Line {
        public int x1, y1, x2, y2, dx, dy;

        public Line(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            dx = x2 - x1;
            dy = y2 - y1;
        }
    }

    private Line[] inLines;
    private Line[] outLines;
    private Line[] intermediateLines;

    public void setInLines(Line[] inLines) {
        this.inLines = inLines;
    }

    public Line[] getInLines() {
        return inLines;
    }

    public void setOutLines(Line[] outLines) {
        this.outLines = outLines;
    }

    public Line[] getOutLines() {
        return outLines;
    }

    /**
     * Warps src (its top-left w x h) in place. The warp goes the whole way, so the intermediate
     * lines are the out lines as they stand now.
     */
    public Bitmap filter(Bitmap src, int w, int h) {
        intermediateLines = outLines.clone();
        return filter(src, w, h, inLines, intermediateLines);
    }

    /**
     * The mapping the native warp applies: (x, y) in the space of the intermediate lines goes to
     * the point at the same place relative to each in line, averaged with weights that fall off
     * with the distance to the intermediate line.
     */
    @Override
    protected void transformInverse(int x, int y, float[] out) {
        double sumX = 0, sumY = 0, sumW = 0;
        for (int i = 0; i < inLines.length; i++) {
            Line s = inLines[i], d = intermediateLines[i];
            double sLen = Math.hypot(s.dx, s.dy), dLen = Math.hypot(d.dx, d.dy);
            if (sLen == 0 || dLen == 0) continue;
            double fx = x - d.x1, fy = y - d.y1;
            double u = (fx * d.dx + fy * d.dy) / (dLen * dLen);
            double v = (fx * d.dy - fy * d.dx) / dLen;
            double px = s.x1 + u * s.dx + v * s.dy / sLen;
            double py = s.y1 + u * s.dy - v * s.dx / sLen;
            double dist = u < 0 ? Math.hypot(fx, fy) : (u > 1 ? Math.hypot(x - d.x2, y - d.y2) : Math.abs(v));
            double weight = Math.pow(Math.sqrt(dLen) / (1 + dist), 2);
            sumX += (px - x) * weight;
            sumY += (py - y) * weight;
            sumW += weight;
        }
        out[0] = (float) (sumW > 0 ? x + sumX / sumW : x);
        out[1] = (float) (sumW > 0 ? y + sumY / sumW : y);
    }
}
