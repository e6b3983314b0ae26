/*
 * Opens the app's main SQLite database and owns one accessor object per table group, handing them
 * out through static getters that read the most recently constructed helper. A helper must be
 * constructed before any static getter is used, because instance starts null and getPlaylist() and
 * the others would then throw. onCreate builds the playlist, favorites, autoload and
 * program-source tables, and onUpgrade drops all four and recreates them, so a version bump
 * discards every stored row.
 */
package com.zallalio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final int DB_VERSION = 1;
    public static final String DATABASE_NAME = "IPTVbase.db";

    private final dbPlaylist playlist;
    private final dbFavorites favorites;
    private final dbLogo logo;
    private final dbTvProgramSource tvSource;

    private static DBHelper instance = null;

    public static DBHelper get() {
        return instance;
    }

    public static dbPlaylist getPlaylist() {
        return get().playlist;
    }

    public static dbFavorites getFavorites() {
        return get().favorites;
    }

    public static dbLogo getLogo() {
        return get().logo;
    }

    public static dbTvProgramSource getTvSource() {
        return get().tvSource;
    }

    private final Context ctx;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);

        playlist = new dbPlaylist(this);
        favorites = new dbFavorites(this);
        // dbLogo receives the Context rather than this helper because it opens its own separate
        // read-only database file.
        logo = new dbLogo(context);
        tvSource = new dbTvProgramSource(this);

        instance = this;
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(dbPlaylist.CREATE_TABLE);
        db.execSQL(dbFavorites.CREATE_TABLE);
        db.execSQL(dbFavorites.CREATE_AUTOLOAD);
        db.execSQL(dbTvProgramSource.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(dbPlaylist.DROP_TABLE);
        db.execSQL(dbFavorites.DROP_TABLE);
        db.execSQL(dbFavorites.DROP_AUTOLOAD);
        db.execSQL(dbTvProgramSource.DROP_TABLE);
        onCreate(db);
    }
}
