package com.elvalio.itelmobiledialer.customview;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the spanned text in the given typeface, which may come from an asset file rather than a
 * family name. The family string is only handed to TypefaceSpan.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, newType);
    }

    /**
     * Keeps bold or italic that the paint's old typeface had and the new one lacks by faking them.
     */
    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle = 0;
        Typeface old = paint.getTypeface();
        if (old != null) {
            oldStyle = old.getStyle();
        }

        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
