/*
 * Holds one OkHttpClient, built on first use with a 20 second connect and 60 second read timeout;
 * getInstance is synchronized, so concurrent first calls still build only one.
 */
package com.zallalio.iptv_player_pro;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client of the app, for playlists and programme guides.
 */
public class NetworkClient {
    private static NetworkClient instance;
    private final OkHttpClient okHttpClient;

    private NetworkClient() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized NetworkClient getInstance() {
        if (instance == null) instance = new NetworkClient();
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
