/*
 * afterTextChanged feeds the field's dialable characters through libphonenumber's as-you-type
 * formatter. It then replaces the whole text with the result and puts the cursor where the
 * formatter remembered the character before it. The replace fires the watcher again, and
 * selfChange turns that call away. The formatter is cleared and fed again on every edit, so it
 * keeps no state between edits.
 */
package com.elvalio.itelmobiledialer.util;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number field as it is typed, after the numbering plan of the country given by
 * its ISO code ("US" gives "(201) 555-0123"), keeping the cursor beside the same digit.
 */
public class PhoneNumberFormatWatcher implements TextWatcher {
    private final AsYouTypeFormatter formatter;
    /**
     * True only while this watcher writes the field itself.
     */
    private boolean selfChange = false;

    public PhoneNumberFormatWatcher(String countryIso) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryIso);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (selfChange)
            return;
        String formatted = reformat(s, Selection.getSelectionEnd(s));
        if (formatted != null) {
            int rememberedPos = formatter.getRememberedPosition();
            selfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // If something else changed the text during the replace, the remembered position may
            // not fit it, so the cursor is left where it is.
            if (formatted.equals(s.toString()))
                Selection.setSelection(s, rememberedPos);
            selfChange = false;
        }
    }

    /** The text with only its dialable characters, formatted; the cursor's digit is remembered. */
    private String reformat(CharSequence s, int cursor) {
        // Index of the character just left of the cursor; a cursor at 0 gives -1, which matches no
        // index.
        int curIndex = cursor - 1;
        String formatted = null;
        formatter.clear();
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                // A character is fed only once the next dialable one is seen, so hasCursor marks
                // the last dialable character at or before curIndex: in "201-5" with the cursor
                // after "-", curIndex is 3 and '1' is fed with its position remembered.
                if (lastNonSeparator != 0) {
                    formatted = hasCursor ? formatter.inputDigitAndRememberPosition(lastNonSeparator)
                            : formatter.inputDigit(lastNonSeparator);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (i == curIndex)
                hasCursor = true;
        }
        // The last character has no successor, so it is fed here; text with no dialable character
        // returns null and the field stays as it is.
        if (lastNonSeparator != 0)
            formatted = hasCursor ? formatter.inputDigitAndRememberPosition(lastNonSeparator)
                    : formatter.inputDigit(lastNonSeparator);
        return formatted;
    }
}
