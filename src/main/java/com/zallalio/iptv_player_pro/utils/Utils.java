package com.zallalio.iptv_player_pro.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.EpgInfo;
import com.zallalio.iptv_player_pro.model.ProgramSource;
import com.zallalio.xmltv.XmlTvParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

    /**
     * One style per entry of the colors_* arrays, in the same order.
     */
    private static final int[] THEMES = {
            R.style.AppTheme_Blue, R.style.AppTheme_Red, R.style.AppTheme_Green,
            R.style.AppTheme_Purple, R.style.AppTheme_Teal, R.style.AppTheme_Orange,
            R.style.AppTheme_Indigo, R.style.AppTheme_Brown, R.style.AppTheme_Pink,
            R.style.AppTheme_Grey};

    /**
     * Position 12 of the time shift means no shift; each step is one hour.
     */
    public static final int NO_TIME_SHIFT = 12;

    public static int getStyleTheme(int position) {
        return THEMES[position >= 0 && position < THEMES.length ? position : 0];
    }

    public static int[] colorChoice(Context context, int arrayRes) {
        TypedArray ta = context.getResources().obtainTypedArray(arrayRes);
        int[] colors = new int[ta.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ta.getColor(i, Color.BLACK);
        }
        ta.recycle();
        return colors;
    }

    public static int colorChoicePosition(Context context, int arrayRes, int position) {
        return colorChoice(context, arrayRes)[position];
    }

    /**
     * Tints a check box; -1 for either colour keeps the default: grey unchecked, the theme's
     * primary colour checked.
     */
    public static void setColorCheckBox(AppCompatCheckBox checkBox, int uncheckedColor, int checkedColor) {
        int unchecked = uncheckedColor == -1 ? Color.GRAY : uncheckedColor;
        int checked = checkedColor == -1 ? iptvApp.get().colorPrimary : checkedColor;
        ColorStateList list = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{checked, unchecked});
        CompoundButtonCompat.setButtonTintList(checkBox, list);
    }

    /**
     * The label of a time shift position: "+3 h", "-2 h", or the no-shift text for 12.
     */
    public static String timeShiftPosition(Context context, int position) {
        int hours = position - NO_TIME_SHIFT;
        if (hours == 0) return context.getString(R.string.no_shift);
        return String.format(Locale.US, "%+d h", hours);
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * How many grid columns fit the screen width: each column is columnWidthRes wide plus a
     * margin of marginDp on both sides; at least one.
     */
    public static int getItemsCount(Context context, int marginDp, int columnWidthRes) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        float column = context.getResources().getDimension(columnWidthRes) + 2 * marginDp * density;
        return Math.max(1, (int) (width / column));
    }

    public static boolean isMarshMallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The address of the selected guide source; the first one when the saved position is past
     * the end, null when there is none.
     */
    public static String urlTvProgram() {
        ArrayList<ProgramSource> list = iptvApp.get().db.getTvSource().getList();
        if (list.isEmpty()) return null;
        int position = iptvApp.get().getPositionProgram();
        return list.get(position < list.size() ? position : 0).getUrl();
    }

    /**
     * The guide's id of the channel whose display name matches, ignoring case; null when the
     * guide is not loaded or does not name it.
     */
    public static String getChannelId(String name) {
        XmlTvParser.TvListing list = iptvApp.get().TvList;
        if (list == null || name == null) return null;
        for (XmlTvParser.XmlTvChannel channel : list.channels) {
            if (channel.displayName.trim().equalsIgnoreCase(name.trim())) return channel.id;
        }
        return null;
    }

    /**
     * The programme airing now on the channel; its name is null when there is none.
     */
    public static EpgInfo getEpgInfo(Context context, String channelId) {
        XmlTvParser.TvListing list = iptvApp.get().TvList;
        Calendar now = Calendar.getInstance();
        if (list != null) {
            for (XmlTvParser.XmlTvProgram program : list.programs) {
                if (program.channelId.equals(channelId) && !program.startTime.after(now)
                        && program.endTime.after(now)) {
                    long start = program.startTime.getTimeInMillis();
                    int max = (int) ((program.endTime.getTimeInMillis() - start) / 1000);
                    String time = String.format(Locale.US, "%02d:%02d - %02d:%02d",
                            program.startTime.get(Calendar.HOUR_OF_DAY), program.startTime.get(Calendar.MINUTE),
                            program.endTime.get(Calendar.HOUR_OF_DAY), program.endTime.get(Calendar.MINUTE));
                    return new EpgInfo(program.title, start, max, time);
                }
            }
        }
        return new EpgInfo(null, 0, 0, null);
    }

    /**
     * Whether a minute has passed since the guide's last download started.
     */
    public static boolean isMinuteAgo() {
        return System.currentTimeMillis() - iptvApp.get().timeWork > 60 * 1000;
    }
}
