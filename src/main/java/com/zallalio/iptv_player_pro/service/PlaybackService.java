package com.zallalio.iptv_player_pro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

// SKELETON: to be completed.
public class PlaybackService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setMesseger(Messenger messenger) {
    }

    public void playMedia(String url) {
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

    public boolean isSkipEnable() {
        return true;
    }

    public MediaPlayer getMediaPlayer() {
        return null;
    }

    public IVLCVout getVLCVout() {
        return null;
    }
}
