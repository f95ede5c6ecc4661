// Stand-in for Google Play services: no error can be fixed by updating Play services here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return null; // never asked for: no error is user-recoverable here
    }
}
