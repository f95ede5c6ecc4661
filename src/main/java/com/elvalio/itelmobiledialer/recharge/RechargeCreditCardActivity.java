/*
 * Runs a two-page flow that charges a credit or debit card for a chosen recharge product. On
 * creation it requests the product list and the saved-card list. onResponse fills the amount
 * spinner and the card list, and the last row of that list stands for entering a new card.
 * Confirming moves to page two, which shows either the full new-card form or a CVV prompt for the
 * chosen saved card, and it also loads countries for the billing spinner. Submitting checks the
 * fields and asks for confirmation before sending the payment. The XML reply is then scanned for
 * ErrorCode to choose a success or failure dialog and to write a log entry.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallPaymentApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.Card;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.Product;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.CountryInfoProvider;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;
import com.tune.Tune;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RechargeCreditCardActivity extends Activity implements View.OnClickListener, OnApiResponseListener, OnBalanceResponseListener {

    /**
     * Request code for the card edit screen. onActivityResult fetches the card list again only
     * when a result comes back with this code and RESULT_OK.
     */
    private final static int EDIT_REQUEST_CODE = 1000;

    private static final int CONNECTION_TIMEOUT_IN_MILLS = 20000; //20 seconds timeout
    private static final int READ_TIMEOUT_IN_MILLS = 20000; //20 seconds timeout

    TextView balanceTextView = null;
    TextView footerTextView = null;

    /**
     * Entry 0 is the "select amount" prompt, so spinner position p maps to productsList index p -
     * 1.
     */
    ArrayList<String> productNames = new ArrayList<>();
    /**
     * Rebuilt from the country reply in onResponseWithRequestCode, alongside the countries array.
     */
    ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<Product> productsList;
    private TextView balanceTv;
    private ImageView balanceStatus;
    private Button addBalanceBtn;
    private CustomProgressDialog customProgressDialog;
    private TextView title;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    List<XmlParserProduct.ProductEntry> productEntries = null;
    List<XmlParserSavedCreditCards.CardEntry> cardEntries = null;

    private String[] countries;
    private Handler handler;

    private Spinner dropdown;
    private Spinner countrySpinner;
    private ScrollView amountLayout;
    private ScrollView confirmLayout;
    private EditText creditCardNumberEditText;
    private EditText credtCardCVVEditText;
    private EditText firstNameEditText;
    private EditText addressEditText;
    private EditText cityEditText;
    private EditText stateEditText;
    private EditText zipcodeEditText;
    private EditText emailEditText;
    private String selectedCountry = "";
    private EditText etExpiry;
    private EditText etExpiryMM;
    private EditText etExpiryYY;
    private EditText savedCVVEditText;
    private CheckBox saveCardCheckBox;
    /**
     * 1 while the amount and card selection page is shown, 2 while the payment details page is
     * shown. onBackPressed uses it to decide whether Back changes pages or leaves the activity.
     */
    private int pageDisplayed = 1;
    private String creditCardCVV;
    private String creditCardNumber;
    private String creditCardExpiredDate;
    private String firstName;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String email;
    private String selectedProduct;
    private String selectedProductName;
    private String selectedAmount;
    /**
     * Each prev/curr pair belongs to one formatting watcher and tells growth from deletion. Prev
     * starts at -1, so the first change always counts as growth.
     */
    private int prevLen = -1;
    private int currLen = 0;
    private int prevLenMM = -1;
    private int currLenMM = 0;
    private int savedPrevLenMM = -1;
    private int savedCurrLenMM = 0;
    private int prevLenCardNumber = -1;
    private int currLenCardNumber = 0;
    private int prevLenZipCode = -1;
    private int currLenZipCode = 0;
    private ProgressBar progressBar = null;
    private ListView lvCreditCards;
    /**
     * Position in mlist. -1 means no row is chosen, mlist.size() - 1 means the new-card row, and
     * any other value is also the matching index into cards.
     */
    private int selectedCardIndex = -1;
    private CreditCardAdapter savedCardAdapter;

    private Button submitButton;

    private Button confirmButton;
    private Button cancelButton;
    private EditText promoCouponEditText;
    private String TAG = "CreditCardActivity";
    private EditText savedExpiryMonth;
    private EditText savedExpiryYear;
    private EditText savedCardNumber;
    private String savedCardFileID;
    private String savedCVV;
    private String username;
    private String password;

    /**
     * Card descriptions from the server followed by exactly one "add new card" row, so row i
     * matches cards.get(i) for every row but the last.
     */
    private ArrayList<String> mlist;
    /**
     * Starts with room for 200 entries and is replaced by an array sized to the country list when
     * that list arrives.
     */
    private int[] countryFlagList = new int[200];

    /**
     * The views are looked up and their watchers and listeners attached before the two list
     * requests start, because the replies fill the dropdown and the card list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card);

        customProgressDialog = new CustomProgressDialog(this);
        // username and TEMP_PIN are read once here, and every request this activity sends passes
        // them on.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");
        // initView sets the title and the balance views. setValueInBalanceView and the page
        // switches need them from onResume onward.
        initView();
        handler = new Handler();

        promoCouponEditText = (EditText) findViewById(R.id.coupon_field);

        progressBar = (ProgressBar) findViewById(R.id.rn_progress);

        creditCardNumberEditText = (EditText) findViewById(R.id.et_creditcard_number);
        // Only the card number field reformats itself. The other fields are read as typed when the
        // form is submitted.
        creditCardNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Fills in a space between groups of four digits as the number is typed, giving
            // "1234 5678 9012 3456" (19 characters). The previous and current lengths are kept so
            // that a space is added only while the text grows. Deleting back to four characters
            // does not add the space again. Each setText here fires this watcher once more; that
            // nested call sees a length that matches no branch, so it changes nothing.
            @Override
            public void afterTextChanged(Editable s) {
                prevLenCardNumber = currLenCardNumber;
                currLenCardNumber = creditCardNumberEditText.getText().length();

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
                    creditCardNumberEditText.setSelection(19);
                }

                // Whitespace is stripped before counting, so the focus moves to the expiry month
                // once 16 digits are present, whatever the spacing.
                if (creditCardNumberEditText.getText().toString().replaceAll("\\s+", "").length() == 16) {
                    etExpiryMM.requestFocus();
                }
            }
        });

        credtCardCVVEditText = (EditText) findViewById(R.id.et_cvv);

        // etExpiry and etExpiryYY are both bound to the same year field.
        etExpiry = (EditText) findViewById(R.id.et_exp_yy);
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
                prevLenMM = currLenMM;
                currLenMM = etExpiryMM.getText().length();

                etExpiryMM.removeTextChangedListener(this);
                // A single digit other than 0 or 1 cannot start a two-digit month, so it is
                // completed at once, for example "5" becomes "05", and the focus jumps to the
                // year.
                if (currLenMM == 1) {
                    if (!etExpiryMM.getText().toString().contains("1") && !etExpiryMM.getText().toString().contains("0")) {
                        etExpiryMM.setText("0" + etExpiryMM.getText());
                        etExpiryMM.setSelection(2);
                        etExpiryYY.requestFocus();
                    }

                } else if (currLenMM == 2) {
                    if (prevLenMM < currLenMM) {
                        // A second digit that makes a month above 12 after a leading 1 is dropped,
                        // for example "13" becomes "1". Any valid month moves the focus to the
                        // year.
                        if (Integer.parseInt(etExpiryMM.getText().toString()) > 12 &&
                                etExpiryMM.getText().toString().charAt(0) == '1') {
                            etExpiryMM.setText("1");
                            etExpiryMM.setSelection(1);
                        } else
                            etExpiryYY.requestFocus();
                    } else {
                        // The length is 2 but did not grow, so the text is cut back to its first
                        // character. The listener is detached at this point, so currLenMM is set
                        // to 1 here to stay in step with the text.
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
                // Once two year digits are in, the focus moves to the CVV field.
                if (etExpiryYY.getText().length() == 2) {
                    credtCardCVVEditText.requestFocus();
                }
            }
        });

        savedExpiryMonth = (EditText) findViewById(R.id.et_saved_exp_mm);
        savedExpiryMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                savedPrevLenMM = savedCurrLenMM;
                savedCurrLenMM = savedExpiryMonth.getText().length();

                savedExpiryMonth.removeTextChangedListener(this);
                if (savedCurrLenMM == 1) {
                    if (!savedExpiryMonth.getText().toString().contains("1") && !savedExpiryMonth.getText().toString().contains("0")) {
                        savedExpiryMonth.setText("0" + savedExpiryMonth.getText());
                        savedExpiryMonth.setSelection(2);
                        savedExpiryYear.requestFocus();
                    }

                } else if (savedCurrLenMM == 2) {
                    if (savedPrevLenMM < savedCurrLenMM) {
                        if (Integer.parseInt(savedExpiryMonth.getText().toString()) > 12 &&
                                savedExpiryMonth.getText().toString().charAt(0) == '1') {
                            savedExpiryMonth.setText("1");
                            savedExpiryMonth.setSelection(1);
                        } else
                            savedExpiryYear.requestFocus();
                    } else {
                        savedCurrLenMM = 1;
                        savedExpiryMonth.setText(savedExpiryMonth.getText().subSequence(0, 1));
                        savedExpiryMonth.setSelection(1);
                    }
                }
                savedExpiryMonth.addTextChangedListener(this);
            }
        });

        savedExpiryYear = (EditText) findViewById(R.id.et_saved_exp_yy);
        savedExpiryYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once two year digits are in, the focus moves to the saved-card CVV field.
                if (savedExpiryYear.getText().length() == 2) {
                    savedCVVEditText.requestFocus();
                }
            }
        });

        savedCardNumber = (EditText) findViewById(R.id.et_saved_creditcard_number);

        firstNameEditText = (EditText) findViewById(R.id.et_firstname);
        addressEditText = (EditText) findViewById(R.id.address);
        cityEditText = (EditText) findViewById(R.id.city);
        stateEditText = (EditText) findViewById(R.id.state);
        zipcodeEditText = (EditText) findViewById(R.id.zip_code);
        emailEditText = (EditText) findViewById(com.pushwoosh.R.id.email);

        savedCVVEditText = (EditText) findViewById(R.id.et_cvv_saved);

        saveCardCheckBox = (CheckBox) findViewById(R.id.card_save_ask);

        dropdown = (Spinner) findViewById(R.id.spinner_select_amount_new);
        // Position 0 is the prompt. Any later position p reads product p - 1, so position 2 gives
        // productsList.get(1). selectedAmount is reset to "" on the prompt, and the confirm button
        // treats "" as no choice.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (dropdown.getSelectedItemPosition() > 0) {
                    selectedAmount = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductPrice();
                    selectedProduct = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductID();
                    selectedProductName = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductName();
                    String prodId = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductID();
                    //products clicked
                    AnalyticsUtil.getInstance(getApplicationContext()).sendProductClicked(selectedProductName, prodId, selectedAmount, String.valueOf(dropdown.getSelectedItemPosition()));
                } else {
                    selectedAmount = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        selectedAmount = "";

        countrySpinner = (Spinner) findViewById(R.id.spinner_select_country);
        // Every selection rewrites the zip field's input rules. Any other country replaces the
        // filters with an empty array, which also removes a 5-character limit set earlier.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCountry = countrySpinner.getSelectedItem().toString();
                // When the selected name equals the usa string, the zip code becomes numeric and
                // is limited to 5 characters.
                if (selectedCountry.equalsIgnoreCase(getResources().getString(R.string.usa))) {
                    zipcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(5);
                    zipcodeEditText.setFilters(FilterArray);
                } else {
                    zipcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    InputFilter[] FilterArray = new InputFilter[0];
                    zipcodeEditText.setFilters(FilterArray);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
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


        submitButton = (Button) findViewById(R.id.btn_submit);
        // The submit button is on page two and starts the checks and confirmation for the payment.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCreditCardRecharge();
            }
        });

        confirmButton = (Button) findViewById(R.id.btn_submit_new);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-digits are stripped before the emptiness check, so a price string with no
                // digits counts as no amount selected.
                if (selectedAmount.replaceAll("\\D", "").length() == 0) {
                    showDialogWithMessage(getResources().getString(R.string.please_select_amount), getString(R.string.done));
                } else if (selectedCardIndex == -1) {
                    showDialogWithMessage(getResources().getString(R.string.please_select_card));
                } else {
                    // The country list is requested on every successful confirm. Its reply
                    // replaces the spinner's adapter and selects the first country.
                    loadCountryDataFromApi();
                    AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Checkout Started", selectedProduct, "Recharge", selectedProductName, selectedAmount, "CREDIT/DEBIT CARD");
                    updateLayoutToPageTwo();
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        amountLayout = (ScrollView) findViewById(R.id.amount_selection_layout);
        confirmLayout = (ScrollView) findViewById(R.id.confirmation_layout);

        // Replaces this thread's StrictMode policy with one that permits everything, so StrictMode
        // reports nothing for work done on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        selectedCardIndex = -1;

        lvCreditCards = (ListView) findViewById(R.id.lvCreditCards);
        mlist = new ArrayList<>();

        savedCardAdapter = new CreditCardAdapter();

        lvCreditCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Re-setting the adapter makes the list rebuild its rows. CreditCardAdapter fills a
            // row only when it inflates a new one, so this is how the check mark moves to the
            // tapped row.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCardIndex = position;
                lvCreditCards.setAdapter(savedCardAdapter);
            }
        });

        // Both replies arrive in onResponse. There the product list comes back as an ArrayList and
        // the card list as a HashMap tagged by par01.
        callGetProdListApi();
        callGetCardListApi();

    }

    private void initView() {
        //top views
        title = (TextView) findViewById(com.pushwoosh.R.id.title);
        title.setText(getString(R.string.credit_or_debit_card));

        //balance views
        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);
    }

    /**
     * Product list request. Its ArrayList reply fills the amount dropdown in onResponse.
     */
    private void callGetProdListApi() {
        HashMap pram = XMLPostDataCreator.createParamForProdList();
        new CallApiTask(this, pram, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Saved-card list request. It runs again after a card is removed and after an edit returns
     * RESULT_OK.
     */
    private void callGetCardListApi() {
        HashMap pram = XMLPostDataCreator.createParamForCardList(username, password, false);
        new CallApiTask(this, pram, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        // The switch acts only on back_button and ignores any other view.
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void setValueInBalanceView() {
        // An empty cached balance triggers a balance request, whose reply calls onBalanceResponse
        // and comes back here. Otherwise the cached value is shown with a leading "$" and an icon
        // chosen from the cached colour.
        BalanceSingleton instance = BalanceSingleton.getInstance();
        if (TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {
            callShortBalanceReq();
        } else {
            balanceTv.setText("$" + instance.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(instance.getColor()));
        }

        balanceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The balance request's reply comes back through onBalanceResponse.
     */
    public void callShortBalanceReq() {
        HashMap prams = XMLPostDataCreator.createParamForShortBalance(username, password);
        new ShortBalanceApiCallTask(prams, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBalanceResponse() {
        setValueInBalanceView();
    }

    @Override
    public void onResponse(Object response) {

        if (response instanceof ArrayList) {
            productsList = (ArrayList) response;
            // The prompt goes in first so that spinner positions line up with productsList shifted
            // by one.
            productNames.add(getResources().getString(R.string.select_amount));
            for (Product product : productsList) {
                productNames.add(product.getProductName());
            }

            ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_textview, productNames);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_item_textview);
            dropdown.setAdapter(arrayAdapter);
        } else if (response instanceof HashMap) {
            HashMap<String, String> object = (HashMap<String, String>) response;
            String _response = object.get("response");
            String par01 = object.get("par01");
            if (par01.equals("*UTTLSTCC")) {
                // mlist is cleared first so that a second fetch, after a removal or an edit, does
                // not repeat rows. An empty reply leaves only the add-new row.
                mlist.clear();
                if (!_response.isEmpty()) {
                    cards = XMLParser.getInstance().parseCardEntries(_response);

                    for (Card card : cards) {
                        mlist.add(card.getDescription());
                    }
                }
                mlist.add(getResources().getString(R.string.add_new_card));

                // Row 0 is preselected. With no saved cards, that row is the add-new row, so page
                // two then opens the full form.
                selectedCardIndex = 0;
                lvCreditCards.setAdapter(savedCardAdapter);
            } else if (par01.equals("*UTTUPDCC")) {
                // The text between the first <ErrorCode> and </ErrorCode> decides the result. "1"
                // counts as removed and the list is fetched again. Any other code, or missing
                // tags, shows the failure message.
                String xmlString = _response.trim();
                int errorCodeStartIndex = xmlString.indexOf("<ErrorCode>");
                int errorCodeEndIndex = xmlString.indexOf("</ErrorCode>");
                if (errorCodeStartIndex != -1 && errorCodeEndIndex != -1) {
                    String errorCode = xmlString.substring(errorCodeStartIndex + "<ErrorCode>".length(), errorCodeEndIndex);
                    if (errorCode.compareTo("1") == 0) {
                        showDialogWithMessage(getResources().getString(R.string.card_successfully_removed));
                        callGetCardListApi();
                    } else showDialogWithMessage(getResources().getString(R.string.card_removed_failed));
                } else {
                    showDialogWithMessage(getResources().getString(R.string.card_removed_failed));
                }
            }
        } else if (response instanceof String) {
            processMultiphoneWebServiceResponse((String) response);
        }
    }

    @Override
    public void onResponseWithRequestCode(Object response, String requestCode) {
        if (requestCode.equalsIgnoreCase("#APPCOUNTRY") && response instanceof ArrayList) {
            ArrayList<Country> countryArrayList = (ArrayList<Country>) response;
            countryNames.clear();


            countries = new String[countryArrayList.size()];
            countryFlagList = new int[countryArrayList.size()];
            for (int i = 0; i < countryArrayList.size(); i++) {
                Log.i(TAG, "country name " + countryArrayList.get(i).getName());
                countryNames.add(countryArrayList.get(i).getName());

                countries[i] = countryArrayList.get(i).getName();
                countryFlagList[i] = countryArrayList.get(i).getImageResId();
            }

            countrySpinner.setAdapter(new CustomAdapter(this, R.layout.spinner_rows, countries));
            // Selecting position 0 fires the country listener, which sets the zip field rules for
            // the first country.
            countrySpinner.setSelection(0);
        }
    }

    /**
     * Called from the confirm button. The reply comes back through onResponseWithRequestCode.
     */
    private void loadCountryDataFromApi() {
        HashMap pram = XMLPostDataCreator.createParamForSignUpCountry();
        new CallApiTask(this, pram, false, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Spinner adapter that shows each country name with a flag. The flag is found by converting
     * the name to English and looking it up in CountryInfoProvider, and it is left unset when the
     * lookup fails.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        String[] countryNames;

        public CustomAdapter(Context context, int textViewResourceId,
                             String[] objects) {
            super(context, textViewResourceId, objects);
            this.countryNames = objects;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // Inflates a new spinner_rows view on every call instead of reusing cnvtView.
            Log.i(TAG, "[CustomAdapter] getDropDownView position = " + position);
            View customView = getLayoutInflater().inflate(R.layout.spinner_rows, prnt, false);
            // Removes the dividers from the dropdown list that hosts these rows.
            removeDividers(prnt);

            TextView countryTextview = (TextView) customView.findViewById(R.id.country);
            // On screens 480 pixels wide or less, the text is shrunk to size 14.
            if (RootActivity.SCREEN_WIDTH <= 480) {
                countryTextview.setTextSize(14);
            }
            countryTextview.setText(countryNames[position]);
            ImageView flagImageView = (ImageView) customView.findViewById(com.karumi.dexter.R.id.image);
            String englishName = Util.getCountryNameInEnglish(countryNames[position]);
            final com.elvalio.itelmobiledialer.util.Country country = CountryInfoProvider.countryNameToCountry.get(englishName);
            if (null != country) {
                flagImageView.setImageResource(country.flagDrawableId);
            }
            return customView;
        }

        /**
         * Does nothing unless the given view is a ListView.
         */
        private void removeDividers(View view) {
            if (view instanceof ListView) {
                ((ListView) view).setDividerHeight(0);
            }
        }

        /**
         * The count comes from the array kept in this adapter, which is the same array passed to
         * the superclass.
         */
        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        public View getCustomView(int position, View cnvtView, ViewGroup prnt) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.drop_down, prnt,
                    false);
            Log.i(TAG, "[CustomAdapter] getCustomView ");

            ImageView flagImageView = (ImageView) mySpinner
                    .findViewById(com.karumi.dexter.R.id.image);
            TextView countryTextview = (TextView) mySpinner
                    .findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                countryTextview.setTextSize(14);
            }
            countryTextview.setText(countryNames[position]);

            String englishName = Util.getCountryNameInEnglish(countryNames[position]);
            final com.elvalio.itelmobiledialer.util.Country country = CountryInfoProvider.countryNameToCountry.get(englishName);
            if (null != country) {
                flagImageView.setImageResource(country.flagDrawableId);
            }
            return mySpinner;
        }
    }


    /**
     * Saved cards parsed from the card-list reply. Index i matches row i of mlist.
     */
    ArrayList<Card> cards;

    /**
     * Builds the saved-card rows from mlist. The last row is styled as the add-new entry, with no
     * delete or edit buttons and the blue theme colour. A row is filled only when convertView is
     * null, and a recycled view is returned unchanged.
     */
    public class CreditCardAdapter extends BaseAdapter {

        private LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.saved_credit_card_list_item, null);

                ViewHolder holder = new ViewHolder();
                holder.radioButton = (CheckBox) convertView.findViewById(R.id.radioButton);
                holder.tvCreditCard = (TextView) convertView.findViewById(R.id.tvCreditCard);
                holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
                holder.btnEdit = (Button) convertView.findViewById(R.id.btnEdit);

                holder.tvCreditCard.setText(mlist.get(position));

                // The last row is always the add-new entry appended in onResponse.
                if (position == mlist.size() - 1) {
                    holder.btnDelete.setVisibility(View.GONE);
                    holder.btnEdit.setVisibility(View.GONE);

                    holder.tvCreditCard.setTextColor(ContextCompat.getColor(RechargeCreditCardActivity.this.getApplicationContext(), R.color.theme_color_blue_light));
                } else {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.btnEdit.setVisibility(View.VISIBLE);

                    holder.tvCreditCard.setTextColor(Color.parseColor("#898989"));
                }

                // The check box is only ever checked here. Rows other than selectedCardIndex keep
                // the state they were inflated with.
                if (selectedCardIndex == position) {
                    holder.radioButton.setChecked(true);
                }

                holder.radioButton.setTag(holder);
                holder.btnDelete.setTag(holder);

                // The captured position is used as an index into cards. That index is valid
                // because the last row, the only one without a card, has its buttons hidden.
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        handleDeleteButton(position);
                    }
                });

                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleEdit(position);
                    }
                });
            }


            return convertView;
        }
    }

    /**
     * Written by handleDeleteButton before the confirmation dialog opens, and read by
     * callDeleteApi after Yes is pressed.
     */
    private String mCardFileIdToDelete;

    /**
     * Holds the row's views. It is stored as the tag of the check box and the delete button.
     */
    public class ViewHolder {
        private CheckBox radioButton;
        private TextView tvCreditCard;
        private Button btnDelete;
        private Button btnEdit;
    }

    /**
     * Only records the card and asks for confirmation. Action type 2 makes Yes call callDeleteApi.
     */
    private void handleDeleteButton(int index) {
        mCardFileIdToDelete = cards.get(index).getCardfileID();

        createTIGOConfirmDialog(getResources().getString(R.string.select_continue_to_del), 2);
    }

    /**
     * Passes the Card as a Serializable under "card" inside a bundle stored as "bundle". A
     * RESULT_OK return fetches the list again.
     */
    private void handleEdit(int index) {
        Card card = cards.get(index);

        Intent intent = new Intent(RechargeCreditCardActivity.this, CreditCardEditActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);

        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, EDIT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            callGetCardListApi();
        }
    }

    /**
     * Shows the cached balance, or requests it if nothing is cached, then always asks for a fresh
     * balance, so an empty cache sends two requests.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setValueInBalanceView();
        callShortBalanceReq();

        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Credit or debit");
    }

    /**
     * Also hides secure_layout, which updateLayoutToPageTwo does not touch.
     */
    private void updateLayoutToPageOne() {
        pageDisplayed = 1;
        RelativeLayout secureLayout = (RelativeLayout) findViewById(R.id.secure_layout);
        secureLayout.setVisibility(View.GONE);
        amountLayout.setVisibility(View.VISIBLE);
        confirmLayout.setVisibility(View.GONE);
        title.setText(getString(R.string.credit_or_debit_card));
    }

    /**
     * On page two, Back returns to page one and reports the order as cancelled instead of closing
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (pageDisplayed == 2) {
            updateLayoutToPageOne();
            AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Cancelled", selectedProduct, "Recharge", selectedProductName, selectedAmount, "CREDIT/DEBIT CARD");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The new-card row shows the full card form. A saved card shows only the CVV and expiry
     * inputs, with its description as the prompt.
     */
    private void updateLayoutToPageTwo() {
        pageDisplayed = 2;
        amountLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);

        if (selectedCardIndex == mlist.size() - 1) {
            LinearLayout cardInputDetails = (LinearLayout) findViewById(R.id.cardInputDetails);
            cardInputDetails.setVisibility(View.VISIBLE);

            LinearLayout cardInputForSavedCards = (LinearLayout) findViewById(R.id.cardInputForSavedCards);
            cardInputForSavedCards.setVisibility(View.GONE);

            title.setText(getString(R.string.add_new_card));
            AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Credit or debit - add new card", "Payment Settings");
        } else {
            TextView savedCardInfoText = (TextView) findViewById(R.id.saved_card_info_text);
            savedCardInfoText.setText(getResources().getString(R.string.enter_cvv_number_for) + " " + cards.get(selectedCardIndex).getDescription());

            // The saved CVV is cleared on each visit so that a value from an earlier card is not
            // sent.
            savedCVVEditText.setText("");

            LinearLayout cardInputForSavedCards = (LinearLayout) findViewById(R.id.cardInputForSavedCards);
            cardInputForSavedCards.setVisibility(View.VISIBLE);

            LinearLayout cardInputDetails = (LinearLayout) findViewById(R.id.cardInputDetails);
            cardInputDetails.setVisibility(View.GONE);

            savedCardNumber.setText(cards.get(selectedCardIndex).getDescription());
            AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Credit or debit - Selected card", "selected_current_card", cards.get(selectedCardIndex).getDescription(), "Payment Settings");
        }
        AnalyticsUtil.getInstance(getApplicationContext()).sendCardSelectedAmountEvent("Credit or debit - Selected amount", "CREDIT/DEBIT CARD", selectedAmount);

    }

    private void handleCreditCardRecharge() {
        // New-card path. The card number keeps only its digits, so "1234 5678 9012 3456" becomes
        // "1234567890123456".
        if (selectedCardIndex == mlist.size() - 1) {
            creditCardNumber = creditCardNumberEditText.getText().toString().replaceAll("\\D", "");
            creditCardCVV = credtCardCVVEditText.getText().toString();
            String expiryMM = etExpiryMM.getText().toString();
            String expiryYY = etExpiryYY.getText().toString();
            // Month and year are joined without a separator, so "05" and "27" give "0527".
            creditCardExpiredDate = etExpiryMM.getText().toString() + etExpiryYY.getText().toString();
            // Commas become spaces in name, address, city and state because callRechargeApi joins
            // these fields with commas.
            firstName = firstNameEditText.getText().toString().replaceAll(",", " ");
            address = addressEditText.getText().toString().replaceAll(",", " ");
            city = cityEditText.getText().toString().replaceAll(",", " ");
            state = stateEditText.getText().toString().replaceAll(",", " ");
            email = emailEditText.getText().toString();
            zipCode = zipcodeEditText.getText().toString();

            // Every field must be non-empty and the email valid before the confirmation dialog is
            // shown.
            if (creditCardNumber.length() > 0 &&
                    creditCardCVV.length() > 0 &&
                    creditCardExpiredDate.length() > 0 &&
                    firstName.length() > 0 &&
                    address.length() > 0 &&
                    city.length() > 0 &&
                    zipCode.length() > 0 &&
                    state.length() > 0 &&
                    expiryMM.length() > 0 &&
                    expiryYY.length() > 0 && Util.isValidEmail(email)) {
                double doubleAmount = Double.parseDouble(selectedAmount);
                // Formats the price with two decimals, so "10" shows as "10.00".
                String amount = String.format("%.2f", doubleAmount);

                String cardNo = "";

                // Only the last four digits go into the message, so "1234567890123456" shows as
                // xxxx-3456. Four or fewer digits are shown whole.
                if (creditCardNumber.length() > 4) {
                    cardNo = creditCardNumber.substring(creditCardNumber.length() - 4, creditCardNumber.length());
                } else {
                    cardNo = creditCardNumber;
                }
                createTIGOConfirmDialog(getResources().getString(R.string.card_alert_message1) + " xxxx-" + cardNo + " " + getResources().getString(R.string.card_alert_message2) + " $" + amount + getResources().getString(R.string.card_alert_message3), 1);
            } else if (!email.isEmpty() && !Util.isValidEmail(email)) {
                showDialogWithMessage(getResources().getString(R.string.valid_email));
            } else {
                showDialogWithMessage(getResources().getString(R.string.fill_up_all_info));
            }
        } else {
            // Saved-card path. The saved expiry fields are only checked for content here.
            // callRechargeApi sends the CVV and the card file ID.
            savedCVV = savedCVVEditText.getText().toString();
            savedCardFileID = cards.get(selectedCardIndex).getCardfileID();
            String cardNo = cards.get(selectedCardIndex).getDescription();

            if (savedCVV.length() > 0 &&
                    savedCardFileID.length() > 0 &&
                    savedExpiryYear.length() > 0 &&
                    savedExpiryMonth.length() > 0) {
                double doubleAmount = Double.parseDouble(selectedAmount);
                String amount = String.format("%.2f", doubleAmount);
                createTIGOConfirmDialog(getResources().getString(R.string.card_alert_message1) + " " + cardNo + " " + getResources().getString(R.string.card_alert_message2) + " $" + amount + getResources().getString(R.string.card_alert_message3), 1);
            } else {
                showDialogWithMessage(getResources().getString(R.string.fill_up_all_info));
            }
        }
    }

    /**
     * Shared Yes/No dialog. actionType 1 starts the payment and 2 removes the card marked for
     * deletion. Any other value just closes the dialog.
     */
    private void createTIGOConfirmDialog(String confirmationMessage, final int actionType) {
        final Dialog dialog = new Dialog(RechargeCreditCardActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvConfirmationMsg = (TextView) dialog.findViewById(R.id.alert_text);
        tvConfirmationMsg.setText(confirmationMessage);
        TextView title = (TextView) dialog.findViewById(R.id.alert_title);
        title.setVisibility(View.GONE);

        final Button yesBtn = (Button) dialog.findViewById(R.id.buttonYes);
        Button noBtn = (Button) dialog.findViewById(R.id.buttonNo);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the action starts, so Yes cannot be pressed twice
                // on the same dialog.
                dialog.dismiss();
                if (actionType == 1) {
                    AnalyticsUtil.getInstance(getApplicationContext()).sendRechargeStartedEvent("Manage payment - credit-debit card", "CREDIT/DEBIT CARD");

                    callRechargeApi();

                    AppEventsLogger.newLogger(RechargeCreditCardActivity.this).logEvent("Purchases");
                    Tune.getInstance().measureEvent("Purchases");

                    // Only the last four characters of the username go into the event label, so
                    // "123456789" is sent as "Number_6789".
                    String username = preferences.getString("username", "");
                    if (username.length() > 4) {
                        username = username.substring(username.length() - 4, username.length());
                    }
                    Tracker defaultTracker = ((MyApplication) getApplication()).getDefaultTracker();
                    defaultTracker.send(new HitBuilders.EventBuilder().setCategory("Purchases").setAction("Credit Card").setLabel("Number_" + username).build());
                } else if (actionType == 2) {
                    callDeleteApi();
                }
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Skips showing the dialog when the activity is finishing, since its window is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The reply arrives in onResponse as a HashMap, where the removal branch reads its ErrorCode.
     */
    private void callDeleteApi() {
        HashMap pram = XMLPostDataCreator.createParamForDeleteCard(username, password, mCardFileIdToDelete);
        new CallApiTask(this, pram, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Here ErrorCode "0" means success, unlike the card-removal reply, where success is "1". On
     * success, the balance is refreshed and the transaction is logged and shown.
     */
    private void processMultiphoneWebServiceResponse(String response) {
        progressBar.setVisibility(View.GONE);
        String xmlString = response.trim();

        int errorCodeStartIndex = xmlString.indexOf("<ErrorCode>");
        int errorCodeEndIndex = xmlString.indexOf("</ErrorCode>");
        String errorCode = getValue(xmlString, "ErrorCode");

        if (errorCode.equals("0")) {
            callShortBalanceReq();
            // successful transaction
            String transactionId = getValue(xmlString, "TransactionID");
            String amount = getValue(xmlString, "Amount");
            String tax = getValue(xmlString, "Tax");
            String PaymentForm = getValue(xmlString, "PaymentForm");

            AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Completed", selectedProduct, "Recharge", selectedProductName, selectedAmount, "CREDIT/DEBIT CARD");

            createRechargeLog(transactionId, amount, errorCode);
            showSuccessfulDialogWithMessage(getString(R.string.credit_card), transactionId, amount, tax, PaymentForm);
        } else {
            showFailedDialog(getValue(xmlString, "Message"));

            //failed transaction
            String transactionId = getValue(xmlString, "TransactionID");
            String amount = getValue(xmlString, "Amount");

            // A failed payment is logged only when the reply carries both a transaction ID and an
            // amount.
            if (!TextUtils.isEmpty(transactionId) && !TextUtils.isEmpty(amount)) {
                createRechargeLog(transactionId, amount, errorCode);
            }

            AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Failed", selectedProduct, "Recharge", selectedProductName, selectedAmount, "CREDIT/DEBIT CARD");
        }
    }

    /**
     * The card argument is the reply's PaymentForm. When it is empty, the text is built from the
     * new card's last four digits or from the saved card's type and number.
     */
    private void showSuccessfulDialogWithMessage(String method, String transactionId, String amount, String tax, String card) {
        final Dialog dialog = new Dialog(RechargeCreditCardActivity.this);
        dialog.setContentView(R.layout.alert_dialog_successful_recharge);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.card_layout).setVisibility(View.VISIBLE);

        TextView tvMethod = (TextView) dialog.findViewById(R.id.method);
        TextView tvAmount = (TextView) dialog.findViewById(R.id.amount);
        TextView tvTax = (TextView) dialog.findViewById(R.id.tax);
        TextView tvTotal = (TextView) dialog.findViewById(R.id.total);
        TextView tvTransactionId = (TextView) dialog.findViewById(R.id.transaction_id);
        TextView cardTextView = (TextView) dialog.findViewById(R.id.card);

        tvTransactionId.setText(transactionId);
        tvMethod.setText(method);

        // Values that do not parse become 0.0, and doubles print with Double.toString, so "10" and
        // "0.5" show as $10.0, $0.5 and a total of $10.5.
        Double _amount = getParsedDoubleVal(amount);
        Double _tax = getParsedDoubleVal(tax);
        Double total = _amount + _tax;

        tvAmount.setText("$" + _amount);
        tvTax.setText("$" + _tax);
        tvTotal.setText("$" + total);


        if (card.isEmpty()) {
            if (selectedCardIndex == mlist.size() - 1) {
                String strEndingIn = getString(R.string.ending_in);
                cardTextView.setText(strEndingIn + " (" + creditCardNumber.substring(creditCardNumber.length() - 4) + ")");
            } else {
                cardTextView.setText(cards.get(selectedCardIndex).getType() + getString(R.string.ending_in) + " (" + cards.get(selectedCardIndex).getCreditCard() + ")");
            }
        } else {
            cardTextView.setText(card);
        }

        Button done = (Button) dialog.findViewById(R.id.buttonDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done closes the dialog and then finishes the activity, so a successful payment
                // ends this screen.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    finish();
                }
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Credit card confirmation (modal)");
    }

    /**
     * Writes the recharge as a call log row with viewType 2 and the current time in milliseconds.
     * ErrorCode "0" is stored as topUpStatus "1", and any other code as "0".
     */
    private void createRechargeLog(String transactionId, String amount, String status) {
        CallLogEntry callLogEntry = new CallLogEntry();
        callLogEntry.transactionId = transactionId;
        callLogEntry.time = new Date().getTime();
        callLogEntry.number = getString(R.string.balance_added);
        callLogEntry.viewType = 2;
        callLogEntry.topUpProdName = "Credit Card";
        callLogEntry.topUpAmount = amount;
        callLogEntry.topUpDetails = "";
        callLogEntry.topUpValidity = "";
        callLogEntry.topUpStatus = "";

        if (status.equals("0")) {
            callLogEntry.topUpStatus = "1";
        } else {
            callLogEntry.topUpStatus = "0";
        }
        DataHelper.getInstance(getApplicationContext()).createRechargeCallLog(callLogEntry);
    }

    /**
     * Returns 0.0 when the text is not a number, so the dialog still shows a figure.
     */
    private Double getParsedDoubleVal(String amt) {
        Double d = 0.0;
        try {
            d = Double.parseDouble(amt);
        } catch (NumberFormatException nfe) {

        }
        return d;
    }

    /**
     * Takes the text between the first opening and closing tags. The offset of name length + 2
     * skips "<" and ">". For "<Amount>5.00</Amount>" the value runs from index 8 to 12, giving
     * "5.00". Either tag missing gives "".
     */
    private String getValue(String xml, String xmlTag) {
        String value = "";
        int tagStartIndex = xml.indexOf("<" + xmlTag + ">");
        int tagEndIndex = xml.indexOf("</" + xmlTag + ">");
        if (tagStartIndex != -1 && tagEndIndex != -1) {
            value = xml.substring(tagStartIndex + xmlTag.length() + 2, tagEndIndex);
        }
        return value;
    }


    private void callRechargeApi() {
        HashMap param;
        // New-card payment. The fields are joined with commas, which is why
        // handleCreditCardRecharge replaced commas in them.
        if (selectedCardIndex == mlist.size() - 1) {
            String customerData = firstName + "," + email;
            // Produces "addr,,city,state,zip,country,," with an empty field after the address and
            // two trailing empty fields.
            String billingAddress = address + "," + "," + city + "," + state + "," + zipCode + "," + selectedCountry + "," + "," ;
            // Produces "number,cvv,MMYY" from the values saved in handleCreditCardRecharge.
            String cardData = creditCardNumber + "," + creditCardCVV + "," + creditCardExpiredDate;
            param = XMLPostDataCreator.createParamForRechargeWithNewCard(username, password, selectedProduct,
                    customerData, billingAddress, cardData, saveCardCheckBox.isChecked(), promoCouponEditText.getText().toString());
            // The String reply reaches onResponse, which passes it to
            // processMultiphoneWebServiceResponse.
            new CallPaymentApiTask(this, param, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Saved-card payment, sent with the CVV and card file ID saved by
            // handleCreditCardRecharge.
            param = XMLPostDataCreator.createParamForRechargeWithSavedCard(username, password,
                    savedCVV, selectedProduct, savedCardFileID, promoCouponEditText.getText().toString());
            new CallPaymentApiTask(this, param, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    /**
     * Broadcasts the new amount under the update_balance key, and updates balanceTextView only
     * when that view is set.
     */
    public void updateBalance(String amount) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_balance", amount);

        String balanceTextStr = "<b>BALANCE</b>  " + amount;
        if (balanceTextView != null) {
            balanceTextView.setText(Html.fromHtml(balanceTextStr));
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this app's
     * process.
     */
    private void sendMessage(String key, String message) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, message);
        LocalBroadcastManager.getInstance(RechargeCreditCardActivity.this).sendBroadcast(intent);
    }

    /**
     * The yes and no buttons are hidden, leaving only a close button that dismisses the dialog.
     */
    public void showDialogWithMessage(final String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvConfirmationMsg = (TextView) dialog.findViewById(R.id.alert_text);
        tvConfirmationMsg.setText(msg);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        Button close = (Button) dialog.findViewById(R.id.buttonClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same as the one-argument form, except that the close button shows btnText.
     */
    public void showDialogWithMessage(final String msg, String btnText) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvConfirmationMsg = (TextView) dialog.findViewById(R.id.alert_text);
        tvConfirmationMsg.setText(msg);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        Button close = (Button) dialog.findViewById(R.id.buttonClose);
        close.setText(btnText);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The close button says "try again" but only dismisses the dialog, so the form and page stay
     * as they were for another attempt.
     */
    private void showFailedDialog(String failedMessage) {
        final Dialog dialog = new Dialog(RechargeCreditCardActivity.this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvConfirmationMsg = (TextView) dialog.findViewById(R.id.alert_text);
        tvConfirmationMsg.setText(failedMessage);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        Button close = (Button) dialog.findViewById(R.id.buttonClose);
        close.setText(getString(R.string.try_again));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }
}
