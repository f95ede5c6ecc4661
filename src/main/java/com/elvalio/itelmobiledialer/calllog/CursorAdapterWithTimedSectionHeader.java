/*
 * Turns a cursor into a list where a day-label row comes before each run of same-day rows. The
 * constructor walks the cursor once and, whenever the formatted day changes, records a label keyed
 * by list position, marks that position as a header and raises the header count. getItemViewType
 * and getCount read those lists, and getItem maps a list position back to a cursor row by
 * subtracting that count. Subclasses supply getView and read the positioned cursor.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.widget.BaseAdapter;

import com.elvalio.mobiledialer.dialer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class CursorAdapterWithTimedSectionHeader extends BaseAdapter {
    protected Cursor cursor;
    protected HashMap<Integer, String> sectionLabels;
    /**
     * For each list position, the number of headers before it (for a header) or up to and
     * including it (for an item); list position minus this value is the cursor row.
     */
    protected ArrayList<Integer> cursorPositions;
    private ArrayList<Boolean> isHeader;

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    /**
     * Two view types: one for items and one for headers.
     */
    public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    public CursorAdapterWithTimedSectionHeader(Context context, Cursor cursor, String dateColumnName) {
        this.cursor = cursor;
        sectionLabels = new HashMap<>();
        cursorPositions = new ArrayList<>();
        isHeader = new ArrayList<>();

        // cursorPosition counts the headers inserted so far
        int listPosition = 0, cursorPosition = 0;
        String currentDate, previousDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");

        // An empty cursor leaves every list empty, so getCount returns 0.
        if (this.cursor.moveToFirst()) {
            do {
                currentDate = sdf.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(dateColumnName))));

                // Each day is compared only with the previous row, so rows must arrive grouped by
                // day; otherwise the same day gets more than one header.
                if (!previousDate.equals(currentDate)) {
                    if (currentDate.equals(sdf.format(new Date())))
                        sectionLabels.put(listPosition, context.getString(R.string.today));
                    else if (currentDate.equals(sdf.format(new Date(System.currentTimeMillis() - 86400000))))
                        sectionLabels.put(listPosition, context.getString(R.string.yesterday));
                    else
                        sectionLabels.put(listPosition, currentDate);

                    cursorPositions.add(cursorPosition);
                    isHeader.add(true);
                    listPosition++;
                    cursorPosition++;

                    previousDate = currentDate;
                }

                cursorPositions.add(cursorPosition);
                isHeader.add(false);

                listPosition++;
            } while (this.cursor.moveToNext());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader.get(position))
            return TYPE_SEPARATOR;

        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return cursorPositions.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows A and B from today and C from yesterday give the list H,A,B,H,C with values
        // 0,1,1,1,2; list 4 maps to 4-2=2 (C), and the header at 3 maps to 3-1=2, the first row of
        // its section. The method returns null, so callers read the cursor itself.
        cursor.moveToPosition(i - cursorPositions.get(i));
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
