/*
 * Runs as a dialog-styled activity whose text, buttons and returned result are chosen by the
 * "Action" string extra. onCreate can load a serialized list whose first item is a contact name
 * and whose other items are phone numbers, and shows the numbers as checkbox rows. It then labels
 * and wires the negative and positive buttons for the action and fills the title and message
 * through setMessagesByAction. The buttons and the back key finish with a result whose "Return
 * Action" extra names the outcome, with "Operator Code" or "NumberPicked" added for some actions.
 * The positive button keeps the dialog open while the operator code is empty or no number is
 * checked. The adapter and the positive button share checkedStatus, which holds one flag per row,
 * and the adapter's listener keeps at most one flag true when a box is checked.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends Activity
{

	private Bundle phoneListBundle;
	private List<String> phoneList = null;
	private CustomArrayAdapter mCustomArrayAdapter;
	private ListView phoneListView;
	private String contactName = "";

	/**
	 * The holder is stored on each row view with setTag so recycled rows skip the view lookups.
	 * phoneDigits keeps the row's text with every non-digit removed.
	 */
	static class ViewHolderForPhones
	{
		TextView phoneNumberText;
		String phoneDigits;
		CheckBox selectCheckBox;
	}
	/**
	 * The positive button sets this to the first checked number's row text, and the checkbox
	 * listener compares it with a row's phoneDigits.
	 */
	private String checkedNumber = "";
	
	private TextView dialogueTitle, dialogueMessage;
	private TextView negativeButton, positiveButton;
	private EditText operatorCode;
	private Bundle data;
	private final int CONTACT_NAME = 0;
	/**
	 * The positive click finishes only while this is true. It is cleared when the operator code is
	 * empty or no number is checked, so the dialog stays open.
	 */
	private boolean finishDialogue = true;
	/**
	 * The same intent is reused on every positive click, so extras put on an earlier click stay on
	 * it.
	 */
	private Intent intentToSend = new Intent();

	/**
	 * One flag per number row, indexed like phoneList after the contact name is removed.
	 */
	private ArrayList<Boolean> checkedStatus = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle arg0)
	{
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rounded_corner_dialog_layout);
		// A transparent window background lets the rounded-corner layout show its own shape.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialogueTitle = (TextView) findViewById(R.id.dialog_message_textview);
		dialogueMessage = (TextView) findViewById(R.id.dialog_confirm_textview);
		operatorCode = (EditText) findViewById(R.id.operator_code);
		phoneListView = (ListView) findViewById(R.id.phoneno);
		
		data = getIntent().getExtras();
		if (getIntent().hasExtra("ListOfNumbers"))
		{
			phoneListBundle = getIntent().getBundleExtra("ListOfNumbers");
			phoneList = new LinkedList<String>();
			// For example, ["Ann", "555-1234", "555-9876"] gives the contact name "Ann" and a
			// two-number list. CONTACT_NAME is an int, so remove(int) drops by position, not by
			// value.
			phoneList = (List<String>) phoneListBundle.getSerializable("PhoneList");
			// The first entry holds the contact name, the rest are numbers
			contactName = phoneList.get(CONTACT_NAME);
			phoneList.remove(CONTACT_NAME);

			// The adapter constructor adds one false flag per number, so the name must be removed
			// first to keep checkedStatus the same size as phoneList.
			mCustomArrayAdapter = new CustomArrayAdapter(this, R.layout.multiple_number_row, phoneList);
			phoneListView.setVisibility(View.VISIBLE);
			phoneListView.setAdapter(mCustomArrayAdapter);

		}

		negativeButton = (TextView) findViewById(R.id.dialog_negetive_textview);

		// Only these actions change the negative label or hide the button; for other actions the
		// label comes from the layout.
		if (data.get("Action").equals("ConnectToNetworkAlert"))
		{
			negativeButton.setText(R.string.network_dialog_work_offlie);
		} else if (data.get("Action").equals("OperatorCodeAlert"))
		{
			negativeButton.setVisibility(View.GONE);
		} else if (data.get("Action").equals("PickFromMultipleContactsForText") || data.get("Action").equals("PickFromMultipleContactsForInvite") || data.get("Action").equals("PickFromMultipleContactsForCall")
				|| data.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
		{
			negativeButton.setText(R.string.cancel);
		} else if (data.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
		{
			negativeButton.setVisibility(View.GONE);
		}
		negativeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the network and sign-up actions set a result here. For the others the
				// activity finishes without setResult, so the caller receives the platform's
				// default RESULT_CANCELED.
				if (data.get("Action").equals("ConnectToNetworkAlert"))
				{
					Intent intentTemp = new Intent();
					intentTemp.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
					setResult(RESULT_OK, intentTemp);
				} else if (data.get("Action").equals("SignUpPinAlert") || data.get("Action").equals("SignUpConfirmAlert"))
				{
					Intent intentTemp = new Intent();
					intentTemp.putExtra("Return Action", "ResetNumberView");
					setResult(RESULT_OK, intentTemp);
				}
				finish();
			}
		});

		positiveButton = (TextView) findViewById(R.id.dialog_positive_textview);
		if (data.get("Action").equals("ConnectToNetworkAlert"))
		{
			positiveButton.setText(R.string.network_dialog_connect);
		} else if (data.get("Action").equals("OperatorCodeAlert") || data.get("Action").equals("PickFromMultipleContactsForText") || data.get("Action").equals("PickFromMultipleContactsForInvite")
				|| data.get("Action").equals("PickFromMultipleContactsForCall") || data.get("Action").equals("PickFromMultipleContactsForAjuraNumber")
				|| data.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
		{
			positiveButton.setText(R.string.ok_button);
		}
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (data.get("Action").equals("Exit"))
				{
					intentToSend.putExtra("Return Action", "Exit");
				} else if (data.get("Action").equals("CredentialAlert"))
				{
					intentToSend.putExtra("Return Action", "CredentialAlert");
				} else if (data.get("Action").equals("ConnectToNetworkAlert"))
				{
					intentToSend.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
				} else if (data.get("Action").equals("OperatorCodeAlert"))
				{
					// Empty input clears finishDialogue so the user must type a code. A later
					// non-empty entry sets it back to true so the dialog can close.
					if (operatorCode.getText().toString().length() > 0)
					{
						intentToSend.putExtra("Return Action", "OperatorCodeAlert");
						intentToSend.putExtra("Operator Code", operatorCode.getText().toString());
						if (!finishDialogue)
							finishDialogue = true;
					} else
					{
						finishDialogue = false;
					}
				} else if (data.get("Action").equals("SignUpPinAlert"))
				{
					intentToSend.putExtra("Return Action", "SignUpPinAlert");
				} else if (data.get("Action").equals("SignUpConfirmAlert"))
				{
					intentToSend.putExtra("Return Action", "SignUpConfirmAlert");
				} else if (data.get("Action").equals("ConfirmBuyAjuraNumberDID"))
				{
					intentToSend.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
				} 
				else if (data.get("Action").equals("PickFromMultipleContactsForText") || data.get("Action").equals("PickFromMultipleContactsForInvite") || data.get("Action").equals("PickFromMultipleContactsForCall")
						|| data.get("Action").equals("PickFromMultipleContactsForAjuraNumber") || data.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
				{
					// The scan stops at the first true flag, and checkedNumber takes that row's
					// text as shown, not just its digits.
					for (int i = 0; i < checkedStatus.size(); i++)
					{
						if (checkedStatus.get(i) == true)
						{
							checkedNumber = phoneList.get(i);
							break;
						}
					}

					// An empty checkedNumber means nothing was picked, so the dialog stays open.
					// Otherwise the "Return Action" repeats the incoming pick action and the
					// number is attached.
					if (checkedNumber.length() == 0)
					{
						finishDialogue = false;
					} else
					{
						finishDialogue = true;
						if (data.get("Action").equals("PickFromMultipleContactsForText"))
							intentToSend.putExtra("Return Action", "PickFromMultipleContactsForText");
						else if (data.get("Action").equals("PickFromMultipleContactsForInvite"))
							intentToSend.putExtra("Return Action", "PickFromMultipleContactsForInvite");
						else if (data.get("Action").equals("PickFromMultipleContactsForCall"))
							intentToSend.putExtra("Return Action", "PickFromMultipleContactsForCall");
						else if (data.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
							intentToSend.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
						else if (data.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
							intentToSend.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
						intentToSend.putExtra("NumberPicked", checkedNumber);
					}
				}

				// Actions with no branch above, such as an unknown one, still reach here with
				// finishDialogue true, so they return RESULT_OK with whatever extras intentToSend
				// holds.
				if (finishDialogue)
				{
					setResult(RESULT_OK, intentToSend);
					finish();
				}
			}
		});
		// The operator code field is made visible only for its own alert.
		if (data.get("Action").equals("OperatorCodeAlert"))
		{
			operatorCode.setVisibility(View.VISIBLE);
		}

		if (data != null)
		{
			setMessagesByAction(data);
		}

		super.onCreate(arg0);
	}

	/****************************************************************************
	 * Set Messages by Action
	 ***************************************************************************/
	private void setMessagesByAction(Bundle b)
	{
		// Actions not listed here leave the title and message views in their layout state. Each
		// branch makes its views visible before setting text on them.
		if (b.get("Action").equals("Exit"))
		{
			dialogueTitle.setVisibility(View.VISIBLE);
			dialogueTitle.setText(R.string.exit_title);
			dialogueMessage.setVisibility(View.VISIBLE);
			dialogueMessage.setText(R.string.exit_confirmation);
		} else if (b.get("Action").equals("ConnectToNetworkAlert"))
		{
			dialogueTitle.setVisibility(View.VISIBLE);
			dialogueTitle.setText(R.string.network_dialog_title);
			dialogueMessage.setVisibility(View.VISIBLE);
			dialogueMessage.setText(R.string.network_dialog_content);
		} else if (b.get("Action").equals("CredentialAlert"))
		{
			dialogueTitle.setVisibility(View.VISIBLE);
			dialogueTitle.setText(R.string.empty_credential_title);
			dialogueMessage.setVisibility(View.VISIBLE);
			dialogueMessage.setText(R.string.empty_credential_alert);
		} else if (b.get("Action").equals("OperatorCodeAlert"))
		{
			dialogueMessage.setVisibility(View.VISIBLE);
			dialogueMessage.setText(R.string.operator_code);
		} else if (b.get("Action").equals("SignUpPinAlert"))
		{
			dialogueTitle.setVisibility(View.VISIBLE);
			dialogueTitle.setText(R.string.continue_button);

			dialogueMessage.setVisibility(View.VISIBLE);

			// The number comes before the app name here but after it in the sign-up confirm
			// branch. Each order must line up with the placeholders of its own format string.
			String message = String.format(getString(R.string.signup_message_send_pass_by_ivr), b.get("Number"), getString(com.karumi.dexter.R.string.app_name));
			dialogueMessage.setText(message);
		} else if (b.get("Action").equals("SignUpConfirmAlert"))
		{
			dialogueTitle.setVisibility(View.VISIBLE);
			dialogueTitle.setText(R.string.continue_button);

			dialogueMessage.setVisibility(View.VISIBLE);

			String message = String.format(getString(R.string.signup_message_send_pass_by_sms), getString(com.karumi.dexter.R.string.app_name), b.get("Number"));
			dialogueMessage.setText(message);
		}else if (b.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
		{
			dialogueTitle.setVisibility(View.VISIBLE);
			dialogueTitle.setText(getString(R.string.multiple_line_number_dialogue_title));

			dialogueMessage.setVisibility(View.VISIBLE);

			dialogueMessage.setText(R.string.select_a_number_to_subscribe);
		}  
		else  if (b.get("Action").equals("ConfirmBuyAjuraNumberDID"))
		{	
			dialogueTitle.setVisibility(View.VISIBLE);
			// The cost is inserted as passed; if the "AjuraNumberCost" extra is missing, string
			// concatenation inserts the word "null".
			dialogueTitle.setText("This Ajura number will cost "+ b.getString("AjuraNumberCost") +" per month.");

			dialogueMessage.setVisibility(View.VISIBLE);
			dialogueMessage.setText(R.string.do_you_want_to_continue);
		}
		else if (b.get("Action").equals("PickFromMultipleContactsForText") || b.get("Action").equals("PickFromMultipleContactsForInvite") || b.get("Action").equals("PickFromMultipleContactsForCall")
				|| b.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
		{
			// With no list, or a blank first entry, contactName stays empty and the title is left
			// as laid out.
			if (contactName.length() > 0)
			{
				dialogueTitle.setVisibility(View.VISIBLE);
				dialogueTitle.setText(contactName);
			}
			dialogueMessage.setVisibility(View.VISIBLE);
			dialogueMessage.setText(R.string.select_a_number);
		} 

	}

	@Override
	public void onBackPressed()
	{
		// For these two alerts, back returns "Exit" as the result instead of a plain cancel. Other
		// actions use the default back handling, which finishes without setting a result.
		if (data.get("Action").equals("OperatorCodeAlert") || data.get("Action").equals("ConnectToNetworkAlert"))
		{
			intentToSend.putExtra("Return Action", "Exit");
			setResult(RESULT_OK, intentToSend);
			finish();
		} else
		{
			super.onBackPressed();
		}
	}
	/****************************************************************************
	 * Adapter for the list of phone numbers, allowing a single one to be checked
	 ***************************************************************************/
	private class CustomArrayAdapter extends ArrayAdapter<String>
	{

		/**
		 * The constructor fills checkedStatus as it builds, so each adapter adds one false flag
		 * per row to the shared list.
		 */
		public CustomArrayAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			for (int count = 0; count < objects.size(); count++)
			{
				checkedStatus.add(false);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolderForPhones holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder is
			// read back from the view's tag.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.multiple_number_row, parent, false);
				holder = new ViewHolderForPhones();
				holder.phoneNumberText = (TextView) convertView.findViewById(R.id.phone_number);
				holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.item_select);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolderForPhones) convertView.getTag();
			}

			holder.phoneNumberText.setText(this.getItem(position));
			// For example, "+1 (555) 123-4567" becomes "15551234567".
			holder.phoneDigits = this.getItem(position).replaceAll("\\D", "");

			// The listener is attached again on every bind because recycled rows change position,
			// and it captures this binding's final position. It is attached before the saved state
			// is restored below, so that restore may run it.
			holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The holder is found through the checkbox's parent, which relies on the
					// checkbox sitting directly inside the tagged row view.
					View tempClickableView = (View) buttonView.getParent();
					ViewHolderForPhones tempHolder = (ViewHolderForPhones) tempClickableView.getTag();

					// Checking a row sets its flag and clears every other flag, and
					// notifyDataSetChanged redraws the list so the other boxes uncheck. For
					// example, [true, false, false] becomes [false, false, true] when row 2 is
					// checked.
					if (isChecked == true && !(checkedNumber.equals(tempHolder.phoneDigits)))
					{
						checkedStatus.set(position, true);
						for (int i = 0; i < checkedStatus.size(); i++)
						{
							if (i != position)
							{
								checkedStatus.set(i, false);
							}
						}
						notifyDataSetChanged();
					} else
					{
						// Unchecking clears only this row's flag. A row whose digits equal
						// checkedNumber also lands here when it is checked.
						checkedStatus.set(position, false);
					}
				}
			});

			// The box always shows the shared flag, so a recycled view does not keep the state of
			// the row it showed before.
			holder.selectCheckBox.setChecked(checkedStatus.get(position));
			return convertView;
		}
	}
}
