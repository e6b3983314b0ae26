package com.zallalio.playlistparser.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AutoDetectParserTest {

    /** Each entry as "title|uri". */
    private static String parse(String uri, String type, String text) throws Exception {
        Playlist playlist = new Playlist();
        new AutoDetectParser().parse(uri, type, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), playlist);
        StringBuilder out = new StringBuilder();
        for (PlaylistEntry e : playlist.getPlaylistEntries()) {
            out.append(e.get("playlist_metadata")).append('|').append(e.get("uri")).append(';');
        }
        return out.toString();
    }

    @Test
    public void readsEachFormat() throws Exception {
        assertEquals("News, late|u1;Two|u2;", parse("a.m3u8", null,
                "\uFEFF#EXTM3U\r\n#EXTINF:-1 tvg-name=\"News, Local\" tvg-logo=\"x\",News, late\r\n#EXTVLCOPT:foo\r\nu1\r\n\r\n#EXTINF:0,Two\nu2\n"));
        // Entries follow the File lines; a title without a file makes no entry.
        assertEquals("B|ub;null|ua;", parse("a.pls", null,
                "[playlist]\nFile2=ub\nTitle2=B\nFile1=ua\nTitle3=C\nNumberOfEntries=2\n"));
        // The playlist's own title is not an entry's; an entry without a ref is left out.
        assertEquals("One|u1;Two|u2;", parse("a.asx", null,
                "<ASX version=\"3.0\"><TITLE>List</TITLE><ENTRY><TITLE>One</TITLE><REF HREF=\"u1\"/></ENTRY>"
                        + "<entry><ref href=\"u2\"/><ref href=\"u3\"/><title>Two</title></entry><entry><title>No ref</title></entry></ASX>"));
        assertEquals("One|u1;null|u2;", parse("a.xspf", null,
                "<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>List</title><trackList>"
                        + "<track><title>One</title><location> u1 </location></track><track><location>u2</location></track></trackList></playlist>"));
    }

    @Test
    public void detectsByContentTypeThenExtensionThenContent() throws Exception {
        String m3u = "#EXTINF:-1,A\nua\n";
        // The content type wins over the extension (read as pls this text has no entries).
        assertEquals("A|ua;", parse("ua.pls", "audio/x-mpegurl; charset=utf-8", m3u));
        // An unknown type gives way to the extension, read without the query.
        assertEquals("null|ua;", parse("http://h/list.M3U?token=1", "text/plain", "ua\n"));
        // Neither tells: the text does.
        assertEquals("A|ua;", parse("http://h/get.php?type=x", "application/octet-stream", "  " + m3u));
        assertEquals("A|ua;", parse("/sdcard/list", null, "[Playlist]\nFile1=ua\nTitle1=A\n"));
        assertEquals("A|ua;", parse("/sdcard/list", null, "<asx><entry><title>A</title><ref href=\"ua\"/></entry></asx>"));
        assertEquals("A|ua;", parse("/sdcard/list", null, "<?xml version=\"1.0\"?>\n<playlist><trackList><track><title>A</title><location>ua</location></track></trackList></playlist>"));
    }

    @Test
    public void failurePaths() throws Exception {
        for (String text : new String[]{"", "hello\nworld", "<html><body>Not found</body></html>"}) {
            try {
                parse("http://h/get", null, text);
                fail(text);
            } catch (IOException expected) {
            }
        }
        try {
            parse("a.xspf", null, "<playlist><trackList><track><location>u1</track></trackList></playlist>");
            fail();
        } catch (XmlPullParserException expected) {
        }
        // An #EXTINF without a title leaves the entry untitled, and it is not carried over.
        assertEquals("null|u1;null|u2;", parse("a.m3u", null, "#EXTINF:-1\nu1\n#EXTINF:-1,  \nu2\n"));
        assertEquals("", parse("a.m3u", null, "#EXTM3U\n#EXTINF:-1,Orphan\n"));
    }
}
