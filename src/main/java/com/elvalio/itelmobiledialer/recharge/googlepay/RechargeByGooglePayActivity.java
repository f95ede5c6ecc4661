/*
 * Recharge screen: the user picks an amount from a spinner of products, sees the current balance,
 * and pays through one of two flows. The Google Pay flow runs pwg_button, then requestPayment,
 * which calls loadPaymentData through AutoResolveHelper; onActivityResult then routes to
 * handlePaymentSuccess or handleError. The wallet-fragment flow runs the continue button, which
 * stores an ItemInfo in the MposTransaction singleton; createAndAddWalletFragment then reads it to
 * build a masked wallet request. pageCount records whether the wallet view replaced the amount
 * selection, so back returns to the selection. Balance comes from BalanceSingleton, refreshed on
 * every resume by an async request whose callback redraws the balance view.
 */
package com.elvalio.itelmobiledialer.recharge.googlepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.recharge.androidpay.AndroidPayConstants;
import com.elvalio.itelmobiledialer.recharge.androidpay.ConfirmationActivity;
import com.elvalio.itelmobiledialer.recharge.androidpay.ItemInfo;
import com.elvalio.itelmobiledialer.recharge.androidpay.MposTransaction;
import com.elvalio.itelmobiledialer.recharge.androidpay.WalletUtil;
import com.elvalio.itelmobiledialer.responsemodels.Product;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RechargeByGooglePayActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnApiResponseListener, OnBalanceResponseListener {


    /**
     * Labels shown by the dropdown. Entry 0 is the select-amount prompt, so spinner position p
     * maps to productsList index p - 1.
     */
    ArrayList<String> spinnerItems = new ArrayList<>();
    private static final String TAG = "CheckoutActivity";
    /**
     * Request code handed to the wallet fragment for its masked-wallet result.
     */
    private static final int REQUEST_CODE_MASKED_WALLET = 1001;
    private PaymentsClient mPaymentsClient;


    private TextView title;
    private ImageView balanceStatus;
    private TextView balanceTv;
    private Button continueButton;
    private RelativeLayout spinnerLayout;
    private FrameLayout walletButtonFragmentLayout;
    private LinearLayout notReadyLayout;
    private Button addBalanceBtn;
    /**
     * Price string of the chosen product. It is null before any choice and "" after the prompt row
     * is chosen; TextUtils.isEmpty treats both as "nothing chosen" and blocks both payment flows.
     */
    private String selectedAmount;
    private String selectedProduct;
    private String selectedProductName;
    protected GoogleApiClient googleApiClient;
    private Spinner dropdown;
    private CustomProgressDialog customProgressDialog;
    private String username;
    private String password;
    /**
     * Tokenization settings for the masked wallet request.
     * createNetworkTokenPaymentMethodParameters assigns this in onCreate and again each time the
     * wallet fragment is built.
     */
    private PaymentMethodTokenizationParameters mPaymentMethodParameters;
    private SupportWalletFragment mWalletFragment;

    private View mPwgButton;
    private TextView mPwgStatusText;

    private ArrayList<Product> productsList;
    private SharedPreferences preferences;
    /**
     * 0 while the amount selection is shown, 1 after continue swaps in the wallet view;
     * onBackPressed reads it to decide whether back leaves the activity.
     */
    private int pageCount = 0;

    /**
     * Ties the loadPaymentData result to this activity: AutoResolveHelper delivers it to
     * onActivityResult under this code.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pay);
        customProgressDialog = new CustomProgressDialog(this);
        // Mode 0 is Context.MODE_PRIVATE. Missing username or TEMP_PIN entries fall back to "",
        // and these two values are later sent as the short-balance request credentials.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");

        // Must run before the adapter is set below, because initView assigns dropdown and the
        // other views used later in this method.
        initView();

        mPwgButton = findViewById(R.id.pwg_button);
        mPwgStatusText = findViewById(R.id.pwg_status);
        // The click goes to onClick's pwg_button branch; the button becomes visible only once
        // setPwgAvailable(true) runs.
        mPwgButton.setOnClickListener(this);

        createNetworkTokenPaymentMethodParameters();

        // Wallet API client in the test environment. onStart connects it and onStop disconnects
        // it; its connection callbacks only log.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).setTheme(WalletConstants.THEME_LIGHT).build())
                .build();

        // Initialize a Google Pay API client.
        mPaymentsClient = PaymentsUtil.createPaymentsClient(this);

        // Asynchronous: the button and status text change only later, when the OnCompleteListener
        // fires.
        checkIsReadyToPay();


        // Fixed product list that fills the spinner, in this order; spinner position 1 selects
        // product1, position 4 selects product4.
        Product product1 = new Product("Cat1", "cat1", "05.00", "05.00");
        Product product2 = new Product("Cat2", "cat2", "10.00", "10.00");
        Product product3 = new Product("Cat3", "cat3", "15.00", "15.00");
        Product product4 = new Product("Cat4", "cat4", "20.00", "20.00");

        productsList = new ArrayList<>();
        productsList.add(product1);
        productsList.add(product2);
        productsList.add(product3);
        productsList.add(product4);



        Log.d(TAG, "onResponse: " + productsList.size());
        // The prompt goes in before the product names, which is what shifts every product to
        // position index + 1.
        spinnerItems.add(getResources().getString(R.string.select_amount));
        for (Product product : productsList) {
            spinnerItems.add(product.getProductName());
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item_textview,spinnerItems);
        adapter.setDropDownViewResource(R.layout.spinner_item_textview);
        dropdown.setAdapter(adapter);
    }


    /**
     * Determine the user's ability to pay with a payment method supported by the app and display
     * a Google Pay payment button.
     */
    private void checkIsReadyToPay() {
        // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
        // OnCompleteListener to be triggered when the result of the call is known.
        PaymentsUtil.isReadyToPay(mPaymentsClient)
                .addOnCompleteListener(
                        new OnCompleteListener<Boolean>() {
                            // getResult(ApiException.class) rethrows an API failure as
                            // ApiException. In that case the result is only logged, and the button
                            // and status text keep their layout state.
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                try {
                                    boolean result = task.getResult(ApiException.class);
                                    setPwgAvailable(result);
                                } catch (ApiException exception) {
                                    Log.w("isReadyToPay failed", exception);
                                }
                            }
                        });
    }

    /**
     * If isReadyToPay returned {@code true}, show the button and hide the status text.
     * Otherwise, notify the user that Pay with Google is not available.
     *
     * @param available isReadyToPay API response.
     */
    private void setPwgAvailable(boolean available) {
        // On false the button's visibility is not touched; only the unavailable text is set and
        // shown.
        if (available) {
            mPwgStatusText.setVisibility(View.GONE);
            mPwgButton.setVisibility(View.VISIBLE);
        } else {
            mPwgStatusText.setText(R.string.pwg_status_unavailable);
            mPwgStatusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Augments the payment request with network tokenization support
     */
    private void createNetworkTokenPaymentMethodParameters() {
        /*
         * Provide Pay with Google with key parameters to enable tokenization:
         * tokenization type 2 and the public key used for it.
         */


        mPaymentMethodParameters =
                PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(2)
                        .addParameter("publicKey", "BL7xUerFaedrIFKrbqu8zQlXnrm5KpxsQqql5Xou20R2FSM0BMzxldwsVjwSPBGZutkGoF8Ks3kxP2XR4xFYyQ4=")
                        .build();
    }


    /**
     * Binds the views, maps spinner choices onto the selected* fields, and starts with the
     * continue button hidden.
     */
    private void initView(){
        title = (TextView) findViewById(com.pushwoosh.R.id.title);
        title.setText(getString(R.string.google_pay));
        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);
        continueButton = (Button) findViewById(R.id.continue_button);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
        walletButtonFragmentLayout = findViewById(R.id.dynamic_wallet_button_fragment);
        notReadyLayout   = findViewById(R.id.not_ready_to_pay);

        dropdown = (Spinner)findViewById(R.id.spinner_select_amount_new);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt and clears only selectedAmount, so selectedProduct and
                // selectedProductName keep their last values. For position 2, index 1 gives
                // product2, so selectedAmount becomes "10.00".
                if (dropdown.getSelectedItemPosition() > 0) {

                    selectedAmount = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductPrice();
                    selectedProduct = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductID();
                    selectedProductName = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductName();
                    Log.i(TAG, "selectedAmount = " + selectedAmount);
                    Log.i(TAG, "selectedProduct Id = " + selectedProduct);
                    Log.i(TAG, "selectedProductName = " + selectedProductName);

                } else {
                    selectedAmount = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        continueButton.setVisibility(View.GONE);
        continueButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view; continue_button and pwg_button both require a
        // chosen amount first.
        if (view.getId() == R.id.back_button) {
            onBackPressed();
        } else if (view.getId() == R.id.continue_button ) {
            if (TextUtils.isEmpty(selectedAmount)) {

                showDialogWithMessage(getResources().getString(R.string.please_select_amount));

            } else {
                // pageCount is set before the views are swapped so that back from the wallet view
                // restores the selection.
                pageCount = 1;
                toggleVisibility(true);
                // The amount string is parsed by getDouble, so "05.00" becomes 5.0. The ItemInfo
                // is stored in MposTransaction before createAndAddWalletFragment runs, because
                // that method reads it back from the singleton.
                ItemInfo itemInfo = new ItemInfo(getString(R.string.recharge), getString(R.string.recharge_by_android_pay),
                        getDouble(selectedAmount), 0, "USD", getString(com.karumi.dexter.R.string.app_name),
                        R.drawable.icon, selectedProduct);
                MposTransaction.getInstance().setItemInfo(itemInfo);
                createAndAddWalletFragment();
            }
        } else if (view.getId() == R.id.pwg_button) {
            if (TextUtils.isEmpty(selectedAmount)) {
                showDialogWithMessage(getResources().getString(R.string.please_select_amount));
            } else {
                // The price is passed as the raw string, for example "15.00", into
                // PaymentsUtil.createTransaction.
                requestPayment(selectedAmount);
            }
        }
    }

    /**
     * Starts the Google Pay payment sheet for the given price.
     *
     * @param totalPrice the price of the transaction.
     */
    public void requestPayment(String totalPrice) {
        // Disables the button to prevent multiple clicks.
        mPwgButton.setClickable(false);

        // The clickable flag switched off above is restored in onActivityResult for this request
        // code, whatever the result.
        PaymentDataRequest request =
                PaymentsUtil.createPaymentDataRequestDirect(
                        PaymentsUtil.createTransaction(totalPrice));
        // Since loadPaymentData may show the UI asking the user to select a payment method, we use
        // AutoResolveHelper to wait for the user interacting with it. Once completed,
        // onActivityResult will be called with the result.
        AutoResolveHelper.resolveTask(
                mPaymentsClient.loadPaymentData(request), this, LOAD_PAYMENT_DATA_REQUEST_CODE);
    }



    /**
     * Falls back to 0.0 on unparseable text: "abc" gives 0.0 and "20.00" gives 20.0. Callers pass
     * a string already checked as non-empty; a null would raise NullPointerException, which this
     * catch does not cover.
     */
    private double getDouble(String amountStr){
        double amount;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException ex){
            amount = 0.0;
        }
        return amount;

    }

    @Override
    public void onBackPressed() {
        // From the wallet view (pageCount 1), back hides both wallet layouts and shows the
        // selection again instead of leaving; with pageCount 0 it uses the default behavior.
        if (pageCount == 1) {
            pageCount = 0;
            walletButtonFragmentLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.VISIBLE);

        } else {
            super.onBackPressed();
        }
    }


    /**
     * Reuses a layout that has yes, no and close buttons, hiding yes and no so only close remains.
     * Close dismisses the dialog, and so does a touch outside it.
     */
    public void showDialogWithMessage(String message){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) dialog.findViewById(R.id.alert_text);
        text.setText(message);
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        Button dialogButton = (Button) dialog.findViewById(R.id.buttonClose);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // Paired with disconnect in onStop, so the client is connected only while the activity is
        // started.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStart: ");
        googleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached balance first, then always asks the server for a fresh one. With an
        // empty cache, setValueInBalanceView has already sent a request, so two go out.
        setValueInBalanceView();
        callShortBalanceReq();
    }

    /**
     * Sends the product-list request on the thread pool; the parsed list arrives through
     * onResponse.
     */
    private void callGetProdListApi() {

        HashMap<String, String> postDataParam = XMLPostDataCreator.createParamForProdList();
        CallApiTask callApiTask = new CallApiTask(this, postDataParam, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With an empty cached balance this only sends a request and leaves the text unchanged.
     * Otherwise it shows the balance with a dollar prefix, so "12.50" becomes "$12.50", and picks
     * the icon from the cached color. Tapping the icon closes the activity.
     */
    private void setValueInBalanceView(){
        BalanceSingleton balanceSingleton = BalanceSingleton.getInstance();
        if(TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())){
            callShortBalanceReq();
        } else {
            balanceTv.setText("$" + balanceSingleton.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(balanceSingleton.getColor()));
        }
        balanceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Uses the username and TEMP_PIN read in onCreate. On the thread pool several requests can run
     * at once; each completion lands in onBalanceResponse.
     */
    public void callShortBalanceReq() {
        HashMap<String, String> postDataParam = XMLPostDataCreator.createParamForShortBalance(username, password);
        ShortBalanceApiCallTask callApiTask = new ShortBalanceApiCallTask(postDataParam,  this, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBalanceResponse() {
        setValueInBalanceView();
    }

    /**
     * Connection events only log; neither payment flow waits for this client to connect.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected: ");
    }

    /**
     * Builds a wallet fragment around the ItemInfo stored in MposTransaction by the continue
     * branch of onClick, so it must not run before that store.
     */
    private void createAndAddWalletFragment() {
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(6)
                .setBuyButtonWidth(-1);

        mWalletFragment =
                SupportWalletFragment.newInstance(
                        WalletFragmentOptions.newBuilder()
                                .setEnvironment(WalletConstants.ENVIRONMENT_TEST) // Test for Google AndroidPay,for real production use ENVIRONMENT_PRODUCTION
                                .setFragmentStyle(walletFragmentStyle)
                                .setTheme(WalletConstants.THEME_LIGHT)
                                .build());



        // Now initialize the Wallet Fragment
        String accountName = AndroidPayConstants.API_LOGIN_ID;
        MaskedWalletRequest maskedWalletRequest;
        // Rebuilds the tokenization parameters right before they are used, so the request picks
        // the tokenized branch whenever they are non-null.
        createNetworkTokenPaymentMethodParameters();
        if (mPaymentMethodParameters != null) {
            maskedWalletRequest = WalletUtil.createTokenizedMaskedWalletRequest(MposTransaction.getInstance().getItemInfo(), mPaymentMethodParameters);
        } else {
            maskedWalletRequest = WalletUtil.createMaskedWalletRequest(MposTransaction.getInstance().getItemInfo());
        }
        WalletFragmentInitParams.Builder startParamsBuilder =
                WalletFragmentInitParams.newBuilder()
                        .setMaskedWalletRequest(maskedWalletRequest)
                        .setMaskedWalletRequestCode(REQUEST_CODE_MASKED_WALLET)
                        .setAccountName(accountName);
        // The fragment is initialized with its masked wallet request before it is attached below.
        mWalletFragment.initialize(startParamsBuilder.build());

        // Add the fragment to the UI
        getSupportFragmentManager().beginTransaction().replace(R.id.dynamic_wallet_button_fragment, mWalletFragment).commit();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: ");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: " + connectionResult.getErrorCode());
    }

    /**
     * Shows the wallet button container if able, otherwise the not-ready layout.
     * Hides the continue button and the amount selection.
     */
    final void toggleVisibility(boolean showAndroidPay) {
        // true shows the wallet container and hides the not-ready layout. false, sent by
        // ReadyToPayResultCallback, shows the not-ready layout instead. Both branches hide the
        // continue button and the amount selection.
        if (showAndroidPay) {
            if (walletButtonFragmentLayout.getVisibility() != View.VISIBLE) {
                walletButtonFragmentLayout.setVisibility(View.VISIBLE);
            }
            if (notReadyLayout.getVisibility() == View.VISIBLE) {
                notReadyLayout.setVisibility(View.GONE);
            }
        } else {
            walletButtonFragmentLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }
        continueButton.setVisibility(View.GONE);
        spinnerLayout.setVisibility(View.GONE);
    }


    /**
     * Only ArrayList responses are used, and the unchecked cast assumes their elements are
     * Product. The prompt and the product names are appended to spinnerItems as it stands, and a
     * new adapter is set so the spinner shows the result.
     */
    @Override
    public void onResponse(Object response) {
        if (response instanceof ArrayList ) {
            productsList = (ArrayList<Product>) response;
            Log.d(TAG, "onResponse: " + productsList.size());
            spinnerItems.add(getResources().getString(R.string.select_amount));
            for (Product product : productsList) {
                spinnerItems.add(product.getProductName());
            }
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, R.layout.spinner_item_textview,spinnerItems);
            adapter.setDropDownViewResource(R.layout.spinner_item_textview);
            dropdown.setAdapter(adapter);

        }

    }

    /**
     * Handle a resolved activity from the Google Pay payment sheet.
     *
     * @param requestCode Request code originally supplied to AutoResolveHelper in requestPayment().
     * @param resultCode Result code returned by the Google Pay API.
     * @param data Intent from the Google Pay API containing payment or error data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the loadPaymentData request code is handled; other request codes fall through with
        // no action.
        switch (requestCode) {

            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {

                    case Activity.RESULT_OK:
                        // On RESULT_OK the intent carries the PaymentData chosen in the sheet.
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        handlePaymentSuccess(paymentData);
                        break;

                    case Activity.RESULT_CANCELED:
                        // Nothing to do here normally - the user simply cancelled without selecting a
                        // payment method.
                        break;

                    case AutoResolveHelper.RESULT_ERROR:
                        // On an error result the intent carries a Status; only its code is passed
                        // on for logging.
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        handleError(status.getStatusCode());
                        break;

                    default:
                        // Do nothing.
                }

                // Re-enables the Google Pay payment button.
                mPwgButton.setClickable(true);
                // Runs for every result code of this request, including cancel and error, which
                // undoes the setClickable(false) in requestPayment.
                break;
        }
    }


    /**
     * PaymentData response object contains the payment information, as well as any additional
     * requested information such as billing and shipping address.
     *
     * @param paymentData A response object returned by Google after a payer approves payment.
     */
    private void handlePaymentSuccess(PaymentData paymentData) {
        // A null token means nothing is shown. Otherwise the toast shows the billing name from the
        // card info, and the token string is read out.
        PaymentMethodToken token = paymentData.getPaymentMethodToken();
        if (token != null) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.payments_show_name, paymentData.getCardInfo().getBillingAddress().getName()),
                    Toast.LENGTH_LONG);
            toast.show();

            Log.d(TAG, "handlePaymentSuccess: ");
            Log.d("PaymentData", "PaymentMethodToken received");
            String tokenJsonStr = token.getToken();
        }
    }

    /**
     * At this stage, the user has already seen a popup informing them an error occurred. Normally,
     * only logging is required.
     *
     * @param statusCode will hold the value of any constant from CommonStatusCode or one of the
     *     WalletConstants.ERROR_CODE_* constants.
     */
    private void handleError(int statusCode) {
        // Formats the code as text, so status 8 is logged as "Error code: 8".
        Log.w("loadPaymentData failed", String.format("Error code: %d", statusCode));
    }


    /**
     * Passes the masked wallet under the key "EXTRA_MASKED_WALLET"; ConfirmationActivity must read
     * it with that same key.
     */
    private void launchConfirmationPage(MaskedWallet maskedWallet) {
        // Opens the confirmation page for the given masked wallet.
        Intent startConfirmationPageIntent = new Intent(this, ConfirmationActivity.class);
        startConfirmationPageIntent.putExtra("EXTRA_MASKED_WALLET", maskedWallet);
        startActivity(startConfirmationPageIntent);
    }
}
