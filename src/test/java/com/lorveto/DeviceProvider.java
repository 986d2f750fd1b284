/*
 * Content provider over one in-memory SQLite database with the columns the app reads and writes
 * for media and contact rows. table picks the table from the URI and isRow turns a trailing number
 * into an _id filter; query, insert and update share both, so they address rows the same way.
 * Nothing persists: each instance starts with empty tables.
 */
package com.lorveto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the system's media provider (tables "internal" and "external") and contacts
 * provider (table "contacts"), which Robolectric lacks. A numeric last path segment selects a row.
 */
public class DeviceProvider extends ContentProvider {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[] {"internal", "external"}) {
            // Columns carry no types, so SQLite stores whatever value types the app passes.
            db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, _data, title, mime_type, _size, artist,"
                    + " is_ringtone, is_notification, is_alarm)");
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name, has_phone_number, custom_ringtone,"
                + " raw_contact_id)");
        return true;
    }

    private static String table(Uri uri) {
        return "media".equals(uri.getAuthority()) ? uri.getPathSegments().get(0) : "contacts";
    }

    /**
     * True when the last segment is all digits, e.g. .../media/7; callers then ignore the given
     * selection and arguments and use _id=7.
     */
    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (isRow(uri)) {
            return db.query(table(uri), projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        // The sort order is not passed on, so rows come back in SQLite's order.
        return db.query(table(uri), projection, selection, args, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        // A failed insert returns -1 and gives null; otherwise the id is appended, e.g. id 1 gives
        // .../media/1, which later calls address as a row.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (isRow(uri)) {
            return db.update(table(uri), values, "_id=?", new String[] {uri.getLastPathSegment()});
        }
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Reports zero rows and leaves the tables as they are.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type for every URI, contacts included.
        return "audio/ogg";
    }
}
