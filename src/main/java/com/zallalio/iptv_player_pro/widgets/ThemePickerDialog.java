package com.zallalio.iptv_player_pro.widgets;

import android.app.Activity;
import android.app.Dialog;

// SKELETON: to be completed.
public class ThemePickerDialog extends Dialog {
    public interface OnCheckListener {
        void onCheck(int color, int position);
    }

    public ThemePickerDialog(Activity activity, int[] colors, int selectedColor, int selectedPosition, int columns) {
        super(activity);
    }

    public void setOnAcceptButtonClickListener(OnCheckListener listener) {
    }
}
