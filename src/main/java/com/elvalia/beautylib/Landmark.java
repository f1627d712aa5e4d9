/*
 * Pairs a PointF with an integer id and offers static helpers that turn a closed outline of
 * landmarks into a denser one. extend fills one edge with evenly spaced points, optionally shifted
 * along y. generateExtendedLandmarks applies it to every edge, including the closing one.
 * generateExtendedLandmarksForDarkPath first derives a new outline from its input and then
 * densifies it. Every generated point gets id 1000.
 */
package com.elvalia.beautylib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for landmark.
 */
public final class Landmark {
    /**
     * Held by reference: the constructor stores the given PointF and setPosition(float, float)
     * writes into it, so every holder of that PointF sees the change.
     */
    private PointF point;
    private int id;

    public Landmark(PointF position, int id)
    {
        this.point = position;
        this.id = id;
    }

    /**
     * For n points the result has n * (extCount + 1) points, because each edge adds its start
     * point plus extCount inner points and the last edge runs back to the first point; for
     * example, 3 points with extCount 2 give 9. An empty list throws at get(-1).
     */
    public static List<Landmark> generateExtendedLandmarks(List<Landmark> landmarks, int extCount, int move, boolean flag) {
        List<Landmark> ext = new ArrayList<>();
        for (int i = 0; i < landmarks.size() - 1; ++i) {
            List<Landmark> l = extend(landmarks.get(i), landmarks.get(i + 1), extCount, move, flag);
            ext.addAll(l);
        }
        List<Landmark> l = extend(landmarks.get(landmarks.size() - 1), landmarks.get(0), extCount, move, flag);
        ext.addAll(l);
        return ext;
    }

    /**
     * Needs at least five points, because subList(3, 5) reads indices 3 and 4; null or empty input
     * returns null.
     */
    public static List<Landmark> generateExtendedLandmarksForDarkPath(List<Landmark> landmarks, int extCount, int move) {
        if (landmarks == null || landmarks.size() == 0) {
            return null;
        }
        List<Landmark> oldLandmarks = new ArrayList<>();
        float dx = landmarks.get(0).getPosition().x - landmarks.get(landmarks.size()/2).getPosition().x;
        float dy = landmarks.get(0).getPosition().y - landmarks.get(landmarks.size()/2).getPosition().y;
        Landmark tmp1= new Landmark(new PointF(landmarks.get(landmarks.size()/2).getPosition().x + (float)(-0.2 * dx), landmarks.get(landmarks.size()/2).getPosition().y + (float)(-0.2 * dy)), 1000);

        oldLandmarks.add(landmarks.get(0));
        oldLandmarks.add(new Landmark(new PointF(landmarks.get(0).getPosition().x + (float)(0.2 * dx), landmarks.get(0).getPosition().y + (float)(-1.2 * dy)), 1000));
        // Pairs i with size - i from the last point down to just past the middle. With 8 landmarks
        // it pairs 7-1, 6-2 and 5-3, so the new outline has 2 + 3 + 1 + 2 = 8 points.
        for (int i = landmarks.size() - 1; i > landmarks.size()/2; --i) {
            dx = landmarks.get(i).getPosition().x - landmarks.get(landmarks.size() - i).getPosition().x;
            dy = landmarks.get(i).getPosition().y - landmarks.get(landmarks.size() - i).getPosition().y;
            PointF p = new PointF(landmarks.get(i).getPosition().x + (float)(1.5 * dx), landmarks.get(i).getPosition().y + 2.0f * dy);
            Landmark tmp = new Landmark(p, 1000);
            oldLandmarks.add(tmp);
        }
        oldLandmarks.add(tmp1);
        oldLandmarks.addAll(landmarks.subList(3,5));
        return generateExtendedLandmarks(oldLandmarks, extCount, move, true);
    }

    /**
     * Returns p1 followed by extCount points placed (i + 1) / (extCount + 1) of the way to p2; p2
     * is left for the next edge. For p1 (0, 0), p2 (30, 60) and extCount 2, the points are (10,
     * 20) and (20, 40).
     */
    private static List<Landmark> extend(Landmark p1, Landmark p2, int extCount, int move, boolean flag) {
        List<Landmark> extList = new ArrayList<>();
        float dx = p1.getPosition().x - p2.getPosition().x;
        float dy = p1.getPosition().y - p2.getPosition().y;

        extList.add(p1);

        for (int i = 0; i < extCount; ++i) {
            PointF p = new PointF();
            p.x = p1.getPosition().x - dx / (extCount + 1) * (i + 1);
            p.y = p1.getPosition().y - dy / (extCount + 1) * (i + 1);

            // The shift is |dy| / 100 * move. With flag true it is always added. With flag false
            // it is subtracted when dx < 0, added when dx > 0 and skipped when dx is 0. In the
            // example above, with move 10 and flag false, the y values drop to 14 and 34.
            if (dx < 0 && !flag) {
                p.y -= (Math.abs(dy) /100.0f) * move;
            } else if (!(dx <= 0 && !flag)) {
                p.y += (Math.abs(dy) /100.0f) * move;
            }

            Landmark extPoint = new Landmark(p, 1000);
            extList.add(extPoint);
        }

        return extList;
    }

    public PointF getPosition() {
        return point;
    }

    public void setPosition(PointF _point)
    {
        point = _point;
    }

    public void setPosition(float _x, float _y)
    {
        point.x = _x;
        point.y = _y;
    }

    public int getId() {
        return id;
    }
}
