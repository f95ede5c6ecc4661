/*
 * Non-cancelable progress dialog that shows either a message, "Please Wait..." by default, or,
 * through the boolean constructor, a custom layout.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.elvalio.mobiledialer.dialer.R;

public class BlockDialog extends ProgressDialog {
    private boolean customLayout;

    public BlockDialog(Context context, String message) {
        super(context);
        setCancelable(false);
        setMessage(message);
    }

    public BlockDialog(Context context) {
        this(context, "Please Wait...");
    }

    public BlockDialog(Context context, boolean customProgress) {
        super(context);
        setContentView(R.layout.custom_progress);
        setCancelable(false);
        customLayout = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate installs the standard progress layout, so the custom layout is set again
        // after it to take its place.
        if (customLayout) {
            setContentView(R.layout.custom_progress);
        }
    }
}
