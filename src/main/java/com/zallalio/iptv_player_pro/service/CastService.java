package com.zallalio.iptv_player_pro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be completed.
public class CastService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
