package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.content.Context;

import com.elvalio.mobiledialer.dialer.R;

/**
 * Progress dialog that back and outside touches cannot dismiss.
 */
public class BlockDialog extends ProgressDialog {
    public BlockDialog(Context context, String message) {
        super(context);
        setCancelable(false);
        setMessage(message);
    }

    public BlockDialog(Context context) {
        this(context, "Please Wait...");
    }

    /**
     * The flag's value is ignored. This constructor uses the custom layout and sets no message.
     */
    public BlockDialog(Context context, boolean customProgress) {
        super(context);
        setContentView(R.layout.custom_progress);
        setCancelable(false);
    }
}
