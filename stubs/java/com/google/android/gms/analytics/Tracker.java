// Stand-in for the Google Analytics SDK: a tracker that sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
