package com.zallalio.iptv_player_pro.widgets;

import android.support.v4.app.DialogFragment;

import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;

// SKELETON: to be completed.
public class ViewTvProgramm extends DialogFragment {
    public void setData(String title, String channelId, ArrayList<Channel> channelsEPG, ArrayList<Channel> channelsEPGAll) {
    }
}
