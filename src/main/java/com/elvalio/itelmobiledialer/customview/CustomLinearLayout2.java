/*
 * Builds and draws a side index keyed by a map from label to the first row with that initial.
 * createIndex(Cursor) and calculateIndexesForName build such maps from contact rows. loadSideIndex
 * draws one TextView per key in the map's iteration order, so a LinkedHashMap keeps cursor order
 * and a HashMap gives no set order. The map is stored so that onSizeChanged can draw it again once
 * the view has a height. The list-based createIndex builds [label, first, last] entries instead.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class CustomLinearLayout2 extends LinearLayout {
	private volatile int parentWidth = 0;
	private volatile int parentHeight = 0;
	private Handler handler = null;
	/**
	 * Map last passed to loadSideIndex; its keys are the labels drawn.
	 */
	private HashMap<String, Integer> index = new HashMap<String, Integer>();

	public CustomLinearLayout2(Context context) {
		super(context);
	}

	public CustomLinearLayout2(Context context, AttributeSet attrs) {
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
		loadSideIndex(index);
		super.onSizeChanged(xNew, yNew, xOld, yOld);
	}
	
	public void loadSideIndex(HashMap<String, Integer> sideIndex) {
		
		Log.v("In method", "Load Side Index");
		
		final int sideIndexHeight = getHeight();
		Log.d("Side Index Height",sideIndexHeight+"");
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
			
			while (tmpIndexListSize > indexMaxSize) {
				tmpIndexListSize = tmpIndexListSize / 2;
			}

			// Under 20 pixels of height the limit is 0 and halving reaches 0, so no labels are
			// drawn; at any larger height every key gets a label.
			if(tmpIndexListSize <= 0)
				return;
			
			int delta = indexListSize / tmpIndexListSize;
			Set<String> keys = index.keySet();
			Iterator<String> keysIterator = keys.iterator();
			// One label per key, each with weight 1.0, so they share the height equally.
			while (keysIterator.hasNext()) {
				String tmpIndexItem = keysIterator.next();
				
				TextView tmpTV = new TextView(getContext());
				tmpTV.setText(tmpIndexItem);

				tmpTV.setGravity(Gravity.CENTER);
				float density = getContext().getResources().getDisplayMetrics().density;
				// The dimension resource is read already converted to pixels, hence the pixel
				// unit.
				tmpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.custom_linear_size));
				int sidebar_text_color = ContextCompat.getColor(getContext(), R.color.sidebar_text_color);
				tmpTV.setTextColor(sidebar_text_color);
				tmpTV.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 1.0f));
				addView(tmpTV);
			}
		}
	}
	
	/**
	 * Maps each upper-cased initial in display_name to the row where its group starts, with digits
	 * under "#". A label is put again whenever the group changes, so rows sorted by name give each
	 * label one entry; "7up", "Ann", "Bob" gives #:0, A:1, B:2. Every name must be non-empty.
	 */
	public HashMap<String, Integer> createIndex(Cursor cursor) {
		
		HashMap<String, Integer> indexList = new HashMap<String, Integer>();
		
		int count = 0;
		cursor.moveToFirst();
		
		int column = cursor.getColumnIndex("display_name");
		Log.d("column Index", column+"");
		
		int ii = 0;
		String ss = "";
		
		
		if (cursor.moveToFirst()) {
			do {
				String tmp = cursor.getString(column);
				
				tmp = tmp.substring(0, 1);
				
				if(tmp.charAt(0) >= '0' && tmp.charAt(0) <= '9') {
					if (!"#".equalsIgnoreCase(ss)) {
						
						indexList.put("#".toUpperCase(), new Integer(count));
						ss = ("#");
						ii = count + 1;
					}
				}
				else if (!tmp.equalsIgnoreCase(ss)) {
					indexList.put(tmp.toUpperCase(), new Integer(count));
					
					ii = count + 1;
					ss = tmp;
				}
				
				count += 1;
			} while (cursor.moveToNext());
		}
		
		return indexList;
	}
	
	/**
	 * Groups a list of strings by first character into [label, first index, last index] entries.
	 * It removes the placeholder for the empty starting label, so an empty list yields an empty
	 * result.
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

	/**
	 * Reads column 1 from the cursor's current position onward through moveToNext, so the cursor
	 * should sit before its first row. It is left past the end. The map records the first position
	 * of each upper-cased initial in the order met. Any name not starting with a letter goes under
	 * "#"; rows "Ann", "3D", "amy" give A:0, #:1.
	 */
	public LinkedHashMap<String,Integer> calculateIndexesForName(Cursor contactCursor){
		String myName;
		LinkedHashMap<String, Integer> myAlphaIndexer = new LinkedHashMap<String, Integer>();
		while(contactCursor.moveToNext()){
			int pos=contactCursor.getPosition();
			myName=contactCursor.getString(1);

			// Character.isLetter accepts any Unicode letter, so non-Latin initials get their own
			// keys.
			if(!Character.isLetter(myName.charAt(0))){
				if(!myAlphaIndexer.containsKey("#"))
					myAlphaIndexer.put("#", pos);
				continue;
			}

			String ch = myName.substring(0, 1);
			// only the first occurrence of each initial letter is recorded
			if (!myAlphaIndexer.containsKey(ch.toUpperCase()))
				myAlphaIndexer.put(ch.toUpperCase(), pos);
		}

		return  myAlphaIndexer;
	}
}
