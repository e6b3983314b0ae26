/*
 * Reads the presentation displays from DisplayManager once, when the dialog is built, and shows
 * their names in a list whose positions line up with that array, so a tap maps straight back to a
 * Display. A tap sets the app-wide castRoute, binds CastService through a connection object kept
 * on the application, then calls the check listener and, only when next is true, the cast
 * listener, and closes. Both listeners are read when the tap happens, so they can be set any time
 * before it.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.CastConnected;
import com.zallalio.iptv_player_pro.service.CastService;

import java.util.ArrayList;

/**
 * Lists the presentation displays (a TV the system shows as connected) by name. Picking one stores
 * it as the connected cast route and binds CastService; with next set, casting then starts.
 */
public class CastDialog extends Dialog {
    public interface OnCheckListener {
        void onCheck();
    }

    public interface OnCastListener {
        void onClick();
    }

    private OnCheckListener onCheckListener;
    private OnCastListener onCastListener;

    public CastDialog(final Activity activity, final boolean next) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cast);
        // Kept final so the click handler can index it; names are added in the same order, so list
        // position i is always displays[i].
        final Display[] displays = ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        ArrayList<String> names = new ArrayList<>();
        for (Display display : displays) {
            names.add(display.getName());
        }
        ListView list = findViewById(R.id.cast_list);
        // With no presentation display, cast_empty shows in place of the list, so no tap and no
        // bind can happen.
        list.setEmptyView(findViewById(R.id.cast_empty));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iptvApp.get().castRoute = new CastConnected(displays[position], displays[position].getName(), true);
                // Bound with the activity, so MainActivity's unbind in onDestroy releases it.
                if (iptvApp.get().serviceConnection == null) {
                    // Created only on the first pick and then reused, so every later bind from any
                    // CastDialog passes the same connection object; its callbacks are empty, so
                    // nothing from the binder is used here.
                    iptvApp.get().serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                }
                // BIND_AUTO_CREATE starts the service if it is not running; binding is
                // asynchronous, so the service may not be connected yet when the listeners below
                // run.
                activity.bindService(new Intent(activity, CastService.class), iptvApp.get().serviceConnection, Context.BIND_AUTO_CREATE);
                // Runs after castRoute is replaced, so the listener already sees the new route.
                if (onCheckListener != null)
                    onCheckListener.onCheck();
                if (next && onCastListener != null)
                    onCastListener.onClick();
                dismiss();
            }
        });
    }

    public void setOnCheckListener(OnCheckListener listener) {
        onCheckListener = listener;
    }

    public void setOnCastListener(OnCastListener listener) {
        onCastListener = listener;
    }
}
