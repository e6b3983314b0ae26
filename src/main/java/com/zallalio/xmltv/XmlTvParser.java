/*
 * Streams an XMLTV document through Android's pull parser into a TvListing of channels and
 * programmes, kept in document order. parse holds the channel or programme that is currently open
 * in local variables. It fills that entry from child elements between its start and end tags, and
 * adds it to the listing when the end tag arrives. parseTime reads each start and stop stamp with
 * its offset and adds the time shift in hours. TvListing, XmlTvChannel and XmlTvProgram are plain
 * holders the app reads afterwards.
 */
package com.zallalio.xmltv;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Reads an XMLTV guide: its channels (id, first display name) and programmes (channel, first
 * title, description, categories, start and stop moved by the time shift in hours).
 */
public class XmlTvParser {

    public static TvListing parse(InputStream inputStream, int timeShift)
            throws XmlPullParserException, IOException, ParseException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(inputStream, null);
        TvListing listing = new TvListing();
        String channelId = null, displayName = null;
        XmlTvProgram program = null;
        // A single list serves every programme; it is cleared at each programme start and copied
        // out at its end.
        ArrayList<String> categories = new ArrayList<>();
        // A single formatter serves every stamp: 14 digits, a space, then a numeric zone offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // Text events have no name, but name is used only in the tag branches.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("channel")) {
                    channelId = parser.getAttributeValue(null, "id");
                    // Cleared for each channel so that only its first display-name is kept; the
                    // check below skips later ones.
                    displayName = null;
                } else if (name.equals("display-name") && displayName == null) {
                    // nextText leaves the parser on this element's end tag, so the loop never sees
                    // that END_TAG.
                    displayName = parser.nextText();
                } else if (name.equals("programme")) {
                    program = new XmlTvProgram();
                    program.channelId = parser.getAttributeValue(null, "channel");
                    // Both start and stop must be present: a null value fails inside parseTime and
                    // aborts the whole parse.
                    program.startTime = parseTime(format, parser.getAttributeValue(null, "start"), timeShift);
                    program.endTime = parseTime(format, parser.getAttributeValue(null, "stop"), timeShift);
                    categories.clear();
                } else if (program != null && name.equals("title") && program.title == null) {
                    program.title = parser.nextText();
                } else if (program != null && name.equals("desc")) {
                    // A later desc replaces an earlier one; without any, the default empty string
                    // stays.
                    program.description = parser.nextText();
                } else if (program != null && name.equals("category")) {
                    categories.add(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("channel")) {
                    // Added at the end tag with the id and the first display name, which is null
                    // if the channel had none.
                    listing.channels.add(new XmlTvChannel(channelId, displayName));
                } else if (name.equals("programme")) {
                    // Copies the shared list, so clearing it for the next programme leaves this
                    // array intact.
                    program.category = categories.toArray(new String[0]);
                    listing.programs.add(program);
                    program = null;
                }
            }
        }
        return listing;
    }

    /**
     * "20240101203000 +0100"; a time without an offset is UTC, as XMLTV says.
     */
    private static Calendar parseTime(SimpleDateFormat format, String value, int timeShift) throws ParseException {
        // Appending the UTC offset lets the same pattern parse stamps that have no zone.
        if (value.indexOf(' ') < 0) value += " +0000";
        // The Calendar uses the device's default zone; the instant parsed is kept and only the
        // shift moves it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(value));
        // Adds whole hours, so a shift of 3 moves a programme parsed as 20:30 to 23:30, and a
        // negative shift moves it earlier.
        calendar.add(Calendar.HOUR_OF_DAY, timeShift);
        return calendar;
    }

    /**
     * Public mutable lists, filled by parse in document order.
     */
    public static class TvListing {
        public List<XmlTvChannel> channels = new ArrayList<>();
        public List<XmlTvProgram> programs = new ArrayList<>();
    }

    /**
     * Sorting orders channels by display name ignoring case, so "beta" and "Beta" compare equal.
     */
    public static class XmlTvChannel implements Comparable<XmlTvChannel> {
        public final String id;
        public final String displayName;

        public XmlTvChannel(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public int compareTo(XmlTvChannel other) {
            return displayName.compareToIgnoreCase(other.displayName);
        }
    }

    /**
     * title stays null when a programme has none, while description and category default to empty
     * values instead of null.
     */
    public static class XmlTvProgram implements Serializable {
        public String channelId;
        public String title;
        public String description = "";
        public String[] category = new String[0];
        public Calendar startTime;
        public Calendar endTime;
    }
}
