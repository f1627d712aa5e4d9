package com.elvalia.facearlib;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host's part of AssetManager.list as Android plays it: the names directly in the folder, a
 * subfolder once by its name. Robolectric 4.18.1 lists each file of the subfolders by its path
 * instead ("dog/ears1.png"), which the mask copy of FaceCameraActivity can't follow. Registered in
 * robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetDirectories extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        LinkedHashSet<String> children = new LinkedHashSet<>();
        for (String name : names) {
            children.add(name.split("/")[0]);
        }
        return children.toArray(new String[0]);
    }
}
