/*
 * Plain stand-in for the LibVLC video engine (not rebuilt; its native engine cannot run here).
 * play() opens the media for real as far as it can here, on a background thread: a file (or a
 * plain path) must be readable, an http(s) address must answer 2xx; any other scheme fails. It
 * then posts Opening and Playing, or EncounteredError, on the main thread. It decodes and draws
 * nothing, so no video size is ever known.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x10a;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new VLCVout();
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    /**
     * Counts openings, so the result of one that was stopped or replaced is dropped.
     */
    private int session;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        session++;
        opened = false;
        playing = false;
    }

    /**
     * Resumes an opened media at once; otherwise opens it.
     */
    public void play() {
        if (media == null)
            return;
        if (opened) {
            playing = true;
            post(Event.Playing);
            return;
        }
        final Uri uri = media.uri;
        final int current = ++session;
        post(Event.Opening);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = open(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != session)
                            return;
                        opened = ok;
                        playing = ok;
                        dispatch(ok ? Event.Playing : Event.EncounteredError);
                    }
                });
            }
        }).start();
    }

    public void pause() {
        if (playing) {
            playing = false;
            post(Event.Paused);
        }
    }

    public void stop() {
        session++;
        opened = false;
        playing = false;
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        stop();
        listener = null;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(type);
            }
        });
    }

    private void dispatch(int type) {
        if (listener != null)
            listener.onEvent(new Event(type));
    }

    /**
     * Reads a few bytes of the source and closes it.
     */
    private static boolean open(Uri uri) {
        String scheme = uri.getScheme();
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if ("http".equals(scheme) || "https".equals(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() / 100 != 2)
                    return false;
                in = connection.getInputStream();
            } else if (scheme == null || "file".equals(scheme)) {
                in = new FileInputStream(uri.getPath());
            } else {
                return false;
            }
            in.read(new byte[188]);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
