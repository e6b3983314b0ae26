/*
 * Main screen: a two-tab pager with favorites and playlists, and a sliding settings menu on the
 * right whose rows read and write settings in the app object. The theme index picks the theme and
 * the palette before the layout is inflated, and changing it restarts the activity. TV program
 * sources come from the database once defaults are inserted. Choosing, editing or deleting a
 * source keeps two parallel lists and the stored source index in step, and can start ParserService
 * to fetch the guide. Player choices are the built-in player plus apps that answer a video view
 * intent.
 */
package com.zallalio.iptv_player_pro.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.CastConnected;
import com.zallalio.iptv_player_pro.model.InfoPlayer;
import com.zallalio.iptv_player_pro.model.ProgramSource;
import com.zallalio.iptv_player_pro.service.CastService;
import com.zallalio.iptv_player_pro.ui.fragments.FavoritePageFragment;
import com.zallalio.iptv_player_pro.ui.fragments.ManagerPageFragment;
import com.zallalio.iptv_player_pro.utils.Utils;
import com.zallalio.iptv_player_pro.widgets.CustomDialog;
import com.zallalio.iptv_player_pro.widgets.SelectionDialog;
import com.zallalio.iptv_player_pro.widgets.ThemePickerDialog;
import com.zallalio.iptv_player_pro.widgets.TimeShiftDialog;
import com.zallalio.xmltv.ParserService;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Matched in onActivityResult, where an OK result's "RESULT_PATH" extra is broadcast locally
     * as "path_file".
     */
    private final static int REQUEST_CODE = 6384;
    private SlidingMenu menu;
    private TextView tv_source;
    /**
     * Names of the sources in listSourse, in the same order. Every add, set and remove touches
     * both lists at the same index. Both stay null until initEPG runs, and the click handlers
     * return early while they are null.
     */
    private ArrayList<String> listSourseString;
    private ArrayList<ProgramSource> listSourse;
    private AppCompatCheckBox checkDisableEPG;
    /**
     * Set when a theme change finishes this instance to start a new one, so that onDestroy keeps
     * the cast state and the cast service.
     */
    private boolean restartForTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate and setContentView so that the inflated views take the
        // chosen theme.
        setTheme(Utils.getStyleTheme(iptvApp.get().getPositionTheme()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Primary palette indexed by theme position. The theme picker below also uses it, for the
        // colors it shows and for the current color.
        final int[] colors = Utils.colorChoice(this, R.array.colors_primary);
        int position = iptvApp.get().getPositionTheme();
        // The theme colors are stored in the app object so that other code draws with the same
        // palette.
        iptvApp.get().colorPrimary = colors[position];
        iptvApp.get().colorPrimaryDark = Utils.colorChoicePosition(this, R.array.colors_primaryDark, position);
        iptvApp.get().colorAccent = Utils.colorChoicePosition(this, R.array.colors_accent, position);
        iptvApp.get().colorBgMain = Utils.colorChoicePosition(this, R.array.colors_bg_main, position);
        iptvApp.get().colorSelectTv = Utils.colorChoicePosition(this, R.array.colors_selectTv, position);


        // Tab 0 is favorites and tab 1 is playlists. onPageSelected below depends on that order.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(FragmentPagerItem.of(getString(R.string.favorite), FavoritePageFragment.class))
                .add(FragmentPagerItem.of(getString(R.string.playlists), ManagerPageFragment.class))
                .create());

        final ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
        viewPagerTab.setBackgroundColor(iptvApp.get().colorPrimary);
        viewPagerTab.setSelectedIndicatorColors(iptvApp.get().colorAccent);
        viewPagerTab.setViewPager(viewPager);
        // With two pages, a limit of 2 keeps both fragments alive. setCurrentItem(1) opens on
        // playlists.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(1);

        // The menu sits on the right and slides the whole content. Full-screen touch lets a swipe
        // from anywhere open it.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.setting_menu);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // On page 0 a right-to-left swipe must move the pager to page 1, so the menu's
                // swipe is turned off there. On page 1 there is no further page, and the same
                // swipe opens the menu.
                switch (position) {
                    case 0:
                        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                        break;
                    case 1:
                        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        tv_source = findViewById(R.id.tv_source);
        checkDisableEPG = findViewById(R.id.checkBoxDisableEPG);

        // initEPG runs only when insertDefault calls back. Until then listSourse is null, and the
        // source handlers do nothing.
        iptvApp.get().db.getTvSource().insertDefault(this, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

                initEPG();
            }
        });

        menu.findViewById(R.id.changeTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Showing a dialog on a finishing activity would attach it to a window that is
                // going away, so the click is ignored.
                if (isFinishing()) {
                    return;
                }

                final ThemePickerDialog dialog = new ThemePickerDialog(MainActivity.this,
                        colors, colors[iptvApp.get().getPositionTheme()],
                        iptvApp.get().getPositionTheme(), 5);

                dialog.setOnAcceptButtonClickListener(new ThemePickerDialog.OnCheckListener() {
                    @Override
                    public void onCheck(int color, int position) {


                        // The theme is applied only in onCreate, so a change restarts this
                        // activity. A connected cast goes on and is sent the new color.
                        if (iptvApp.get().getPositionTheme() != position) {
                            iptvApp.get().setPositionTheme(position);
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            startActivity(intent);
                            // The flag is set before finish() so that onDestroy of this instance
                            // skips the cast reset.
                            restartForTheme = true;
                            finish();
                            if (iptvApp.get().castRoute.isConnected()) {
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("castservice").putExtra("color", color));
                            }
                        }

                    }

                });
                dialog.setOwnerActivity(MainActivity.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

            }
        });


        menu.findViewById(R.id.root_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The source list has not loaded yet, so there is nothing to show.
                if (listSourse == null) return;

                final SelectionDialog d = new SelectionDialog(MainActivity.this, listSourseString);
                d.setOnItemSelectedListener(new SelectionDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {

                        if (listSourse == null) return;

                        // Choosing a source also clears the disable-EPG setting and its checkbox,
                        // so the guide is parsed even if it was off.
                        iptvApp.get().setPositionProgram(position);
                        tv_source.setText(listSourseString.get(position));
                        startService(new Intent(MainActivity.this, ParserService.class).putExtra("url", Utils.urlTvProgram()));
                        iptvApp.get().setDisableEPG(false);
                        checkDisableEPG.setChecked(false);
                    }
                });

                d.setOnLongItemSelectedListener(new SelectionDialog.OnLongItemSelectedListener() {
                    @Override
                    public void onLongItemSelected(final int position) {

                        // A long press opens the options from R.array.option_sourse_tv. Option 0
                        // edits the source and any other option deletes it.
                        ArrayList<String> options = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.option_sourse_tv)));
                        SelectionDialog optionsDialog = new SelectionDialog(MainActivity.this, options);
                        optionsDialog.setOnItemSelectedListener(new SelectionDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int option) {

                                if (option == 0//edit
                                        ) {

                                    final CustomDialog dialog = new CustomDialog(MainActivity.this, "", true);
                                    dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // The database row is found by the old name, then both
                                            // lists are replaced at the same index. The label
                                            // changes only when the edited source is the current
                                            // one.
                                            iptvApp.get().db.getTvSource().updateData(listSourse.get(position).getName()
                                                    , dialog.getName(), dialog.getUrl());
                                            listSourse.set(position, new ProgramSource(dialog.getName(), dialog.getUrl()));
                                            listSourseString.set(position, dialog.getName());

                                            if (position == iptvApp.get().getPositionProgram())
                                                tv_source.setText(listSourseString.get(position));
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

                                    // The fields are prefilled with the source's current name and
                                    // URL.
                                    dialog.setName(listSourse.get(position).getName());
                                    dialog.setUrl(listSourse.get(position).getUrl());
                                } else {//delete
                                    // The row is deleted by name, and the entry is removed from
                                    // both lists at the same index.
                                    iptvApp.get().db.getTvSource().delete(listSourse.get(position).getName());
                                    listSourse.remove(position);
                                    listSourseString.remove(position);
                                    // Deleting the current source moves the selection. At index 0
                                    // it stays 0, now the next source, or the label is cleared if
                                    // the list is empty. Otherwise it moves to the previous one.
                                    // Example: sources A, B, C with current index 2; deleting 2
                                    // selects 1 (B), and the guide is re-parsed unless EPG is
                                    // disabled.
                                    if (iptvApp.get().getPositionProgram() == position) {
                                        if (position == 0) {
                                            if (listSourse.size() != 0) {
                                                //set first source
                                                iptvApp.get().setPositionProgram(position);
                                                tv_source.setText(listSourseString.get(position));
                                                if (!iptvApp.get().isDisableEPG())
                                                    startService(new Intent(MainActivity.this, ParserService.class).putExtra("url", Utils.urlTvProgram()));
                                            } else {
                                                iptvApp.get().setPositionProgram(position);
                                                tv_source.setText("");
                                            }
                                        } else {
                                            iptvApp.get().setPositionProgram(position - 1);
                                            tv_source.setText(listSourseString.get(position - 1));
                                            if (!iptvApp.get().isDisableEPG())
                                                startService(new Intent(MainActivity.this, ParserService.class).putExtra("url", Utils.urlTvProgram()));
                                        }
                                    }
                                    // Later entries shift down by one, so a stored index above the
                                    // removed one is decremented. Example: current index 2 (C) and
                                    // delete 0: the index becomes 1, which is still C.
                                    if (iptvApp.get().getPositionProgram() > position) {
                                        iptvApp.get().setPositionProgram(iptvApp.get().getPositionProgram() - 1);
                                    }
                                }
                            }
                        });
                        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        optionsDialog.show();

                    }
                });
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.show();

            }
        });
        findViewById(R.id.add_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CustomDialog dialog = new CustomDialog(MainActivity.this, "", true);
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listSourse == null) return;

                        // Passes the current size, which is the index the new entry takes at the
                        // end of both lists.
                        iptvApp.get().db.getTvSource().insert(dialog.getName(), dialog.getUrl(), listSourse.size());
                        listSourse.add(new ProgramSource(dialog.getName(), dialog.getUrl()));
                        listSourseString.add(dialog.getName());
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
            }
        });

        final TextView timeShiftText = findViewById(R.id.timeShiftText);
        // The label shows the stored time-shift setting and is refreshed when the dialog accepts.
        timeShiftText.setText(Utils.timeShiftPosition(this, iptvApp.get().getPositionTimeShift()));
        menu.findViewById(R.id.timeShift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimeShiftDialog d = new TimeShiftDialog(MainActivity.this,
                        MainActivity.this.getString(R.string.time_shift), iptvApp.get().getPositionTimeShift());
                d.setOnAcceptButtonClickListener(new TimeShiftDialog.OnCheckListener() {
                    @Override
                    public void onCheck(int position) {
                        iptvApp.get().setPositionTimeShift(position);
                        timeShiftText.setText(Utils.timeShiftPosition(MainActivity.this, position));
                    }
                });
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.show();
            }
        });


        final AppCompatCheckBox checkBoxDescr = findViewById(R.id.checkBoxDescr);
        checkBoxDescr.setChecked(iptvApp.get().isDescrTVprogram());
        menu.findViewById(R.id.descriptionCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored flag, and the checkbox is then set from the stored value.
                iptvApp.get().setDescrTVprogram(!iptvApp.get().isDescrTVprogram());
                checkBoxDescr.setChecked(iptvApp.get().isDescrTVprogram());
            }
        });

        menu.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
            }
        });


        final TextView players = findViewById(R.id.default_player);

        // A view intent for a video type lists the installed activities that can play video.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("http://test.m3u"), "video/*");
        List<ResolveInfo> res = getPackageManager().queryIntentActivities(intent, 0);
        final ArrayList<String> listPlayers = new ArrayList<>();


        // The app-level player list and the local name list are rebuilt in the same order. Index 0
        // is the built-in player with an empty package, and each resolved app follows. The stored
        // player position therefore indexes both lists.
        iptvApp.get().listPlayers.clear();
        iptvApp.get().listPlayers.add(new InfoPlayer(getString(R.string.built_in), ""));
        listPlayers.add(getString(R.string.built_in));
        for (ResolveInfo ri : res) {

            String name = ri.loadLabel(getPackageManager()).toString();
            iptvApp.get().listPlayers.add(new InfoPlayer(name, ri.activityInfo.packageName));
            listPlayers.add(name);
        }
        // A stored position past the end of the list, such as after fewer players are found,
        // throws and is printed. The label is left unchanged.
        try {
            players.setText(listPlayers.get(iptvApp.get().getPositionPlayer()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.rootDefaultPlayer)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SelectionDialog d = new SelectionDialog(MainActivity.this, listPlayers);
                        d.setOnItemSelectedListener(new SelectionDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                // The same index selects the entry in iptvApp.listPlayers, since
                                // both lists were built together.
                                iptvApp.get().setPositionPlayer(position);
                                players.setText(listPlayers.get(position));
                            }
                        });

                        d.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        d.show();
                    }
                });

        final AppCompatCheckBox checkBox = findViewById(R.id.checkBox);
        checkBox.setChecked(iptvApp.get().isNumeringChannel());
        menu.findViewById(R.id.numericChannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After toggling numbering, a local "refreshChannel" broadcast lets registered
                // receivers redraw their channel lists.
                iptvApp.get().setNumeringChannel(!iptvApp.get().isNumeringChannel());
                checkBox.setChecked(iptvApp.get().isNumeringChannel());

                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("refreshChannel"));
            }
        });


        checkDisableEPG.setChecked(iptvApp.get().isDisableEPG());
        menu.findViewById(R.id.disableEPG).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enabling the guide starts a parse at once. Disabling it starts nothing.
                iptvApp.get().setDisableEPG(!iptvApp.get().isDisableEPG());
                checkDisableEPG.setChecked(iptvApp.get().isDisableEPG());


                if (!iptvApp.get().isDisableEPG()) {
                    startService(new Intent(MainActivity.this, ParserService.class).putExtra("url", Utils.urlTvProgram()));
                }

            }
        });

        // The guide is parsed on every creation unless EPG is disabled.
        if (!iptvApp.get().isDisableEPG()) {
            startService(new Intent(MainActivity.this, ParserService.class).putExtra("url", Utils.urlTvProgram()));
        }


        Utils.setColorCheckBox(checkDisableEPG, -1, -1);
        Utils.setColorCheckBox(checkBoxDescr, -1, -1);
        Utils.setColorCheckBox(checkBox, -1, -1);

        // Uses request code 112, which onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    112);
        }
    }

    private void initEPG() {

        // The order returned here defines the indexes used by the stored source position.
        listSourse = iptvApp.get().db.getTvSource().getList();
        listSourseString = new ArrayList<>();

        for (ProgramSource p : listSourse) {
            listSourseString.add(p.getName());
        }
        // A stored index past the end shows the first source without changing the stored value.
        // Example: 3 sources with stored index 5 shows index 0. An empty list leaves the label as
        // it was.
        if (listSourseString.size() != 0)
            tv_source.setText(listSourseString.get(iptvApp.get().getPositionProgram() >= listSourseString.size() ? 0
                            : iptvApp.get().getPositionProgram())
            );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data for REQUEST_CODE is broadcast. The current time in
        // milliseconds goes as the "id" string, so each result carries its own id.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("path_file")
                            .putExtra("path", data.getStringExtra("RESULT_PATH"))
                            .putExtra("id", "" + System.currentTimeMillis())
                    );
                }
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open settings menu, and only leaves the screen when the menu is
        // closed.
        if (menu.isMenuShowing()) {
            menu.showContent(true);
        } else
            super.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // A denial triggers the request again while the system still shows the prompt. A grant, an
        // empty result or a denial with "don't ask again" ends the loop.
        if (requestCode == 112 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    112);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Clears the cast state held in the app object before stopping the cast service, unless
        // the activity restarts in a new theme.
        if (!restartForTheme) {
            iptvApp.get().castRoute = new CastConnected(null, null, false);//reset cast
            stopService(new Intent(this, CastService.class));
        }
        // Runs on every destroy, including a theme restart.
        unbindService();

    }

    /**
     * The connection is held in the app object. Unbinding a connection that is not bound to this
     * context throws, so any exception is printed and ignored.
     */
    private void unbindService() {
        try {
            if (iptvApp.get().serviceConnection != null)
                unbindService(iptvApp.get().serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
