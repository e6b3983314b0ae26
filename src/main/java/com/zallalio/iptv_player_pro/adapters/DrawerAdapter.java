package com.zallalio.iptv_player_pro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;

// SKELETON: to be completed.
public class DrawerAdapter extends ArrayAdapter<Channel> {
    public DrawerAdapter(Context context, int resource, ArrayList<Channel> channels) {
        super(context, resource, channels);
    }
}
