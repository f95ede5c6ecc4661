/*
 * Runs the support screen, which offers a link to the FAQ screen and a request for a support call.
 * Tapping the call-support row opens a confirmation dialog that shows the stored username.
 * Confirming sends a request through CallApiTask, with this activity as its listener. onResponse
 * then shows a result dialog with a single close button, and closing it ends the activity. The
 * username is read once in onCreate and is used by both the dialog text and the request.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.CallSupResponse;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;

public class SupportActivity extends Activity implements OnClickListener,OnApiResponseListener {


	private LinearLayout callSupport;
	private RelativeLayout freqLayout;
	private SharedPreferences pref;
	private String username, password;
	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		// The username defaults to an empty string when none is stored, and that empty value would
		// then be shown in the dialog and sent in the request.
		pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		title=(TextView)findViewById(com.pushwoosh.R.id.title);
		title.setText(getString(R.string.menu_support));

		findViewById(R.id.settings_icon).setVisibility(View.GONE);

		username = pref.getString("username", "");
		password = pref.getString("password","");

		findViewById(R.id.settings_icon).setVisibility(View.GONE);
		freqLayout = (RelativeLayout) findViewById(R.id.frequently_asked_layout);
		callSupport = (LinearLayout) findViewById(R.id.call_support);

		freqLayout.setOnClickListener(this);
		callSupport.setOnClickListener(this);
		
		// On screens 480 pixels wide or narrower, as measured by RootActivity.SCREEN_WIDTH, the
		// FAQ label is shrunk to 15 so it fits.
		if (RootActivity.SCREEN_WIDTH <= 480) {
			TextView faqTextView = (TextView) findViewById(R.id.faq_text);
			faqTextView.setTextSize(15);
		}
		FirebaseAnalyticsUtil.getInstance(this).sendFirebaseScreen(this,"Support");


	}

	@Override
	public void onClick(View view) {
		// The back button is matched by its id, while the two rows are matched by comparing the
		// view object with the fields set in onCreate.
		if (view.getId() == R.id.back_button) {
			onBackPressed();
		} else if (view == freqLayout) {

			Intent faqTM = new Intent(this, FAQActivity.class);
			startActivity(faqTM);

		} else if (view == callSupport) {
			AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Support - Call support");
			createCallVoiceDialog(username);
		}
	}

	/**
	 * ID is inserted into the call_sup_confirmation string with String.format. Only the Yes button
	 * leads to the request; No or a touch outside the dialog just closes it.
	 */
	private void createCallVoiceDialog(String ID){
		final Dialog  dialog = new Dialog(SupportActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog_invite_sms);
		// The transparent window background lets the layout's own background shape show instead of
		// the default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		String msg = String.format(getString(R.string.call_sup_confirmation), ID);


		TextView text = (TextView) dialog.findViewById(R.id.alert_text);
		text.setText(msg);
		Button dialogButton = (Button) dialog.findViewById(R.id.buttonYes);
		Button dialogButton1 = (Button) dialog.findViewById(R.id.buttonNo);

		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callSupportApi();
			}
		});

		dialogButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The dialog is shown only when the activity is not finishing, so no window is attached to
		// an activity that is closing.
		if (!isFinishing()) dialog.show();
	}

	/**
	 * The parameter map is built from the username cached in onCreate. The task runs on the thread
	 * pool executor, so it runs alongside other AsyncTasks instead of waiting in their serial
	 * queue.
	 */
	private void callSupportApi(){
		HashMap<String, String> postDataParams = XMLPostDataCreator.createParamForCallSup(username);
		CallApiTask callApiTask = new CallApiTask(this,postDataParams,true, this);
		callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Only a CallSupResponse is handled, and any other object is ignored. An error code of "1"
	 * selects the support_reply message, and any other code selects please_try_later.
	 */
	@Override
	public void onResponse(Object object) {
		if(object instanceof CallSupResponse){
			if (((CallSupResponse) object).getErrorCode().equals("1")) {
				showDialogWithMessage(getResources().getString(R.string.support_reply));
			} else {
				showDialogWithMessage(getResources().getString(R.string.please_try_later));
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Support");
	}

	/**
	 * Reuses the confirmation layout but hides Yes and No and shows only Close. Closing both
	 * dismisses the dialog and finishes the activity, so the user goes back to the previous screen
	 * after either outcome.
	 */
	public void showDialogWithMessage(final String message) {
        final Dialog dialog = new Dialog(SupportActivity.this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        ((TextView) dialog.findViewById(R.id.alert_text)).setText(message);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        ((Button) dialog.findViewById(R.id.buttonClose)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss and finish steps run only while the dialog is still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    finish();
                }
            }
        });
	    dialog.show();
	}


}
