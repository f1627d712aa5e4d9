/*
 * Adapter that shows each int of colorList as the fill of a ColorCircle and keeps one selected
 * position highlighted. Every item shares this adapter as its click handler: onClick clears the
 * old circle, stores the new index, notifies selectedIndexChangedListener, highlights the clicked
 * circle and then notifies listener. onAttachedToRecyclerView must run before any click or
 * setSelectedView call, and a SelectedIndexChangedListener must be set before any click or
 * setSelectedIndex call, or those calls throw NullPointerException. Item layouts are cast to
 * RelativeLayout with the ColorCircle as their first child.
 */
package com.elvalia.beautylib;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Recycler view adapter for the color picker.
 */
@SuppressLint("InflateParams")
public class MyRecyclerView extends RecyclerView.Adapter<MyRecyclerView.ViewHolder> implements View.OnClickListener
{
    public int[] colorList;
    RecyclerAdapterIndexChangedListener listener;
    SelectedIndexChangedListener selectedIndexChangedListener;
    RecyclerView recyclerView;
    View selectedListItem;
    /**
     * Defaults to 0, so the first item is drawn highlighted before any selection is made.
     */
    private int selectedIndex;
    private final static String TAG = "Adapter";
    int proIndex = 100;
    boolean showAds = false;

    public MyRecyclerView(int[] _colorList, RecyclerAdapterIndexChangedListener _listener, int _proIndex, boolean _showAds)
    {
        colorList = _colorList;
        listener = _listener;
        proIndex = _proIndex;
        showAds = _showAds;
    }

    public void setSelectedIndexChangedListener(SelectedIndexChangedListener l)
    {
        selectedIndexChangedListener = l;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Only stores the index and notifies the listener; circles already on screen keep their
     * highlight until they are rebound.
     */
    public void setSelectedIndex(int _index)
    {
        selectedIndex = _index;
        selectedIndexChangedListener.selectedIndexChanged(selectedIndex);
    }

    /**
     * Only swaps the array that getItemCount and onBindViewHolder read.
     */
    public void setData(int[] _colorList)
    {
        colorList = _colorList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ColorCircle imageView;
        private final static String TAG = "ViewHolder";
        RecyclerAdapterIndexChangedListener viewHolderListener;

        public void setRecyclerAdapterIndexChangedListener(RecyclerAdapterIndexChangedListener l)
        {
            viewHolderListener = l;
        }

        public void setItem(int hexColor)
        {
            imageView.paint.setColor(hexColor);
            imageView.invalidate();
        }

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            imageView = (ColorCircle) itemLayoutView.findViewById(R.id.color_picker);
            if (imageView.paint == null) {
                imageView.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        // Inflating with a null root leaves the item root's layout_ attributes unresolved against
        // the parent; the class-level SuppressLint covers this call.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.beauty_viewitem, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        viewHolder.setRecyclerAdapterIndexChangedListener(listener);
        itemLayoutView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        viewHolder.setItem(colorList[position]);
        // Both branches set isSelected because holders are reused for other positions; without the
        // reset, a recycled view would keep an old highlight.
        if (selectedIndex == position) {
            viewHolder.imageView.isSelected = true;
            viewHolder.imageView.invalidate();
        } else {
            viewHolder.imageView.isSelected = false;
            viewHolder.imageView.invalidate();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView _recyclerView)
    {
        recyclerView = _recyclerView;
    }

    @Override
    public int getItemCount()
    {
        return colorList.length;
    }

    @Override
    public void onClick(View v)
    {
        int position = recyclerView.getChildPosition(v);
        // The holder is null when the old position is not laid out. Then only the index changes
        // below, and onBindViewHolder draws that item unhighlighted when it is bound again.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForPosition(selectedIndex);
        if (viewHolder != null) {
            RelativeLayout view = (RelativeLayout) viewHolder.itemView;
            if (view != null) {
                ((ColorCircle) view.getChildAt(0)).isSelected = false;
                view.getChildAt(0).invalidate();
            }
        }
        if (selectedListItem != null) {
            Log.d(TAG, "selectedListItem " + position);
        }
        Log.d(TAG, "selectedListItem " + position);
        // The index is stored before either listener is notified, so both can read the new value
        // through getSelectedIndex.
        selectedIndex = position;
        selectedIndexChangedListener.selectedIndexChanged(selectedIndex);
        RelativeLayout itemLayout = (RelativeLayout) v;
        ((ColorCircle) itemLayout.getChildAt(0)).isSelected = true;
        itemLayout.getChildAt(0).invalidate();
        selectedListItem = v;
        Log.d(TAG, "onClick " + position);
        listener.onIndexChanged(position);
    }

    public void setSelectedView(int _selectedIndex) {
        if (selectedListItem != null) {
            ((ColorCircle) ((RelativeLayout)selectedListItem).getChildAt(0)).isSelected = false;
            ((RelativeLayout)selectedListItem).getChildAt(0).invalidate();
        }
        // The view is looked up by adapter position; it is null while that item is off screen.
        selectedListItem = recyclerView.getLayoutManager().findViewByPosition(_selectedIndex);
        if (selectedListItem != null) {
            ((ColorCircle) ((RelativeLayout)selectedListItem).getChildAt(0)).isSelected = true;
            ((RelativeLayout)selectedListItem).getChildAt(0).invalidate();
        }
        // Runs even when the view was off screen, so the index still moves and onBindViewHolder
        // highlights the item once it is bound.
        setSelectedIndex(_selectedIndex);
    }


    public interface RecyclerAdapterIndexChangedListener
    {
        public void onIndexChanged(int index);
    }

    public interface SelectedIndexChangedListener
    {
        public void selectedIndexChanged(int index);
    }
}
