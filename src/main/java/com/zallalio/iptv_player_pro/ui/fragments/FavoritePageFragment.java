/*
 * Shows the favorite channels from the app database in a RecyclerView, either as a grid or as a
 * plain list depending on the auto-fit setting, with a floating menu of actions for one channel. A
 * long press records the card and its index and fades the menu in. The menu buttons then delete
 * that favorite, open its URL in an outside video app, or pass it to the cast service. Closing the
 * menu restores the card color and fades the menu out. A short tap plays a channel only while the
 * menu is hidden. The list is reloaded in place on resume and on favorite events, and its layout
 * manager is swapped on list-type events and on configuration changes.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.adapters.ChannelAdapter;
import com.zallalio.iptv_player_pro.events.EventAddFavorite;
import com.zallalio.iptv_player_pro.events.EventChangeListType;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.service.CastService;
import com.zallalio.iptv_player_pro.ui.VideoActivity;
import com.zallalio.iptv_player_pro.utils.Utils;
import com.zallalio.iptv_player_pro.widgets.CastDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritePageFragment extends BaseFragment implements ChannelAdapter.Listener {
    private static final String TAG = "favoritePage";

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private ChannelAdapter channelAdapter;
    /**
     * The adapter is built on this same list object, so reloads clear and refill it rather than
     * assigning a new list, which the adapter would never see.
     */
    private ArrayList<Channel> channels;

    private FloatingActionMenu menu;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;

    /**
     * Index of the last long-pressed channel, read by all three menu buttons; it stays 0 until the
     * first long press.
     */
    private int select_position;
    /**
     * Card currently painted in the primary color; it is turned white again when another card is
     * long-pressed or the menu closes.
     */
    private CardView view_selected = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_page, null);
        // Registered here and unregistered in onDestroyView, so the subscribers, which use
        // recyclerView and channels, only run while this view exists.
        EventBus.getDefault().register(this);
        /****************Create object FloatingActionMenu******************/
        menu = view.findViewById(R.id.menu);
        menu.setMenuButtonColorNormal(iptvApp.get().colorPrimary);
        menu.setMenuButtonColorPressed(iptvApp.get().colorPrimaryDark);
        menu.setMenuButtonColorRipple(iptvApp.get().colorPrimaryDark);
        /********************Create object FloatingActionButton***************/
        fab1 = view.findViewById(R.id.fab1);
        fab1.setLabelText(getString(R.string.delete_fav));
        fab1.setImageResource(R.drawable.ic_star);
        fab1.setColorNormal(iptvApp.get().colorPrimary);
        fab1.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab1.setColorRipple(iptvApp.get().colorPrimaryDark);
        fab2 = view.findViewById(R.id.fab2);
        fab2.setColorNormal(iptvApp.get().colorPrimary);
        fab2.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab2.setColorRipple(iptvApp.get().colorPrimaryDark);
        fab3 = view.findViewById(R.id.fab3);
        fab3.setColorNormal(iptvApp.get().colorPrimary);
        fab3.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab3.setColorRipple(iptvApp.get().colorPrimaryDark);

        recyclerView = view.findViewById(R.id.rv_items);

        // Must be loaded before initChannelList, which hands this list to the adapter.
        channels = iptvApp.get().db.getFavorites().getList();
        initChannelList();

        menu.setClosedOnTouchOutside(true);

        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Any close, including a tap outside the menu since setClosedOnTouchOutside is on,
                // clears the highlight and hides the menu, after which onChannel accepts taps
                // again.
                if (!opened) {
                    if (view_selected != null)
                        view_selected.setCardBackgroundColor(android.graphics.Color.WHITE);
                    fadeOut(menu);
                }
            }
        });

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check keeps a stale select_position from indexing past the end, for
                // example after a reload has shrunk the list.
                if (channels != null && channels.size() > 0 && select_position < channels.size()) {
                    // The database row is deleted by URL first, then the same entry is removed
                    // from the shared list and from the adapter.
                    iptvApp.get().db.getFavorites().delete(channels.get(select_position).getUrl());
                    channels.remove(select_position);
                    channelAdapter.notifyItemRemoved(select_position);
                    // Rebinding from the removed index onward refreshes the shifted positions:
                    // removing index 2 of 5 items moves old items 3 and 4 to 2 and 3.
                    channelAdapter.notifyItemRangeChanged(select_position, channelAdapter.getItemCount());
                    // Closing fires the toggle listener, which whitens the card and fades the menu
                    // out.
                    menu.close(true);
                }
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An index out of range or no installed app that handles the video type both land
                // in the catch and show the error toast.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(channels.get(select_position).getUrl()), "video/*");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(v.getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                }
                menu.close(true);
            }
        });

        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connected cast route the service starts at once; otherwise the device
                // dialog is shown and the service starts only from its listener, after a local
                // castConnected broadcast.
                if (iptvApp.get().castRoute.isConnected()) {
                    Intent intent = new Intent(getActivity(), CastService.class);
                    intent.setAction("action.startforeground");
                    // The channel list and selected index go through setBundle, not as extras on
                    // this intent.
                    setBundle(channels, select_position);
                    getActivity().startService(intent);
                } else {
                    CastDialog castDialog = new CastDialog(getActivity(), true);
                    castDialog.setOwnerActivity(getActivity());
                    castDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    castDialog.setOnCastListener(new CastDialog.OnCastListener() {
                        @Override
                        public void onClick() {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("castConnected"));

                            Intent intent = new Intent(getActivity(), CastService.class);
                            intent.setAction("action.startforeground");
                            setBundle(channels, select_position);
                            getActivity().startService(intent);
                        }
                    });
                    castDialog.show();
                }
                // The menu closes right away, even while the cast dialog is still open.
                menu.close(true);
            }
        });
        return view;
    }

    public void initChannelList() {
        channelAdapter = new ChannelAdapter(getContext(), channels, true, this);
        channelAdapter.setGrid(iptvApp.get().isAutoFit());
        // The column count comes from Utils.getItemsCount with 4 and columnWidth. The grid manager
        // is built even in list mode so that onChangedListType can switch back to it.
        gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));

        if (iptvApp.get().isAutoFit()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        recyclerView.setAdapter(channelAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows favorites that were added or removed while this screen
        // was in the background.
        notifyData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddChannel(EventAddFavorite eventAddFavorite) {
        // Reloads only once onCreateView has set up the list.
        if (channels != null) {
            notifyData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedListType(EventChangeListType eventChangeListType) {
        if (channelAdapter != null) {
            // A new layout manager starts at the top, so the first visible index is saved here and
            // scrolled back to after the swap.
            int position = findFirstVisibleItemPosition(recyclerView);
            if (iptvApp.get().isAutoFit())
                recyclerView.setLayoutManager(gridLayoutManager);
            else
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            channelAdapter.setGrid(iptvApp.get().isAutoFit());
            // A full refresh makes every row rebind with the new grid flag.
            channelAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid's column count depends on screen width, so a linear list needs no rebuild
        // here.
        if (iptvApp.get().isAutoFit()) {
            int position = findFirstVisibleItemPosition(recyclerView);
            // A fresh manager is built so the column count is recomputed for the new screen width.
            gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.scrollToPosition(position);
        }
    }

    private void notifyData() {
        try {
            // Clears and refills the list object the adapter holds; any exception, such as a null
            // list or adapter, is logged and the reload is skipped.
            channels.clear();
            channels.addAll(iptvApp.get().db.getFavorites().getList());
            channelAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onChannel(int position) {
        // While the action menu is visible, short taps do nothing.
        if (menu.getVisibility() == View.GONE) {
            // Player index 0 means the built-in VideoActivity. Any other index picks that entry of
            // listPlayers and limits the VIEW intent to its package, e.g. index 2 uses
            // listPlayers.get(2).getPackageName().
            if (iptvApp.get().getPositionPlayer() == 0) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                setBundle(channels, position);
                startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setPackage(iptvApp.get().listPlayers.get(iptvApp.get().getPositionPlayer()).getPackageName());
                    intent.setDataAndType(Uri.parse(channels.get(position).getUrl()), "video/*");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Highlights the pressed card in the primary color, in place of any card pressed before, and
     * remembers its position for the menu actions.
     */
    @Override
    public void onLongChannel(CardView view, int position) {
        if (view_selected != null)
            view_selected.setCardBackgroundColor(android.graphics.Color.WHITE);
        view_selected = view;
        view_selected.setCardBackgroundColor(iptvApp.get().colorPrimary);
        select_position = position;
        fadeIn(menu);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super returns means no event reaches the fragment once its views
        // are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
