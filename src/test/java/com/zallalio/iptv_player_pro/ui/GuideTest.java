/*
 * Robolectric tests of the guide source menu and of loading guides through ParserService from a
 * local HTTP server. Before each test, serve starts a server. It answers .gz paths with a gzipped
 * guide, .xml paths with the plain one and other paths with a short binary body, returns 404 for
 * /missing paths, and counts requests per path in hits. The source tests drive the menu's source
 * list and its edit and delete dialogs, then read which ParserService URL was started. The load
 * tests run the service until its "epg_view" broadcast and check iptvApp.TvList, the cache and the
 * player's guide views.
 */
package com.zallalio.iptv_player_pro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;
import com.sun.net.httpserver.HttpServer;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;
import com.zallalio.iptv_player_pro.service.PlaybackService;
import com.zallalio.iptv_player_pro.widgets.ViewTvProgramm;
import com.zallalio.xmltv.ParserService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000;
    /**
     * %s takes a country code, giving the URLs of the seeded sources.
     */
    private static final String SEED = "http://epg.koditvepg2.com/%s/guide.xml.gz";
    private HttpServer server;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackService service;

    /** Alpha TV and Beta, each airing a programme for the last and the next half hour, in a zone two hours east. */
    private static String guide() {
        // Built from the current time, so both programmes are on air whenever the test runs; the
        // +0200 offset exercises the parser's offset handling.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        long now = System.currentTimeMillis();
        // Opening of a programme tag through the stop value, left unclosed so each use below
        // appends the closing quote and the channel.
        String times = "<programme start=\"" + f.format(new Date(now - 30 * MIN)) + "\" stop=\"" + f.format(new Date(now + 30 * MIN));
        return "<tv><channel id=\"alpha\"><display-name>Alpha TV</display-name></channel><channel id=\"beta\"><display-name>Beta</display-name></channel>"
                + times + "\" channel=\"alpha\"><title>Morning News</title><desc>D</desc></programme>"
                + times + "\" channel=\"beta\"><title>Beta Show</title><desc>D</desc></programme></tv>";
    }

    /** The guide plain and gzipped, a missing guide, and a channel stream at other paths. */
    @Before
    public void serve() throws Exception {
        // Both bodies are built once per test, before the server accepts requests.
        byte[] xml = guide().getBytes("UTF-8");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(xml);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts requests per path; the cache test reads these counts.
            hits.merge(path, 1, Integer::sum);
            byte[] body = path.endsWith(".gz") ? gz.toByteArray() : path.endsWith(".xml") ? xml : new byte[188];
            // Only /missing paths fail; the body is sent anyway.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String label(Activity activity) {
        // The menu's label for the selected source.
        return text(activity.findViewById(R.id.tv_source));
    }

    private static MainActivity menu() {
        MainActivity activity = MainActivityTest.launch();
        // Swiping left reveals the menu that holds the guide rows.
        MainActivityTest.swipeLeft(activity);
        return activity;
    }

    /** The list the menu's guide source row shows. */
    private static ListView sources(MainActivity activity) {
        activity.findViewById(R.id.root_source).performClick();
        idle();
        // The source list is the list inside the dialog that row opens.
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /** Long taps a source, then picks 0 (Edit) or 1 (Delete) in the options dialog. */
    private static void option(MainActivity activity, int source, int choice) {
        ListView list = sources(activity);
        // Calls the long-click listener directly, with a null view, to open the Edit/Delete
        // options.
        list.getOnItemLongClickListener().onItemLongClick(list, null, source, source);
        idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.list), choice);
    }

    /** Fills the name and URL dialog and accepts it. */
    private static void fill(String name, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.findViewById(R.id.accept).performClick();
        idle();
    }

    private String nextParserUrl() {
        // Each call takes the next queued start, so a call can discard a start and returns null
        // when none are left.
        Intent start = shadowOf(app).getNextStartedService();
        return start == null ? null : start.getStringExtra("url");
    }

    @Test
    public void tapOnASeededSourceSelectsItAndStartsItsGuide() {
        MainActivity activity = menu();
        ListView list = sources(activity);
        // 60 seeded sources in alphabetical order; position 16 is France.
        assertEquals(60, list.getCount());
        assertEquals("Albania", list.getItemAtPosition(0));
        tap(list, 16);
        assertEquals("France", label(activity));
        // Selecting a source starts ParserService with its URL and keeps the guide enabled.
        assertEquals(String.format(SEED, "FR"), nextParserUrl());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxDisableEPG)).isChecked());
        // The selection survives into a newly launched activity.
        assertEquals("France", label(MainActivityTest.launch()));
    }

    @Test
    public void addedSourceIsKeptLastAndItsGuideLoads() throws Exception {
        MainActivity activity = loadGuide("/guide.xml");
        // The added source is the 61st, placed last at position 60.
        assertEquals(61, sources(activity).getCount());
        assertEquals("Local", label(activity));
        // The two channels of guide().
        assertEquals(2, iptvApp.get().TvList.channels.size());
    }

    @Test
    public void editShowsTheSourceAndRenamesIt() {
        MainActivity activity = menu();
        // Selects Argentina first, so renaming it changes the label.
        tap(sources(activity), 1);
        option(activity, 1, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Argentina", text(edit.findViewById(R.id.name)));
        assertEquals(String.format(SEED, "AR"), text(edit.findViewById(R.id.url)));
        fill("Local", url("/a.xml"));
        assertEquals("Local", label(activity));
        // Position 2 is not selected, so editing it leaves the label alone; a new launch shows the
        // new name.
        option(activity, 2, 0);
        fill("Other", url("/b.xml"));
        assertEquals("Local", label(activity));
        assertEquals("Other", sources(MainActivityTest.launch()).getItemAtPosition(2));
    }

    @Test
    public void deleteKeepsTheSelectionOrSelectsThePreviousOrTheNewFirst() {
        MainActivity activity = menu();
        tap(sources(activity), 2);
        // Discards the start made by selecting Australia at position 2.
        nextParserUrl();
        // Removing a source before the selection shifts its index from 2 to 1 without starting a
        // new load.
        option(activity, 0, 1); // before the selected one
        assertEquals("Australia", label(activity));
        assertEquals(1, iptvApp.get().getPositionProgram());
        assertNull(nextParserUrl());
        // Removing the selected source selects the previous one and loads it.
        option(activity, 1, 1); // the selected one
        assertEquals("Argentina", label(activity));
        assertEquals(String.format(SEED, "AR"), nextParserUrl());
        // Removing the selected first source selects the new first one.
        option(activity, 0, 1); // the selected first one
        assertEquals("Austria", label(activity));
        assertEquals(String.format(SEED, "AT"), nextParserUrl());
        // Three deletions leave 57, and they persist into a new launch.
        assertEquals(57, sources(MainActivityTest.launch()).getCount());
    }

    /** Runs ParserService on a guide of this machine until it sends "epg_view". */
    private void runParser(String path) throws InterruptedException {
        // An array lets the anonymous receiver set the flag.
        final boolean[] sent = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                sent[0] = true;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, new IntentFilter("epg_view"));
        // The load runs on the service's worker thread, so the test waits for the broadcast
        // instead of idling.
        Robolectric.buildService(ParserService.class, new Intent().putExtra("url", url(path))).create().startCommand(0, 1);
        VideoActivityTest.await(() -> sent[0]);
        broadcasts.unregisterReceiver(receiver);
    }

    /** Runs the load the app started, which must be this machine's. */
    private void runStarted(String path) throws InterruptedException {
        // Also consumes that start, so later checks see only newer ones.
        assertEquals(url(path), nextParserUrl());
        runParser(path);
    }

    /** A source of this machine added, selected after a restart, and loaded. */
    private MainActivity loadGuide(String path) throws InterruptedException {
        menu().findViewById(R.id.add_source).performClick();
        fill("Local", url(path));
        // A new launch stands for the restart before the added source, now last at position 60, is
        // picked.
        MainActivity activity = menu();
        tap(sources(activity), 60);
        runStarted(path);
        return activity;
    }

    @Test
    public void reEnabledGuideLoadsWithTheTimeShiftFromTheDaysCache() throws Exception {
        MainActivity activity = loadGuide("/guide.xml.gz");
        // Taken with the default shift, as the reference for the shifted reload.
        long start = iptvApp.get().TvList.programs.get(0).startTime.getTimeInMillis();
        // Position 15 must move programmes three hours later, per the assertion below.
        iptvApp.get().setPositionTimeShift(15);
        View row = activity.findViewById(R.id.disableEPG);
        // The first click disables the guide and starts no load.
        row.performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxDisableEPG)).isChecked());
        assertNull(nextParserUrl());
        // Re-enabling starts a load again.
        row.performClick();
        runStarted("/guide.xml.gz");
        assertEquals(start + 180 * MIN, iptvApp.get().TvList.programs.get(0).startTime.getTimeInMillis());
        // One request only: the reload read the cached file and applied the new shift to it.
        assertEquals(Integer.valueOf(1), hits.get("/guide.xml.gz"));

        // The cache serves only the same URL on the same day.
        runParser("/guide.xml");
        runParser("/guide.xml.gz");
        iptvApp.get().setLastLoad("20000101");
        runParser("/guide.xml.gz");
        assertEquals(Integer.valueOf(3), hits.get("/guide.xml.gz"));
    }

    /** Taps a button once the channel opened, with the bars shown, as onClick requires. */
    private void click(VideoActivity player, int id) throws InterruptedException {
        // Waits until the playback service reports skipping as enabled, taken as the channel being
        // open.
        VideoActivityTest.await(service::isSkipEnable);
        // Visibility 0 shows the system bars, which the button handlers check.
        player.getWindow().getDecorView().setSystemUiVisibility(0);
        player.findViewById(id).performClick();
        idle();
    }

    /** Taps the guide button until the guide's channel lists are ready. */
    private ViewTvProgramm openGuide(VideoActivity player) throws InterruptedException {
        // Up to 200 taps, 10 ms apart, until the guide fragment tagged "tv" exists.
        for (int i = 0; i < 200 && guide(player) == null; i++) {
            Thread.sleep(10);
            click(player, R.id.bt_open_list);
        }
        return guide(player);
    }

    private static ViewTvProgramm guide(VideoActivity player) {
        return (ViewTvProgramm) player.getSupportFragmentManager().findFragmentByTag("tv");
    }

    private static View firstRow(ViewTvProgramm epg) {
        ViewPager pager = epg.getView().findViewById(R.id.tv_pager);
        ListView list = ((FragmentStatePagerItemAdapter) pager.getAdapter()).getPage(pager.getCurrentItem())
                .getView().findViewById(R.id.listView);
        return list.getAdapter().getView(0, null, list);
    }

    private static String toastText() {
        return text(ShadowToast.getLatestToast().getView());
    }

    @Test
    public void playerOpenedAfterTheGuideShowsNowPlayingAndTheChannelsGuide() throws Exception {
        // "alpha tv" matches the guide's "Alpha TV" ignoring case; Zeta has no guide channel.
        loadGuide("/guide.xml").setBundle(new ArrayList<>(Arrays.asList(new Channel("alpha tv", 1, url("/a"), null, false, 0),
                new Channel("Zeta", 2, url("/z"), null, false, 0))), 0);
        service = VideoActivityTest.bindPlaybackService();
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity player = controller.get();
        idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.view_epg).getVisibility());
        // The now-playing bar shows the programme airing now on the first channel.
        assertTrue(text(player.findViewById(R.id.titleEpg)).endsWith("  Morning News"));

        ViewTvProgramm epg = openGuide(player);
        assertEquals("alpha tv", text(epg.getView().findViewById(R.id.tv_title)));
        View row = firstRow(epg);
        assertEquals("Morning News", text(row.findViewById(R.id.name)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());
        epg.dismiss();
        // Off, so rows shown later hide their description.
        iptvApp.get().setDescrTVprogram(false);

        // A channel the guide does not name: a message, then just the channel lists.
        click(player, R.id.bt_next);
        // Zeta has no guide entry, so the now-playing bar is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.view_epg).getVisibility());
        click(player, R.id.bt_open_list);
        assertEquals(app.getString(R.string.channel_not_found), toastText());
        epg = guide(player);
        assertEquals(View.GONE, epg.getView().findViewById(R.id.tv_pager).getVisibility());
        ListView channels = epg.getView().findViewById(R.id.tv_channels);
        assertEquals(3, channels.getCount());
        // Position 2 of the channel list is Beta, whose programme then fills the pager.
        channels.performItemClick(null, 2, 0);
        idle();
        assertEquals("Beta", text(epg.getView().findViewById(R.id.tv_title)));
        row = firstRow(epg);
        assertEquals("Beta Show", text(row.findViewById(R.id.name)));
        assertEquals(View.GONE, row.findViewById(R.id.description).getVisibility());

        // A failed reload is told in the app, and by the guide button.
        runParser("/missing.xml");
        // The 404 makes the load fail: it posts the error toast and sets the error flag.
        assertEquals(app.getString(R.string.error_load_tvprogram), ShadowToast.getTextOfLatestToast());
        assertTrue(iptvApp.get().isErrorLoad());
        click(player, R.id.bt_open_list);
        // With the error flag set, the guide button repeats the error instead of opening the
        // guide.
        assertEquals(app.getString(R.string.error_load_tvprogram), toastText());
        // Takes the player through its lifecycle to release it before the server stops.
        controller.pause().stop().destroy();
    }
}
