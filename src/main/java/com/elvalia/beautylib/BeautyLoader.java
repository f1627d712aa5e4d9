package com.elvalia.beautylib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

/**
 * Prepares what the editor needs on the device: the app folder under external storage that the
 * editor's tasks and its save write into.
 */
public class BeautyLoader {

    public BeautyLoader(Activity activity) {
        File directory = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.directory));
        directory.mkdirs();
    }
}
