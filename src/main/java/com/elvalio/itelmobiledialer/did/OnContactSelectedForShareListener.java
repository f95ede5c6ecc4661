/*
 * Callback that passes a selected contact number and an isAdd flag.
 */
package com.elvalio.itelmobiledialer.did;

public interface OnContactSelectedForShareListener {
    void onSelected(String number, boolean isAdd);

}
