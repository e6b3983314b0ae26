/*
 * Inflates dialog_custom, sets the title and both hints, and wraps each button so that the
 * caller's listener runs first and the dialog closes after it. The caller reads getName and getUrl
 * from inside its accept listener, while the fields still hold the typed text, and can prefill
 * them with setName and setUrl. Listeners sit in fields and are read at click time, so they may be
 * set any time before the click.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;

/**
 * Asks for a name and an address: of a playlist, or of a programme guide source when
 * isGuideSource is set (only the hints differ). Both buttons close the dialog after their
 * listener runs; the cancel button shows only after addCancelButton.
 */
public class CustomDialog extends Dialog {

    private EditText etName;
    private EditText etUrl;
    private Button btnAccept;
    private Button btnCancel;
    private View.OnClickListener acceptListener;
    private View.OnClickListener cancelListener;

    public CustomDialog(Context context, String title, boolean isGuideSource) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);
        // An empty title hides the title view; title must not be null, because isEmpty is called
        // on it.
        tvTitle.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        etName = findViewById(R.id.name);
        etUrl = findViewById(R.id.url);
        etName.setHint(isGuideSource ? R.string.hint_guide_name : R.string.hint_playlist_name);
        etUrl.setHint(isGuideSource ? R.string.hint_guide_url : R.string.hint_playlist_url);
        btnAccept = findViewById(R.id.accept);
        btnCancel = findViewById(R.id.cancel);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called before dismiss so the listener can still read the fields; with no
                // listener set, the button only closes the dialog.
                if (acceptListener != null) acceptListener.onClick(v);
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) cancelListener.onClick(v);
                dismiss();
            }
        });
    }

    /**
     * Returns the text as typed, untrimmed, or an empty string when nothing was entered.
     */
    public String getName() {
        return etName.getText().toString();
    }

    public String getUrl() {
        return etUrl.getText().toString();
    }

    public void setName(String name) {
        etName.setText(name);
    }

    public void setUrl(String url) {
        etUrl.setText(url);
    }

    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
        acceptListener = listener;
    }

    /**
     * Only the label and visibility change; without setOnCancelButtonClickListener the button just
     * closes the dialog.
     */
    public void addCancelButton(String text) {
        btnCancel.setText(text);
        btnCancel.setVisibility(View.VISIBLE);
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        cancelListener = listener;
    }
}
