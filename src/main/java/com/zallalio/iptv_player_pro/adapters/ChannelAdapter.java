/*
 * Binds a list of channels to a RecyclerView as either grid tiles or single-line rows. One flag
 * decides both the view type and which layout is inflated for it. Each bind loads the channel
 * image with Glide and falls back to a coloured letter tile, which is built once per channel URL
 * and kept in a map. Taps and long presses on a row's card go to the Listener with the position
 * stored in the card's tag at bind time.
 */
package com.zallalio.iptv_player_pro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VHolder> {

    private LayoutInflater inflater = null;
    /**
     * Held by reference, not copied, so the caller's later changes to the list are what this
     * adapter shows.
     */
    private ArrayList<Channel> channels;
    private HashMap<String, Drawable> stringDrawableHashMap;
    private TextDrawable.IBuilder mDrawableBuilder;
    /**
     * On the favourites page names are shown without their channel number.
     */
    private boolean isFavoritesPage;
    private boolean isGrid = true;
    private Listener listener;

    public interface Listener {
        void onChannel(int position);
        void onLongChannel(CardView view, int position);
    }

    public ChannelAdapter(Context context, ArrayList<Channel> mList, boolean isFav, Listener l) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.channels = mList;
        this.stringDrawableHashMap = new HashMap<>();
        this.mDrawableBuilder = TextDrawable.builder().rect();
        this.isFavoritesPage = isFav;
        this.listener = l;
    }

    /**
     * Only changes the flag; the new layout applies to views created after the RecyclerView next
     * asks getItemViewType.
     */
    public void setGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 picks the grid tile layout and 1 the line layout in onCreateViewHolder.
        return isGrid ? 0 : 1;
    }

    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = inflater.inflate(R.layout.item_channel, parent,false);
        }else {
            v = inflater.inflate(R.layout.item_channel_line, parent,false);
        }
        return new VHolder(v);
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
        Channel channel = channels.get(position);
        // The position is saved in the tag on every bind, because a recycled holder would
        // otherwise report the position of the item it last showed.
        holder.cardView.setTag(position);
        // The same letter tile serves as the placeholder while loading and as the error image when
        // loading fails.
        Drawable holderDraw = getPlaceHolder(channel);
        Glide.with(holder.itemView.getContext())
                .load(channel.getImg())
                .apply(new RequestOptions()
                        .centerInside()
                        .placeholder(holderDraw)
                        .error(holderDraw))
                .into(holder.ivCover);
        if (isFavoritesPage) {
            holder.tvName.setText(channels.get(position).getName());
        }else {
            // With numbering on, a channel numbered 5 named News shows as "5. News".
            if (iptvApp.get().isNumeringChannel()) {
                holder.tvName.setText(channels.get(position).getNumber() + ". " + channels.get(position).getName());
            }else {
                holder.tvName.setText(channels.get(position).getName());
            }
        }
    }

    private Drawable getPlaceHolder(Channel curChannel) {
        // Cached by the channel's URL, so a search or a removal that moves a channel keeps its tile.
        Drawable d = stringDrawableHashMap.get(curChannel.getUrl());
        if (d == null) {
            // The tile shows the first character of the name on the channel's own colour, so "BBC"
            // gives a "B" tile.
            d = mDrawableBuilder.build(String.valueOf(curChannel.getName().charAt(0)), curChannel.getColor());
            stringDrawableHashMap.put(curChannel.getUrl(), d);
        }
        return d;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * A non-static inner class, so its click handlers can reach the adapter's listener.
     */
    class VHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivCover;
        TextView  tvName;

        VHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            ivCover = itemView.findViewById(R.id.img);
            tvName = itemView.findViewById(R.id.text);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; with none set, taps do nothing.
                    if (listener != null) listener.onChannel((int) v.getTag());
                }
            });
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onLongChannel((CardView) v, (int) v.getTag());
                    // Consumed, so the release does not also count as a tap.
                    return true;
                }
            });
        }
    }
}
