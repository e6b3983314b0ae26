/*
 * Robolectric tests of casting a channel to an external TV display. addTv registers a named
 * external display. Each test opens a cast dialog from favourites, the player or the channel list,
 * picks that display, then checks iptvApp's castRoute, the last CastService start intent and the
 * channel in the app's bundle. Some tests build CastService from that intent to check its
 * foreground notification and the Presentation it shows on the TV. The helpers idle the main
 * looper after UI actions, because the work those actions post only runs then.
 */
package com.zallalio.iptv_player_pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.CastConnected;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.service.CastService;
import com.zallalio.iptv_player_pro.ui.fragments.ChannelsFragmentTest;
import com.zallalio.iptv_player_pro.ui.fragments.FavoritePageFragment;
import com.zallalio.iptv_player_pro.widgets.CastDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * Shared fixture whose name "News 24" is what the notification, presentation and bundle
     * assertions expect.
     */
    private static final Channel NEWS = new Channel("News 24", 1, "http://127.0.0.1:9/news.m3u8", "", true, 0xFF00AA00);

    /** Connects a TV as the system shows one: a display in the presentation category. */
    public static Display addTv() {
        // The qualifier string sets the fake display's size; TYPE_EXTERNAL marks it as an external
        // screen.
        int id = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);
        // This name is what the cast dialog lists and what castRoute.getName returns.
        Shadows.shadowOf(displayManager().getDisplay(id)).setName("Living room TV");
        // Fetched again after naming, so callers get the Display with its name set.
        return displayManager().getDisplay(id);
    }

    private static DisplayManager displayManager() {
        return (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper now, such as dialog callbacks and local
        // broadcasts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the first display listed by the open cast dialog. */
    private static void pickFirstDisplay(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.cast_list);
        // Fails early if the dialog lists something other than the added TV.
        assertEquals("Living room TV", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle();
    }

    private static Intent nextStartedCast() {
        List<Intent> services = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last started service is the most recent; it must be CastService with the
        // start-foreground action.
        Intent started = services.get(services.size() - 1);
        assertEquals(CastService.class.getName(), started.getComponent().getClassName());
        assertEquals("action.startforeground", started.getAction());
        return started;
    }

    private static Channel bundledChannel() {
        // The cast channel is the entry at "position" in the bundle's "channels" list; a missing
        // position reads as 0.
        ArrayList<Channel> channels = iptvApp.get().getBundle().getParcelableArrayList("channels");
        return channels.get(iptvApp.get().getBundle().getInt("position"));
    }

    private static CastDialog openFavoriteCastDialog(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        idle();
        View page = null;
        // If several favourites fragments exist, the last one listed wins; none leaves page null
        // and fails the test at the next line.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FavoritePageFragment) page = fragment.getView();
        }
        RecyclerView favorites = page.findViewById(R.id.rv_items);
        // The long press on the first favourite opens the menu, and fab3 in it opens the cast
        // dialog.
        favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performLongClick();
        idle();
        page.findViewById(R.id.fab3).performClick();
        // Lets the menu's fade end: nineoldandroids keeps running animations in static state, which would stall later tests.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cast dialog is the newest dialog once the menu has run.
        return (CastDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void castsAFavoriteOnTheTvInTheThemeColour() {
        Display tv = addTv();
        // Inserted before launch so the favourites page shows it at position 0.
        iptvApp.get().db.getFavorites().insert(NEWS);
        MainActivity activity = MainActivityTest.launch();
        pickFirstDisplay(openFavoriteCastDialog(activity));

        // Picking the display connects the route and starts CastService with the favourite in the
        // bundle.
        assertTrue(iptvApp.get().castRoute.isConnected());
        Intent started = nextStartedCast();
        assertEquals("News 24", bundledChannel().getName());

        // Runs onStartCommand with the intent the app started, as the system would.
        ServiceController<CastService> service = Robolectric.buildService(CastService.class, started).create().startCommand(0, 1);
        Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("News 24", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        // The notification takes the app's primary colour.
        assertEquals(iptvApp.get().colorPrimary, notification.color);

        // Starting the cast shows a Presentation on the TV display, the newest dialog.
        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(tv.getDisplayId(), presentation.getDisplay().getDisplayId());
        assertEquals("News 24", ((TextView) presentation.findViewById(R.id.cast_title)).getText().toString());

        // A theme change recolours the running cast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("castservice").putExtra("color", 0xFFD32F2F));
        // Delivers the local broadcast, which is queued on the main looper.
        idle();
        assertEquals(0xFFD32F2F, Shadows.shadowOf(service.get()).getLastForegroundNotification().color);

        // Destroying the service dismisses the presentation on the TV.
        service.destroy();
        assertFalse(presentation.isShowing());
    }

    @Test
    public void castsFromThePlayer() {
        addTv();
        MainActivity main = MainActivityTest.launch();
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(NEWS);
        channels.add(new Channel("Sport", 2, "http://127.0.0.1:9/sport.m3u8", "", false, 0xFF0000AA));
        // Position 1 selects "Sport", which the cast must carry.
        main.setBundle(channels, 1);
        // The player needs the playback service bound before it starts.
        VideoActivityTest.bindPlaybackService();
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class).setup().get();
        idle();

        // The player's cast button opens the same cast dialog.
        player.findViewById(R.id.cast).performClick();
        idle();
        pickFirstDisplay(ShadowDialog.getLatestDialog());

        assertTrue(iptvApp.get().castRoute.isConnected());
        nextStartedCast();
        assertEquals("Sport", bundledChannel().getName());
    }

    @Test
    public void castsFromTheChannelListWhoseToolbarThenShowsTheTvConnected() throws Exception {
        addTv();
        // Port 0 lets the system choose a free port; the real one is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Synchronized because the server handles requests on its own threads.
        List<String> served = Collections.synchronizedList(new ArrayList<String>());
        server.createContext("/", ex -> {
            served.add(ex.getRequestURI().getPath());
            // Every path gets the same two-entry playlist, Weather then News 24, each pointing
            // back at this server.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Weather\n" + base + "/weather\n#EXTINF:-1,News 24\n" + base + "/news\n").getBytes();
            ex.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            View channels = ChannelsFragmentTest.channels(ChannelsFragmentTest.open(base + "/tv.m3u"));
            ImageButton cast = channels.findViewById(R.id.cast);
            // Before any connection, the toolbar shows the plain cast icon.
            assertEquals(R.drawable.ic_cast, Shadows.shadowOf(cast.getDrawable()).getCreatedFromResId());

            // Row 1 is News 24; fab3 in its long-press menu casts it.
            ChannelsFragmentTest.longPressThen(channels, 1, R.id.fab3);
            pickFirstDisplay(ShadowDialog.getLatestDialog());
            Intent started = nextStartedCast();
            assertEquals("News 24", bundledChannel().getName());
            // Once connected, the toolbar button switches to the connected icon.
            assertEquals(R.drawable.ic_cast_connected, Shadows.shadowOf(cast.getDrawable()).getCreatedFromResId());

            // The toolbar's button only connects (next=false): nothing more is cast.
            cast.performClick();
            idle();
            pickFirstDisplay(ShadowDialog.getLatestDialog());
            // Only one start-foreground intent exists, from the row cast; the toolbar pick added
            // none.
            assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                    .filter(i -> "action.startforeground".equals(i.getAction())).count());

            // On the TV the player opens the channel's address.
            Robolectric.buildService(CastService.class, started).create().startCommand(0, 1);
            // Waits until the player on the TV requests the channel's path from the server.
            VideoActivityTest.await(() -> served.contains("/news"));
            // No CastService log lines means the playback reported no errors.
            assertTrue(ShadowLog.getLogsForTag("CastService").isEmpty());
        } finally {
            // Stops at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void withNoTvTheDialogSaysNoneIsConnected() {
        // No addTv here, so no display exists to cast to.
        iptvApp.get().db.getFavorites().insert(NEWS);
        CastDialog dialog = openFavoriteCastDialog(MainActivityTest.launch());

        assertTrue(dialog.isShowing());
        // The empty-state view replaces the list when no display is found.
        assertTrue(dialog.findViewById(R.id.cast_empty).isShown());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.cast_list)).getCount());
        assertFalse(iptvApp.get().castRoute.isConnected());
        // Without a pick, nothing connects and no service is started.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void connectingOnlyStoresTheRouteAndBindsTheServiceUntilTheAppEnds() {
        Display tv = addTv();
        org.robolectric.android.controller.ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class).setup();
        // next=false: picking only connects and does not cast a channel.
        CastDialog dialog = new CastDialog(app.get(), false);
        dialog.show();
        pickFirstDisplay(dialog);

        // The stored route is the TV display that was picked, under its name.
        assertEquals(tv.getDisplayId(), iptvApp.get().castRoute.getRoute().getDisplayId());
        assertEquals("Living room TV", iptvApp.get().castRoute.getName());
        assertFalse(dialog.isShowing());
        // Connecting binds the app's serviceConnection.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains(iptvApp.get().serviceConnection));

        // Destroying the main activity disconnects the route and unbinds that connection.
        app.destroy();
        assertFalse(iptvApp.get().castRoute.isConnected());
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(iptvApp.get().serviceConnection));
    }

    @Test
    public void theServiceIgnoresAColourBeforeACastAndShowsOnlyTheLatestChannel() {
        Display tv = addTv();
        ServiceController<CastService> service = Robolectric.buildService(CastService.class).create();
        // A colour change arriving before any cast makes no notification.
        LocalBroadcastManager.getInstance(service.get()).sendBroadcast(new Intent("castservice").putExtra("color", 0xFFD32F2F));
        idle();
        assertNull(Shadows.shadowOf(service.get()).getLastForegroundNotification());

        // Sets the route directly instead of going through the dialog.
        iptvApp.get().castRoute = new CastConnected(tv, tv.getName(), true);
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(NEWS);
        channels.add(new Channel("Sport", 2, "http://127.0.0.1:9/sport.m3u8", "", false, 0xFF0000AA));
        Intent cast = new Intent(service.get(), CastService.class).setAction("action.startforeground");
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("channels", channels);
        // The bundle has no "position" yet, so the first start reads 0 and shows News.
        iptvApp.get().setBundle(bundle);
        service.withIntent(cast).startCommand(0, 1);
        Presentation first = (Presentation) ShadowDialog.getLatestDialog();
        // Changes the same bundle object the app holds, so the second start reads position 1.
        bundle.putInt("position", 1);
        service.withIntent(cast).startCommand(0, 2);
        Presentation second = (Presentation) ShadowDialog.getLatestDialog();

        // The second start dismisses the first presentation and shows the new channel on it and in
        // the notification.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("Sport", ((TextView) second.findViewById(R.id.cast_title)).getText().toString());
        assertEquals("Sport", Shadows.shadowOf(service.get()).getLastForegroundNotification().extras.getString(NotificationCompat.EXTRA_TITLE));
    }
}
