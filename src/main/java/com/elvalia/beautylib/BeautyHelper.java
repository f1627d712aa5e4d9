package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/**
 * Image work of the beauty editor: the colour palettes, paths and bounds from face landmarks, and
 * the blends, feathering, brightening and healing that BeautyActivity's tasks run. Pixel arrays
 * hold ARGB ints as Bitmap.getPixels gives them; a blend writes into its dst array, keeping dst's
 * alpha, so a layer stays transparent where nothing was painted on it.
 */
public class BeautyHelper {

    public static final int[] colorPaletteLip = {
            0xFFE53935, 0xFFC62828, 0xFFD81B60, 0xFFAD1457, 0xFFF06292, 0xFFFF8A80,
            0xFFE57373, 0xFFB71C1C, 0xFF8E24AA, 0xFFFF7043, 0xFFD4737A, 0xFF9C2A4B};

    public static final int[] colorPaletteEyeColor = {
            0xFF1E88E5, 0xFF42A5F5, 0xFF26A69A, 0xFF43A047, 0xFF7CB342,
            0xFF8D6E63, 0xFF6D4C41, 0xFF9E9E9E, 0xFF7E57C2, 0xFFFFB300};

    public static final int[] colorPaletteBlush = {
            0xFFF48FB1, 0xFFF06292, 0xFFFF8A80, 0xFFFFAB91, 0xFFE57373,
            0xFFEC407A, 0xFFFF7043, 0xFFCE93D8, 0xFFD7837F, 0xFFC2185B};

    /**
     * Entry 0 is the whitening shade (blended in mode 2, see colorBlendBase), the others are
     * foundation tones from light to dark.
     */
    public static final int[] colorPaletteBase = {
            0xFFD9D9D9, 0xFFFBE3D0, 0xFFF5D0B5, 0xFFEBC2A0, 0xFFE0AC88,
            0xFFD09A74, 0xFFBF8660, 0xFFA86F4C, 0xFF8D5A3B, 0xFF6E4530};

    /**
     * A closed polygon through the landmarks in their order.
     */
    public static Path drawPath(List<Landmark> landmarks) {
        Path path = new Path();
        for (int i = 0; i < landmarks.size(); i++) {
            PointF p = landmarks.get(i).getPosition();
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * A smooth closed curve around the eye-bag points: quadratic segments through the midpoints
     * of neighbouring points, each landmark being the control point of its segment.
     */
    public static Path drawPathForDarkCircle(List<Landmark> landmarks) {
        Path path = new Path();
        int n = landmarks.size();
        if (n == 0) {
            return path;
        }
        PointF first = landmarks.get(0).getPosition();
        PointF last = landmarks.get(n - 1).getPosition();
        path.moveTo((last.x + first.x) / 2, (last.y + first.y) / 2);
        for (int i = 0; i < n; i++) {
            PointF p = landmarks.get(i).getPosition();
            PointF next = landmarks.get((i + 1) % n).getPosition();
            path.quadTo(p.x, p.y, (p.x + next.x) / 2, (p.y + next.y) / 2);
        }
        path.close();
        return path;
    }

    /**
     * The path's bounds rounded outwards and clipped to the bitmap (empty when outside it).
     */
    public static Rect computeBounds(Path path, Bitmap bitmap) {
        return computeBoundsWithRadius(path, bitmap, 0);
    }

    /**
     * Like computeBounds, with radius pixels of room on every side (for a blur of that radius).
     */
    public static Rect computeBoundsWithRadius(Path path, Bitmap bitmap, int radius) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Rect rect = new Rect();
        bounds.roundOut(rect);
        rect.inset(-radius, -radius);
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            rect.setEmpty();
        }
        return rect;
    }

