package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Scroll listener of the contact and history lists. Rows skip their photos while the list flings
 * (getScrollState); when the fling ends the rows are rebound so the photos load.
 */
public class ScrollManager implements AbsListView.OnScrollListener {
    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ScrollManager(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        boolean wasFling = scrollState == SCROLL_STATE_FLING;
        scrollState = state;
        if (wasFling && state != SCROLL_STATE_FLING && adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
