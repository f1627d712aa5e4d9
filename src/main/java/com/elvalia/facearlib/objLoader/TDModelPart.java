package com.elvalia.facearlib.objLoader;

/**
 * A mesh read from a Wavefront .obj file: one position, texture coordinate and normal per
 * triangle corner, ready to draw as GL_TRIANGLES.
 */
public class TDModelPart {
    public final float[] vertices;
    public final float[] texCoords;
    public final float[] normals;

    public TDModelPart(float[] vertices, float[] texCoords, float[] normals) {
        this.vertices = vertices;
        this.texCoords = texCoords;
        this.normals = normals;
    }

    /** Number of triangle corners. */
    public int getVertexCount() {
        return vertices.length / 3;
    }
}
