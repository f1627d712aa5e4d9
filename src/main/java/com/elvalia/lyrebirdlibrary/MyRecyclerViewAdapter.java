/*
 * Shows one square thumbnail per drawable id in thumbList and tracks one selected position, drawn
 * with a different background colour. A click reads the position from the attached RecyclerView
 * and tells the optional selection listener. It then rebinds the old and new items so only the new
 * one is highlighted, and finally tells the index listener passed to the constructor.
 */
package com.elvalia.lyrebirdlibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Recycler view adapter for the filter thumbnail strip (the thumbnail sibling of
 * com.elvalia.beautylib.MyRecyclerView). The selected item gets the pressed colour as its
 * background, the others the normal one.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {
    int[] thumbList;
    RecyclerAdapterIndexChangedListener listener;
    SelectedIndexChangedListener selectedIndexChangedListener;
    RecyclerView recyclerView;
    /**
     * Colour resource ids, not colour values: onBindViewHolder resolves them through
     * Resources.getColor.
     */
    int colorDefault, colorSelected;
    /**
     * Starts at 0, so the first thumbnail shows as selected until a click.
     */
    int selectedIndex;
    int proIndex = 100;
    boolean showAds = false;

    public MyRecyclerViewAdapter(int[] _thumbList, RecyclerAdapterIndexChangedListener _listener, int _colorDefault,
                                 int _colorSelected, int _proIndex, boolean _showAds) {
        thumbList = _thumbList;
        listener = _listener;
        colorDefault = _colorDefault;
        colorSelected = _colorSelected;
        proIndex = _proIndex;
        showAds = _showAds;
    }

    public void setSelectedIndexChangedListener(SelectedIndexChangedListener l) {
        selectedIndexChangedListener = l;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(ImageView v) {
            super(v);
            imageView = v;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        ImageView imageView = new ImageView(parent.getContext());
        // A 56 dp square in pixels, e.g. 112 px at density 2, with a tenth of it (11 px) as
        // padding on each side so the background colour shows as a frame.
        int size = (int) (56 * parent.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setPadding(size / 10, size / 10, size / 10, size / 10);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(this);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.imageView.setImageResource(thumbList[position]);
        // Every bind sets the background, so a recycled view never keeps the highlight of the item
        // it showed before.
        viewHolder.imageView.setBackgroundColor(viewHolder.imageView.getResources().getColor(position == selectedIndex ? colorSelected : colorDefault));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView _recyclerView) {
        // Kept for onClick, which needs it to turn the clicked view into an adapter position.
        recyclerView = _recyclerView;
    }

    @Override
    public int getItemCount() {
        return thumbList.length;
    }

    /**
     * The selection listener hears of the new index before the index-changed listener, so the
     * chosen index is stored before the filter is redrawn.
     */
    @Override
    public void onClick(View v) {
        int old = selectedIndex;
        selectedIndex = recyclerView.getChildAdapterPosition(v);
        if (selectedIndexChangedListener != null) {
            selectedIndexChangedListener.selectedIndexChanged(selectedIndex);
        }
        // Both positions are rebound so the old one loses the highlight and the new one gains it;
        // when the same item is clicked again, both calls refer to it.
        notifyItemChanged(old);
        notifyItemChanged(selectedIndex);
        listener.onIndexChanged(selectedIndex);
    }

    public interface RecyclerAdapterIndexChangedListener {
        void onIndexChanged(int index);
    }

    public interface SelectedIndexChangedListener {
        void selectedIndexChanged(int index);
    }
}
