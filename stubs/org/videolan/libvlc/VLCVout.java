/*
 * Plain stand-in for the LibVLC video engine (not rebuilt): a video output that remembers its
 * view and callbacks, reports its surfaces as created and destroyed, and draws nothing.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;

class VLCVout implements IVLCVout {
    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private SurfaceView videoView;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        videoView = videoSurfaceView;
    }

    @Override
    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        if (videoView != null)
            for (Callback callback : new ArrayList<>(callbacks))
                callback.onSurfacesCreated(this);
    }

    @Override
    public void detachViews() {
        if (videoView != null)
            for (Callback callback : new ArrayList<>(callbacks))
                callback.onSurfacesDestroyed(this);
        videoView = null;
    }

    @Override
    public void setWindowSize(int width, int height) {
    }
}
