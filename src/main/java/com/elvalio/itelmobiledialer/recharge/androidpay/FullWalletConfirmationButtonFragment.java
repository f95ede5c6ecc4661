/*
 * Connects a Google API client with the Wallet API on start and, when the confirm button is
 * tapped, either resolves a stored connection failure or requests a full wallet for the masked
 * wallet passed in the launch intent. The full wallet comes back through onActivityResult, after
 * which the recharge API is called with buyer details from the masked wallet and the stored
 * credentials. Its XML reply is read tag by tag to show a success or failure dialog, write a local
 * recharge log and request a short balance. Connection failures are retried with a doubling delay
 * through a weak-referenced handler, and codes 402 and 413 get one extra full-wallet request
 * before an error activity opens. handleFullWalletWhenReady marks a purchase in progress, is
 * cleared by the progress dialog's dismiss listener, and is saved in the instance bundle together
 * with both retry counters.
 */
package com.elvalio.itelmobiledialer.recharge.androidpay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.CallPaymentApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.mobiledialer.dialer.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

/**
 * This fragment drives the <code>loadFullWallet</code> call.
 */
public class FullWalletConfirmationButtonFragment extends Fragment implements
  View.OnClickListener,
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener,
  OnApiResponseListener, OnBalanceResponseListener {

  /**
   * onActivityResult handles this code for both the resolution intent and the Play Services error
   * dialog: RESULT_OK reconnects, and any other result opens the error activity.
   */
  public static final int REQUEST_CODE_RESOLVE_ERR = 1003;
  /**
   * Given to loadFullWallet; the result may carry either a full wallet or a new masked wallet, and
   * onActivityResult handles each case.
   */
  public static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;

  private static final String TAG = "FullWallet";

  /**
   * These keys are written in onSaveInstanceState and read back in onCreate, so they must stay in
   * step.
   */
  private static final String KEY_HANDLE_FULL_WALLET_WHEN_READY = "KEY_HANDLE_FULL_WALLET_WHEN_READY";
  private static final String KEY_RETRY_COUNTER = "KEY_RETRY_COUNTER";
  private static final String KEY_RETRY_FULL_WALLET_COUNTER = "KEY_RETRY_FULL_WALLET_COUNTER";

  /**
   * The only message RetryHandler acts on; onStop removes pending ones so that a stopped client is
   * not reconnected.
   */
  private static final int MESSAGE_RETRY_CONNECTION = 1010;
  /**
   * With the 3000 ms base the retries wait 3 s, 6 s and 12 s; a fourth failure goes to
   * handleError(402).
   */
  private static final int MAX_RETRIES = 3;
  private static final long INITIAL_RETRY_DELAY_MILLISECONDS = 3000;
  /**
   * Allows one extra loadFullWallet for each fragment instance, and the count survives recreation
   * through the bundle.
   */
  private static final int MAX_FULL_WALLET_RETRIES = 1;
  // Counter to maintain the number of times GoogleApiClient attempts to
  // reconnect if connection fails.
  private int mRetryCounter = 0;
  /**
   * Incremented only in checkAndRetryFullWallet and never reset, so the single retry is shared by
   * every purchase attempt in this fragment.
   */
  private int mRetryLoadFullWalletCount = 0;
  /**
   * Comes from the launch intent, setMaskedWallet, or a masked wallet returned by loadFullWallet;
   * getFullWallet and the recharge call dereference it, so it must be non-null before confirming.
   */
  private MaskedWallet mMaskedWallet;
  private ItemInfo mItemInfo;
  /**
   * Kept so that a new masked wallet can be stored in it and the same activity launched again.
   */
  private Intent mActivityLaunchIntent;
  private Button mConfirmButton;
  private RetryHandler mRetryHandler;

  protected int itemId;
  protected GoogleApiClient apiClient;
  /**
   * Non-null means a failure is still waiting for resolution; confirmPurchase checks it first, and
   * resolveConnectionFailure clears it.
   */
  protected ConnectionResult connectionResult;
  /**
   * True from the confirm tap until the progress dialog is dismissed; onConnectionFailed resolves
   * at once only while it is true.
   */
  protected boolean handleFullWalletWhenReady = false;
  protected CustomProgressDialog progressDialog;
  private SharedPreferences preferences;
  /**
   * Read from preferences with "" as the default and sent with both the payment request and the
   * balance request.
   */
  private String username, password;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restoring the counters stops recreation from resetting the retry limits.
    if (savedInstanceState != null) {
      mRetryCounter = savedInstanceState.getInt(KEY_RETRY_COUNTER);
      mRetryLoadFullWalletCount = savedInstanceState
        .getInt(KEY_RETRY_FULL_WALLET_COUNTER);
      handleFullWalletWhenReady = savedInstanceState.getBoolean(KEY_HANDLE_FULL_WALLET_WHEN_READY);
    }

    // The host activity's intent supplies the item and masked wallet; when EXTRA_ITEM_ID is absent
    // itemId is 0.
    mActivityLaunchIntent = getActivity().getIntent();
    itemId = mActivityLaunchIntent.getIntExtra("EXTRA_ITEM_ID", 0);
    mMaskedWallet = mActivityLaunchIntent.getParcelableExtra("EXTRA_MASKED_WALLET");

    // Uses the production environment; connection callbacks return to this fragment's onConnected
    // and onConnectionFailed.
    apiClient = new GoogleApiClient.Builder(getActivity())
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .setAccountName(AndroidPayConstants.API_LOGIN_ID)
      .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
        .setTheme(WalletConstants.THEME_LIGHT)
        .build())
      .build();
    mRetryHandler = new RetryHandler(this);

    preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    username = preferences.getString("username", "");
    password = preferences.getString("TEMP_PIN", "");
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with disconnect in onStop, so the client connects again each time the fragment
    // starts.
    apiClient.connect();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_RETRY_COUNTER, mRetryCounter);
    outState.putBoolean(KEY_HANDLE_FULL_WALLET_WHEN_READY, handleFullWalletWhenReady);
    outState.putInt(KEY_RETRY_FULL_WALLET_COUNTER, mRetryLoadFullWalletCount);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    initProgressDialog();
    View v = inflater.inflate(R.layout.fragment_full_wallet_confirmation_button, container, false);
    mItemInfo = MposTransaction.getInstance().getItemInfo();
    mConfirmButton = v.findViewById(R.id.button_place_order);
    mConfirmButton.setOnClickListener(this);
    return v;
  }

  @Override
  public void onClick(View v) {
    confirmPurchase();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Dismissing the dialog also runs its dismiss listener, which clears
    // handleFullWalletWhenReady.
    apiClient.disconnect();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    mRetryHandler.removeMessages(MESSAGE_RETRY_CONNECTION);
  }

  @Override
  public void onConnected(Bundle bundle) {
    // The readiness result is only logged and does not enable or disable the button.
    checkIsReadyToPay();
  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Stored so that the next confirm tap can resolve it when no purchase is in progress.
    this.connectionResult = connectionResult;
    if(handleFullWalletWhenReady) {
      progressDialog.dismiss();
      resolveConnectionFailure();
    }
  }

  /**
   * Initiate a <code>isReadyToPay</code> request to determine if the user has
   * an active wallet available on this device.
   */
  void checkIsReadyToPay() {
    if (apiClient.isConnected()) {
      Wallet.Payments.isReadyToPay(apiClient)
        .setResultCallback(new ResultCallback<BooleanResult>() {
          @Override
          public void onResult(@NonNull BooleanResult result) {
            if(result.getStatus().isSuccess()) {
              Log.d(TAG, "isReadyToPay=" + result.getValue());
              if(result.getValue()) {
                Log.e(TAG, "User isReadyToPay");
              } else {
                Log.e(TAG, "User is NOT ReadyToPay");
              }

            } else {
              Log.e(TAG, "isReadyToPay failed error=" + result.getStatus().getStatusCode());

            }
          }
        });
    } else {
      Log.e(TAG, "mGoogleApiClient is not connected");
    }
  }

  protected void resolveConnectionFailure() {

    // Falls into four paths: start the resolution intent, show the Play Services error dialog,
    // reconnect on network or internal errors, or pass other codes to handleError.
    if (this.connectionResult.hasResolution()) {
      try {
        this.connectionResult.startResolutionForResult(
          getActivity(),
          REQUEST_CODE_RESOLVE_ERR);
      } catch (IntentSender.SendIntentException e) {
        // Schedule a connection retry to try to recover.
        reconnect();
      }
    } else {
      int errorCode = connectionResult.getErrorCode();
      if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
        // This error can be resolved by downloading the latest version of
        // Google Play Services from the Play Store.
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the error dialog simply tries connecting again without a resolution.
              apiClient.connect();
            }
          };
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
          errorCode,
          getActivity(),
          REQUEST_CODE_RESOLVE_ERR,
          cancelListener);
        errorDialog.show();
      } else {
        switch (errorCode) {
          case ConnectionResult.NETWORK_ERROR:
          case ConnectionResult.INTERNAL_ERROR:
            // Attempt to reconnect
            reconnect();
            break;
          default:
            handleError(errorCode);
        }
      }
    }
    // Cleared on every path, so the next confirm requests the full wallet unless a new failure is
    // stored first.
    this.connectionResult = null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // hide, unlike dismiss, does not run the dismiss listener, so handleFullWalletWhenReady keeps
    // its value here.
    progressDialog.hide();
    // Stays -1 when there is no data intent or it has no error extra.
    int errorCode = -1;

    if (data != null) {
      errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
    }

    switch (requestCode) {
      case REQUEST_CODE_RESOLVE_ERR:
        switch (resultCode) {
          case Activity.RESULT_OK:
            apiClient.connect();
            break;
          default:
            startErrorActivity(errorCode);
            break;
        }
        break;
      case REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
        switch (resultCode) {
          case Activity.RESULT_OK:
            // Under RESULT_OK data is dereferenced without a null check.
            if (data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
              FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
              fetchTransactionStatus(fullWallet);
            } else if (data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
              mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
              mActivityLaunchIntent.putExtra("EXTRA_MASKED_WALLET",
                mMaskedWallet);
              startActivity(mActivityLaunchIntent);
            }
            break;
          // A cancelled request needs no further action because the dialog was already hidden
          // above.
          case Activity.RESULT_CANCELED:
            break;
          default:
            handleError(errorCode);
            break;
        }
        break;
    }
  }

  /**
   * Sets mMaskedWallet to the given instance.
   */
  void setMaskedWallet(MaskedWallet maskedWallet) {
    mMaskedWallet = maskedWallet;
  }

  /**
   * Reconnect using an exponential back-off scheme or if the
   * {@link #mRetryCounter} has reached the {@link #MAX_RETRIES} hand the
   * failure over to the error handling.
   */
  private void reconnect() {
    // Example: counter 0 waits 3000 ms, 1 waits 6000 ms, 2 waits 12000 ms; at 3 the else branch
    // runs.
    if (mRetryCounter < MAX_RETRIES) {
      progressDialog.show();
      Message message = mRetryHandler.obtainMessage(MESSAGE_RETRY_CONNECTION);
      long timeDelay = (long) (INITIAL_RETRY_DELAY_MILLISECONDS *
        Math.pow(2, mRetryCounter));
      mRetryHandler.sendMessageDelayed(message, timeDelay);
      mRetryCounter++;
    } else {
      // handleError may use this code for the single full-wallet retry before the error activity
      // opens.
      handleError(402);
    }
  }

  /**
   * A retry handler to keep a weak reference to the enclosing fragment to
   * prevent memory leaks.
   */
  private static class RetryHandler extends Handler {
    /**
     * Delayed messages can outlive the fragment; once it has been collected the retry is dropped.
     */
    private WeakReference<FullWalletConfirmationButtonFragment> mWeakReference;

    protected RetryHandler(FullWalletConfirmationButtonFragment activity) {
      mWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_RETRY_CONNECTION:
          FullWalletConfirmationButtonFragment parent = mWeakReference.get();
          if (parent != null) {
            // The outcome of this connect comes back through onConnected or onConnectionFailed.
            parent.apiClient.connect();
          }
          break;
      }
    }
  }

  /**
   * Launch an Error Activity with messaging received from Google Wallet
   * encoded in the bErrorCode value.
   *
   * @param errorCode the encoded error code.
   */
  protected void startErrorActivity(int errorCode) {
    // CLEAR_TOP brings an existing RechargeByAndroidPayActivity to the top with the error code and
    // item id.
    Intent intent = new Intent(getActivity(), RechargeByAndroidPayActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(WalletConstants.EXTRA_ERROR_CODE, errorCode);
    intent.putExtra("EXTRA_ITEM_ID", itemId);
    startActivity(intent);
  }

  /**
   * Retries loading the full wallet if possible, otherwise launches the
   * error activity, passing along the error code.
   */
  private void handleError(int errorCode) {
    if (checkAndRetryFullWallet(errorCode)) {
      return;
    }

    startErrorActivity(errorCode);
  }

  /**
   * Resolves a pending connection failure, or requests the full wallet and
   * shows the progress dialog.
   */
  private void confirmPurchase() {
    // A pending failure is resolved instead of requesting the wallet; the user must tap again
    // afterwards.
    if (connectionResult != null) {
      resolveConnectionFailure();
    } else {
      getFullWallet();
      // Not cancelable, so the user cannot dismiss it, and clear the flag, while the wallet
      // request is in progress.
      progressDialog.setCancelable(false);
      progressDialog.show();
      handleFullWalletWhenReady = true;
    }
  }

  private void getFullWallet() {
    // The masked wallet's Google transaction id links this request to the earlier masked wallet;
    // the result arrives in onActivityResult.
    FullWalletRequest fullWalletRequest = WalletUtil.createFullWalletRequest(mItemInfo, mMaskedWallet.getGoogleTransactionId());
    Wallet.Payments.loadFullWallet(apiClient, fullWalletRequest, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
  }

  /**
   * Dismisses the progress dialog and continues with the received full wallet.
   *
   * @param fullWallet the fullWallet received from Google Wallet.
   */
  private void fetchTransactionStatus(FullWallet fullWallet) {
    // Dismissing here fires the listener that clears handleFullWalletWhenReady.
    if(progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    moveToSuccessActivity(fullWallet);
  }

  /**
   * If the error code is 402 or 413 and we haven't already retried, then
   * the full wallet request is re-attempted.
   *
   * @return true if we were able to re-attempt the request
   */
  private boolean checkAndRetryFullWallet(int errorCode) {
    // Example: the first 413 finds the count 0 < 1, raises it to 1, retries and returns true; a
    // later 402 or 413 returns false, and the error activity opens.
    if ((errorCode == 402 ||
      errorCode == 413) &&
      mRetryLoadFullWalletCount < MAX_FULL_WALLET_RETRIES) {
      mRetryLoadFullWalletCount++;
      getFullWallet();

      return true;
    } else {
      return false;
    }
  }

  protected void initProgressDialog() {
    progressDialog = new CustomProgressDialog(getActivity());
    // Every dismissal of this dialog, whether from onStop, onConnectionFailed or
    // fetchTransactionStatus, marks the purchase as no longer waiting.
    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        handleFullWalletWhenReady = false;
      }
    });
  }

  private void moveToSuccessActivity(FullWallet fullWallet) {

    Log.d(TAG, "moveToSuccessActivity: email " + mMaskedWallet.getEmail());
    // The shipping address is dereferenced below without a null check.
    UserAddress address = mMaskedWallet.getBuyerShippingAddress();

    Log.d(TAG, "moveToSuccessActivity: first name " + address.getName() );
    Log.d(TAG, "moveToSuccessActivity: address1 " + address.getAddress1() );
    Log.d(TAG, "moveToSuccessActivity: address2 " + address.getAddress2() );
    Log.d(TAG, "moveToSuccessActivity: address3 " + address.getAddress3() );
    Log.d(TAG, "moveToSuccessActivity: address4 " + address.getAddress4() );
    Log.d(TAG, "moveToSuccessActivity: address5 " + address.getAddress5() );
    Log.d(TAG, "moveToSuccessActivity: email " + address.getEmailAddress() );
    Log.d(TAG, "moveToSuccessActivity: countrycode " + address.getCountryCode() );
    Log.d(TAG, "moveToSuccessActivity: phone " + address.getPhoneNumber() );
    Log.d(TAG, "moveToSuccessActivity: phone " + address.getLocality() );
    Log.d(TAG, "moveToSuccessActivity: phone " + address.getAdministrativeArea() );
    Log.d(TAG, "moveToSuccessActivity: phone " + address.getPostalCode() );

    Log.d(TAG, "moveToSuccessActivity: " + mMaskedWallet.getGoogleTransactionId());
    Log.d(TAG, "moveToSuccessActivity: " + mMaskedWallet.getMerchantTransactionId());

    // The recharge request is built from the masked wallet and stored credentials.
    callAndroidPayRechargeApiToTIGO();
  }

  /**
   * Wraps the payment method token of the full wallet into a base64 encoded
   * opaque data blob, or returns null if there is no token.
   */
  private String getAnetBlob(FullWallet fullWallet) {
    // Base64-encodes the token, wraps it in a JSON object with version and data fields, then
    // base64-encodes that JSON again; a missing token object or token string gives null.
    String anetdatablob;
    PaymentMethodToken paymentMethodToken = fullWallet.getPaymentMethodToken();

    if (paymentMethodToken != null) {
      String tokenResult = paymentMethodToken.getToken();
      Log.d("FullWallet", "populateEncryptedBlobs: token present " + (tokenResult != null));

      if (tokenResult != null) {
        Log.d("AndroidPay", "AndroidPay token before encode, length :" + tokenResult.length());
        String blob = getBase64Blob(tokenResult);
        Log.d("AndroidPay", "AndroidPay Blob length " + blob.length());
        String secservice = createSecServiceJson(blob);
        String anetblob = getBase64Blob(secservice);
        Log.d("ANet OpaqueData Blob", "length " + anetblob.length());
        anetdatablob = anetblob;
        return anetdatablob;
      }
    }
    return null;
  }
  private String getBase64Blob(String tokenResult) {
    byte[] datatoencode = tokenResult.getBytes();
    // Flag 2 is Base64.NO_WRAP, so the output has no line breaks and can sit inside a JSON string.
    byte[] encoded = Base64.encode(datatoencode, 2);
    return new String(encoded);
  }

  private String createSecServiceJson(String blob) {
    // The blob is inserted between quotes without escaping, which holds because base64 output has
    // no quotes or backslashes.
    return "{" +
      "\"publicKeyHash\": \"rI7aJsFQYHdiOGeSkUWD1Q8Livhfgt1F/miA+gTjiyw=\"," +
      "\"version\": \"1.0\"," +
      "\"data\":" + "\"" + blob + "\"" +
      "}";
  }

  private void callAndroidPayRechargeApiToTIGO() {
    ItemInfo itemInfo = MposTransaction.getInstance().getItemInfo();
    com.google.android.gms.identity.intents.model.UserAddress address = mMaskedWallet.getBuyerShippingAddress();
    // Sent as "name,email" in one field.
    String customerName = address.getName() + "," + mMaskedWallet.getEmail();
    String addressStr = address.getAddress1() + ","
      + address.getLocality() + ","
      + address.getAdministrativeArea() + ","
      + address.getPostalCode() + ","
      + CountryCodes.getCountryNameFromISOCode(address.getCountryCode()) + ","
      + "" + ","
      + "";

    String transactionID = mMaskedWallet.getGoogleTransactionId();
    // The selected product, customer name and Google transaction id go into the XML post
    // parameters together with the stored credentials.
    HashMap<String, String> params = XMLPostDataCreator.createParamForAndroidPay(username, password, itemInfo.getSelectedProduct(), customerName, transactionID);
    // Only the parameter names are logged, not their values.
    Log.d(TAG, "callAndroidPayRechargeApiToTIGO: " + new Gson().toJson(params.keySet()));
    // Runs on the thread pool, with this fragment passed as the response listener.
    new CallPaymentApiTask(getActivity(), params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
  }

  @Override
  public void onResponse(Object response) {
    // Responses that are not strings are ignored.
    if (response instanceof String) {
      processMultiphoneWebServiceResponse((String) response);
    }
  }

  @Override
  public void onBalanceResponse() {

  }

  private void processMultiphoneWebServiceResponse(String result) {
    String rechargeStatus = "";

    // Trimmed before the tag searches so that surrounding whitespace does not affect the result.
    result = result.trim();
    Log.i(TAG, "" + result);
    int ind1 = result.indexOf("<ErrorCode>");
    int ind2 = result.indexOf("</ErrorCode>");

    // Takes the text between the opening and closing ErrorCode tags, or "" when the element is
    // missing. For example,
    // "<ErrorCode>0</ErrorCode>" gives "0".
    String ERROR_CODE = getValue(result, "ErrorCode");
    Log.d(TAG, "processMultiphoneWebServiceResponse: " + ERROR_CODE);
    // Only "0" counts as success; any other code, including "" when the element is missing, shows
    // the Message text as a failure.
    if (ERROR_CODE.equals("0") == true) {
      // The balance refresh starts before the log is written and the dialog is shown.
      callShortBalanceReq();
      String TRANSACTION_ID = getValue(result, "TransactionID");
      String AMOUNT = getValue(result, "Amount");
      String TAX = getValue(result, "Tax");
      String PAYMENT_FORM = getValue(result, "PaymentForm");
      createRechargeLog(TRANSACTION_ID, AMOUNT);
      showSuccessfulDialogWithMessage(getString(R.string.android_pay), TRANSACTION_ID, AMOUNT, TAX, PAYMENT_FORM);
    } else {
      rechargeStatus = getValue(result, "Message");
      showFailedDialog(rechargeStatus);
    }
  }

  private void showSuccessfulDialogWithMessage(String method, String transactionId, String amount, String tax, String paymentForm) {
    final Dialog dialog = new Dialog(getActivity());
    dialog.setContentView(R.layout.alert_dialog_successful_recharge);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setCanceledOnTouchOutside(true);

    dialog.findViewById(R.id.card_layout).setVisibility(View.GONE);

    TextView methodTextView = dialog.findViewById(R.id.method);
    TextView amountTextView = dialog.findViewById(R.id.amount);
    TextView taxTextView = dialog.findViewById(R.id.tax);
    TextView totalTextView = dialog.findViewById(R.id.total);
    TextView transactionIdTextView = dialog.findViewById(R.id.transaction_id);
    TextView cardTextView = dialog.findViewById(R.id.card);

    transactionIdTextView.setText(transactionId);
    methodTextView.setText(method);

    // Unparseable values become 0.0; for example amount "10" and tax "0.5" display as $10.0, $0.5
    // and a total of $10.5.
    Double amountDouble = getParsedDoubleVal(amount);
    Double taxDouble = getParsedDoubleVal(tax);
    Double totalDouble = amountDouble + taxDouble;

    amountTextView.setText("$" + amountDouble);
    taxTextView.setText("$" + taxDouble);
    totalTextView.setText("$" + totalDouble);

    Button buttonDone = dialog.findViewById(R.id.buttonDone);
    buttonDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (dialog.isShowing()) {
          dialog.dismiss();
          // Done both closes the dialog and finishes the host activity.
          getActivity().finish();
        }
      }
    });
    dialog.show();
  }

  private void showFailedDialog(String msg) {
    final Dialog dialog = new Dialog(getActivity());
    dialog.setContentView(R.layout.alert_dialog_invite_sms);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setCanceledOnTouchOutside(true);
    TextView textView = dialog.findViewById(R.id.alert_text);
    textView.setText(msg);
    // Reuses the invite layout by hiding its yes and no buttons and showing only close.
    dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
    dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
    dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
    Button button = dialog.findViewById(R.id.buttonClose);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });
    dialog.show();
  }

  private void createRechargeLog(String transactionId, String topUpAmount) {
    CallLogEntry log = new CallLogEntry();
    log.transactionId = transactionId;
    // The time is stored as epoch milliseconds at the moment the success reply is processed.
    log.time = new Date().getTime();
    log.number = getString(R.string.balance_added);
    log.viewType = 2;
    log.topUpProdName = "AndroidPay";
    log.topUpAmount = topUpAmount;
    log.topUpDetails = "";
    log.topUpValidity = "";
    log.topUpStatus = "";
    // Saved through the DataHelper singleton for the current activity.
    DataHelper.getInstance(getActivity()).createRechargeCallLog(log);
  }

  public void callShortBalanceReq() {
    HashMap<String, String> params = XMLPostDataCreator.createParamForShortBalance(username, password);
    new ShortBalanceApiCallTask(params, this, getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
  }

  private Double getParsedDoubleVal(String intVal) {
    Double parsedVal;
    try {
      parsedVal = Double.parseDouble(intVal);
    } catch (NumberFormatException e) {
      parsedVal = 0.0;
    }
    return parsedVal;
  }

  /**
   * Uses the first opening and first closing tag; adding element.length() + 2 skips the "<" and
   * ">". Example: in "<Amount>5.00</Amount>" the opening tag starts at 0, so substring(8, 12)
   * gives "5.00".
   */
  private String getValue(String tag, String element) {
    int startIndex = tag.indexOf("<" + element + ">");
    int endIndex = tag.indexOf("</" + element + ">");
    // A missing opening or closing tag gives "" rather than null.
    if (startIndex == -1 || endIndex == -1) {
      return "";
    }
    return tag.substring(startIndex + element.length() + 2, endIndex);
  }
}
