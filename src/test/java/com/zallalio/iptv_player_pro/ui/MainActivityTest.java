/*
 * Robolectric tests that drive the main screen the way a user would. launch() starts MainActivity
 * from the package's launcher intent and drains the main looper. swipeLeft() feeds a synthetic
 * drag through the decor view so that any gesture handler sees it. The other test classes reuse
 * both helpers, so each returns only after the posted main-thread work has run. The tests cover
 * the opening tab, the left swipe that opens the settings menu only from Playlists, Back closing
 * that menu first, and storage permission being asked for again after a denial.
 */
package com.zallalio.iptv_player_pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.zallalio.iptv_player_pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts the app as its launcher icon does.
     */
    public static MainActivity launch() {
        // The activity is built from the launcher intent, not from a bare component intent. This
        // works only while MainActivity is the manifest's launcher entry.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() runs create, start and resume. Idling afterwards runs the messages they posted,
        // so callers see the settled screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A leftward swipe across the middle of the screen.
     */
    public static void swipeLeft(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // On a decor view 1080 pixels wide, the drag runs from x=972 to x=216 along the vertical
        // midpoint.
        float y = decor.getHeight() / 2f, from = decor.getWidth() * 0.9f, to = decor.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five MOVE events, 10 ms apart, cover the distance in equal steps. For example, i=1 gives
        // 972+(216-972)/5 = 820.8 and i=5 lands exactly on 216, so the gesture carries both
        // distance and speed.
        for (int i = 1; i <= 5; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        // UP comes 10 ms after the last move, at the same x, so it adds no further distance.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnPlaylistsWithBothTabsAndSwipeOpensSettings() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        // Index 1 is the Playlists tab, as the labels checked next show, so the app opens on the
        // second page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Favorites", ((TextView) tabs.getTabAt(0)).getText().toString());
        assertEquals("Playlists", ((TextView) tabs.getTabAt(1)).getText().toString());

        View themeRow = activity.findViewById(R.id.changeTheme);
        // isShown() is true only when the view and all its ancestors are visible, so it tells
        // whether the menu holding the theme row is open.
        assertFalse(themeRow.isShown());
        swipeLeft(activity);
        assertTrue(themeRow.isShown());

        // Back closes the menu before it leaves the app.
        activity.onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(themeRow.isShown());
        // Back was consumed by the open menu, so the activity did not start finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void swipeOnFavoritesTabLeavesSettingsClosed() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Passing false skips the page animation, and idling settles the switch before the swipe.
        pager.setCurrentItem(0, false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        swipeLeft(activity);
        assertFalse(activity.findViewById(R.id.changeTheme).isShown());
    }

    @Test
    public void deniedStorageIsAskedAgainOnlyWhileTheSystemStillPrompts() {
        MainActivity activity = launch();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        // The activity makes its storage request at launch, with this request code. The same code
        // is fed back below as the answer.
        assertEquals(112, asked.requestCode);
        // With rationale true, the shadow reports that the system would still prompt, so the
        // activity is expected to ask again.
        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(112, storage, denied);
        // asserNotSame evaluates its first argument before the reassignment. The check therefore
        // compares the old request with the newest one, and asked then holds the newest one as the
        // baseline for the next step.
        assertNotSame(asked, asked = Shadows.shadowOf(activity).getLastRequestedPermission());
        // Denied with "don't ask again": the system answers at once, without a prompt.
        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(112, storage, denied);
        // The same object means the final denial led to no new request.
        assertSame(asked, Shadows.shadowOf(activity).getLastRequestedPermission());
    }
}
