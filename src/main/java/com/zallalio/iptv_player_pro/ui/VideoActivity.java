/*
 * Plays one channel from a list full-screen through a playback service and lets the user change
 * channel, sizing, volume and brightness. onCreate reads the list and start index from a bundle
 * held by the application, then starts the service. onStart binds to it, and once the service
 * connects it gets a Messenger for status messages, and createPlayer attaches the surface and
 * plays the current URL. libVLC reports video sizes to onNewVideoLayout, and updateVideoSurfaces
 * turns them into view sizes for the chosen mode. Background threads build the guide channel lists
 * and advance a progress bar for the current programme.
 */
package com.zallalio.iptv_player_pro.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.adapters.DrawerAdapter;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.model.EpgInfo;
import com.zallalio.iptv_player_pro.service.CastService;
import com.zallalio.iptv_player_pro.service.PlaybackService;
import com.zallalio.iptv_player_pro.utils.Utils;
import com.zallalio.iptv_player_pro.widgets.CastDialog;
import com.zallalio.iptv_player_pro.widgets.ViewTvProgramm;
import com.zallalio.xmltv.XmlTvParser;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;

/**
 * Receives libVLC surface and video-layout callbacks through the two IVLCVout interfaces, and
 * handles the clicks of every control button in onClick.
 */
