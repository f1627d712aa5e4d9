package com.elvalia.facearlib.renderer;

import com.elvalia.facearlib.gl.SimplePlane;

/**
 * One animation layer: a textured plane anchored either to a face landmark (pointIndex) or to a
 * fixed point of the 1280x720 frame (animateAtXcoord/Ycoord when useCoordinate is set).
 */
public class AnimationObject {
    public boolean alive = false;
    public float imgScale;
    public String animObjPath = null;
    public long animTempMat;
    public int animWidth;
    public int animHeight;
    public SimplePlane animPlane;
    public boolean isRotationNeeded;
    public int pointIndex;
    public boolean useCoordinate;
    public int animateAtXcoord;
    public int animateAtYcoord;
}
