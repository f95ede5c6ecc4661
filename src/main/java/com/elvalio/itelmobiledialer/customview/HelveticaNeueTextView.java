/*
 * A TextView that, from each constructor, loads the helvetica_neue font from the app's assets and
 * adds 5 dp of extra line spacing.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class HelveticaNeueTextView extends TextView {

	public HelveticaNeueTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public HelveticaNeueTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public HelveticaNeueTextView(Context context) {
		super(context);
		this.init();
	}
	
	private void init() {
        // The asset is read each time a view is built, so every instance creates its own Typeface.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/helvetica_neue.ttf");
        setTypeface(tf);
		// Adds 5 dp converted to pixels for the screen's density, with a multiplier of 1 so only
		// the fixed extra applies.
		setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics()),1);
    }
}
