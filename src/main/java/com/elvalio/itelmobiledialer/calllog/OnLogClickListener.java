/*
 * Click callback for log rows: top-up rows arrive as a CallLogEntry, call rows as a
 * CallLogListAdapterMain.CallLogVal.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;

public interface OnLogClickListener {
    void onTopUpLogClick(CallLogEntry callLog);
    void onCallLogClick(CallLogListAdapterMain.CallLogVal callLog);
}
