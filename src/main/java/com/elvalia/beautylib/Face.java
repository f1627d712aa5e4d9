/*
 * Turns a flat array of alternating x and y floats into an ordered list of Landmark objects, each
 * keeping its index as its id, and records their bounding box as faceRect. The getters then hand
 * out fixed index ranges or chosen indices of that list for the eyes, nose, mouth and cheek
 * contours.
 */
package com.elvalia.beautylib;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of face landmarks.
 */
public class Face {
    public List<Landmark> landmarks;         // landmarks
    private Rect faceRect = new Rect();      // face rect

    public Face(float[] _landmarks) {

        float minX = Float.MAX_VALUE, maxX = Float.MIN_VALUE, minY = Float.MAX_VALUE, maxY = Float.MIN_VALUE;
        landmarks = new ArrayList<>();
        // the loop stops at the first index that is neither below 66 nor above 85
        for (int i = 0; (i < 66 || i > 85) && i < 99; ++i) {
            // Because i starts at 0, the loop runs only for i = 0 to 65. So 66 landmarks are
            // stored, and _landmarks must hold at least 132 floats, with point i read from entries
            // 2i and 2i + 1.
            PointF p = new PointF();
            p.set(_landmarks[i * 2], _landmarks[i * 2 + 1]);
            landmarks.add(new Landmark(p, i));
            if (p.x < minX) {
                minX = p.x;
            }
            if (p.y < minY) {
                minY = p.y;
            }
            if (p.x > maxX) {
                maxX = p.x;
            }
            if (p.y > maxY) {
                maxY = p.y;
            }
        }
        // The casts truncate, so a minX of 10.7 and a maxX of 120.9 give a left of 10 and a right
        // of 120.
        faceRect.left = (int) minX;
        faceRect.top = (int) minY;
        faceRect.right = (int) maxX;
        faceRect.bottom = (int) maxY;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }

    public List<Landmark> getLeftEyeLandmarks()
    {
        // subList returns a view backed by landmarks, so edits made through it change this face;
        // indices 36 to 41 give six points.
        return landmarks.subList(36,42);
    }

    public List<Landmark> getRightEyeLandmarks()
    {
        return landmarks.subList(42,48);
    }

    public List<Landmark> getNoseLandmarks() {
        return landmarks.subList(27,36);
    }

    /**
     * The list is new, but its six Landmark objects, in this fixed order, are shared with
     * landmarks.
     */
    public List<Landmark> getLeftSlimLandmarks()
    {
        List<Landmark> left = new ArrayList<>();
        left.add(landmarks.get(4));
        left.add(landmarks.get(2));
        left.add(landmarks.get(1));
        left.add(landmarks.get(41));
        left.add(landmarks.get(31));
        left.add(landmarks.get(48));
        return left;
    }

    public List<Landmark> getRightSlimLandmarks()
    {
        List<Landmark> right = new ArrayList<>();
        right.add(landmarks.get(12));
        right.add(landmarks.get(14));
        right.add(landmarks.get(15));
        right.add(landmarks.get(46));
        right.add(landmarks.get(35));
        right.add(landmarks.get(54));
        return right;
    }

    public List<Landmark> getOuterMouthLandmarks()
    {
        return landmarks.subList(48,60);
    }

    public List<Landmark> getInnerMouthLandmarks()
    {
        return landmarks.subList(60,66);
    }

    /**
     * Returns the stored Rect itself, so a caller that edits it also changes this face's rect.
     */
    public Rect getFaceRect() {
        return faceRect;
    }

    /**
     * Replaces the rect without looking at the landmarks, so afterwards it may not match their
     * bounds.
     */
    public void setFaceRect(Rect _rect) {
        faceRect = _rect;
    }
}
