/*
 * Screen for writing a text message to one or more recipients and handing it to the dialer by
 * local broadcast. Recipients are collected in numList, and each one appears as a removable row in
 * the showNumbers layout. They come either from the typed field or from a contact picked through
 * ContactWrapper. That result is parsed in onActivityResult, and when the contact has several
 * numbers they are offered in a chooser dialog. Sending adds any number still typed, copies
 * numList into numbers and broadcasts them with the message text before the screen closes. While
 * open, the activity also listens for balance and registration broadcasts and updates its header
 * through a Handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.dialer.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class NewSMSActivity.
 */
public class NewSMSActivity extends Activity {

    /**
     * Created in onCreate on the main thread, so posted runnables run there; setBalance and
     * setRegistrationButton need it to be assigned first.
     */
    private Handler handler;

    /**
     * Holds the last contact result: entry 0 is used as the contact's title and entries 1 onward
     * as its numbers. It is saved with the instance state so that a recreated chooser dialog can
     * still read it.
     */
    private List<String> phoneList;
    private String name;
    /**
     * Recipients are kept in the same order as their rows in showNumbers; the remove button relies
     * on this to find a row by list index.
     */
    private ArrayList<Number> numList;
    private LinearLayout showNumbers;
    /**
     * Filled from numList just before sending and broadcast as the "to1" extra.
     */
    private String[] numbers;
    private EditText recipientNumber;
    private TextView messageBody;

    public NewSMSActivity() {
        phoneList = new LinkedList<String>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        this.setContentView(R.layout.sms_new_sms_layout);
        this.recipientNumber = (EditText) this
                .findViewById(R.id.recipient_number);
        messageBody = (EditText) this.findViewById(R.id.message_body);

        this.numbers = new String[3];

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // A number passed in by the caller is only placed in the edit field; it becomes a
            // recipient when send or add is pressed.
            if (extras.containsKey("to1")) {
                String number = extras.getString("to1");
                recipientNumber.setText(number);
            }
        }

        // Only phoneList and name are restored here; numList is created empty below, so earlier
        // recipient rows are not rebuilt.
        if (savedInstanceState != null) {
            phoneList = (List<String>) savedInstanceState
                    .getSerializable("phoneList");
            name = savedInstanceState.getString("name");
        }
        numList = new ArrayList<Number>();
        this.showNumbers = (LinearLayout) this.findViewById(R.id.numbers);
        this.showNumbers.removeAllViews();

