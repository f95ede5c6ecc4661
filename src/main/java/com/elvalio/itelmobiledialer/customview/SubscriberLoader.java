/*
 * Keeps an in-memory cache of subscriber rows, looked up either by row id or by number, and fills
 * it through a LoaderManager. The single instance is built on the first getInstance call, which
 * starts loader 6276 with SLoader as its callbacks. Later calls restart that loader only when
 * status is INVALID. SLoader sets LOADING when it creates the loader, rebuilds both maps and sets
 * LOADED when a cursor arrives, and empties them and sets INVALID on reset. Lookups answer only
 * while status is LOADED.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberEntry;

import java.util.HashMap;

public class SubscriberLoader {

    private static final int loaderID = 6276;
    private static SubscriberLoader instance = null;
    private Context context = null;
    private LoaderManager lManager = null;
    private DataHelper dbHelper = null;
    private HashMap<Long, SubscriberEntry> idMap = null;
    private HashMap<String, SubscriberEntry> numberMap = null;
    private SLoader sloader = null;
    /**
     * Starts as INVALID (-1) and stays there until SLoader.onCreateLoader switches it to LOADING.
     */
    private int status = -1;

    private SubscriberLoader(Context context, LoaderManager lm) {
        this.context = context;
        this.lManager = lm;
        this.dbHelper = DataHelper.getInstance(this.context);
        this.idMap = new HashMap<Long, SubscriberEntry>();
        this.numberMap = new HashMap<String, SubscriberEntry>();
        sloader = new SLoader();
        this.loadData();
    }

    public static SubscriberLoader getInstance(Context context, LoaderManager lm) {
        if (instance == null) {
            instance = new SubscriberLoader(context, lm);
        } else {
            // Only INVALID triggers a reload. A LOADING or LOADED instance is returned unchanged,
            // and the context and LoaderManager passed in are ignored once the instance exists.
            switch (instance.status) {
                case Status.INVALID:
                    instance.reloadData();
                    break;
            }
        }
        return instance;
    }

    private void loadData() {
        // initLoader reuses a loader already registered under this id in the LoaderManager,
        // whereas reloadData's restartLoader replaces it with a new one.
        lManager.initLoader(loaderID, null, sloader);
    }

    private void reloadData() {
        lManager.restartLoader(loaderID, null, sloader);
    }

    public int getStatus() {
        return status;
    }

    public SubscriberEntry getSubscriber(long id) {

        SubscriberEntry retSE = null;

        // Any status other than LOADED yields null, so a null result means either that no data is
        // loaded yet or that no row matches.
        switch (status) {
            case Status.LOADED:
                // The long id is boxed to Long, which matches the keys stored as (long) se._id.
                retSE = this.idMap.get(id);
                break;
        }

        return retSE;
    }

    public SubscriberEntry getSubscriber(String number) {

        SubscriberEntry retSE = null;

        switch (status) {
            case Status.LOADED:
                retSE = this.numberMap.get(number);
                break;
        }

        return retSE;
    }

    /**
     * INVALID is -1, which matches the initial value of status.
     */
    public interface Status {
        int INVALID = -1;
        int LOADING = 1;
        int LOADED = 0;
    }

    private class SLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            status = Status.LOADING;
            return (new SQLiteCursorLoader(context) {
                @Override
                public Cursor loadInBackground() {
                    Cursor c = null;
                    try {
                        // On SQLException, c stays null. The loader then delivers null, and
                        // onLoadFinished ends LOADED with both maps empty.
                        c = dbHelper.getSubsciber();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (c != null) {
                        // The count is discarded. The call is made only for its effect on the
                        // cursor while still on the worker thread.
                        c.getCount();
                        // Binds the cursor to SUBSCRIBER_URI. A change notified on that URI marks
                        // the loader's content changed, which leads to a new load and another
                        // onLoadFinished.
                        registerContentObserver(c, DataHelper.SUBSCRIBER_URI);
                    }
                    return c;
                }
            });
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loaderID == loader.getId()) {

                // Maps are cleared before refilling. A row whose number repeats an earlier one
                // replaces it in numberMap, so the last row wins. A null or empty cursor still
                // ends LOADED, with the maps empty.
                synchronized (idMap) {
                    idMap.clear();
                }
                synchronized (numberMap) {
                    numberMap.clear();
                }
                if (data != null && (data.moveToFirst())) {
                    do {
                        SubscriberEntry se = new SubscriberEntry();
                        // The int _id is widened to long for the idMap key below.
                        se._id = data.getInt(data.getColumnIndex("_id"));
                        se.number = data.getString(data.getColumnIndex("number"));
                        se.presencestate = data.getInt(data.getColumnIndex("presencestate"));
                        se.presenceNote = data.getString(data.getColumnIndex("presencenote"));
                        synchronized (idMap) {
                            idMap.put((long) se._id, se);
                        }
                        synchronized (numberMap) {
                            numberMap.put(se.number, se);
                        }
                    } while (data.moveToNext());
                }
                status = Status.LOADED;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loaderID == loader.getId()) {
                // INVALID makes the next getInstance call restart the loader.
                status = Status.INVALID;
                idMap.clear();
                numberMap.clear();
            }
        }
    }
}
