package com.zallalio.iptv_player_pro.model;

/**
 * A player offered in the settings: its label and its package, empty for the built-in player.
 */
public class InfoPlayer {
    private String name;
    private String packageName;

    public InfoPlayer(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
