/*
 * Drives casting from start commands. An "action.startforeground" start reads the channel list and
 * position from the app's shared Bundle, posts a foreground notification, then shows the channel
 * on the display of the app's castRoute and plays it with LibVLC; a later start replaces the shown
 * channel. A local broadcast on "castservice" recolours the notification; the receiver lives from
 * onCreate to onDestroy, which also dismisses the display and releases the player.
 */
package com.zallalio.iptv_player_pro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Presentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.Channel;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/**
 * Casts a channel: shows it full screen on the connected presentation display and stays in the
 * foreground with a notification naming it in the theme colour.
 */
public class CastService extends Service {
    private static final String TAG = "CastService";
    /**
     * Notification channel id, created on Android O and later before the first notification.
     */
    private static final String CHANNEL_ID = "cast";
    /**
     * One id for every post, so a new post replaces the notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private Presentation presentation;
    private MediaPlayer mediaPlayer;
    private NotificationCompat.Builder builder;

    /**
     * The theme picker sends the new primary colour; it recolours the notification of a running
     * cast.
     */
    private BroadcastReceiver colorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The builder exists only after a start command, so a colour sent before casting
            // starts is ignored.
            if (builder != null) {
                builder.setColor(intent.getIntExtra("color", iptvApp.get().colorPrimary));
                // Posting again under the same id redraws the running notification with the new
                // colour.
                startForeground(NOTIFICATION_ID, builder.build());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(colorReceiver, new IntentFilter("castservice"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts without this action only return; nothing is shown or played.
        if (intent != null && "action.startforeground".equals(intent.getAction())) {
            Bundle bundle = iptvApp.get().getBundle();
            ArrayList<Channel> channels = bundle.getParcelableArrayList("channels");
            // The position must index the list stored in the Bundle.
            Channel channel = channels.get(bundle.getInt("position"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, getString(R.string.cast), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_cast)
                    .setContentTitle(channel.getName())
                    .setColor(iptvApp.get().colorPrimary);
            // The service enters the foreground before the display and player are set up.
            startForeground(NOTIFICATION_ID, builder.build());
            showChannel(channel);
        }
        // If the system kills the service it is not restarted.
        return START_NOT_STICKY;
    }

    /**
     * Replaces what the display shows with the channel and plays it there.
     */
    private void showChannel(Channel channel) {
        // Dismisses and releases any channel still shown, so a second start swaps channels on the
        // display.
        releasePlayer();
        presentation = new Presentation(this, iptvApp.get().castRoute.getRoute());
        presentation.setContentView(R.layout.cast_presentation);
        ((TextView) presentation.findViewById(R.id.cast_title)).setText(channel.getName());
        presentation.show();
        // Failures of the player are logged; the display keeps the channel's name.
        try {
            mediaPlayer = new MediaPlayer(iptvApp.getLibVLC());
            IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(presentation.findViewById(R.id.cast_surface));
            // Attaches the surface set just above; no layout listener is passed.
            vlcVout.attachViews(null);
            mediaPlayer.setMedia(new Media(iptvApp.getLibVLC(), Uri.parse(channel.getUrl())));
            mediaPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void releasePlayer() {
        if (presentation != null) {
            presentation.dismiss();
            try {
                // Errors while stopping or releasing are logged after the display has already been
                // dismissed.
                mediaPlayer.stop();
                mediaPlayer.getVLCVout().detachViews();
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields a plain Binder with no methods of its own; the service is driven by start
        // commands and the broadcast.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(colorReceiver);
        super.onDestroy();
    }
}
