package com.elvalia.lyrebirdlibrary;

import com.elvalia.beauty.R;

/**
 * Shared data of the editor's filter strip.
 */
public class LibUtility {

    /**
     * Thumbnails of the filter strip, one per filter; index 0 is the unfiltered image.
     */
    public static int[] filterResThumb = {R.drawable.filter_thumb_0, R.drawable.filter_thumb_1, R.drawable.filter_thumb_2,
            R.drawable.filter_thumb_3, R.drawable.filter_thumb_4, R.drawable.filter_thumb_5, R.drawable.filter_thumb_6,
            R.drawable.filter_thumb_7, R.drawable.filter_thumb_8, R.drawable.filter_thumb_9, R.drawable.filter_thumb_10,
            R.drawable.filter_thumb_11, R.drawable.filter_thumb_12, R.drawable.filter_thumb_13, R.drawable.filter_thumb_14};
}
