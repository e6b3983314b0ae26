/*
 * Loads an IPTV playlist from a URL or a local file on a background task, turns each entry into a
 * channel numbered from one, and shows the channels in a searchable grid. sourseListChannel holds
 * the full parsed result and listChannel is the filtered copy that backs the adapter; searching
 * rebuilds listChannel from the source list and then notifies the adapter. A tap plays a channel
 * in the built-in player or in a chosen external app. A long press records select_position and
 * opens a floating menu whose buttons toggle the favorite, open the channel in any video app or
 * cast it, all acting on that recorded position. Local broadcasts registered in onCreateView and
 * unregistered in onDestroyView refresh the grid and the cast icon.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.adapters.ChannelAdapter;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.channel;
import com.zallalio.iptv_player_pro.service.CastService;
import com.zallalio.iptv_player_pro.ui.VideoActivity;
import com.zallalio.iptv_player_pro.utils.Utils;
import com.zallalio.iptv_player_pro.widgets.CastDialog;
import com.zallalio.iptv_player_pro.widgets.CustomAskDialog;
import com.zallalio.iptv_player_pro.widgets.ToolbarSearch;
import com.zallalio.playlistparser.parser.AutoDetectParser;
import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ChannelTV extends Fragment {
    private static final String TAG = "ChannelTV";
    private GridView gridView;
    /**
     * Backs the adapter and is never reassigned after the adapter is built, so every update is a
     * clear and add followed by notifyDataSetChanged.
     */
    private ArrayList<channel> listChannel;
    /**
     * Full parsed playlist, filled on the worker thread; each channel's number equals its
     * one-based index here, which numeric search relies on.
     */
    private ArrayList<channel> sourseListChannel;
    ChannelAdapter adapter;
    /**
     * Card highlighted by the last long press; it is reset to white when the menu closes.
     */
    private CardView view_selected = null;
    private FloatingActionMenu menu;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;
    /**
     * Set true on a long press and cleared only when the menu's fade-out ends, so item taps stay
     * blocked until the menu has fully disappeared.
     */
    private boolean open = false;

    /**
     * Computed at long press for the selected channel; fab1 uses it to choose between deleting and
     * inserting the favorite.
     */
    private boolean isFavorite;

    /**
     * Index into the current listChannel of the long-pressed item, read by all three menu buttons
     * and by the cast dialog's start action.
     */
    private int select_position;

    private ToolbarSearch toolbarSearch;

    private ProgressBar pb;

    private String name, uri;
    private boolean isUrl;

    /**
     * Pixel sizes read from dimens; a top padding of defaultPadding + heightToolbar keeps the
     * first row below the visible toolbar.
     */
    private int heightToolbar;
    private int defaultPadding;

    /**
     * Argument keys the caller must put in the fragment's Bundle.
     */
    public final static String TITLE = "title";
    public final static String URI = "uri";
    public final static String ISURL = "isUrl";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.channel_tv, null);

        toolbarSearch = (ToolbarSearch) rootView.findViewById(R.id.toolbar);

        menu = (FloatingActionMenu) rootView.findViewById(R.id.menu);
        menu.setMenuButtonColorNormal(iptvApp.get().colorPrimary);
        menu.setMenuButtonColorPressed(iptvApp.get().colorPrimaryDark);
        menu.setMenuButtonColorRipple(iptvApp.get().colorPrimaryDark);

        fab1 = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        fab1.setColorNormal(iptvApp.get().colorPrimary);
        fab1.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab1.setColorRipple(iptvApp.get().colorPrimaryDark);

        fab1 = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        fab1.setColorNormal(iptvApp.get().colorPrimary);
        fab1.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab1.setColorRipple(iptvApp.get().colorPrimaryDark);

        fab2 = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        fab2.setColorNormal(iptvApp.get().colorPrimary);
        fab2.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab2.setColorRipple(iptvApp.get().colorPrimaryDark);

        fab3 = (FloatingActionButton) rootView.findViewById(R.id.fab3);
        fab3.setColorNormal(iptvApp.get().colorPrimary);
        fab3.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab3.setColorRipple(iptvApp.get().colorPrimaryDark);

        gridView = (GridView) rootView.findViewById(R.id.gridview_items);
        // Restores the saved layout mode: AUTO_FIT when the app setting is on, otherwise a single
        // column.
        gridView.setNumColumns(iptvApp.get().isAutoFit() ? GridView.AUTO_FIT : 1);

        pb = (ProgressBar) rootView.findViewById(R.id.progressBar);
        pb.getIndeterminateDrawable().setColorFilter(iptvApp.get().colorPrimaryDark, PorterDuff.Mode.SRC_IN);

        // Without arguments, no lists, adapter or listeners are set up; only the two receivers
        // below are registered.
        Bundle bundle = getArguments();
        if (bundle != null) {
            name = bundle.getString(TITLE);
            uri = bundle.getString(URI);
            isUrl = bundle.getBoolean(ISURL);

            sourseListChannel = new ArrayList<>();
            listChannel = new ArrayList<>();

            // execute() runs onPreExecute right away, which needs toolbarSearch and pb, both
            // already assigned above. onPostExecute is posted to the main thread and runs after
            // this method returns, so the adapter created below exists by then.
            new DownloadFile(uri, isUrl, name).execute();

            toolbarSearch.setTitle(name);
            // The toolbar star shows whether this playlist's uri is the one stored for autoload.
            toolbarSearch.setFavorite(iptvApp.get().db.getFavorites().isAutoload(uri));

            defaultPadding = (int) getResources().getDimension(R.dimen.default_padding);
            heightToolbar = (int) getResources().getDimension(R.dimen.height_toolbar);

            adapter = new ChannelAdapter(rootView.getContext(), R.layout.item_channel, listChannel, false);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored while the action menu is open or still fading out.
                    if (!menu.isOpened() && !open) {
                        // Player index 0 means the built-in VideoActivity, which receives the
                        // whole filtered list through app state and the tapped position as an
                        // extra, so both refer to the same list. Any other index selects an entry
                        // in listPlayers, and its package is sent an ACTION_VIEW with the channel
                        // URL.
                        if (iptvApp.get().getPositionPlayer() == 0) {
                            iptvApp.get().setChannels(listChannel);

                            Intent intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("position", position);
                            startActivity(intent);
                        } else
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage(iptvApp.get().listPlayers.get(iptvApp.get().getPositionPlayer()).getPackageName());
                                intent.setDataAndType(Uri.parse(listChannel.get(position).getUrl()), "video/*");
                                startActivity(intent);
                            } catch (Exception ex) {
                                // Covers failures such as the chosen player not being able to
                                // handle the intent.
                                Toast.makeText(view.getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                            }
                    }
                }
            });

            menu.setClosedOnTouchOutside(true);

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Highlights the pressed card until the menu's toggle listener resets it.
                    view_selected = (CardView) view.findViewById(R.id.cardView);
                    view_selected.setCardBackgroundColor(iptvApp.get().colorPrimary);
                    select_position = position;
                    open = true;
                    // The menu is made visible when the fade-in starts and is opened only once the
                    // fade-in finishes.
                    YoYo.with(Techniques.FadeIn).duration(600).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            menu.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            menu.open(true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(menu);

                    // The first button's icon and label reflect whether this channel's URL is
                    // already a favorite.
                    isFavorite = iptvApp.get().db.getFavorites().isFavorite(listChannel.get(position).getUrl());
                    if (isFavorite) {
                        fab1.setImageResource(R.mipmap.ic_star);
                        fab1.setLabelText(getString(R.string.delete_fav));
                    } else {
                        fab1.setImageResource(R.mipmap.ic_star_select);
                        fab1.setLabelText(getString(R.string.add_fav));
                    }
                    return false;
                }
            });

            menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {
                    // Only closing matters here: the highlight is cleared, the menu fades out, and
                    // only at the end of the fade is it hidden and open reset.
                    if (!opened) {
                        if (view_selected != null)
                            view_selected.setCardBackgroundColor(Color.WHITE);
                        YoYo.with(Techniques.FadeOut).duration(600).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                menu.setVisibility(View.GONE);
                                open = false;
                            }


                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(menu);
                    }
                }
            });

            // Deletes or inserts the favorite for the selected channel according to isFavorite
            // from the long press. An insert first marks the channel object as a favorite. The
            // "refresh" broadcast lets other screens reload. Exceptions are swallowed, and the
            // menu closes either way.
            fab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (isFavorite) {
                            iptvApp.get().db.getFavorites().delete(listChannel.get(select_position).getUrl());
                        } else {
                            listChannel.get(select_position).setFavorite(true);
                            iptvApp.get().db.getFavorites().insert(listChannel.get(select_position));
                        }

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("refresh"));
                    } catch (Exception ex) {
                    }

                    menu.close(true);
                }
            });

            // No package is set on the intent, so the system picks any app that can play the
            // selected URL.
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(listChannel.get(select_position).getUrl()), "video/*");
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(view.getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                    }
                    menu.close(true);
                }
            });

            // When the cast route is connected, the full filtered list and the selected position
            // go to CastService as a foreground start. Otherwise the cast dialog opens in connect
            // mode.
            fab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (iptvApp.get().CastRoute.isConnected()) {
                        iptvApp.get().setChannels(listChannel);

                        Intent intent = new Intent(getActivity(), CastService.class);
                        intent.setAction("action.startforeground");
                        intent.putExtra("position", select_position);
                        getActivity().startService(intent);
                    } else
                        castConnectedDialog(true);

                    menu.close(true);
                }
            });

            // Tracks the scroll direction by comparing the first visible item with its previous
            // value.
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int mLastFirstVisibleItem;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Scrolling down, e.g. from item 3 to 5, hides the toolbar and drops the top
                    // padding. Scrolling back up shows the toolbar, and only on reaching item 0 is
                    // the toolbar-height padding restored.
                    if (mLastFirstVisibleItem < firstVisibleItem) {
                        if (toolbarSearch.isToolsVisible())
                            toolbarSearch.hide();

                        gridView.setPadding(defaultPadding, defaultPadding, defaultPadding, 0);
                    }
                    if (mLastFirstVisibleItem > firstVisibleItem) {
                        if (!toolbarSearch.isToolsVisible())
                            toolbarSearch.show();

                        if (firstVisibleItem == 0)
                            gridView.setPadding(defaultPadding, (defaultPadding + heightToolbar), defaultPadding, 0);
                    }
                    // Stored for the next comparison; the value starts at 0, so the first scroll
                    // away from the top counts as downward.
                    mLastFirstVisibleItem = firstVisibleItem;
                }
            });

            toolbarSearch.setOnQueryChangeListener(new ToolbarSearch.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, String newQuery) {
                    // The filter is rebuilt from the full source list each time rather than
                    // narrowed from the previous result.
                    listChannel.clear();

                    // A numeric query selects a channel by number: "12" yields sourseListChannel
                    // index 11 if at least 12 channels exist. "0" or a number past the end leaves
                    // the list empty. Any other text is matched as a case-insensitive substring of
                    // the name.
                    if (Utils.isInteger(newQuery)) {
                        int index = Integer.parseInt(newQuery);
                        if (index > 0 && index <= sourseListChannel.size())
                            listChannel.add(sourseListChannel.get(index - 1));
                    } else
                        for (channel c : sourseListChannel) {
                            if (c.getName().toLowerCase().indexOf(newQuery.toLowerCase()) != -1)
                                listChannel.add(c);
                        }

                    adapter.notifyDataSetChanged();
                }
            });

            toolbarSearch.setOnClearQueryListener(new ToolbarSearch.OnClearQueryListener() {
                @Override
                public void onClearQueryListener() {
                    // A size difference is used to detect an active filter; when a filter already
                    // matches every channel, the list is left as it is because its contents are
                    // the same.
                    if (listChannel.size() != sourseListChannel.size()) {
                        listChannel.clear();
                        listChannel.addAll(sourseListChannel);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            gridView.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                                // Touching the grid takes focus away from the search
                                                // field.
                                                toolbarSearch.clearFocus();
                                                gridView.setFocusable(true);
                                                return false;
                                            }
                                        }
            );

            toolbarSearch.setFavoriteClickListener(new ToolbarSearch.OnFavoriteClickListener() {
                @Override
                public void onClick(boolean b) {
                    // Turning the star on stores this playlist's name, uri and isUrl as the
                    // autoload entry; turning it off clears the autoload entry.
                    if (b)
                        iptvApp.get().db.getFavorites().setAutoload(name, uri, isUrl);
                    else
                        iptvApp.get().db.getFavorites().clearAutoload();
                }
            });

            toolbarSearch.setCastClickListener(new ToolbarSearch.OnCastClickListener() {
                @Override
                public void onCastClickListener() {
                    // The toolbar cast button opens the dialog with connect set to false, unlike
                    // fab3, which passes true.
                    castConnectedDialog(false);
                }
            });

            toolbarSearch.setChangeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A zero-distance smooth scroll stops any fling in progress before the column
                    // count changes.
                    gridView.smoothScrollBy(0, 0);

                    // Switches between one column and AUTO_FIT and saves the choice so
                    // onCreateView restores it next time.
                    if (gridView.getNumColumns() == 1) {
                        iptvApp.get().setAutoFit(true);
                        gridView.setNumColumns(GridView.AUTO_FIT);
                    } else {
                        iptvApp.get().setAutoFit(false);
                        gridView.setNumColumns(1);
                    }

                    adapter.notifyDataSetChanged();

                    // The toolbar is assumed visible after the switch, so the top padding is reset
                    // to make room for it.
                    gridView.setPadding(defaultPadding, (defaultPadding + heightToolbar), defaultPadding, 0);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("refresh"));
                }
            });
        }

        // These registrations run on every onCreateView and are matched by the unregister calls in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateUIReceiver,
                new IntentFilter("refreshChannel"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateUIReceiver2,
                new IntentFilter("castConnected"));

        return rootView;
    }

    /**
     * If Utils reports the cast app as installed, a CastDialog opens: connect is passed through, a
     * successful check marks the toolbar icon as connected, and its cast action starts CastService
     * with the filtered list and select_position, as fab3 does. Otherwise a confirm dialog offers
     * the app's store listing, using the market scheme first and falling back to the web URL when
     * no activity handles that scheme.
     */
    private void castConnectedDialog(boolean connect){
        if (Utils.isAllCastInstalled(getActivity())) {
            final CastDialog dl = new CastDialog(getActivity(), connect);
            dl.setOwnerActivity(getActivity());
            dl.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dl.setOnCheckListener(new CastDialog.OnCheckListener() {
                @Override
                public void onCheck() {
                    toolbarSearch.setCastConneted(true);
                }
            });

            dl.setOnCastListener(new CastDialog.OnCastListener() {
                @Override
                public void onClick() {
                    iptvApp.get().setChannels(listChannel);

                    Intent intent = new Intent(getActivity(), CastService.class);
                    intent.setAction("action.startforeground");
                    intent.putExtra("position", select_position);
                    getActivity().startService(intent);
                }
            });

            dl.show();
        } else {
            CustomAskDialog ask = new CustomAskDialog(getActivity(), getString(R.string.confirm));
            ask.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ask.setOnAcceptButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.koushikdutta.cast")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.koushikdutta.cast")));
                    }
                }
            });

            ask.show();
        }
    }

    /**
     * Redraws the visible grid items on "refreshChannel" without changing the list's contents.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gridView.invalidateViews();
        }
    };

    /**
     * Marks the toolbar cast icon as connected when "castConnected" is broadcast.
     */
    private BroadcastReceiver mUpdateUIReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toolbarSearch.setCastConneted(true);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateUIReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateUIReceiver2);
    }

    /**
     * Reads its source from its own fields; the varargs passed to execute() are unused, and these
     * fields shadow the fragment's fields of the same names.
     */
    class DownloadFile extends AsyncTask<String, Integer, String> {
        String url;
        boolean isUrl;
        String name;

        public DownloadFile(String url, boolean isUrl, String name) {
            this.url = url;
            this.isUrl = isUrl;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The toolbar stays hidden and the progress bar shows until onPostExecute reverses
            // both.
            toolbarSearch.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }

        // Returns an error message, or null when the playlist was loaded.
        @Override
        protected String doInBackground(String... strings) {
            InputStream input = null;
            HttpURLConnection connection = null;

            // The source list is cleared here on the worker thread, so it is emptied again each
            // time the task runs.
            sourseListChannel.clear();

            try {
                if (isUrl) {
                    URL urlStream;
                    urlStream = new URL(url);

                    connection = (HttpURLConnection) urlStream.openConnection();
                    connection.connect();

                    // A non-200 status returns a message early; the finally block still
                    // disconnects the connection.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();

                    input = connection.getInputStream();
                } else
                    input = new FileInputStream(new File(url));

                // The MIME type comes from the server's Content-Type for URLs, or is guessed from
                // the file name's extension for local files; AutoDetectParser receives it with the
                // url to pick a format.
                String mimeType;
                if (isUrl)
                    mimeType = connection.getContentType();
                else {
                    File file = new File(url);
                    mimeType = URLConnection.guessContentTypeFromName(file.getName());
                }

                AutoDetectParser parser = new AutoDetectParser();
                Playlist resultPlaylist = new Playlist();
                parser.parse(url, mimeType, input, resultPlaylist);

                for (int i = 0; i < resultPlaylist.getPlaylistEntries().size(); i++) {
                    PlaylistEntry entry = resultPlaylist.getPlaylistEntries().get(i);

                    try {
                        // The display name is the entry's "playlist_metadata" with every char 160
                        // replaced by a space, then trimmed.
                        String name = entry.get("playlist_metadata").replace(String.valueOf((char) 160), " ").trim();

                        // Numbers come from the current list size, so skipped entries leave no
                        // gaps: entries A, a failing one and C become 1 and 2. The logo is looked
                        // up by the cleaned name. Any entry that throws is silently dropped.
                        sourseListChannel.add(new channel(name, sourseListChannel.size() + 1, entry.get("uri"), iptvApp.get().db.getLogo().findImg(name), false));
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
                // The exception text becomes the message that onPostExecute shows; the source list
                // is still copied to the grid afterwards.
                return e.toString();
            } finally {
                try {
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                toolbarSearch.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                // The load failed: its error message is shown over the empty list.
                if (file_url != null)
                    Toast.makeText(getActivity(), file_url, Toast.LENGTH_SHORT).show();

                // Copying the source list replaces any search result that was showing, so the grid
                // lists the whole playlist, or nothing if the load failed.
                listChannel.clear();
                listChannel.addAll(sourseListChannel);

                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                // Any exception during this UI update is only logged.
                Log.e(TAG, ex.toString());
            }
        }
    }
}