        // Registered here and unregistered in onDestroy, so balance and registration updates
        // arrive for the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Seeds the header with the current values before any broadcast arrives.
        this.setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ApplicationState.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationState.activityResumed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
        outState.putSerializable("phoneList", (Serializable) phoneList);
    }

    /**
     * On click.
     *
     * @param v the v
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_sms:

                // A number still in the edit field is sent as well but gets no row. For example,
                // one added row plus "555" typed gives a two-entry numbers array.
                String number = recipientNumber.getText().toString();
                if (!number.equals("")) {
                    numList.add(new Number(number));
                }
                numbers = new String[numList.size()];
                for (int i = 0; i < numList.size(); ++i) {
                    numbers[i] = numList.get(i).number;
                }
                if (numList.size() == 0) {
                    Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG)
                            .show();
                } else {
                    this.sendIntentMessageToDialer("sendsms");
                    this.finish();
                }
                break;
            case R.id.add_contact:
                // An empty field opens the contact picker, with the button id as the request code
                // that onActivityResult later passes to showDialog. A typed number is added
                // directly, labelled with the matching contact name, or shown bare when no name is
                // found.
                if (recipientNumber.getText().toString().equals("")) {
                    ContactWrapper.getInstance().startActivityForResult(this, v.getId());
                } else {
                    String num = recipientNumber.getText().toString();
                    String name = ContactEngine
                            .getContactNamefromNumber(this.getApplicationContext(), num);
                    if (name == null)
                        name = "";
                    this.addNewNumber(new Number(name, num));
                }
                break;

        }
    }

    /**
     * Adds the new number.
     *
     * @param number the number
     */
    public void addNewNumber(Number number) {
        // Each call adds one row and one list entry together, which keeps the two in the same
        // order.
        LinearLayout addNumber = (LinearLayout) View.inflate(this,
                R.layout.sms_number_item, null);
        this.numList.add(number);
        TextView numView = (TextView) addNumber.findViewById(R.id.number);
        if (number.name.equals(""))
            numView.setText(number.number);
        else
            numView.setText(number.name);
        this.recipientNumber.setText("");
        if (this.numList.size() > 0)
            this.showNumbers.setVisibility(View.VISIBLE);

        Button removeButton = (Button) addNumber.findViewById(R.id.remove_button);
        // The tag is the Number object itself. Number does not override equals, so indexOf finds
        // this exact instance even when two rows hold the same number.
        removeButton.setTag(numList.get(numList.size() - 1));

        removeButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list index equals the row's position in showNumbers because both were
                // appended together and are removed together here. For example, with rows A, B and
                // C, removing B finds index 1 and drops the second view and list entry, leaving A
                // and C.
                int index = numList.indexOf(v.getTag());
                showNumbers.removeViewAt(index);
                numList.remove(index);
                if (numList.size() == 0) {
                    showNumbers.setVisibility(View.GONE);
                    showNumbers.removeAllViews();
                }
            }
        });
        this.showNumbers.addView(addNumber);
    }

    /**
     * Gets the numberof recipient.
     *
     * @return the numberof recipient
     */
    public int getNumberofRecipient() {
        // Counts the parts separated by semicolons. "1;2;3" gives 3, "1;2;" gives 2 because split
        // drops trailing empty parts, and an empty field still gives 1.
        String num = recipientNumber.getText().toString();
        String[] split = num.split(";");
        return split.length;
    }

    /**
     * Parses the recipient.
     *
     * @return true, if successful
     */
    public boolean parseRecipient() {
        // Accepts at most three recipients: "1;2;3;4" returns false and leaves numbers unchanged.
        // Otherwise numbers holds each part trimmed, so " 12 ; 34" becomes "12" and "34".
        if (recipientNumber.getText() != null
                && !recipientNumber.getText().toString().equals("")) {
            if (this.getNumberofRecipient() > 3)
                return false;
            this.numbers = recipientNumber.getText().toString().split(";");
            for (int i = 0; i < this.numbers.length; ++i)
                this.numbers[i] = this.numbers[i].trim();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves phoneList as it was.
        if (resultCode == Activity.RESULT_OK) {
            phoneList = ContactWrapper.getInstance().getNameAndPhoneList(this,
                    data.getData());
            // Size 1 means the result holds only the title entry and no number. Size 2 means
            // exactly one number, which is added at once, and anything larger opens the chooser.
            int size = phoneList.size();
            if (size < 2) {
                Toast.makeText(this, R.string.no_number_found,
                        Toast.LENGTH_LONG).show();
            } else if (size == 2) {
                String name2 = ContactEngine
                        .getContactNamefromNumber(this.getApplicationContext(), this.phoneList.get(1));
                if (name2 == null)
                    name2 = "";
                // Non-digits are removed before the number is stored, so "+1 (555) 123-4567"
                // becomes "15551234567". The name lookup above uses the unstripped entry.
                this.addNewNumber(new Number(name2, this.phoneList.get(1).replaceAll("\\D", "")));
            } else {
                // Removing the dialog first makes onCreateDialog run again with the new phoneList,
                // instead of reusing a dialog built for an earlier contact.
                this.removeDialog(requestCode);
                this.showDialog(requestCode);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The title is read without removing it, and the chooser's "which" indexes a copy that
        // holds only the numbers, so a recreated dialog sees the same phoneList.
        String name = phoneList.get(0);
        final List<String> choices = new ArrayList<String>(phoneList.subList(1, phoneList.size()));
        AlertDialog a = new AlertDialog.Builder(this)
                .setTitle(name)
                .setIcon(R.drawable.icon)
                .setItems(choices.toArray(new String[choices.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The chosen number is handled as in the single-number case: the
                                // name is looked up from the raw text, and only the digits are
                                // kept for the stored number.
                                String name = ContactEngine.getContactNamefromNumber(NewSMSActivity.this.getApplicationContext(), choices.get(which));
                                if (name == null)
                                    name = "";
                                NewSMSActivity.this.addNewNumber(new Number(name, choices.get(which).replaceAll("\\D", "")));
                            }
                        }).create();
        return a;
    }

    private void sendIntentMessageToDialer(String commandString) {
        // The command travels as an extra key with an empty value, so the receiver can only test
        // whether it is present. Here "to1" carries a String array, unlike the single String read
        // from "to1" in onCreate.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(commandString, "");
        intent.putExtra("to1", numbers);
        intent.putExtra("compose", messageBody.getText().toString());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mMessageReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Balance is checked first, so an intent carrying both keys updates only the balance.
            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    String balance = bundle
                            .getString("com.elvalio.itelmobiledialer.message.update_balance");
                    setBalance(balance);
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    boolean reg = bundle
                            .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                    setRegistrationButton(reg);
                }
            }
        }
    };

    /**
     * Can be called from any thread: the view change is posted to the main-thread handler, and the
     * TextView is looked up again each time the runnable runs.
     */
    public void setBalance(final String s) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) NewSMSActivity.this.findViewById(R.id.info))
                        .setText(s);
            }
        });
    }

    /**
     * The drawable is chosen before posting, so the runnable only captures a final int.
     */
    public void setRegistrationButton(boolean flag) {
        final int i = flag ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) NewSMSActivity.this.findViewById(R.id.registration_status))
                        .setBackgroundResource(i);
            }
        });
    }

    /**
     * The Class Number.
     */
    static class Number {

        /**
         * The contact name and the number.
         */
        public String name = "", number;

        /**
         * Instantiates a new number.
         *
         * @param num the num
         */
        public Number(String num) {
            // name stays "", which addNewNumber treats as no name and so shows the number instead.
            this.number = num;
        }

        /**
         * Instantiates a new number.
         *
         * @param name the name
         * @param num  the num
         */
        public Number(String name, String num) {
            // Callers pass "" rather than null, because addNewNumber calls equals on name.
            this.name = name;
            this.number = num;
        }

    }

}
