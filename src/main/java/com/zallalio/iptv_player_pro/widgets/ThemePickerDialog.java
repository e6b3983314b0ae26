/*
 * Shows the colours in a grid with the requested number of columns. checkedColor and
 * checkedPosition start from the caller's values, change on each cell tap, and are read by the
 * adapter whenever it draws a cell, so redrawing moves the mark. Accept does nothing until
 * setOnAcceptButtonClickListener installs its handler; cancel closes without reporting anything.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;

/**
 * The theme colours in a grid with the current pick marked; accept reports the picked colour and
 * its position.
 */
public class ThemePickerDialog extends Dialog {
    public interface OnCheckListener {
        void onCheck(int color, int position);
    }

    /**
     * Shared by the adapter, the grid's click handler and the accept handler.
     */
    private int checkedColor;
    private int checkedPosition;

    public ThemePickerDialog(Activity activity, final int[] colors, int selectedColor, int selectedPosition, int columns) {
        super(activity);
        // Not checked against colors[selectedPosition]: pressing accept without tapping reports
        // both values exactly as they were passed.
        checkedColor = selectedColor;
        checkedPosition = selectedPosition;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_theme_picker);

        GridView grid = findViewById(R.id.grid_colors);
        grid.setNumColumns(columns);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Object getItem(int position) {
                return colors[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when the grid offers one, otherwise inflates
                // item_theme_color, whose root must be a TextView for the cast to work.
                TextView v = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_theme_color, parent, false));
                v.setBackgroundColor(colors[position]);
                // Every cell has its text set, so a recycled cell never keeps a stale mark; only
                // the cell at checkedPosition gets one.
                v.setText(position == checkedPosition ? "\u2713" : "");
                return v;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                checkedColor = colors[position];
                checkedPosition = position;
                // Redraws every cell; for example, with 0 checked, tapping 3 clears the mark on
                // cell 0 and draws it on cell 3.
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnAcceptButtonClickListener(final OnCheckListener listener) {
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first: the listener may finish the owner activity.
                dismiss();
                // Reports the values held when accept is pressed, which may be the caller's
                // originals if no cell was tapped.
                listener.onCheck(checkedColor, checkedPosition);
            }
        });
    }
}
