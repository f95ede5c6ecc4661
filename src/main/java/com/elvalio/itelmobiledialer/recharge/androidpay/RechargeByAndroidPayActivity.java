/*
 * Runs a screen for recharging an account with Android Pay: the user chooses a product, then pays
 * through a Google Wallet buy button. onCreate loads the saved credentials, sets up the views and
 * a Wallet-enabled GoogleApiClient, and requests the product list, which onResponse places in the
 * dropdown. Choosing an item fills the selected* fields, and Continue stores an ItemInfo in
 * MposTransaction before building the wallet fragment. The masked-wallet result comes back through
 * onActivityResult and leads to ConfirmationActivity. pageCount tracks whether the selection page
 * (0) or the wallet page (1) is showing, and the balance view refreshes on every resume.
 */
package com.elvalio.itelmobiledialer.recharge.androidpay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentMethodTokenizationType;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.BuyButtonAppearance;
import com.google.android.gms.wallet.fragment.BuyButtonText;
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
import com.elvalio.itelmobiledialer.responsemodels.Product;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class RechargeByAndroidPayActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnApiResponseListener, OnBalanceResponseListener {

    private static final String TAG = "RechargeByAndroid";
    /**
     * Request code given to the wallet fragment, so that its masked-wallet result arrives in the
     * matching case of onActivityResult.
     */
    private static final int REQUEST_CODE_MASKED_WALLET = 1001;
    /**
     * Connected in onStart and disconnected in onStop; each new connection runs checkReadyToPay
     * through onConnected.
     */
    protected GoogleApiClient googleApiClient;
    private Button addBalanceBtn;
    private TextView title, balanceTv;
    private ImageView balanceStatus;
    private SharedPreferences sf;
    private String userId, pinNo;
    private Button continueButton;
    private Spinner dropdown;
    /**
     * Price text of the chosen product, set to empty when the hint row is chosen; onClick uses
     * emptiness to block Continue and getDouble turns it into the ItemInfo price.
     */
    private String selectedAmount;
    private String selectedProduct;
    private String selectedProductName;
    private SupportWalletFragment mWalletFragment;
    private FrameLayout walletButtonFragmentLayout;
    private LinearLayout notReadyLayout;
    private RelativeLayout spinnerLayout;
    /**
     * Dropdown labels: the hint string at index 0, then one product name per product in
     * productsList order, so label i matches product i-1.
     */
    ArrayList<String> spinnerItems = new ArrayList<>();
    private CustomProgressDialog customProgressDialog;

    /**
     * Products from the product-list API in dropdown order; stays null until onResponse receives a
     * list.
     */
    private ArrayList<Product> productsList;
    /**
     * Network-token parameters built in createNetworkTokenPaymentMethodParameters and read when
     * the masked wallet request is created.
     */
    private PaymentMethodTokenizationParameters mPaymentMethodParameters;
    /**
     * 0 while the amount selection is showing and 1 once Continue has switched to the wallet
     * button; onBackPressed uses it to step back one page instead of closing.
     */
    private int pageCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initView, because every findViewById there searches this
        // content view.
        setContentView(com.elvalio.mobiledialer.dialer.R.layout.activity_android_pay);
        customProgressDialog = new CustomProgressDialog(this);
        sf = getApplicationContext().getSharedPreferences("MobileDialer",
                Context.MODE_PRIVATE);
        // Empty strings are stored when nothing is saved; both values go into the short balance
        // request.
        userId = sf.getString("username", "");
        pinNo = sf.getString("TEMP_PIN", "");
        initView();

        createNetworkTokenPaymentMethodParameters();


        // Only built here; it connects in onStart, so the ready-to-pay check runs after the
        // activity becomes visible.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setTheme(WalletConstants.THEME_HOLO_LIGHT)
                        .build())
                .build();
        // Runs on the thread pool; the list reaches onResponse, which fills the dropdown, so
        // Continue has nothing to pick until then.
        callGetProdListApi();
    }

    /**
     * Sets tokenization to NETWORK_TOKEN with one "publicKey" parameter; the result replaces
     * mPaymentMethodParameters on every call.
     */
    private void createNetworkTokenPaymentMethodParameters() {

        mPaymentMethodParameters = PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(PaymentMethodTokenizationType.NETWORK_TOKEN)
                .addParameter("publicKey",
                        "BL7xUerFaedrIFKrbqu8zQlXnrm5KpxsQqql5Xou20R2FSM0BMzxldwsVjwSPBGZutkGoF8Ks3kxP2XR4xFYyQ4=").build();
    }

    private void initView() {
        title = (TextView) findViewById(com.pushwoosh.R.id.title);
        title.setText(getString(com.elvalio.mobiledialer.dialer.R.string.android_pay));
        balanceTv = (TextView) findViewById(com.elvalio.mobiledialer.dialer.R.id.balance_text);
        balanceStatus = (ImageView) findViewById(com.elvalio.mobiledialer.dialer.R.id.status_icon);
        addBalanceBtn = (Button) findViewById(com.elvalio.mobiledialer.dialer.R.id.add_balance);
        continueButton = (Button) findViewById(com.elvalio.mobiledialer.dialer.R.id.continue_button);
        spinnerLayout = (RelativeLayout) findViewById(com.elvalio.mobiledialer.dialer.R.id.spinner_layout);
        walletButtonFragmentLayout = (FrameLayout) findViewById(com.elvalio.mobiledialer.dialer.R.id.dynamic_wallet_button_fragment);
        notReadyLayout = (LinearLayout) findViewById(com.elvalio.mobiledialer.dialer.R.id.not_ready_to_pay);
        dropdown = (Spinner) findViewById(com.elvalio.mobiledialer.dialer.R.id.spinner_select_amount_new);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (dropdown.getSelectedItemPosition() > 0) {
                    // position 0 is the "select amount" hint, products start at 1
                    selectedAmount = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductPrice();
                    selectedProduct = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductID();
                    selectedProductName = productsList.get(dropdown.getSelectedItemPosition() - 1).getProductName();
                    Log.i(TAG, "selectedAmount = " + selectedAmount);
                    Log.i(TAG, "selectedProduct Id = " + selectedProduct);
                    Log.i(TAG, "selectedProductName = " + selectedProductName);
                } else {

                    // Only the amount is cleared, and that alone is enough for onClick to reject
                    // Continue; product id and name keep their last values.
                    selectedAmount = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only Continue is registered here, though onClick also has a back_button branch.
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {


        if (v.getId() == com.elvalio.mobiledialer.dialer.R.id.back_button) {
            onBackPressed();
        } else if (v.getId() == com.elvalio.mobiledialer.dialer.R.id.continue_button) {
            // TextUtils.isEmpty treats null as empty, so neither a never-set amount nor the hint
            // row reaches getDouble.
            if (TextUtils.isEmpty(selectedAmount)) {
                showDialogWithMessage(getResources().getString(com.elvalio.mobiledialer.dialer.R.string.please_select_amount));
            } else {
                // The page flag is set before the views switch, so Back from here returns to the
                // selection page.
                pageCount = 1;
                toggleVisibility(true);
                double price = getDouble(selectedAmount);
                ItemInfo itemInfo = new ItemInfo(getString(com.elvalio.mobiledialer.dialer.R.string.recharge),getString(com.elvalio.mobiledialer.dialer.R.string.recharge_by_android_pay),price, 0L, "USD",
                        getString(com.karumi.dexter.R.string.app_name), com.elvalio.mobiledialer.dialer.R.drawable.icon, selectedProduct);

                // The item has to be stored before createAndAddWalletFragment, which reads it back
                // from MposTransaction to build the wallet request.
                MposTransaction.getInstance().setItemInfo(itemInfo);
                createAndAddWalletFragment();
            }

        }
    }

    /**
     * Parses the price and returns 0 for text that is not a number, e.g. "4.99" gives 4.99 and
     * "abc" gives 0.
     */
    private double getDouble(String s) {
        double a = 0;
        try {
            a = Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            return a;
        }
        return a;
    }

    @Override
    public void onBackPressed() {
        // On the wallet page Back restores the selection controls and hides both wallet views; the
        // fragment stays attached and is replaced on the next Continue.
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
     * Reuses an invite dialog layout with its Yes and No buttons hidden, so only Close shows, and
     * a tap outside also dismisses it.
     */
    public void showDialogWithMessage(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(com.elvalio.mobiledialer.dialer.R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        TextView alert_text = (TextView) dialog.findViewById(com.elvalio.mobiledialer.dialer.R.id.alert_text);
        alert_text.setText(message);

        dialog.findViewById(com.elvalio.mobiledialer.dialer.R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(com.elvalio.mobiledialer.dialer.R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(com.elvalio.mobiledialer.dialer.R.id.buttonClose).setVisibility(View.VISIBLE);
        Button btnClose = (Button) dialog.findViewById(com.elvalio.mobiledialer.dialer.R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // Connecting here leads to onConnected, which starts the ready-to-pay check.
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
        setValueInBalanceView();
        // Asks for a fresh balance even when a cached one was just shown; the answer comes back
        // through onBalanceResponse.
        callShortBalanceReq();
    }

    private void callGetProdListApi() {
        HashMap<String, String> param = XMLPostDataCreator.createParamForProdList();
        new CallApiTask(this, param, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setValueInBalanceView() {

        BalanceSingleton singleton = BalanceSingleton.getInstance();
        // The balance text gets a "$" prefix, and the status icon comes from the singleton's
        // colour value.
        if (!TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {

            //set proper value
            balanceTv.setText("$" + singleton.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(singleton.getColor()));
        } else {
            //call short balance api
            callShortBalanceReq();
        }

        // The listener is set again on every render; tapping the status icon closes this screen.
        balanceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void callShortBalanceReq() {
        //call refresh balance here
        HashMap<String, String> param = XMLPostDataCreator.createParamForShortBalance(userId, pinNo);
        ShortBalanceApiCallTask task = new ShortBalanceApiCallTask(param, this, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBalanceResponse() {
        // Runs after the short balance request finishes and redraws the text and icon from
        // BalanceSingleton.
        setValueInBalanceView();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected: ");
        checkReadyToPay();
    }

    /**
     * Does nothing unless the client is connected. A successful check that answers false switches
     * to the not-ready layout; a true answer or a failed status is only logged and leaves the
     * views unchanged.
     */
    void checkReadyToPay() {
        if (googleApiClient.isConnected()) {
            Wallet.Payments.isReadyToPay(googleApiClient)
                    .setResultCallback(
                            new ResultCallback<BooleanResult>() {
                                @Override
                                public void onResult(@NonNull BooleanResult booleanResult) {
                                    if (booleanResult.getStatus().isSuccess()) {
                                        Log.d(TAG, "isReadyToPay = " + booleanResult.getValue());
                                        if (booleanResult.getValue()) {
                                            Log.e(TAG, "User isReadyToPay");
                                        } else {
                                            Log.e(TAG, "User is NOT ReadyToPay");
                                            // toggleVisibility(false) also hides Continue and the
                                            // dropdown, so the user cannot start a payment from
                                            // here.
                                            toggleVisibility(false);
                                        }
                                    } else {
                                        Log.e(TAG, "isReadyToPay failed error=" +
                                                booleanResult.getStatus().getStatusCode());
                                    }
                                }
                            });
        } else {
            Log.e(TAG, "GoogleApiClient is not connected");
        }
    }

    /**
     * Builds a production-mode buy button as wide as its parent, starts it with a masked wallet
     * request for the stored ItemInfo, and puts it in the dynamic_wallet_button_fragment
     * container.
     */
    private void createAndAddWalletFragment() {
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(BuyButtonText.BUY_WITH)
                .setBuyButtonAppearance(BuyButtonAppearance.ANDROID_PAY_LIGHT_WITH_BORDER)
                .setBuyButtonWidth(WalletFragmentStyle.Dimension.MATCH_PARENT);

        mWalletFragment = SupportWalletFragment.newInstance(
                WalletFragmentOptions.newBuilder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setFragmentStyle(walletFragmentStyle)
                        .setTheme(WalletConstants.THEME_HOLO_LIGHT)
                        .build());

        // Rebuilds the tokenization parameters right before the request is made, so the check
        // below sees a freshly built object.
        createNetworkTokenPaymentMethodParameters();
        MaskedWalletRequest maskedWalletRequest;
        if (mPaymentMethodParameters != null) { // Tokenized request
            maskedWalletRequest = WalletUtil.createTokenizedMaskedWalletRequest(
                    MposTransaction.getInstance().getItemInfo(), mPaymentMethodParameters);
        } else { // Regular MaskedWalletRequest - no tokenization
            maskedWalletRequest = WalletUtil.createMaskedWalletRequest(
                    MposTransaction.getInstance().getItemInfo());
        }

        // Initialize the fragment with the masked wallet request
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(REQUEST_CODE_MASKED_WALLET)
                .setAccountName(AndroidPayConstants.API_LOGIN_ID);

        // Tying the fragment to REQUEST_CODE_MASKED_WALLET makes the wallet's result return
        // through onActivityResult.
        mWalletFragment.initialize(startParamsBuilder.build());

        // Replace fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(com.elvalio.mobiledialer.dialer.R.id.dynamic_wallet_button_fragment, mWalletFragment)
                .commit();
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
     * The ready branch shows the wallet button and hides the not-ready layout; the other branch
     * does the opposite. In both cases Continue and the dropdown are hidden, which leaves the
     * selection page.
     */
    private void toggleVisibility(boolean isReady) {

        if (isReady) {
            if (walletButtonFragmentLayout.getVisibility() != View.VISIBLE)
                walletButtonFragmentLayout.setVisibility(View.VISIBLE);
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

    @Override
    public void onResponse(Object response) {

        // Only a list response is handled; anything else leaves the dropdown as it was.
        if (response instanceof ArrayList) {
            productsList = (ArrayList<Product>) response;
            Log.d(TAG, "onResponse: " + productsList.size());

            // The hint goes in first so that product labels start at position 1, the offset the
            // selection listener subtracts.
            spinnerItems.add(getResources().getString(com.elvalio.mobiledialer.dialer.R.string.select_amount));
            for (Product product : productsList) {
                spinnerItems.add(product.getProductName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    com.elvalio.mobiledialer.dialer.R.layout.spinner_item_textview, spinnerItems);
            adapter.setDropDownViewResource(com.elvalio.mobiledialer.dialer.R.layout.spinner_item_textview);
            dropdown.setAdapter(adapter);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        // retrieve the error code, if available
        int errorCode = -1;
        if (data != null) {
            errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
        }
        switch (requestCode) {
            case REQUEST_CODE_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Both analytics events are sent only on success and use the product
                        // chosen before Continue.
                        AnalyticsUtil.getInstance(getApplicationContext()).sendRechargeStartedEvent("Manage payment - android pay", "ANDROID PAY");
                        AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Checkout Started", selectedProduct, "Recharge", selectedProductName,selectedAmount,"ANDROID PAY");
                        // Read from the result intent under the Wallet extra key and sent on under
                        // a plain "EXTRA_MASKED_WALLET" key, the key ConfirmationActivity receives
                        // it under.
                        MaskedWallet maskedWallet =
                                data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                        launchConfirmationPage(maskedWallet);
                        break;
                    // A cancelled wallet flow does nothing, so the wallet page stays open for
                    // another try.
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        showWalletError(errorCode);
                        break;
                }
                break;
            case 1:
                // show the error and report the cancelled order
                showWalletError(errorCode);
                AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Cancelled", selectedProduct, "Recharge", selectedProductName,selectedAmount,"ANDROID PAY");
                break;
            default:
                //not part of the Android Pay integration
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void launchConfirmationPage(MaskedWallet maskedWallet) {
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("EXTRA_MASKED_WALLET", maskedWallet);
        startActivity(intent);
    }

    /**
     * Shows a long toast for each case. The invalid-parameter, merchant-account and default
     * messages add a line with the numeric code; the spending-limit message has no code.
     */
    protected void showWalletError(int errorCode) {
        String error;
        switch (errorCode) {
            case WalletConstants.ERROR_CODE_INVALID_PARAMETERS:
                error = getString(com.elvalio.mobiledialer.dialer.R.string.google_wallet_invalid_parameters) + "\n"
                        + getString(com.elvalio.mobiledialer.dialer.R.string.error_code, errorCode);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;
            case WalletConstants.ERROR_CODE_MERCHANT_ACCOUNT_ERROR:
                error = getString(com.elvalio.mobiledialer.dialer.R.string.google_wallet_merchant_account_error) + "\n"
                        + getString(com.elvalio.mobiledialer.dialer.R.string.error_code, errorCode);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                error = getString(com.elvalio.mobiledialer.dialer.R.string.spending_limit_exceeded);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;

            default:
                // unrecoverable error
                error = getString(com.elvalio.mobiledialer.dialer.R.string.google_wallet_unavailable) + "\n" +
                        getString(com.elvalio.mobiledialer.dialer.R.string.error_code, errorCode);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;
        }
    }


}
