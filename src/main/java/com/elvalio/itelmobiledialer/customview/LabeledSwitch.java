package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.elvalio.mobiledialer.dialer.R;

/**
 * An on/off switch drawn as a rounded track with a round thumb and the state written on the free
 * side. A tap flips it and tells the OnToggledListener.
 */
public class LabeledSwitch extends View {

    private boolean isOn = false;
    private OnToggledListener onToggledListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private String labelOn;
    private String labelOff;

    public LabeledSwitch(Context context) {
        super(context);
        init();
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LabeledSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true);
        labelOn = getContext().getString(R.string.switch_on);
        labelOff = getContext().getString(R.string.switch_off);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the state without calling the listener.
     */
    public void setOn(boolean on) {
        isOn = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    @Override
    public boolean performClick() {
        isOn = !isOn;
        invalidate();
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (64 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float boxW = getWidth() - getPaddingLeft() - getPaddingRight();
        float boxH = getHeight() - getPaddingTop() - getPaddingBottom();
        // the widest pill of the measured shape (64 by 28) that fits the box, centred in it
        float h = Math.min(boxH, boxW * 28 / 64);
        float w = h * 64 / 28;
        float left = getPaddingLeft() + (boxW - w) / 2;
        float top = getPaddingTop() + (boxH - h) / 2;
        float radius = h / 2;

        track.set(left, top, left + w, top + h);
        paint.setColor(isOn ? ContextCompat.getColor(getContext(), R.color.theme_color) : Color.LTGRAY);
        canvas.drawRoundRect(track, radius, radius, paint);

        // The thumb sits at the right when on and at the left when off; the label fills the rest.
        float inset = h / 10;
        float thumbX = isOn ? left + w - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, top + radius, radius - inset, paint);

        paint.setTextSize(h * 0.4f);
        float labelX = isOn ? left + (w - h) / 2 : left + h + (w - h) / 2;
        float labelY = top + radius - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(isOn ? labelOn : labelOff, labelX, labelY, paint);
    }
}
