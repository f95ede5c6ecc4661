// Stand-in for Google Play services: why a connection failed (never produced here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;

    private ConnectionResult() {
    }

    /**
     * Always INTERNAL_ERROR here; the library returns the failure's own code.
     */
    public int getErrorCode() {
        return INTERNAL_ERROR;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
