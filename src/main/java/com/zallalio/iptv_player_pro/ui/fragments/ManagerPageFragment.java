/*
 * Keeps the user's playlist sources (a name plus either a remote URL or a local file path) in a
 * RecyclerView and mirrors each add, edit and delete into the database playlist table. Sources
 * arrive in four ways: the add dialog, a local broadcast carrying a picked file path, a VIEW
 * intent that launched the activity, or the stored autoload entry. A long press enters a selection
 * mode, where the delete menu and edit button act on the stored index. A plain tap opens the
 * source's channel list. sourseList is the same list the adapter holds, so every change to it must
 * be followed by a notify call.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.database.DBHelper;
import com.zallalio.filedialog.FileDialog;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.adapters.SourseAdapter;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Sourse;
import com.zallalio.iptv_player_pro.widgets.CustomDialog;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.util.ArrayList;

public class ManagerPageFragment extends BaseFragment implements SourseAdapter.Listener {

    private static final String TAG = "managerPage";
    private RecyclerView recyclerView;
    private SourseAdapter adapter;
    /**
     * The picker is started through getActivity(), so the activity's result callback gets this
     * code, not this fragment.
     */
    private static final int REQUEST_CODE = 6384;
    private ArrayList<Sourse> sourseList;
    /**
     * The card highlighted by the last long press; it is reset to white when the delete menu
     * closes.
     */
    private CardView view_delete = null;
    /**
     * Index of the long-pressed source, used later by delete and edit. It is checked against the
     * list size before each use, because the list may have shrunk since the press.
     */
    private int possition_select;
    /**
     * Set true on long press and cleared only when the add menu's fade-in ends after the delete
     * menu closes. Taps are ignored while it is set, so the touch that closes selection mode does
     * not also open a list.
     */
    private boolean open = false;
    private FloatingActionMenu menu;
    private FloatingActionMenu delete;
    private FloatingActionButton edit, fab1, fab2;
    private ProgressBar pb;
    /**
     * Expects "path" and "id" extras on the "path_file" action. A missing path makes the File
     * constructor throw; that is caught and logged, and nothing is added.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String path = intent.getStringExtra("path");
                File file = new File(path);
                // The display name is the last path segment, so a path ending in tv/list.m3u gives
                // "list.m3u". The false flag marks a local file rather than a URL. The random
                // colour is only in memory and is not passed to insert.
                sourseList.add(new Sourse(intent.getStringExtra("id"), file.getName(), path, false, ColorGenerator.MATERIAL.getRandomColor()));
                adapter.notifyDataSetChanged();
                iptvApp.get().db.getPlaylist().insert(intent.getStringExtra("id"), file.getName(), path, false);
                if (menu.isOpened()) {
                    menu.close(true);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root.
        View root = inflater.inflate(R.layout.fragment_manager_page, null);
        recyclerView = root.findViewById(R.id.rv_items);
        pb = root.findViewById(R.id.progressBar);
        // floating button ----------------------------

        delete = root.findViewById(R.id.delete);
        edit = root.findViewById(R.id.edit);

        menu = root.findViewById(R.id.menu);
        menu.setMenuButtonColorNormal(iptvApp.get().colorPrimary);
        menu.setMenuButtonColorPressed(iptvApp.get().colorPrimaryDark);
        menu.setMenuButtonColorRipple(iptvApp.get().colorPrimaryDark);

        edit.setColorNormal(iptvApp.get().colorPrimary);
        edit.setColorPressed(iptvApp.get().colorPrimaryDark);
        edit.setColorRipple(iptvApp.get().colorPrimaryDark);

        fab1 = root.findViewById(R.id.fab1);
        fab1.setColorNormal(iptvApp.get().colorPrimary);
        fab1.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab1.setColorRipple(iptvApp.get().colorPrimaryDark);

        fab2 = root.findViewById(R.id.fab2);
        fab2.setColorNormal(iptvApp.get().colorPrimary);
        fab2.setColorPressed(iptvApp.get().colorPrimaryDark);
        fab2.setColorRipple(iptvApp.get().colorPrimaryDark);

        pb.getIndeterminateDrawable().setColorFilter(iptvApp.get().colorPrimary, PorterDuff.Mode.SRC_IN);

        menu.setClosedOnTouchOutside(true);
        delete.setClosedOnTouchOutside(true);
        delete.setIconAnimated(false);

        // end floating ---------------------
        sourseList = iptvApp.get().db.getPlaylist().getList();

        initSourseList();

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(getActivity(), "", false);
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The new id is the current time in milliseconds, as text.
                        String id = System.currentTimeMillis() + "";
                        // The true flag marks a remote URL source, which is what later makes the
                        // edit button available for it.
                        sourseList.add(new Sourse(id, dialog.getName(), dialog.getUrl(), true, ColorGenerator.MATERIAL.getRandomColor()));
                        adapter.notifyDataSetChanged();
                        iptvApp.get().db.getPlaylist().insert(id, dialog.getName(), dialog.getUrl(), true);
                    }
                });
                dialog.addCancelButton(getString(R.string.cancel));
                dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                // A transparent window background lets only the dialog's own layout show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                menu.close(true);
            }
        });
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                Intent intent = new Intent(getActivity(), FileDialog.class);
                // The picker opens at /sdcard and lists only files with these five playlist
                // extensions.
                intent.putExtra("START_PATH", "/sdcard");
                String[] formats = new String[]{"m3u", "asx", "m3u8", "pls", "xspf"};
                intent.putExtra("FORMAT_FILTER", formats);

                getActivity().startActivityForResult(intent, REQUEST_CODE);
            }
        });
        delete.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // opened is false when the delete menu closes: the card colour is reset, the add
                // menu fades back and edit is hidden.
                if (!opened) {
                    if (view_delete != null)
                        view_delete.setCardBackgroundColor(Color.WHITE);
                    // The add menu is made visible when the fade-in starts; open is cleared only
                    // when it ends, so taps stay blocked for the 600 ms animation.
                    YoYo.with(Techniques.FadeInUp).duration(600).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            menu.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            open = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).playOn(menu);
                    if (edit.getVisibility() == View.VISIBLE) {

                        hideButton(edit, Techniques.FadeOut);
                    }
                }
            }
        });
        delete.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a non-empty list and an in-range index; otherwise the click does nothing
                // and the delete menu stays open.
                if (sourseList != null && sourseList.size() > 0 && possition_select < sourseList.size()) {
                    // The database row is deleted first, while the item and its id can still be
                    // read from the list.
                    iptvApp.get().db.getPlaylist().delete(sourseList.get(possition_select).getId());
                    sourseList.remove(possition_select);
                    adapter.notifyItemRemoved(possition_select);
                    // Rows after the removed one shift down by one. For example, removing index 1
                    // of 4 moves the old rows 2 and 3 to 1 and 2, and this rebinds them so their
                    // click positions match.
                    adapter.notifyItemRangeChanged(possition_select, adapter.getItemCount());
                    delete.close(false);
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourseList != null && sourseList.size() > 0 && possition_select < sourseList.size()) {
                    final CustomDialog dialog = new CustomDialog(getActivity(), "", false);
                    dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index is checked again at accept time, because the list may have
                            // changed while the dialog was open.
                            if (sourseList != null && sourseList.size() > 0 && possition_select < sourseList.size()) {
                                iptvApp.get().db.getPlaylist().update(sourseList.get(possition_select).getId(), dialog.getName(), dialog.getUrl());
                                // Replaces the item but keeps its id. It is stored as a URL source
                                // again, since edit is only shown for URL sources, and it gets a
                                // new random colour.
                                sourseList.set(possition_select, new Sourse(sourseList.get(possition_select).getId(), dialog.getName(), dialog.getUrl(), true, ColorGenerator.MATERIAL.getRandomColor()));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    dialog.addCancelButton(getString(R.string.cancel));
                    dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    // Prefills the dialog with the selected source's current name and URL.
                    dialog.setName(sourseList.get(possition_select).getName());
                    dialog.setUrl(sourseList.get(possition_select).getUrl());
                    delete.close(false);
                }
            }
        });
        // register reciever

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateUIReceiver, new IntentFilter("path_file"));

        // Handles the launching intent once, not again when the page is recreated with its saved
        // state. A missing action, scheme or data throws here; it is only logged and the page
        // still loads.
        try {
            Intent intent = getActivity().getIntent();
            if (intent != null && savedInstanceState == null) {
                if (intent.getAction().compareTo(Intent.ACTION_VIEW) == 0) {
                    String scheme = intent.getScheme();
                    String id = System.currentTimeMillis() + "";
                    if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                        String url = intent.getData().toString();
                        // The name is the text after the last '/', so a URL ending in
                        // /lists/tv.m3u gives "tv.m3u". A URL ending in '/' gives an empty name.
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        sourseList.add(new Sourse(id, name, url, true, ColorGenerator.MATERIAL.getRandomColor()));
                        adapter.notifyDataSetChanged();
                        iptvApp.get().db.getPlaylist().insert(id, name, url, true);
                        // Opens the entry just appended, which is the last element of the list.
                        openListChannel(sourseList.get(sourseList.size() - 1).getUrl(), sourseList.get(sourseList.size() - 1).isURL(), sourseList.get(sourseList.size() - 1).getName());
                    } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                        String path = intent.getData().getPath();
                        File file = new File(path);
                        sourseList.add(new Sourse(id, file.getName(), path, false, ColorGenerator.MATERIAL.getRandomColor()));
                        adapter.notifyDataSetChanged();
                        iptvApp.get().db.getPlaylist().insert(id, file.getName(), path, false);
                        openListChannel(sourseList.get(sourseList.size() - 1).getUrl(), sourseList.get(sourseList.size() - 1).isURL(), sourseList.get(sourseList.size() - 1).getName());
                    }
                } else {
                    // Index 0 is used as the title, 1 as the URL and 2 as the URL flag: any
                    // integer above zero, such as "1", means a URL. Text that is not a number
                    // throws and is logged by the catch below.
                    String[] url_autoload = iptvApp.get().db.getFavorites().getAutoload();
                    if (url_autoload != null)
                        openListChannel(url_autoload[1], Integer.parseInt(url_autoload[2]) > 0, url_autoload[0]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers the receiver each time the view is created, so unregistering here
        // leaves at most one registration per live view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateUIReceiver);
    }

    private void initSourseList() {
        // Passing this fragment as the listener routes row taps to onClick and long presses to
        // onLongClick.
        adapter = new SourseAdapter(getActivity(), sourseList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

    }


    /**
     * Passes title, URI and URL flag to ChannelsFragment. It is added over frame2 and put on the
     * back stack, so Back removes it and returns to this list.
     */
    private void openListChannel(String url, boolean isUrl, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("uri", url);
        bundle.putBoolean("isUrl", isUrl);
        ChannelsFragment channelsFragment = new ChannelsFragment();
        channelsFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().add(R.id.frame2, channelsFragment).addToBackStack(null).commit();
    }

    @Override
    public void onClick(int possition) {
        // Taps are ignored while the delete menu is open or while the selection-mode exit
        // animation is still running.
        if (!delete.isOpened() && !open) {
            if (sourseList != null && sourseList.size() > 0 && possition < sourseList.size()) {
                openListChannel(sourseList.get(possition).getUrl(), sourseList.get(possition).isURL(), sourseList.get(possition).getName());
            }
        }
    }

    @Override
    public void onLongClick(CardView view, int possition) {
        // Selection mode: highlights the card, records the index, hides the add menu, shows edit
        // only for URL sources and opens the delete menu. The delete menu's own button then
        // performs the delete.
        view_delete = view;
        view_delete.setCardBackgroundColor(iptvApp.get().colorPrimary);
        possition_select = possition;
        open = true;
        hideButton(menu, Techniques.FadeOutDown);
        if (sourseList.get(possition_select).isURL())
            showButton(edit, Techniques.FadeIn);
        delete.open(true);
    }
}
