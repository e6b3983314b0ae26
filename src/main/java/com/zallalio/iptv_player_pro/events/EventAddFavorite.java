package com.zallalio.iptv_player_pro.events;

import com.zallalio.iptv_player_pro.model.Channel;

/**
 * Posted when a channel is added to the favorites, so the Favorites tab lists it.
 */
public class EventAddFavorite {
    private Channel channel;

    public EventAddFavorite(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
