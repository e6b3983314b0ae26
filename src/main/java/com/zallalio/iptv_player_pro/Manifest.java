/*
 * Holds the app's single custom permission name as a string constant.
 */
package com.zallalio.iptv_player_pro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zallalio.iptv_player_pro.permission.C2D_MESSAGE";
    }
}
