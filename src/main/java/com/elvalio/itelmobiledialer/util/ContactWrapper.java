/*
 * Picks at run time which contact-access class to use. The Android API level selects a class name,
 * and that class is loaded by reflection and built through its no-argument constructor. Callers
 * then launch a contact picker and read the picked result through the two abstract methods.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public abstract class ContactWrapper {
    private static ContactWrapper instance = null;

    public static ContactWrapper getInstance() {
        // API level 4 only has the legacy Contacts provider
        String className = Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT ? "com.elvalio.itelmobiledialer.util.ContactWrapperImpl_16" : "com.elvalio.itelmobiledialer.util.ContactWrapperImpl";

        try {
            Class<? extends ContactWrapper> contactWrapperClass
                    = Class.forName(className).asSubclass(ContactWrapper.class);
            // Each call creates a new object and replaces the one held in instance.
            instance = contactWrapperClass.newInstance();
        } catch (Exception ex) {
            ex.getMessage();
            // Any failure to load, cast or instantiate the class is rethrown as an unchecked
            // IllegalStateException that wraps the cause.
            throw new IllegalStateException(ex);
        }
        return instance;
    }

    public abstract void startActivityForResult(Activity activity, int id);

    public abstract List<String> getNameAndPhoneList(Context context, Uri uri);
}
