package com.zallalio.iptv_player_pro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

// SKELETON: to be completed.
public class ToolbarSearch extends FrameLayout {
    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnClearQueryListener {
        void onClearQueryListener();
    }

    public interface OnFavoriteClickListener {
        void onClick(boolean isFavorite);
    }

    public interface OnCastClickListener {
        void onCastClickListener();
    }

    public ToolbarSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
    }

    public void setFavorite(boolean favorite) {
    }

    public void setCastConneted(boolean connected) {
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
    }

    public void setOnClearQueryListener(OnClearQueryListener listener) {
    }

    public void setFavoriteClickListener(OnFavoriteClickListener listener) {
    }

    public void setCastClickListener(OnCastClickListener listener) {
    }

    public void setChangeClickListener(View.OnClickListener listener) {
    }
}
