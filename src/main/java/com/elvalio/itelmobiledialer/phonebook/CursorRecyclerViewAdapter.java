/*
 * Backs a RecyclerView with a Cursor: the count and the item ids come from the cursor while
 * mDataValid is true. Subclasses bind each row through the cursor-taking onBindViewHolder, which
 * is called after the cursor has been moved to that row. The inner DataSetObserver keeps
 * mDataValid in step with the cursor and refreshes the list. swapCursor moves the observer from
 * the old cursor to the new one, and changeCursor also closes the old one.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor (the common CursorRecyclerViewAdapter pattern): row ids come
 * from the "_id" column, and the rows follow the cursor's data set changes.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // An invalidated cursor makes getItemCount report 0 until onChanged fires or a new
            // cursor is set.
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
        mDataValid = cursor != null;
        // getColumnIndex gives -1 when there is no _id column, and then getItemId returns NO_ID
        // for every row.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        if (mCursor != null)
            mCursor.registerDataSetObserver(mDataSetObserver);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Moving the cursor here changes its position as a side effect, so binding code must not
        // rely on where the cursor was left.
        if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position))
            return mCursor.getLong(mRowIdColumn);
        return RecyclerView.NO_ID;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored: stable ids are always turned on, relying on the _id values.
        super.setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid)
            throw new IllegalStateException("this should only be called when the cursor is valid");
        if (!mCursor.moveToPosition(position))
            throw new IllegalStateException("couldn't move cursor to position " + position);
        onBindViewHolder(viewHolder, mCursor);
    }

    /** Changes the cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null)
            old.close();
    }

    /** Changes the cursor and returns the old one, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor returns null, so changeCursor does not close the cursor still
        // in use.
        if (newCursor == mCursor)
            return null;
        final Cursor oldCursor = mCursor;
        if (oldCursor != null)
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        mCursor = newCursor;
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }
}