    /**
     * Opaque mean colour of the bitmap's pixels inside rect; 0 for an empty rect.
     */
    public static int getAverageColor(Bitmap bitmap, Rect rect) {
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.isEmpty()) {
            return 0;
        }
        int[] pixels = new int[r.width() * r.height()];
        bitmap.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
        long red = 0, green = 0, blue = 0;
        for (int c : pixels) {
            red += Color.red(c);
            green += Color.green(c);
            blue += Color.blue(c);
        }
        return Color.rgb((int) (red / pixels.length), (int) (green / pixels.length), (int) (blue / pixels.length));
    }

    /**
     * Fills dst (the size of rect) with src's pixels under rect and paints the region of path
     * (image coordinates, left unchanged) over them in paint's colour with a blurred edge, so the
     * colour fades into the surrounding pixels.
     */
    public static void featherBitmap(Canvas canvas, Path path, Rect rect, Bitmap src, Bitmap dst, Paint paint) {
        canvas.setBitmap(dst);
        canvas.drawBitmap(src, rect, new Rect(0, 0, dst.getWidth(), dst.getHeight()), null);
        Path local = new Path(path);
        local.offset(-rect.left, -rect.top);
        Paint featherPaint = new Paint(paint);
        featherPaint.setAntiAlias(true);
        featherPaint.setMaskFilter(new BlurMaskFilter(featherRadius(dst), BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(local, featherPaint);
    }

    /**
     * Returns a new bitmap holding the feathered eye bag (see featherBitmap) only inside path
     * (local to it), its opacity growing 10 per progress step, for the caller to draw over the
     * image at the bag's bounds; null without a usable eye bag.
     */
    public static Bitmap removeDarkCircles(Canvas canvas, Bitmap eyeBag, Path path, Paint paintPath, Paint rectPaint, int progress) {
        if (eyeBag == null || eyeBag.isRecycled() || path == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(eyeBag.getWidth(), eyeBag.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(result);
        // the mask: the bag's region with a soft edge
        Paint maskPaint = new Paint(paintPath);
        maskPaint.setAntiAlias(true);
        maskPaint.setMaskFilter(new BlurMaskFilter(featherRadius(eyeBag), BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(path, maskPaint);
        // rectPaint is SRC_IN: the eye bag is kept where the mask is
        Paint bagPaint = new Paint(rectPaint);
        bagPaint.setAlpha(Math.min(255, progress * 10));
        canvas.drawBitmap(eyeBag, 0, 0, bagPaint);
        return result;
    }

    private static float featherRadius(Bitmap b) {
        return Math.max(1, Math.min(b.getWidth(), b.getHeight()) / 8);
    }

    /**
     * Tints the lens mask in place: every pixel takes the colour, its alpha (the mask's shape) is
     * multiplied by the colour's alpha. The result depends on the mask's alpha only, so the same
     * array can be tinted again with another colour.
     */
    public static void eyeColorBlendMultiply(int[] maskPix, int color) {
        int colorAlpha = Color.alpha(color);
        int rgb = color & 0xFFFFFF;
        for (int i = 0; i < maskPix.length; i++) {
            int a = (maskPix[i] >>> 24) * colorAlpha / 255;
            maskPix[i] = (a << 24) | rgb;
        }
    }

    /**
     * Blends the foundation layer dst (w x h) with the original pixels src, into dst. Mode 1
     * multiplies (tints and deepens); mode 2 whitens: the skin is lightened by how far the layer is
     * from white. White parts of the layer leave the skin as it is in both modes.
     */
    public static void colorBlendBase(int[] src, int[] dst, int w, int h, int mode) {
        for (int i = 0; i < w * h; i++) {
            int s = src[i], d = dst[i];
            int[] sc = {Color.red(s), Color.green(s), Color.blue(s)};
            int[] dc = {Color.red(d), Color.green(d), Color.blue(d)};
            for (int k = 0; k < 3; k++) {
                if (mode == 2) {
                    dc[k] = sc[k] + (255 - sc[k]) * (255 - dc[k]) / 255;
                } else {
                    dc[k] = sc[k] * dc[k] / 255;
                }
            }
            dst[i] = Color.argb(Color.alpha(d), dc[0], dc[1], dc[2]);
        }
    }

    /**
     * Soft light of the layer dst over the base src, into dst (a layer grey of 128 leaves the
     * base as it is, lighter layers lighten and darker ones darken).
     */
    public static void colorBlendSoftLight(int[] src, int[] dst) {
        int n = Math.min(src.length, dst.length);
        for (int i = 0; i < n; i++) {
            int s = src[i], d = dst[i];
            dst[i] = Color.argb(Color.alpha(d), softLight(Color.red(s), Color.red(d)),
                    softLight(Color.green(s), Color.green(d)), softLight(Color.blue(s), Color.blue(d)));
        }
    }

    private static int softLight(int base, int blend) {
        return ((255 - 2 * blend) * base * base / 255 + 2 * blend * base) / 255;
    }

    /**
     * Multiplies the original pixels src into the painted layer dst, into dst.
     */
    public static void colorBlendMultiply(int[] src, int[] dst) {
        int n = Math.min(src.length, dst.length);
        for (int i = 0; i < n; i++) {
            int s = src[i], d = dst[i];
            dst[i] = Color.argb(Color.alpha(d), Color.red(s) * Color.red(d) / 255,
                    Color.green(s) * Color.green(d) / 255, Color.blue(s) * Color.blue(d) / 255);
        }
    }

    /**
     * Whitened teeth from the original pixels src, into the mask dst (keeping its alpha): bright
     * pixels lose their yellow tint and lighten, dark ones (the inside of the mouth) barely change.
     */
    public static void colorBlendTeeth(int[] src, int[] dst) {
        int n = Math.min(src.length, dst.length);
        for (int i = 0; i < n; i++) {
            int s = src[i];
            int[] c = {Color.red(s), Color.green(s), Color.blue(s)};
            float lum = (299 * c[0] + 587 * c[1] + 114 * c[2]) / 1000f;
            float weight = lum / 255f;
            for (int k = 0; k < 3; k++) {
                float desaturated = lum + (c[k] - lum) * (1 - 0.6f * weight);
                c[k] = Math.min(255, Math.round(desaturated + (255 - desaturated) * 0.5f * weight));
            }
            dst[i] = Color.argb(Color.alpha(dst[i]), c[0], c[1], c[2]);
        }
    }

    /**
     * Brightens the eye: src's pixels under rect, brightened by amount percent, are drawn onto
     * canvas inside path (local to rect; paintPath paints the mask, rectPaint is SRC_IN).
     */
    public static void brightenEyes(Canvas canvas, Canvas tmpCanvas, Bitmap src, Path path, Rect rect, Paint paintPath, Paint rectPaint, Paint paintBtm, int amount) {
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        Bitmap eye = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        tmpCanvas.setBitmap(eye);
        tmpCanvas.drawPath(path, paintPath);
        Paint brightPaint = new Paint(rectPaint);
        float scale = 1 + amount / 100f;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(scale, scale, scale, 1);
        brightPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        tmpCanvas.drawBitmap(src, rect, new Rect(0, 0, rect.width(), rect.height()), brightPaint);
        canvas.drawBitmap(eye, rect.left, rect.top, paintBtm);
        eye.recycle();
    }

    /**
     * A square around the eye's centre for the enlarge warp: half a side is 3/4 of the eye's
     * width, but never reaches past the top of the nose; clipped to the bitmap.
     */
    public static Rect getEyeRectanglePositions(List<Landmark> eyeLandmarks, List<Landmark> noseLandmarks, Bitmap bitmap) {
        Rect rect = computeBounds(drawPath(eyeLandmarks), bitmap);
        float cx = rect.exactCenterX(), cy = rect.exactCenterY();
        float half = Math.min(rect.width() * 0.75f, Math.abs(cx - noseLandmarks.get(0).getPosition().x));
        Rect square = new Rect((int) (cx - half), (int) (cy - half), (int) Math.ceil(cx + half), (int) Math.ceil(cy + half));
        if (!square.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            square.setEmpty();
        }
        return square;
    }

    /**
     * Auto beauty: draws the smoothed face dst at the face rect, then adds the detail layer back
     * through paint (ADD) the less the higher progress is (all of it at 0, none at 25).
     */
    public static void smoothenFace(Canvas canvas, Bitmap dst, Bitmap detail, Rect face, int progress, Paint paint) {
        if (dst == null || dst.isRecycled()) {
            return;
        }
        canvas.drawBitmap(dst, face.left, face.top, null);
        if (detail == null || detail.isRecycled()) {
            return;
        }
        paint.setAlpha(255 - Math.min(255, progress * 10));
        canvas.drawBitmap(detail, face.left, face.top, paint);
    }

    /**
     * Automatic acne removal: the face of src is drawn onto canvas with every spot healed whose
     * level in the detail map (the map's brightest channel; 0 is clear skin) is above
     * 255 - progress * 10, so progress 0 heals nothing and higher progress heals fainter spots.
     * A spot, with 2 pixels around it, is filled from the skin around it.
     */
    public static void autoAcneRemove(Canvas canvas, Bitmap src, Bitmap detail, Rect face, int progress, Paint paint) {
        if (detail == null || detail.isRecycled()) {
            return;
        }
        int w = Math.min(face.width(), detail.getWidth());
        int h = Math.min(face.height(), detail.getHeight());
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, face.left, face.top, w, h);
        int[] map = new int[w * h];
        detail.getPixels(map, 0, w, 0, 0, w, h);

        int threshold = 255 - progress * 10;
        int spread = 2;
        boolean[] hole = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = map[y * w + x];
                if (Math.max(Color.red(m), Math.max(Color.green(m), Color.blue(m))) > threshold) {
                    for (int yy = Math.max(0, y - spread); yy <= Math.min(h - 1, y + spread); yy++) {
                        for (int xx = Math.max(0, x - spread); xx <= Math.min(w - 1, x + spread); xx++) {
                            hole[yy * w + xx] = true;
                        }
                    }
                }
            }
        }
        fillHoles(pixels, hole, w, h);

        Bitmap healed = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(healed, face.left, face.top, paint);
        healed.recycle();
    }

    /**
     * Fills the hole pixels from the outside in: each ring takes the mean of its already known
     * 8-neighbours.
     */
    private static void fillHoles(int[] pixels, boolean[] hole, int w, int h) {
        int[] ring = new int[w * h];
        int[] next = new int[w * h];
        boolean[] queued = new boolean[w * h];
        int ringSize = 0;
        for (int i = 0; i < w * h; i++) {
            if (hole[i] && hasKnownNeighbour(hole, i, w, h)) {
                ring[ringSize++] = i;
                queued[i] = true;
            }
        }
        int[] values = new int[w * h];
        while (ringSize > 0) {
            for (int k = 0; k < ringSize; k++) {
                int i = ring[k], x = i % w, y = i / w;
                int n = 0, r = 0, g = 0, b = 0;
                for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                    for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                        int j = yy * w + xx;
                        if (!hole[j]) {
                            r += Color.red(pixels[j]);
                            g += Color.green(pixels[j]);
                            b += Color.blue(pixels[j]);
                            n++;
                        }
                    }
                }
                values[k] = Color.argb(Color.alpha(pixels[i]), r / n, g / n, b / n);
            }
            for (int k = 0; k < ringSize; k++) {
                pixels[ring[k]] = values[k];
                hole[ring[k]] = false;
            }
            int nextSize = 0;
            for (int k = 0; k < ringSize; k++) {
                int i = ring[k], x = i % w, y = i / w;
                for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                    for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                        int j = yy * w + xx;
                        if (hole[j] && !queued[j]) {
                            queued[j] = true;
                            next[nextSize++] = j;
                        }
                    }
                }
            }
            int[] t = ring;
            ring = next;
            next = t;
            ringSize = nextSize;
        }
    }

    private static boolean hasKnownNeighbour(boolean[] hole, int i, int w, int h) {
        int x = i % w, y = i / w;
        for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
            for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                if (!hole[yy * w + xx]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the skin-region map of the face crop into heal (the crop's size): white where the
     * face pixels srcPixels, smoothed so that small spots count as the skin around them, have a
     * skin colour (YCbCr: Cb 77..127, Cr 133..173), black elsewhere and over both eyes (landmarks
     * in image coordinates, face being the crop's place in the image). srcPixels is used as
     * scratch.
     */
    public static void getSkinRegionMap(Bitmap heal, int[] srcPixels, Rect face, List<Landmark> leftEyeLandmarks, List<Landmark> rightEyeLandmarks) {
        int w = heal.getWidth(), h = heal.getHeight();
        boxBlur(srcPixels, w, h, Math.max(1, Math.min(w, h) / 40));
        int[] map = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int c = srcPixels[i];
            float r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
            float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
            map[i] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173 ? Color.WHITE : Color.BLACK;
        }
        heal.setPixels(map, 0, w, 0, 0, w, h);

        Canvas canvas = new Canvas(heal);
        Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eyePaint.setColor(Color.BLACK);
        eyePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        for (List<Landmark> eye : new List[]{leftEyeLandmarks, rightEyeLandmarks}) {
            if (eye == null || eye.size() == 0) {
                continue;
            }
            Path eyePath = drawPath(eye);
            eyePath.offset(-face.left, -face.top);
            RectF bounds = new RectF();
            eyePath.computeBounds(bounds, true);
            // the stroke covers the lids and lashes around the eye's outline
            eyePaint.setStrokeWidth(Math.max(2, bounds.height()));
            canvas.drawPath(eyePath, eyePaint);
        }
    }

    /**
     * Box blur of radius r, in place, one pass along rows and one along columns.
     */
    private static void boxBlur(int[] pixels, int w, int h, int r) {
        int[] tmp = new int[w * h];
        blurLines(pixels, tmp, w, h, 1, w, r);
        blurLines(tmp, pixels, h, w, w, 1, r);
    }

    // blurs `lines` lines of `length` pixels; step is the distance of neighbours on a line,
    // lineStep the distance of the starts of two lines
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int r) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - r), to = Math.min(length - 1, i + r);
                int red = 0, green = 0, blue = 0;
                for (int j = from; j <= to; j++) {
                    int c = in[start + j * step];
                    red += Color.red(c);
                    green += Color.green(c);
                    blue += Color.blue(c);
                }
                int n = to - from + 1;
                out[start + i * step] = Color.argb(Color.alpha(in[start + i * step]), red / n, green / n, blue / n);
            }
        }
    }
}
