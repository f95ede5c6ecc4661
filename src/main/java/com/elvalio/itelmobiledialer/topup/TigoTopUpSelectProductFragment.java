/*
 * Lets the user pick a top-up product and amount for one phone number, check the cost against the
 * account balance, and submit the top-up. The fragment's arguments supply the number, flag,
 * country code and, optionally, an earlier log entry and a number-test result. That result's
 * comma-separated lists become the products. Choosing a product name fills the amount spinner with
 * that product's entries, and choosing an amount fills in description, validity, fee and total.
 * Review and then send start a top-up request, and its success callback builds a call log entry
 * and switches to history. Promo and call-rate requests run in the background and answer through
 * onResponse. Both spinners keep a "select" placeholder as their last entry.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallTopUpApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnTopUpApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomSpinner;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.TigoTopUpLogEntry;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.PromoWebViewActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.CheckPromos;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCTRATE;
import com.elvalio.itelmobiledialer.responsemodels.MakeTopUpResult;
import com.elvalio.itelmobiledialer.responsemodels.PhoneNumberTestResult;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Acts as the click listener for its own views, as the callback for the promo and call-rate
 * requests (onResponse), and as the callback for the number-test and make-top-up requests
 * (onTopUpApiSuccessResponse).
 */
public class TigoTopUpSelectProductFragment extends Fragment implements View.OnClickListener, OnApiResponseListener, OnTopUpApiResponseListener {
    private TextView operatorName;
    private int countryFlagRes;
    private ImageView countryFlag;
    private TextView contactName, contactNumber;
    private TextView description;
    private TextView validity;
    private View rootTopUp;
    private View rootLinear;
    private Button sendTopUp;
    private Button reviewTopUp;
    private CustomSpinner productNameSpinner;
    private CustomSpinner amountSpinner;
    private TextView selectAmountTextView;
    private TextView feeText;
    private TextView totalFeeTv;
    private LinearLayout serviceLayout;

    private TextView selectedProduct, selectedAmount;
    private LinearLayout contactNameLayout;
    private RelativeLayout selectProductLayout;
    private RelativeLayout selectAmountLayout;
    private String TAG = "TigoTopUpSelectProductFragment";
    private String selectedAmountText, selectedProdId;
    /**
     * Starts empty so the review analytics event gets an empty string rather than null if no
     * amount has filled it yet.
     */
    private String selectedProductDescription = "";

    /**
     * The six arrays are parallel: index i of each one describes the same product, and
     * createTopUpProductsList zips them together.
     */
    private String[] productIdArray;
    private String[] productNameArray;
    private String[] productAmountArray;
    private String[] productPeriodArray;
    private String[] productDescriptionList;
    private String[] productFeeList;
    /**
     * Holds the distinct product names in first-seen order, plus the placeholder text in the last
     * slot; positions in the product spinner index this array.
     */
    private String[] productNameUniqueArray;
    /**
     * Holds every product parsed from the last number-test result, and is rebuilt on each call to
     * setUpProductSpinners.
     */
    private ArrayList<TigoTopUpProducts> tigoTopUpProductses;
    /**
     * Holds the products for the chosen name followed by one placeholder entry, so amount spinner
     * positions index this list directly; getProductListByName replaces it with a new list.
     */
    private ArrayList<TigoTopUpProducts> productListForSpinner;
    public SharedPreferences preferences;
    private String username;
    private String password;
    String phoneNumber;
    private TextView promoText;
    private String promoUrl;
    private String countryCode;
    private LinearLayout promoLayout;
    private CallApiTask callApiTask;
    /**
     * Holds the amount spinner position captured at review or send time, or -1 when nothing is
     * selected; the success callback reads product details through it.
     */
    private int selectedPos = -1;
    /**
     * True from showReviewTopUp until hideReviewTopUp, while the spinners are locked and the send
     * button is shown.
     */
    public boolean reviewTopUpRunning;


