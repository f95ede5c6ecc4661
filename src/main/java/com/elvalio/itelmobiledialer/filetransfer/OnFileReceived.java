/*
 * Declares a single callback, onReceive, for signalling that a file was received.
 */
package com.elvalio.itelmobiledialer.filetransfer;

public interface OnFileReceived {
    void onReceive();
}
