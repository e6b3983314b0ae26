/*
 * Keeps the list of playlist sources in the main database, keyed by a text id, through the shared
 * SQLiteOpenHelper. insert creates or replaces a row, update changes only the name and uri of an
 * existing id, and getList returns every row as a Sourse in table order.
 */
package com.zallalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.zallalio.iptv_player_pro.model.Sourse;

import java.util.ArrayList;

public class dbPlaylist {
    public static final String TABLE_PLAYLISTS = "playlists";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_ISURL = "isUrl";

    /**
     * getList reads by index, so it relies on this column order: id, name, uri, isUrl.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_PLAYLISTS +
                    "(" +
                    COLUMN_ID + " TEXT PRIMARY KEY, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_URI + " TEXT, " +
                    COLUMN_ISURL + " BOOLEAN" +
                    ")";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_PLAYLISTS;

    private SQLiteOpenHelper dbHelper;

    public dbPlaylist(SQLiteOpenHelper dbh) {
        dbHelper = dbh;
    }

    public void insert(String id, String name, String uri, boolean isUrl) {
        // An empty id becomes the digits of System.currentTimeMillis(), so new playlists get
        // distinct keys unless two arrive within the same millisecond, in which case the second
        // replaces the first.
        if (id.equals("")) id = id + System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_URI, uri);
        values.put(COLUMN_ISURL, isUrl);
        // Inserting an existing id replaces the whole row, isUrl included.
        db.insertWithOnConflict(TABLE_PLAYLISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void update(String id, String name, String uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_URI, uri);
        // isUrl is left as it was; an id with no row updates nothing and gives no sign of it.
        db.update(TABLE_PLAYLISTS, values, "id = ? ", new String[]{id});
        db.close();
    }

    public int delete(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows deleted, 0 when the id is absent.
        return db.delete(TABLE_PLAYLISTS, "id = ? ", new String[]{id});
    }

    public boolean isPresent(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String Query = "SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + COLUMN_ID + "=?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(id)});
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

    public final ArrayList<Sourse> getList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_PLAYLISTS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<Sourse> list;
        list = new ArrayList<>();
        Sourse m;
        if (cursor.moveToFirst()) {
            do {
                // isUrl is stored as 1 or 0, so getInt(3) > 0 turns it back into a boolean; the
                // color is drawn at random for each row on every call.
                m = new Sourse(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) > 0,ColorGenerator.MATERIAL.getRandomColor());
                list.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }
}
