/*
 * Shows one channel's XMLTV programmes, passed in the "program" argument, in a ListView. It
 * scrolls to the programme whose start time equals the "select" Calendar. The scroll is posted so
 * it runs after onCreateView returns and the list has its adapter.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.adapters.EPGAdapter;
import com.zallalio.xmltv.XmlTvParser;

import java.util.ArrayList;
import java.util.Calendar;

public class TvItem extends Fragment {

    private Context ctx;
    private ArrayList<XmlTvParser.XmlTvProgram> list;
    private ListView listView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tv_item, null);
        ctx = root.getContext();
        list = null;
        listView = root.findViewById(R.id.listView);
        // get bundle from arg
        Bundle bundle = getArguments();


        if (bundle != null) {
            int pos = -1;

            list = (ArrayList<XmlTvParser.XmlTvProgram>) bundle.getSerializable("program");
            for (int i = 0; i < list.size(); i++) {
                // The loop does not stop on a match, so if several programmes share the start
                // time, the last one is selected; pos stays -1 if none match.
                if (((Calendar) bundle.getSerializable("select")).equals(list.get(i).startTime))
                    pos = i;
            }

            // set apdater from array
            if (list != null)
                listView.setAdapter(new EPGAdapter(ctx, R.layout.item_program, list));
            final int finalPos = pos;

            // With pos at -1 the posted task does nothing and the list stays at the top.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalPos >= 0)
                        listView.setSelection(finalPos);
                }
            }, 10);
        }
        return root;
    }
}
