package com.zallalio.iptv_player_pro.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.zallalio.iptv_player_pro.R;

/**
 * Follows a list's scrolling with a distance between 0 and the toolbar's height: growing while the
 * list scrolls down, shrinking while it scrolls back up, so the toolbar slides away and back.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
    private final int toolbarHeight;
    private int toolbarOffset = 0;

    public HidingScrollListener(Context context) {
        toolbarHeight = (int) context.getResources().getDimension(R.dimen.height_toolbar);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        toolbarOffset = Math.max(0, Math.min(toolbarHeight, toolbarOffset + dy));
        onMoved(toolbarOffset);
    }

    public abstract void onMoved(int distance);
}
