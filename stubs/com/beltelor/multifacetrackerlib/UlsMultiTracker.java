// Stand-in for the vendor's native multi-face tracker SDK (key-activated, not served by any registry).
// Its licence check stays in force: activate(key) always refuses, and a tracker that is not
// activated tracks nothing (findFacesAndAdd false, update 0, every getter empty).
package com.beltelor.multifacetrackerlib;

import android.content.Context;

public class UlsMultiTracker {

    public enum UlsTrackerInterfaceType { NV21_BYTEARRAY }

    public enum ImageDataType { ARGB, NV21 }

    private final int maxTrackers;
    private boolean activated;
    private float initThreshold, trackThreshold;
    private UlsTrackerMode mode = UlsTrackerMode.TRACK_COMBINED;
    private boolean sticky, highPrecision;

    public UlsMultiTracker(Context context, int maxTrackers, UlsTrackerInterfaceType type) {
        this.maxTrackers = maxTrackers;
    }

    /** The SDK's licence check: no key is accepted by the stand-in. */
    public boolean activate(String key) {
        activated = false;
        return activated;
    }

    public boolean initialise() {
        return activated;
    }

    public void setTrackerConfidenceThreshold(float init, float track) {
        initThreshold = init;
        trackThreshold = track;
    }

    public void setTrackMode(UlsTrackerMode m) { mode = m; }

    public void setSticky(boolean b) { sticky = b; }

    public void setHighPrecision(boolean b) { highPrecision = b; }

    public boolean findFacesAndAdd(byte[] img, int w, int h, int rotation, ImageDataType type) {
        return false;
    }

    public int update(byte[] img, int w, int h, ImageDataType type) {
        return 0;
    }

    public void resetTracker(int k) { }

    public float[] getShape(int k) { return null; }

    public float[] getConfidence(int k) { return null; }

    public float[] getTranslationInImage(int k) { return null; }

    public float[] getRotationAngles(int k) { return null; }

    public float getScaleInImage(int k) { return 0f; }

    public float getPoseQuality(int k) { return 0f; }

    public float[] getGaze(int k) { return null; }

    public float[] getPupils(int k) { return null; }
}
