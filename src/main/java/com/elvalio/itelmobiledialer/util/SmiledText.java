/*
 * The static block builds both tables once, in order, so each emoticon's id is its index in
 * emoticons and id_map maps that id back to it. getSmiledText scans the text from left to right.
 * At each position it covers the first shortcut in table order that starts there with an ImageSpan
 * of its drawable, then continues after it, so matches never overlap.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The emoticon table of chat and SMS: the pads list `emoticons`, a tap looks its shortcut up in
 * `id_map`, and getSmiledText shows every shortcut in a text as its picture.
 */
public class SmiledText {
    public static final ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();
    public static final HashMap<Integer, Emoticon> id_map = new HashMap<Integer, Emoticon>();

    static {
        // Adding entries at the end keeps the ids of the existing ones; inserting one shifts every
        // later id.
        add("smile", ":)", R.drawable.emo_smile);
        add("sad", ":(", R.drawable.emo_sad);
        add("wink", ";)", R.drawable.emo_wink);
        add("laugh", ":D", R.drawable.emo_laugh);
        add("tongue", ":P", R.drawable.emo_tongue);
        add("surprise", ":O", R.drawable.emo_surprise);
        add("kiss", ":*", R.drawable.emo_kiss);
        add("cry", ":'(", R.drawable.emo_cry);
        add("angry", ":@", R.drawable.emo_angry);
        add("cool", "B)", R.drawable.emo_cool);
        add("confused", ":S", R.drawable.emo_confused);
        add("heart", "<3", R.drawable.emo_heart);
    }

    private static void add(String name, String shortcut, int icon) {
        // The id is taken before the add, so it equals the entry's index in emoticons.
        Emoticon e = new Emoticon(name, shortcut, icon, emoticons.size());
        emoticons.add(e);
        id_map.put(e.id, e);
    }

    public static Spannable getSmiledText(Context context, CharSequence text) {
        // A null text gives an empty Spannable; the spans go on the builder's copy, not on text.
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        String s = builder.toString();
        for (int i = 0; i < s.length(); i++) {
            for (Emoticon e : emoticons) {
                if (s.startsWith(e.short_cut, i)) {
                    builder.setSpan(new ImageSpan(context, e.icon), i, i + e.short_cut.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Skips the rest of the shortcut, and with the loop's i++ the scan resumes
                    // just after it: ":)" found at 2 resumes at 4.
                    i += e.short_cut.length() - 1;
                    break;
                }
            }
        }
        return builder;
    }
}
