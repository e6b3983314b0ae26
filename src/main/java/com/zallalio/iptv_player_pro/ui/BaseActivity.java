/*
 * Base activity that receives toast events only while resumed and shows each one on the main
 * thread. It also hands a channel list and position to the app object and offers helpers that dim
 * disabled views or ignore repeated taps for a short while.
 */
package com.zallalio.iptv_player_pro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zallalio.iptv_player_pro.events.EventShowToast;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends FragmentActivity {

    /**
     * Packs the list under "channels" and the index under "position", then stores the bundle in
     * the app object, where any code that can reach it can read it.
     */
    public void setBundle(ArrayList<Channel> myChannels, int position) {

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("channels", myChannels);
        bundle.putInt("position", position);
        iptvApp.get().setBundle(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so toasts posted while this activity is
        // paused are not shown by it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showToast(EventShowToast showToast) {

        Toast.makeText(BaseActivity.this, showToast.getMessage(),
                Toast.LENGTH_SHORT).show();
    }

    public void setEnabledButton(View v, boolean enabled) {

        v.setEnabled(enabled);
        // A disabled view is drawn at half opacity and an enabled one at full opacity.
        v.setAlpha(enabled ? 1F : 0.5F);
    }

    public void disableButtonOneSec(final View view, final View.OnClickListener l) {
        // The listener is removed and the same object is put back after 1500 ms, so taps in that
        // window do nothing.
        view.setOnClickListener(null);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {

                view.setOnClickListener(l);
            }
        }, 1500);
    }

    public void disableDraverListener(final ListView view, final AdapterView.OnItemClickListener listener) {
        view.setOnItemClickListener(null);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {

                view.setOnItemClickListener(listener);
            }
        }, 1500);
    }

}
