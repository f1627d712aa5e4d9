package gpuimage;

/**
 * The app's filter base type. The GPUImage library (jp.co.cyberagent.android:gpuimage) does the
 * work: program set-up on first use (ifNeedInit), output size, runOnDraw tasks, onDraw.
 */
public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {

    public GPUImageFilter() {
        super();
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
