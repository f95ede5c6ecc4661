// Stand-in for the old GCM client library: the device is never registered for push.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    /** Empty, as for a device that is not registered. */
    public static String getRegistrationId(Context context) {
        return "";
    }
}
