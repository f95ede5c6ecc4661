package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dial pad's number field. Keypad presses edit it at the cursor, the way typing would.
 */
public class NumberView extends EditText {

    public NumberView(Context context) {
        super(context);
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the selection with the digit, or inserts it at the cursor when nothing is selected.
     * Without a cursor the digit goes to the end.
     */
    public void insertDigit(String digit) {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        text.replace(start, end, digit);
        // the cursor goes after the digit, where the number's formatting watcher put it
        setSelection(getSelectionEnd());
    }

    /**
     * Removes the selection, or else the character before the cursor. Nothing happens at the start
     * of the field.
     */
    public void deleteDigit() {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(start, end);
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
    }
}
