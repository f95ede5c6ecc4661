/*
 * Sets up automatic balance top-up: the user picks a minimum-balance threshold and a recharge
 * amount, then either chooses a saved card or fills in a new card with billing details. On
 * creation, three requests run concurrently: saved cards, recharge-amount options and threshold
 * options. Each reply comes back through onResponse, routed by its "par01" command value, and
 * every reply calls changeSpinnerValues so the spinners match the selected card once all three
 * lists exist. Submitting sends a payment request, and a String reply is shown in a dialog that
 * closes the screen on success. Deleting a card goes through a confirmation dialog, a delete
 * request and a reload of the card list.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallPaymentApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.AutoRecValues;
import com.elvalio.itelmobiledialer.responsemodels.Card;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;
import com.tune.Tune;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is both the click handler for its layout buttons and the listener for every API
 * task it starts, so all network replies, in whatever order, arrive in onResponse.
 */
public class AutoRechargeActivity extends Activity implements View.OnClickListener, OnApiResponseListener {
    private TextView balanceTv;
    private Button addBalanceBtn;
    private SharedPreferences preferences;
    private ImageView balanceStatus;
    private String username;
    private String password;
    private ListView lvCreditCards;
    private CreditCardAdapter savedCardAdapter;
    /**
     * Row of lvCreditCards the user picked, or -1 before the card list arrives. It indexes mlist,
     * and for every row except the trailing add-new-card row it also indexes cardEntries.
     */
    private int selectedCardIndex = -1;
    private TextView title;
    private EditText creditCardNumberEditText;
    private EditText credtCardCVVEditText;
    private EditText savedCVVEditText;
    private EditText etExpiry;
    private EditText etExpiryMM;
    private EditText etExpiryYY;
    private String TAG = "AutoRecharge";
    private EditText firstNameEditText;
    private EditText addressEditText;
    private EditText cityEditText;
    private EditText stateEditText;
    private EditText zipcodeEditText;
    private EditText emailEditText;
    private Spinner autoRecMinSpinner,countrySpinner;
    private Spinner autoRecValSpinner;
    private String selectedCountry="";
    /**
     * Fixed billing countries. The chosen name decides the zip-code input rules and is appended to
     * the billing info string sent with a new card.
     */
    ArrayList<String> countryNames=new ArrayList<>();
    private String creditCardNumber, creditCardCVV, savedCVV, creditCardExpiredDate, firstName, address, city, state, email, zipCode,savedCardFileID;
    /**
     * Row labels for the card list: one description per entry of cardEntries in the same order,
     * followed by the add-new-card label as the last row.
     */
    private ArrayList<String> mlist;
    private ArrayList<Card> cardEntries;
    /**
     * True while the new-card form replaces the main layout. onBackPressed reads it so that back
     * closes the form before it closes the screen.
     */
    private boolean addCardOptionVisible;
    private ArrayList<AutoRecValues> autoRecMinList;
    private ArrayList<AutoRecValues> autoRecValList;
    /**
     * Raw value of the chosen threshold option, or empty while the spinner sits on its placeholder
     * row.
     */
    private String selectedMinAmount;
    /**
     * Raw value of the chosen recharge amount, or empty while the spinner sits on its placeholder
     * row.
     */
    private String selectedRechargeBalance;
    /**
     * Written by handleDeleteButton just before the confirmation dialog opens, and read by
     * callDeleteApi once the user confirms.
     */
    private String mCardFileIdToDelete;
    /**
     * Previous and current text lengths for the card-number, month and zip-code watchers.
     * Comparing them tells typing (length grew) apart from deleting, so separators are inserted
     * only going forward. The -1 start makes the first change count as growth.
     */
    private int prevLenMM = -1, currLenMM = 0, prevLenCardNumber = -1, currLenCardNumber = 0,prevLenZipCode = -1, currLenZipCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_recharge);
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        // The stored username and TEMP_PIN value are sent as credentials with the card-list,
        // delete and recharge requests.
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");
        // initView has to run before setValueInBalanceView, which writes into the views that
        // initView looks up.
        initView();
        savedCardAdapter = new CreditCardAdapter();
        lvCreditCards = (ListView) findViewById(R.id.lvCreditCards);
        // mlist must exist before any reply arrives, because the card-list branch of onResponse
        // clears and refills it.
        mlist = new ArrayList<String>();
        lvCreditCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reassigning the adapter makes the list rebuild its rows, so each row's checkbox
                // is redrawn from the new selectedCardIndex. The height is then recomputed, and
                // the spinners are pre-filled from the tapped card's saved settings.
                selectedCardIndex = position;
                lvCreditCards.setAdapter(savedCardAdapter);
                setListViewHeightBasedOnChildren(lvCreditCards);
                changeSpinnerValues();
            }
        });
        // Shows the cached balance at once. The network requests below do not touch it.
        setValueInBalanceView();
        callApi();
    }

    private void changeSpinnerValues() {
        // Each of the three replies calls this method, and they may arrive in any order. Only a
        // call made after all three lists exist can do the matching; earlier calls return here.
        if (cardEntries==null || autoRecMinList==null || autoRecValList==null)
            return;

        if (cardEntries.size() == 0)
            return;

        // The trailing add-new-card row has index cardEntries.size(), so choosing it leaves the
        // spinners as they are.
        if (selectedCardIndex>=cardEntries.size())
            return;

        // The card's stored values are compared with each option's formatted text after removing
        // dollar signs. For example, a card minimum of "10" matches option "$10" at list index 1,
        // which is spinner position 2.
        String minAmount = cardEntries.get(selectedCardIndex).getAutoRechargeMinimum();
        String rechargeAmount=cardEntries.get(selectedCardIndex).getRechargeAmount();

        // spinner position 0 holds the placeholder entry, so list index i maps to position i+1
        for (int i=0;i<autoRecMinList.size();i++)
        {
            if (autoRecMinList.get(i).getFormatedValue().replaceAll("\\$","").equals(minAmount))
            {
                autoRecMinSpinner.setSelection(i+1);
                break;
            }
        }

        for (int i=0;i<autoRecValList.size();i++)
        {
            if (autoRecValList.get(i).getFormatedValue().replaceAll("\\$","").equals(rechargeAmount))
            {
                autoRecValSpinner.setSelection(i+1);
                break;
            }
        }


    }

    /**
     * The three requests run concurrently on the thread-pool executor. Nothing orders their
     * replies, which is why each reply handler calls changeSpinnerValues.
     */
    private void callApi() {
        callGetCardListApi();
        callAutoRecVal();
        callAutoRecMin();
    }

    private void callAutoRecMin() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForAutoRecMin();
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callAutoRecVal() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForAutoRecVal();
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callGetCardListApi() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForCardList(username, password, true);
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sizes the list to the sum of its row heights so every row is shown at full size. For
     * example, three rows of 100 px each with a 2 px divider give 300 + 2 × 2 = 304 px. The method
     * returns without changes when no adapter has been set yet.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Each row is measured with an unspecified height so it reports its natural height.
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so one divider fewer than the row count is added.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.auto_recharge));
        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);

        creditCardNumberEditText = (EditText) findViewById(R.id.et_creditcard_number);
        // Formats the card number as four groups of four digits separated by spaces, and moves
        // focus to the expiry month once 16 digits are present.
        creditCardNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // insert a space between groups of four digits while typing forward
                prevLenCardNumber = currLenCardNumber;
                // When typing "1234", the length goes from 3 to 4, so a space is appended and the
                // cursor placed after it at 5. When deleting from "1234 " the length shrinks from
                // 5 to 4 and nothing is re-added, so the user can delete past the separator.
                currLenCardNumber = creditCardNumberEditText.getText().length();
                if(currLenCardNumber == 4 && currLenCardNumber > prevLenCardNumber){
                    // setText re-enters this watcher. The nested call only records the new length
                    // (5), which matches none of the branches, so the recursion stops there.
                    creditCardNumberEditText.setText(creditCardNumberEditText.getText()+" ");
                    creditCardNumberEditText.setSelection(5);
                }else if(currLenCardNumber == 9 && currLenCardNumber > prevLenCardNumber){
                    creditCardNumberEditText.setText(creditCardNumberEditText.getText() + " ");
                    creditCardNumberEditText.setSelection(10);
                }else if(currLenCardNumber == 14 && currLenCardNumber > prevLenCardNumber){
                    creditCardNumberEditText.setText(creditCardNumberEditText.getText() + " ");
                    creditCardNumberEditText.setSelection(15);
                }else if(currLenCardNumber == 19 && currLenCardNumber > prevLenCardNumber){
                    // At 19 characters (16 digits plus three spaces) no separator is added; only
                    // the cursor is moved to the end.
                    creditCardNumberEditText.setSelection(19);
                }

                // Digits are counted with whitespace stripped, so the jump to the month field
                // happens only at exactly 16 digits, wherever the spaces sit.
                String replace=creditCardNumberEditText.getText().toString().replaceAll("\\s+","");

                if (replace.length()==16){
                    etExpiryMM.requestFocus();
                }

            }
        });

        credtCardCVVEditText = (EditText) findViewById(R.id.et_cvv);
        etExpiry = (EditText) findViewById(R.id.et_exp_yy);
        etExpiryMM = (EditText) findViewById(R.id.et_exp_mm);
        etExpiryYY = (EditText) findViewById(R.id.et_exp_yy);

        // Normalizes the two-digit expiry month while typing and moves focus to the year field
        // when the month is complete.
        etExpiryMM.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                prevLenMM = currLenMM;
                currLenMM = etExpiryMM.getText().length();
                // The watcher detaches itself so that its own setText calls below do not re-run
                // this logic, and it re-attaches at the end. For the same reason, currLenMM is
                // corrected by hand whenever the text is replaced.
                etExpiryMM.removeTextChangedListener(this);
                if(currLenMM == 1) {
                    // A lone 0 or 1 may begin a two-digit month, so the field waits for the next
                    // digit. Any other digit, for example "5", is padded to "05" and focus moves
                    // to the year.
                    if (etExpiryMM.getText().toString().contains("1") || etExpiryMM.getText().toString().contains("0")) {
                    } else {
                        etExpiryMM.setText("0"+etExpiryMM.getText());
                        etExpiryMM.setSelection(2);
                        etExpiryYY.requestFocus();
                    }
                }else if (currLenMM == 2) {
                    if(prevLenMM < currLenMM){
                        // A second digit that makes the month exceed 12 after a leading 1, for
                        // example "13", is rejected by cutting the text back to "1".
                        if (Integer.parseInt(etExpiryMM.getText().toString()) > 12 && etExpiryMM.getText().toString().charAt(0) == '1') {
                            currLenMM = 1;
                            etExpiryMM.setText("1");
                            etExpiryMM.setSelection(1);
                        } else {
                            etExpiryYY.requestFocus();
                        }
                    } else {
                        // When the text reaches two characters without growing, only the first
                        // digit is kept.
                        currLenMM = 1;
                        etExpiryMM.setText(etExpiryMM.getText().subSequence(0, 1));
                        etExpiryMM.setSelection(1);
                    }
                }
                etExpiryMM.addTextChangedListener(this);
            }
        });

        etExpiryYY.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Two year digits complete the expiry date, so focus moves on to the CVV field.
                if (etExpiryYY.getText().length() == 2) {
                    credtCardCVVEditText.requestFocus();
                }
            }
        });


        firstNameEditText = (EditText) findViewById(R.id.et_firstname);
        addressEditText = (EditText) findViewById(R.id.address);
        cityEditText = (EditText) findViewById(R.id.city);
        stateEditText = (EditText) findViewById(R.id.state);
        zipcodeEditText = (EditText) findViewById(R.id.zip_code);
        emailEditText = (EditText) findViewById(R.id.email);
        savedCVVEditText = (EditText) findViewById(R.id.et_cvv_saved);

        autoRecMinSpinner = (Spinner) findViewById(R.id.spinner_select_minimum_balance);
        autoRecMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Spinner position 0 is the placeholder label, so position p maps to
                // autoRecMinList index p-1. For example, position 2 stores the value of list entry
                // 1.
                if (autoRecMinSpinner.getSelectedItemPosition()>0)
                    selectedMinAmount=autoRecMinList.get(autoRecMinSpinner.getSelectedItemPosition()-1).getValue();
                else
                    selectedMinAmount="";

                if (autoRecMinSpinner.getSelectedItemPosition() == 0) {
                    ((TextView) arg1).setTextColor(Color.parseColor("#4d73a4"));
                } else {
                    ((TextView) arg1).setTextColor(Color.parseColor("#00377d"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        autoRecValSpinner = (Spinner) findViewById(R.id.spinner_select_balance);
        autoRecValSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Uses the same placeholder offset as the threshold spinner: position p maps to
                // autoRecValList index p-1, and position 0 clears the selection.
                if (autoRecValSpinner.getSelectedItemPosition()>0)
                    selectedRechargeBalance=autoRecValList.get(autoRecValSpinner.getSelectedItemPosition()-1).getValue();
                else
                    selectedRechargeBalance="";
                if (autoRecValSpinner.getSelectedItemPosition() == 0) {
                    ((TextView) arg1).setTextColor(Color.parseColor("#4d73a4"));
                } else {
                    ((TextView) arg1).setTextColor(Color.parseColor("#00377d"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        countrySpinner = (Spinner)findViewById(R.id.spinner_select_country);
        countryNames.add(getResources().getString(R.string.usa));
        countryNames.add(getResources().getString(R.string.canda));
        countryNames.add(getResources().getString(R.string.spain));

        ArrayAdapter<String> dataAdapterCountry = new ArrayAdapter<>(this, R.layout.spinner_item_textview, countryNames);
        dataAdapterCountry.setDropDownViewResource(R.layout.spinner_item_textview);
        countrySpinner.setAdapter(dataAdapterCountry);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected name is also read by the zip-code watcher and appended to the
                // billing info. It stays empty until this listener first runs.
                selectedCountry = countrySpinner.getSelectedItem().toString();
                // A US zip code is limited to 5 numeric characters. Other countries get free text
                // with no length filter, so a limit set while the US was selected is cleared on
                // switching.
                if (selectedCountry.equalsIgnoreCase(getResources().getString(R.string.usa))){
                    zipcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(5);
                    zipcodeEditText.setFilters(FilterArray);
                }
                else{
                    zipcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    zipcodeEditText.setFilters(new InputFilter[]{});
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        zipcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // For a Canadian postal code, a space is appended after the third character while
                // typing forward. For example, "K1A" becomes "K1A " with the cursor at 4. Deleting
                // from 4 to 3 characters does not re-add it.
                if (selectedCountry.equalsIgnoreCase(getResources().getString(R.string.canda))){
                    prevLenZipCode = currLenZipCode;
                    currLenZipCode = zipcodeEditText.getText().length();
                    if(currLenZipCode == 3 && currLenZipCode > prevLenZipCode){
                        zipcodeEditText.setText(zipcodeEditText.getText()+" ");
                        zipcodeEditText.setSelection(4);
                    }
                }

            }
        });


    }

    /**
     * Fills the balance header from BalanceSingleton and hands the status icon and this activity
     * to BalanceSingleton.setAddBalanceClick.
     */
    private void setValueInBalanceView() {
        BalanceSingleton bs = BalanceSingleton.getInstance();
        balanceTv.setText("$" + bs.getBalance());
        balanceStatus.setImageResource(BalanceSingleton.getImageResource(bs.getColor()));
        BalanceSingleton.setAddBalanceClick(balanceStatus, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_submit_new) {
            // A selection counts only if it contains at least one digit. The empty string left by
            // the placeholder row fails this check, and so does a null from a spinner that never
            // fired.
            if (selectedMinAmount==null || selectedMinAmount.replaceAll("\\D","").length()==0) {
                showDialogWithMessage(getResources().getString(R.string.please_select_mimimum_balance),false);
            } else if (selectedRechargeBalance==null || selectedRechargeBalance.replaceAll("\\D","").length()==0) {
                showDialogWithMessage(getResources().getString(R.string.please_select_recharge_amount),false);
            } else {
                AnalyticsUtil.getInstance(getApplicationContext()).
                        sendEvent("AUTO RECHARGE - minimum balance"
                                , "Minimum_balance"
                                , selectedMinAmount,"Payment Settings");

                AnalyticsUtil.getInstance(getApplicationContext()).
                        sendEvent("AUTORECHARGE - minimum Recharge"
                                , "Minimum_recharge"
                                , selectedRechargeBalance,"Payment Settings");

                Log.i(TAG,"selectedCardIndex = "+selectedCardIndex);
                // No saved-card row picked, or an index beyond the list: the new-card form is
                // shown instead of a recharge request being sent.
                if (selectedCardIndex < 0 || selectedCardIndex >= mlist.size()) {
                    showAddCardOption();
                    return;
                }
                Log.i(TAG,"mlist.get(selectedCardIndex) "+mlist.get(selectedCardIndex));

                // The last row of mlist is the add-new-card label. Any other row lines up with
                // cardEntries, so the saved card's file ID can be taken at the same index.
                if (mlist.get(selectedCardIndex).equals(getString(R.string.add_new_card)))
                    showAddCardOption();
                else
                    callAutoRechargeApi(false);
            }
        } else if (v.getId() == R.id.btn_submit_new_card) {
          handleNewCardSubmit();
        }
    }

    private void handleNewCardSubmit() {
        // All non-digits are removed, which strips the spaces inserted by the card-number watcher.
        creditCardNumber = creditCardNumberEditText.getText().toString().replaceAll("\\D", "");
        creditCardCVV = credtCardCVVEditText.getText().toString();
        String mm=etExpiryMM.getText().toString();
        String yy=etExpiryYY.getText().toString();
        // The expiry is sent as MMYY; for example, month "05" and year "27" give "0527".
        creditCardExpiredDate = etExpiryMM.getText().toString() +
                etExpiryYY.getText().toString();
        // Commas are replaced by spaces because callAutoRechargeApi joins the billing fields with
        // commas, and a comma inside a field would shift the later fields.
        firstName = firstNameEditText.getText().toString().replaceAll(","," ");
        address = addressEditText.getText().toString().replaceAll(","," ");
        city = cityEditText.getText().toString().replaceAll(","," ");
        state = stateEditText.getText().toString().replaceAll(","," ");
        email = emailEditText.getText().toString();
        zipCode = zipcodeEditText.getText().toString();

        if (creditCardNumber.length() > 0 && creditCardCVV.length() > 0
                && creditCardExpiredDate.length() > 0 && firstName.length() > 0
                && address.length() > 0 && city.length() > 0 && zipCode.length() > 0
                && state.length()>0 && mm.length()>0 && yy.length()>0 && Util.isValidEmail(email))
        {
            callAutoRechargeApi(true);
        }
        else if (!email.isEmpty() && !Util.isValidEmail(email))
        {
            showDialogWithMessage(getResources().getString(R.string.valid_email),false);
        }
        else{
            showDialogWithMessage(getResources().getString(R.string.fill_up_all_info),false);
        }
    }

    private void callAutoRechargeApi(boolean isNewCard) {
        if (isNewCard) {
            String firstName=this.firstName;
            // The billing fields are joined in the order address, city, state, zip, country,
            // email, separated by commas.
            String billingInfo=address+","+city+","+state+","+zipCode+","+selectedCountry+","+email;
            String creditCardNumber=this.creditCardNumber;
            String creditCardCVV=this.creditCardCVV;
            String expiryDate=this.creditCardExpiredDate;
            HashMap<String, String> params = XMLPostDataCreator.createParamForAutoRechargeWithNewCard(username,password,selectedMinAmount,selectedRechargeBalance,firstName,billingInfo,creditCardNumber,creditCardCVV,expiryDate);
            new CallPaymentApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Relies on onClick having checked that selectedCardIndex is a saved-card row, not the
            // trailing add-new-card row.
            String cardFileID=cardEntries.get(selectedCardIndex).getCardfileID();
            HashMap<String, String> params = XMLPostDataCreator.createParamForAutoRechargeWithSavedCard(username,password,selectedMinAmount,selectedRechargeBalance,cardFileID);
            new CallPaymentApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Shows a one-button message dialog. With finishOnClose set, closing it also ends the
     * activity; this is used after a successful recharge setup.
     */
    public void showDialogWithMessage(String msg, final boolean finishOnClose) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView title = (TextView) dialog.findViewById(R.id.alert_text);
        title.setText(msg);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        ((Button) dialog.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (finishOnClose)
                        finish();
                }
            }
        });
        // A dialog is not shown on an activity that is already finishing, because a late network
        // reply could otherwise attach a window to a screen that is going away.
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Shows a yes/no dialog. The action code passed in decides what a confirmation does, and
     * dismissing with no does nothing else.
     */
    private void createTIGOConfirmDialog(String alertMsg, final int action) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        TextView textView = (TextView) dialog.findViewById(R.id.alert_text);
        textView.setText(alertMsg);
        TextView title = (TextView) dialog.findViewById(R.id.alert_title);
        title.setVisibility(View.GONE);
        Button yes = (Button) dialog.findViewById(R.id.buttonYes);
        Button no = (Button) dialog.findViewById(R.id.buttonNo);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 1 = purchase confirmation, 2 = card deletion
                if (action == 1) {

                    AppEventsLogger logger = AppEventsLogger.newLogger(AutoRechargeActivity.this);
                    logger.logEvent("Purchases");
                    Tune.getInstance().measureEvent("Purchases");

                    // Only the last four characters of the username go into the analytics label;
                    // for example, "15551234567" yields "Number_4567". Names of four or fewer
                    // characters are used whole.
                    String userName = preferences.getString("username", "");

                    if (userName.length() > 4)
                        userName = userName.substring(userName.length() - 4, userName.length());


                    Tracker mTracker1 = ((MyApplication) AutoRechargeActivity.this.getApplication()).getDefaultTracker();
                    mTracker1.send(new HitBuilders.EventBuilder()
                            .setCategory("Purchases")
                            .setAction("Credit Card")
                            .setLabel("Number_" + userName)
                            .build());

                } else if (action == 2) {
                    // Deletes the card whose file ID handleDeleteButton stored before opening this
                    // dialog.
                    callDeleteApi();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The reply comes back to onResponse in the card-update branch, which reports the outcome and
     * reloads the list on success.
     */
    private void callDeleteApi() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForDeleteCard(username, password, mCardFileIdToDelete);
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Swaps the main layout for the new-card form and records this in addCardOptionVisible so that
     * back can undo it.
     */
    private void showAddCardOption() {
        addCardOptionVisible = true;
        findViewById(R.id.auto_rec_main_layout).setVisibility(View.GONE);
        findViewById(R.id.confirmation_layout).setVisibility(View.VISIBLE);
    }

    private void hideAddCardOption() {
        addCardOptionVisible = false;
        findViewById(R.id.auto_rec_main_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.confirmation_layout).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the new-card form to the main layout; only when the form is
        // hidden does it leave the screen.
        if (addCardOptionVisible)
            hideAddCardOption();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResponse(Object responseString) {
        // Replies from CallApiTask arrive as a map holding the raw body under "response" and the
        // request's command under "par01", which selects the branch below.
        if (responseString instanceof HashMap) {
            HashMap<String, String> response = (HashMap) responseString;
            String res = response.get("response");
            String requestedCommand = response.get("par01");
            if (requestedCommand.equals("*UTTLSTCC")) {
                // An empty card-list body leaves the previous list and selection untouched.
                if (TextUtils.isEmpty(res)) {
                    return;
                }

                // The card list is rebuilt from scratch so that mlist stays index-aligned with the
                // newly parsed cardEntries.
                cardEntries = XMLParser.getInstance().parseCardEntries(res);
                mlist.clear();
                for (Card cardEntry : cardEntries) {
                    String cardText = cardEntry.getDescription();
                    mlist.add(cardText);
                }
                // The add-new-card label is always appended last, so even a user with no saved
                // cards gets one row to pick.
                mlist.add(getResources().getString(R.string.add_new_card));


                if (cardEntries.isEmpty()) {
                    AnalyticsUtil.getInstance(getApplicationContext()).
                            sendScreenEvent("Settings - Auto Top-Up");
                }

                else
                    AnalyticsUtil.getInstance(getApplicationContext()).
                            sendScreenEvent("Settings - Auto Top-Up with values");

                // After every card-list load, including the reload that follows a delete, the
                // first row is selected again. With no saved cards, that row is the add-new-card
                // row.
                selectedCardIndex = 0;
                lvCreditCards.setAdapter(savedCardAdapter);
                setListViewHeightBasedOnChildren(lvCreditCards);
                changeSpinnerValues();
            } else if (requestedCommand.equals("#AUTORECMIN")) {
                autoRecMinList = XMLParser.getInstance().parseAutoRec(res);
                ArrayList<String> tempArrayList = new ArrayList<>();
                // The placeholder label takes position 0, so every option ends up one position
                // past its index in autoRecMinList.
                tempArrayList.add(getResources().getString(R.string.minimum_balance));
                for (AutoRecValues autoRecValue : autoRecMinList) {
                    String valueID = autoRecValue.getFormatedValue();
                    tempArrayList.add(valueID);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_textview, tempArrayList);
                dataAdapter.setDropDownViewResource(R.layout.spinner_item_textview);

                autoRecMinSpinner.setAdapter(dataAdapter);
                // Applies the selected card's saved threshold if the card list and amount list are
                // already present.
                changeSpinnerValues();
            } else if (requestedCommand.equals("#AUTORECAMT")) {
                autoRecValList = XMLParser.getInstance().parseAutoRec(res);
                ArrayList<String> tempArrayList = new ArrayList<>();
                // Same layout as the threshold spinner: a placeholder at position 0, then the
                // options in list order.
                tempArrayList.add(getResources().getString(R.string.recharge_auto));
                for (AutoRecValues autoRecValue : autoRecValList) {
                    String valueID = autoRecValue.getFormatedValue();
                    tempArrayList.add(valueID);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_textview, tempArrayList);
                dataAdapter.setDropDownViewResource(R.layout.spinner_item_textview);

                autoRecValSpinner.setAdapter(dataAdapter);
                changeSpinnerValues();
            } else if (requestedCommand.equals("*UTTUPDCC")) {
                // The delete reply is scanned for its ErrorCode element. If either tag is missing,
                // the deletion is reported as failed.
                res = res.trim();
                int start = res.indexOf("<ErrorCode>");
                int end = res.indexOf("</ErrorCode>");
                if (start == -1 || end == -1) {

                    showDialogWithMessage(getResources().getString(R.string.card_removed_failed), false);
                    return;
                }
                // 11 is the length of "<ErrorCode>", so for "<ErrorCode>1</ErrorCode>" the
                // substring is "1".
                String errorCode = res.substring(start + 11, end);
                if (errorCode.compareTo("1") == 0) {
                    showDialogWithMessage(getResources().getString(R.string.card_successfully_removed), false);
                    // After a successful delete, the card list is fetched again. Its reply
                    // rebuilds mlist and resets the selection to the first row.
                    callGetCardListApi();
                } else {
                    showDialogWithMessage(getResources().getString(R.string.card_removed_failed), false);
                }
            }

        } else if (responseString instanceof String) {
            // A String reply is handled as the outcome of an auto-recharge request.
            String responseforRecharge = ((String) responseString).trim();
            processAutoRechargeResponse(responseforRecharge);
        }
    }

    /**
     * ErrorCode "1" means success. A server Message, if present, replaces the default text. On
     * success, closing the dialog also ends the activity; on failure, the form stays open for
     * another try.
     */
    private void processAutoRechargeResponse(String res) {
        String errorCode = getValue(res, "ErrorCode");
        String message = getValue(res, "Message");
        if (errorCode.equals("1")) {
            if (message.isEmpty())
                showDialogWithMessage(getString(R.string.auto_recharge_configured), true);
            else
                showDialogWithMessage(message, true);

        } else {
            if (message.isEmpty())
                showDialogWithMessage(getString(R.string.auto_recharge_configured_failed), false);
            else
                showDialogWithMessage(message, false);
        }
    }

    /**
     * Returns the text between the first opening and first closing tag with this name, or an empty
     * string when either tag is missing, so callers can compare with equals without a null check.
     */
    private String getValue(String res, String tagKey) {
        String returnValue = "";
        int start = res.indexOf("<" + tagKey + ">");
        int end = res.indexOf("</" + tagKey + ">");
        if (start == -1 || end == -1)
            return returnValue;
        // Skips the "<" and ">" around the tag name. For "ErrorCode" that is 9 + 2 = 11
        // characters.
        returnValue = res.substring(start + tagKey.length() + 2, end);
        return returnValue;
    }

    /**
     * Builds list rows from mlist and reads selectedCardIndex and cardEntries from the enclosing
     * activity, so the activity must refill those before the adapter is reassigned.
     */
    public class CreditCardAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CreditCardAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int i) {
            return mlist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row's content, colors, checkbox and listeners are set only when a new view is
            // inflated. Reassigning the adapter is what forces fresh rows after the selection
            // changes.
            if (view == null) {
                view = inflater.inflate(R.layout.saved_credit_card_list_item, null);

                holder = new ViewHolder();
                holder.radioButton = (CheckBox) view.findViewById(R.id.radioButton);
                holder.tvCreditCard = (TextView) view.findViewById(R.id.tvCreditCard);
                holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
                holder.btnEdit = (Button) view.findViewById(R.id.btnEdit);
                holder.btnEdit.setVisibility(View.GONE);
                holder.tvCreditCard.setText(mlist.get(position));
                // The add-new-card row has no delete button and uses the theme color, so its index
                // never reaches handleDeleteButton.
                if (mlist.get(position).equals(getString(R.string.add_new_card))) {
                    holder.btnDelete.setVisibility(View.GONE);
                    holder.tvCreditCard.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_blue_light));
                } else {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.tvCreditCard.setTextColor(Color.parseColor("#898989"));
                }
                // Only the row matching selectedCardIndex is checked.
                if (selectedCardIndex == position) {
                    holder.radioButton.setChecked(true);
                }
                holder.radioButton.setTag(holder);
                holder.btnDelete.setTag(holder);
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // The captured position is passed on, and handleDeleteButton uses it to
                        // index cardEntries directly.
                        handleDeleteButton(position);
                    }
                });
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            return view;
        }
    }


    /**
     * Holds a row's views and is stored as the tag on the checkbox and the delete button.
     */
    public class ViewHolder {
        private CheckBox radioButton;
        private TextView tvCreditCard;
        private Button btnDelete;
        private Button btnEdit;
    }

    private void handleDeleteButton(int position) {
        // The card's file ID is kept in a field because the delete request is sent only later,
        // from the confirmation dialog's yes handler.
        mCardFileIdToDelete = cardEntries.get(position).getCardfileID();
        createTIGOConfirmDialog(getResources().getString(R.string.select_continue_to_del), 2);
    }

}
