package com.elvalia.facearlib.objLoader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the v, vt, vn and f lines of a Wavefront .obj file. Faces with more than three corners
 * are split into a fan of triangles; other lines are skipped.
 */
public class OBJParser {
    private final Context context;

    public OBJParser(Context context) {
        this.context = context;
    }

    public TDModelPart parseOBJ(InputStream inputStream) throws IOException {
        List<float[]> v = new ArrayList<>(), vt = new ArrayList<>(), vn = new ArrayList<>();
        List<Float> outV = new ArrayList<>(), outT = new ArrayList<>(), outN = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] p = line.trim().split("\\s+");
                if (p[0].equals("v")) {
                    v.add(new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])});
                } else if (p[0].equals("vt")) {
                    vt.add(new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2])});
                } else if (p[0].equals("vn")) {
                    vn.add(new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])});
                } else if (p[0].equals("f")) {
                    for (int i = 2; i + 1 < p.length; i++) {
                        addCorner(p[1], v, vt, vn, outV, outT, outN);
                        addCorner(p[i], v, vt, vn, outV, outT, outN);
                        addCorner(p[i + 1], v, vt, vn, outV, outT, outN);
                    }
                }
            }
        }
        return new TDModelPart(toArray(outV), toArray(outT), toArray(outN));
    }

    /** A corner is "v", "v/vt", "v//vn" or "v/vt/vn", with 1-based indices. */
    private static void addCorner(String corner, List<float[]> v, List<float[]> vt, List<float[]> vn,
                                  List<Float> outV, List<Float> outT, List<Float> outN) {
        String[] idx = corner.split("/");
        for (float f : v.get(Integer.parseInt(idx[0]) - 1)) outV.add(f);
        if (idx.length > 1 && !idx[1].isEmpty()) for (float f : vt.get(Integer.parseInt(idx[1]) - 1)) outT.add(f);
        if (idx.length > 2 && !idx[2].isEmpty()) for (float f : vn.get(Integer.parseInt(idx[2]) - 1)) outN.add(f);
    }

    private static float[] toArray(List<Float> list) {
        float[] a = new float[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }
}
