/*
 * Keeps the ordered list of TV program guide sources in the main database, keyed by name, with a
 * position column for ordering. insertDefault seeds the table once from the built-in country list,
 * building each source URL from the country code and using the list index as position, and getList
 * returns rows sorted by that position. Callers can also add, rename or delete sources by name.
 * All methods go through the shared SQLiteOpenHelper.
 */
package com.zallalio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.ValueCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallalio.iptv_player_pro.iptvApp;
import com.zallalio.iptv_player_pro.model.ProgramSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class dbTvProgramSource {
    public static final String TABLE = "tv_program_source";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_POSITION = "position";

    /**
     * name is the primary key, so no two sources share a name and inserting an existing name
     * replaces that row.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE +
                    "(" +
                    COLUMN_NAME + " TEXT PRIMARY KEY, " +
                    COLUMN_URL + " TEXT," +
                    COLUMN_POSITION + " INTEGER" +
                    ")";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE;

    private SQLiteOpenHelper dbHelper;
    /**
     * JSON array of objects with name and code fields, parsed by Gson into Country; the array
     * order becomes each source's position, starting at 0.
     */
    private String countries="[{\"name\":\"Albania\",\"code\":\"AL\"},{\"name\":\"Argentina\",\"code\":\"AR\"},{\"name\":\"Australia\",\"code\":\"AU\"},{\"name\":\"Austria\",\"code\":\"AT\"},{\"name\":\"Belgium\",\"code\":\"BE\"},{\"name\":\"Bulgaria\",\"code\":\"BG\"},{\"name\":\"Bosnia and Herz.\",\"code\":\"BA\"},{\"name\":\"Brazil\",\"code\":\"BR\"},{\"name\":\"Canada\",\"code\":\"CA\"},{\"name\":\"China\",\"code\":\"CN\"},{\"name\":\"Croatia\",\"code\":\"HR\"},{\"name\":\"Czech Rep.\",\"code\":\"CZ\"},{\"name\":\"Denmark\",\"code\":\"DK\"},{\"name\":\"Dominican Rep.\",\"code\":\"DO\"},{\"name\":\"Egypt\",\"code\":\"EG\"},{\"name\":\"Finland\",\"code\":\"FI\"},{\"name\":\"France\",\"code\":\"FR\"},{\"name\":\"Germany\",\"code\":\"DE\"},{\"name\":\"Georgia\",\"code\":\"GE\"},{\"name\":\"Greece\",\"code\":\"GR\"},{\"name\":\"Hungary\",\"code\":\"HU\"},{\"name\":\"Iceland\",\"code\":\"IS\"},{\"name\":\"India\",\"code\":\"IN\"},{\"name\":\"Ireland\",\"code\":\"IE\"},{\"name\":\"Israel\",\"code\":\"IL\"},{\"name\":\"Italy\",\"code\":\"IT\"},{\"name\":\"Japan\",\"code\":\"JP\"},{\"name\":\"Kazakhstan\",\"code\":\"KZ\"},{\"name\":\"Kosovo\",\"code\":\"XK\"},{\"name\":\"Latvia\",\"code\":\"LV\"},{\"name\":\"Lithuania\",\"code\":\"LT\"},{\"name\":\"Luxembourg\",\"code\":\"LU\"},{\"name\":\"Macedonia\",\"code\":\"MK\"},{\"name\":\"Mexico\",\"code\":\"MX\"},{\"name\":\"Montenegro\",\"code\":\"ME\"},{\"name\":\"Netherlands\",\"code\":\"NL\"},{\"name\":\"New Zealand\",\"code\":\"NZ\"},{\"name\":\"Norway\",\"code\":\"NO\"},{\"name\":\"Pakistan\",\"code\":\"PK\"},{\"name\":\"Philippines\",\"code\":\"PH\"},{\"name\":\"Portugal\",\"code\":\"PT\"},{\"name\":\"Poland\",\"code\":\"PL\"},{\"name\":\"Puerto Rico\",\"code\":\"PR\"},{\"name\":\"Romania\",\"code\":\"RO\"},{\"name\":\"Russia\",\"code\":\"RU\"},{\"name\":\"Saudi Arabia\",\"code\":\"SA\"},{\"name\":\"Serbia\",\"code\":\"RS\"},{\"name\":\"Slovakia\",\"code\":\"SK\"},{\"name\":\"Slovenia\",\"code\":\"SI\"},{\"name\":\"Spain\",\"code\":\"ES\"},{\"name\":\"Switzerland\",\"code\":\"CH\"},{\"name\":\"Sweden\",\"code\":\"SE\"},{\"name\":\"Taiwan\",\"code\":\"TW\"},{\"name\":\"Thailand\",\"code\":\"TH\"},{\"name\":\"Turkey\",\"code\":\"TR\"},{\"name\":\"United Kingdom\",\"code\":\"GB\"},{\"name\":\"United States\",\"code\":\"US\"},{\"name\":\"United Arab Emirates\",\"code\":\"AE\"},{\"name\":\"Ukraine\",\"code\":\"UA\"},{\"name\":\"Vietnam\",\"code\":\"VN\"}]";
    public dbTvProgramSource(SQLiteOpenHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * The field names must match the JSON keys name and code for Gson to fill them.
     */
    public class Country {
        public String name;
        public String code;
    }

    public void insertDefault(Context context, ValueCallback<Boolean> callback){
        // Seeding runs only while isInsertTVprogram() returns false; otherwise the callback gets
        // true at once and the table is left as it is.
        if(!iptvApp.get().isInsertTVprogram()){
            try{
                // Existing rows are deleted first, so the seed replaces any earlier partial or
                // edited list instead of merging with it.
                dbHelper.getWritableDatabase().execSQL("DELETE FROM "+TABLE);
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Country>>() {}.getType();
                List<Country> data = gson.fromJson(countries, listType);
                for (int i=0;i<data.size();i++){
                    insert(data.get(i),i);
                }
                // The flag is set only after every country row is written; if any step throws it
                // stays unset, the callback gets false, and the next call clears the table and
                // tries again.
                iptvApp.get().setInsertTVprogram();
                callback.onReceiveValue(true);
            }catch (Exception e){
                // Any exception ends up here, whether from parsing the countries string or from
                // the database.
                callback.onReceiveValue(false);
            }
        }else {
            callback.onReceiveValue(true);
        }
    }

    private void insert(Country country,int position) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, country.name);
        // The URL is built around the country code, so code DE gives a path segment DE followed by
        // /guide.xml.gz.
        values.put(COLUMN_URL, "http://epg.koditvepg2.com/"+country.code+"/guide.xml.gz");
        values.put(COLUMN_POSITION, position);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Used for sources added by callers: the caller picks the position, and several rows may share
     * one position because only name is unique.
     */
    public void insert(String name,String url,int position) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_URL, url);
        values.put(COLUMN_POSITION, position);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public ArrayList<ProgramSource> getList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows with equal position come back in no guaranteed relative order.
        String selectQuery = "SELECT * FROM " + TABLE +" ORDER BY "+COLUMN_POSITION+" ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<ProgramSource> list;
        list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // Only name and url are passed on; position serves only for sorting.
                ProgramSource m = new ProgramSource(cursor.getString(0), cursor.getString(1));
                list.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public boolean updateData(String oldName, String name, String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_URL, url);
        // The row is found by oldName before its name is overwritten, so passing the same value
        // for both only changes the url.
        db.update(TABLE, values, "name = ? ", new String[]{oldName});
        db.close();
        // Returns true whether or not any row matched oldName.
        return true;
    }

    public int delete(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows removed, 0 when no source has that name.
        return db.delete(TABLE, "name = ? ", new String[]{name});
    }
}
