/*
 * Stand-in for the LibVLC video engine (not rebuilt). SKELETON: to be completed.
 */
package org.videolan.libvlc;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
    }

    public void setMedia(Media media) {
    }

    public void play() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public boolean isPlaying() {
        return false;
    }

    public void release() {
    }

    public IVLCVout getVLCVout() {
        return null;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }
}
