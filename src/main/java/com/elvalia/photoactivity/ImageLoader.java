package com.elvalia.photoactivity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the photo the user picked: selectedImagePath is the file the editor opens.
 */
public class ImageLoader {

    public String selectedImagePath;

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Copies the picked photo at uri into file and keeps that path; false when it can't be read.
     */
    public boolean loadImage(Uri uri, File file) {
        return copy(uri, file) && setImagePath(file.getPath());
    }

    /**
     * Keeps path when it holds an image; false when it can't be read.
     */
    public boolean setImagePath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        selectedImagePath = path;
        return true;
    }

    boolean copy(Uri uri, File file) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
