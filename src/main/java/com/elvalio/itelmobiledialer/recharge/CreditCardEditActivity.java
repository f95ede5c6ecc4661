/*
 * Lets the user change the expiry date and CVV of a saved card and sends the change to the server.
 * onCreate reads the login values from shared preferences, fills the balance header and pre-fills
 * the month and year fields from the card passed in by the launching intent. A text watcher on the
 * month field cleans up input as it is typed and moves focus to the year field. On submit,
 * handleUpdate checks that CVV, month and year are all non-empty and callUpdateApi posts the
 * request through CallApiTask. onResponse then reads ErrorCode and Message from the raw XML reply
 * and shows a dialog; when ErrorCode is "1", closing that dialog finishes the screen with
 * RESULT_OK.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.responsemodels.Card;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;

public class CreditCardEditActivity extends Activity implements View.OnClickListener, OnApiResponseListener {
    private TextView title;
    private CustomProgressDialog customProgressDialog;
    private SharedPreferences preferences;
    private TextView balanceTv;
    private ImageView balanceStatus;

    private EditText creditCardNumberEditText;
    /**
     * Month digits followed by year digits, built in handleUpdate just before the request is sent.
     */
    private String creditCardExpiredDate;
    private String creditCardCVV;
    private Button addBalanceBtn;
    private EditText credtCardCVVEditText;
    private EditText etExpiryMM;
    private EditText etExpiryYY;
    private Button btnSubmit;
    private String username;
    private String password;
    private Card card;
    /**
     * Lengths of the month text at the previous and the latest afterTextChanged call; comparing
     * them tells a digit being added from one being removed.
     */
    private int prevLenMM = -1;
    private int currLenMM = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_edit);
        customProgressDialog = new CustomProgressDialog(this);

        // Mode 0 is MODE_PRIVATE; username and the "TEMP_PIN" value default to empty strings and
        // go into the update request unchanged.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");
        initView();
        setValueInBalanceView();
        // The launching intent must carry a serializable Card under "card" inside a Bundle extra
        // named "bundle"; the steps below dereference it directly.
        card = (Card) getIntent().getBundleExtra("bundle").getSerializable("card");

        // The stored expiration is split only when it has exactly four characters, e.g. "0726"
        // gives month "07" and year "26", with the cursor after the year.
        if (!TextUtils.isEmpty(card.getExpiration()) && card.getExpiration().length() == 4) {
            etExpiryMM.setText(card.getExpiration().substring(0, 2));
            etExpiryYY.setText(card.getExpiration().substring(2));
            etExpiryYY.setSelection(2);
        }

        // The card description only pre-fills the number field; the update request identifies the
        // card by its cardfile ID, so this field is not sent.
        creditCardNumberEditText.setText(card.getDescription());

    }

    /**
     * Shows the balance already cached in BalanceSingleton without requesting a new one;
     * setAddBalanceClick attaches the tap action to the status icon.
     */
    private void setValueInBalanceView() {
        BalanceSingleton bs = BalanceSingleton.getInstance();
        balanceTv.setText("$" + bs.getBalance());
        balanceStatus.setImageResource(BalanceSingleton.getImageResource(bs.getColor()));
        BalanceSingleton.setAddBalanceClick(balanceStatus, this);
    }

    private void initView() {

        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.update_card));
        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);
        creditCardNumberEditText = (EditText) findViewById(R.id.et_creditcard_number);
        credtCardCVVEditText = (EditText) findViewById(R.id.et_cvv);
        etExpiryMM = (EditText) findViewById(R.id.et_exp_mm);
        etExpiryYY = (EditText) findViewById(R.id.et_exp_yy);
        etExpiryMM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lengths are recorded first so that the comparison below reflects the user's
                // edit, not the rewrites this method makes.
                prevLenMM = currLenMM;
                currLenMM = etExpiryMM.getText().length();
                // Detached while the text is rewritten so the setText calls below do not call this
                // method again; it is attached again at the end.
                etExpiryMM.removeTextChangedListener(this);

                if (currLenMM == 1) {
                    // A single digit other than 0 or 1 can only be a month when zero-padded
                    if (!etExpiryMM.getText().toString().contains("1") && !etExpiryMM.getText().toString().contains("0")) {
                        // e.g. typing "5" becomes "05" and the cursor jumps to the year, whereas
                        // "0" or "1" waits for a second digit because it may begin 01-09 or 10-12.
                        etExpiryMM.setText("0" + etExpiryMM.getText());
                        etExpiryMM.setSelection(2);
                        etExpiryYY.requestFocus();
                    }

                } else if (currLenMM == 2) {


                    // A digit was added: "13" through "19" start with '1' but exceed 12, so only
                    // the "1" is kept for the user to retype; any other two digits move focus to
                    // the year.
                    if (prevLenMM < currLenMM) {

                        if (Integer.parseInt(etExpiryMM.getText().toString()) > 12 && etExpiryMM.getText().toString().charAt(0) == '1') {
                            etExpiryMM.setText("1");
                            etExpiryMM.setSelection(1);
                        } else {
                            etExpiryYY.requestFocus();
                        }

                    } else {
                        // The length did not grow, for example when a character is replaced in
                        // place; only the first digit is kept, and currLenMM is set to 1 by hand
                        // because this setText runs while the listener is detached.
                        currLenMM = 1;
                        etExpiryMM.setText(etExpiryMM.getText().subSequence(0, 1));
                        etExpiryMM.setSelection(1);
                    }


                }

                etExpiryMM.addTextChangedListener(this);
            }
        });
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.btn_submit:
                handleUpdate();
                break;

        }
    }

    private void handleUpdate() {
        String mm = etExpiryMM.getText().toString();
        String yy = etExpiryYY.getText().toString();

        // Joined as typed, e.g. "07" and "26" give "0726"; beyond being non-empty, neither part is
        // checked here.
        creditCardExpiredDate = mm + yy;


        creditCardCVV = credtCardCVVEditText.getText().toString();
        if (creditCardCVV.length() > 0 && mm.length() > 0 && yy.length() > 0) {
            callUpdateApi();
        } else {
            showDialogWithMessage(getResources().getString(R.string.fill_up_all_info), false);
        }
    }

    private void callUpdateApi() {
        // Sends the card's cardfile ID with the new CVV and expiry; CallApiTask hands its result
        // back to onResponse through this listener.
        HashMap<String, String> params = XMLPostDataCreator.createParamForUpdateCard(username, password, card.getCardfileID(), creditCardCVV, creditCardExpiredDate);
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * With closeOnConfirm true, the Close button also sets RESULT_OK and finishes the activity;
     * otherwise it only dismisses. The shared alert layout has its Yes and No buttons hidden, and
     * the dialog is not shown while the activity is finishing.
     */
    public void showDialogWithMessage(String message, boolean closeOnConfirm) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        // Colour 0 is fully transparent, so the layout's own background is the only one drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        TextView messageText = ((TextView) dialog.findViewById(R.id.alert_text));
        messageText.setText(message);
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        Button btnClose = (Button) dialog.findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (closeOnConfirm) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }

            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onResponse(Object result) {
        // Only HashMap results whose "par01" entry equals the update request type are handled; any
        // other result is ignored.
        if (result instanceof HashMap<?, ?>) {
            HashMap<String, String> response = (HashMap<String, String>) result;
            String apiResponse = response.get("response");
            String type = response.get("par01");
            if (type.equals("*UTTUPDCC")) {
                apiResponse = apiResponse.trim();
                String errorCode = getValue(apiResponse, "ErrorCode");
                String message = getValue(apiResponse, "Message");
                // ErrorCode "1" counts as success and lets the dialog close the screen; any other
                // code, including an empty string, leaves the user on the form.
                if (errorCode.equals("1")) {
                    showDialogWithMessage(message, true);
                } else {
                    showDialogWithMessage(message, false);
                }
            }
        }
    }

    /**
     * Plain text search rather than XML parsing, using the first opening and first closing tag.
     * For "<ErrorCode>1</ErrorCode>", the key becomes "<ErrorCode" (10 chars), the value starts at
     * 0+10+1=11, and the closing tag is at 12, giving "1". Returns "" if either tag is missing.
     */
    private String getValue(String apiResponse, String key) {
        String closeKey = "</" + key + ">";
        key = "<" + key;
        int indexKey = apiResponse.indexOf(key + ">");
        int indexCloseKey = apiResponse.indexOf(closeKey);
        if (indexKey != -1 && indexCloseKey != -1) {
            return apiResponse.substring(indexKey + key.length() + 1, indexCloseKey);
        }
        return "";
    }

}
