package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * CursorLoader-like loader for cursors that subclasses query from SQLite themselves.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    final Loader.ForceLoadContentObserver contentObserver = new Loader.ForceLoadContentObserver();
    Cursor cursor;
    Uri uri;
    String[] projection;
    String selection;
    String[] selectionArgs;
    String sortOrder;

    /**
     * Call on the cursor returned from loadInBackground. A change notified on uri then forces a
     * reload through contentObserver.
     */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(contentObserver);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        // After reset nothing will take or release this result, so it is closed here.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                data.close();
            }
            return;
        }

        // The field always holds the latest result, even when it is not delivered.
        Cursor oldCursor = cursor;
        cursor = data;

        // A stopped loader still caches the new cursor without delivering it. onStartLoading
        // delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }

        // Close the replaced cursor only after the new one is delivered, so a consumer never holds
        // a closed cursor. It is skipped when the same cursor is delivered again, as
        // onStartLoading does with the cached one.
        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /* Creates a loader without query parameters; they can be set later
     * with {@link #setUri(Uri)}, {@link #setSelection(String)}, etc.
     * @param context The context to use.
     */

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    /* Creates a loader holding the given query parameters, named as in
     * {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)
     * ContentResolver.query()}.
     */
    public SQLiteCursorLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

  /* Delivers the cached cursor right away if there is one, and starts
   * a new load if the content changed or nothing has been loaded yet.
   *
   * Must be called from the UI thread
   */

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged reads and clears the flag set while stopped. A change seen then, or
        // having no cursor yet, triggers a fresh query.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    /* Must be called from the UI thread
   */
    @Override
    protected void onStopLoading() {
// Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A cancelled load's cursor is never delivered, so it is closed here.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Leaving this null makes the next onStartLoading run a new query instead of delivering a
        // stale cursor.
        cursor = null;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String[] getProjection() {
        return projection;
    }

    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Fields are printed under m-prefixed names, as CursorLoader does.
     */
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mUri=");
        writer.println(uri);
        writer.print(prefix);
        writer.print("mProjection=");
        writer.println(Arrays.toString(projection));
        writer.print(prefix);
        writer.print("mSelection=");
        writer.println(selection);
        writer.print(prefix);
        writer.print("mSelectionArgs=");
        writer.println(Arrays.toString(selectionArgs));
        writer.print(prefix);
        writer.print("mSortOrder=");
        writer.println(sortOrder);
        writer.print(prefix);
        writer.print("mCursor=");
        writer.println(cursor);
    }

    /* Runs on a worker thread */
    @Override
    public abstract Cursor loadInBackground();

    private class CursorLoaderContentObserver extends ContentObserver {

        public CursorLoaderContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

}
