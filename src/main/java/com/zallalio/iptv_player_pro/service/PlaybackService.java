/*
 * Keeps one LibVLC MediaPlayer for the life of the service and exposes the service through
 * LocalBinder to a client in the same process. The client hands over a Messenger, then calls
 * playMedia to switch channels; player events arrive in onEvent, which sets skipEnable and
 * forwards codes to the Messenger. Without a Messenger the codes are dropped.
 */
package com.zallalio.iptv_player_pro.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zallalio.iptv_player_pro.iptvApp;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays the channels of VideoActivity with the app's one LibVLC. It reports to the activity's
 * Messenger in arg1: 1/0 show/hide progress, 2/3 enable/disable the play button, 4 playback error.
 */
public class PlaybackService extends Service implements MediaPlayer.EventListener {
    private static final String TAG = "PlaybackService";
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private Messenger messenger;
    /**
     * False from playMedia until the channel plays or fails, so the activity does not switch
     * channels meanwhile.
     */
    private boolean skipEnable = true;

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service registers itself as listener, so every player event reaches onEvent.
        mediaPlayer = new MediaPlayer(iptvApp.getLibVLC());
        mediaPlayer.setEventListener(this);
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setMesseger(Messenger messenger) {
        this.messenger = messenger;
    }

    public void playMedia(String url) {
        // Stopping first ends the running stream before the new media is set.
        mediaPlayer.stop();
        Media media = new Media(iptvApp.getLibVLC(), Uri.parse(url));
        mediaPlayer.setMedia(media);
        media.release();
        // Cleared before play, so isSkipEnable is false as soon as this returns; Playing or
        // EncounteredError sets it back.
        skipEnable = false;
        mediaPlayer.play();
    }

    public void play() {
        mediaPlayer.play();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * A stopped opening never reports, so skipping is allowed again here.
     */
    public void stop() {
        mediaPlayer.stop();
        skipEnable = true;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isSkipEnable() {
        return skipEnable;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public IVLCVout getVLCVout() {
        return mediaPlayer.getVLCVout();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Events other than these three send nothing and leave skipEnable as it is.
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                // Opening sends 1 then 3; Playing sends 0 then 2; an error sends 0 then 4, so in
                // both end cases the progress is hidden before the next code.
                send(1);
                send(3);
                break;
            case MediaPlayer.Event.Playing:
                skipEnable = true;
                send(0);
                send(2);
                break;
            case MediaPlayer.Event.EncounteredError:
                skipEnable = true;
                send(0);
                send(4);
                break;
        }
    }

    private void send(int arg1) {
        if (messenger == null)
            return;
        // Message.obtain takes a message from the shared pool; only arg1 is filled.
        Message msg = Message.obtain();
        msg.arg1 = arg1;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // A failed delivery is logged and the code is not resent.
            Log.e(TAG, e.toString());
        }
    }
}
