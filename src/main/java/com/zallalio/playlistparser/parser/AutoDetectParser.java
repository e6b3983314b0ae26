package com.zallalio.playlistparser.parser;

import android.net.Uri;
import android.util.Xml;

import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads m3u/m3u8, pls, asx and xspf playlists into entries with "uri" and, when the entry has a
 * title, "playlist_metadata". The format comes from the content type, else from the address's
 * extension, else from the text itself; a playlist in none of these formats throws.
 */
public class AutoDetectParser {
    private static final String M3U = "m3u", PLS = "pls", ASX = "asx", XSPF = "xspf";
    private static final Pattern EXTINF_HEAD = Pattern.compile("^(?:[^\"]|\"[^\"]*\")*?,");

    public void parse(String uri, String contentType, InputStream stream, Playlist playlist) throws Exception {
        String text = read(stream);
        String format = fromContentType(contentType);
        if (format == null) format = fromExtension(uri);
        if (format == null) format = fromContent(text);
        if (format == null) throw new IOException("Unknown playlist format");
        if (format.equals(M3U)) {
            parseM3u(text, playlist);
        } else if (format.equals(PLS)) {
            parsePls(text, playlist);
        } else {
            parseXml(text, format.equals(ASX) ? "entry" : "track", playlist);
        }
    }

    private String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = stream.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        String text = out.toString("UTF-8");
        // A byte order mark would hide the first line's marker or the XML declaration.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private String fromContentType(String contentType) {
        if (contentType == null) return null;
        String type = contentType.toLowerCase(Locale.US);
        if (type.contains("mpegurl")) return M3U;
        if (type.contains("scpls")) return PLS;
        if (type.contains("x-ms-asf") || type.contains("asx")) return ASX;
        if (type.contains("xspf")) return XSPF;
        return null;
    }

    private String fromExtension(String uri) {
        String path = Uri.parse(uri).getPath();
        if (path == null) return null;
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (extension.equals("m3u8")) return M3U;
        return extension.equals(M3U) || extension.equals(PLS) || extension.equals(ASX) || extension.equals(XSPF) ? extension : null;
    }

    private String fromContent(String text) {
        String head = text.trim().toLowerCase(Locale.US);
        if (head.startsWith("#extm3u") || head.startsWith("#extinf")) return M3U;
        if (head.startsWith("[playlist]")) return PLS;
        if (head.startsWith("<")) {
            if (head.contains("<asx")) return ASX;
            if (head.contains("<playlist")) return XSPF;
        }
        return null;
    }

    /**
     * A title is the text after the first comma of #EXTINF that stands outside double quotes (attribute
     * values may hold commas) and belongs to the next address line.
     */
    private void parseM3u(String text, Playlist playlist) {
        String title = null;
        for (String line : text.split("\r?\n|\r")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                Matcher head = EXTINF_HEAD.matcher(line);
                title = head.find() ? line.substring(head.end()) : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                add(playlist, line, title);
                title = null;
            }
        }
    }

    /**
     * FileN holds the address and TitleN its title; entries keep the order of the File lines.
     */
    private void parsePls(String text, Playlist playlist) {
        Map<String, String> files = new LinkedHashMap<>();
        Map<String, String> titles = new HashMap<>();
        for (String line : text.split("\r?\n|\r")) {
            int equals = line.indexOf('=');
            if (equals == -1) continue;
            String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
            String value = line.substring(equals + 1).trim();
            if (key.startsWith("file")) {
                files.put(key.substring(4), value);
            } else if (key.startsWith("title")) {
                titles.put(key.substring(5), value);
            }
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            add(playlist, file.getValue(), titles.get(file.getKey()));
        }
    }

    /**
     * asx: entry, title, ref href. xspf: track, title, location. Tag names in any case.
     */
    private void parseXml(String text, String entryTag, Playlist playlist) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        boolean inEntry = false;
        String title = null, uri = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName().toLowerCase(Locale.US);
                if (name.equals(entryTag)) {
                    inEntry = true;
                    title = null;
                    uri = null;
                } else if (inEntry && name.equals("title")) {
                    title = parser.nextText();
                } else if (inEntry && uri == null && name.equals("location")) {
                    uri = parser.nextText().trim();
                } else if (inEntry && uri == null && name.equals("ref")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equalsIgnoreCase("href")) uri = parser.getAttributeValue(i).trim();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().toLowerCase(Locale.US).equals(entryTag)) {
                inEntry = false;
                if (uri != null) add(playlist, uri, title);
            }
        }
    }

    /**
     * An entry without a title, or with an empty one, gets no "playlist_metadata".
     */
    private void add(Playlist playlist, String uri, String title) {
        PlaylistEntry entry = new PlaylistEntry();
        entry.set("uri", uri);
        if (title != null && title.trim().length() > 0) entry.set("playlist_metadata", title.trim());
        playlist.getPlaylistEntries().add(entry);
    }
}
