/*
 * setData must run before the view is created, because onCreateView builds the channel list from
 * channels; onStart then stretches the dialog window to full screen. showGuide takes the
 * programmes in the app's TvList whose channelId matches, groups them into days keyed by formatted
 * start time, and builds one TvItem page per day. Each page's bundle carries that day's programmes
 * plus one shared select time, and the pager opens on the day of that time. A tap on a channel
 * replaces title and channelId and runs showGuide again, which swaps in a new adapter.
 */
package com.zallalio.iptv_player_pro.widgets;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.ui.fragments.TvItem;
import com.zallalio.xmltv.XmlTvParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The guide of one channel, a page per day opened on the programme airing now, beside the
 * channels of the guide; tapping one shows its guide. Without a channel id only the channels show.
 */
public class ViewTvProgramm extends DialogFragment {
    private String title;
    private String channelId;
    private ArrayList<Channel> channels = new ArrayList<>();
    private TextView titleView;
    private ViewPager pager;

    public void setData(String title, String channelId, ArrayList<Channel> channelsEPG, ArrayList<Channel> channelsEPGAll) {
        this.title = title;
        this.channelId = channelId;
        // Appends without clearing, with the first list before the second, so list positions run
        // through channelsEPG first; a second call would add every channel again.
        channels.addAll(channelsEPG);
        channels.addAll(channelsEPGAll);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the dialog's default theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then; it fills the screen in both
        // directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_tv_programm, container, false);
        titleView = root.findViewById(R.id.tv_title);
        pager = root.findViewById(R.id.tv_pager);
        ArrayList<String> names = new ArrayList<>();
        for (Channel channel : channels) names.add(channel.getName());
        ListView list = root.findViewById(R.id.tv_channels);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The title shown above the pager becomes the tapped channel's name.
                title = channels.get(position).getName();
                // The guide channels carry the guide's channel id as their url.
                channelId = channels.get(position).getUrl();
                showGuide();
            }
        });
        showGuide();
        return root;
    }

    private void showGuide() {
        titleView.setText(title);
        // A null channelId hides the pager and returns before reading the guide, so only the
        // channel list is shown.
        pager.setVisibility(channelId == null ? View.GONE : View.VISIBLE);
        if (channelId == null) return;
        // Keys combine the weekday, the day of the month and the short month name in the default
        // locale, so all programmes starting on the same calendar day share one page.
        SimpleDateFormat day = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
        // Pages keep the order in which each day first appears among the programmes, so they run
        // in date order only if TvList.programs is sorted by start time.
        LinkedHashMap<String, ArrayList<XmlTvParser.XmlTvProgram>> days = new LinkedHashMap<>();
        Calendar now = Calendar.getInstance();
        // Stays as now unless a matching programme spans now, meaning it starts at or before now
        // and ends after it; if several do, the last one in the list wins.
        Calendar select = now;
        for (XmlTvParser.XmlTvProgram program : iptvApp.get().TvList.programs) {
            if (!program.channelId.equals(channelId)) continue;
            String key = day.format(program.startTime.getTime());
            if (!days.containsKey(key)) days.put(key, new ArrayList<XmlTvParser.XmlTvProgram>());
            days.get(key).add(program);
            if (!program.startTime.after(now) && program.endTime.after(now)) select = program.startTime;
        }
        FragmentPagerItems.Creator pages = FragmentPagerItems.with(getContext());
        for (Map.Entry<String, ArrayList<XmlTvParser.XmlTvProgram>> entry : days.entrySet()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("program", entry.getValue());
            // Every page gets the same select time, but only the page for that day holds the
            // programme that starts at it.
            bundle.putSerializable("select", select);
            pages.add(FragmentPagerItem.of(entry.getKey(), TvItem.class, bundle));
        }
        // Uses the child fragment manager because the pages are nested inside this dialog
        // fragment; each call replaces the previous channel's pages.
        pager.setAdapter(new FragmentStatePagerItemAdapter(getChildFragmentManager(), pages.create()));
        // The day of the programme airing now, or today; the first page when the guide has neither.
        pager.setCurrentItem(new ArrayList<>(days.keySet()).indexOf(day.format(select.getTime())));
    }
}
