/*
 * Builds and draws a side index of initials. createIndex groups sorted names by first character
 * into [label, first row, last row] entries. loadSideIndex turns those entries into equally
 * weighted TextViews, thinned to fit the view's height. The list given to loadSideIndex is kept in
 * a field so that onSizeChanged can draw it again once the view has a real height. onMeasure also
 * records the spec sizes for getParentWidth and getParentHeight.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class CustomLinearLayout extends LinearLayout {
	private volatile int parentWidth = 0;
	private volatile int parentHeight = 0;
	private Handler handler = null;
	/**
	 * Entries last passed to loadSideIndex; element 0 of each array is the label drawn.
	 */
	private ArrayList<Object[]> index = new ArrayList<Object[]>();

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public int getParentHeight() {
		return parentHeight;
	}

	public int getParentWidth() {
		return parentWidth;
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		// Redraw the stored entries at the new size; a call made before layout only stored them.
		loadSideIndex(index);
		super.onSizeChanged(xNew, yNew, xOld, yOld);
	}

	public void loadSideIndex(ArrayList<Object[]> sideIndex) {
		Log.v("In method", "Load Side Index");
		
		final int sideIndexHeight = getHeight();
		Log.d("Side Index Height", sideIndexHeight+"");
		// Before layout the height is 0, and the list passed in is then kept but not drawn.
		index = sideIndex;
		if (sideIndexHeight <= 0) {
			return;
		}
		removeAllViews();

		Log.d("Index List Size", index.size()+"");
		
		int indexListSize = index.size();
		Log.d("Index List Size", "Index List Size : " + indexListSize);
	
		if (indexListSize > 0) {
			// roughly one index entry per 20 pixels of height
			int indexMaxSize = (int) Math
					.floor(getHeight() / 20);

			int tmpIndexListSize = indexListSize;
			
			// Halve until the count fits; with 26 entries and height 300 the limit is 15, so 26
			// becomes 13.
			while (tmpIndexListSize > indexMaxSize) {
				tmpIndexListSize = tmpIndexListSize / 2;
			}

			// Under 20 pixels of height the limit is 0, halving reaches 0 and nothing is drawn;
			// this also keeps the division below from dividing by zero.
			if(tmpIndexListSize <= 0)
				return;
			
			// The integer division happens before widening, so 26/13 gives 2 and entries 1, 3,
			// ..., 25 are drawn, 13 labels.
			double delta = indexListSize / tmpIndexListSize;
                        double count = 1;
			while (count <= indexListSize) {
				
				String tmpIndexItem = index.get((int)count-1)[0].toString();
				TextView tmpTV = new TextView(getContext());
				tmpTV.setText(tmpIndexItem);
				
				tmpTV.setGravity(Gravity.CENTER);
				tmpTV.setTextSize(12);
				tmpTV.setTextColor(getResources().getColor(R.color.sidebar_text_color));
				// Weight 1.0 on every label shares the height equally among them.
				tmpTV.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 1.0f));
				addView(tmpTV);
				
				count += delta;
			}
		}
	}
	
	/**
	 * Walks the cursor once, starting a new group whenever the first character of the column
	 * changes (case-insensitive), with all digits grouped under "#". Each change adds an entry for
	 * the group just closed as [label, ii-1, count-1], which is [label, its first row, its last
	 * row]. For "Ann", "Bob", "Bill" the result is [A,0,0] and [B,1,2]. Rows must be sorted by the
	 * column for each initial to form one group.
	 */
	public ArrayList<Object[]>  createIndex(Cursor cursor, String columnName) {
		
		ArrayList<Object[]> indexList = new ArrayList<Object[]>();
		
		int count = 0;
		cursor.moveToFirst();
		
		int column = cursor.getColumnIndex(columnName);
		Log.d("column Index", column+"");
		
		int ii = 0;
		String ss = "";
		
		
		if (cursor.moveToFirst()) {
			do {
				String tmp = cursor.getString(column);
				// A null or empty value stops the scan at that row.
				if((tmp == null) || (tmp.length() == 0))
					break;
				tmp = tmp.substring(0, 1);
				
				if(tmp.charAt(0) >= '0' && tmp.charAt(0) <= '9') {
					if (!"#".equalsIgnoreCase(ss)) {
						indexList.add(new Object[] { ss.toUpperCase(),
								ii - 1, count - 1 });
						ss = ("#");
						ii = count + 1;
					}
				}
				else if (!tmp.equalsIgnoreCase(ss)) {
					indexList.add(new Object[] { ss.toUpperCase(),
							ii - 1, count - 1 });

					ii = count + 1;
					ss = tmp;
				}
				
				count += 1;
			} while (cursor.moveToNext());
		}
		
		//adding last item !!
		indexList.add(new Object[] { ss.toUpperCase(),
				ii - 1, cursor.getCount() - 1 });
		
		// The first entry is the placeholder for the empty starting label; with an empty cursor it
		// is the only entry, so an empty list is returned.
		if (indexList.size() > 0)
			indexList.remove(0);
		return indexList;
	}
	
	/**
	 * Same grouping over a list of strings, without the digit grouping; each string must be
	 * non-empty for substring(0, 1).
	 */
	public ArrayList<Object[]> createIndex(ArrayList<String> strs) {
		ArrayList<Object[]> indexList = new ArrayList<Object[]>();
		int count = 0;
		
		int ii = 0;
		String ss = "";

		for (int x = 0; x < strs.size(); x++) {
			String tmp = strs.get(x).substring(0, 1);
			
			if (!tmp.equalsIgnoreCase(ss)) {
				indexList.add(new Object[] { ss.toUpperCase(),
						ii - 1, count-1 });

				ii = count + 1;
				ss = tmp;
			}
			count += 1;
		}
		
		//adding last item !!
		indexList.add(new Object[] { ss.toUpperCase(),
				ii - 1, strs.size() - 1 });
		
		if (indexList.size() > 0)
			indexList.remove(0);
		return indexList;
	}
}
