/*
 * Inflates toolbar_search into itself and forwards view events to caller-set listeners, each
 * optional and read at event time. A text watcher keeps the previous query so that every edit
 * reports both the old and the new text, and it sends an emptied field to the clear listener
 * instead. The star keeps its own isFavorite flag, flipped and reported on each tap, while
 * setFavorite and setCastConneted let the owner change the icons without any listener firing.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;

/**
 * The channel list's bar in the theme's primary colour: the playlist's title, a search field with
 * its clear button, the autoload star, the cast button and the grid/list button.
 */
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

    private TextView title;
    private EditText search;
    private ImageButton star, cast;
    private boolean isFavorite;
    /**
     * Starts empty, so the first character typed is reported with "" as the old query.
     */
    private String query = "";
    private OnQueryChangeListener queryChangeListener;
    private OnClearQueryListener clearQueryListener;
    private OnFavoriteClickListener favoriteClickListener;
    private OnCastClickListener castClickListener;

    public ToolbarSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.toolbar_search, this);
        // The colour is read only once, here; a later change to colorPrimary does not repaint a
        // bar that already exists.
        setBackgroundColor(iptvApp.get().colorPrimary);
        title = findViewById(R.id.title);
        search = findViewById(R.id.search);
        star = findViewById(R.id.star);
        cast = findViewById(R.id.cast);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A field left empty counts as cleared, whether by the clear button or by deleting.
                String oldQuery = query;
                // Typing "ab" and then deleting back to empty reports ("", "a"), then ("a", "ab"),
                // then ("ab", "a"), and then calls the clear listener with query left as "".
                query = s.toString();
                if (query.length() == 0) {
                    if (clearQueryListener != null) clearQueryListener.onClearQueryListener();
                } else if (queryChangeListener != null) {
                    queryChangeListener.onSearchTextChanged(oldQuery, query);
                }
            }
        });
        findViewById(R.id.clear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires afterTextChanged, and the clear listener is reached
                // through that watcher rather than from here.
                search.setText("");
                search.clearFocus();
            }
        });
        star.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped before the listener is called, so the listener receives the new state,
                // and the icon already matches it.
                setFavorite(!isFavorite);
                if (favoriteClickListener != null) favoriteClickListener.onClick(isFavorite);
            }
        });
        cast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (castClickListener != null) castClickListener.onCastClickListener();
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Does not call the favorite listener, so the owner can set the star from its own data without
     * a callback loop.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
        star.setImageResource(favorite ? R.drawable.ic_star_select : R.drawable.ic_star);
    }

    /**
     * Changes only the icon; the cast tap still just calls castClickListener.
     */
    public void setCastConneted(boolean connected) {
        cast.setImageResource(connected ? R.drawable.ic_cast_connected : R.drawable.ic_cast);
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryChangeListener = listener;
    }

    public void setOnClearQueryListener(OnClearQueryListener listener) {
        clearQueryListener = listener;
    }

    public void setFavoriteClickListener(OnFavoriteClickListener listener) {
        favoriteClickListener = listener;
    }

    public void setCastClickListener(OnCastClickListener listener) {
        castClickListener = listener;
    }

    /**
     * Attached directly to the view rather than kept in a field; a later call replaces the earlier
     * listener.
     */
    public void setChangeClickListener(View.OnClickListener listener) {
        findViewById(R.id.change).setOnClickListener(listener);
    }
}
