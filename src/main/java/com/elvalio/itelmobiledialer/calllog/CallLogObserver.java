/*
 * Reacts to changes in the system call log by checking its newest entry. When that entry is an
 * outgoing call and DialerService.CALLTHROUGH_CALL_MADE is set, it copies the system duration into
 * the shared CallLogEntry, stores it through DataHelper, replaces the system entry with a
 * placeholder via ContactEngine and clears the flag. The Handler passed to the constructor decides
 * which thread runs onChange.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactEngine;

public class CallLogObserver extends ContentObserver {

    private Context context;
    /**
     * Supplied by the creator and reused across changes; only its duration is written here, while
     * its number comes from whoever built it.
     */
    private CallLogEntry cle;

    public CallLogObserver(Handler handler, Context context, CallLogEntry cle) {
        super(handler);
        this.context = context;
        this.cle = cle;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        String number;
        long length;

        try {
            // Sorted by DATE DESC so that moveToFirst lands on the most recent call.
            Cursor c = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null, null, null,
                    android.provider.CallLog.Calls.DATE + " DESC");

            if (c != null) {
                try {
                if (c.moveToFirst()) {
                    // TYPE is parsed from its string form, and 2 equals
                    // CallLog.Calls.OUTGOING_TYPE; a parse failure is caught by the outer catch
                    // and nothing is stored.
                    int type = Integer.parseInt(c.getString(c.getColumnIndex(android.provider.CallLog.Calls.TYPE)));

                    if (type == 2)    //outgoing
                    {
                        number = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
                        length = c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DURATION));


                        // The flag is cleared only after the store and the replacement succeed, so
                        // a failure in either leaves it set, and the next change retries with
                        // whatever outgoing entry is newest then.
                        if (DialerService.CALLTHROUGH_CALL_MADE) {
                            cle.duration = length;
                            DataHelper.getInstance(context).createCallLog(cle);

                            // replace the latest system call log entry with a placeholder for the stored number
                            ContactEngine.deleteLatestCall(context);

                            ContactEngine.insertPlaceholderCall(context, cle.number, (short) CallLog.Calls.OUTGOING_TYPE, cle.duration);

                            DialerService.CALLTHROUGH_CALL_MADE = false;

                        }
                    }
                }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
        }

        // interceptOutgoingCalls is set after every change, whether or not anything was stored or an
        // exception was thrown.
        DialerService.interceptOutgoingCalls = true;

    }

}
