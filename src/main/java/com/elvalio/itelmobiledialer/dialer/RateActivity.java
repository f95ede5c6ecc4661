/*
 * Lets the user type a number and shows the call rate for it, which arrives by local broadcast
 * rather than as a return value. Each edit of the input sends a request intent carrying the typed
 * text, and dialpadReceiver writes the reply's "rate_duration" extra into the output view. The
 * same receiver also refreshes the balance text and the registration image. Picking a contact
 * through ContactWrapper fills the input, either directly for one number or through a dialog for
 * several. View updates are posted on the handler made in onCreate, so setBalance and
 * setRegistrationButton must not run before it exists.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.dialer.R;

import java.util.LinkedList;
import java.util.List;

public class RateActivity extends Activity {

	private EditText input;
	private TextView output;
	private Handler handler;
	/**
	 * Filled by ContactWrapper: the code treats index 0 as the contact name and every later entry
	 * as a phone number.
	 */
	private List<String> phoneList = new LinkedList<String>();
	private SharedPreferences pref;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		setContentView(R.layout.rate);

		input = (EditText) findViewById(R.id.input);
		output = (TextView) findViewById(R.id.output);
		handler = new Handler();

		// Starting values come from static fields, and later changes arrive through
		// dialpadReceiver.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);

		// Unregistered in onDestroy, so each activity instance registers exactly once.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// An empty input clears the output instead of requesting a rate for an empty
				// string.
				if(s.length()==0)
					output.setText("");
				else
					sendRateBroadcast(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			// Fires on every keystroke, so typing "123" sends three requests: "1", "12" and "123".
			private void sendRateBroadcast(String text) {
				String value = text;
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("get_rate_duration", value);
				LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(intent);
			}
		});

		input.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();

		showKeypad();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);

		super.onDestroy();
	}

	
	
	
	public void processResponse(final String response) {

		// An empty reply, or one containing the undefined string, returns early and leaves the
		// output as it is.
		if (response.equals("") || response.contains(getString(R.string.undefined)))
			return;

		String sb = new String("");

		// Drops every CR and LF, so "0.05\r\n" becomes "0.05".
		for (int i = 0; i < response.length(); i++) {

			if (response.charAt(i) == '\r' || response.charAt(i) == '\n')
				continue;

			sb = sb + response.charAt(i);
		}
		final String resultCal = sb;
		float result = 0;
		// If either value fails to parse, result stays 0.
		try {
			float currentBalance = Float.parseFloat(SIPProvider.currentBalance);
			result = currentBalance / Float.parseFloat(resultCal);

		} catch (NumberFormatException nex) {
		}

		float finalResult = Math.round(result * 100) / 100;
		String finalResultStr = Float.toString(finalResult);

		// Skips the update when the input has been cleared meanwhile, so a late reply cannot
		// refill an emptied output.
		if (input.getText().length() != 0) {
			handler.post(new Runnable() {
				public void run() {
					
					output.setText(getString(R.string.call_rate) + resultCal);

				}
			});
		}
	}

	
	
	/**
	 * Only add_contact is handled; its view id doubles as the request code that onActivityResult
	 * later passes to showDialog.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.add_contact) {
			ContactWrapper.getInstance().startActivityForResult(this, v.getId());
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			phoneList = ContactWrapper.getInstance().getNameAndPhoneList(this, data.getData());
			int count = phoneList.size();

			// Fewer than two entries means a name with no number. Exactly two means one number,
			// reduced to digits, so "+1 (555) 010-2000" becomes "15550102000".
			if (count < 2)
				Toast.makeText(RateActivity.this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			else if (count == 2) {
				String phoneNumber = phoneList.get(1).replaceAll("\\D", "");

				input.setText(phoneNumber);
			} else {
				// Removing first makes onCreateDialog run again, so the dialog shows the newly
				// picked contact instead of a cached one.
				removeDialog(requestCode);
				showDialog(requestCode);
			}
		}
	}

	protected Dialog onCreateDialog(int id) {
		if (phoneList.isEmpty())
			return null;
		// Removing the name leaves only numbers, so the dialog's item index `which` maps straight
		// onto phoneList.
		String contactName = phoneList.remove(0);
                return new AlertDialog.Builder(RateActivity.this).setTitle(contactName).setIcon(R.drawable.icon)
				.setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String phoneNumber = phoneList.get(which).replaceAll("\\D", "");
						input.setText(phoneNumber);
					}
				}).create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity. Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RateActivity.this.finish();
			return true;
		}
		return false;
	}

	private void showKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	public void setBalance(String balance) {
		final String balanceText = balance;
		// Posting lets callers on any thread update the view safely.
		handler.post(new Runnable() {
			public void run() {
				((TextView) findViewById(R.id.info)).setText(balanceText);
			}
		});
	}

	public void setRegistrationButton(boolean status) {
		final int image;

		if (status)
			image = R.drawable.active;
		else
			image = R.drawable.inactive;
		handler.post(new Runnable() {
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(image);

			}
		});
	}

	BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {

		public void onReceive(android.content.Context context, android.content.Intent intent) {

			if ("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction())) {

				String rate_Duration = intent.getStringExtra("rate_duration");
				if (rate_Duration != null) {
					// The check ignores case, so "UNDEFINED" is replaced too. The reply is shown
					// only while the input is non-empty.
					if (rate_Duration.equalsIgnoreCase("undefined"))
						rate_Duration = "Rate Not Available";

					if (input.getText().length() > 0)
						output.setText(rate_Duration);

				}
			}

			Bundle extras = intent.getExtras();
			if (extras != null) {

				// The balance key is checked first, so an intent carrying both keys updates only
				// the balance.
				if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					setBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {

					setRegistrationButton(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));

				}

			}
		};
	};

	private class getRateDuration extends AsyncTask<String, Integer, Void>

	{

		
		protected Void doInBackground(String... params) {
			
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
