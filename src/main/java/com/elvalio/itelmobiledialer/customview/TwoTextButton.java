/*
 * Draws two captions on a Button: a main text and an optional sub text. The constructor reads the
 * texts, two colors and a layout flag from the TwoTextButton styleable. setText(String, String)
 * replaces both captions and requests a redraw. Each onDraw rebuilds both Paints from the current
 * height, then either centers the captions stacked or places them left-aligned on one baseline,
 * and finally calls super.onDraw.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.Button;

import com.elvalio.mobiledialer.dialer.R;

/**
 * Button that draws a main caption and a sub caption, either stacked or side by side.
 */
public class TwoTextButton extends Button {

    /**
     * Text sizes are fractions of the view height; for example, a height of 100 px gives a 50 px
     * main text and a 20 px sub text.
     */
    private static final float MAIN_TEXT_SIZE_MULTIPLIER = 0.5f;
    private static final float SUB_TEXT_SIZE_MULTIPLIER = 0.2F;
    /**
     * Packed ARGB colors, used only when the color attributes are absent.
     */
    private static final int MAIN_TEXT_COLOR = -14277247;
    private static final int SUB_TEXT_COLOR = -8021309;

    private String mainText = null;
    private String subText = "";
    private Paint mPaint;
    private Paint nPaint;
    private boolean drawSideBySide;
    private int mColor;
    private int nColor;


    public TwoTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TwoTextButton, 0, 0);

        try {
            // Attributes are read by position, so these indices must follow the attribute order
            // declared for TwoTextButton.
            mainText = a.getString(1);
            subText = a.getString(4);
            // onDraw calls subText.length(), so subText must never be null; setText maps null to
            // "" the same way.
            if (subText == null) {
                subText = "";
            }
            mColor = a.getColor(2, MAIN_TEXT_COLOR);
            nColor = a.getColor(3, SUB_TEXT_COLOR);
            // Defaults to true, so the side-by-side layout is used unless the attribute turns it
            // off.
            drawSideBySide = a.getBoolean(0, true);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }
        mPaint = new Paint();
        nPaint = new Paint();
    }

    @Override
    @ViewDebug.CapturedViewProperty
    public CharSequence getText() {
        // Returns only the main caption, which is null when the attribute was not set and setText
        // was never called.
        return mainText;
    }

    /**
     * Runs on every draw, loading both typefaces from assets each time. Sizes come from getHeight,
     * so they follow resizes, and a height of 0 gives size 0.
     */
    private void paintInitCommon() {

        // For Main text
        /*
         * Paint flags that enable anti-aliasing when drawing and smoother edges.
		 */
        mPaint.setAntiAlias(true);

        // Fill and stroke the glyphs
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(mColor);
        mPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/helvetica_lite.ttf"));
        mPaint.setTextSize(getHeight() * MAIN_TEXT_SIZE_MULTIPLIER);

        // For sub text
        nPaint.setAntiAlias(true);
        nPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        nPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/helvetica_neue_regular.ttf"));
        nPaint.setColor(nColor);
        nPaint.setTextSize(getHeight() * SUB_TEXT_SIZE_MULTIPLIER);
    }

    private void paintInitStacked() {
        // For Main caption
        mPaint.setTextAlign(Paint.Align.CENTER);
        // For sub caption
        nPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void paintInitSidebySide() {
        mPaint.setTextAlign(Paint.Align.LEFT);
        nPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {

            /* Paint initialization */
        paintInitCommon();
            /* End Painting */

            /* Actual Drawing */
        if (!drawSideBySide) {
            paintInitStacked();
            // For stacked captions with sub text, the baselines sit at 57% and 86% of the height
            // (57 and 86 px for a height of 100). Without sub text, the main caption drops to 65%.
            // The x value is width / 2 in integer division.
            if (subText.length() != 0) {
                canvas.drawText(mainText, getWidth() / 2, (float) (getHeight() * 0.57), mPaint);
                canvas.drawText(subText, getWidth() / 2, (float) (getHeight() * 0.86), nPaint);
            } else {
                canvas.drawText(mainText, getWidth() / 2, (float) (getHeight() * 0.65), mPaint);
            }
        } else {
            paintInitSidebySide();

            if (subText.length() != 0) {
                // The main caption starts at 20% of the width and the sub caption at 50%, both on
                // a baseline at 67%; a width of 200 gives x = 40 and x = 100.
                canvas.drawText(mainText, getWidth() * 0.2f, getHeight() * 0.67f, mPaint);
                canvas.drawText(subText, getWidth() * 0.5f, getHeight() * 0.67f, nPaint);
            } else {
                canvas.drawText(mainText, getWidth() * 0.2f, getHeight() * 0.67f, mPaint);
            }
        }
            /* End Drawing */

        super.onDraw(canvas);
    }


    /**
     * A null subText becomes "", and invalidate schedules a redraw with the new captions.
     */
    public void setText(String mainText, String subText) {
        this.mainText = mainText;
        this.subText = subText == null ? "" : subText;
        invalidate();
    }

    public String getLabel() {
        return mainText;
    }


}
