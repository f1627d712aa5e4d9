package com.elvalia.collagelib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * The largest image side to load on this device: the screen's longer side, at least minSize,
     * but no more than lets imageCount ARGB_8888 images of that side fill a quarter of the heap.
     */
    public static int maxSizeForDimension(Context context, int imageCount, float minSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenSize = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), minSize);
        double memorySize = Math.sqrt(Runtime.getRuntime().maxMemory() / 4.0 / 4.0 / imageCount);
        return (int) Math.min(screenSize, memorySize);
    }

    public static void logFreeMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        Log.d(TAG, "memory used " + usedMb + " MB of " + runtime.maxMemory() / (1024 * 1024) + " MB");
    }

    /**
     * Whether the app was installed from Amazon's store (its installer package).
     */
    public static boolean getAmazonMarket(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.startsWith("com.amazon");
    }
}
