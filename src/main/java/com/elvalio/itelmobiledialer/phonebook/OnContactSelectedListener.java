package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/**
 * Implemented by the activity hosting the contact lists. The bundle carries the contact's "name"
 * and "_id".
 */
public interface OnContactSelectedListener {
    void onContactSelected(Bundle contactDetails);
}
