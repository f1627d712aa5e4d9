/*
 * Stand-in for GravitySnapHelper (the support-library version is served by no reachable
 * registry): a LinearSnapHelper that snaps the first visible item to the start of a horizontal
 * list and reports the snapped position to its SnapListener.
 */
package com.github.rubensousa.gravitysnaphelper;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GravitySnapHelper extends LinearSnapHelper {

    public interface SnapListener {
        void onSnap(int position);
    }

    private final boolean snapLastItem;
    private final SnapListener listener;

    /**
     * The gravity argument is ignored in this stub: items always snap to the left edge of a
     * horizontal list, whereas the library also honours END, TOP and BOTTOM.
     */
    public GravitySnapHelper(int gravity, boolean snapLastItem, SnapListener listener) {
        this.snapLastItem = snapLastItem;
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && listener != null) {
                        View snapView = findSnapView(rv.getLayoutManager());
                        if (snapView != null) {
                            listener.onSnap(rv.getChildAdapterPosition(snapView));
                        }
                    }
                }
            });
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Only a horizontal distance is given, so vertical lists never snap here.
        return new int[]{targetView.getLeft() - layoutManager.getPaddingLeft(), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int first = manager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return null;
        }
        if (!snapLastItem && manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
            return null;
        }
        View child = manager.findViewByPosition(first);
        if (child.getRight() < child.getWidth() / 2 && first + 1 < manager.getItemCount()) {
            return manager.findViewByPosition(first + 1);
        }
        return child;
    }
}
