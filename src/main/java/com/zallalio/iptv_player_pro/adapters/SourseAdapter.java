/*
 * Binds the saved playlists to cards in a RecyclerView and forwards taps and long presses to the
 * Listener. The adapter keeps the list it is given, not a copy, so the caller's later changes to
 * it appear once the adapter is notified. Each bind stores the row position in the card's tag, and
 * the listeners, set once per holder, read it back at click time.
 */
package com.zallalio.iptv_player_pro.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.model.Sourse;

import java.util.ArrayList;

/**
 * Playlist cards: a tile with the first letter of the name in the entry's colour, the name and the
 * address.
 */
public class SourseAdapter extends RecyclerView.Adapter<SourseAdapter.VHolder> {

    private LayoutInflater inflater;
    private ArrayList<Sourse> sourseList;
    private TextDrawable.IBuilder mDrawableBuilder;
    private Listener listener;

    /**
     * Receives the adapter position of a tapped or long-pressed card; long presses also pass the
     * card view.
     */
    public interface Listener {
        void onClick(int position);

        void onLongClick(CardView view, int position);
    }

    public SourseAdapter(Context context, ArrayList<Sourse> list, Listener listener) {
        this.inflater = LayoutInflater.from(context);
        this.sourseList = list;
        this.mDrawableBuilder = TextDrawable.builder().rect();
        this.listener = listener;
    }

    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHolder(inflater.inflate(R.layout.item_sourse, parent, false));
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
        Sourse sourse = sourseList.get(position);
        // The substring below needs a non-null name; for example "Sports" gives the letter S.
        String name = sourse.getName();
        // The click listeners read the position back from this tag.
        holder.cardView.setTag(position);
        // An empty name (a link ending in '/') gets a tile with no letter.
        holder.ivLetter.setImageDrawable(mDrawableBuilder.build(name.substring(0, Math.min(1, name.length())).toUpperCase(), sourse.getColor()));
        holder.tvName.setText(name);
        holder.tvUrl.setText(sourse.getUrl());
    }

    @Override
    public int getItemCount() {
        return sourseList.size();
    }

    /**
     * Listeners are attached once per holder; because they read the tag rather than a captured
     * position, a recycled holder reports the row it shows now.
     */
    class VHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivLetter;
        TextView tvName;
        TextView tvUrl;

        VHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            ivLetter = itemView.findViewById(R.id.img);
            tvName = itemView.findViewById(R.id.text);
            tvUrl = itemView.findViewById(R.id.url);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick((int) v.getTag());
                }
            });
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick((CardView) v, (int) v.getTag());
                    // Returning true consumes the long press, so the card's click listener does
                    // not fire as well.
                    return true;
                }
            });
        }
    }
}
