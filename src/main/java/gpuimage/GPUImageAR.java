/*
 * Holds only an enum with two scale-type constants, CENTER_INSIDE and CENTER_CROP.
 */
package gpuimage;

public class GPUImageAR {

    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP
    }

}
