/*
 * Robolectric tests for the Playlists tab, the ManagerPageFragment: adding a playlist by URL
 * through a dialog or by file through FileDialog, editing and deleting it from the long-press
 * menu, VIEW intents from other apps, activity recreation, and autoload at start. page() finds the
 * tab's view, cards() reads each laid-out row as "name address", and opened() reads the arguments
 * of the channel list in frame2. Persistence is checked by calling MainActivityTest.launch() again
 * and reading the cards, which come from the database held by iptvApp.
 */
package com.zallalio.iptv_player_pro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.clans.fab.FloatingActionButton;
import com.zallalio.filedialog.FileDialog;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.ui.MainActivity;
import com.zallalio.iptv_player_pro.ui.MainActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs posted work and lets the 600 ms menu animations end. */
    private static void settle() {
        // Advances the main looper's clock by a second and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Throws rather than returning null, so a missing tab fails with a clear message.
     */
    public static View page(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ManagerPageFragment) return f.getView();
        }
        throw new AssertionError("no Playlists tab");
    }

    /** Each card as "name address". */
    private static List<String> cards(MainActivity a) {
        // Settles first so the rows reflect adapter updates that have only been posted.
        settle();
        RecyclerView rv = page(a).findViewById(R.id.rv_items);
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, which covers the two or three cards these tests create.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            out.add(((TextView) c.findViewById(R.id.text)).getText() + " " + ((TextView) c.findViewById(R.id.url)).getText());
        }
        return out;
    }

    /**
     * The index is a child of the RecyclerView, not an adapter position.
     */
    public static View card(MainActivity a, int i) {
        return ((RecyclerView) page(a).findViewById(R.id.rv_items)).getChildAt(i);
    }

    /** The channel list's arguments as "title uri isUrl", or null when none is open. */
    private static String opened(MainActivity a) {
        settle();
        // frame2 holds the ChannelsFragment once a playlist is opened and nothing before that.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frame2);
        if (f == null) return null;
        assertTrue(f instanceof ChannelsFragment);
        return f.getArguments().getString("title") + " " + f.getArguments().getString("uri") + " " + f.getArguments().getBoolean("isUrl");
    }

    public static void fill(String name, String url) {
        // Fills the newest dialog's name and address fields, whether it was opened to add or to
        // edit.
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.name).setText(name);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.url).setText(url);
    }

    @Test
    public void addByUrlKeepsTheCardAfterRestartAndATapOpensIt() {
        MainActivity a = MainActivityTest.launch();
        assertNull(opened(a));

        // Cancel adds nothing.
        page(a).findViewById(R.id.fab1).performClick();
        fill("Nope", "http://127.0.0.1:9/nope.m3u");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Cancel dismisses the dialog, and the card count stays at zero.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, cards(a).size());

        page(a).findViewById(R.id.fab1).performClick();
        fill("News", "http://127.0.0.1:9/news.m3u");
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("News http://127.0.0.1:9/news.m3u"), cards(a));
        // The tile shows the name's first letter, "N" for News.
        assertEquals("N", ((TextDrawable) card(a, 0).<ImageView>findViewById(R.id.img).getDrawable()).getText());

        // A new start reads the card back from storage.
        a = MainActivityTest.launch();
        assertEquals(Arrays.asList("News http://127.0.0.1:9/news.m3u"), cards(a));
        card(a, 0).performClick();
        assertEquals("News http://127.0.0.1:9/news.m3u true", opened(a));
    }

    @Test
    public void addFromFilePicksOnlyPlaylistFilesThroughFileDialog() throws Exception {
        MainActivity a = MainActivityTest.launch();
        page(a).findViewById(R.id.fab2).performClick();
        // fab2 starts FileDialog for a result; the request is captured so it can be run here.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());

        File root = tmp.newFolder("lists");
        assertTrue(new File(root, "sub").mkdir());
        File m3u = new File(root, "tv.m3u");
        assertTrue(m3u.createNewFile());
        assertTrue(new File(root, "notes.txt").createNewFile());
        // The start folder is put into the captured request so the picker opens in the temporary
        // folder.
        request.putExtra(FileDialog.START_PATH, root.getPath());

        FileDialog picker = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // Directories are listed with a trailing slash after "..", and notes.txt is left out
        // because it is not a playlist file.
        assertEquals(Arrays.asList("..", "sub/", "tv.m3u"), rows(list));
        // Position 1 enters sub/, which is empty apart from "..".
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(".."), rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("..", "sub/", "tv.m3u"), rows(list));
        // Position 2 picks tv.m3u, which finishes the picker with RESULT_OK.
        list.performItemClick(null, 2, 2);

        ShadowActivity result = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Hands the picker's result to the main activity as onActivityResult would receive it.
        shadowOf(a).receiveResult(request, result.getResultCode(), result.getResultIntent());
        // A file playlist is named after its file and shows its full path.
        assertEquals(Arrays.asList("tv.m3u " + m3u.getPath()), cards(a));
        assertEquals(Arrays.asList("tv.m3u " + m3u.getPath()), cards(MainActivityTest.launch()));
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((String) list.getAdapter().getItem(i));
        return out;
    }

    @Test
    public void longPressEditsAUrlPlaylistAndDeletesOne() {
        // Inserted straight into the database before launch, with the last argument marking
        // whether the entry is a URL.
        iptvApp.get().db.getPlaylist().insert("1", "News", "http://127.0.0.1:9/news.m3u", true);
        iptvApp.get().db.getPlaylist().insert("2", "Local", "/sdcard/local.m3u", false);
        MainActivity a = MainActivityTest.launch();
        View page = page(a);

        // A long press on a URL playlist opens the menu with edit visible.
        card(a, 0).performLongClick();
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit).getVisibility());
        // A tap while the delete menu is open opens nothing.
        card(a, 0).performClick();
        assertNull(opened(a));
        page.findViewById(R.id.edit).performClick();
        // The edit dialog opens prefilled with the card's current name and address.
        assertEquals("News", ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.name).getText().toString());
        assertEquals("http://127.0.0.1:9/news.m3u", ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.url).getText().toString());
        fill("World", "http://127.0.0.1:9/world.m3u");
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        // The edited card keeps its place ahead of Local, and the menu closes.
        assertEquals(Arrays.asList("World http://127.0.0.1:9/world.m3u", "Local /sdcard/local.m3u"), cards(a));
        assertEquals(View.GONE, page.findViewById(R.id.edit).getVisibility());

        // A file playlist offers delete only.
        card(a, 1).performLongClick();
        settle();
        assertEquals(View.GONE, page.findViewById(R.id.edit).getVisibility());
        deleteButton(page).performClick();
        assertEquals(Arrays.asList("World http://127.0.0.1:9/world.m3u"), cards(a));

        a = MainActivityTest.launch();
        assertEquals(Arrays.asList("World http://127.0.0.1:9/world.m3u"), cards(a));
    }

    private static View deleteButton(View page) {
        // The delete button is the first FloatingActionButton inside the delete container.
        ViewGroup menu = page.findViewById(R.id.delete);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton) return menu.getChildAt(i);
        }
        throw new AssertionError("no delete button");
    }

    @Test
    public void viewIntentsForLinksAndFilesAddAndOpenThePlaylist() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/lists/sport.m3u8"));
        Intent file = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/Download/movies.xspf")));
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/index.html"));
        android.content.pm.PackageManager pm = iptvApp.get().getPackageManager();
        // The manifest routes .m3u8 links and .xspf files to MainActivity, while an .html page
        // resolves to no activity.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(link, 0).activityInfo.name);
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(file, 0).activityInfo.name);
        assertNull(pm.resolveActivity(page, 0));

        MainActivity a = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // A link opens at once, titled with its last path segment and with isUrl true.
        assertEquals("sport.m3u8 http://127.0.0.1:9/lists/sport.m3u8 true", opened(a));
        a = Robolectric.buildActivity(MainActivity.class, file).setup().get();
        // A file URI opens with its plain path and isUrl false.
        assertEquals("movies.xspf /sdcard/Download/movies.xspf false", opened(a));
        // Both opened playlists were also stored as cards, in the order they were opened.
        assertEquals(Arrays.asList("sport.m3u8 http://127.0.0.1:9/lists/sport.m3u8", "movies.xspf /sdcard/Download/movies.xspf"), cards(a));
    }

    @Test
    public void recreatedPageNeitherAddsNorOpensTheLinkAgain() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/lists/sport.m3u8"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        settle();
        // Recreation, as on a configuration change, must not replay the intent: there is still a
        // single back-stack entry and a single card.
        MainActivity a = controller.recreate().get();
        assertEquals("sport.m3u8 http://127.0.0.1:9/lists/sport.m3u8 true", opened(a));
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList("sport.m3u8 http://127.0.0.1:9/lists/sport.m3u8"), cards(a));
    }

    @Test
    public void autoloadPlaylistOpensAtTheNextStart() {
        MainActivity a = MainActivityTest.launch();
        assertNull(opened(a));
        // Marking a playlist for autoload opens it on the next start with its stored title,
        // address and URL flag.
        iptvApp.get().db.getFavorites().setAutoload("Sport", "http://127.0.0.1:9/sport.m3u", true);
        assertEquals("Sport http://127.0.0.1:9/sport.m3u true", opened(MainActivityTest.launch()));
    }
}
