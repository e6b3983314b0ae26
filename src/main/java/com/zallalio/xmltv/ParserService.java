/*
 * Downloads an XMLTV guide into the app's cache directory, parses it and publishes the result on
 * the app object. onHandleIntent marks a load as running and reuses the cached file when the URL
 * and day match the remembered ones. Otherwise it first fetches the guide with the shared OkHttp
 * client. It then checks for gzip and passes the stream to XmlTvParser.parse with the time shift.
 * Whether the load succeeds or throws an Exception, TvList, the error flag and the running flag
 * are set afterwards, and an "epg_view" local broadcast tells listeners the load has ended.
 * Failures also post a toast event.
 */
package com.zallalio.xmltv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zallalio.iptv_player_pro.NetworkClient;
import com.zallalio.iptv_player_pro.R;
import com.zallalio.iptv_player_pro.events.EventShowToast;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the guide of the "url" extra into iptvApp.TvList, one start after another on the
 * service's worker thread. The download is kept in the cache and reused for the same URL on the
 * same day; the time shift is applied at every parse.
 */
public class ParserService extends IntentService {

    public ParserService() {
        super("ParserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        iptvApp app = iptvApp.get();
        // Stays true until the end of this method, so other code can tell a load is in progress;
        // timeWork records when it started.
        app.isDownloadTVprogram = true;
        app.timeWork = System.currentTimeMillis();
        XmlTvParser.TvListing listing = null;
        try {
            String url = intent.getStringExtra("url");
            // A day stamp in yyyyMMdd with the US locale; when the day changes, the cache is no
            // longer reused.
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            File cache = new File(getCacheDir(), "guide");
            // Any one mismatch forces a download: another URL, another day, or no cached file, for
            // example when the same URL is asked for on the same day after the cache was deleted.
            if (!url.equals(app.getLastUrl()) || !today.equals(app.getLastLoad()) || !cache.exists()) {
                // The cache no longer holds the remembered URL's guide once it is written over.
                app.setLastUrl("");
                Response response = NetworkClient.getInstance().getOkHttpClient()
                        .newCall(new Request.Builder().url(url).build()).execute();
                try {
                    // A non-2xx status throws before the cache file is opened, so the old file
                    // stays and the catch posts the error toast.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    copy(response.body().byteStream(), new FileOutputStream(cache));
                } finally {
                    // Releases the connection whether or not the copy succeeded.
                    response.close();
                }
                // The URL and day are remembered only after the whole file is written, so a failed
                // download leaves lastUrl empty and the next start downloads again.
                app.setLastUrl(url);
                app.setLastLoad(today);
            }
            // Buffering gives mark/reset support, which the gzip check below needs to peek at the
            // first bytes.
            InputStream in = new BufferedInputStream(new FileInputStream(cache));
            try {
                // gzip files begin with the bytes 1f 8b.
                in.mark(2);
                // If the first byte is not 0x1f, the second read is skipped; an empty file reads
                // -1 and is parsed as plain XML.
                boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
                // Rewinds to the first byte so the parser or GZIPInputStream sees the whole file.
                in.reset();
                // The shift passed is the stored position minus Utils.NO_TIME_SHIFT, so a position
                // equal to NO_TIME_SHIFT parses times unshifted.
                listing = XmlTvParser.parse(gzip ? new GZIPInputStream(in) : in,
                        app.getPositionTimeShift() - Utils.NO_TIME_SHIFT);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new EventShowToast(getString(R.string.error_load_tvprogram)));
        }
        // On failure, null replaces any earlier listing, so stale programmes are not kept.
        app.TvList = listing;
        app.setErrorLoad(listing == null);
        app.isDownloadTVprogram = false;
        // Sent after the flags are set, so receivers read the finished state.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("epg_view"));
    }

    /**
     * Closes only the output; the input belongs to the response, which onHandleIntent closes.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
