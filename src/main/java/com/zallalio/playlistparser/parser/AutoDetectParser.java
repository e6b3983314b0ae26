package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.playlist.Playlist;

import java.io.InputStream;

// SKELETON: to be completed.
public class AutoDetectParser {
    public void parse(String uri, String contentType, InputStream stream, Playlist playlist) throws Exception {
    }
}
