package com.zallalio.iptv_player_pro.model;

/**
 * A saved playlist: a link (isURL) or a file path, shown as a card in its colour.
 */
public class Sourse {
    private String id;
    private String name;
    private String url;
    private boolean isURL;
    private int color;

    public Sourse(String id, String name, String url, boolean isURL, int color) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.isURL = isURL;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isURL() {
        return isURL;
    }

    public int getColor() {
        return color;
    }
}