public class VideoActivity extends BaseActivity implements IVLCVout.Callback, View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {
    private final String TAG = "VideoActivity";
    /**
     * Controls, title and guide line are hidden again this long after the system bars reappear or
     * a visible control is pressed.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 4000;
    /**
     * Shorter hide delay used when the window gains focus, so the bars disappear almost at once on
     * entry.
     */
    private static final int INITIAL_HIDE_DELAY = 300;
    /**
     * Bundle keys read in onCreate for the channel list and the index of the channel to play
     * first.
     */
    public static final String CHANNELS_LIST = "channels";
    public static final String POSITION = "position";
    /**
     * A swipe locks to the first action it applies, volume or brightness. TOUCH_NONE at finger-up
     * means no action was applied, and the touch is treated as a tap.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_VOLUME = 1;
    private static final int TOUCH_BRIGHTNESS = 2;
    /**
     * Sizing modes in the order nextSize cycles through them; after SURFACE_ORIGINAL the cycle
     * wraps back to SURFACE_BEST_FIT.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Shorter screen side in pixels, set on the first touch. Swipe distances are divided by it, so
     * a 540 px swipe on a 1080 px side counts as half the range.
     */
    private int mSurfaceYDisplayRange;
    /**
     * Full decoded video size from onNewVideoLayout. releasePlayer resets it to zero, and
     * updateVideoSurfaces treats zero as "no layout yet".
     */
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Visible part of the frame and its sample aspect ratio, also from onNewVideoLayout. Equal
     * numerator and denominator mean square pixels.
     */
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;
    /**
     * Current sizing mode, one of the SURFACE_ constants, read by updateVideoSurfaces and
     * changeMediaPlayerLayout.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * Stays true until initBrightnessTouch has run without an exception, so brightness setup runs
     * on the first brightness swipe only.
     */
    private boolean mIsFirstBrightnessGesture = true;
    /**
     * Left at -1 unless a brightness swipe switched the system from automatic to manual
     * brightness. onDestroy compares it only with -1 before switching automatic back on.
     */
    private float mRestoreAutoBrightness = -1f;
    /**
     * Computed in onCreate from the bytes per pixel of a PixelFormat.
     */
    private int mSurfaceAlign;
    private SurfaceView mVideoView;
    private FrameLayout mVideoSurfaceFrame;
    private View mDecorView;
    private View controlsView;
    private View viewTitle;
    private AudioManager mAudioManager;
    private int mAudioMax;
    private String mTitle;
    private String mFilePath;
    /**
     * UI-thread handler that reruns updateVideoSurfaces after layout changes of the video frame.
     */
    private final Handler mHandler = new Handler();
    private TextView mTextScale;
    private View mVerticalBar;
    private View mVerticalBarProgress;
    /**
     * Volume kept as a float during a swipe, so fractional steps add up before they are cut to a
     * whole stream level.
     */
    private float mVol;
    private int mTouchAction = TOUCH_NONE;
    /**
     * Raw screen coordinates of the last applied touch point. -1 in both means no gesture is in
     * progress.
     */
    private float mTouchY = -1f, mTouchX = -1f;
    /**
     * Index of the playing channel in channels. Prev, next and drawer taps change it before
     * calling createPlayer.
     */
    private int position;
    private ImageButton bt_resize;
    private ArrayList<Channel> channels;
    /**
     * Guide lists built by getChannelsEPG and handed to the guide dialog. Each rebuild replaces
     * them with new lists instead of changing them.
     */
    private ArrayList<Channel> channelsEPG;
    private ArrayList<Channel> channelsEPGAll;
    private ListView mDrawerList;
    /**
     * True only after a guide rebuild has finished. The list button opens the guide dialog only
     * while it is true.
     */
    private boolean searchEPG = false;
    private ViewTvProgramm epg;
    /**
     * Guide id of the channel shown in the guide dialog. onConfigurationChanged reopens the dialog
     * only if it is set.
     */
    private String channelId = null;
    private Toast toast;
    private ImageView mIcon_scale;
    private TextView text_surface;
    private EpgInfo info;
    /**
     * Stop flag for the guide progress thread. It is set when the activity is destroyed, when no
     * programme is found, and briefly while a new progress thread starts.
     */
    private boolean dismiss = false;
    private TextView title;
    private TextView titleEpg;
    private View viewEpg;
    /**
     * Held in a static field, assigned in onCreate, so it refers to the view of the most recently
     * created activity.
     */
    private static ProgressBar pbEpg;
    /**
     * Seconds since the current programme started. The progress thread writes it, and runnables
     * posted to the UI thread read it.
     */
    private int progressStatus = 0;
    /**
     * Carries progress updates from the progress thread to the UI thread.
     */
    private Handler handler = new Handler();
    private ImageButton bt_next;
    private ImageButton bt_prev;
    private ImageButton back;
    private ImageButton cast;
    private ImageButton bt_open_list;
    private ImageButton bt_favorite;
    private ImageButton bt_play;
    /**
     * Static like pbEpg. IncomingHandler shows it when the service reports buffering and hides it
     * when buffering ends.
     */
    private static ProgressBar pb;
    /**
     * Once set, later createPlayer calls only mark the drawer row and no longer scroll the list to
     * it.
     */
    private boolean isSelection;
    /**
     * Stays null when onCreate finishes early. onStart then skips binding and onDestroy skips
     * stopping the service.
     */
    private Intent intentPlaybackService;
    private boolean mBound = false;
    /**
     * Created on the first service connection and reused on later ones. onPause removes it from
     * the frame, and the next connection adds it back.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * On each "epg_view" local broadcast, refreshes the now-playing guide line at once and
     * rebuilds the guide lists on a new thread, since the rebuild walks every guide channel.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setEpgInfo();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        getChannelsEPG();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };
    /**
     * Given to the service on connection. Its handler was created on the main thread, so service
     * messages run on the UI thread.
     */
    final Messenger messageHandler = new Messenger(new IncomingHandler());
    private PlaybackService mService;
    /**
     * Connecting is what starts playback. createPlayer runs here rather than in onCreate because
     * it needs mService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            mService = binder.getService();
            // The Messenger and mService are set before createPlayer, because createPlayer and
            // releasePlayer both call into the service.
            mService.setMesseger(messageHandler);
            mBound = true;
            createPlayer(mFilePath);
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                    // Removing and reposting the runnable merges several layout changes in one
                    // frame into a single updateVideoSurfaces call.
                    private final Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateVideoSurfaces();
                        }
                    };
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only a real change of the frame's bounds triggers a resize. A relayout
                        // with the same bounds does nothing.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                };
            }
            // Added on every connection, because onPause removes it each time the activity is
            // paused.
            mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    /**
     * Tracks one swipe from finger-down to finger-up. Vertical moves at the right or left edge
     * change volume or brightness; a touch that applied neither toggles the system bars.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Screen metrics are read on every event, so the edge zones follow the current
            // orientation.
            DisplayMetrics screen = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(screen);
            if (mSurfaceYDisplayRange == 0)
                mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);
            // Both changes stay zero on ACTION_DOWN, since the reference point is still -1 until
            // the down event sets it.
            float y_changed = 0, x_changed = 0;
            if (mTouchX != -1f && mTouchY != -1f) {
                y_changed = event.getRawY() - mTouchY;
                x_changed = event.getRawX() - mTouchX;
            }
            // Ratio of vertical to horizontal movement. For a 100 px move up and 30 px across it
            // is 3.3, which counts as vertical. A move with no horizontal part gives infinity,
            // which also passes; no movement at all gives NaN, which never passes the test.
            float coef = Math.abs(y_changed / x_changed);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchY = event.getRawY();
                    // The current system volume is taken at finger-down, so the swipe starts from
                    // the real level.
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mTouchAction = TOUCH_NONE;
                    mTouchX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // mostly vertical swipe: right side changes volume, left side brightness
                    if (coef > 2) {
                        // The bar fades in only if hidden, so repeated move events do not restart
                        // the animation.
                        if (mVerticalBar.getVisibility() == View.GONE)
                            YoYo.with(Techniques.FadeIn).duration(100).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    mVerticalBar.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }
                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }
                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            }).playOn(mVerticalBar);
                        // Moves under 5% of the range are ignored without moving the reference
                        // point, so small moves add up until they pass it. With a 1080 px range
                        // the threshold is 54 px.
                        if (Math.abs(y_changed / mSurfaceYDisplayRange) < 0.05)
                            return false;
                        // The reference point moves after every applied step, so the next change
                        // is measured from here.
                        mTouchY = event.getRawY();
                        mTouchX = event.getRawX();
                        // Uses the finger's current x. The right two fifths control volume and the
                        // left two fifths brightness; the middle fifth does nothing. On a 1920 px
                        // wide screen that is above 1152 px or below 768 px.
                        if ((int) mTouchX > (screen.widthPixels * 3) / 5) {
                            doVolumeTouch(y_changed);
                            hideSystemUI();
                        } else if ((int) mTouchX < (screen.widthPixels * 2) / 5) {
                            doBrightnessTouch(y_changed);
                            hideSystemUI();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // No volume or brightness change was applied, so the touch acts as a tap.
                    // Visible navigation hides the bars, hidden navigation shows them.
                    if (mTouchAction == TOUCH_NONE) {
                        mVerticalBar.setVisibility(View.GONE);
                        if ((mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            hideSystemUI();
                        else
                            showSystemUI();
                    } else
                        YoYo.with(Techniques.FadeOut).duration(400).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                mVerticalBar.setVisibility(View.GONE);
                            }
                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        }).playOn(mVerticalBar);
                    // Resetting both coordinates marks the end of the gesture for the next
                    // ACTION_DOWN.
                    mTouchX = -1f;
                    mTouchY = -1f;
                    break;
            }
            // Returning false lets the frame's own touch handling run. The frame is made clickable
            // in onCreate, so it takes the down event, and the move and up events keep coming
            // here.
            return false;
        }
    };
    /**
     * Any message hides the system bars. delayedHide posts and cancels only messages with what 0.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        // The screen stays on for as long as this window is shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_vlc);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Channel data comes from the application object, not from the intent. Without a bundle
        // nothing below runs, channels stays null, and onResume closes the activity.
        Bundle bundle = iptvApp.get().getBundle();
        if (bundle != null) {
            position = bundle.getInt(POSITION);
            channelsEPG = new ArrayList<>();
            channelsEPGAll = new ArrayList<>();
            channels = bundle.getParcelableArrayList(CHANNELS_LIST);
            // A missing list or an index past its end closes the activity before any view is
            // looked up.
            if (channels == null || position >= channels.size()) {
                finish();
                return;
            }
            mFilePath = channels.get(position).getUrl();
            mTitle = channels.get(position).getName();
            pb = findViewById(R.id.progressBar);
            pbEpg = findViewById(R.id.progressBarEpg);
            mVideoView = findViewById(R.id.surface);
            // Both progress bars are tinted with the app's primary colour.
            pb.getIndeterminateDrawable().setColorFilter(iptvApp.get().colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
            pbEpg.getProgressDrawable().setColorFilter(iptvApp.get().colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
            mDrawerList = findViewById(R.id.left_drawer);
            mDrawerList.setAdapter(new DrawerAdapter(this, R.layout.item_drawer, channels));
            mVideoSurfaceFrame = findViewById(R.id.frame_video);
            final View optionFrame = findViewById(R.id.optionFrame);
            controlsView = findViewById(R.id.fullscreen_content_controls);
            viewTitle = findViewById(R.id.toolbar_title);
            viewEpg = findViewById(R.id.view_epg);
            mVerticalBar = findViewById(R.id.verticalbar);
            mVerticalBarProgress = findViewById(R.id.verticalbar_progress);
            mIcon_scale = findViewById(R.id.ic_scale);
            mTextScale = findViewById(R.id.scale);
            title = findViewById(R.id.title);
            titleEpg = findViewById(R.id.titleEpg);
            // One custom toast view serves all messages. Callers set text_surface's text, then
            // call toast.show().
            View v = getLayoutInflater().inflate(R.layout.toast, null);
            text_surface = v.findViewById(R.id.text_surface);
            toast = new Toast(this);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(text_surface);
            bt_open_list = findViewById(R.id.bt_open_list);
            cast = findViewById(R.id.cast);
            back = findViewById(R.id.back);
            bt_play = findViewById(R.id.bt_play);
            bt_next = findViewById(R.id.bt_next);
            bt_prev = findViewById(R.id.bt_prev);
            bt_resize = findViewById(R.id.bt_resize);
            bt_favorite = findViewById(R.id.favorite);
            bt_open_list.setOnClickListener(this);
            cast.setOnClickListener(this);
            back.setOnClickListener(this);
            bt_play.setOnClickListener(this);
            bt_next.setOnClickListener(this);
            bt_prev.setOnClickListener(this);
            bt_resize.setOnClickListener(this);
            bt_favorite.setOnClickListener(this);
            setSelector(bt_open_list);
            setSelector(cast);
            setSelector(back);
            setSelector(bt_play);
            setSelector(bt_next);
            setSelector(bt_prev);
            setSelector(bt_resize);
            // A zero byte count becomes 1, which avoids dividing by zero. For example, 4 bytes per
            // pixel gives 16 / 4 - 1 = 3, and 1 byte gives 15.
            int bytesPerPixel = new PixelFormat().bytesPerPixel;
            if (bytesPerPixel == 0)
                bytesPerPixel = 1;
            mSurfaceAlign = 16 / bytesPerPixel - 1;
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mDecorView = getWindow().getDecorView();
            // Controls, title and guide line fade with the system bars. Each time the bars become
            // visible, the auto-hide timer restarts.
            mDecorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                            controlsView.animate().alpha(visible ? 1 : 0);
                            viewTitle.animate().alpha(visible ? 1 : 0);
                            viewEpg.animate().alpha(visible ? 1 : 0);
                            if (visible) {
                                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                            }
                        }
                    });
            // Clickable, so the frame keeps receiving a swipe's move and up events after
            // onTouchListener returns false.
            mVideoSurfaceFrame.setClickable(true);
            mVideoSurfaceFrame.setOnTouchListener(onTouchListener);
            // Drawer taps switch channel only when the bound service allows skipping. The index,
            // URL and title are updated before createPlayer reads them.
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if (mService.isSkipEnable()) {
                        position = pos;
                        mFilePath = channels.get(position).getUrl();
                        mTitle = channels.get(position).getName();
                        createPlayer(mFilePath);
                        disableDraverListener(mDrawerList, this);
                    }
                }
            });
            ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Any drawer movement hides the volume or brightness bar and the system bars.
                    mVerticalBar.setVisibility(View.GONE);
                    hideSystemUI();
                }
                @Override
                public void onDrawerOpened(View drawerView) {
                }
                @Override
                public void onDrawerClosed(View drawerView) {
                }
                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
            ((DrawerLayout) findViewById(R.id.drawer_layout)).setScrimColor(Color.TRANSPARENT);
            // The option frame appears one second after creation.
            optionFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    optionFrame.setVisibility(View.VISIBLE);
                }
            }, 1000);
            // First guide-list build. getChannelsEPG is synchronized, so it cannot overlap a
            // rebuild started by the broadcast receiver.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        getChannelsEPG();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Registered here and unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver, new IntentFilter("epg_view"));
            intentPlaybackService = new Intent(this, PlaybackService.class);
            // The service is started here, bound in onStart, and stopped in onDestroy.
            startService(intentPlaybackService);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a bound service disallows skipping. Before the service connects,
        // back works normally.
        if (mService == null || mService.isSkipEnable())
            super.onBackPressed();
    }

    @SuppressLint("NewApi")
    private void setSelector(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable rd = (RippleDrawable) view.getBackground();
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}
            };
            int[] colors = new int[]{
                    iptvApp.get().colorPrimary
            };
            ColorStateList myList = new ColorStateList(states, colors);
            rd.setColor(myList);
        } else {
            StateListDrawable listDrawable = new StateListDrawable();
            ColorDrawable colorDrawable = new ColorDrawable(iptvApp.get().colorPrimary);
            listDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
            if (Build.VERSION.SDK_INT < 16) {
                view.setBackgroundDrawable(listDrawable);
            } else {
                view.setBackground(listDrawable);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while a bound service disallows skipping. They also do nothing while
        // the navigation bar is hidden, so a press on a hidden control is ignored. A handled press
        // restarts the auto-hide timer.
        if (mService == null || mService.isSkipEnable()) {
            boolean visible = (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            if (visible) {
                showOverlayTimeout(true);
                switch (v.getId()) {
                    case R.id.bt_prev:
                        // Steps back only from index 1 or higher; at 0 the button does nothing.
                        if (position > 0 && position <= channels.size() - 1) {
                            position -= 1;
                            mFilePath = channels.get(position).getUrl();
                            mTitle = channels.get(position).getName();
                            disableButtonOneSec(bt_prev, this);
                            createPlayer(mFilePath);
                        }
                        break;
                    case R.id.bt_next:
                        // Steps forward only while a later channel exists. With 5 channels, index
                        // 4 stops here.
                        if (position >= 0 && position < channels.size() - 1) {
                            position += 1;
                            mFilePath = channels.get(position).getUrl();
                            mTitle = channels.get(position).getName();
                            disableButtonOneSec(bt_next, this);
                            createPlayer(mFilePath);
                        }
                        break;
                    case R.id.bt_play:
                        // Toggles according to the service's state and shows the icon for the
                        // action a further press would take.
                        if (mService.isPlaying()) {
                            mService.pause();
                            bt_play.setImageResource(R.drawable.ic_button_play);
                        } else {
                            mService.play();
                            bt_play.setImageResource(R.drawable.ic_button_pause);
                        }
                        break;
                    case R.id.bt_open_list:
                        // Order of checks: guide disabled, guide not loaded, lists not yet built.
                        // Only when all pass does the dialog open. It opens even when the channel
                        // has no guide id, after a not-found toast.
                        if (!iptvApp.get().isDisableEPG()) {
                            if (iptvApp.get().TvList != null) {
                                if (searchEPG) {
                                    channelId = Utils.getChannelId(mTitle);
                                    if (channelId == null) {
                                        text_surface.setText(getString(R.string.channel_not_found));
                                        toast.show();
                                    }
                                    epg = new ViewTvProgramm();
                                    epg.setData(mTitle, channelId, channelsEPG, channelsEPGAll);
                                    FragmentManager fm = getSupportFragmentManager();
                                    epg.show(fm, "tv");
                                } else {
                                    text_surface.setText(getString(R.string.tv_not_done));
                                    toast.show();
                                }
                            } else {
                                // && binds tighter than ||. The load-error text shows if the
                                // minute check holds while no download runs, or if a load error is
                                // flagged.
                                if (Utils.isMinuteAgo() && !iptvApp.get().isDownloadTVprogram || iptvApp.get().isErrorLoad())
                                    text_surface.setText(getString(R.string.error_load_tvprogram));
                                else
                                    text_surface.setText(getString(R.string.tv_not_done));
                                toast.show();
                            }
                        } else {
                            text_surface.setText(getString(R.string.disabled));
                            toast.show();
                        }
                        break;
                    case R.id.cast:
                        // With a cast route already connected, the cast service starts at once
                        // with the current list and index. Otherwise the dialog is shown, and its
                        // listener does the same after broadcasting "castConnected".
                        if (iptvApp.get().castRoute.isConnected()) {
                            Intent service = new Intent(VideoActivity.this, CastService.class);
                            service.setAction("action.startforeground");
                            setBundle(channels, position);
                            startService(service);
                        } else {
                            CastDialog castDialog = new CastDialog(VideoActivity.this, true);
                            castDialog.setOwnerActivity(VideoActivity.this);
                            castDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            castDialog.setOnCastListener(new CastDialog.OnCastListener() {
                                @Override
                                public void onClick() {
                                    LocalBroadcastManager.getInstance(VideoActivity.this).sendBroadcast(new Intent("castConnected"));
                                    Intent service = new Intent(VideoActivity.this, CastService.class);
                                    service.setAction("action.startforeground");
                                    setBundle(channels, position);
                                    startService(service);
                                }
                            });
                            castDialog.show();
                        }
                        break;
                    case R.id.back:
                        finish();
                        break;
                    case R.id.bt_resize:
                        // The mode changes first, so updateVideoSurfaces sizes the views for the
                        // new mode.
                        nextSize();
                        updateVideoSurfaces();
                        break;
                    case R.id.favorite:
                        // The channel's in-memory flag picks the branch, so it must match the
                        // store. createPlayer reloads it from the store for each channel.
                        try {
                            // Errors from the favourites store are swallowed. The icon and flag
                            // change only after the store did.
                            if (channels.get(position).isFavorite()) {
                                iptvApp.get().db.getFavorites().delete(channels.get(position).getUrl());
                                setFavoriteIcon(false);
                            } else {
                                iptvApp.get().db.getFavorites().insert(channels.get(position));
                                setFavoriteIcon(true);
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                }
            }
        }
    }

    private void enableButtons() {
        // With an empty or missing list nothing changes. At index 0 prev is disabled; at the last
        // index next is disabled. A single channel disables both.
        if (channels != null && channels.size() > 0) {
            setEnabledButton(bt_prev, position != 0);
            setEnabledButton(bt_next, position != channels.size() - 1);
        }
    }

    /**
     * Sets both the star icon and the current channel's flag. onClick reads that flag to decide
     * between delete and insert.
     */
    private void setFavoriteIcon(boolean activate) {
        if (activate) {
            bt_favorite.setImageResource(R.drawable.ic_star_select);
            channels.get(position).setFavorite(true);
        } else {
            bt_favorite.setImageResource(R.drawable.ic_star);
            channels.get(position).setFavorite(false);
        }
    }

