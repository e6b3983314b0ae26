/*
 * Application subclass that makes itself reachable through a static get() once onCreate runs. It
 * holds state shared across screens: the database helper, the cast route, the player list, the
 * parsed TV listing, theme colours, a Bundle and a service connection. It lazily builds a single
 * LibVLC for the process and picks the audio resampler from the device's processor count. The
 * remaining methods are paired getters and setters over the default SharedPreferences, each setter
 * writing one key and committing at once. get(), getLibVLC() and the preference methods all rely
 * on fields set in onCreate, so none of them may be used before the Application is created.
 */
package com.zallalio.iptv_player_pro;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player_pro.model.CastConnected;
import com.zallalio.iptv_player_pro.model.InfoPlayer;
import com.zallalio.iptv_player_pro.utils.Utils;
import com.zallalio.xmltv.XmlTvParser;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class iptvApp extends Application {
    /**
     * Set in onCreate; get() returns null before then.
     */
    private static iptvApp instance;

    /**
     * Static so every caller in the process shares one LibVLC.
     */
    private static LibVLC sLibVLC = null;
    public DBHelper db;
    public CastConnected castRoute;

    private SharedPreferences preferences;
    private static final String DATE_KEY = "date";
    private static final String LAST_LOAD_KEY = "date2";
    private static final String LAST_URL_KEY = "url";
    private static final String THEME_KEY = "theme";
    private static final String PROGRAM_KEY = "program";
    private static final String PLAYER_KEY = "player";
    private static final String NUMERIC_KEY = "numeric";
    private static final String TIMESHIFT_KEY = "timeshift";
    private static final String DESCRIP_KEY = "description";
    private static final String DISABLE_KEY = "disable_key";
    private static final String ERROR_LOAD_KEY = "errorload";
    private static final String INS_TV_KEY = "new_intsert_tv_source";
    private static final String AUTO_FIT_KEY = "type";

    /**
     * Public and not set here, so each stays 0 until some other code assigns it.
     */
    public int colorPrimary, colorPrimaryDark, colorAccent, colorBgMain, colorSelectTv;

    public ArrayList<InfoPlayer> listPlayers;
    public long timeWork;
    /**
     * Shared parsed listing; null until something stores one.
     */
    public XmlTvParser.TvListing TvList;
    public boolean isDownloadTVprogram = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded as the app starts.
        MultiDex.install(this);
    }

    public static iptvApp get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        db = new DBHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        listPlayers = new ArrayList<>();
        // Starts with a route of nulls and false, so callers get an object rather than null.
        castRoute = new CastConnected(null, null, false);
    }

    private Bundle bundle;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle _bundle) {
        this.bundle = _bundle;
    }



    public ServiceConnection serviceConnection;

    private static String getResampler() {
        VLCUtil.MachineSpecs m = VLCUtil.getMachineSpecs();
        // "soxr" is chosen when the specs are unavailable or the device has more than two
        // processors; a two-core device gets "ugly".
        return (m == null || m.processors > 2) ? "soxr" : "ugly";
    }

    /**
     * The one LibVLC of the app, made on first use with the resampler that suits the machine.
     */
    public static LibVLC getLibVLC() {
        if (sLibVLC == null) {
            ArrayList<String> options = new ArrayList<>();
            options.add("--audio-resampler");
            options.add(getResampler());
            // Built from the Application held in instance, so this works only after onCreate has
            // set it.
            sLibVLC = new LibVLC(instance, options);
        }
        return sLibVLC;
    }


    public void setLastUrl(String url) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(LAST_URL_KEY, url);
        // commit writes synchronously on the calling thread, so the value is stored when the
        // setter returns; every setter below works the same way.
        ed.commit();
    }

    public String getLastUrl() {
        return preferences.getString(LAST_URL_KEY, "");
    }

    public void setLastLoad(String date) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(LAST_LOAD_KEY, date);
        ed.commit();
    }

    public String getLastLoad() {
        return preferences.getString(LAST_LOAD_KEY, "");
    }

    public void setPositionTheme(int position) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(THEME_KEY, position);
        ed.commit();
    }

    public int getPositionTheme() {
        return preferences.getInt(THEME_KEY, 0);
    }

    public void setPositionProgram(int position) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(PROGRAM_KEY, position);
        ed.commit();
    }

    public int getPositionProgram() {
        return preferences.getInt(PROGRAM_KEY, 0);
    }

    public void setPositionPlayer(int position) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(PLAYER_KEY, position);
        ed.commit();
    }

    public int getPositionPlayer() {
        return preferences.getInt(PLAYER_KEY, 0);
    }

    public void setNumeringChannel(boolean isNumeric) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(NUMERIC_KEY, isNumeric);
        ed.commit();
    }

    public boolean isNumeringChannel() {
        // Numbering defaults to on, as do descriptions and auto-fit below.
        return preferences.getBoolean(NUMERIC_KEY, true);
    }

    public void setPositionTimeShift(int position) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(TIMESHIFT_KEY, position);
        ed.commit();
    }

    public int getPositionTimeShift() {
        // Defaults to no shift when never set.
        return preferences.getInt(TIMESHIFT_KEY, Utils.NO_TIME_SHIFT);
    }

    public void setDescrTVprogram(boolean isDescr) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(DESCRIP_KEY, isDescr);
        ed.commit();
    }

    public boolean isDescrTVprogram() {
        return preferences.getBoolean(DESCRIP_KEY, true);
    }

    public void setDisableEPG(boolean isDisable) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(DISABLE_KEY, isDisable);
        ed.commit();
    }

    public boolean isDisableEPG() {
        // Defaults to true, so with no saved value the EPG counts as disabled.
        return preferences.getBoolean(DISABLE_KEY, true);
    }

    /**
     * Can only set the flag to true; nothing in this class clears it.
     */
    public void setInsertTVprogram() {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(INS_TV_KEY, true);
        ed.commit();
    }

    public boolean isInsertTVprogram() {
        return preferences.getBoolean(INS_TV_KEY, false);
    }

    public void setErrorLoad(boolean isFailed) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(ERROR_LOAD_KEY, isFailed);
        ed.commit();
    }

    public boolean isErrorLoad() {
        // Defaults to false until a failed load is recorded.
        return preferences.getBoolean(ERROR_LOAD_KEY, false);
    }

    public void setAutoFit(boolean isAutoFit) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(AUTO_FIT_KEY, isAutoFit);
        ed.commit();
    }

    public boolean isAutoFit() {
        return preferences.getBoolean(AUTO_FIT_KEY, true);
    }


}
