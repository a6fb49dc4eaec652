package com.rallelia.cumtaalerts.utils;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that takes the full height of its rows instead of scrolling, so it can
 * sit inside the detail screen's scroll view with every area shown.
 */
public class NonScrollExpandableListView extends ExpandableListView {

    public NonScrollExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can hold makes the list measure all of its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
