/*
 * Decodes an image file into a mutable bitmap whose longest side is at most maxSize. It first does
 * a cheap subsampled decode at a power-of-two step, then scales exactly.
 */
package com.elvalia.imagesavelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtility {

    /**
     * Decodes the image at path, scaled down so that no side exceeds maxSize; null when it can't
     * be read.
     */
    public static Bitmap decodeBitmapFromFile(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Example with 4000x3000 and maxSize 1024: 4000/2 = 2000 is at least 1024, so sample
        // becomes 2; 4000/4 = 1000 stops the loop, so about 2000x1500 is decoded.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest > maxSize) {
            // The exact scale then gives 1024/2000 = 0.512, so the result is 1024x768; each side
            // stays at least 1.
            float scale = (float) maxSize / largest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // The original is recycled only when a new bitmap came back, so the bitmap that is
            // returned is never recycled here.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }
}
