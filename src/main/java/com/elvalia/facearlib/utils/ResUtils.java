package com.elvalia.facearlib.utils;

import android.content.Context;

/**
 * Looks resources up by name, so files such as the raw shaders can be named in code.
 */
public class ResUtils {

    public enum ResType {
        raw, drawable, string, layout, id
    }

    /**
     * Returns the id of the resource name of the given type in the app's package, or 0 when there
     * is none.
     */
    public static int getResourceId(Context context, ResType type, String name) {
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }
}
