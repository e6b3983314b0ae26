package com.zallalio.iptv_player_pro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private static final long MIN = 60000;
    private HttpServer server;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Alpha TV airs "Morning News" now, then a film, and a show tomorrow; Beta airs its show. */
    static String guide() {
        return "<tv><channel id=\"alpha\"><display-name>Alpha TV</display-name></channel>"
                + "<channel id=\"beta\"><display-name>Beta</display-name></channel>"
                + programme("alpha", -30, 30, "<title>Morning News</title><desc>Headlines</desc><category>News</category>")
                + programme("alpha", 30, 90, "<title>Film</title>")
                + programme("alpha", 1440, 1500, "<title>Tomorrow</title>")
                + programme("beta", -10, 50, "<title>Beta Show</title>") + "</tv>";
    }

    static String programme(String channel, int from, int to, String inner) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        long now = System.currentTimeMillis();
        return String.format("<programme start=\"%s\" stop=\"%s\" channel=\"%s\">%s</programme>",
                f.format(new Date(now + from * MIN)), f.format(new Date(now + to * MIN)), channel, inner);
    }

    @Before
    public void serve() throws Exception {
        byte[] xml = guide().getBytes("UTF-8");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(xml);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = path.equals("/guide.xml") ? xml : path.equals("/guide.xml.gz") ? gz.toByteArray() : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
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

    /** The app started, a source of this machine added and selected as the menu does, the guide enabled. */
    private MainActivity startWithSource(String path) {
        MainActivity activity = MainActivityTest.launch();
        iptvApp.get().db.getTvSource().insert("Local", url(path), 60);
        iptvApp.get().setPositionProgram(60);
        MainActivityTest.swipeLeft(activity);
        activity.findViewById(R.id.disableEPG).performClick();
        return activity;
    }

    private Intent nextParserStart() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the started service until it sends "epg_view". */
    private void runParser(Intent intent) throws InterruptedException {
        final boolean[] sent = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                sent[0] = true;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, new IntentFilter("epg_view"));
        Robolectric.buildService(ParserService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 400 && !sent[0]; i++) {
            Thread.sleep(25);
            idle();
        }
        broadcasts.unregisterReceiver(receiver);
        assertTrue("epg_view sent", sent[0]);
    }

    @Test
    public void menuRowEnablesGuideLoadingSelectedSourceAndDisablesIt() throws Exception {
        MainActivity activity = startWithSource("/guide.xml");
        AppCompatCheckBox box = activity.findViewById(R.id.checkBoxDisableEPG);
        assertFalse(box.isChecked());
        Intent start = nextParserStart();
        assertEquals(url("/guide.xml"), start.getStringExtra("url"));
        runParser(start);
        assertEquals(2, iptvApp.get().TvList.channels.size());
        assertFalse(iptvApp.get().isErrorLoad());

        activity.findViewById(R.id.disableEPG).performClick();
        assertTrue(box.isChecked());
        assertTrue(iptvApp.get().isDisableEPG());
        assertNull(nextParserStart());
    }

    @Test
    public void timeShiftMovesTimesAtTheNextLoadOfTheCachedGzipGuide() throws Exception {
        MainActivity activity = startWithSource("/guide.xml.gz");
        runParser(nextParserStart());
        long start = iptvApp.get().TvList.programs.get(0).startTime.getTimeInMillis();
        iptvApp.get().setPositionTimeShift(15);
        View row = activity.findViewById(R.id.disableEPG);
        row.performClick();
        row.performClick();
        runParser(nextParserStart());
        assertEquals(start + 180 * MIN, iptvApp.get().TvList.programs.get(0).startTime.getTimeInMillis());
        assertEquals(Integer.valueOf(1), hits.get("/guide.xml.gz"));

        // The cache serves only the same URL on the same day.
        for (String path : new String[]{"/guide.xml", "/guide.xml.gz", "/guide.xml.gz"}) {
            runParser(new Intent(app, ParserService.class).putExtra("url", url(path)));
        }
        assertEquals(Integer.valueOf(2), hits.get("/guide.xml.gz"));
        iptvApp.get().setLastLoad("20000101");
        runParser(new Intent(app, ParserService.class).putExtra("url", url("/guide.xml.gz")));
        assertEquals(Integer.valueOf(3), hits.get("/guide.xml.gz"));
    }

    private ActivityController<VideoActivity> openPlayer(MainActivity activity) {
        ((BaseActivity) activity).setBundle(new ArrayList<>(Arrays.asList(new Channel("Alpha TV", 1, url("/a"), null, false, 0),
                new Channel("Zeta", 2, url("/z"), null, false, 0))), 0);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                Robolectric.setupService(PlaybackService.class).onBind(new Intent()));
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class)
                .create().start().postCreate(null).resume();
        idle();
        return player;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Taps the guide button until the guide's channel lists are ready and the dialog shows. */
    private static ViewTvProgramm openGuide(VideoActivity player) throws InterruptedException {
        for (int i = 0; i < 200 && guide(player) == null; i++) {
            Thread.sleep(10);
            player.findViewById(R.id.bt_open_list).performClick();
            idle();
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

    @Test
    public void playerShowsNowPlayingAndTheChannelsGuide() throws Exception {
        MainActivity activity = startWithSource("/guide.xml");
        ActivityController<VideoActivity> controller = openPlayer(activity);
        VideoActivity player = controller.get();
        runParser(nextParserStart());
        assertEquals(View.VISIBLE, player.findViewById(R.id.view_epg).getVisibility());
        assertTrue(text(player.findViewById(R.id.view_epg), R.id.titleEpg).endsWith("  Morning News"));

        ViewTvProgramm epg = openGuide(player);
        assertEquals("Alpha TV", text(epg.getView(), R.id.tv_title));
        View row = firstRow(epg);
        assertEquals("Morning News", text(row, R.id.name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());
        epg.dismiss();
        idle();
        iptvApp.get().setDescrTVprogram(false);
        epg = openGuide(player);
        assertEquals(View.GONE, firstRow(epg).findViewById(R.id.description).getVisibility());
        epg.dismiss();
        idle();

        // A channel the guide does not name: a message, then just the channel lists.
        player.findViewById(R.id.bt_next).performClick();
        player.findViewById(R.id.bt_open_list).performClick();
        assertEquals(app.getString(R.string.channel_not_found), toastText());
        idle();
        epg = guide(player);
        assertEquals(View.GONE, epg.getView().findViewById(R.id.tv_pager).getVisibility());
        ListView channels = epg.getView().findViewById(R.id.tv_channels);
        assertEquals(3, channels.getCount());
        channels.performItemClick(null, 2, 0);
        idle();
        assertEquals("Beta", text(epg.getView(), R.id.tv_title));
        assertEquals("Beta Show", text(firstRow(epg), R.id.name));
        controller.pause().stop().destroy();
    }

    @Test
    public void failedLoadIsToldInTheAppAndInThePlayer() throws Exception {
        MainActivity activity = startWithSource("/missing.xml");
        runParser(nextParserStart());
        assertEquals(app.getString(R.string.error_load_tvprogram), ShadowToast.getTextOfLatestToast());
        assertTrue(iptvApp.get().isErrorLoad());

        ActivityController<VideoActivity> controller = openPlayer(activity);
        controller.get().findViewById(R.id.bt_open_list).performClick();
        assertEquals(app.getString(R.string.error_load_tvprogram), toastText());
        controller.pause().stop().destroy();
    }
}
