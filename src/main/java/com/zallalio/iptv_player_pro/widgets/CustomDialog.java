package com.zallalio.iptv_player_pro.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

// SKELETON: to be completed.
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, String title, boolean isGuideSource) {
        super(context);
    }

    public String getName() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public void setName(String name) {
    }

    public void setUrl(String url) {
    }

    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
    }

    public void addCancelButton(String text) {
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
    }
}