    /**
     * Advances one mode and wraps from 5 to 0, then shows the new mode's name in the toast and
     * sets the matching icon on the resize button.
     */
    private void nextSize() {
        mCurrentSize++;
        if (mCurrentSize > SURFACE_ORIGINAL)
            mCurrentSize = SURFACE_BEST_FIT;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                text_surface.setText(getString(R.string.best_fit));
                bt_resize.setImageResource(R.drawable.ic_surface_best);
                break;
            case SURFACE_FIT_SCREEN:
                text_surface.setText(getString(R.string.fit_screen));
                bt_resize.setImageResource(R.drawable.ic_surface_vertical);
                break;
            case SURFACE_FILL:
                text_surface.setText(getString(R.string.fill));
                bt_resize.setImageResource(R.drawable.ic_surface_fill);
                break;
            case SURFACE_16_9:
                text_surface.setText(getString(R.string.s_16_9));
                bt_resize.setImageResource(R.drawable.ic_surface_16_9);
                break;
            case SURFACE_4_3:
                text_surface.setText(getString(R.string.s_4_3));
                bt_resize.setImageResource(R.drawable.ic_surface_4_3);
                break;
            case SURFACE_ORIGINAL:
                text_surface.setText(getString(R.string.original));
                bt_resize.setImageResource(R.drawable.ic_surface_original);
                break;
        }
        toast.show();
    }

    /**
     * A visible guide dialog is rebuilt so it lays out for the new configuration. If no channel id
     * is set, it is only dismissed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (epg != null && epg.isVisible()) {
            epg.dismiss();
            if (channelId != null) {
                epg = new ViewTvProgramm();
                epg.setData(mTitle, channelId, channelsEPG, channelsEPGAll);
                FragmentManager fm = getSupportFragmentManager();
                epg.show(fm, "tv");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens only if onCreate set up the service intent. Each bind leads to
        // onServiceConnected, which calls createPlayer.
        if (intentPlaybackService != null)
            bindService(intentPlaybackService, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mBound is cleared so that only a live binding is unbound. onServiceDisconnected clears
        // it too.
        if (mBound) {
            if (mConnection != null)
                unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the early exit in onCreate, where channels stays null, and an empty list.
        if (channels == null || channels.size() == 0)
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released on every pause. The layout listener is removed so it cannot touch
        // a released player; there is no frame when onCreate found no channel data.
        releasePlayer();
        if (mVideoSurfaceFrame != null)
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dismiss stops the progress thread. refresh leaves the flag set once the activity is
        // destroyed.
        releasePlayer();
        dismiss = true;
        if (mUpdateUIReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
        if (intentPlaybackService != null)
            stopService(intentPlaybackService);
        // A brightness swipe switched automatic system brightness to manual; it is switched back.
        if (mRestoreAutoBrightness != -1f)
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     * Sizes the surface and its frame for the current mode from the decor size and the last video
     * layout. For example, with a 1920x1080 landscape screen and a 1920x1088 video showing
     * 1920x1080 at square pixels, best fit gives a 1920x1080 frame. The surface gets ceil(1080 *
     * 1088 / 1080) = 1088 rows, and the frame crops the hidden ones.
     */
    private void updateVideoSurfaces() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        // The decor has no size before its first layout, so nothing is sized yet.
        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }
        // Tells libVLC the window size. changeMediaPlayerLayout's scale and aspect settings depend
        // on it.
        mService.getMediaPlayer().getVLCVout().setWindowSize(sw, sh);
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // Before any video layout, both views fill the window and libVLC does the scaling.
        if (mVideoWidth * mVideoHeight == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }
        // Coming from the fill-parent state, libVLC's own aspect and scale are reset, because the
        // view sizes below take over the scaling.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mService.getMediaPlayer().setAspectRatio(null);
            mService.getMediaPlayer().setScale(0);
        }
        double dw = sw;
        double dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // If the decor size does not yet match the new orientation, the sides are swapped so the
        // target box has the right shape.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }
        double ar, vw;
        // vw is the visible width corrected by the sample aspect ratio. For example, 720x576 with
        // SAR 16:15 gives vw = 768 and ar = 768 / 576 = 1.333.
        if (mVideoSarDen == mVideoSarNum) {
            vw = mVideoVisibleWidth;
            ar = vw / mVideoVisibleHeight;
        } else {
            vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }
        double dar = dw / dh;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // Best fit keeps the whole picture inside the screen. For a 1920x1080 screen
                // (ratio 1.778) and ar 1.333, the width shrinks to 1080 * 1.333 = 1440, giving
                // 1440x1080 with side bars.
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                // Fit-screen covers the whole screen and crops the overflow. The same example
                // becomes 1920 x (1920 / 1.333) = 1920x1440.
                if (dar >= ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Fill keeps the screen box as is and stretches the picture to it.
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                // The forced ratios size like best fit but use a fixed ratio instead of the
                // video's.
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                // Original uses the visible height and the SAR-corrected width in pixels, whatever
                // the screen size.
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }
        // The surface is scaled by full size over visible size, so padding rows or columns fall
        // outside the frame. The frame is rounded down and the surface up, so the frame is never
        // larger than the picture.
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mVideoView.setLayoutParams(lp);
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);
        mVideoView.invalidate();
    }

    /**
     * Used before any video layout is known. It lets libVLC size the picture through its scale and
     * aspect settings; in libVLC a scale of 0 means fit to the window.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                mService.getMediaPlayer().setAspectRatio(null);
                mService.getMediaPlayer().setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL:
                Media.VideoTrack vtrack = mService.getMediaPlayer().getCurrentVideoTrack();
                // Without a current video track, fit-screen and fill change nothing.
                if (vtrack == null)
                    return;
                // orientations 5 and 6 are rotated by 90 degrees, so width and height swap
                final boolean videoSwapped = vtrack.orientation == 5
                        || vtrack.orientation == 6;
                if (mCurrentSize == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;
                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    float sarWidth = videoW;
                    if (vtrack.sarNum != vtrack.sarDen)
                        sarWidth = videoW * vtrack.sarNum / vtrack.sarDen;
                    // Picks the scale that covers the display. For a 1920x1080 display (ratio
                    // 1.778) and a 768x576 picture (1.333), the display is wider, so scale = 1920
                    // / 768 = 2.5 and the 1440 px height overflows.
                    float scale = (float) displayW / displayH >= sarWidth / videoH
                            ? displayW / sarWidth : (float) displayH / videoH;
                    mService.getMediaPlayer().setScale(scale);
                    mService.getMediaPlayer().setAspectRatio(null);
                } else {
                    mService.getMediaPlayer().setScale(0);
                    // Fill passes the display's own ratio, such as "1920:1080", with the sides
                    // swapped for rotated video.
                    mService.getMediaPlayer().setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
                break;
            case SURFACE_16_9:
                mService.getMediaPlayer().setAspectRatio("16:9");
                mService.getMediaPlayer().setScale(0);
                break;
            case SURFACE_4_3:
                mService.getMediaPlayer().setAspectRatio("4:3");
                mService.getMediaPlayer().setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mService.getMediaPlayer().setAspectRatio(null);
                mService.getMediaPlayer().setScale(1);
                break;
        }
    }

    /**
     * Switches playback to the given URL at the current index. It stops the old stream, loads the
     * favourite flag from the store, marks the drawer row, attaches the surface and plays. Then it
     * updates the title, the guide line and the prev and next buttons. Any exception skips the
     * remaining steps and is only logged.
     */
    private void createPlayer(String media) {
        mVideoView.setVisibility(View.VISIBLE);
        try {
            releasePlayer();
            setFavoriteIcon(iptvApp.get().db.getFavorites().isFavorite(channels.get(position).getUrl()));
            mDrawerList.setItemChecked(position, true);
            // Only the first channel scrolls the drawer into view. Later switches only mark the
            // row.
            if (!isSelection) {
                mDrawerList.setSelection(position);
                isSelection = true;
            }
            final IVLCVout vlcVout = mService.getVLCVout();
            vlcVout.setVideoView(mVideoView);
            // The callback is registered before attachViews. Passing this to attachViews routes
            // video-layout changes to onNewVideoLayout.
            vlcVout.addCallback(this);
            vlcVout.attachViews(this);
            mService.playMedia(media);
            title.setText(mTitle);
            setEpgInfo();
            enableButtons();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Undoes createPlayer's attachment in reverse order and stops the stream. Zeroing the video
     * size makes updateVideoSurfaces fall back to filling the window until a new layout arrives.
     * Failures are logged only.
     */
    private void releasePlayer() {
        try {
            final IVLCVout vlcVout = mService.getVLCVout();
            vlcVout.removeCallback(this);
            vlcVout.detachViews();
            mService.stop();
            mVideoWidth = 0;
            mVideoHeight = 0;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                                 int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {
        // Zero-sized layouts are ignored, so the last valid size stays in use.
        if (width * height == 0)
            return;
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    /**
     * An upward swipe (negative y change) raises the volume in proportion to the range. With a
     * 1080 px range and a maximum of 15, moving 108 px up adds 1.5, taking 7 to 8.5, which is
     * applied as 8. A swipe already locked to brightness is ignored.
     */
    private void doVolumeTouch(float y_changed) {
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_VOLUME)
            return;
        float delta = -((y_changed / mSurfaceYDisplayRange) * mAudioMax);
        mVol += delta;
        int vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
        // A zero step sets nothing, so the gesture does not lock to volume.
        if (delta != 0f)
            setAudioVolume(vol);
    }

    /**
     * Sets the level without any system UI. If the stream then reports a different level, it sets
     * it again with the system volume panel shown. The bar shows the percent in whole numbers, so
     * 8 of 15 shows 53%.
     */
    private void setAudioVolume(int vol) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        if (vol != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
        mTouchAction = TOUCH_VOLUME;
        int volPercent = ((vol * 100) / mAudioMax);
        showInfoWithVerticalBar(Integer.toString(volPercent) + '%', 1000, volPercent, true);
    }

    /**
     * Brightness starts from the window's override, or 0.6 if there is none. Automatic system
     * brightness is switched to manual until the player closes, which needs settings write
     * access. In manual mode a window value of exactly 0.6 is treated as unset, and the system
     * brightness is used instead. For example, 153/255 = 0.6.
     */
    private void initBrightnessTouch() {
        try {
            float brightnesstemp = 0.6f;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
                brightnesstemp = lp.screenBrightness;
            try {
                if (android.provider.Settings.System.getInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE)
                        == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    mRestoreAutoBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS)
                            / 255.0f;
                } else {
                    if (brightnesstemp == 0.6f)
                        brightnesstemp = android.provider.Settings.System.getInt(getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS)
                                / 255.0f;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            lp.screenBrightness = brightnesstemp;
            getWindow().setAttributes(lp);
            mIsFirstBrightnessGesture = false;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The first brightness swipe runs initBrightnessTouch. On Android 6 and later without settings
     * write access, it opens the permission screen instead, and setup stays pending for the next
     * step. Steps are applied only when access is granted or on older versions. A swipe already
     * locked to volume is ignored.
     */
    private void doBrightnessTouch(float y_changed) {
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_BRIGHTNESS)
            return;
        if (mIsFirstBrightnessGesture) {
            if (Utils.isMarshMallowOrLater()) {
                if (Settings.System.canWrite(this)) {
                    initBrightnessTouch();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(TAG, "error starting permission intent", ex);
                    }
                }
            } else {
                initBrightnessTouch();
            }
        }
        if (Utils.isMarshMallowOrLater()) {
            if (Settings.System.canWrite(this)) {
                mTouchAction = TOUCH_BRIGHTNESS;
                // The step is a fraction of the range. Moving 216 px up on a 1080 px range adds
                // 0.2.
                float delta = -y_changed / mSurfaceYDisplayRange;
                changeBrightness(delta);
            }
        } else {
            mTouchAction = TOUCH_BRIGHTNESS;
            float delta = -y_changed / mSurfaceYDisplayRange;
            changeBrightness(delta);
        }
    }

    /**
     * Adds the step to the window's current brightness and keeps the result between 0.01 and 1, so
     * the screen never goes fully dark. For example, 0.55 + 0.2 = 0.75 shows 75%.
     */
    private void changeBrightness(float delta) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = lp.screenBrightness + delta;
        if (brightness < 0.01) {
            brightness = 0.01f;
        } else {
            if (brightness > 1) {
                brightness = 1f;
            }
        }
        setWindowBrightness(brightness);
        int percent = Math.round(brightness * 100);
        showInfoWithVerticalBar(percent + "%", 1000, percent, false);
    }

    private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * The flag picks the icon and bar colour for volume or brightness. The progress view's layout
     * weight is set to the percentage, which sets how much of the bar it fills.
     */
    private void showInfoWithVerticalBar(String text, int timeout, int progress, boolean volume) {
        if (volume) {
            mIcon_scale.setImageResource(R.drawable.ic_volume);
            mVerticalBarProgress.setBackgroundColor(iptvApp.get().colorPrimary);
        } else {
            mIcon_scale.setImageResource(R.drawable.ic_brightness);
            mVerticalBarProgress.setBackgroundResource(R.color.brightness);
        }
        mTextScale.setText(text);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                mVerticalBarProgress.getLayoutParams();
        layoutParams.weight = progress;
        mVerticalBarProgress.setLayoutParams(layoutParams);
        mVerticalBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the current programme for the playing channel, looked up by a local channel id; the
     * field used by the guide dialog stays unchanged. When a programme is found, a new thread
     * advances the progress bar once a second until the programme ends. It then posts another call
     * here for the next programme. Without guide data or a programme, the guide line is hidden.
     */
    private void setEpgInfo() {
        if (iptvApp.get().TvList != null) {
            String channelId = Utils.getChannelId(mTitle);
            if (channelId != null) {
                Calendar now = Calendar.getInstance();
                viewEpg.setVisibility(View.VISIBLE);
                info = Utils.getEpgInfo(this, channelId);
                if (info.getName() != null) {
                    pbEpg.setMax(info.getMax());
                    // Progress is the milliseconds since the programme start divided by 1000, that
                    // is, seconds, measured against info.getMax().
                    pbEpg.setProgress((int) (now.getTimeInMillis() - info.getStart()) / 1000);
                    titleEpg.setText(info.getTime() + "  " + info.getName());
                    new Thread(new Runnable() {
                        public void run() {
                            refresh();
                            // The loop ends when the elapsed seconds reach the programme length or
                            // the stop flag is set.
                            while (progressStatus < info.getMax() && !dismiss) {
                                progressStatus = elapsedAfterOneSecond();
                                handler.post(new Runnable() {
                                    public void run() {
                                        pbEpg.setProgress(progressStatus);
                                    }
                                });
                            }
                            // At a programme's natural end, the next lookup runs on the UI thread,
                            // where progressStatus is reset before setEpgInfo starts a fresh
                            // thread.
                            if (!dismiss) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        progressStatus = 0;
                                        setEpgInfo();
                                    }
                                });
                            }
                        }
                        // A new loop raises dismiss for 1.3 s, longer than one tick. Any loop
                        // started by an earlier call then sees dismiss and exits before this one
                        // clears it and begins. Once the activity is destroyed, dismiss stays set.
                        private void refresh() {
                            dismiss = true;
                            try {
                                Thread.sleep(1300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!isDestroyed())
                                dismiss = false;
                            if (iptvApp.get().isDisableEPG())
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewEpg.setVisibility(View.GONE);
                                    }
                                });
                        }
                        // Sleeps one second, then returns the seconds elapsed since the programme
                        // start.
                        private int elapsedAfterOneSecond() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return (int) (Calendar.getInstance().getTimeInMillis() - info.getStart()) / 1000;
                        }
                    }).start();
                } else {
                    // No current programme: any running progress thread is stopped and the guide
                    // line hidden.
                    dismiss = true;
                    viewEpg.setVisibility(View.GONE);
                }
            } else {
                dismiss = true;
                viewEpg.setVisibility(View.GONE);
            }
        } else
            viewEpg.setVisibility(View.GONE);
    }

    /**
     * Runs off the UI thread, one rebuild at a time. It rebuilds channelsEPGAll with every guide
     * channel, and channelsEPG with each playlist channel found in the guide, in new lists that
     * replace the old ones when done, so the guide dialog never reads a list being filled.
     * searchEPG stays false until the rebuild ends, so the list button reports the guide as not
     * ready.
     */
    private synchronized void getChannelsEPG() {
        if (iptvApp.get().TvList != null) {
            searchEPG = false;
            ArrayList<Channel> channelsEPG = new ArrayList<>();
            ArrayList<Channel> channelsEPGAll = new ArrayList<>();
            // The application's shared guide list is sorted in place. The binary search below
            // depends on that order.
            Collections.sort(iptvApp.get().TvList.channels);
            for (XmlTvParser.XmlTvChannel channel : iptvApp.get().TvList.channels) {
                channelsEPGAll.add(new Channel(channel.displayName, 0, channel.id,
                        iptvApp.get().db.getLogo().findImg(channel.displayName.trim()),
                        false, ColorGenerator.MATERIAL.getRandomColor()));
            }
            // Playlist channels whose name, ignoring case, is contained in a name already added
            // are skipped. For example, "News" is skipped after "News HD".
            for (Channel channel : channels) {
                boolean find = false;
                for (Channel channelEPG : channelsEPG) {
                    if (channelEPG.getName().toLowerCase().indexOf(channel.getName().toLowerCase()) != -1) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    int pos = Collections.binarySearch(iptvApp.get().TvList.channels,
                            new XmlTvParser.XmlTvChannel("", channel.getName()));
                    // A non-negative index means the name was found. The entry keeps the
                    // playlist's name and image but takes the guide's id.
                    if (pos > -1)
                        channelsEPG.add(new Channel(channel.getName(),
                                0, iptvApp.get().TvList.channels.get(pos).id, channel.getImg(),
                                false, ColorGenerator.MATERIAL.getRandomColor()));
                }
            }
            this.channelsEPG = channelsEPG;
            this.channelsEPGAll = channelsEPGAll;
            searchEPG = true;
        }
    }

    /**
     * Fades the controls, title and guide line in or out together. Showing them restarts the
     * auto-hide timer.
     */
    private void showOverlayTimeout(boolean show) {
        controlsView.animate().alpha(show ? 1 : 0);
        viewTitle.animate().alpha(show ? 1 : 0);
        viewEpg.animate().alpha(show ? 1 : 0);
        if (show)
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus hides the bars after the short initial delay. Losing focus cancels a
        // pending hide.
        if (hasFocus)
            delayedHide(INITIAL_HIDE_DELAY);
        else
            mHideHandler.removeMessages(0);
    }

    private void delayedHide(int delayMillis) {
        // Cancelling first means only the latest requested delay takes effect.
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    private void hideSystemUI() {
        // Hides both the status and navigation bars. Without the sticky variant, an edge swipe
        // clears these flags, the visibility listener sees the bars return, and it starts the
        // auto-hide timer.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    private void showSystemUI() {
        // Shows the bars but keeps the layout flags, so the content keeps its full-screen layout
        // while the bars cover it.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * No surface work is needed here. Sizing follows onNewVideoLayout and frame layout changes.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    // arg1 from the playback service: 0 hide progress, 1 show progress,
    // 2 enable play button, 3 disable play button, 4 playback error
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    pb.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    pb.setVisibility(View.GONE);
                    break;
                case 2:
                    setEnabledButton(bt_play, true);
                    break;
                case 3:
                    setEnabledButton(bt_play, false);
                    break;
                case 4:
                    mVideoView.setVisibility(View.INVISIBLE);
                    text_surface.setText(getString(R.string.playback_error));
                    toast.show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
