/*
 * Shows the channels of one playlist and lets the user search, play, favorite and cast them. The
 * playlist comes from a URL through OkHttp or from a local file, and a background Parse task turns
 * it into sourseListChannel. When parsing finishes, the full list is copied into listChannel,
 * which is the list the adapter displays. Search rebuilds listChannel from sourseListChannel. A
 * tap plays the channel at the tapped position. A long press selects that position for the
 * floating menu's favorite, external-open and cast actions. The list, the menu and the listeners
 * are set up only when the fragment has arguments.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.iptv_player_pro.NetworkClient;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.adapters.ChannelAdapter;
import com.zallalio.iptv_player_pro.events.EventAddFavorite;
import com.zallalio.iptv_player_pro.events.EventChangeListType;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.service.CastService;
import com.zallalio.iptv_player_pro.ui.VideoActivity;
import com.zallalio.iptv_player_pro.utils.HidingScrollListener;
import com.zallalio.iptv_player_pro.utils.Utils;
import com.zallalio.iptv_player_pro.widgets.CastDialog;
import com.zallalio.iptv_player_pro.widgets.ToolbarSearch;
import com.zallalio.playlistparser.parser.AutoDetectParser;
import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the adapter's listener, so onChannel and onLongChannel receive positions in listChannel,
 * the filtered list, not in the full parsed list.
 */
public class ChannelsFragment extends BaseFragment implements ChannelAdapter.Listener {

