package com.elvalio.itelmobiledialer.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A row that slides its main view sideways to reveal the view behind it. It holds two children:
 * the first is the view behind (laid out at the right edge, e.g. a delete button), the second the
 * main view on top. Dragging the main view left by more than half the width of the view behind
 * opens the row; a shorter drag springs back closed.
 */
public class SwipeRevealLayout extends ViewGroup {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        /**
         * slideOffset runs from 0 (closed) to 1 (fully open).
         */
        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private static final int ANIMATION_MILLIS = 200;

    private SwipeListener swipeListener;
    private final int touchSlop;
    private float downX, downY;
    private float offsetAtDown;
    private boolean dragging = false;
    private boolean open = false;
    private ValueAnimator animator;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /**
     * Slides the main view back over the view behind, at once or animated.
     */
    public void close(boolean animation) {
        if (animation) {
            slideTo(0);
        } else {
            cancelAnimation();
            setOffset(0);
            settle(0);
        }
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View mainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int revealWidth() {
        View secondary = secondaryView();
        return secondary == null ? 0 : secondary.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View main = mainView();
        View secondary = secondaryView();
        if (main == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        measureChild(main, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(main.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(main.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        if (secondary != null) {
            // the view behind is as tall as the row
            measureChild(secondary, widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        View secondary = secondaryView();
        if (secondary != null) {
            secondary.layout(right - secondary.getMeasuredWidth(), top, right, top + secondary.getMeasuredHeight());
        }
        View main = mainView();
        if (main != null) {
            main.layout(left, top, right, top + main.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    setOffset(offsetAtDown + dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slideTo(-getOffset() > revealWidth() / 2f ? -revealWidth() : 0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * From here on the row takes the gesture, so the list around it does not scroll.
     */
    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void startTouch(MotionEvent ev) {
        cancelAnimation();
        downX = ev.getX();
        downY = ev.getY();
        offsetAtDown = getOffset();
        dragging = false;
    }

    private float getOffset() {
        View main = mainView();
        return main == null ? 0 : main.getTranslationX();
    }

    /**
     * Moves the main view to the given offset, kept between fully open and closed.
     */
    private void setOffset(float offset) {
        View main = mainView();
        if (main == null) {
            return;
        }
        float clamped = Math.max(-revealWidth(), Math.min(0, offset));
        main.setTranslationX(clamped);
        if (swipeListener != null && revealWidth() > 0) {
            swipeListener.onSlide(this, -clamped / revealWidth());
        }
    }

    private void slideTo(final float target) {
        cancelAnimation();
        animator = ValueAnimator.ofFloat(getOffset(), target);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
                if (animation.getAnimatedFraction() >= 1f) {
                    settle(target);
                }
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Tells the listener when the row has come to rest in the other state.
     */
    private void settle(float target) {
        boolean nowOpen = target != 0;
        if (nowOpen == open) {
            return;
        }
        open = nowOpen;
        if (swipeListener != null) {
            if (open) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
    }
}
