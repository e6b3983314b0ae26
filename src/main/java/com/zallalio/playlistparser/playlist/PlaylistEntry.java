package com.zallalio.playlistparser.playlist;

import java.util.HashMap;

/**
 * One entry of a playlist: "uri" is its address, "playlist_metadata" its title when it has one.
 */
public class PlaylistEntry {
    private final HashMap<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
