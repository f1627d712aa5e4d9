// Stand-in for the Leonids particle library's ScaleModifier (com.plattysoft.leonids), which no
// registry serves: particles grow from initialValue to finalValue between startMilis and endMilis
// of their life.
package com.plattysoft.leonids.modifiers;

public class ScaleModifier {
    private final float initialValue, finalValue;
    private final long startMilis, endMilis;

    public ScaleModifier(float initialValue, float finalValue, long startMilis, long endMilis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMilis = startMilis;
        this.endMilis = endMilis;
    }

    /** The scale of a particle that has lived the given milliseconds. */
    public float scaleAt(long millis) {
        if (millis <= startMilis) return initialValue;
        if (millis >= endMilis) return finalValue;
        return initialValue + (finalValue - initialValue) * (millis - startMilis) / (float) (endMilis - startMilis);
    }
}
