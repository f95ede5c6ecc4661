// Stand-in for the Segment analytics SDK: sends nothing.
package com.segment.analytics;

import android.content.Context;

public class Analytics {
    private static Analytics singleton;

    public static synchronized Analytics with(Context context) {
        if (singleton == null) {
            singleton = new Analytics();
        }
        return singleton;
    }

    public void identify(Traits traits) {
    }

    /** The third argument (Segment's options) is always null here. */
    public void identify(String userId, Traits traits, Object options) {
    }

    public void track(String event, Properties properties) {
    }

    public void screen(String category, String name, Properties properties) {
    }
}
