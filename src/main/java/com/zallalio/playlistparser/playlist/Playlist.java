package com.zallalio.playlistparser.playlist;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be completed.
public class Playlist {
    private final List<PlaylistEntry> entries = new ArrayList<>();

    public List<PlaylistEntry> getPlaylistEntries() {
        return entries;
    }
}
