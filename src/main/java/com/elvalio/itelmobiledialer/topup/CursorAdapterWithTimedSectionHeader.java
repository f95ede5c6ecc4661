/*
 * Adapter base class that turns cursor rows into a flat list in which a header entry comes before
 * each run of rows sharing one calendar day. The constructor and swapCursor build the same three
 * parallel structures: the header labels, the running header count and the header flags.
 * Subclasses must supply getView. getItem uses the header count to map a list slot back to a
 * cursor row. Example: with rows dated D1, D1, D2 the slots are header, row0, row1, header, row2,
 * and positions is [0,1,1,1,2], so slot 4 maps to cursor row 4-2=2.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class CursorAdapterWithTimedSectionHeader extends BaseAdapter{
	/**
	 * Keyed by the list slot of each header, not by cursor row, holding "Today", "Yesterday" or
	 * the formatted date.
	 */
	protected HashMap<Integer, String> headerLabels=null;
	protected Cursor cursor=null;
	// for each list position, the number of headers shown up to and including it
	protected ArrayList<Integer> positions;
	/**
	 * Parallel to positions, with one entry per list slot; true marks a header slot.
	 */
	private ArrayList<Boolean> isHeader;
	public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
	/**
	 * Two view types (item and separator), so the list recycles header and row views separately.
	 */
	public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	public CursorAdapterWithTimedSectionHeader(Cursor cursor, String columnName) {
		this.cursor=cursor;
		headerLabels=new HashMap<Integer, String>();
		positions=new ArrayList<Integer>();
		isHeader=new ArrayList<Boolean>();
		int itemPosition=0;
		int headerCount=0;
		String temp="";
		DateFormat df=new SimpleDateFormat("dd, MMM yyyy");
		String todays=df.format(new Date());
		// Uses the formatted day 86,400,000 ms before now; this fits in an int, so the product
		// does not overflow.
		String yesterday=df.format(new Date(System.currentTimeMillis()-(1000*60*60*24)));
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String tempDate=df.format(new Date(cursor.getLong(cursor.getColumnIndex(columnName))));
				// temp starts empty, so the first row always gets a header. Only adjacent rows are
				// compared, so rows need to be ordered by this column, or the same day gets a
				// header again.
				if(!temp.equals(tempDate)){
					if( tempDate.equals(todays))
						headerLabels.put(itemPosition, "Today");
					else if(tempDate.equals(yesterday))
						headerLabels.put(itemPosition, "Yesterday");
					else
						headerLabels.put(itemPosition, tempDate);
					// Records the count before it is incremented, so the header slot maps to the
					// row that follows it.
					positions.add(headerCount);
					temp=tempDate;
					itemPosition++;
					isHeader.add(true);
					headerCount++;
				}
				positions.add(headerCount);
				isHeader.add(false);
				itemPosition++;
			} while (cursor.moveToNext());
		}
	}
	
	/**
	 * Rebuilds every structure exactly as the constructor does; the old labels, positions and
	 * flags are replaced, not merged.
	 */
	public void swapCursor(Cursor cursor, String columnName){
		this.cursor=cursor;
		headerLabels=new HashMap<Integer, String>();
		positions=new ArrayList<Integer>();
		isHeader=new ArrayList<Boolean>();
		int itemPosition=0;
		int headerCount=0;
		String temp="";
		DateFormat df=new SimpleDateFormat("dd, MMM yyyy");
		String todays=df.format(new Date());
		String yesterday=df.format(new Date(System.currentTimeMillis()-(1000*60*60*24)));
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String tempDate=df.format(new Date(cursor.getLong(cursor.getColumnIndex(columnName))));
				if(!temp.equals(tempDate)){
					if( tempDate.equals(todays))
						headerLabels.put(itemPosition, "Today");
					else if(tempDate.equals(yesterday))
						headerLabels.put(itemPosition, "Yesterday");
					else
						headerLabels.put(itemPosition, tempDate);
					positions.add(headerCount);
					temp=tempDate;
					itemPosition++;
					isHeader.add(true);
					headerCount++;
				}
				positions.add(headerCount);
				isHeader.add(false);
				itemPosition++;
			} while (cursor.moveToNext());
		}
	}	
	
	@Override
	public int getItemViewType(int position) {
		// Valid only for 0 <= position < getCount(), because the flag list is indexed directly.
		return isHeader.get(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	@Override
	public int getCount() {
		// Headers plus rows, since each list slot added one entry to positions.
		return positions.size();
	}
	@Override
	public Object getItem(int position) {
		// Subtracting the headers up to this slot gives the cursor row. It returns null, so
		// callers read the row's columns from the cursor after this call.
		if(cursor!=null)
			cursor.moveToPosition(position - positions.get(position));
		return null;
	}
	@Override
	public long getItemId(int position) {
		// The list slot serves as the id, so ids are not stable across swapCursor.
		return position;
	}
}
