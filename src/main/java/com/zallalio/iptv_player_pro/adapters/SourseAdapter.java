package com.zallalio.iptv_player_pro.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zallalio.iptv_player_pro.model.Sourse;

import java.util.ArrayList;

// SKELETON: to be completed.
public class SourseAdapter extends RecyclerView.Adapter<SourseAdapter.VHolder> {

    public interface Listener {
        void onClick(int position);

        void onLongClick(CardView view, int position);
    }

    public SourseAdapter(Context context, ArrayList<Sourse> list, Listener listener) {
    }

    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    class VHolder extends RecyclerView.ViewHolder {
        VHolder(View itemView) {
            super(itemView);
        }
    }
}
