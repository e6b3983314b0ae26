/*
 * Reuses the dialog_list layout with the title and accept button hidden, leaving the list and a
 * cancel button that only closes the dialog. Items show in the order given, so a reported position
 * indexes the caller's own list. Item listeners are attached to the ListView only when set, so
 * without them taps do nothing and the dialog stays open until cancel.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallalio.iptv_player_pro.R;

import java.util.ArrayList;

/**
 * A list of items; a tap or a long tap closes it and reports the item's position.
 */
public class SelectionDialog extends Dialog {
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnLongItemSelectedListener {
        void onLongItemSelected(int position);
    }

    private ListView list;

    public SelectionDialog(Context context, ArrayList<String> items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list);
        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.accept).setVisibility(View.GONE);
        list = findViewById(R.id.list);
        // The adapter shows items in list order, which is what makes the reported position match
        // the caller's index.
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed before the listener runs, as in the long-tap case below.
                dismiss();
                listener.onItemSelected(position);
            }
        });
    }

    public void setOnLongItemSelectedListener(final OnLongItemSelectedListener listener) {
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first: the listener may change the list this dialog shows.
                dismiss();
                listener.onLongItemSelected(position);
                // Returning true consumes the long tap, so no ordinary item click follows it.
                return true;
            }
        });
    }
}
