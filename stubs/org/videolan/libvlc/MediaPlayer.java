/*
 * Stand-in for the LibVLC video engine (not rebuilt). SKELETON: to be completed.
 */
package org.videolan.libvlc;

public class MediaPlayer {
    public MediaPlayer(LibVLC libVLC) {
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
