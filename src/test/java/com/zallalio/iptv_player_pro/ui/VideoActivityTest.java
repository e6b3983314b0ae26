/*
 * Robolectric tests for VideoActivity and PlaybackService, fed by a local HTTP server that starts
 * before each test. start() walks the real UI path: it adds a playlist URL pointing at the server,
 * opens the playlist card and taps a channel. It then registers a PlaybackService for binding and
 * builds VideoActivity from the intent MainActivity started. Playback and HTTP run on other
 * threads, so tests poll with await(), which idles the main looper between short sleeps. Requests
 * to /slow block on a latch, which lets a test hold a channel in its opening state. The served
 * list records which paths the server answered, in order.
 */
package com.zallalio.iptv_player_pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.service.PlaybackService;
import com.zallalio.iptv_player_pro.ui.fragments.ChannelsFragmentTest;
import com.zallalio.iptv_player_pro.ui.fragments.FavoritePageFragment;
import com.zallalio.iptv_player_pro.ui.fragments.PlaylistsTest;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private HttpServer server;
    /** Holds back the answer to /slow until counted down. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Server threads append to this list and the test thread reads it, hence the synchronized
     * list. A /slow request is added only after the gate opens, so entries record answers, not
     * arrivals.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    /** The playlist served at /tv.m3u. */
    private volatile String m3u = "#EXTM3U\n";
    /**
     * Set by start(), the same instance VideoActivity binds to. Tests read its playing and opening
     * state.
     */
    private PlaybackService service;
    /**
     * Kept so that tests can drive pause, stop and destroy.
     */
    private ActivityController<VideoActivity> controller;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port. url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only /slow waits. close() counts the latch down, so a handler thread still parked
            // here is released when the test ends.
            if (path.equals("/slow"))
                try { gate.await(); } catch (InterruptedException ignored) { }
            served.add(path);
            // /tv.m3u returns the playlist text and every other path returns a fixed block of zero
            // bytes as channel content. All responses share the mpegurl content type, and only
            // /bad gets status 404.
            byte[] body = path.equals("/tv.m3u") ? m3u.getBytes(StandardCharsets.UTF_8) : new byte[188];
            ex.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
            ex.sendResponseHeaders(path.equals("/bad") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // A cached pool lets other requests run while a /slow handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void close() {
        // The latch is released before stop(0), so no handler thread is left waiting on it.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** From the app's start: adds the served playlist by URL, opens its card, taps a channel, opens the player. */
    private VideoActivity start(int position, String... paths) throws Exception {
        // Each path becomes an entry titled by the path without its slash. For example, "/alpha"
        // adds "#EXTINF:-1,alpha" followed by its URL, so channel positions follow the argument
        // order.
        for (String p : paths)
            m3u += "#EXTINF:-1," + p.substring(1) + "\n" + url(p) + "\n";
        MainActivity main = MainActivityTest.launch();
        PlaylistsTest.page(main).findViewById(R.id.fab1).performClick();
        PlaylistsTest.fill("TV", url("/tv.m3u"));
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        // Moves the main looper clock forward one second and runs the tasks that fall due,
        // including delayed work posted after the accept press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PlaylistsTest.card(main, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ChannelsFragmentTest.await waits for the channel list to appear. The position argument
        // chooses which row is tapped.
        View channels = ChannelsFragmentTest.channels(ChannelsFragmentTest.await(main));
        ChannelsFragmentTest.list(channels).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric records the started intent instead of launching VideoActivity. The intent is
        // used below to build the activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The binding is registered before the activity is built, so its bindService call receives
        // this service's binder.
        service = bindPlaybackService();
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the PlaybackService that the player binds to: Robolectric hands its binder to bindService. */
    public static PlaybackService bindPlaybackService() {
        // The service is only created. onBind(null) supplies the binder handed to any bindService
        // call for PlaybackService.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), service.onBind(null));
        return service;
    }

    /** Idles the main looper until the condition holds; fails after about ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries with a 10 ms sleep each add up to about ten seconds, plus idling time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** A tap on a button while the system bars are shown, as onClick requires. */
    private static void click(VideoActivity a, int id) {
        // Clearing all flags marks the system bars as shown before the tap.
        a.getWindow().getDecorView().setSystemUiVisibility(0);
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(VideoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Reads the text of the latest toast, which is expected to be a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void channelPlaysAndPauseToggles() throws Exception {
        VideoActivity a = start(0, "/alpha", "/beta");
        await(service::isPlaying);
        assertEquals("alpha", text(a, R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        // Play is enabled only once opening has finished.
        assertTrue(a.findViewById(R.id.bt_play).isEnabled());

        click(a, R.id.bt_play);
        assertFalse(service.isPlaying());
        // After a pause the button shows the play icon, checked through the resource id of its
        // drawable.
        assertEquals(R.drawable.ic_button_play,
                shadowOf(((ImageButton) a.findViewById(R.id.bt_play)).getDrawable()).getCreatedFromResId());
        click(a, R.id.bt_play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousNextAndDrawerSwitchChannels() throws Exception {
        VideoActivity a = start(0, "/alpha", "/beta", "/gamma");
        View prev = a.findViewById(R.id.bt_prev), next = a.findViewById(R.id.bt_next);
        await(service::isPlaying);
        // On the first channel, previous is disabled.
        assertFalse(prev.isEnabled());

        click(a, R.id.bt_next);
        await(service::isPlaying);
        assertEquals("beta", text(a, R.id.title));
        assertTrue(prev.isEnabled());
        // next ignores taps for 1.5 s after a switch
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(a, R.id.bt_next);
        await(service::isPlaying);
        assertEquals("gamma", text(a, R.id.title));
        // The last path the server answered is /gamma, which shows the switch fetched the new
        // channel's URL.
        assertEquals("/gamma", served.get(served.size() - 1));
        // On the last channel, next is disabled.
        assertFalse(next.isEnabled());

        ListView drawer = a.findViewById(R.id.left_drawer);
        // An item click with a null view at position 0 jumps back to alpha, and both buttons
        // update.
        drawer.performItemClick(null, 0, 0);
        await(service::isPlaying);
        assertEquals("alpha", text(a, R.id.title));
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        View row = drawer.getChildAt(0);
        // Drawer rows are numbered from 1.
        assertEquals("1. alpha", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // The tapped row on screen, and only it, takes the highlight from the row checked before.
        assertEquals(iptvApp.get().colorSelectTv, ((ColorDrawable) row.getBackground().getCurrent()).getColor());
        // The other rows show no highlight drawable.
        assertNull(drawer.getChildAt(1).getBackground().getCurrent());
        assertNull(drawer.getChildAt(2).getBackground().getCurrent());
    }

    @Test
    public void resizeCyclesSixModesAndFavoriteAddsAndRemoves() throws Exception {
        VideoActivity a = start(0, "/alpha");
        await(service::isPlaying);
        // Six taps go through the modes in this order, one toast each. The first tap from the
        // starting mode gives Fit screen.
        for (String mode : Arrays.asList("Fit screen", "Fill", "16:9", "4:3", "Original", "Best fit")) {
            click(a, R.id.bt_resize);
            assertEquals(mode, toast());
        }

        // The favorite is stored by channel URL. A fresh MainActivity's favorites page then lists
        // exactly one item.
        click(a, R.id.favorite);
        MainActivity main = MainActivityTest.launch();
        RecyclerView favorites = null;
        // Looks for the FavoritePageFragment among the attached fragments. If none is found,
        // favorites stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FavoritePageFragment)
                favorites = f.getView().findViewById(R.id.rv_items);
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertTrue(iptvApp.get().db.getFavorites().isFavorite(url("/alpha")));
        // A second tap removes the favorite again.
        click(a, R.id.favorite);
        assertFalse(iptvApp.get().db.getFavorites().isFavorite(url("/alpha")));
    }

    @Test
    public void brightnessSwipeLeavesAutomaticBrightnessOnOnceThePlayerCloses() throws Exception {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // The test starts with automatic brightness mode and a level of 100.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        VideoActivity a = start(0, "/alpha");
        await(service::isPlaying);
        // An upward swipe on the left of the picture.
        View frame = a.findViewById(R.id.frame_video);
        long t = SystemClock.uptimeMillis();
        // The drag runs at x=10 from y=300 to y=100, a 200-pixel upward swipe at the left edge. It
        // sets the window brightness to 1 and switches the system mode to manual while the player
        // is open.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Once the activity is destroyed, the mode is back to automatic.
        controller.pause().stop().destroy();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void playerWithoutAChannelListCloses() {
        // As when the system brings the player back after the app's process ended: the app holds no list.
        iptvApp.get().setBundle(null);
        // With no channel list, the player finishes during setup. It is still torn down so that
        // its lifecycle completes.
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class).setup();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    @Test
    public void failingChannelShowsPlaybackError() throws Exception {
        VideoActivity a = start(0, "/bad");
        // isSkipEnable turns true when opening ends, whether it succeeded or failed, so it serves
        // as the wait condition for the error path.
        await(service::isSkipEnable);
        assertEquals("Playback error", toast());
        // On failure the video surface is hidden and the spinner is gone.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.surface).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertFalse(service.isPlaying());
    }

    @Test
    public void backButtonLeavesThePlayerAndPlaybackStops() throws Exception {
        VideoActivity a = start(0, "/alpha");
        await(service::isPlaying);
        click(a, R.id.back);
        assertTrue(a.isFinishing());
        // Destroying the finished activity stops playback in the bound service.
        controller.pause().stop().destroy();
        assertFalse(service.isPlaying());
    }

    @Test
    public void whileOpeningSwitchesAndBackAreIgnored() throws Exception {
        VideoActivity a = start(0, "/slow", "/beta");
        // /slow is channel 0 and its answer is held back, so the service is still opening.
        assertFalse(service.isSkipEnable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        assertFalse(a.findViewById(R.id.bt_play).isEnabled());
        // While opening, next, a drawer pick and Back are all ignored: the title stays "slow" and
        // the activity does not finish.
        click(a, R.id.bt_next);
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        a.onBackPressed();
        assertEquals("slow", text(a, R.id.title));
        assertFalse(a.isFinishing());

        // Releasing the gate lets opening finish. After that, Back closes the player.
        gate.countDown();
        await(service::isPlaying);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void serviceReportsOpeningThenPlayingOrErrorForFilesAndStopDropsAnOpening() throws Exception {
        // The service is used without an activity. Each message's arg1 is collected in order on
        // the main looper.
        PlaybackService s = Robolectric.buildService(PlaybackService.class).create().get();
        List<Integer> got = new ArrayList<>();
        s.setMesseger(new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.arg1))));
        File file = File.createTempFile("channel", ".ts");
        // A temporary file of zero bytes serves as a local channel.
        Files.write(file.toPath(), new byte[188]);

        s.playMedia(file.getPath());
        assertFalse(s.isSkipEnable());
        await(s::isSkipEnable);
        // A playable file reports the codes 1, 3, 0 and then 2, and ends up playing.
        assertEquals(Arrays.asList(1, 3, 0, 2), got);
        assertTrue(s.isPlaying());

        got.clear();
        s.playMedia("file://" + file.getPath() + ".missing");
        await(s::isSkipEnable);
        // A missing file reports the same first three codes, then 4, and does not play.
        assertEquals(Arrays.asList(1, 3, 0, 4), got);
        assertFalse(s.isPlaying());

        got.clear();
        s.playMedia(url("/slow"));
        // stop() right after playMedia on /slow makes isSkipEnable true at once.
        s.stop();
        assertTrue(s.isSkipEnable());
        gate.countDown();
        // Waits until the server has answered /slow. The sleep and idle give any late callback
        // time to arrive.
        await(() -> served.contains("/slow"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.isPlaying());
        // Only the first two codes arrived, so the dropped opening reported nothing after stop.
        assertEquals(Arrays.asList(1, 3), got);
    }
}
