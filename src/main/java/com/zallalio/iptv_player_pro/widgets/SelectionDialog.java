package com.zallalio.iptv_player_pro.widgets;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;

// SKELETON: to be completed.
public class SelectionDialog extends Dialog {
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnLongItemSelectedListener {
        void onLongItemSelected(int position);
    }

    public SelectionDialog(Context context, ArrayList<String> items) {
        super(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    }

    public void setOnLongItemSelectedListener(OnLongItemSelectedListener listener) {
    }
}
