/*
 * Lets a signed-in user set up automatic recharge by choosing a minimum-balance trigger, a
 * recharge amount, and either a saved payment card or a new card entered in a second form. On
 * start it sends three requests in parallel: the card list, the recharge amounts and the minimum
 * amounts. Each reply fills a spinner and sets a flag, and whichever reply arrives last sends a
 * fourth request whose result preselects the stored card and amounts. Submitting sends a payment
 * request, and the reply's ErrorCode and Message tags decide the dialog shown. The same response
 * handlers also cover card deletion and the country list for the new-card form.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallPaymentApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.AutoRecValues;
import com.elvalio.itelmobiledialer.responsemodels.Card;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.CountryInfoProvider;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;
import com.tune.Tune;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives its own clicks through onClick and every server reply through onResponse and
 * onResponseWithRequestCode, so each request method here only fires a task and returns, and all
 * later UI changes happen in those callbacks.
 */
public class AutoRechargeNewActivity extends Activity implements OnClickListener, OnApiResponseListener {

    /**
     * Holds the views of one saved-card row and is stored as the tag of the row's checkbox and
     * delete button.
     */
    public class ViewHolder {

        private Button btnDelete;
        private Button btnEdit;
        private CheckBox radioButton;
        private TextView tvCreditCard;
    }

    /**
     * True while the new-card form replaces the main layout, and read by onBackPressed to decide
     * whether back closes the form or the screen.
     */
    private boolean addCardOptionVisible;
    private CheckBox addNewCardCheckbox;
    private String address;
    private EditText addressEditText;
    /**
     * Amount options from the server in the order they were added to their spinners after a
     * leading hint row, so spinner position p maps to list index p - 1.
     */
    private ArrayList<AutoRecValues> autoRecMinList, autoRecValList;
    private Spinner autoRecMinSpinner, autoRecValSpinner;
    private ImageView balanceStatus;
    private TextView balanceTv;
    private Button addBalanceBtn;
    private ArrayList<Card> cardEntries;
    private String city;
    private EditText cityEditText;
    private String[] countries;
    private Spinner countrySpinner;
    private String creditCardCVV;
    private String creditCardExpiredDate;
    private String creditCardNumber;
    private EditText creditCardNumberEditText;
    private EditText credtCardCVVEditText;
    /**
     * Lengths of the card-number text before and after the latest edit, compared so that
     * separators are only inserted while the text grows.
     */
    private int currLenCardNumber = 0;
    private int currLenMM = 0;
    private Spinner dropdownCards;
    private String email;
    private EditText emailEditText;
    private EditText etExpiry;
    private EditText etExpiryMM;
    private EditText etExpiryYY;
    private String firstName;
    private EditText firstNameEditText;
    private String mCardFileIdToDelete;
    /**
     * Labels for the card dropdown: index 0 is the select-card hint and index k + 1 is the
     * description of cardEntries entry k.
     */
    private ArrayList<String> mlist;
    private String password;
    private int prevLenCardNumber = -1;
    private int prevLenMM = -1;
    private SharedPreferences preferences;
    private CreditCardAdapter savedCardAdapter;
    private ArrayList<Card> savedCardEntries;
    private String savedCardFileID;
    private EditText savedCVVEditText;
    private String savedCVV;
    /**
     * Dropdown position of the chosen card, -1 before any card list arrives and reset to the hint
     * position 0 each time a list is loaded, so only values above 0 name a real card.
     */
    private int selectedCardIndex = -1;
    /**
     * Raw value of the chosen option, or empty while the hint row is selected; onClick treats a
     * value with no digits as no choice.
     */
    private String selectedMinAmount = "";
    private String selectedRechargeBalance = "";
    private String state;
    private EditText stateEditText;
    private TextView title;
    private String TAG = "AutoRecharge";
    private String selectedCountry = "";
    ArrayList<String> countryNameList = new ArrayList<String>();
    private int prevLenZipCode = -1;
    private int currLenZipCode = 0;
    private EditText zipcodeEditText;
    private String zipCode;
    private String username;
    /**
     * Set once each of the three start-up replies has been handled, so the one arriving last can
     * send the saved-card request; they are never cleared, so a later card-list reload sends that
     * request again at once.
     */
    private boolean isCardListResponseFound = false;
    private boolean isAutoRechargeValueResponseFound = false;
    private boolean isAutoRechargeMinValueResponseFound = false;
    /**
     * Replaced by an array sized to the country list when that list arrives.
     */
    private int[] countryFlagList = new int[200];

    public AutoRechargeNewActivity() {
    }

    /**
     * Builds rows from mlist, where the row whose text equals the add_new_card string gets no
     * delete button and a theme colour while every other row gets a visible delete button.
     */
    public class CreditCardAdapter extends BaseAdapter {

