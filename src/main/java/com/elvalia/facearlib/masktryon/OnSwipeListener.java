/*
 * Callbacks that TrackerFragment forwards from gestures on its camera surface.
 */
package com.elvalia.facearlib.masktryon;

public interface OnSwipeListener {
    void onSwipeLeft();

    void onSwipeRight();

    void onClick();
}
