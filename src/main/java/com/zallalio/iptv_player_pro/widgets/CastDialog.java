package com.zallalio.iptv_player_pro.widgets;

import android.app.Activity;
import android.app.Dialog;

// SKELETON: to be completed.
public class CastDialog extends Dialog {
    public interface OnCheckListener {
        void onCheck();
    }

    public interface OnCastListener {
        void onClick();
    }

    public CastDialog(Activity activity, boolean next) {
        super(activity);
    }

    public void setOnCheckListener(OnCheckListener listener) {
    }

    public void setOnCastListener(OnCastListener listener) {
    }
}
