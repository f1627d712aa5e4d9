package com.elvalia.facearlib.renderer;

/**
 * The 11 animation layers (z 0..10, 10 being the watermark). "New" objects are the ones the UI
 * thread inserts and the tracking thread places; the others are the ones the render thread draws.
 * Every slot holds a dead object from the start, and access is synchronized because the UI,
 * tracking and render threads share the slots.
 */
public class AnimationObjectHolder {
    public static final int SLOT_COUNT = 11;

    private static final AnimationObject[] animationObjects = new AnimationObject[SLOT_COUNT];
    private static final AnimationObject[] newAnimationObjects = new AnimationObject[SLOT_COUNT];

    static {
        for (int i = 0; i < SLOT_COUNT; i++) {
            animationObjects[i] = new AnimationObject();
            newAnimationObjects[i] = new AnimationObject();
        }
    }

    public static synchronized AnimationObject getAnimationObject(int z) {
        return animationObjects[z];
    }

    public static synchronized AnimationObject getNewAnimationObject(int z) {
        return newAnimationObjects[z];
    }

    public static synchronized void setAnimationObjects(int z, AnimationObject ao) {
        animationObjects[z] = ao;
    }

    public static synchronized void setNewAnimationObjects(int z, AnimationObject ao) {
        newAnimationObjects[z] = ao;
    }
}
