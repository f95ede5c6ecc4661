package com.elvalio.itelmobiledialer.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/** The application class (named in the manifest); it holds the app's one analytics tracker. */
public class MyApplication extends Application {
    /** The analytics property the tracker reports to: none is set. */
    private static final String TRACKING_ID = "";

    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        return mTracker;
    }
}
