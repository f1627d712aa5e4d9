// Stand-in for the face-tracker SDK's tracking modes (vendor native SDK, not served by any registry).
package com.beltelor.multifacetrackerlib;

public enum UlsTrackerMode {
    TRACK_FACE_AND_POSE,
    TRACK_COMBINED
}
