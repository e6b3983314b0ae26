/*
 * Fills a ListView with XMLTV programmes, one row per entry, and recycles rows through a
 * ViewHolder kept in each row's tag. Each row shows the start time as HH:mm and the title. It also
 * shows an optional description, governed by a setting read once when the adapter is built, the
 * categories joined by commas, and a progress bar that appears only for the programme airing now.
 */
package com.zallalio.iptv_player_pro.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.xmltv.XmlTvParser;

import java.util.ArrayList;
import java.util.Calendar;

public class EPGAdapter extends ArrayAdapter<XmlTvParser.XmlTvProgram> {

    private LayoutInflater inflater = null;
    private ArrayList<XmlTvParser.XmlTvProgram> programs;
    private boolean isDescrTV;

    public EPGAdapter(Context context, int resource, ArrayList<XmlTvParser.XmlTvProgram> mList) {
        super(context, resource, mList);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.programs = mList;
        // Read once here, so a change to the description setting reaches this list only when a new
        // adapter is made.
        this.isDescrTV = iptvApp.get().isDescrTVprogram();
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable or clickable.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Otherwise its cached holder
        // is reused, and every field below is reset so nothing is left from the programme it last
        // showed.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_program, null);
            holder = new ViewHolder();
            holder.time = vi.findViewById(R.id.time);
            holder.name = vi.findViewById(R.id.name);
            holder.description = vi.findViewById(R.id.description);
            holder.category = vi.findViewById(R.id.category);
            holder.progress = vi.findViewById(R.id.progressBar);
            vi.setTag(holder);
        }else {
            holder = (ViewHolder) vi.getTag();
        }
        // Hour and minute come from the programme's own Calendar and are zero-padded, so 9:05
        // shows as "09:05".
        holder.time.setText(String.format("%02d:%02d", programs.get(position).startTime.get(Calendar.HOUR_OF_DAY),
                programs.get(position).startTime.get(Calendar.MINUTE)));
        holder.name.setText(programs.get(position).title);

        // An empty description hides the field even when descriptions are enabled.
        if (!programs.get(position).description.equals("") && isDescrTV) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(programs.get(position).description);
            // Inter-word justification is only available from Android O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.description.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
        }else {
            holder.description.setVisibility(View.GONE);
        }
        Calendar calendar = Calendar.getInstance();
        // The bar is tinted with the app's primary colour on every bind.
        holder.progress.getProgressDrawable().setColorFilter(iptvApp.get().colorPrimary , PorterDuff.Mode.SRC_IN);
        // The bar shows only when now falls strictly between start and end. Progress is counted in
        // seconds: for a 20:00 to 21:00 show seen at 20:15, max is 3600 and progress 900.
        if (programs.get(position).startTime.before(calendar) && programs.get(position).endTime.after(calendar)) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setMax((int) (programs.get(position).endTime.getTimeInMillis() - programs.get(position).startTime.getTimeInMillis()) / 1000);
            holder.progress.setProgress((int) (calendar.getTimeInMillis() - programs.get(position).startTime.getTimeInMillis()) / 1000);
        }else {
            holder.progress.setVisibility(View.GONE);
        }

        // An empty category array hides the field, while {"News","Sport"} shows as "News,Sport".
        if (programs.get(position).category.length != 0) {
            holder.category.setVisibility(View.VISIBLE);
            holder.category.setText(TextUtils.join(",",programs.get(position).category));
        }else holder.category.setVisibility(View.GONE);

        return vi;
    }

    private class ViewHolder {
        TextView time;
        TextView name;
        TextView description;
        TextView category;
        ProgressBar progress;
    }
}
