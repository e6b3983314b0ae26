/*
 * Robolectric tests for XmlTvParser.parse, which reads an XMLTV guide from a stream into channels
 * and programmes and moves every time by a shift in hours. With a shift of -1, 20:30 +0200
 * (18:30Z) becomes 17:30Z; a start without an offset, 22:00, is read as UTC and becomes 21:00Z;
 * and 23:30 -0500 (04:30Z the next day) becomes 03:30Z. Malformed XML and an unreadable time are
 * expected to throw.
 */
package com.zallalio.xmltv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class XmlTvParserTest {
    /**
     * The guide has a DOCTYPE line, a channel with two display names, a programme with two titles
     * and two categories, and one whose title holds an escaped ampersand.
     */
    private static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>"
            + "<channel id=\"one.de\"><display-name lang=\"de\">Eins</display-name>"
            + "<display-name>One</display-name><icon src=\"1.png\"/></channel>"
            + "<programme start=\"20240115203000 +0200\" stop=\"20240115213000 +0200\" channel=\"one.de\">"
            + "<title lang=\"de\">Nachrichten</title><title lang=\"en\">News</title>"
            + "<desc>Der Tag</desc><category>News</category><category>Politik</category></programme>"
            + "<programme start=\"20240115220000\" stop=\"20240115233000 -0500\" channel=\"two.de\">"
            + "<title>Film &amp; Mehr</title></programme></tv>";

    /**
     * Encodes the XML as UTF-8, matching the guide's declaration.
     */
    private static XmlTvParser.TvListing parse(String xml, int shift) throws Exception {
        return XmlTvParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), shift);
    }

    private static long utc(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @Test
    public void readsChannelsProgrammesAndShiftedTimesWithTheirOffsets() throws Exception {
        XmlTvParser.TvListing listing = parse(GUIDE, -1);
        // Of two display names the first one is kept.
        assertEquals("Eins", listing.channels.get(0).displayName);

        XmlTvParser.XmlTvProgram news = listing.programs.get(0);
        // Of two titles the first, German one is kept.
        assertEquals("Nachrichten", news.title);
        assertEquals("Der Tag", news.description);
        assertArrayEquals(new String[]{"News", "Politik"}, news.category);
        assertEquals(utc("2024-01-15T17:30:00Z"), news.startTime.getTimeInMillis());

        // No desc and no category: empty, never null; a time without an offset is UTC. All an hour earlier.
        XmlTvParser.XmlTvProgram film = listing.programs.get(1);
        assertEquals("Film & Mehr", film.title);
        assertEquals("", film.description);
        assertEquals(0, film.category.length);
        assertEquals(utc("2024-01-15T21:00:00Z"), film.startTime.getTimeInMillis());
        assertEquals(utc("2024-01-16T03:30:00Z"), film.endTime.getTimeInMillis());
    }

    @Test
    public void badInputFails() {
        // An unclosed channel element fails in the XML parser itself.
        assertThrows(XmlPullParserException.class, () -> parse("<tv><channel id=\"x\"></tv>", 0));
        // A start time that is not a date fails with a ParseException.
        assertThrows(ParseException.class, () -> parse("<tv><programme start=\"yesterday\" "
                + "stop=\"20240115233000 +0000\" channel=\"x\"/></tv>", 0));
    }
}
