/*
 * Keeps a per-owner queue of location points in SQLite, keyed by owner and time. put stores one
 * point and migrate stores a JSON array in one transaction. batch reads the oldest rows up to a
 * limit, and acknowledge deletes the rows whose times come back, so a caller reads a batch and
 * then acknowledges it. prune drops rows older than seven days, and count and clear work on one
 * owner. Every method that touches the database is synchronized on the instance, so calls run one
 * at a time.
 */
package com.norlania.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PointQueue extends SQLiteOpenHelper {
    /**
     * Write-ahead logging is switched on here, before any database is opened.
     */
    PointQueue(Context context) { super(context, "route-queue.db", null, 1); setWriteAheadLoggingEnabled(true); }
    /**
     * onConfigure runs on every open, so each connection uses synchronous=FULL and every commit is
     * synced to disk.
     */
    @Override public void onConfigure(SQLiteDatabase database) { database.execSQL("PRAGMA synchronous=FULL"); }
    /**
     * The (owner,time) key allows at most one point per owner per millisecond.
     */
    @Override public void onCreate(SQLiteDatabase database) { database.execSQL("CREATE TABLE points(owner TEXT NOT NULL,time INTEGER NOT NULL,lat REAL NOT NULL,lon REAL NOT NULL,accuracy REAL NOT NULL,speed REAL,PRIMARY KEY(owner,time))"); }
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /**
     * time, lat, lon and accuracy are required: a missing one makes getLong or getDouble throw
     * JSONException before anything is inserted. A missing or null speedKmh is stored as SQL NULL.
     */
    void insert(SQLiteDatabase database, String owner, JSONObject point) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("owner", owner); values.put("time", point.getLong("time")); values.put("lat", point.getDouble("lat")); values.put("lon", point.getDouble("lon")); values.put("accuracy", point.getDouble("accuracy"));
        if (!point.isNull("speedKmh")) values.put("speed", point.getDouble("speedKmh")); else values.putNull("speed");
        // With CONFLICT_IGNORE, a second point with the same owner and time is skipped and the
        // stored row is kept, so queuing the same point twice is a no-op.
        database.insertWithOnConflict("points", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    synchronized void put(String owner, JSONObject point) throws JSONException { insert(getWritableDatabase(), owner, point); }
    synchronized void migrate(String owner, JSONArray legacy) throws JSONException {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        // If any element is malformed, the exception escapes before setTransactionSuccessful, and
        // endTransaction rolls back every row this call inserted.
        try { for (int i = 0; i < legacy.length(); i++) insert(database, owner, legacy.getJSONObject(i)); database.setTransactionSuccessful(); }
        finally { database.endTransaction(); }
    }
    synchronized JSONArray batch(String owner, int limit) throws JSONException {
        JSONArray points = new JSONArray();
        // Rows come oldest first, so a batch is always the head of the owner's queue. The limit is
        // passed to the query as a string.
        try (Cursor cursor = getReadableDatabase().query("points", new String[]{"time", "lat", "lon", "accuracy", "speed"}, "owner=?", new String[]{owner}, null, null, "time ASC", Integer.toString(limit))) {
            // A NULL speed comes back as JSONObject.NULL, which matches how insert reads speedKmh.
            while (cursor.moveToNext()) { JSONObject point = new JSONObject(); point.put("time", cursor.getLong(0)); point.put("lat", cursor.getDouble(1)); point.put("lon", cursor.getDouble(2)); point.put("accuracy", cursor.getDouble(3)); point.put("speedKmh", cursor.isNull(4) ? JSONObject.NULL : cursor.getDouble(4)); points.put(point); }
        }
        return points;
    }
    synchronized void acknowledge(String owner, JSONArray acknowledged) throws JSONException {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        // Each element needs a time: one without it throws and rolls back every delete in the
        // call. Times that are not stored delete nothing.
        try { for (int i = 0; i < acknowledged.length(); i++) database.delete("points", "owner=? AND time=?", new String[]{owner, Long.toString(acknowledged.getJSONObject(i).getLong("time"))}); database.setTransactionSuccessful(); }
        finally { database.endTransaction(); }
    }
    /**
     * The cutoff is now minus 604,800,000 ms (7×24×60×60×1000), so stored times are compared as
     * epoch milliseconds. Rows of every owner are pruned.
     */
    synchronized void prune() { getWritableDatabase().delete("points", "time<?", new String[]{Long.toString(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000)}); }
    synchronized int count(String owner) {
        // If the query returns no row, the count is 0.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM points WHERE owner=?", new String[]{owner})) { return cursor.moveToFirst() ? cursor.getInt(0) : 0; }
    }
    synchronized void clear(String owner) { getWritableDatabase().delete("points", "owner=?", new String[]{owner}); }
}
