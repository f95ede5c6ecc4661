/*
 * A TextView that sizes its text to its box on the first draw after each text change. The size is
 * 70% of the view's height, shrunk further if the text is wider than 95% of the width.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DynamicTextView extends TextView {	
	private boolean drawNeeded=true;

	public DynamicTextView(Context context) {
        super(context);
	}

	public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
	    super.onTextChanged(text, start, lengthBefore, lengthAfter);
	    drawNeeded = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    if(drawNeeded){
	        float size = getHeight() * 0.7f ; 
	        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

	        Rect textBound = new Rect();
	        String text = getText().toString();
	        getPaint().getTextBounds(text, 0, text.length(), textBound);
	        // Height 100 gives size 70; text measuring 200 px in a 100 px-wide view is scaled by
	        // 95/200, giving 33.25 px.
	        if(textBound.width() > getWidth() * 0.95f) {
	            float sizep = (getWidth() * 0.95f / textBound.width());
	            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sizep);
	        }
	        // Cleared so that the redraw setTextSize triggers does not size the text again.
	        drawNeeded = false;
	    }
	    super.onDraw(canvas);
	}
}
