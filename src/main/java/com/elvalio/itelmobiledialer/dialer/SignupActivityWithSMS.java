/*
 * Runs SMS-based sign-up: the user taps sign-up, an "IMEI:" text goes to the first server sign-up
 * number, and after a 15 s delay a repeating timer broadcasts sign-up requests to the dialer until
 * an "sms_ack" arrives or 30 s pass. Replies come back as local broadcasts to mMessageReceiver:
 * "pin_received" starts a second timer that asks the dialer for PIN verification, and "success"
 * restarts the SIP provider and closes the screen. Both timer runnables share the single timer
 * field and cancel the previous timer first, so only one polling loop runs at a time. Dialogs that
 * end the flow call exit(), which broadcasts to the splash screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.SimUtil;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends Activity
{
	/**
	 * Starts as an empty list in onCreate; detectLineNumbers replaces it with the lines
	 * TelephonyInfo reports, which can be null.
	 */
	ArrayList<String> phoneNumbers;
	private String countryCode;
	/**
	 * Set only by detectCountry: true once the SIM country ISO maps to an entry in CountryCodes.
	 */
	private boolean autoDetected;
	private Drawable downArrow;
	private SharedPreferences pref;

	/**
	 * Ids for onCreateDialog; DIALOG_EMPTY and PICK_COUNTRY_CODE have no case in the switch there.
	 */
	private static final int CONFIRM_SIGNUP = 4;
	private static final int DIALOG_PIN = 1;
	private static final int DIALOG_EMPTY = 2;
	private static final int PICK_COUNTRY_CODE = 100;
	private static final int EXIT = 3;
	
	/**
	 * Shown in the confirm and IVR dialog texts and stored, digits only, as username and phone by
	 * OnSignupRunnable; reset to empty by onSignUp and sendSMSMessage.
	 */
	private String number;
	/**
	 * True while OnActivateRunnable's timer should keep asking for PIN verification; "success" and
	 * "failed" broadcasts clear it, which makes the next tick stop the timer.
	 */
	boolean awaitingPin;
	
	private Button signupButton;
	private Button resendButton;
	private ProgressDialog pD;
	private CountDownTimer timer;
	/**
	 * Set true only on a "success" broadcast; the PIN timer shows the failure toast and resend
	 * button only while it is false.
	 */
	private boolean flag=false;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it update the UI there;
	 * onDestroy drops all its pending callbacks.
	 */
	Handler handler = null;

	/**
	 * Handles the sign-up broadcasts; registered in onCreate for both the local sign-up action and
	 * the SMS_RECEIVED action, but acts only on the local sign-up action.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction()))
			{
				Bundle b = intent.getExtras();
				if (b != null)
				{
					String requestType = b.getString("requesttype");
					// The "success" branch sets flag before clearing awaitingPin, so a PIN timer
					// tick that sees awaitingPin false skips the failure path.
					if (requestType.equalsIgnoreCase("success"))
					{
						hideProgressDialog();
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success,
								Toast.LENGTH_LONG).show();
						flag=true;
						awaitingPin = false;
						restartSipProvider();
						finish();
					}
					else if (requestType.equalsIgnoreCase("sms_ack"))
					{
						// Stops OnSignupRunnable's ticks from re-sending the sign-up request;
						// onResend clears it again.
						smsAckReceived = true;
					}
					else if (requestType.equalsIgnoreCase("pin_received"))
					{
						// Posted rather than run inline so the PIN timer is created from the
						// handler's queue.
						handler.post(new OnActivateRunnable());
						hideProgressDialog();
					}
					else if (requestType.equalsIgnoreCase("failed"))
					{
						awaitingPin = false;
						flag=false;
					}
				}
			}
		}
	};
	/**
	 * Volatile because it is written by the receiver and read by timer callbacks.
	 */
	private volatile boolean smsAckReceived=false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signup_with_sms);

		handler = new Handler();

		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);
		pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		// Both registrations are undone in onDestroy; the local one carries the server replies.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(mMessageReceiver,  new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		phoneNumbers = new ArrayList<String>();
		// Must run before check and showSignUpButtonBar only for ordering of setup; it fills
		// phoneNumbers from the SIM.
		detectLineNumbers();
		check();
		showSignUpButtonBar();
	}

	/**
	 * Strips a leading "+" and then the SIM country's dialing code from each detected number, in
	 * place. For example, if the prefix were "44", "+4412345" becomes "4412345" and then "12345";
	 * numbers not starting with the prefix keep all their digits. An unknown SIM country returns
	 * early, leaving phoneNumbers as the empty list from onCreate.
	 */
	private void detectLineNumbers()
	{
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		this.countryCode = tMgr.getSimCountryIso();
		int pos = CountryCodes.getIndexOfArrayFromCountryISOCode(countryCode);
		if(pos==-1)
		{
			return;
		}
		String dialingPrefix = CountryCodes.countryDialingCodes[pos];
		phoneNumbers = TelephonyInfo.getInstance(this).getNumbers();
		if(phoneNumbers!=null)
		{
			for(int i=0; i<phoneNumbers.size(); i++)
			{
				String phoneNumberWithoutCountryCode = phoneNumbers.get(i);
				if(phoneNumberWithoutCountryCode.startsWith("+"))
				{
					phoneNumberWithoutCountryCode = phoneNumberWithoutCountryCode.substring(1);
				}
				if(phoneNumberWithoutCountryCode.startsWith(dialingPrefix))
				{
					phoneNumberWithoutCountryCode = phoneNumberWithoutCountryCode.substring(dialingPrefix.length());
				}
				phoneNumbers.set(i, phoneNumberWithoutCountryCode);
			}
		}
	}

	/**
	 * Hides the info bar on displays shorter than 480 pixels, reading the height with getSize on
	 * API 13 and later and with the older getHeight otherwise.
	 */
	@SuppressLint("NewApi")
	private void check()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		}
		else
		{
			height = display.getHeight();
		}
		if (height < 480 )
		{
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mMessageReceiver);
		// Removing pending callbacks keeps the 15 s delayed OnSignupRunnable from firing after the
		// activity is gone; the running timer is cancelled for the same reason.
		handler.removeCallbacksAndMessages(null);
		if (timer != null)
		{
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sign-up and resend buttons are toggled as a pair so exactly one is visible; the resend bar
	 * appears when a timer gives up.
	 */
	private void showSignUpButtonBar()
	{
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}
	private void showResendButtonBar()
	{
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Counts the SIM as present only in SIM_STATE_READY; locked or absent states return false.
	 */
	public boolean isSIMPresent()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Guards in order: SIM must be ready (else a dialog that exits), the app must be initialized
	 * (else a toast), and SMS sending must be enabled and the terms box checked before
	 * sendSMSMessage runs.
	 */
	public void onSignUp(View v)
	{
		showSignUpButtonBar();
		number = "";
		if(!isSIMPresent())
		{
			createSIMCardNotPresentDialog();
			return;
		}
		
		// Any configured sign-up number turns on phone-sent SMS for the whole app through the
		// static flag.
		if(SIPProvider.getStunInfo().signupNumbers.size() > 0)
		{
			SIPProvider.sendSMSFromPhone = true;
		}

		if(!ApplicationState.getInitializationState())
		{
			Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
		}
		else if (SIPProvider.sendSMSFromPhone)
		{
			CheckBox checkBox = (CheckBox)findViewById(R.id.terms_checkbox);
			if(checkBox.isChecked()) {
				sendSMSMessage();
			} else {
				Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onResend(View v)
	{
		// Clearing the ack lets a later OnSignupRunnable send sign-up requests again.
		smsAckReceived = false;
		showSignUpButtonBar();
	}

	public void onVoice(View v)
	{
		// Managed dialogs are cached after first creation, so removing it first forces a rebuild
		// with the current number in the message.
		removeDialog(DIALOG_PIN);
		showDialog(DIALOG_PIN);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_PIN:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), number, getString(R.string.app_name))).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Asks the dialer to deliver the PIN by voice call instead of SMS.
						sendIntentMessageToDialer("requesttype", "voicecall");
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).create();

			case CONFIRM_SIGNUP:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), number)).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Posting starts the sign-up polling immediately instead of after
						// sendSMSMessage's 15 s delay.
						handler.post(new OnSignupRunnable());
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dismissDialog(CONFIRM_SIGNUP);
					}
				}).create();

			case EXIT:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						exit();
					}

				}).setNegativeButton(R.string.no_button, null).create();
		}
		// Ids without a case, such as DIALOG_EMPTY, produce no dialog.
		return null;
	}

	private void sendSMSMessage()
	{
		String message = "IMEI:" + Util.getIMEI(this);
		try
		{
			SmsManager manager = SmsManager.getDefault();
			// Always targets the first sign-up number; an empty list throws here and lands in the
			// catch, showing the retry toast.
			manager.sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, message, null, null);
			Log.w("SignupBySMS", "Sending SMS to: " + SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: " +  message);
			showProgressDialog("SMS Sent. Waiting for response from server.");
			this.number = "";

			// Gives the server 15 s to receive the SMS before the sign-up polling starts.
			handler.postDelayed(new OnSignupRunnable(), 15000);
		}
		catch (Exception error)
		{
			Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
			error.printStackTrace();
		}
	}
	
	/**
	 * Sends the same "IMEI:" text through a chosen SIM slot, using the multipart path when
	 * SmsManager splits it into more than one part.
	 */
	private void sendSMS(int simId)
	{
		String message = "IMEI:" + Util.getIMEI(this);

		Log.w("SMS", "Sending SMS: " + message);
		SmsManager smsMan = SmsManager.getDefault();
		
		
		ArrayList<String> parts = smsMan.divideMessage(message);
		if (parts.size() > 1) {
			SimUtil.sendMultipartTextSMS(this, simId, SIPProvider.getStunInfo().signupNumbers.get(0), null, parts, null, null);
		} else {
			SimUtil.sendSMS(this, simId, SIPProvider.getStunInfo().signupNumbers.get(0), null, message, null, null);
		}
		
	}

	/**
	 * The key/value pair goes in as a single string extra on the dialer GUI action, e.g.
	 * "requesttype" → "pinverification".
	 */
	private void sendIntentMessageToDialer(String type, String message)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

		intent.putExtra(type, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void hideProgressDialog()
	{
		if (pD != null)
		{
			pD.dismiss();
			pD = null;
		}
	}

	/**
	 * Dismisses any open progress dialog before opening a new one, so pD always refers to the only
	 * visible one.
	 */
	private void showProgressDialog(String string)
	{
		if (pD == null)
		{
			pD = ProgressDialog.show(this, "", string, true);
		}
		else
		{
			hideProgressDialog();
			pD = ProgressDialog.show(this, "", string, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is acted on: it opens the exit confirmation, and false is returned for
		// every key.
		KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
		kmap.getNumber(keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showDialog(EXIT);
			return false;
		}

		return false;
	}

	/**
	 * Asks the dialer, via a local broadcast carrying an empty "restart_sip_provider" extra, to
	 * restart the SIP provider with the new credentials.
	 */
	private synchronized void restartSipProvider()
	{
		Intent responseIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		responseIntent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
	}

	/**
	 * Tells the splash screen to exit and closes this activity as well.
	 */
	private void exit()
	{
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	/**
	 * Reads the SIM country and detected numbers; autoDetected ends true only when the ISO code is
	 * non-empty and found in CountryCodes.
	 */
	private void detectCountry()
	{
		autoDetected = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		countryCode = tm.getSimCountryIso();
		phoneNumbers = TelephonyInfo.getInstance(this).getNumbers();
		if (countryCode == null || countryCode.length() == 0)
		{
			return;
		}

		int pos = CountryCodes.getIndexOfArrayFromCountryISOCode(countryCode);
		if(pos==-1)
		{
			return;
		}
		getResources().getDrawable(CountryCodes.countryFlags[pos]).setBounds(0, 0, 60, 40);
		autoDetected = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data == null)
		{
			return;
		}
		
		// A contact-picker result only sets number; any other result is treated as a country pick
		// carrying a dialing code in "CountryCode".
		if(data.hasExtra("Return Action"))
		{
			if(data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
			{
				number = data.getStringExtra("NumberPicked");
				return;
			}
		}
		
		countryCode = data.getStringExtra("CountryCode");
		int pos = CountryCodes.getIndexOfArrayFromCountryDialingCode(countryCode);
		getResources().getDrawable(CountryCodes.countryFlags[pos]).setBounds(0, 0, 60, 40);
	}
	
	/**
	 * Positive action stays disabled until the terms box is checked, then sends the sign-up SMS
	 * and updates splash_text if this layout has one; cancelling exits the app.
	 */
	private void createSendSmsDialog(int messageStringId)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
		dialog.setContentView(R.layout.dialog_signup);
		final TextView positiveTextView = (TextView) dialog.findViewById(R.id.dialog_positive_textview);

		TextView termsTextView = (TextView)dialog.findViewById(R.id.terms);
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

		CheckBox termsCheckBox = (CheckBox)dialog.findViewById(R.id.terms_checkbox);
		termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						positiveTextView.setEnabled(true);
					}
					else
					{
						positiveTextView.setEnabled(false);
					}
				}
			});

		TextView confirmTxtView = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
		confirmTxtView.setText(messageStringId);

		positiveTextView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendSMSMessage();
				TextView stateTextView = (TextView) findViewById(R.id.splash_text);
				if(stateTextView!=null)
				{
					stateTextView.setText("Sending SMS");
				}
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				exit();
			}
		});
		dialog.show();
	}
	/**
	 * Reuses the sign-up dialog layout with the terms hidden and the positive action enabled;
	 * either closing path exits the app.
	 */
	private void createSMSNotDeliveredDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
		dialog.setContentView(R.layout.dialog_signup);
		final TextView positiveTextView = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
		positiveTextView.setEnabled(true);

		TextView termsTextView = (TextView)dialog.findViewById(R.id.terms);
		termsTextView.setVisibility(View.GONE);

		CheckBox termsCheckBox = (CheckBox)dialog.findViewById(R.id.terms_checkbox);
		termsCheckBox.setVisibility(View.GONE);

		TextView confirmTxtView = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
		confirmTxtView.setText(R.string.sms_not_delivered);

		positiveTextView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
				exit();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				exit();
			}
		});
		dialog.show();
	}
	/**
	 * Same layout and exit behaviour as the not-delivered dialog, with the missing-SIM message.
	 */
	private void createSIMCardNotPresentDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
		dialog.setContentView(R.layout.dialog_signup);
		final TextView positiveTextView = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
		positiveTextView.setEnabled(true);

		TextView termsTextView = (TextView)dialog.findViewById(R.id.terms);
		termsTextView.setVisibility(View.GONE);

		CheckBox termsCheckBox = (CheckBox)dialog.findViewById(R.id.terms_checkbox);
		termsCheckBox.setVisibility(View.GONE);

		TextView confirmTxtView = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
		confirmTxtView.setText(R.string.signup_message_sim_card_not_present);

		positiveTextView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
				exit();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				exit();
			}
		});
		dialog.show();
	}

	/**
	 * Polls the dialer for PIN verification every 2 s for up to 20 s, plus one request sent right
	 * after the timer starts. A tick that finds awaitingPin cleared cancels the timer and, unless
	 * flag shows success, reports failure and offers resend; onFinish reports failure the same way
	 * if success never came.
	 */
	private class OnActivateRunnable implements Runnable
	{
		@Override
		public void run()
		{
			awaitingPin = true;
			Log.d("Signup", "OnActivateRunnable");
			showProgressDialog(getString(R.string.singup_in_progress));
			final int iterationDuration = 2000;
			final int activationTimeout = 20000;
			if (timer != null)
			{
				timer.cancel();
			}

			timer = new CountDownTimer(activationTimeout, iterationDuration)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					if (awaitingPin)
					{
						sendIntentMessageToDialer("requesttype", "pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					}
					else
					{
						timer.cancel();

						if (!flag)
						{
							Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
							showResendButtonBar();
							hideProgressDialog();
							flag = false;
						}
					}
				}

				@Override
				public void onFinish()
				{
					if (!flag)
					{
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
						showResendButtonBar();
						hideProgressDialog();
						flag = false;

					}
				}
			}.start();

			sendIntentMessageToDialer("requesttype", "pinverification");
		}
	}

	/**
	 * Saves number without non-digits (e.g. "+1 (555) 12" becomes "155512") as username and phone,
	 * then re-broadcasts a sign-up request every 3 s for up to 30 s until smsAckReceived is set.
	 * When the timer ends it shows the resend button and hides the progress dialog, whatever the
	 * outcome.
	 */
	private class OnSignupRunnable implements Runnable {
		@Override
		public void run() {
			Log.d("Signup", "Sending signup request to server.. with number: " + number);
			pref.edit().putString("username", number.replaceAll("\\D", "")).putString("phone", number.replaceAll("\\D", "")).commit();
			showProgressDialog("Sending Signup request");
			final int iterationDuration = 3000;
			final int activationTimeout = 30000;
			if (timer != null) {
				timer.cancel();
			}
			timer = new CountDownTimer(activationTimeout, iterationDuration) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (!smsAckReceived)
					{
						sendIntentMessageToDialer("requesttype", "signup");
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}
				}

				@Override
				public void onFinish()
				{
					showResendButtonBar();
					hideProgressDialog();
				}
			}.start();
		}
	}
}
