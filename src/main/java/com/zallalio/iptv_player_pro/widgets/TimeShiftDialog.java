/*
 * Builds one label per shift position with Utils.timeShiftPosition and shows them as a
 * single-choice list with the caller's position checked and scrolled into view. The ListView's
 * check state is the only record of the choice; accept reads it at click time and hands it to the
 * listener, while cancel only closes.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.utils.Utils;

import java.util.ArrayList;

/**
 * The guide's time shifts, positions 0 to 24 for -12 h to +12 h, with the current one checked;
 * accept reports the checked position.
 */
public class TimeShiftDialog extends Dialog {
    public interface OnCheckListener {
        void onCheck(int position);
    }

    private ListView list;

    public TimeShiftDialog(Context context, String title, int position) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list);
        ((TextView) findViewById(R.id.title)).setText(title);

        ArrayList<String> shifts = new ArrayList<>();
        // The inclusive bound gives 2 * NO_TIME_SHIFT + 1 labels, with position NO_TIME_SHIFT in
        // the middle.
        for (int i = 0; i <= 2 * Utils.NO_TIME_SHIFT; i++) {
            shifts.add(Utils.timeShiftPosition(context, i));
        }
        list = findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, shifts));
        // Works only because the choice mode was set first; in CHOICE_MODE_NONE, ListView ignores
        // setItemChecked.
        list.setItemChecked(position, true);
        list.setSelection(position);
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
                dismiss();
                // Read after the user's last tap, so the listener gets the current choice rather
                // than the starting position.
                listener.onCheck(list.getCheckedItemPosition());
            }
        });
    }
}
