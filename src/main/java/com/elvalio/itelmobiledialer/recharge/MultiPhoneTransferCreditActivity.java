/*
 * Transfers credit from the signed-in account to another number in two server steps. The user
 * types a number or picks one from SubscriberSelectionActivity, enters an amount, and the Yes
 * button validates the input and asks for confirmation. Confirming sends a check request; when
 * onResponse receives a TransferCheck with error code "0" it sends the real transfer, and a
 * SendTransfer reply builds a log entry and shows the outcome. The balance header is refreshed by
 * a short balance request on every resume, which reports back through onBalanceResponse. Both
 * transfer requests read the number and amount that validated() stored, together with the login
 * values from preferences.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.dialer.SubscriberSelectionActivity;
import com.elvalio.itelmobiledialer.responsemodels.SendTransfer;
import com.elvalio.itelmobiledialer.responsemodels.TransferCheck;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.Date;
import java.util.HashMap;

public class MultiPhoneTransferCreditActivity extends Activity implements View.OnClickListener, OnApiResponseListener, OnBalanceResponseListener {
    private TextView title;
    CustomProgressDialog progressDialog;
    SharedPreferences preferences;

    private ImageView balanceStatus;
    private TextView balanceTv;
    private Button addBalanceBtn;
    private EditText amount;
    private Button btnNo;
    private Button btnYes;
    private EditText userNumber;
    /**
     * Trimmed snapshots taken by validated(); the confirmation text and both requests read these,
     * not the live EditText contents.
     */
    private String usersNumber;
    String username;
    String password;
    private String amountVal;
    private ImageView selectContact;

    /**
     * Request code for the subscriber picker, matched again in onActivityResult.
     */
    public static final int SUBSCRIBER_SELECTION_REQ_CODE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_credit_activity);
        progressDialog = new CustomProgressDialog(this);
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        username = preferences.getString("username", "");
        // Same preference file and keys as the other recharge screens; empty strings when they are
        // absent.
        password = preferences.getString("TEMP_PIN", "");
        initView();

        if (getIntent().hasExtra("number")) {
            String number = getIntent().getStringExtra("number");
            // Every non-digit is removed, e.g. "+1 (555) 010-2000" becomes "15550102000", and the
            // cursor is placed at the end.
            userNumber.setText(number.replaceAll("\\D", ""));
            userNumber.setSelection(userNumber.length());
        }

    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.transfer_credit_title));
        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);
        userNumber = (EditText) findViewById(R.id.et_user_number);
        amount = (EditText) findViewById(R.id.et_amount);
        selectContact = (ImageView) findViewById(R.id.select_contact);
    }

    @Override
    public void onClick(View v) {
        // Back and No both leave the screen, Yes starts validation, and the contact icon opens the
        // subscriber picker.
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.buttonNo:
                onBackPressed();
                break;
            case R.id.buttonYes:
                startTransferCredit();
                break;
            case R.id.select_contact:
                openSelectContactActivity();
                break;
        }
    }

    private void openSelectContactActivity() {
        Intent intent = new Intent(this, SubscriberSelectionActivity.class);
        startActivityForResult(intent, SUBSCRIBER_SELECTION_REQ_CODE);
    }

    /**
     * Builds the confirmation dialog: Yes dismisses it and starts the check request, No only
     * dismisses, and nothing is shown while the activity is finishing.
     */
    private void showConfirmationDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setCanceledOnTouchOutside(true);


        // amountVal and usersNumber fill the resource's format arguments in that order.
        String text = String.format(getString(R.string.transfer_credit_confirmation), amountVal, usersNumber);


        TextView messageText = ((TextView) dialog.findViewById(R.id.alert_text));
        messageText.setText(text);

        TextView title = ((TextView) dialog.findViewById(R.id.alert_title));
        dialog.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callTransferCreditCheckApi();
            }
        });

        dialog.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Only non-empty input reaches the confirmation dialog; otherwise a generic "enter all info"
     * dialog is shown.
     */
    private void startTransferCredit() {
        if (validated()) {
            showConfirmationDialog(this);
        } else {
            Util.showCommonDialogWithDoneButton(this, "", getString(R.string.enter_all_info_required));
        }
    }

    private void callTransferCreditCheckApi() {
        // First step: the server checks the transfer, and its reply arrives in onResponse as a
        // TransferCheck.
        HashMap<String, String> params = XMLPostDataCreator.createParamForTransferCreditCheck(username, password, usersNumber, amountVal);
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Stores the trimmed input in fields as a side effect; input of only spaces trims to "" and
     * fails.
     */
    private boolean validated() {
        usersNumber = userNumber.getText().toString().trim();
        amountVal = amount.getText().toString().trim();
        return usersNumber.length() > 0 && amountVal.length() > 0;
    }

    private void setValueInBalanceView() {
        BalanceSingleton bs = BalanceSingleton.getInstance();

        // When no balance is cached yet, a request is sent instead of drawing; onBalanceResponse
        // then calls this method again to fill the header.
        if (TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {
            callShortBalanceReq();
        } else {
            balanceTv.setText("$" + bs.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(bs.getColor()));
        }

        // On this screen, tapping the status icon goes back instead of opening a recharge flow.
        balanceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void callShortBalanceReq() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForShortBalance(username, password);
        // The result is written to BalanceSingleton and announced through onBalanceResponse.
        new ShortBalanceApiCallTask(params, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBalanceResponse() {
        setValueInBalanceView();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Runs on every resume, including a return from the subscriber picker, so the header
        // reflects the latest balance.
        callShortBalanceReq();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply from the picker that carries "selected_number" changes the field;
        // an empty selection clears it.
        if (requestCode == SUBSCRIBER_SELECTION_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("selected_number")) {
                    String selectedSubscriberNumber = data.getStringExtra("selected_number");
                    if (!TextUtils.isEmpty(selectedSubscriberNumber)) {
                        userNumber.setText(selectedSubscriberNumber);
                        userNumber.setSelection(userNumber.length());
                    } else {
                        userNumber.setText("");
                    }
                }
            }
        }
    }


    @Override
    public void onResponse(Object result) {
        // The check reply decides whether the transfer is sent: a null or non-"0" error code stops
        // here and shows the server's message with a try-again button.
        if (result instanceof TransferCheck) {
            TransferCheck transferCheck = (TransferCheck) result;
            if (transferCheck.getErrorCode() != null && transferCheck.getErrorCode().equals("0")) {
                callTransferCreditApi();
            } else {
                Util.showCommonDialogWithCustomizeTextButton(this, getString(R.string.transfer_failed), transferCheck.getMessage(), getString(R.string.try_again));
            }

        } else if (result instanceof SendTransfer) {
            SendTransfer sendTransfer = (SendTransfer) result;
            // The log uses the amount and recipient reported by the server, not the local input.
            createRechargeLog(sendTransfer.getAmount(), sendTransfer.getTo(), sendTransfer.getErrorCode());
            showSuccessfulTransferDialog(sendTransfer, this);
        }
    }

    /**
     * Error code "0" shows the success text, and Done finishes the activity; any other code shows
     * the refused text, and Try again only dismisses so the input is kept.
     */
    private void showSuccessfulTransferDialog(SendTransfer sendTransfer, Activity activity) {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_transfer_success);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setCanceledOnTouchOutside(true);

        TextView tax = ((TextView) dialog.findViewById(R.id.tax));
        TextView total = ((TextView) dialog.findViewById(R.id.total));
        TextView message = ((TextView) dialog.findViewById(R.id.message));
        TextView amount = ((TextView) dialog.findViewById(R.id.amount));

        Button doneButton = (Button) dialog.findViewById(R.id.buttonDone);

        if (sendTransfer.getErrorCode().equals("0")) {
            message.setText(R.string.transfer_success);
            doneButton.setText(R.string.done);
            doneButton.setBackgroundResource(R.drawable.common_button_back);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            message.setText(R.string.transfer_refused);
            doneButton.setText(R.string.try_again);
            doneButton.setBackgroundResource(R.drawable.common_button_back_try_again);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Amount and total show the same value because tax is fixed at "$0.00".
        amount.setText("$" + sendTransfer.getAmount());
        total.setText("$" + sendTransfer.getAmount());
        tax.setText("$0.00");

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void callTransferCreditApi() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForTransferCredit(username, password, usersNumber, amountVal);
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills a CallLogEntry as view type 3 with the product name "Transfer credit", empty
     * transaction ID, details and validity, and status "1" for error code "0" or "0" otherwise.
     */
    private void createRechargeLog(String amount, String number, String errorCode) {

        CallLogEntry callLogEntry = new CallLogEntry();
        callLogEntry.transactionId = "";
        // Milliseconds since the epoch at the moment the reply is handled.
        callLogEntry.time = new Date().getTime();
        callLogEntry.number = number;
        callLogEntry.viewType = 3;
        callLogEntry.topUpProdName = "Transfer credit";
        callLogEntry.topUpAmount = amount;
        callLogEntry.topUpDetails = "";
        callLogEntry.topUpValidity = "";
        if (errorCode.equals("0")) {
            callLogEntry.topUpStatus = "1";
        } else {
            callLogEntry.topUpStatus = "0";
        }
    }

}