    private static final String TAG = "ChannelsFragment";
    /**
     * Argument keys: the playlist title, its location (a URL or a file path) and whether that
     * location is a URL.
     */
    public final static String TITLE = "title";
    public final static String URI = "uri";
    public final static String ISURL = "isUrl";
    private ProgressBar pb;
    private FloatingActionMenu menu;
    private FloatingActionButton fab1, fab2, fab3;
    private RecyclerView recyclerView;
    private ToolbarSearch toolbarSearch;
    private GridLayoutManager gridLayoutManager;
    /**
     * Favorite state of the long-pressed channel, read when it is selected; fab1 uses it to choose
     * between deleting and inserting.
     */
    private boolean isFavorite;
    /**
     * listChannel is handed to the adapter once in initChannelList and is afterwards only cleared
     * and refilled in place; sourseListChannel keeps every parsed channel so that search can
     * rebuild the shown list.
     */
    private ArrayList<Channel> listChannel, sourseListChannel;
    private ColorGenerator generator;
    private ChannelAdapter adapter;
    private String name;
    private String uri;
    /**
     * Index into listChannel of the long-pressed channel, shared by the three menu buttons and the
     * cast dialog.
     */
    private int select_position;
    /**
     * Card currently highlighted by a long press; it is reset to white when the menu closes or
     * another card is pressed.
     */
    private CardView view_selected = null;
    private boolean isUrl;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, null);
        toolbarSearch = view.findViewById(R.id.toolbar);
        menu = view.findViewById(R.id.menu);
        menu.setMenuButtonColorNormal(iptvApp.get().colorPrimary);
        menu.setMenuButtonColorPressed(iptvApp.get().colorPrimaryDark);
        menu.setMenuButtonColorRipple(iptvApp.get().colorPrimaryDark);
        fab1 = view.findViewById(R.id.fab1);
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
        pb = view.findViewById(R.id.progressBar);
        // Tints the loading spinner with the app's dark primary colour.
        pb.getIndeterminateDrawable().setColorFilter(iptvApp.get().colorPrimaryDark, PorterDuff.Mode.SRC_IN);
        generator = ColorGenerator.MATERIAL;

        // Without arguments nothing is loaded and no list, menu or search listeners are set up;
        // only the broadcast receivers below are registered.
        Bundle bundle = getArguments();
        if (bundle != null) {
            name = bundle.getString(TITLE);
            uri = bundle.getString(URI);
            isUrl = bundle.getBoolean(ISURL);
            // Both lists must exist before downloadFile, because the parse task clears and fills
            // sourseListChannel and later copies it into listChannel.
            sourseListChannel = new ArrayList<>();
            listChannel = new ArrayList<>();
            downloadFile();
            toolbarSearch.setTitle(name);
            try {
                // The toolbar star shows whether this playlist is the autoload one; a database
                // failure is printed and the star keeps its default.
                toolbarSearch.setFavorite(iptvApp.get().db.getFavorites().isAutoload(uri));
            } catch (Exception e) {
                e.printStackTrace();
            }

            initChannelList();

            menu.setClosedOnTouchOutside(true);

            // Closing the menu, including by a touch outside it, removes the card highlight and
            // fades the menu out; while the menu is visible, onChannel ignores taps.
            menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {
                    if (!opened) {
                        if (view_selected != null)
                            view_selected.setCardBackgroundColor(android.graphics.Color.WHITE);
                        fadeOut(menu);
                    }
                }
            });

            // Toggles the favorite according to the state read at long press: it updates the
            // database and the channel object, then posts EventAddFavorite for other screens. Any
            // failure is swallowed, and the menu still closes.
            fab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (isFavorite) {
                            iptvApp.get().db.getFavorites().delete(listChannel.get(select_position).getUrl());
                            listChannel.get(select_position).setFavorite(false);
                        } else {
                            listChannel.get(select_position).setFavorite(true);
                            iptvApp.get().db.getFavorites().insert(listChannel.get(select_position));
                        }
                        EventBus.getDefault().post(new EventAddFavorite(listChannel.get(select_position)));
                    } catch (Exception e) {
                    }
                    menu.close(true);
                }
            });
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(listChannel.get(select_position).getUrl()), "video/*");
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                    }
                    menu.close(true);
                }
            });
            // With a connected cast route, this starts CastService in foreground mode after
            // recording the list and position through setBundle. Otherwise it opens the cast
            // dialog with next set to true, and the dialog's cast listener starts the same
            // service.
            fab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (iptvApp.get().castRoute.isConnected()) {
                        Intent intent = new Intent(getActivity(), CastService.class);
                        intent.setAction("action.startforeground");
                        setBundle(listChannel, select_position);
                        getActivity().startService(intent);
                    } else {
                        castConnectedDialog(true);
                    }
                    menu.close(true);
                }
            });
            // Rebuilds the shown list from the full list each time the text changes. For example,
            // with 10 channels the query "3" shows only the channel at index 2, while "0" or "12"
            // shows nothing. Any other text keeps the channels whose name contains it, ignoring
            // case, so "news" matches "BBC News". A non-numeric empty query keeps every channel,
            // because indexOf of an empty string is 0.
            toolbarSearch.setOnQueryChangeListener(new ToolbarSearch.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, String newQuery) {
                    listChannel.clear();
                    // A numeric query selects the channel with that number
                    if (Utils.isInteger(newQuery)) {
                        int pos = Integer.parseInt(newQuery);
                        if (pos > 0 && pos <= sourseListChannel.size())
                            listChannel.add(sourseListChannel.get(pos - 1));
                    } else {
                        for (Channel channel : sourseListChannel) {
                            if (channel.getName().toLowerCase().indexOf(newQuery.toLowerCase()) != -1) {
                                listChannel.add(channel);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            toolbarSearch.setOnClearQueryListener(new ToolbarSearch.OnClearQueryListener() {
                @Override
                public void onClearQueryListener() {
                    // Refills only when the sizes differ, which skips a redundant refresh when the
                    // list is already complete.
                    if (listChannel.size() != sourseListChannel.size()) {
                        listChannel.clear();
                        listChannel.addAll(sourseListChannel);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // Any touch on the list takes focus away from the search field; returning false lets
            // the list still scroll and handle clicks.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    toolbarSearch.clearFocus();
                    recyclerView.setFocusable(true);
                    return false;
                }
            });

            // Checking the star stores this playlist's name, location and URL flag as the one to
            // autoload; unchecking it clears the autoload entry.
            toolbarSearch.setFavoriteClickListener(new ToolbarSearch.OnFavoriteClickListener() {
                @Override
                public void onClick(boolean isFavorite) {
                    if (isFavorite) {
                        iptvApp.get().db.getFavorites().setAutoload(name, uri, isUrl);
                    } else {
                        iptvApp.get().db.getFavorites().clearAutoload();
                    }
                }
            });

            toolbarSearch.setCastClickListener(new ToolbarSearch.OnCastClickListener() {
                @Override
                public void onCastClickListener() {
                    castConnectedDialog(false);
                }
            });

            // Switches between grid and list and flips the app-wide autofit setting. It saves the
            // first visible position before the swap and scrolls back to it afterwards, because a
            // new layout manager starts at the top. EventChangeListType is then posted so other
            // screens can follow.
            toolbarSearch.setChangeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentPosition = findFirstVisibleItemPosition(recyclerView);
                    iptvApp.get().setAutoFit(!iptvApp.get().isAutoFit());
                    if (iptvApp.get().isAutoFit()) {
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    }
                    adapter.setGrid(iptvApp.get().isAutoFit());
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(currentPosition);
                    EventBus.getDefault().post(new EventChangeListType());
                }
            });
        }
        // Registered on every view creation and unregistered in onDestroyView, so each view has
        // exactly one pair of receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateUIReceiver, new IntentFilter("refreshChannel"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCastConnectedReceiver, new IntentFilter("castConnected"));
        return view;
    }

    /**
     * Creates the adapter over listChannel and picks grid or list from the autofit setting. The
     * column count comes from Utils.getItemsCount with the column width dimension. The grid
     * manager is kept in a field so the layout toggle can reuse it. The scroll listener moves the
     * toolbar up by the reported distance, so it slides out as the list scrolls.
     */
    public void initChannelList() {
        adapter = new ChannelAdapter(getContext(), listChannel, false, this);
        adapter.setGrid(iptvApp.get().isAutoFit());
        gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
        if (iptvApp.get().isAutoFit()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()) {
            @Override
            public void onMoved(int distance) {
                toolbarSearch.setTranslationY(-distance);
            }
        });
    }

    /**
     * Only the grid depends on screen width, so only the grid manager is rebuilt with a fresh
     * column count, keeping the first visible item in view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (iptvApp.get().isAutoFit()) {
            int currentPosition = findFirstVisibleItemPosition(recyclerView);
            gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.scrollToPosition(currentPosition);
        }
    }

    /**
     * Passes next to CastDialog. A successful check marks the toolbar cast button as connected,
     * and the dialog's cast action starts CastService for the selected channel, just as fab3 does.
     */
    private void castConnectedDialog(boolean next) {
        CastDialog castDialog = new CastDialog(getActivity(), next);
        castDialog.setOwnerActivity(getActivity());
        castDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        castDialog.setOnCheckListener(new CastDialog.OnCheckListener() {
            @Override
            public void onCheck() {
                toolbarSearch.setCastConneted(true);
            }
        });
        castDialog.setOnCastListener(new CastDialog.OnCastListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), CastService.class);
                intent.setAction("action.startforeground");
                setBundle(listChannel, select_position);
                getActivity().startService(intent);
            }
        });
        castDialog.show();
    }

    /**
     * Local "refreshChannel" broadcasts redraw the list, for example after favorite or logo data
     * changes elsewhere.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * A local "castConnected" broadcast marks the toolbar cast button as connected.
     */
    private BroadcastReceiver mCastConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toolbarSearch.setCastConneted(true);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateUIReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCastConnectedReceiver);
    }

    private void downloadFile() {
        showPbBar(true);
        if (isUrl) {
            try {
                Request request = new Request.Builder()
                        .url(uri.trim().replaceAll(" ", "").replaceAll("\\s+", ""))
                        .build();
                NetworkClient.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (isAdded()) {
                            showToast("" + e.getMessage());
                            showPbBar(false);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (isAdded()) {
                            if (response.isSuccessful()) {
                                try {
                                    // Without a Content-Type header the type is null, and the
                                    // parser detects the format as it does for files.
                                    new Parse(response.body().byteStream(), response.header("Content-Type")).execute();
                                } catch (Exception e) {
                                    response.close();
                                    showToast("" + e.getMessage());
                                    showPbBar(false);
                                }
                            } else {
                                try {
                                    // Non-success replies show the status code followed by the
                                    // body text, for example "404" and the server's error page.
                                    showToast(response.code() + " " + response.body().string());
                                } catch (Exception e) {
                                    showToast("" + e.getMessage());
                                }
                                showPbBar(false);
                            }
                        } else {
                            // A reply that arrives after the fragment is detached is closed so the
                            // connection is released.
                            response.close();
                        }
                    }
                });
            } catch (Exception e) {
                // Catches failures thrown while the request is built, such as a URL that OkHttp
                // cannot parse.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                showPbBar(false);
            }
        } else {
            try {
                // For a local path, the content type is guessed from the file name's extension and
                // may be null; a missing file throws here and is reported in a toast.
                File file = new File(uri);
                InputStream input = new FileInputStream(file);
                String type = URLConnection.guessContentTypeFromName(file.getName());
                new Parse(input, type).execute();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                showPbBar(false);
            }
        }
    }

    /**
     * While loading, the spinner takes the toolbar's place; the check skips the UI update when
     * there is no attached activity.
     */
    private void showPbBar(final boolean show) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        toolbarSearch.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);
                    } else {
                        toolbarSearch.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * isAdded is checked again inside the runnable because it runs later, when the fragment may
     * already be detached.
     */
    private void showToast(final String message) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Fills sourseListChannel on a worker thread; listChannel and the adapter are touched only in
     * onPostExecute on the main thread.
     */
    private class Parse extends AsyncTask<Void, Void, Void> {

        InputStream input = null;
        String contentType = null;

        private Parse(InputStream input, String contentType) {
            this.input = input;
            this.contentType = contentType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Clearing first means a repeated parse replaces the channels rather than appending to
            // them.
            sourseListChannel.clear();
            try {
                AutoDetectParser parser = new AutoDetectParser();
                Playlist playlist = new Playlist();
                // The parser receives the location and the content type, which may be null,
                // alongside the stream so it can detect the playlist format.
                parser.parse(uri, contentType, input, playlist);
                for (int i = 0; i < playlist.getPlaylistEntries().size(); i++) {
                    PlaylistEntry playlistEntry = playlist.getPlaylistEntries().get(i);
                    try {
                        // Non-breaking spaces (character 160) become normal spaces before
                        // trimming, so the name used for search and logo lookup is plain text. An
                        // entry whose lookups throw is skipped silently. Numbers come from the
                        // list's current size, so they stay contiguous: if the second entry is
                        // skipped, the third becomes channel 2, which is the number numeric search
                        // uses.
                        String cname = playlistEntry.get("playlist_metadata").replace(String.valueOf(Character.toChars(160)), " ").trim();
                        sourseListChannel.add(new Channel(cname, sourseListChannel.size() + 1, playlistEntry.get("uri"), iptvApp.get().db.getLogo().findImg(cname), false, generator.getRandomColor()));
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in every case, whether it came from the network or from a
                // file.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        /**
         * Hides the spinner and shows the whole parsed list; a failure here is only logged.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                showPbBar(false);
                listChannel.clear();
                listChannel.addAll(sourseListChannel);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onChannel(int position) {
        if (menu.getVisibility() == View.GONE) {
            if (iptvApp.get().getPositionPlayer() == 0) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                setBundle(listChannel, position);
                startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(iptvApp.get().listPlayers.get(iptvApp.get().getPositionPlayer()).getPackageName());
                    intent.setDataAndType(Uri.parse(listChannel.get(position).getUrl()), "video/*");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Highlights the pressed card in the primary colour, records its position for the menu buttons
     * and fades the menu in. It then reads the favorite state by URL, so fab1 offers "delete" for
     * a favorite and "add" otherwise, with the matching star icon.
     */
    @Override
    public void onLongChannel(CardView view, int position) {
        // A card pressed before loses its highlight.
        if (this.view_selected != null)
            this.view_selected.setCardBackgroundColor(android.graphics.Color.WHITE);
        this.view_selected = view;
        this.view_selected.setCardBackgroundColor(iptvApp.get().colorPrimary);
        this.select_position = position;
        fadeIn(menu);
        isFavorite = iptvApp.get().db.getFavorites().isFavorite(listChannel.get(position).getUrl());
        if (isFavorite) {
            fab1.setImageResource(R.drawable.ic_star);
            fab1.setLabelText(getString(R.string.delete_fav));
        } else {
            fab1.setImageResource(R.drawable.ic_star_select);
            fab1.setLabelText(getString(R.string.add_fav));
        }
    }
}
