/*
 * Builds the drawer's channel rows from an ArrayAdapter list, recycling row views. Each bind sets
 * the numbered label and starts a Glide load of the logo, with a letter tile in the channel's
 * colour as placeholder.
 */
package com.zallalio.iptv_player_pro.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;

/**
 * Rows of the player's channel drawer: number, name and logo, the checked (activated) row highlighted.
 */
public class DrawerAdapter extends ArrayAdapter<Channel> {
    private LayoutInflater inflater;
    private int resource;
    private TextDrawable.IBuilder mDrawableBuilder;

    public DrawerAdapter(Context context, int resource, ArrayList<Channel> channels) {
        super(context, resource, channels);
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        // Rectangular letter tiles, reused for every row's placeholder.
        this.mDrawableBuilder = TextDrawable.builder().rect();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // The highlight background is set only when a row is inflated; recycled rows keep it, and
        // the ListView's activated state switches it on.
        if (v == null) {
            v = inflater.inflate(resource, parent, false);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(iptvApp.get().colorSelectTv));
            v.setBackground(background);
        }
        // A channel numbered 5 named News shows as "5. News".
        Channel channel = getItem(position);
        ((TextView) v.findViewById(R.id.text)).setText(channel.getNumber() + ". " + channel.getName());
        // The same letter placeholder is shown while loading and when the logo fails.
        Drawable holderDraw = mDrawableBuilder.build(String.valueOf(channel.getName().charAt(0)), channel.getColor());
        // Glide tracks the target view, so a new load into a recycled row replaces the request
        // left from its previous channel.
        Glide.with(getContext())
                .load(channel.getImg())
                .apply(new RequestOptions()
                        .centerInside()
                        .placeholder(holderDraw)
                        .error(holderDraw))
                .into((ImageView) v.findViewById(R.id.img));
        return v;
    }
}
