/*
 * Animates a view's layout height from its height at construction time to a target height. The
 * constructor records the start height and the difference, and each frame sets a new height and
 * requests a layout pass.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BackAnimimation extends Animation{
	View view;
	int targetHeight;
	boolean expanding;
	int heightDelta;
	int startHeight;
	
	protected BackAnimimation (View view, int targetHeight, boolean expanding){

        this.view = view;
        this.targetHeight = targetHeight;
        this.expanding = expanding;
        // Read here, so build the animation after the view is laid out; before layout getHeight()
        // is 0.
        startHeight = view.getHeight();
        heightDelta = this.targetHeight - startHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Time 0 gives the start height and time 1 gives the target; start 100, target 300, time
		// 0.5 gives 300-200*0.5=200.
		int newHeight = (int) (targetHeight-heightDelta*(1-interpolatedTime));
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		
		super.initialize(width, height, parentWidth, parentHeight);
	}
}
