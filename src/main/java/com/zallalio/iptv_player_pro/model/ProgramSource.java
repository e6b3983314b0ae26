package com.zallalio.iptv_player_pro.model;

/**
 * A programme guide (XMLTV) source: its name and the address of the guide.
 */
public class ProgramSource {
    private String name;
    private String url;

    public ProgramSource(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
