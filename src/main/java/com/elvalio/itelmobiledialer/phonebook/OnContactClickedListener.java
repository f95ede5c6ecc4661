package com.elvalio.itelmobiledialer.phonebook;

/**
 * Implemented by the parent fragment of the contact lists. callFrom tells which list the click
 * came from.
 */
public interface OnContactClickedListener {
    void onContactClicked(int callFrom);
}
