package com.zallalio.playlistparser.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries a parser read, in playlist order.
 */
public class Playlist {
    private final List<PlaylistEntry> entries = new ArrayList<>();

    public List<PlaylistEntry> getPlaylistEntries() {
        return entries;
    }
}
