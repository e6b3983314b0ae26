package com.zallalio.iptv_player_pro.widgets;

import android.app.Dialog;
import android.content.Context;

// SKELETON: to be completed.
public class TimeShiftDialog extends Dialog {
    public interface OnCheckListener {
        void onCheck(int position);
    }

    public TimeShiftDialog(Context context, String title, int position) {
        super(context);
    }

    public void setOnAcceptButtonClickListener(OnCheckListener listener) {
    }
}
