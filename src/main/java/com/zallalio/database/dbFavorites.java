/*
 * Stores favorite channels and a single autoload playlist choice in the main database, reached
 * through the shared SQLiteOpenHelper. Favorites are keyed by URL, so saving the same URL again
 * overwrites its name and image instead of adding a row. The autoload table is keyed by a value
 * that setAutoload never changes, so it holds at most one row and each new choice replaces the
 * last; getAutoload reads that row back and clearAutoload empties it.
 */
package com.zallalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.zallalio.iptv_player_pro.model.Channel;

import java.util.ArrayList;

public class dbFavorites {
    public static final String TABLE_FAVORITES = "favorites";
    public static final String TABLE_AUTOLOAD = "autoload";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_IMG = "img";
    public static final String COLUMN_LOAD = "load";
    public static final String COLUMN_ISURL = "isUrl";

    /**
     * getList reads these columns by position (name, url, img), so their order here matters.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_FAVORITES +
                    "(" +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_URL + " TEXT PRIMARY KEY, " +
                    COLUMN_IMG + " TEXT" +
                    ")";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_FAVORITES;

    /**
     * setAutoload always writes the same literal into load, which is what limits this table to one
     * row.
     */
    public static final String CREATE_AUTOLOAD =
            "CREATE TABLE " + TABLE_AUTOLOAD +
                    "(" +
                    COLUMN_LOAD + " TEXT PRIMARY KEY, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_URL + " TEXT, " +
                    COLUMN_ISURL + " BOOLEAN" +
                    ")";

    public static final String DROP_AUTOLOAD =
            "DROP TABLE IF EXISTS " + TABLE_AUTOLOAD;

    private SQLiteOpenHelper dbHelper;

    public dbFavorites(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
    public void insert(Channel channel) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, channel.getName());
        values.put(COLUMN_URL, channel.getUrl());
        values.put(COLUMN_IMG, channel.getImg());
        // CONFLICT_REPLACE turns an insert of an existing URL into a replacement of that row.
        db.insertWithOnConflict(TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public int delete(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows removed, 0 when the URL was not a favorite.
        return db.delete(TABLE_FAVORITES, "url = ? ", new String[]{url});
    }

    public boolean isFavorite(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String Query = "SELECT * FROM " + TABLE_FAVORITES + " WHERE " + COLUMN_URL + "=?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(url)});
        cursor.moveToFirst();
        // Only the row count decides the result; the URL match is exact, so a different case or an
        // extra trailing character counts as not found.
        int cnt = cursor.getCount();
        db.close();
        if (cnt > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    public final ArrayList<Channel> getList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_FAVORITES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<Channel> list;
        list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by index: 0 name, 1 url, 2 img. The 0 and true arguments are
                // the same for every favorite, and each call draws a fresh random material color,
                // so colors can differ between loads.
                Channel m = new Channel(
                        cursor.getString(0),
                        0,
                        cursor.getString(1),
                        cursor.getString(2),
                        true,
                        ColorGenerator.MATERIAL.getRandomColor()
                );
                list.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void setAutoload(String name, String url, boolean isUrl) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOAD, "Load");
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_URL, url);
        // The BOOLEAN column stores isUrl as the integer 1 or 0.
        values.put(COLUMN_ISURL, isUrl);
        db.insertWithOnConflict(TABLE_AUTOLOAD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public int clearAutoload() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_AUTOLOAD,null,null);
    }

    public String[] getAutoload() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String Query = "SELECT * FROM " + TABLE_AUTOLOAD;
        Cursor cursor = db.rawQuery(Query, null);
        cursor.moveToFirst();
        int cnt = cursor.getCount();
        db.close();
        if (cnt > 0) {
            // Returns {name, url, isUrl} from columns 1 to 3, skipping the load key in column 0;
            // isUrl comes back as the text "1" or "0", and null is returned when no autoload is
            // set.
            String[] sourse_item={cursor.getString(1),cursor.getString(2),cursor.getString(3)};
            cursor.close();
            return sourse_item;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * True only when the stored autoload row has exactly this URL.
     */
    public boolean isAutoload(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String Query = "SELECT * FROM " + TABLE_AUTOLOAD + " WHERE " + COLUMN_URL + "=?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(url)});
        cursor.moveToFirst();
        int cnt = cursor.getCount();
        db.close();
        if (cnt > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }
}
