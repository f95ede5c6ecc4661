/*
 * In-memory call log provider for tests: register() installs it under the call log authority,
 * logOutgoing writes a row through the content resolver as the phone would, and insert and delete
 * notify observers of the URI they were given after changing the table. Queries go straight to one
 * SQLite table.
 */
package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

/**
 * The phone's call log provider, which Robolectric 4.18 lacks: one table of calls, and each change
 * tells the observers, as the phone's provider does.
 */
public class TestCallLog extends ContentProvider {
    public SQLiteDatabase db;

    public static TestCallLog register() {
        return Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
    }

    /** The phone logs an outgoing call it made. */
    public static void logOutgoing(Context context, String number, long seconds) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
        values.put(Calls.DURATION, seconds);
        // The date is wall-clock milliseconds at logging time, so a call logged later gets an
        // equal or greater date.
        values.put(Calls.DATE, System.currentTimeMillis());
        context.getContentResolver().insert(Calls.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts with an empty
        // log.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, type INTEGER, duration INTEGER, date INTEGER, new INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // When a sort order is given, _id DESC breaks ties, so two calls with the same date come
        // back newest inserted first.
        return db.query("calls", projection, selection, args, null, null, order == null ? null : order + ", _id DESC");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("calls", null, values));
        // The notification goes to the URI passed in, not to the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int rows = db.delete("calls", selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
