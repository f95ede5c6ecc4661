package com.elvalio.itelmobiledialer.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ScrollManager for a RecyclerView: rows skip their photos while the list flings
 * (getScrollState); when the fling ends the rows are rebound so the photos load.
 */
public class ScrollManager2 extends RecyclerView.OnScrollListener {
    private final RecyclerView.Adapter adapter;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    public ScrollManager2(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        boolean wasFling = scrollState == RecyclerView.SCROLL_STATE_SETTLING;
        scrollState = newState;
        if (wasFling && newState != RecyclerView.SCROLL_STATE_SETTLING && adapter != null)
            adapter.notifyDataSetChanged();
    }
}
