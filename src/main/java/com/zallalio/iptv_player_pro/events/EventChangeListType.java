package com.zallalio.iptv_player_pro.events;

/**
 * Posted when the grid/list choice changes, so every channel list follows it.
 */
public class EventChangeListType {
}
