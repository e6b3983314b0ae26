package com.zallalio.playlistparser.playlist;

import java.util.HashMap;

// SKELETON: to be completed.
public class PlaylistEntry {
    private final HashMap<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }
}
