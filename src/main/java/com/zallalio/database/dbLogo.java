/*
 * Looks up a channel's logo entry by channel name in a read-only database shipped in the app
 * assets. The constructor opens the copy in the cache directory and, if that fails, copies the
 * asset there and opens it again, so a cleared cache is rebuilt the next time this class is
 * constructed.
 */
package com.zallalio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class dbLogo {
    private SQLiteDatabase db;
    public static final String TABLE_CHANNELS = "channels";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";

    public static final String DATABASE_NAME = "Logo.db";
    public dbLogo(Context context) {
        String path = context.getCacheDir() + "/" + DATABASE_NAME;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            copyDB(context);
            // A second failure here is not caught and leaves the constructor as an exception.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
    }

    public static void copyDB(Context context) {
        try {
            String path = context.getCacheDir() + "/" + DATABASE_NAME;
            InputStream in = context.getAssets().open(DATABASE_NAME);
            OutputStream out = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read reports end of stream; an IOException is only
            // printed, which makes the retried open fail.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String findImg(String s) {
        // Single quotes are doubled so a name containing an apostrophe still closes the SQL string
        // literal correctly; the name is also lowercased, and LIKE compares ASCII letters without
        // regard to case. On a match the second column of the first row is returned, otherwise
        // null.
        s = s.replaceAll("'", "''");
        String Query = "SELECT * FROM " + TABLE_CHANNELS + " WHERE " + COLUMN_NAME + " LIKE " + "'" + s.toLowerCase() + "'";
        Cursor cursor = db.rawQuery(Query, null);
        cursor.moveToFirst();
        int cnt = cursor.getCount();
        if (cnt > 0) {
            String c = cursor.getString(1);
            cursor.close();
            return c;
        } else {
            cursor.close();
            return null;
        }
    }
}
