package com.elvalia.ads;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are views already in the activity's layout (children of the pager),
 * found by their ids, in page order.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final int[] viewIds;

    public CustomPagerAdapter(Activity activity, int[] viewIds) {
        this.activity = activity;
        this.viewIds = viewIds;
    }

    @Override
    public int getCount() {
        return viewIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return activity.findViewById(viewIds[position]);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // the page stays in the layout
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
