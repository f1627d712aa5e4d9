/*
 * Callbacks reporting whether a takePic request succeeded or failed.
 */
package com.elvalia.facearlib.masktryon;

public interface OnTakePicListener {
    void onTakePicSuccess();

    void onTakePicFail();
}
