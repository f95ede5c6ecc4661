/*
 * onFinishInflate finds the handle and the content and makes a tap on the handle toggle the
 * drawer. onMeasure gives the content the whole size minus the handle's extent along the slide
 * axis. openness, from 0 to 1, is the only state onLayout uses to place both children. animateTo
 * drives openness with a ValueAnimator that requests a layout on every frame. opened changes only
 * when an animation ends without being cancelled, so during a slide it lags behind openness.
 */
package com.elvalio.itelmobiledialer.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.dialer.R;

/**
 * A drawer that slides its content in from one edge (attribute direction: topToBottom,
 * bottomToTop, leftToRight, rightToLeft). The handle child stays at the content's open edge and
 * is always visible; a tap on it opens or closes the drawer. The attributes handle and content
 * name the two children; without them the first child is the handle and the second the content.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
	public static final int ORIENTATION_TOP_TO_BOTTOM = 0;
	public static final int ORIENTATION_BOTTOM_TO_TOP = 1;
	public static final int ORIENTATION_LEFT_TO_RIGHT = 2;
	public static final int ORIENTATION_RIGHT_TO_LEFT = 3;
	private static final int ANIMATION_DURATION = 300;

	private final int handleId;
	private final int contentId;
	private final int direction;
	private View handle;
	private View content;
	/**
	 * 0 closed, 1 open.
	 */
	private float openness = 0;
	/**
	 * Set only when an animation ends, and it decides which way a tap on the handle goes.
	 */
	private boolean opened = false;
	private ValueAnimator animator;
	private OnDrawerOpenListener onDrawerOpenListener;
	private OnDrawerCloseListener onDrawerCloseListener;

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		// A missing direction attribute gives bottom-to-top, and a resource id of 0 means that
		// child attribute was not given.
		direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, ORIENTATION_BOTTOM_TO_TOP);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = handleId != 0 ? findViewById(handleId) : getChildAt(0);
		content = contentId != 0 ? findViewById(contentId) : getChildAt(1);
		if (handle == null || content == null) {
			throw new IllegalStateException("MultiDirectionSlidingDrawer needs a handle and a content child");
		}
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (opened) {
					animateClose();
				} else {
					animateOpen();
				}
			}
		});
	}

	private boolean isVertical() {
		return direction == ORIENTATION_TOP_TO_BOTTOM || direction == ORIENTATION_BOTTOM_TO_TOP;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The handle keeps its own wanted size within this drawer's specs, and the content gets
		// exactly the rest. Example: height 800 with a 60 px handle gives a vertical content 740
		// high. A handle larger than the drawer gives 0 rather than a negative size.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		if (isVertical()) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - handle.getMeasuredHeight()), MeasureSpec.EXACTLY));
		} else {
			content.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - handle.getMeasuredWidth()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		// Takes the spec sizes as they are, so the drawer fills whatever its parent offers.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int handleWidth = handle.getMeasuredWidth();
		int handleHeight = handle.getMeasuredHeight();
		int contentWidth = content.getMeasuredWidth();
		int contentHeight = content.getMeasuredHeight();
		int width = r - l;
		int height = b - t;
		if (isVertical()) {
			// the part of the content still hidden
			int hidden = (int) ((1 - openness) * contentHeight);
			int handleLeft = (width - handleWidth) / 2;
			int handleTop;
			int contentTop;
			if (direction == ORIENTATION_BOTTOM_TO_TOP) {
				handleTop = hidden;
				contentTop = hidden + handleHeight;
			} else {
				// For top-to-bottom the content is shifted up by hidden and the handle sits just
				// below its bottom edge. When closed, the content spans -740 to 0 and the handle
				// starts at 0.
				contentTop = -hidden;
				handleTop = contentHeight - hidden;
			}
			handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
			content.layout(0, contentTop, contentWidth, contentTop + contentHeight);
		} else {
			// Same arithmetic on the width: right-to-left puts the handle at hidden, and
			// left-to-right shifts the content left by hidden.
			int hidden = (int) ((1 - openness) * contentWidth);
			int handleTop = (height - handleHeight) / 2;
			int handleLeft;
			int contentLeft;
			if (direction == ORIENTATION_RIGHT_TO_LEFT) {
				handleLeft = hidden;
				contentLeft = hidden + handleWidth;
			} else {
				contentLeft = -hidden;
				handleLeft = contentWidth - hidden;
			}
			handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
			content.layout(contentLeft, 0, contentLeft + contentWidth, contentHeight);
		}
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		onDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		onDrawerCloseListener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void animateOpen() {
		animateTo(true);
	}

	public void animateClose() {
		animateTo(false);
	}

	private void animateTo(final boolean open) {
		if (animator != null) {
			// Cancelling the running animation makes its end listener skip, so only the last
			// requested state sets opened and calls a listener.
			animator.cancel();
		}
		// Starts from the current openness, so reversing mid-slide continues from where the drawer
		// is. Example: a close tapped at 0.6 animates from 0.6 to 0 over the full 300 ms.
		animator = ValueAnimator.ofFloat(openness, open ? 1 : 0);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				openness = (Float) animation.getAnimatedValue();
				// requestLayout makes onLayout reposition both children with the new openness.
				requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				// ValueAnimator calls onAnimationEnd after onAnimationCancel too, and this
				// per-animation flag keeps a cancelled slide from setting opened or calling a
				// listener.
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled) {
					return;
				}
				opened = open;
				if (open && onDrawerOpenListener != null) {
					onDrawerOpenListener.onDrawerOpened();
				} else if (!open && onDrawerCloseListener != null) {
					onDrawerCloseListener.onDrawerClosed();
				}
			}
		});
		animator.start();
	}
}
