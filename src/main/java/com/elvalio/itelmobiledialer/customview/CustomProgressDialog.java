/*
 * A progress Dialog that cannot be cancelled. The context-only constructor shows custom_progress
 * and the boolean one shows custom_progress_for_did_buy, both on a transparent window that ignores
 * touches outside. The message constructor sets no layout.
 */
package com.elvalio.itelmobiledialer.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.elvalio.mobiledialer.dialer.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String strMessage) {
		super(context);
		setCancelable(false);
	}

	public CustomProgressDialog(Context context) {
		super(context);
		setContentView(R.layout.custom_progress);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	public CustomProgressDialog(Context context, boolean forDidBuy) {
		super(context);
		// The boolean is never read; any value picks this layout.
		setContentView(R.layout.custom_progress_for_did_buy);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
}
