/*
 * Offers a flavor-specific hook that does nothing in this build.
 */
package com.elvalia.beauty;

import android.content.Context;

public class FlavorHelper {

    public static void selectFlavor(Context context) {
    }

}
