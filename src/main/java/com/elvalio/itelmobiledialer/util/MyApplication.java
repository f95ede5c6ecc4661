package com.elvalio.itelmobiledialer.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/** The application class (named in the manifest); it holds the app's one analytics tracker. */
public class MyApplication extends Application {
    /** No analytics property is set: the analytics library here is a stand-in that sends nothing. */
    private static final String TRACKING_ID = "";

    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        return mTracker;
    }
}
