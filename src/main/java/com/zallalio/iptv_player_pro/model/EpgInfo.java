package com.zallalio.iptv_player_pro.model;

/**
 * The programme airing now on a channel: its name (null when none), its start in milliseconds,
 * its length in seconds and its time span as text.
 */
public class EpgInfo {
    private String name;
    private long start;
    private int max;
    private String time;

    public EpgInfo(String name, long start, int max, String time) {
        this.name = name;
        this.start = start;
        this.max = max;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }

    public String getTime() {
        return time;
    }
}
