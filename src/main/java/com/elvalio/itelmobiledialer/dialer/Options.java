/*
 * Settings screen for account, call-through and start-up options. onCreate reads a serialized
 * StunInfo from the app's private file STUN_INFO.txt and uses its flags to hide whole sections. It
 * then fills the form from the "MobileDialer" SharedPreferences, and onResume refills the text
 * fields from them again, so unsaved typing is dropped whenever the screen comes back. Radio
 * buttons save their choice the moment they are tapped. The text fields and spinners are saved
 * only by onOk, which checks them, commits them, raises opCodeChanged and broadcasts a
 * registration request before leaving the screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.dialer.R;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class Options extends Activity
{
	/**
	 * Set to true by onOk only when the saved operator code actually changes, and never reset in
	 * this class.
	 */
	public static boolean opCodeChanged = false;

	private EditText userNameTextView, passwordTextView, phoneTextView, opCodeTextView,
	pinTextView, passTextView;
	private SharedPreferences preferences;
	private Spinner accessNumber;
	private Spinner language;
	private LinearLayout voipOptions;
	private LinearLayout callThroughOptions;
	private LinearLayout callThroughOptionalOptions;
	private LinearLayout changePasswordOptions;
	private TextView changePassView;
	/**
	 * Comes from loadLastStunInfo and is never null once onCreate has run, because that method
	 * falls back to a default instance.
	 */
	private StunInfo stunInfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		preferences = this.getApplicationContext().getSharedPreferences("MobileDialer", 0);

		// Must run before the visibility checks below, since each of them reads a stunInfo flag.
		loadLastStunInfo();

		voipOptions = (LinearLayout) findViewById(R.id.voip_options);
		callThroughOptions = (LinearLayout) findViewById(R.id.callthrough_options);
		callThroughOptionalOptions = (LinearLayout) findViewById(
		R.id.callthrough_optional_options);
		userNameTextView = (EditText) findViewById(R.id.username);
		passwordTextView = (EditText) findViewById(R.id.password);
		phoneTextView = (EditText) findViewById(R.id.phone);
		opCodeTextView = (EditText) findViewById(R.id.operator_code);
		accessNumber = (Spinner) findViewById(R.id.access_number);
		language = (Spinner) findViewById(R.id.language);
		pinTextView = (EditText) findViewById(R.id.pin);
		passTextView = (EditText) findViewById(R.id.callThrough_pass);

		userNameTextView.setText(preferences.getString("username", ""));
		passwordTextView.setText(preferences.getString("password", ""));
		phoneTextView.setText(preferences.getString("phone", ""));
		opCodeTextView.setText(preferences.getString("op_code", ""));

		changePasswordOptions = (LinearLayout) findViewById(R.id.password_options);
		changePassView = (TextView) findViewById(R.id.change_pass_text);
		changePassView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Options.this, PasswordChangeDialogue.class));
			}
		});

		if (SIPProvider.dT == SIPProvider.DialerType.EXPRESS_PLATINUM || SIPProvider.dT ==
		SIPProvider.DialerType.PLUS_PLATINUM)
		{
			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}

		// Auto provision off hides the change-password row, which opens PasswordChangeDialogue.
		if (!stunInfo.AUTO_PROVISION)
			changePasswordOptions.setVisibility(View.GONE);

		// loadLastStunInfo always forces VOIP to true, so this branch is never taken as the code
		// stands.
		if (!stunInfo.VOIP)
		{
			callThroughOptionalOptions.setVisibility(View.GONE);
			voipOptions.setVisibility(View.GONE);
		}

		if (!stunInfo.CALLTHROUGH)
		{
			callThroughOptions.setVisibility(View.GONE);
			callThroughOptionalOptions.setVisibility(View.GONE);
		} else
		{
			// Becomes true if any of the four optional rows (access number, language, PIN, pass)
			// stays visible, and decides whether the separator above them is hidden.
			boolean hasCallthroughOptions = false;

			// A spinner is offered only when there is more than one country; with one or none, the
			// whole access-number row is hidden.
			if (stunInfo.country.size() > 1)
			{
				hasCallthroughOptions = true;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stunInfo.country);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				accessNumber.setAdapter(adapter);
				// The saved access number is matched against accessNumbers to pick the spinner
				// row, and the default access number is used when nothing is saved. This assumes
				// country and accessNumbers line up index by index.
				accessNumber.setSelection(getIndex(stunInfo.accessNumbers, preferences.getString(
				"access", stunInfo.defaultAccessNumber.toString())));
			} else
			{
				findViewById(R.id.accessnobar).setVisibility(View.GONE);
			}

			if (stunInfo.language.size() > 1)
			{
				hasCallthroughOptions = true;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stunInfo.language);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				language.setAdapter(adapter);
				language.setSelection(getIndex(stunInfo.languageId, preferences.getString("language",
				stunInfo.defaultLanguage.toString())));
			} else
			{
				findViewById(R.id.languagebar).setVisibility(View.GONE);
			}

			// Any non-zero type shows the PIN row, and only type 2 shows the pass row as well, so
			// type 1 gives a PIN alone.
			if (stunInfo.DID_AUTHENTICATION_TYPE != 0)
			{
				hasCallthroughOptions = true;
				pinTextView.setText(preferences.getString("PIN", ""));
			} else
			{
				findViewById(R.id.pinbar).setVisibility(View.GONE);
			}

			if (stunInfo.DID_AUTHENTICATION_TYPE == 2)
			{
				hasCallthroughOptions = true;
				passTextView.setText(preferences.getString("pass", ""));
			} else
			{
				findViewById(R.id.passbar).setVisibility(View.GONE);
			}

			if (!hasCallthroughOptions)
			{
				findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
			}

			((RadioGroup) findViewById(R.id.always_ask)).check(preferences.getInt("alwaysask",
			R.id.always_ask_yes));
			((RadioGroup) findViewById(R.id.wifi_on)).check(preferences.getInt("wifion",
			R.id.wifi_on_voip));
			((RadioGroup) findViewById(R.id.g_on)).check(preferences.getInt("gon", R.id.g_on_voip));

			// When "always ask" is chosen, the per-network choices (Wi-Fi and the other network)
			// are hidden, because they only matter when the app decides without asking.
			if (preferences.getInt("alwaysask", R.id.always_ask_yes) == R.id.always_ask_yes)
			{
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
			} else
			{
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
			}
		}

		((RadioGroup) findViewById(R.id.integrate_native)).check(preferences.getInt(
		"integratewithdialer", R.id.integrate_native_no));

		((RadioGroup) findViewById(R.id.autostart)).check(preferences.getInt("autostart",
		R.id.auto_start_no));
	}

	@Override
	protected void onResume()
	{
		// Focus goes to the username field each time the screen resumes.
		userNameTextView.requestFocus();

		super.onResume();
		ApplicationState.activityResumed();

		// Fields are reloaded from preferences on every resume, which throws away edits that onOk
		// did not commit.
		resetAllSettings();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		hideKeypad();
		ApplicationState.activityPaused();
	} 

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void resetAllSettings()
	{
		userNameTextView.setText(preferences.getString("username", ""));
		passwordTextView.setText(preferences.getString("password", ""));
		phoneTextView.setText(preferences.getString("phone", ""));
		opCodeTextView.setText(preferences.getString("op_code", ""));
		pinTextView.setText(preferences.getString("PIN", ""));
		passTextView.setText(preferences.getString("pass", ""));

		// Only the language spinner is re-selected here; the access-number spinner keeps whatever
		// it showed before.
		language.setSelection(getIndex(stunInfo.languageId, preferences.getString("language",
		stunInfo.defaultLanguage.toString())));
	}

	/**
	 * Any failure, including a missing file or a class mismatch, is only printed. stunInfo then
	 * stays null and is replaced by a default StunInfo, so callers can always read its fields.
	 */
	private void loadLastStunInfo()
	{
		stunInfo = null;
		FileInputStream fin = null;
		try
		{
			fin = openFileInput("STUN_INFO.txt");
			ObjectInputStream ois = new ObjectInputStream(fin);
			stunInfo = (StunInfo) ois.readObject();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		if (stunInfo == null)
		{
			stunInfo = new StunInfo();
		}
		
		// Forced on after loading, whatever the file held, so the VoIP section is always shown.
		stunInfo.VOIP = true;
	}

	public void onOk(View v)
	{
		String username, password, phone, accessNoStr = "", operator_code;
		String languageStr = "";

		username = userNameTextView.getText().toString();
		password = passwordTextView.getText().toString();
		operator_code = opCodeTextView.getText().toString();

		phone = phoneTextView.getText().toString();

		if (stunInfo.CALLTHROUGH)
		{
			// With no entries the result is "", with one entry it is that entry, and otherwise the
			// spinner's position chooses. For example, list ["A","B"] with row 1 selected gives
			// "B".
			accessNoStr = stunInfo.accessNumbers.size() == 0 ? "" : (stunInfo.accessNumbers
			.size() == 1 ? stunInfo.accessNumbers.get(0) : stunInfo.accessNumbers.get(accessNumber
			.getSelectedItemPosition()));

			languageStr = stunInfo.languageId.size() == 0 ? "" : (stunInfo.languageId.size() == 1 ?
			stunInfo.languageId.get(0) : stunInfo.languageId.get(language.getSelectedItemPosition()));
		}

		String pin = pinTextView.getText().toString();
		String pass = passTextView.getText().toString();

		// Checks go in this order: username and password, then operator code, then the PIN and
		// pass rules for call-through. The first failure shows a toast and nothing is saved.
		if (username.length() != 0 && password.length() != 0)
		{
			if (operator_code.length() == 0)
			{
				Toast.makeText(Options.this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT)
				.show();
			} else
			{
				if (stunInfo.CALLTHROUGH)
				{
					boolean alertShown = false;

					if (stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0)
					{
						alertShown = true;
						Toast.makeText(this, R.string.blank_pin_alert, Toast.LENGTH_SHORT).show();
					} else if (stunInfo.DID_AUTHENTICATION_TYPE == 2 && (pin.length() == 0 || pass
					.length() == 0))
					{
						alertShown = true;
						Toast.makeText(this, R.string.blank_pin_pass_alert, Toast.LENGTH_SHORT)
						.show();
					}

					if (alertShown)
					{
						return;
					}
				}

				String phoneToSave;
				// An empty phone field saves the username as the phone number.
				if (phone.length() == 0)
				{
					phoneToSave = username;
				} else
				{
					phoneToSave = phone;
				}

				// commit() writes synchronously, so these values are stored before the
				// registration broadcast below is sent.
				preferences.edit().putString("username", username).putString("password", password)
				.putString("phone", phoneToSave).commit();

				if (stunInfo.CALLTHROUGH)
				{
					preferences.edit().putString("access", accessNoStr).putString("PIN", pin)
					.putString("pass", pass).putString("language", languageStr).commit();
				}
				
				// opCodeChanged is raised only on a real change. For example, a saved "12" and a
				// typed "12" leave it false.
				if(!preferences.getString("op_code", "").equals(operator_code)){
					preferences.edit().putString("op_code", operator_code).commit();
					opCodeChanged = true;
				}
				
				restartSipProvider();

				setResult(RESULT_OK);

				// && binds tighter than ||, so this reads IM || (FIRST_RUN && !AUTO_PROVISION).
				// When true the activity finishes with RESULT_OK; otherwise the parent tab
				// switches to the dial pad.
				if (stunInfo.IM || ITelMobileDialerGUI.FIRST_RUN && !stunInfo.AUTO_PROVISION)
				{
					this.finish();
				} else
				{
					switchToDialPad();
				}

				// The first-run flag is cleared and saved after any successful save, whichever way
				// the screen was left.
				ITelMobileDialerGUI.FIRST_RUN = false;
				preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.FIRST_RUN)
				.commit();
			}
		} else
		{
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
		}
	}

	public void onCancel(View v)
	{
		// Uses the same exit rule as onOk, but reports RESULT_CANCELED and saves nothing.
		if (stunInfo.IM || ITelMobileDialerGUI.FIRST_RUN && !stunInfo.AUTO_PROVISION)
		{
			setResult(RESULT_CANCELED);
			this.finish();
		} else
		{
			switchToDialPad();
		}
	}

	/**
	 * Each choice is stored as the chosen button's resource id, and onCreate passes that id
	 * straight back to RadioGroup.check. Only the newly checked button writes its value.
	 */
	public void onRadioButtonClicked(View v)
	{
		boolean checked = ((RadioButton) v).isChecked();

		switch (v.getId())
		{
		case R.id.integrate_native_yes:
			if (checked)
				preferences.edit().putInt("integratewithdialer", R.id.integrate_native_yes)
				.commit();
			break;
		case R.id.integrate_native_no:
			if (checked)
				preferences.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
			break;
		case R.id.always_ask_yes:
			if (checked)
			{
				preferences.edit().putInt("alwaysask", R.id.always_ask_yes).commit();

				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
			}
			break;
		case R.id.always_ask_no:
			if (checked)
			{
				preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();

				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.wifi_on_voip:
			if (checked)
				preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
			break;
		case R.id.wifi_on_call_through:
			if (checked)
				preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
			break;
		case R.id.g_on_voip:
			if (checked)
				preferences.edit().putInt("gon", R.id.g_on_voip).commit();
			break;
		case R.id.g_on_call_through:
			if (checked)
				preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
			break;
		case R.id.auto_start_yes:
			if (checked)
				preferences.edit().putInt("autostart", R.id.auto_start_yes).commit();
			break;
		case R.id.auto_start_no:
			if (checked)
				preferences.edit().putInt("autostart", R.id.auto_start_no).commit();
			break;
		}
	}

	/**
	 * Returns the first position whose entry equals value, or 0 when there is none. For example,
	 * ["en","fr"] with "fr" gives 1, and with "de" gives 0, so the first entry gets selected.
	 */
	private int getIndex(ArrayList<String> array, String value)
	{
		for (int i = 0; i < array.size(); i++)
		{
			if (array.get(i).equals(value))
			{
				return i;
			}
		}

		return 0;
	}

	/**
	 * Sends a local-only broadcast with the extra "start_registration" set to an empty string,
	 * which asks whoever listens for that action to register again.
	 */
	private synchronized void restartSipProvider()
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

		intent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * This method has to be overridden to handle Back button press for the tab
	 * activities
	 */
	@Override
	public void onBackPressed()
	{
		// Unlike onOk and onCancel, this ignores AUTO_PROVISION, so on first run Back always
		// leaves through the normal back handling.
		if (stunInfo.IM || ITelMobileDialerGUI.FIRST_RUN)
		{
			super.onBackPressed();
		} else
		{
			switchToDialPad();
		}
	}

	/**
	 * getParent is non-null when this activity is hosted inside a RootActivity container, which is
	 * then asked to show its dial pad. Used on its own, the activity just finishes.
	 */
	public void switchToDialPad()
	{
		RootActivity parentActivity = (RootActivity) this.getParent();

		if (parentActivity != null)
		{
			parentActivity.switchToDialPad();
		} else
		{
			super.finish();
		}
	}
	
	/**
	 * Uses the username field's window token, so this works whichever field currently has focus.
	 */
	private void hideKeypad()
	{
		((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(userNameTextView.getWindowToken(), 0);
	}
}
