package com.elvalia.facearlib.gl;

import com.beltelor.gl.Mesh;

/**
 * A textured quad (4 vertices, 2 triangles) for one animation frame. Mesh.draw turns the plane by
 * 90 degrees, so the image's height runs along the local x axis and its width along local y. The
 * vertices are rebuilt from the base size, the image aspect (setVerticesWHScale) and the tracking
 * scale (setUlsTrackScale), because Mesh.draw applies only translation and rotation.
 */
public class SimplePlane extends Mesh {
    private final float baseWidth;
    private final float baseHeight;

    public SimplePlane(float width, float height) {
        baseWidth = width;
        baseHeight = height;
        // Texture coordinates come before the indices, which size the colour buffers from them.
        setTextureCoordinates(new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f});
        setIndices(new short[]{0, 1, 2, 0, 2, 3});
        rebuildVertices();
    }

    /**
     * Keeps the image's aspect ratio: the longer side of w x h gets the full base size.
     */
    public void setVerticesWHScale(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        float max = Math.max(w, h);
        mOrgScaleParam_W = w / max;
        mOrgScaleParam_H = h / max;
        rebuildVertices();
    }

    public void setUlsTrackScale(float scale) {
        mTrackScale = scale;
        rebuildVertices();
    }

    private void rebuildVertices() {
        // Half extents: local x carries the image height, local y the image width.
        float hx = baseHeight * mOrgScaleParam_H * mTrackScale / 2.0f;
        float hy = baseWidth * mOrgScaleParam_W * mTrackScale / 2.0f;
        setVertices(new float[]{
                -hx, -hy, 0.0f,
                hx, -hy, 0.0f,
                hx, hy, 0.0f,
                -hx, hy, 0.0f});
    }

}