        private LayoutInflater inflater = getLayoutInflater();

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
        public View getView(final int i, View view, ViewGroup viewgroup) {

            // Rows are filled only when a new view is inflated; a recycled view is returned
            // unchanged.
            if (view == null) {
                view = inflater.inflate(R.layout.saved_credit_card_list_item, null);
                final ViewHolder holder = new ViewHolder();

                holder.radioButton = (CheckBox) view.findViewById(R.id.radioButton);
                holder.tvCreditCard = (TextView) view.findViewById(R.id.tvCreditCard);
                holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
                holder.btnEdit = (Button) view.findViewById(R.id.btnEdit);
                holder.btnEdit.setVisibility(View.GONE);

                holder.tvCreditCard.setText(mlist.get(i));
                if (mlist.get(i).equals(getString(R.string.add_new_card))) {
                    holder.btnDelete.setVisibility(View.GONE);
                    holder.tvCreditCard.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_blue_light));
                } else {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.tvCreditCard.setTextColor(Color.parseColor("#898989"));
                }

                // Ticks the checkbox of the row at the current dropdown position.
                if (selectedCardIndex == i) {
                    holder.radioButton.setChecked(true);
                }

                holder.radioButton.setTag(holder);
                holder.btnDelete.setTag(holder);

                // Passes the row position captured when the row was built to handleDeleteButton,
                // which asks for confirmation before deleting.
                holder.btnDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        handleDeleteButton(i);
                    }
                });
                holder.btnEdit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
            return view;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_recharge_new);
        // Reads the stored user name and the TEMP_PIN value, which every request built below sends
        // as its credentials.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");

        // Views, the adapter, mlist and the dropdown are set up before callApi at the end, so they
        // exist by the time any reply is handled.
        initView();
        savedCardAdapter = new CreditCardAdapter();
        mlist = new ArrayList<String>();
        dropdownCards = (Spinner) findViewById(R.id.spinner_select_card);

        // Keeps selectedCardIndex in step with the dropdown, including the hint row at position 0.
        dropdownCards.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedCardIndex = dropdownCards.getSelectedItemPosition();
                Log.i(TAG, " dropdownCards onItemSelected selectedCardIndex = " + selectedCardIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        addNewCardCheckbox = (CheckBox) findViewById(R.id.add_card_checkbox);
        Typeface centuryGothicBold = Typeface.createFromAsset(getAssets(), "fonts/helvetica_lite.ttf");

        addNewCardCheckbox.setTypeface(centuryGothicBold);

        setValueInBalanceView();

        // Sends the three start-up requests last, once all the views they fill are ready.
        callApi();
    }

    /**
     * Preselects the stored card and amounts once all three lists are loaded; an empty or
     * unmatched value leaves that spinner unchanged.
     */
    private void setSavedCardDropDownSelection(String cardDescription, String autoRechargeMinimum, String rechargeAmount) {
        Log.i(TAG, "setSavedCardDropDownSelection");
        Log.i(TAG, "setSavedCardDropDownSelection  cardDescription = " + cardDescription);
        Log.i(TAG, "setSavedCardDropDownSelection  autoRechargeMinimum = " + autoRechargeMinimum);
        Log.i(TAG, "setSavedCardDropDownSelection  rechargeAmount = " + rechargeAmount);
        // Because mlist already holds the hint row at index 0, a matching index is itself the
        // dropdown position; the comparison ignores case.
        for (int i = 0; i < mlist.size(); i++) {
            Log.i(TAG, "mlist.get(i) = " + mlist.get(i));
            if (mlist.get(i).equalsIgnoreCase(cardDescription)) {
                dropdownCards.setSelection(i);
                break;
            }
        }

        // spinner position 0 is the hint row, so list index i is at position i + 1
        for (int i = 0; i < autoRecMinList.size(); i++) {
            // Drops every dollar sign from the displayed label before comparing it with the stored
            // amount; for example a label "$5" becomes "5" and matches "5" at index 0, which
            // selects spinner position 1.
            if (autoRecMinList.get(i).getFormatedValue().replaceAll("\\$", "").equals(autoRechargeMinimum)) {
                autoRecMinSpinner.setSelection(i + 1);
                break;
            }
        }

        for (int i = 0; i < autoRecValList.size(); i++) {
            if (autoRecValList.get(i).getFormatedValue().replaceAll("\\$", "").equals(rechargeAmount)) {
                autoRecValSpinner.setSelection(i + 1);
                break;
            }
        }
    }

    /**
     * Runs the three requests on the thread pool, so they can complete in any order; onResponse
     * copes with that through the three found flags.
     */
    private void callApi() {

        callGetCardListApi();
        callAutoRecVal();
        callAutoRecMin();
    }

    private void callAutoRecMin() {
        HashMap<String, String> apiWithCardId = XMLPostDataCreator.createParamForAutoRecMin();
        new CallApiTask(this, apiWithCardId, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callAutoRecVal() {
        HashMap<String, String> apiWithCardId = XMLPostDataCreator.createParamForAutoRecVal();
        new CallApiTask(this, apiWithCardId, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callGetCardListApi() {
        // The final false asks for the plain card list; callGetSavedCardApi builds the same
        // request with true.
        HashMap<String, String> apiWithCardId = XMLPostDataCreator.createParamForCardList(username, password, false);
        new CallApiTask(this, apiWithCardId, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callGetSavedCardApi() {
        HashMap<String, String> apiWithCardId = XMLPostDataCreator.createParamForCardList(username, password, true);
        new CallApiTask(this, apiWithCardId, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sizes a list view to the total height of its rows so that it need not scroll. One row view
     * is reused while each row is measured, and the divider height is added between rows; for
     * example three rows of 40 px with 2 px dividers give 120 + 2 * 2 = 124 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row back as the convert view lets the adapter refill one view
            // instead of inflating one per row.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Looks up every form view and attaches the watchers that format card number, expiry and
     * postal code as the user types, plus the listeners that turn spinner positions into selected
     * values.
     */
    private void initView() {
        TextView text = (TextView) findViewById(R.id.add_balance_text);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AutoRechargeNewActivity.this, RechargeMainActivity.class));

            }
        });
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.auto_recharge));

        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);

        creditCardNumberEditText = (EditText) findViewById(R.id.et_creditcard_number);

        creditCardNumberEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Adds a space after each group of four digits; typing the fourth digit turns "1234"
            // into "1234 " and moves the cursor to 5. The setText call runs this watcher again,
            // but then the length is 5 and no branch matches.
            @Override
            public void afterTextChanged(Editable editable) {

                // Deleting the space after "1234 " drops the length from 5 to 4, which is not
                // growth, so no space is added back and the user can delete past a separator.
                prevLenCardNumber = currLenCardNumber;
                currLenCardNumber = creditCardNumberEditText.getText().length();

                // insert a space between groups of four digits while typing forward
                if (currLenCardNumber == 4 && currLenCardNumber > prevLenCardNumber) {
                    creditCardNumberEditText.setText(creditCardNumberEditText.getText() + " ");
                    creditCardNumberEditText.setSelection(5);
                } else if (currLenCardNumber == 9 && currLenCardNumber > prevLenCardNumber) {
                    creditCardNumberEditText.setText(creditCardNumberEditText.getText() + " ");
                    creditCardNumberEditText.setSelection(10);
                } else if (currLenCardNumber == 14 && currLenCardNumber > prevLenCardNumber) {
                    creditCardNumberEditText.setText(creditCardNumberEditText.getText() + " ");
                    creditCardNumberEditText.setSelection(15);
                } else if (currLenCardNumber == 19 && currLenCardNumber > prevLenCardNumber) {
                    // At 19 characters ("1234 5678 9012 3456") only the cursor is placed at the
                    // end.
                    creditCardNumberEditText.setSelection(19);
                }

                // Spaces are stripped before counting, so focus moves to the month field once 16
                // digits are present.
                if (creditCardNumberEditText.getText().toString().replaceAll("\\s+", "").length() == 16) {
                    etExpiryMM.requestFocus();
                }
            }
        });

        credtCardCVVEditText = (EditText) findViewById(R.id.et_cvv);
        etExpiry = (EditText) findViewById(R.id.et_exp_yy);
        etExpiryMM = (EditText) findViewById(R.id.et_exp_mm);
        etExpiryYY = (EditText) findViewById(R.id.et_exp_yy);
        // Turns the month field into a valid two-digit month, moving focus to the year field when
        // it is complete.
        etExpiryMM.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                prevLenMM = currLenMM;
                currLenMM = etExpiryMM.getText().length();

                // The watcher removes itself while it rewrites the text and adds itself back at
                // the end, so its own setText calls do not run it again.
                etExpiryMM.removeTextChangedListener(this);
                // A single digit from 2 to 9 cannot start a longer month, so it is padded; typing
                // "5" gives "05" and focus moves to the year. A first digit of 0 or 1 waits for a
                // second digit.
                if (currLenMM == 1) {
                    if (!etExpiryMM.getText().toString().contains("1") && !etExpiryMM.getText().toString().contains("0")) {
                        etExpiryMM.setText("0" + etExpiryMM.getText());
                        etExpiryMM.setSelection(2);
                        etExpiryYY.requestFocus();
                    }
                } else if (currLenMM == 2) {

                    if (prevLenMM < currLenMM) {
                        // A second digit that makes a month above 12 starting with 1, such as
                        // "13", is removed and "1" stays; "12" or "09" is accepted and focus moves
                        // on.
                        if (Integer.parseInt(etExpiryMM.getText().toString()) > 12 && etExpiryMM.getText().toString().charAt(0) == '1') {
                            currLenMM = 1;
                            etExpiryMM.setText("1");
                            etExpiryMM.setSelection(1);
                        } else {
                            etExpiryYY.requestFocus();
                        }
                    } else {
                        // Any edit that leaves two characters without growing the text keeps only
                        // the first character.
                        currLenMM = 1;
                        etExpiryMM.setText(etExpiryMM.getText().subSequence(0, 1));
                        etExpiryMM.setSelection(1);
                    }
                }

                etExpiryMM.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        etExpiryYY.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // A two-digit year moves focus to the CVV field.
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

        // Turns the spinner position into a value through the hint offset; for example position 2
        // reads autoRecMinList index 1. The hint row and real options get different text colours.
        autoRecMinSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // At position 0 the hint row is showing, so no amount is chosen.
                if (autoRecMinSpinner.getSelectedItemPosition() > 0) {
                    selectedMinAmount = autoRecMinList.get(autoRecMinSpinner.getSelectedItemPosition() - 1).getValue();
                } else {
                    selectedMinAmount = "";
                }

                if (autoRecMinSpinner.getSelectedItemPosition() == 0) {
                    ((TextView) view).setTextColor(Color.parseColor("#4d73a4"));
                } else {
                    ((TextView) view).setTextColor(Color.parseColor("#00377d"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        autoRecValSpinner = (Spinner) findViewById(R.id.spinner_select_balance);
        autoRecValSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (autoRecValSpinner.getSelectedItemPosition() > 0) {
                    selectedRechargeBalance = autoRecValList.get(autoRecValSpinner.getSelectedItemPosition() - 1).getValue();
                } else {
                    selectedRechargeBalance = "";
                }

                if (autoRecValSpinner.getSelectedItemPosition() == 0) {
                    ((TextView) view).setTextColor(Color.parseColor("#4d73a4"));
                } else {
                    ((TextView) view).setTextColor(Color.parseColor("#00377d"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        countrySpinner = (Spinner) findViewById(R.id.spinner_select_country);
        // Tracks the chosen country name and sets the postal-code rules that go with it.
        countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                selectedCountry = countrySpinner.getSelectedItem().toString();
                Log.i(TAG, "selectedCountry " + selectedCountry);

                // For the country matching the usa string the postal code is numeric and at most
                // five characters; any other country allows free text of any length.
                if (selectedCountry.equalsIgnoreCase(getResources().getString(R.string.usa))) {
                    zipcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(5);
                    zipcodeEditText.setFilters(FilterArray);
                } else {
                    zipcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    zipcodeEditText.setFilters(new InputFilter[0]);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        zipcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Only for the country matching the canda string, a space is added once three
                // characters are typed, so "K1A" becomes "K1A " with the cursor at 4; deleting
                // back to three characters does not add it again because the length did not grow.
                if (selectedCountry.equalsIgnoreCase(getResources().getString(R.string.canda))) {
                    prevLenZipCode = currLenZipCode;
                    currLenZipCode = zipcodeEditText.getText().length();

                    if (currLenZipCode == 3 && currLenZipCode > prevLenZipCode) {
                        zipcodeEditText.setText(zipcodeEditText.getText() + " ");
                        zipcodeEditText.setSelection(4);
                    }
                }
            }
        });
    }

    /**
     * Shows the shared balance with a leading dollar sign, picks the status icon from the balance
     * colour, and gives that icon the add-balance click.
     */
    private void setValueInBalanceView() {
        BalanceSingleton balSin = BalanceSingleton.getInstance();
        balanceTv.setText("$" + balSin.getBalance());
        balanceStatus.setImageResource(BalanceSingleton.getImageResource(balSin.getColor()));
        BalanceSingleton.setAddBalanceClick(balanceStatus, this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back_button) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_submit_new) {

            // Both amounts must contain at least one digit; the hint row leaves them empty and
            // fails here.
            if (selectedMinAmount.replaceAll("\\D", "").length() == 0) {
                showDialogWithMessage(getResources().getString(R.string.please_select_mimimum_balance), false);
            } else if (selectedRechargeBalance.replaceAll("\\D", "").length() == 0) {
                showDialogWithMessage(getResources().getString(R.string.please_select_recharge_amount), false);
            } else {
                AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("AUTO RECHARGE - minimum balance", "Minimum_balance", selectedMinAmount, "Payment Settings");
                AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("AUTORECHARGE - minimum Recharge", "Minimum_recharge", selectedRechargeBalance, "Payment Settings");
                Log.i(TAG, "selectedCardIndex = " + selectedCardIndex);
                Log.i(TAG, "mlist.get(selectedCardIndex) " + (selectedCardIndex >= 0 ? mlist.get(selectedCardIndex) : ""));

                // A ticked new-card box opens the card form instead of submitting at once; the
                // payment is sent later from that form's submit button.
                if (addNewCardCheckbox.isChecked()) {
                    showAddCardOption();
                } else if (selectedCardIndex > 0) {
                    callAutoRechargeApi(false);
                } else {
                    showDialogWithMessage(getResources().getString(R.string.please_select_recharge_card), false);
                }
            }
        } else if (v.getId() == R.id.btn_submit_new_card) {

            handleNewCardSubmit();
        }
    }

    private void handleNewCardSubmit() {
        // Strips every non-digit, including the spaces added while typing, so the server gets only
        // the card digits.
        creditCardNumber = creditCardNumberEditText.getText().toString().replaceAll("\\D", "");
        creditCardCVV = credtCardCVVEditText.getText().toString();
        String et_exp_mm = etExpiryMM.getText().toString();
        String et_exp_yy = etExpiryYY.getText().toString();
        creditCardExpiredDate = etExpiryMM.getText().toString() + etExpiryYY.getText().toString();
        // Commas in name, address, city and state become spaces, so they cannot add extra fields
        // to the comma-joined address built in callAutoRechargeApi.
        firstName = firstNameEditText.getText().toString().replaceAll(",", " ");
        address = addressEditText.getText().toString().replaceAll(",", " ");
        city = cityEditText.getText().toString().replaceAll(",", " ");
        state = stateEditText.getText().toString().replaceAll(",", " ");
        email = emailEditText.getText().toString();

        zipCode = zipcodeEditText.getText().toString();


        // Every field must be non-empty and the email must be valid before the payment request is
        // sent.
        if (creditCardNumber.length() > 0 && creditCardCVV.length() > 0 && creditCardExpiredDate.length() > 0
                && firstName.length() > 0 && address.length() > 0 && city.length() > 0 && zipCode.length() > 0
                && state.length() > 0 && et_exp_mm.length() > 0 && et_exp_yy.length() > 0 && Util.isValidEmail(email)) {
            callAutoRechargeApi(true);
        } else if (!email.isEmpty() && !Util.isValidEmail(email)) {
            showDialogWithMessage(getResources().getString(R.string.valid_email), false);
        } else {
            showDialogWithMessage(getResources().getString(R.string.fill_up_all_info), false);
        }
    }

    /**
     * Builds either a new-card or a saved-card payment request with the chosen amounts and sends
     * it; the reply comes back as a String and is handled by processAutoRechargeResponse.
     */
    private void callAutoRechargeApi(boolean isNewCard) {

        Log.i(TAG, "***callAutoRechargeApi");
        if (isNewCard) {
            String fistname = firstName;
            // The address fields are sent as one comma-separated value in the order address, city,
            // state, postal code, country, email.
            String address1 = address + "," + city + "," + state + "," + zipCode + "," + selectedCountry + "," + email;
            String cardNumberFor = creditCardNumber;
            String cvvFor = creditCardCVV;
            String cardExpiry = creditCardExpiredDate;
            HashMap<String, String> hashMapAutoRecharge = XMLPostDataCreator.createParamForAutoRechargeWithNewCard(username, password, selectedMinAmount, selectedRechargeBalance, fistname, address1, cardNumberFor, cvvFor, cardExpiry);
            new CallPaymentApiTask(this, hashMapAutoRecharge, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            // dropdown position 0 is the hint row, so card entries are offset by one
            String selectedCardFileId = cardEntries.get(selectedCardIndex - 1).getCardfileID();
            String selectedCardDescription = cardEntries.get(selectedCardIndex - 1).getDescription();
            Log.i(TAG, "***selectedCardFileId = " + selectedCardFileId);
            Log.i(TAG, "***selectedCardDescription = " + selectedCardDescription);
            Log.i(TAG, "***selectedMinAmount = " + selectedMinAmount);
            Log.i(TAG, "***selectedRechargeBalance = " + selectedRechargeBalance);

            // A saved card is identified to the server only by its card file ID.
            HashMap<String, String> hashMapAutoRecharge = XMLPostDataCreator.createParamForAutoRechargeWithSavedCard(username, password, selectedMinAmount, selectedRechargeBalance, selectedCardFileId);
            new CallPaymentApiTask(this, hashMapAutoRecharge, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows a message with a single close button; with finish set to true, closing it also ends
     * this screen, which is used after a successful setup.
     */
    public void showDialogWithMessage(String msg, final boolean finish) {

        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView textMessage = (TextView) dialog.findViewById(R.id.alert_text);
        textMessage.setText(msg);
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        ((Button) dialog.findViewById(R.id.buttonClose)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if(finish){
                        finish();
                    }
                }
            }
        });
        // Skips showing the dialog while the activity is finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows a yes/no dialog whose yes button runs the step chosen by action: 1 logs a purchase
     * event and 2 deletes the card in mCardFileIdToDelete.
     */
    private void createTIGOConfirmDialog(String msg, final int action) {

        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        TextView textMessage = (TextView) dialog.findViewById(R.id.alert_text);
        textMessage.setText(msg);

        TextView alert_title = (TextView) dialog.findViewById(R.id.alert_title);
        alert_title.setVisibility(View.GONE);
        Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        buttonYes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Logs the purchase to the Facebook, Tune and Google Analytics event APIs.
                if (action == 1) {

                    AppEventsLogger.newLogger(AutoRechargeNewActivity.this).logEvent("Purchases");
                    Tune.getInstance().measureEvent("Purchases");
                    String userName = preferences.getString("username", "");
                    // Only the last four characters of the user name go into the analytics label,
                    // so "5551234567" becomes "4567"; names of four or fewer characters are sent
                    // whole.
                    if (userName.length() > 4)
                        userName = userName.substring(userName.length() - 4, userName.length());
                    ((MyApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Purchases")

                            .setAction("Credit Card")
                            .setLabel("Number_" + userName)
                            .build());

                } else if (action == 2) {
                    // The delete reply arrives in onResponse with par01 *UTTUPDCC.
                    callDeleteApi();
                }

            }
        });

        buttonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the card file ID stored by handleDeleteButton, so handleDeleteButton must run first.
     */
    private void callDeleteApi() {
        HashMap<String, String> hashMapDeleteCard = XMLPostDataCreator.createParamForDeleteCard(username, password, mCardFileIdToDelete);
        new CallApiTask(this, hashMapDeleteCard, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Swaps the main layout for the new-card form and asks for the country list that fills the
     * country spinner.
     */
    private void showAddCardOption() {
        addCardOptionVisible = true;
        findViewById(R.id.auto_rec_main_layout).setVisibility(View.GONE);
        findViewById(R.id.confirmation_layout).setVisibility(View.VISIBLE);

        loadCountryDataFromApi();
    }

    /**
     * Its reply arrives through onResponseWithRequestCode with the code #APPCOUNTRY.
     */
    private void loadCountryDataFromApi() {
        HashMap<String, String> singUphashMap = XMLPostDataCreator.createParamForSignUpCountry();
        new CallApiTask(this, singUphashMap, false, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Builds the country spinner from the country reply, keeping names and flag IDs in two arrays
     * in the same order; replies with any other code are ignored.
     */
    @Override
    public void onResponseWithRequestCode(Object response, String reqCode) {

        if (reqCode.equalsIgnoreCase("#APPCOUNTRY") && response instanceof ArrayList) {
            ArrayList<Country> countryArrayList = (ArrayList<Country>) response;
            countryNameList.clear();
            countries = new String[countryArrayList.size()];
            countryFlagList = new int[countryArrayList.size()];
            for (int i = 0; i < countryArrayList.size(); i++) {
                Log.i(TAG, "country name " + countryArrayList.get(i).getName());
                countryNameList.add(countryArrayList.get(i).getName());
                countries[i] = countryArrayList.get(i).getName();
                countryFlagList[i] = countryArrayList.get(i).getImageResId();
            }

            CustomAdapter adapter = new CustomAdapter(this, R.layout.spinner_rows, countries);
            countrySpinner.setAdapter(adapter);
            // Selecting position 0 runs the country listener, which sets the postal-code rules for
            // the first country.
            countrySpinner.setSelection(0);
        }
    }

    /**
     * Shows each country with its flag, using the drop_down layout for the closed spinner and
     * spinner_rows for the open list.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        String[] countryNames;

        @Override
        public int getCount() {
            return countryNames.length;
        }

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            countryNames = objects;
        }

        /**
         * Inflates a new row on every call without reusing the convert view. The flag is found by
         * turning the shown name into its English form and looking it up in the country map; a
         * name not in the map gets no flag image.
         */
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            Log.i(TAG, "[CustomAdapter] getDropDownView position = " + position);
            View view = getLayoutInflater().inflate(R.layout.spinner_rows, prnt, false);

            // The parent of a dropdown row is the popup's list view, whose divider height is set
            // to 0.
            removeDividers(prnt);
            TextView tv = (TextView) view.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480)
                tv.setTextSize(14);
            tv.setText(countryNames[position]);

            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            String countryNameInEnglish = Util.getCountryNameInEnglish(countryNames[position]);
            com.elvalio.itelmobiledialer.util.Country countryObj = CountryInfoProvider.countryNameToCountry.get(countryNameInEnglish);
            if (countryObj != null) {
                imageView.setImageResource(countryObj.flagDrawableId);
            }

            return view;
        }

        private void removeDividers(View view) {
            if (view instanceof ListView) {
                ((ListView) view).setDividerHeight(0);
            }
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        /**
         * The closed spinner gets the same text and flag lookup as the dropdown rows, with smaller
         * text when the screen width is 480 or less.
         */
        public View getCustomView(int position, View cnvtView, ViewGroup prnt) {
            View view = getLayoutInflater().inflate(R.layout.drop_down, prnt, false);

            Log.i(TAG, "[CustomAdapter] getCustomView ");
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            TextView tv = (TextView) view.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480)
                tv.setTextSize(14);
            tv.setText(countryNames[position]);

            String countryNameInEnglish = Util.getCountryNameInEnglish(countryNames[position]);
            com.elvalio.itelmobiledialer.util.Country countryObj = CountryInfoProvider.countryNameToCountry.get(countryNameInEnglish);
            if (countryObj != null) {
                imageView.setImageResource(countryObj.flagDrawableId);
            }

            return view;


        }
    }

    /**
     * Undoes showAddCardOption and clears the flag that onBackPressed checks.
     */
    private void hideAddCardOption() {
        addCardOptionVisible = false;
        findViewById(R.id.auto_rec_main_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.confirmation_layout).setVisibility(View.GONE);
    }

    /**
     * While the card form is showing, back returns to the main form instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (addCardOptionVisible) {
            hideAddCardOption();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Routes every reply by its par01 value; map replies come from the list, amount and delete
     * requests, and String replies from the payment requests.
     */
    @Override
    public void onResponse(Object response) {

        if (response instanceof HashMap) {
            HashMap<String, String> responseResult = (HashMap<String, String>) response;
            String responseInfo = responseResult.get("response");

            // A card-list reply whose par07 is "2" is handled as the saved-card reply; this test
            // must come before the plain card-list branch below, which matches the same par01.
            if ((responseResult.get("par01")).equals("*UTTLSTCC") && (responseResult.get("par07")).equals("2")) {
                if (TextUtils.isEmpty(responseInfo)) {
                    return;
                }
                savedCardEntries = XMLParser.getInstance().parseCardEntries(responseInfo);
                String cardDescription = "";
                String autoRechargeMinimum = "";
                String rechargeAmount = "";
                // The loop leaves the values of the last card in the list, or empty strings when
                // the list is empty, and only those are used for preselection.
                for (Card card : savedCardEntries) {
                     cardDescription = card.getDescription();
                     autoRechargeMinimum = card.getAutoRechargeMinimum();
                     rechargeAmount = card.getRechargeAmount();
                    Log.i(TAG, "savedCard Description = " + cardDescription);
                    Log.i(TAG, "savedCard getAutoRechargeMinimum = " + autoRechargeMinimum);
                    Log.i(TAG, "savedCard getRechargeAmount = " + rechargeAmount);
                }
                setSavedCardDropDownSelection(cardDescription,autoRechargeMinimum,rechargeAmount);
            } else if ((responseResult.get("par01")).equals("*UTTLSTCC")) {
                if (TextUtils.isEmpty(responseInfo)) {
                    return;
                }
                cardEntries = XMLParser.getInstance().parseCardEntries(responseInfo);

                // Rebuilds the dropdown labels with the hint first, keeping mlist in step with
                // cardEntries shifted by one.
                mlist.clear();
                mlist.add(getResources().getString(R.string.select_credit_debit_card));
                for (Card card : cardEntries) {
                    Log.i(TAG, "added card description = " + card.getDescription());
                    Log.i(TAG, "added card file id = " + card.getCardfileID());
                    mlist.add(card.getDescription());

                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_textview, mlist);
                dataAdapter.setDropDownViewResource(R.layout.spinner_item_textview);
                dropdownCards.setAdapter(dataAdapter);

                // A new list always starts at the hint row, so the user must choose a card again
                // after a reload.
                selectedCardIndex = 0;
                isCardListResponseFound = true;
                // Each of the three start-up branches checks the other two flags, so only the
                // reply that completes the set sends the saved-card request.
                if (isAutoRechargeValueResponseFound && isAutoRechargeMinValueResponseFound) {
                    callGetSavedCardApi();
                }
            } else if ((responseResult.get("par01")).equals("#AUTORECMIN")) {

                // The hint row goes first, so list index i appears at spinner position i + 1.
                autoRecMinList = XMLParser.getInstance().parseAutoRec(responseInfo);

                ArrayList<String> list = new ArrayList<>();
                list.add(getResources().getString(R.string.minimum_balance));
                for (AutoRecValues values : autoRecMinList) {
                    list.add(values.getFormatedValue());
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_textview, list);
                dataAdapter.setDropDownViewResource(R.layout.spinner_item_textview);
                autoRecMinSpinner.setAdapter(dataAdapter);

                isAutoRechargeMinValueResponseFound = true;
                if (isCardListResponseFound && isAutoRechargeValueResponseFound) {
                    callGetSavedCardApi();
                }
            } else if ((responseResult.get("par01")).equals("#AUTORECAMT")) {

                autoRecValList = XMLParser.getInstance().parseAutoRec(responseInfo);
                ArrayList<String> list = new ArrayList<>();
                list.add(getResources().getString(R.string.recharge_auto));
                for (AutoRecValues values : autoRecValList) {
                    list.add(values.getFormatedValue());
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_textview, list);
                dataAdapter.setDropDownViewResource(R.layout.spinner_item_textview);
                autoRecValSpinner.setAdapter(dataAdapter);
                isAutoRechargeValueResponseFound = true;
                if (isCardListResponseFound && isAutoRechargeMinValueResponseFound) {
                    callGetSavedCardApi();
                }

            } else if ((responseResult.get("par01")).equals("*UTTUPDCC")) {
                // Reads the text between the ErrorCode tags of the delete reply; "1" means the
                // card was removed and the card list is fetched again, and anything else, or
                // missing tags, shows the failure message.
                String str = responseInfo.trim();
                int startIndex = str.indexOf("<ErrorCode>");
                int endIndex = str.indexOf("</ErrorCode>");
                if (startIndex != -1 && endIndex != -1) {
                    // 11 is the length of "<ErrorCode>", so the substring starts right after the
                    // opening tag.
                    startIndex = startIndex + 11;
                    String code = str.substring(startIndex, endIndex);
                    if (code.compareTo("1") == 0) {
                        showDialogWithMessage(getResources().getString(R.string.card_successfully_removed), false);
                        callGetCardListApi();

                    } else
                        showDialogWithMessage(getResources().getString(R.string.card_removed_failed), false);
                } else
                    showDialogWithMessage(getResources().getString(R.string.card_removed_failed), false);
            }
        } else if (response instanceof String) {
            // Any String reply is treated as the result of a payment request.
            String str = (String) response;
            processAutoRechargeResponse(str);
        }
    }

    /**
     * Shows the server's Message text, or a default text when it is empty. An ErrorCode of exactly
     * "1" counts as success and closes the screen once the dialog is dismissed.
     */
    private void processAutoRechargeResponse(String str) {
        str = str.trim();
        int startIndex = str.indexOf("<ErrorCode>") + 11;
        int endIndex = str.indexOf("</ErrorCode>");

        // For example "<ErrorCode>1</ErrorCode><Message>OK</Message>" gives error "1" and message
        // "OK"; missing tags give empty strings, which count as failure with the default text.
        String error = getValue(str, "ErrorCode");
        String message = getValue(str, "Message");

        boolean success = error.equals("1");
        if (success) {
            if (message.isEmpty()) {
                message = getString(R.string.auto_recharge_configured);
            }
            showDialogWithMessage(message, true);
        } else {
            if (message.isEmpty()) {
                message = getString(R.string.auto_recharge_configured_failed);
            }
            showDialogWithMessage(message, false);
        }
    }

    /**
     * Returns the text between the first opening and first closing tag with the given name, or an
     * empty string when either tag is missing.
     */
    private String getValue(String str, String s) {
        int start = str.indexOf("<" + s + ">");
        int end = str.indexOf("</" + s + ">");
        if (start != -1 && end != -1) {
            // Skips "<", the tag name and ">"; for "ErrorCode" that is 9 + 2 = 11 characters.
            start = start + s.length() + 2;
            return str.substring(start, end);
        }
        return "";
    }

    /**
     * Stores the card file ID for callDeleteApi and asks the user to confirm before anything is
     * sent.
     */
    private void handleDeleteButton(int position) {
        mCardFileIdToDelete = cardEntries.get(position).getCardfileID();
        createTIGOConfirmDialog(getResources().getString(R.string.select_continue_to_del), 2);
    }
}
