/*
 * Robolectric tests for the settings menu rows. Each row is reached by launching MainActivity,
 * swiping left with MainActivityTest's helpers and clicking the row by id. Rows that open dialogs
 * are inspected through ShadowDialog.getLatestDialog(). List and grid items are read by asking the
 * adapter for a fresh view, so checks reflect adapter state whether or not the widget has laid out
 * its children. Persistence is checked by launching a second MainActivity in the same test and
 * reading the row text, checkbox or theme colour again. Each helper that acts drains the main
 * looper afterwards, so dismissals and restarts are visible to the assertions.
 */
package com.zallalio.iptv_player_pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.CompoundButtonCompat;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /** Starts the app, opens the settings menu and taps a row. */
    private static MainActivity tapRow(int rowId) {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.swipeLeft(activity);
        // performClick calls the row's listener directly. The swipe before it follows the path a
        // user takes to reach the row.
        activity.findViewById(rowId).performClick();
        idle();
        return activity;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String item(AbsListView list, int position) {
        // A null convertView makes the adapter build a new row on each call, so the text is what
        // the adapter produces now for that position.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static void pick(AbsListView list, int position) {
        // The position is passed as both position and id, so a listener that reads either one sees
        // the same index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void press(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void themeRowRestartsTheAppInThePickedColours() {
        MainActivity activity = tapRow(R.id.changeTheme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.grid_colors);
        // Ten colours in five columns make two rows. On a fresh install the check mark sits on
        // item 0, the current theme, and item 3 is blank.
        assertEquals(10, grid.getCount());
        assertEquals(5, grid.getNumColumns());
        assertEquals("\u2713", item(grid, 0));
        assertEquals("", item(grid, 3));

        // After picking 3, the mark moves from cell 0 to cell 3: only the selected cell shows it.
        pick(grid, 3);
        assertEquals("", item(grid, 0));
        assertEquals("\u2713", item(grid, 3));
        press(dialog, R.id.accept);
        assertFalse(dialog.isShowing());
        // Accepting finishes this activity and starts MainActivity again, so the next launch reads
        // the stored choice.
        assertTrue(activity.isFinishing());
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // colorChoice gives the colors_primary array as ints. Index 3 matches the pick above, and
        // the relaunched tab strip's background must equal it.
        int[] primary = Utils.colorChoice(activity, R.array.colors_primary);
        MainActivity again = MainActivityTest.launch();
        assertEquals(primary[3], ((ColorDrawable) again.findViewById(R.id.viewpagertab).getBackground()).getColor());
    }

    @Test
    public void checkBoxRowsToggleTheirSavedFlags() {
        // tapRow clicks the numeric-channel row, and the description row is clicked next. Both
        // boxes end up unchecked, so each click flipped a flag that had started checked.
        MainActivity activity = tapRow(R.id.numericChannel);
        activity.findViewById(R.id.descriptionCheck).performClick();
        CheckBox numbers = activity.findViewById(R.id.checkBox);
        CheckBox descriptions = activity.findViewById(R.id.checkBoxDescr);
        assertFalse(numbers.isChecked());
        assertFalse(descriptions.isChecked());
        // -1, -1: grey when unchecked, the theme's primary colour when checked.
        int[] primary = Utils.colorChoice(activity, R.array.colors_primary);
        // The tint list's default colour applies to the unchecked box. The checked-state lookup
        // gives primary index 0, the default theme's colour.
        assertEquals(Color.GRAY, CompoundButtonCompat.getButtonTintList(numbers).getDefaultColor());
        assertEquals(primary[0], CompoundButtonCompat.getButtonTintList(numbers)
                .getColorForState(new int[]{android.R.attr.state_checked}, 0));

        // A fresh launch restores both flags unchecked. One click on the row flips the numbers box
        // back on, without the menu being swiped open first.
        MainActivity again = MainActivityTest.launch();
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxDescr)).isChecked());
        again.findViewById(R.id.numericChannel).performClick();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void defaultPlayerRowOffersTheAppsThatOpenVideo() {
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://test.m3u"), "video/*");
        ResolveInfo player = new ResolveInfo();
        player.nonLocalizedLabel = "Other Player";
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(video, player);

        MainActivity activity = tapRow(R.id.rootDefaultPlayer);
        assertEquals("Built-in player", text(activity, R.id.default_player));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        // Two items: the built-in player plus the single handler registered above.
        assertEquals(2, list.getCount());
        assertEquals("Built-in player", item(list, 0));
        assertEquals("Other Player", item(list, 1));

        // Picking an item closes the dialog at once, with no accept step. It also relabels the
        // row, and a fresh launch shows the same label.
        pick(list, 1);
        assertFalse(dialog.isShowing());
        assertEquals("Other Player", text(activity, R.id.default_player));
        assertEquals("Other Player", text(MainActivityTest.launch(), R.id.default_player));
    }

    @Test
    public void timeShiftRowSavesTheAcceptedShiftOnly() {
        MainActivity activity = tapRow(R.id.timeShift);
        assertEquals("No shift", text(activity, R.id.timeShiftText));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Time shift", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView list = dialog.findViewById(R.id.list);
        // The 25 entries span -12 h to +12 h in one-hour steps, so position p means a shift of
        // p-12. Position 12 is no shift, checked by default, and position 15 is +3 h.
        assertEquals(25, list.getCount());
        assertEquals("-12 h", item(list, 0));
        assertEquals("+12 h", item(list, 24));
        assertEquals(12, list.getCheckedItemPosition());

        pick(list, 15);
        // Only the accept press stores the pick. The row then reads +3 h.
        press(dialog, R.id.accept);
        assertFalse(dialog.isShowing());
        assertEquals("+3 h", text(activity, R.id.timeShiftText));

        // A pick left by Cancel changes nothing; the next dialog marks the saved shift.
        activity.findViewById(R.id.timeShift).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        list = dialog.findViewById(R.id.list);
        // The reopened dialog marks position 15, the saved +3 h.
        assertEquals(15, list.getCheckedItemPosition());
        pick(list, 0);
        // Position 0 (-12 h) is picked and then cancelled. The row and a fresh launch both keep +3
        // h.
        press(dialog, R.id.cancel);
        assertFalse(dialog.isShowing());
        assertEquals("+3 h", text(activity, R.id.timeShiftText));
        assertEquals("+3 h", text(MainActivityTest.launch(), R.id.timeShiftText));
    }

    @Test
    public void privacyPolicyRowShowsWhatTheAppKeeps() {
        MainActivity activity = tapRow(R.id.privacy_policy);
        // The row starts PrivacyPolicyActivity by explicit component. Building it from the same
        // intent passes on whatever the intent carries.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        // Only key phrases are checked, so the wording around them can change.
        String text = ((TextView) policy.findViewById(R.id.privacy_text)).getText().toString();
        assertTrue(text.contains("playlists"));
        assertTrue(text.contains("favorite channels"));
        assertTrue(text.contains("programme guide sources"));
        assertTrue(text.contains("on your device"));
    }

    @Test
    public void longTapOnAGuideSourceClosesTheListAndOffersEditAndDelete() {
        tapRow(R.id.root_source);
        Dialog sources = ShadowDialog.getLatestDialog();
        ListView list = sources.findViewById(R.id.list);
        // The default source list begins with Albania.
        assertEquals("Albania", item(list, 0));
        // The long-click listener is invoked directly for item 1. The source list must close, and
        // the Edit/Delete list becomes the latest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertFalse(sources.isShowing());
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, options.getCount());
        assertEquals("Edit", item(options, 0));
        assertEquals("Delete", item(options, 1));
    }
}
