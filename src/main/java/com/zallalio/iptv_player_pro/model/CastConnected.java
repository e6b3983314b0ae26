package com.zallalio.iptv_player_pro.model;

import android.view.Display;

/**
 * The chosen cast target: a presentation display, its name, and whether it is connected.
 */
public class CastConnected {
    private Display route;
    private String name;
    private boolean connected;

    public CastConnected(Display route, String name, boolean connected) {
        this.route = route;
        this.name = name;
        this.connected = connected;
    }

    public Display getRoute() {
        return route;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }
}
