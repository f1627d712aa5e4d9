package mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * One cell of the mask strip, and at the same time the strip's data item: a square of the given
 * width with the mask's icon and a spinner that shows while the mask's frames are being extracted.
 */
public class EffectAndFilterItemView extends FrameLayout {

    public int resId;
    public String path;
    public boolean isFromOnline;
    public boolean isLoading = true;
    public ProgressBar mItemProgress;
    private ImageView mItemIcon;
    private String label = "";

    public EffectAndFilterItemView(Context context, int width) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, width));
        mItemIcon = new ImageView(context);
        mItemIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mItemIcon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mItemProgress = new ProgressBar(context);
        mItemProgress.setVisibility(GONE);
        addView(mItemProgress, new LayoutParams(width / 2, width / 2, Gravity.CENTER));
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public void setItemIcon(int resId) {
        mItemIcon.setImageResource(resId);
    }

    public void setItemIconBitmap(Bitmap bitmap) {
        mItemIcon.setImageBitmap(bitmap);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EffectAndFilterItemView)) {
            return false;
        }
        EffectAndFilterItemView other = (EffectAndFilterItemView) o;
        return label.equals(other.label) && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }
}
