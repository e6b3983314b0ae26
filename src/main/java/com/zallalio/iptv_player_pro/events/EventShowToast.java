package com.zallalio.iptv_player_pro.events;

/**
 * Posted on the EventBus; the resumed BaseActivity shows the message as a toast.
 */
public class EventShowToast {
    private String message;

    public EventShowToast(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