    private String selectedProdName;
    /**
     * Serves as a sentinel: the placeholder entries carry this text, and equals checks against it
     * tell the placeholder apart from a real product.
     */
    private String selectText;
    private String selectedFee;
    /**
     * Holds an earlier top-up whose product and amount should be preselected; it is cleared once
     * setSpinnersSelected finishes.
     */
    private CallLogEntry logEntryForEdit;
    /**
     * Set only by calculateTotalFee; hasAvailableBalance compares the balance against it and
     * createCallLogEntry records it.
     */
    private double totalSelectedFee=0.0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tigoTopUpProductses = new ArrayList<>();
        productListForSpinner = new ArrayList<>();
        // The stored username and TEMP_PIN value are the credentials passed to every request this
        // fragment makes.
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");
        // Loaded here so the sentinel exists before onCreateView builds any spinner or
        // placeholder.
        selectText = getString(R.string.select);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tigo_top_up_select_product, container, false);
        // Views must be bound before the argument values below are written into them.
        init(view);
        phoneNumber = getArguments().getString("number");
        countryFlagRes = getArguments().getInt("flag");
        countryCode = getArguments().getString("country_code");
        Log.d(TAG, "onCreateView: "+countryFlagRes);
       // Country code "1" uses the formatter without parentheses; a null code shows the number as
       // given.
       String phoneText= formatNumber(phoneNumber, countryCode);
        contactNumber.setText(phoneText);
        String contactNameO = ContactEngine.getContactNamefromNumber(getActivity(), phoneNumber);
        // With no matching contact, the name reads "Unknown" and the name row keeps its layout
        // default visibility.
        if (null == contactNameO) {
            contactName.setText("Unknown");
        } else {
            contactName.setText(contactNameO);
            contactNameLayout.setVisibility(View.VISIBLE);
        }

        AnalyticsUtil.getInstance(getActivity()).sendEvent("Top-up selected contact", "contact", phoneNumber, "Products");

        // A flag resource of 0 means none was supplied, so a call-rate request is sent and
        // onResponse sets the flag later.
        if (countryFlagRes != 0) {
            Drawable countryFlagID = ContextCompat.getDrawable(getActivity(), countryFlagRes);
            countryFlag.setImageDrawable(countryFlagID);
        } else {
            callCTRateApi(username, password, phoneNumber);
        }

        // Read before the spinners are built, so the product listener finds it on its first
        // selection.
        if(getArguments().containsKey("logentry") && getArguments().getSerializable("logentry") !=null){
           logEntryForEdit = (CallLogEntry) getArguments().getSerializable("logentry");
        }

        // When a number-test result comes with the arguments, the products are built at once;
        // otherwise they come in through onTopUpApiSuccessResponse.
        if(getArguments().containsKey("result") && getArguments().getSerializable("result") !=null){
            PhoneNumberTestResult testResult = (PhoneNumberTestResult) getArguments().getSerializable("result");
            operatorName.setText(testResult.getOperator());
            setUpProductSpinners(testResult);
        }

        ImageView arrowImage = (ImageView)view.findViewById(R.id.service_fee_arrow);
        arrowImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.theme_color_blue_light));
        // The promo request runs on every view creation; the banner stays hidden unless onResponse
        // receives a usable promo.
        callPromoApi(username,password);
        return view;
    }

    /**
     * Picks the display format for the number from the country code, e.g. code "1" takes the
     * formatter without parentheses.
     */
    private String formatNumber(String phoneNumber, String countryCode) {
        if(countryCode==null){
            return phoneNumber;
        }else {
            if(countryCode.equals("1")){
                return Util.formatStringAsPhoneNumberWithoutParenthesis(phoneNumber,countryCode);
            }
            return Util.formatStringAsPhoneNumber(phoneNumber,countryCode);
        }
    }

    private void callApi() {
        getNumberOnly(phoneNumber);
    }

    /**
     * Strips every non-digit, e.g. "+44 20-7946" becomes "44207946"; the result is used for log
     * entries and request parameters.
     */
    public synchronized String getNumberOnly(String number) {
        return number.replaceAll("[\\D]", "");
    }

    /**
     * Finds every view and registers this fragment for clicks. Registering the two root views
     * makes them clickable, so taps on the background are taken here, and onClick then ignores
     * them.
     */
    private void init(View view) {
        rootTopUp = view.findViewById(R.id.root_top_up);
        rootLinear = view.findViewById(R.id.root_linear);
        productNameSpinner = (CustomSpinner) view.findViewById(R.id.select_product);
        amountSpinner = (CustomSpinner) view.findViewById(R.id.select_amount);
        operatorName = (TextView) view.findViewById(R.id.operator_name);
        feeText = (TextView) view.findViewById(R.id.fee_amount);
        totalFeeTv = (TextView) view.findViewById(R.id.total_fee);
        serviceLayout = (LinearLayout) view.findViewById(R.id.service_fee_layout);
        // Opening either spinner only sends a screen event; selection handling is attached later
        // in setUpProductSpinners.
        productNameSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
                Log.d(TAG, "onSpinnerOpened: productNameSpinner");
                AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Send Top-up - Select product name");
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {

            }
        });

        amountSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
                Log.d(TAG, "onSpinnerOpened: amountSpinner");
                AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Send Top-up - Select amount");
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {

            }
        });
        contactName = (TextView) view.findViewById(R.id.contact_name);
        selectAmountTextView = (TextView) view.findViewById(R.id.select_amount_text);
        contactNumber = (TextView) view.findViewById(R.id.phone_number);
        description = (TextView) view.findViewById(R.id.description);
        validity = (TextView) view.findViewById(R.id.validity);
        reviewTopUp = (Button) view.findViewById(R.id.review_topup);
        sendTopUp = (Button) view.findViewById(R.id.send_topup);
        countryFlag = (ImageView) view.findViewById(R.id.country_flag);
        selectedAmount = (TextView) view.findViewById(R.id.selected_amount);
        selectedProduct = (TextView) view.findViewById(R.id.selected_product);
        selectProductLayout = (RelativeLayout) view.findViewById(R.id.layout_select_product);
        selectAmountLayout = (RelativeLayout) view.findViewById(R.id.layout_select_amount);
        contactNameLayout = (LinearLayout) view.findViewById(R.id.contact_name_layout);
        promoLayout = (LinearLayout) view.findViewById(R.id.promo_layout);
        promoText = (TextView) view.findViewById(R.id.promo_text);
        rootTopUp.setOnClickListener(this);
        rootLinear.setOnClickListener(this);
        reviewTopUp.setOnClickListener(this);
        sendTopUp.setOnClickListener(this);
        promoLayout.setOnClickListener(this);
        productNameSpinner.setDropDownVerticalOffset(15);
        amountSpinner.setDropDownVerticalOffset(15);

    }

    @Override
    public void onTopUpApiSuccessResponse(Object object) {
        if (object instanceof PhoneNumberTestResult) {
            PhoneNumberTestResult testResult = (PhoneNumberTestResult) object;
            setUpProductSpinners(testResult);
        } else if (object instanceof MakeTopUpResult) {
            MakeTopUpResult topUpResult = (MakeTopUpResult) object;
            Log.d(TAG, "onTopUpApiSuccessResponse: " + topUpResult.toString());
            Log.d(TAG, "onTopUpApiSuccessResponse: sending analytics: "+selectedProdId+","+selectedProdName+","+selectedAmountText);
            AnalyticsUtil.getInstance(getActivity()).sendTopUpCompleteEvent("Top-Up Completed", selectedProdId, "TopUp", selectedProdName, selectedAmountText, "BALANCE");
            // Fills a top-up log record from the response and from the product at selectedPos.
            TigoTopUpLogEntry tigoTopUpLogEntry = new TigoTopUpLogEntry();
            if(topUpResult.getTransactionId() != null){
                tigoTopUpLogEntry.topupid = topUpResult.getTransactionId();
            }
            // Taken once and passed on as the call log entry's time.
            long id = new Date().getTime();
            // Response code "1" maps to status "0"; every other code, e.g. "3", maps to status
            // "1". createCallLogEntry uses the same mapping.
            if (topUpResult.getResponseCode().equalsIgnoreCase("1")) {
                tigoTopUpLogEntry.status = "0";
            } else {
                tigoTopUpLogEntry.status = "1";
            }
            tigoTopUpLogEntry.number = getNumberOnly(phoneNumber);
            tigoTopUpLogEntry.time = new Date().getTime();
            tigoTopUpLogEntry.amount = topUpResult.getTotalAmount();
            // selectedPos was set by callSendTopUpApi, and the spinners stay disabled during
            // review, so it still points at the product that was sent.
            tigoTopUpLogEntry.productId = productListForSpinner.get(selectedPos).getId();
            tigoTopUpLogEntry.productValidity = productListForSpinner.get(selectedPos).getValidity();
            tigoTopUpLogEntry.productDetails = productListForSpinner.get(selectedPos).getDescription();
            CallLogEntry logEntry = createCallLogEntry(topUpResult,id);
            Log.i("qa-test-topup","[TigoTopUpSelectProductFragment] logEntry status "+logEntry.topUpStatus);
            // The response arrives asynchronously; if the fragment has lost its activity or
            // manager by then, no navigation is attempted.
            if (getActivity() == null || getFragmentManager() == null) return;
            // commitAllowingStateLoss lets the removal go through even if the activity has already
            // saved its state by the time the response arrives.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ((ITelMobileDialerGUI) getActivity()).switchToHistory(logEntry);
        }
    }

    /**
     * Builds the history entry from the response and from the product at selectedPos, using the
     * caller's timestamp as its time.
     */
    private CallLogEntry createCallLogEntry(MakeTopUpResult topUpResult,long id) {
        CallLogEntry logEntry = new CallLogEntry();
        if(topUpResult.getTransactionId() != null){
            logEntry.transactionId = topUpResult.getTransactionId();
        }
        logEntry.time = id;
        logEntry.number = getNumberOnly(phoneNumber);
        logEntry.viewType = 1;
        logEntry.topUpProdName = productListForSpinner.get(selectedPos).getName();
        // Records the total with a dollar sign, e.g. amount 5 plus fee 0.5 gives "$5.5".
        logEntry.topUpAmount = "$"+totalSelectedFee;
        logEntry.topUpDetails = productListForSpinner.get(selectedPos).getDescription();
        logEntry.topUpValidity = productListForSpinner.get(selectedPos).getValidity();
        if (topUpResult.getResponseCode().equalsIgnoreCase("1")) {
            logEntry.topUpStatus = "0";
        } else {
            logEntry.topUpStatus = "1";
        }
        Log.d(TAG, "createCallLogEntry: operatpr "+topUpResult.getOperator());
        logEntry.operatorName = topUpResult.getOperator();
        return logEntry;
    }

    /**
     * Parses the six product lists, builds the product list and the distinct names, and installs
     * the adapters and both selection listeners. The product spinner starts on its placeholder, so
     * no amount is offered until a name is picked.
     */
    private void setUpProductSpinners(PhoneNumberTestResult testResult) {
        try {
            // The six lists are comma-separated and parallel by index. If any getter yields null,
            // the exception returns here before the arrays are used, and the spinners stay as they
            // were. Note that split drops trailing empty fields, so "a,b," gives two entries,
            // except for the description and fee lists, which keep them.
            productIdArray = testResult.getProductIdList().split(",");
            productNameArray = testResult.getProductNameList().split(",");
            productAmountArray = testResult.getProductAmountList().split(",");
            productPeriodArray = testResult.getProductPeriodList().split(",");
            productDescriptionList = testResult.getProductDescriptionList().split(",", -1);
            productFeeList = testResult.getProductFeeList().split(",", -1);
        } catch (Exception e) {
            return;
        }


        Log.d(TAG, "setUpProductSpinners: product id length " + productIdArray.length);
        Log.d(TAG, "setUpProductSpinners: productNameArray length " + productNameArray.length);
        Log.d(TAG, "setUpProductSpinners: productAmountArray length " + productAmountArray.length);
        Log.d(TAG, "setUpProductSpinners: productPeriodArray length " + productPeriodArray.length);
        Log.d(TAG, "setUpProductSpinners: productDescriptionList length " + productDescriptionList.length);
        Log.d(TAG, "setUpProductSpinners: productFeeList length " + productFeeList.length);
        // Must run after the arrays are filled, because it zips them by index.
        createTopUpProductsList();

        productNameSpinner.setVerticalScrollBarEnabled(false);
        // LinkedHashSet drops duplicates but keeps first-seen order, e.g. names "Data,Voice,Data"
        // give ["Data", "Voice", select].
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        for (String s : productNameArray) {
            linkedHashSet.add(s);
        }
        // one extra slot at the end holds the "select" placeholder
        productNameUniqueArray = (String[]) linkedHashSet.toArray(new String[linkedHashSet.size() + 1]);
        productNameUniqueArray[productNameUniqueArray.length - 1] = selectText;
        if (productNameUniqueArray.length == 0) return;
        // With the placeholder as the name, the list holds only the placeholder entry.
        getProductListByName(productNameUniqueArray[productNameUniqueArray.length - 1]);
        // CustomAdapter's getCount leaves out the last slot, so the placeholder is not listed in
        // the dropdown even though the selection below points at it.
        CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.top_up_spinner_rows, productNameUniqueArray);
        productNameSpinner.setAdapter(adapter);
        productNameSpinner.setSelection(productNameUniqueArray.length - 1);
        selectAmountTextView.setVisibility(View.VISIBLE);

        // Runs when an amount is picked: it shows that product's description, validity, fee and
        // total, records its amount and id, and enables the review button.
        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected: " + String.valueOf(amountSpinner.getSelectedView() == null));
                Log.d(TAG, "onItemSelected: " + String.valueOf(view == null));
                Log.d(TAG, "onItemSelected: " + String.valueOf(parent == null));
                // The selected view can be null, so styling is skipped then while the data updates
                // below still run.
                if (view != null) {
                    // Real entries get the larger blue style; the last position, the placeholder,
                    // gets the light heading style.
                    if (position != (productListForSpinner.size() - 1)) {

                        Util.setDpTextSize((TextView) view.findViewById(R.id.country), R.dimen.text_dimen_23);
                        ((TextView) view.findViewById(R.id.country)).setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color_blue_light));

                    } else {
                        Util.setDpTextSize((TextView) view.findViewById(R.id.country), R.dimen.top_up_heading_size);
                        ((TextView) view.findViewById(R.id.country)).setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color_ultra_light));
                    }
                    ((TextView) view.findViewById(R.id.country)).setPadding(0, 0, 0, 0);
                }
                // While the product name is still the placeholder there is nothing to show, and
                // review stays disabled.
                if (selectedProdName.equals(selectText)) {
                    return;
                }
                // The placeholder entry has empty description and validity, so selecting it
                // returns here. A real product with either field empty also leaves review
                // disabled.
                if (productListForSpinner.get(position).getDescription().isEmpty()
                        || productListForSpinner.get(position).getValidity().isEmpty()) {
                    return;
                }
                description.setText(getString(R.string.description) + " " + productListForSpinner.get(position).getDescription());
                selectedProductDescription = productListForSpinner.get(position).getDescription();
                String validityData = productListForSpinner.get(position).getValidity();
                // A whole number gets the days suffix, e.g. "30" shows as validity "30" plus the
                // days string; "1 month" is shown as is.
                if (isInt(validityData)) {
                    validity.setText(getString(R.string.validity) + ": " + validityData + " " + getString(R.string.days));
                } else {
                    validity.setText(getString(R.string.validity) + ": " + validityData);
                }

                Log.d(TAG, "onItemSelected: fee "+productListForSpinner.get(position).getFee());
                // selectedFee must be set before calculateTotalFee, which parses it.
                selectedFee = productListForSpinner.get(position).getFee();
                feeText.setText("$"+selectedFee);
                calculateTotalFee(productListForSpinner.get(position).getAmount());
                selectedAmountText = productListForSpinner.get(position).getAmount();
                selectedProdId = productListForSpinner.get(position).getId();
                Log.d(TAG, "onItemSelected: " + selectedAmountText);
                Log.d(TAG, "onItemSelected: " + selectedProdId);
                selectedAmount.setText(selectedAmountText);
                AnalyticsUtil.getInstance(getActivity()).sendEvent("Top-up setup - Selected amounts", "product_amount", selectedAmountText, "Products");
                AnalyticsUtil.getInstance(getActivity()).sendEvent("Top-up setup - details", "product_details", productListForSpinner.get(position).getDescription(), "Products");
                AnalyticsUtil.getInstance(getActivity()).sendProductClicked(selectedProdName, selectedProdId, selectedAmountText, String.valueOf(position));
                selectedAmount.setText(productListForSpinner.get(position).getAmount());
                AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Send Top-up - Review order button available");
                // Only this listener enables review, and only after a real product with
                // description and validity was picked.
                reviewTopUp.setBackgroundResource(R.drawable.common_button_back);
                reviewTopUp.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                description.setText("");
                validity.setText("");
                selectedAmount.setText("");
            }
        });

        // Runs when a product name is picked: it disables review, rebuilds the amount list for
        // that name, gives the amount spinner a new adapter and, if an earlier entry is pending,
        // moves on to preselect it.
        productNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    ((TextView) view.findViewById(R.id.country)).setPadding(0, 0, 0, 0);
                    if (position != (productNameUniqueArray.length - 1)) {

                        Util.setDpTextSize(((TextView) view.findViewById(R.id.country)), R.dimen.text_dimen_23);
                        ((TextView) view.findViewById(R.id.country)).setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color_blue_light));
                    } else {
                        Util.setDpTextSize(((TextView) view.findViewById(R.id.country)), R.dimen.top_up_heading_size);
                        ((TextView) view.findViewById(R.id.country)).setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color_ultra_light));
                    }
                }
                // Clearing the details and disabling review makes the user choose an amount again
                // after every name change.
                description.setText("");
                validity.setText("");
                reviewTopUp.setBackgroundResource(R.drawable.select_product_deactive_selector);
                reviewTopUp.setEnabled(false);
                selectedProdName = productNameUniqueArray[position];
                Log.d(TAG, "onItemSelected: " + selectedProdName);
                // Rebuilds productListForSpinner before the new adapter is created around it.
                getProductListByName(selectedProdName);
                if (!selectedProdName.equals(selectText)) {
                    AnalyticsUtil.getInstance(getActivity()).sendEvent("Top-up setup - Selected product", "product_name", selectedProdName, "Products");
                    AnalyticsUtil.getInstance(getActivity()).sendProductListViewed(selectedProdName, productNameUniqueArray, productListForSpinner);
                }
                selectedProduct.setText(selectedProdName);
                amountSpinner.setAdapter(new CustomArrayListAdapter(getActivity(), productListForSpinner, false));
                Log.d(TAG, "onItemSelected: "+new Gson().toJson(productListForSpinner));
                // For the placeholder name the list has one entry, so position 0 is the
                // placeholder. Otherwise size-1 is the trailing placeholder, which leaves the
                // amount unchosen.
                if (selectedProdName.equals(selectText)) {
                    amountSpinner.setSelection(0);
                    selectAmountTextView.setVisibility(View.VISIBLE);
                } else {
                    amountSpinner.setSelection(productListForSpinner.size() - 1);
                    selectAmountTextView.setVisibility(View.GONE);
                }

                // Preselection from an earlier entry ends once the matching product is shown,
                // because setSpinnersSelected then sets logEntryForEdit to null at its end.
                if(logEntryForEdit != null){
                    setSpinnersSelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedProduct.setText("");
            }
        });
    }

    /**
     * Adds the product fee to the amount, after stripping a leading "$", e.g. "$5" and fee "0.50"
     * give 5.5, shown as the total string followed by " $5.5".
     */
    private void calculateTotalFee(String amount){
        if(amount.startsWith("$")){
            amount = amount.substring(1,amount.length());
        }
        try {

            // If either value fails to parse, e.g. an empty fee, the total and totalSelectedFee
            // keep their earlier values.
            double fee = Double.parseDouble(amount)+Double.parseDouble(selectedFee);
            totalSelectedFee = fee;
            Log.d(TAG, "calculateTotalFee: "+fee);
            totalFeeTv.setText(getString(R.string.total) + " $" + fee);
        }catch (NumberFormatException e){

        }
    }

    /**
     * Preselects the earlier entry's product and amount. If the product is found but differs from
     * the one shown, it selects it and returns; that selection brings the product listener back
     * here with matching names.
     */
    private void setSpinnersSelected() {
        Log.d(TAG, "setSpinnersSelected: "+logEntryForEdit.topUpAmount);
        for(int i=0;i<productNameUniqueArray.length;i++){
            Log.d(TAG, "setSpinnersSelected: "+productNameUniqueArray[i]);
            if(productNameUniqueArray[i].equals(logEntryForEdit.topUpProdName)){
                Log.d(TAG, "setSpinnersSelected inside equals: "+productNameUniqueArray[i]);
                if(!productNameUniqueArray[i].equals(selectedProdName)){
                    productNameSpinner.setSelection(i);
                    return;
                }
                break;
            }
        }

        // Matches by amount text within the current product's list; if nothing matches, the amount
        // spinner keeps its placeholder.
        for(int i=0;i<productListForSpinner.size();i++){
            Log.d(TAG, "setSpinnersSelected: "+productListForSpinner.get(i).getAmount());
            if(productListForSpinner.get(i).getAmount().equals(logEntryForEdit.topUpAmount)){
                Log.d(TAG, "setSpinnersSelected inside equals: "+productListForSpinner.get(i).getAmount());
                amountSpinner.setSelection(i);
                break;
            }
        }
        // Clearing here stops later product selections from repeating the preselection.
        logEntryForEdit = null;

    }

    /**
     * Builds a new list rather than changing the old one, so an adapter made earlier keeps its own
     * list.
     */
    private void getProductListByName(String selectedProdName) {
        productListForSpinner = new ArrayList<>();
        // The placeholder name yields a list holding only the placeholder entry, with id "-1",
        // empty description, validity and fee, and the placeholder text as amount.
        if (selectedProdName.equals(selectText)) {
            productListForSpinner.add(new TigoTopUpProducts("-1", selectText, "", "", selectText, ""));
            return;
        }
        for (int i = 0; i < tigoTopUpProductses.size(); i++) {
            TigoTopUpProducts tigoTopUpProducts = tigoTopUpProductses.get(i);
            if (tigoTopUpProducts.getName().equals(selectedProdName)) {
                productListForSpinner.add(tigoTopUpProducts);
            }
        }
        // The trailing placeholder makes size-1 the "nothing chosen" position for the amount
        // spinner.
        productListForSpinner.add(new TigoTopUpProducts("-1", selectText, "", "", selectText, ""));

    }

    /**
     * Loops over the period list's length, so every other array must hold at least that many
     * entries or indexing throws.
     */
    private void createTopUpProductsList() {
        tigoTopUpProductses = new ArrayList<>();
        for (int i = 0; i < productPeriodArray.length; i++) {
            // The constructor order is id, name, description, period (used as validity), amount,
            // fee.
            TigoTopUpProducts tigoTopUpProducts = new TigoTopUpProducts(productIdArray[i], productNameArray[i], productDescriptionList[i], productPeriodArray[i], productAmountArray[i], productFeeList[i]);
            tigoTopUpProductses.add(tigoTopUpProducts);
        }
        Log.d(TAG, "createTopUpProductsList: "+new Gson().toJson(tigoTopUpProductses));
    }

    /**
     * Shows product names; the last array slot holds the placeholder, which getCount leaves out of
     * the list.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        String[] items;

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.top_up_spinner_rows, parent, false);
            removeDividers(parent);
            TextView chv = (TextView) v.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                chv.setTextSize(14);
            }
            chv.setText(items[position]);
            return v;
        }

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public int getCount() {
            // Leaves out the trailing placeholder slot, e.g. names [Data, Voice, select] list only
            // two rows.
            return super.getCount() - 1;
        }

        private void removeDividers(View view) {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                list.setDividerHeight(0);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            return getCustomView(i, view, viewgroup);
        }

        /**
         * Builds the row shown in the closed spinner, using the same text-size rule as the
         * dropdown.
         */
        public View getCustomView(int position, View row, ViewGroup viewgroup) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.top_up_spinner_rows, viewgroup, false);
            TextView chv = (TextView) v.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                chv.setTextSize(14);
            }
            chv.setText(items[position]);
            return v;
        }

    }

    /**
     * Reports whether the text parses as an int, e.g. "30" gives true, while "30 days" and "" give
     * false.
     */
    private boolean isInt(String inputString) {
        try {
            int i = Integer.parseInt(inputString);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }


    /**
     * The root views do nothing. Review locks the choice and checks the balance, send starts the
     * top-up, and the promo banner opens its URL when one was received.
     */
    @Override
    public void onClick(View v) {
        if (v == rootTopUp || v == rootLinear) {
            return;
        } else if (v == reviewTopUp) {
            // Captures the amount position now, so later steps read the product that was on screen
            // at review time.
            selectedPos = amountSpinner.getSelectedItemPosition();
            if (selectedPos == -1) return;
            showReviewTopUp();
            AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Send Top-up - View order");
            AnalyticsUtil.getInstance(getActivity()).sendCheckOutEvent("Checkout Started", selectedProdId, "TopUp", selectedProdName, selectedAmountText, "BALANCE");
            FirebaseAnalyticsUtil.getInstance(getActivity()).sendTopupReviewEvent(selectedProdName,selectedProductDescription,selectedProdId,selectedAmountText);
            // Send is enabled only when the parsed balance covers totalSelectedFee.
            if(hasAvailableBalance()){
                sendTopUp.setEnabled(true);
                sendTopUp.setBackgroundResource(R.drawable.common_button_back);
            }else {
                sendTopUp.setEnabled(false);
                sendTopUp.setBackgroundResource(R.drawable.select_product_deactive_selector);
            }
        } else if (v == sendTopUp) {
            callSendTopUpApi();
        }else if(v == promoLayout){
            AnalyticsUtil.getInstance(getActivity()).sendPromomotionClickedEvent("TopUp");
            // If the promo response carried no URL, the tap only records analytics.
            if(promoUrl!=null) {
                Intent intent = new Intent(getActivity(), PromoWebViewActivity.class);
                intent.putExtra("url", promoUrl);
                intent.putExtra("from_top_up", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns true when the balance covers the total, e.g. balance "10.00" against 5.5 gives true;
     * an unparsable balance gives false.
     */
    private boolean hasAvailableBalance() {
        try {
            double balance = Double.parseDouble(BalanceSingleton.getInstance().getBalance());
            Log.d(TAG, "hasAvailableBalance: current balance "+balance);
            if(balance >= totalSelectedFee){
                return true;
            }else {
                return false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the make-top-up request for the product at the amount spinner's position; the result
     * comes back through onTopUpApiSuccessResponse on this fragment.
     */
    private void callSendTopUpApi() {
        selectedPos = amountSpinner.getSelectedItemPosition();
        if (selectedPos == -1) return;
        String productId = productListForSpinner.get(selectedPos).getId();
        String selectedAmount= productListForSpinner.get(selectedPos).getAmount();
        AnalyticsUtil.getInstance(getActivity()).sendTopUpStartedEvent("BALANCE",selectedAmount,productId,"http://www.topup-service.example/WSTigoTopUp/Service.asmx?WSDL");
        Log.d(TAG, "callSendTopUpApi: " + productId);
        // Sends the stored account number, or an empty string if none is saved, alongside the
        // username and password.
        String acc_number = preferences.getString("account_no", "");
        HashMap<String, String> param = XMLPostDataCreator.createParamForMakeTopUp(productId, getNumberOnly(phoneNumber), username, acc_number, password);
        CallTopUpApiTask callTopUpApiTask = new CallTopUpApiTask(getActivity(), param, true, this, 4);
        callTopUpApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Enters review mode: swaps the review button for send, shows the service fee section and
     * locks both spinners so selectedPos stays valid.
     */
    private void showReviewTopUp() {
        reviewTopUpRunning = true;
        reviewTopUp.setVisibility(View.GONE);
        sendTopUp.setVisibility(View.VISIBLE);
        serviceLayout.setVisibility(View.VISIBLE);
        amountSpinner.setEnabled(false);
        productNameSpinner.setEnabled(false);
    }
    /**
     * Undoes showReviewTopUp, unlocking the spinners, and records the order as cancelled.
     */
    public void hideReviewTopUp() {
        reviewTopUpRunning = false;
        reviewTopUp.setVisibility(View.VISIBLE);
        sendTopUp.setVisibility(View.GONE);
        amountSpinner.setEnabled(true);
        productNameSpinner.setEnabled(true);
        serviceLayout.setVisibility(View.GONE);
        AnalyticsUtil.getInstance(getActivity()).sendCheckOutEvent("Order Cancelled", selectedProdId,
                "TopUp", selectedProdName, selectedAmountText, "BALANCE");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Sends the initial setup screen event on each resume.
        AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Send Top-up - Setup topup initial");
    }


    /**
     * Handles the promo result and the call-rate list, the two requests made through CallApiTask.
     */
    @Override
    public void onResponse(Object object) {
        if (object instanceof CheckPromos) {
            CheckPromos result = (CheckPromos) object;
            // Error code "0" means a promo was returned; the banner is shown only when it also has
            // a URL. Any other code hides it.
            if(result.getErrorCode().equals("0")){
                promoUrl = result.getClickURL();
                promoText.setText(result.getPromoText());
                if(promoUrl!=null) {
                    promoLayout.setVisibility(View.VISIBLE);
                }
            }else {
                promoLayout.setVisibility(View.GONE);
            }
        } else if (object instanceof ArrayList) {
            ArrayList<DestinationCTRATE> destinationCTRATEList = (ArrayList<DestinationCTRATE>) object;
            if (destinationCTRATEList.size() > 0) {
                DestinationCTRATE destinationCTRATE = destinationCTRATEList.get(0);
                if (destinationCTRATE != null) {
                    String countryNameCallRate = destinationCTRATE.getCountryName();
                    if (TextUtils.isEmpty(countryNameCallRate)) return;

                    // The text after the first nine characters of the country name goes with the
                    // country code into the flag lookup.
                    String nameSuffix = countryNameCallRate.substring(9);

                    if (destinationCTRATE.getCountryCode() != null) {
                        countryFlagRes = CountryCodes.getCountryFlagForDialing(destinationCTRATE.getCountryCode(), nameSuffix);
                        // The response can arrive after the fragment has been detached, so the
                        // drawable is loaded only while an activity is attached.
                        if (getActivity() != null) {
                            Drawable countryFlagID = ContextCompat.getDrawable(getActivity(), countryFlagRes);
                            countryFlag.setImageDrawable(countryFlagID);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Both this and callCTRateApi store their task in callApiTask, so the field holds whichever
     * request started last.
     */
    private void callPromoApi(String username, String password) {
        HashMap<String, String> paramForPromos = XMLPostDataCreator.createParamForPromos(username, password,"TOPUP");
        Log.d("callrateparams", "callPromoApi: " + new Gson().toJson(paramForPromos.keySet()));
        callApiTask = new CallApiTask(getActivity(), paramForPromos, false, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends only the digits of the destination number; the reply sets the flag in onResponse.
     */
    private void callCTRateApi(String username, String password, String destNumber) {
        HashMap<String, String> paramForCTRate = XMLPostDataCreator.createParamForCTRATE(getNumberOnly(destNumber), username, password);
        Log.d("callrateparams", "callCTRateApi: " + new Gson().toJson(paramForCTRate.keySet()));
        callApiTask = new CallApiTask(getActivity(), paramForCTRate, false, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows product amounts from a product list, and getCount hides the trailing placeholder
     * unless onlySelect is true. The product listener always passes false.
     */
    public class CustomArrayListAdapter extends BaseAdapter {

        ArrayList<TigoTopUpProducts> objects;
        private boolean onlySelect;

        public CustomArrayListAdapter(Context context, ArrayList<TigoTopUpProducts> objects, boolean onlySelect) {
            this.objects = objects;
            this.onlySelect = onlySelect;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.top_up_spinner_rows, parent, false);
            removeDividers(parent);

            TextView chv = (TextView) v.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                chv.setTextSize(14);
            }
            // Rows show each product's amount text, so the placeholder row would show the select
            // text.
            chv.setText(objects.get(position).getAmount());
            return v;
        }

        private void removeDividers(View view) {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                list.setDividerHeight(0);
            }
        }

        @Override
        public int getCount() {
            // the trailing "select" placeholder is hidden unless onlySelect is set
            if (onlySelect)
                return objects.size();
            else
                return objects.size() - 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the product at that position, including the placeholder at the last index.
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids match list indexes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View row, ViewGroup viewgroup) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.top_up_spinner_rows, viewgroup, false);
            TextView chv = (TextView) v.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                chv.setTextSize(14);
            }
            chv.setText(objects.get(position).getAmount());
            return v;
        }
    }
}
