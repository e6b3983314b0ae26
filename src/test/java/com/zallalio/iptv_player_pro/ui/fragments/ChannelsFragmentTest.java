/*
 * Robolectric tests for the channel list screen, driven through the real MainActivity. Before each
 * test a loopback HTTP server starts that answers /tv.m3u with a three-entry M3U and every other
 * path with a 404; after each test it is stopped. Each test opens a playlist with a VIEW intent
 * through open(), which waits in await() until the progress bar is gone. The tests then read rows
 * through list(), text() and count(), and drive the long-press menu through longPressThen(). Some
 * results are read from the iptvApp singleton, which holds the bundle handed to the player and the
 * favorites database.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.sun.net.httpserver.HttpServer;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.ui.MainActivity;
import com.zallalio.iptv_player_pro.ui.MainActivityTest;
import com.zallalio.iptv_player_pro.ui.VideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelsFragmentTest {
    /**
     * Three entries, the first with a tvg-id attribute; the tests expect them numbered by
     * position, as "1. News 24" through "3. Weather".
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1 tvg-id=\"n\",News 24\nhttp://t/news\n"
            + "#EXTINF:-1,Other channel\nhttp://t/other\n#EXTINF:-1,Weather\nhttp://t/weather\n";
    /**
     * Holds the local .pls written by the first test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 means
        // the system default; binding to loopback keeps the server local to the machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The single "/" context receives every path, so anything but exactly /tv.m3u gets a 404
        // whose body "Not Found" is what the missing-playlist toast is expected to show.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tv.m3u");
            byte[] body = (found ? M3U : "Not Found").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", found ? "audio/x-mpegurl" : "text/plain");
            // The declared length must equal the body's byte count, so it is taken from the
            // encoded bytes rather than the string.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Built from the port actually bound, since it is only chosen when the server is created.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens a playlist link with the app, as a browser or a file manager does, and waits for the list. */
    public static MainActivity open(String data) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs the activity through create, start and resume, so the playlist load has
        // begun before await() polls.
        return await(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    public static MainActivity await(MainActivity activity) throws Exception {
        View pb = channels(activity).findViewById(R.id.progressBar);
        // Up to 200 rounds of 20 ms real sleep for the loader thread plus 50 ms of looper time for
        // its posted results; at least three rounds run even when the bar is already hidden,
        // because it may not have been shown yet when polling starts.
        for (int i = 0; i < 200 && (pb.getVisibility() == View.VISIBLE || i < 3); i++) {
            Thread.sleep(20);
            idle(50);
        }
        // Fails the test if the list is still loading after the last round.
        assertEquals(View.GONE, pb.getVisibility());
        return activity;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due, including
        // delayed animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static View channels(MainActivity activity) {
        // The channel list is the first child of the frame2 container; callers only use this after
        // a playlist has been opened.
        return ((ViewGroup) activity.findViewById(R.id.frame2)).getChildAt(0);
    }

    /**
     * Returns null when the Favorites fragment has not been added, so callers fail on their next
     * call.
     */
    private static View favorites(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoritePageFragment) return f.getView();
        }
        return null;
    }

    public static RecyclerView list(View root) {
        return root.findViewById(R.id.rv_items);
    }

    private static String text(View root, int position) {
        // Only rows that are laid out have a view holder; a position off screen makes this throw.
        return ((TextView) list(root).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }

    private static int count(View root) {
        return list(root).getAdapter().getItemCount();
    }

    /** A long press on a channel, then a button of the menu that fades in. */
    public static void longPressThen(View root, int position, int fab) {
        // The first idle lets the menu fade in so its button can be clicked; the second lets it
        // fade out and the action finish.
        list(root).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle(1000);
        root.findViewById(fab).performClick();
        idle(1000);
    }

    @Test
    public void opensServedAndLocalPlaylistsNumberedWithLogos() throws Exception {
        View root = channels(open(url("/tv.m3u")));
        assertEquals(3, count(root));
        assertEquals("1. News 24", text(root, 0));
        assertEquals("3. Weather", text(root, 2));
        // A tap hands the list to the built-in player: Logo.db names a logo for News 24 only.
        list(root).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Reads the intent the tap started, which Robolectric records instead of launching.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // The player receives the channels through the application's bundle under the key
        // "channels", not through the intent.
        ArrayList<Channel> channels = iptvApp.get().getBundle().getParcelableArrayList("channels");
        assertEquals("file:///android_asset/logos/news24.png", channels.get(0).getImg());
        assertNull(channels.get(1).getImg());

        // A .pls file opened by its file URI goes through the same open() path as a served link.
        File file = folder.newFile("local.pls");
        Files.write(file.toPath(), "[playlist]\nFile1=http://t/a\nTitle1=Sport 1\n".getBytes(StandardCharsets.UTF_8));
        root = channels(open(Uri.fromFile(file).toString()));
        assertEquals(1, count(root));
        assertEquals("1. Sport 1", text(root, 0));
    }

    @Test
    public void missingPlaylistShowsToastAndEmptyList() throws Exception {
        // The 404 body reaches the toast together with the status code.
        assertEquals(0, count(channels(open(url("/missing.m3u")))));
        assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast());
        // The address is captured first, so the open after stop() fails with a refused connection
        // instead of a 404.
        String closed = url("/tv.m3u");
        server.stop(0);
        assertEquals(0, count(channels(open(closed))));
        // A connection failure shows a toast that names the host.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
    }

    @Test
    public void searchesByNameAndNumberAndClears() throws Exception {
        View root = channels(open(url("/tv.m3u")));
        EditText search = root.findViewById(R.id.search);
        // Upper-case "NEWS" matches "News 24", so the name match ignores case; the 100 ms idle
        // lets the filter publish.
        search.setText("NEWS");
        idle(100);
        assertEquals(1, count(root));
        assertEquals("1. News 24", text(root, 0));
        // Channel 2 keeps its own number when it becomes the first visible row.
        search.setText("2");
        idle(100);
        assertEquals("2. Other channel", text(root, 0));
        // The letter tile follows the channel, not the row it stood in before the search.
        assertEquals("O", ((TextDrawable) list(root).findViewHolderForAdapterPosition(0).itemView.<ImageView>findViewById(R.id.img).getDrawable()).getText());
        // "4" leaves no rows although "News 24" contains a 4, so a digit query is matched against
        // channel numbers, of which there are three, and not against names.
        search.setText("4");
        idle(100);
        assertEquals(0, count(root));
        // The clear button empties the query and all three rows return.
        root.findViewById(R.id.clear).performClick();
        idle(100);
        assertEquals(3, count(root));
    }

    @Test
    public void gridListToggleIsKeptAndFavoritesFollow() throws Exception {
        MainActivity activity = open(url("/tv.m3u"));
        View root = channels(activity);
        // The list starts as a grid; one toggle switches both this list and the Favorites tab to a
        // plain list.
        assertTrue(list(root).getLayoutManager() instanceof GridLayoutManager);
        root.findViewById(R.id.change).performClick();
        idle(100);
        assertFalse(list(root).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(list(favorites(activity)).getLayoutManager() instanceof GridLayoutManager);

        // The star makes the playlist open at start; the new start keeps the list on both tabs.
        root.findViewById(R.id.star).performClick();
        // MainActivityTest.launch() starts the app afresh; await() is needed because the starred
        // playlist loads on its own.
        activity = await(MainActivityTest.launch());
        // The title shown is the last path segment of the playlist URL.
        assertEquals("tv.m3u", ((TextView) channels(activity).findViewById(R.id.title)).getText().toString());
        assertFalse(list(channels(activity)).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(list(favorites(activity)).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void favoriteAddedFromChannelsIsListedAndDeletedInFavorites() throws Exception {
        MainActivity activity = open(url("/tv.m3u"));
        // fab1 toggles a favorite: rows 0 and 2 are added, then row 0 is removed again, which
        // leaves only Weather.
        longPressThen(channels(activity), 0, R.id.fab1);
        longPressThen(channels(activity), 2, R.id.fab1);
        // A removal from the channel list shows at once in Favorites.
        longPressThen(channels(activity), 0, R.id.fab1);
        View favorites = favorites(activity);
        assertEquals(1, count(favorites));
        // Favorites shows the bare name, without the channel number.
        assertEquals("Weather", text(favorites, 0));

        // Removing from the Favorites tab also empties the database, not just the visible list.
        longPressThen(favorites, 0, R.id.fab1);
        assertEquals(0, count(favorites));
        assertTrue(iptvApp.get().db.getFavorites().getList().isEmpty());
    }

    @Test
    public void longPressRightAfterTheMenuClosesOpensNothing() throws Exception {
        View root = channels(open(url("/tv.m3u")));
        list(root).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle(1000);
        // fab2 starts an activity and closes the menu; its intent is cleared right away so the
        // final assertion sees only what the later touch starts.
        root.findViewById(R.id.fab2).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The next card is pressed while the closed menu still fades out, and released after it is gone.
        View card = list(root).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView);
        long t = SystemClock.uptimeMillis();
        // The press lands at (5, 5) inside the card and is held 200 ms past the long-press
        // timeout, so both a long press and, on release, a tap could fire.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        card.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1000);
        // Neither the tap nor a new menu started anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void opensChannelInAnotherApp() throws Exception {
        // A fake player is registered with a VIEW filter for http video, so the stream intents
        // below resolve to it.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
        MainActivity activity = open(url("/tv.m3u"));
        longPressThen(channels(activity), 1, R.id.fab2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://t/other", started.getDataString());
        assertEquals("video/*", started.getType());

        // The settings row stores the chosen player's position; a tap then opens that app.
        iptvApp.get().setPositionPlayer(1);
        // With player position 1 a tap targets the registered package directly, carrying row 0's
        // URL.
        list(channels(activity)).findViewHolderForAdapterPosition(0).itemView.performClick();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.player", started.getPackage());
        assertEquals("http://t/news", started.getDataString());
    }
}
