/*
 * Runs the PIN recharge screen: the user types a recharge PIN, a background task posts it with
 * stored credentials as a form-encoded HTTPS request, and the XML-like reply is parsed by
 * substring search into a success or failure dialog plus a local recharge log entry. A separate
 * short-balance task keeps the balance row current and calls back through onBalanceResponse. State
 * is shared through instance fields: the send methods fill the request fields and set
 * responseType, which processMultiphoneWebServiceResponse_2 later reads to choose its branch.
 * onCreate must run first, because every request reads the preferences, credentials and views it
 * sets up.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.HTTPUtil;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.MySSLSocketFactory;
import com.elvalio.mobiledialer.dialer.R;
import com.tune.Tune;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements OnBalanceResponseListener so the ShortBalanceApiCallTask started in
 * callShortBalanceReq can call back into this activity to redraw the balance row.
 */
public class RechargePINActivity extends Activity implements View.OnClickListener, OnBalanceResponseListener {
    /**
     * Every send method overwrites these request fields before building its POST body.
     * responseType is set to "PIN" or "BAL" there and read afterwards by
     * processMultiphoneWebServiceResponse_2, so it must be assigned before that parser runs.
     */
    String productCode, apiKey, userName, language, serviceType, extraParam06, extraParam07,
            extraParam08, extraParam09, pinValue, extraParam11, extraParam12, extraParam13, responseType;
    /**
     * Read from the TEMP_PIN preference in onCreate and used only as the credential for the
     * short-balance request; the send methods read TEMP_PIN again into tempPin.
     */
    private String password;
    private ProgressBar progressBar = null;
    private String TAG = "RechargePINActivity";
    String tempPin;
    private Button confirmButton;
    private EditText pinEditText;
    private SharedPreferences preferences;
    private String username;
    private ProgressDialog loadingDialog;
    private CustomProgressDialog progressDialog;
    private Handler handler;
    private Button addBalanceBtn;
    private TextView title;
    private TextView balanceTv;
    private ImageView balanceStatus;
    /**
     * Both timeouts are 20 seconds. A timeout raises SocketTimeoutException, which the send
     * methods catch, so the call ends with an empty response instead of an error.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 20000;
    private static final int READ_TIMEOUT_IN_MILLS = 20000;

    /**
     * Wraps the variant that sends without returning a body; it performs blocking network I/O, so
     * it must run off the main thread.
     */
    Runnable webServiceRunnable = new Runnable() {
        @Override
        public void run() {
            sendWebServiceRequestForRechargeWithPIN();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences, username and password are loaded before any balance request
        // can start, and initView must run before onResume, because setValueInBalanceView
        // dereferences the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tigo_recharge_pin);
        progressDialog = new CustomProgressDialog(this);
        handler = new Handler();
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");

        initView();
        pinEditText = findViewById(R.id.et_pin);

        // setLetterSpacing exists only from API 21, so older devices keep default spacing.
        if (Build.VERSION.SDK_INT >= 21)
            pinEditText.setLetterSpacing(1.1f);

        // On screens 480 wide or narrower the PIN text is shrunk to 14 so the spaced digits still
        // fit.
        if (RootActivity.SCREEN_WIDTH <= 480) {
            pinEditText.setTextSize(14.0f);
        }

        confirmButton = findViewById(R.id.confirm_button);
        // The confirm button has its own listener, so it does not pass through the activity's
        // onClick switch.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rechargePinAction();
            }
        });

        // Track checkout event
        AnalyticsUtil.getInstance(this).sendCheckOutEvent("Checkout Started", "PIN", "Recharge", "PIN", "none", "PIN");
    }

    /**
     * Logs the cancel event before the default back handling finishes the activity. The status
     * icon listener also routes here, so tapping it logs "Order Cancelled" as well.
     */
    @Override
    public void onBackPressed() {
        // Track checkout event
        AnalyticsUtil.getInstance(this).sendCheckOutEvent("Order Cancelled", "PIN", "Recharge", "PIN", "none", "PIN");
        super.onBackPressed();
    }

    /**
     * The title view is looked up through a library's R class rather than the app's R. balanceTv,
     * balanceStatus and addBalanceBtn must be set here before setValueInBalanceView uses them.
     */
    private void initView(){
        title = findViewById(com.pushwoosh.R.id.title);
        title.setText(getString(R.string.pin));
        balanceTv = findViewById(R.id.balance_text);
        balanceStatus = findViewById(R.id.status_icon);
        addBalanceBtn = findViewById(R.id.add_balance);
    }

    @Override
    protected void onResume() {
        // setValueInBalanceView already starts a request when no balance is cached, and the next
        // line starts another one unconditionally, so an empty cache leads to two short-balance
        // tasks on each resume.
        super.onResume();
        setValueInBalanceView();
        callShortBalanceReq();
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Pin");
    }

    /**
     * Shows the cached balance from BalanceSingleton, or starts a fetch and leaves the row
     * unchanged when it is empty. For example, a cached "12.50" displays as "$12.50", with the
     * icon chosen from the singleton's colour. The click listener is set again on each call.
     */
    private void setValueInBalanceView() {
        BalanceSingleton balanceSingleton = BalanceSingleton.getInstance();
        if (TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {
            callShortBalanceReq();
        } else {
            balanceTv.setText("$" + balanceSingleton.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(balanceSingleton.getColor()));
        }
        balanceStatus.setOnClickListener(v -> RechargePINActivity.this.onBackPressed());
    }

    /**
     * Builds the short-balance parameters from the username and password loaded in onCreate.
     * executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run in parallel with other
     * AsyncTasks instead of waiting on the default serial executor.
     */
    public void callShortBalanceReq() {
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForShortBalance(username, password);
        ShortBalanceApiCallTask task = new ShortBalanceApiCallTask(hashMap, this, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBalanceResponse() {
        setValueInBalanceView();
    }

    /**
     * Only checks that the field is non-empty, with no trim, so a PIN of spaces is still sent. The
     * task is started before the analytics calls, and the request reads the PIN again when it
     * runs.
     */
    private void rechargePinAction() {

        if (pinEditText.getText().toString().length() > 0) {
            new RechargePinAsyncTask().execute();
            AnalyticsUtil.getInstance(this).sendRechargeStartedEvent("Manage payment - use pin", "PIN");
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("Purchases");

            Tune.getInstance().measureEvent("Purchases");

            String userNumber = preferences.getString("username", "");
            // Keeps the last four characters for the tracker label. For example, "0123456789"
            // becomes "6789", giving the label "Number_6789"; a value of four characters or fewer
            // is used whole.
            if (userNumber.length() > 4) {
                userNumber = userNumber.substring(userNumber.length() - 4, userNumber.length());
            }
            ((MyApplication) this.getApplication()).getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("Purchases")
                    .setAction("PIN")
                    .setLabel("Number_" + userNumber)
                    .build());

        } else {
            // The one-argument dialog has only a close button and leaves the activity open.
            showDialogWithMessage(getResources().getString(R.string.recharge_empty_pin_alert));
        }
    }

    @Override
    public void onClick(View view) {
        // Only back_button is acted on; any other id is ignored.
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The null and isShowing checks make repeated calls harmless, so the show and dismiss calls
     * from the task callbacks never stack dialogs.
     */
    private void showDialog() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles a reply from the PIN request, or from the balance request when responseType is
     * "BAL". A null or empty reply returns silently with no dialog. Tags are found with getValue,
     * which returns "" when a tag is missing, so a reply without ErrorCode takes the failure
     * branch.
     */
    private void processMultiphoneWebServiceResponse_2(String response) {
        String errorCode, pmParamValue, errorCodeTag, pmParamValueTag;

        if (response == null || response.length() == 0)
            return;

        response = response.trim();

        // responseType must be non-null here. The send methods set it before a reply can reach
        // this parser.
        if (responseType.compareTo("PIN") == 0) {
            errorCodeTag = "<ErrorCode>";
            String errorCodeEndTag = "</ErrorCode>";

            errorCode = getValue(response, "ErrorCode");

            // In the PIN branch "0" means success. For example, a reply with ErrorCode 0,
            // TransactionID T1, Amount 10 and Tax 0.5 logs the recharge with status "1" and shows
            // $10.0, $0.5 and a total of $10.5.
            if(errorCode.compareTo("0") == 0) {

                // Balance update
                callShortBalanceReq();

                String transactionID = getValue(response, "TransactionID");
                String amount = getValue(response, "Amount");
                String tax = getValue(response, "Tax");

                createRechargeLog(transactionID, amount, errorCode);

                // Track order
                AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Completed", "PIN", "Recharge", "PIN", amount, "PIN");

                showSuccessfulDialogWithMessage(getString(R.string.pin), transactionID, amount, tax);

            }
            else {

                AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Failed", "PIN", "Recharge", "PIN", "none", "PIN");

                // Uses the server's Message text when present, or the generic recharge-failed
                // string otherwise.
                String errorMessage = (TextUtils.isEmpty(getValue(response, "Message")) ?
                        getString(R.string.recharge_failed) : getValue(response, "Message"));

                String transactionID = getValue(response,"TransactionID");
                String amount = getValue(response,"Amount");

                // A failed attempt is written to the log only when the reply carries both a
                // transaction ID and an amount. The entry gets status "0" because errorCode is not
                // "0".
                if(!TextUtils.isEmpty(transactionID) && !TextUtils.isEmpty(amount))
                    createRechargeLog(transactionID, amount, errorCode);

                // Action 0 means closing this dialog leaves the activity open so the user can try
                // another PIN.
                showDialogWithMessage(errorMessage, 0);

            }
        }

        else if (responseType.compareTo("BAL") == 0) {

            errorCodeTag = "<ErrorCode>";
            String errorCodeEndTag = "</ErrorCode>";

            // Unlike getValue, this takes the text between the first ErrorCode tags directly and
            // expects both tags to be present. When a tag is missing, indexOf returns -1 and
            // substring throws.
            errorCode = response.substring(response.indexOf(errorCodeTag) + errorCodeTag.length(), response.indexOf(errorCodeEndTag));

            // The balance reply signals success with "1", unlike the "0" used by PIN replies.
            if (errorCode.compareTo("1") == 0) {
                pmParamValueTag = "<Balance>";
                String pmParamValueEndTag = "</Balance>";

                pmParamValue = response.substring(response.indexOf(pmParamValueTag) + pmParamValueTag.length(), response.indexOf(pmParamValueEndTag));

                updateBalance(pmParamValue);
            }
        }
    }

    /**
     * Stores one recharge row through DataHelper. viewType 2, product "PIN" and empty details and
     * validity are fixed. topUpStatus is "1" only when errorCode is exactly "0", and "0" for every
     * other code.
     */
    private void createRechargeLog(String transactionID, String amount, String errorCode) {
        CallLogEntry callLogEntry = new CallLogEntry();
        callLogEntry.transactionId = transactionID;
        // Epoch milliseconds at the moment the reply is processed, not a time taken from the
        // server.
        callLogEntry.time = new Date().getTime();
        callLogEntry.number = getString(R.string.balance_added);
        callLogEntry.viewType = 2;
        callLogEntry.topUpProdName = "PIN";
        callLogEntry.topUpAmount = amount;
        callLogEntry.topUpDetails = "";
        callLogEntry.topUpValidity = "";

        if (errorCode.equals("0"))
            callLogEntry.topUpStatus = "1";
        else
            callLogEntry.topUpStatus = "0";
        DataHelper.getInstance(getApplicationContext()).createRechargeCallLog(callLogEntry);
    }

    /**
     * Shows the receipt. Amount and tax are parsed leniently and summed, and Double's toString is
     * used for display, so "10" shows as "$10.0". Only the Done button also finishes the activity;
     * a tap outside just dismisses the dialog.
     */
    private void showSuccessfulDialogWithMessage(String method, String transactionId, String amount, String tax) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_successful_recharge);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants, giving a full-width
        // window as tall as its content. ColorDrawable(0) makes the window background transparent.
        dialog.getWindow().setLayout(-1, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        TextView textViewMethod = dialog.findViewById(R.id.method);
        TextView textViewAmount = dialog.findViewById(R.id.amount);
        TextView textViewTax = dialog.findViewById(R.id.tax);
        TextView textViewTotal = dialog.findViewById(R.id.total);
        TextView textViewTransactionId = dialog.findViewById(R.id.transaction_id);

        textViewTransactionId.setText(transactionId);
        textViewMethod.setText(method);
        Double dAmount = getParsedDoubleVal(amount);
        Double dTax=getParsedDoubleVal(tax);
        // Unboxes both values, which are never null because getParsedDoubleVal always returns a
        // number. For example, 10.0 + 0.5 gives 10.5.
        Double total = dAmount+dTax;

        textViewAmount.setText("$" +dAmount);
        textViewTax.setText("$"+dTax);
        textViewTotal.setText("$"+total);

        Button doneButton = dialog.findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    finish();
                }
            }
        });


        doneButton.setText(getString(R.string.ok_button));
        dialog.show();

        // Screen tracking
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Pin confirmation (modal)");
    }

    /**
     * Any non-numeric text, including the "" that getValue returns for a missing tag, becomes 0.0.
     * A null argument would throw NullPointerException, which is not caught here, but the getValue
     * results passed in are never null.
     */
    private Double getParsedDoubleVal(String sValue) {
        try {
            return Double.parseDouble(sValue);
        } catch (NumberFormatException ex) {
            return 0.0d;
        }
    }

    /**
     * Returns the text between the first opening and first closing tag, or "" if either is
     * missing. The +2 skips the angle brackets: for tag "Amount" in "<Amount>10</Amount>",
     * startIndex is 0, the content starts at 8, endIndex is 10, and the result is "10". A tag with
     * attributes is not matched.
     */
    private String getValue(String xml, String tag) {
        int startIndex = xml.indexOf("<" + tag + ">");
        int endIndex = xml.indexOf("</" + tag + ">");

        if (startIndex == -1 || endIndex == -1)
            return "";

        return xml.substring(startIndex + tag.length() + 2, endIndex);
    }

    /**
     * Run by RechargePinAsyncTask off the main thread. Returns the trimmed body only on HTTP 200
     * and "" on any other status or exception. An empty result makes the task show a failure
     * dialog instead of parsing. It sets responseType to "PIN", which the parser reads afterwards.
     */
    public String sendWebServiceRequestForRechargeWithPIN_2() {
        String response = "";
        HttpsURLConnection urlConnection = null;

        Log.i(TAG,"sendWebServiceRequestForRechargeWithPIN_2 ++");
        // Fills the shared request fields. responseType is written here, during the task's
        // background step, and read by the parser in onPostExecute.
        productCode = "*UTTMMPLSPNA";
        apiKey = "YOUR_API_KEY";
        userName = preferences.getString("username", "");
        tempPin = preferences.getString("TEMP_PIN", "");
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
            language = "SP";
        else
            language = "EN";
        extraParam06 = "";
        extraParam07 = "";
        extraParam08 = "";
        extraParam09 = "";
        serviceType = "PIN";
        extraParam11 = "";
        extraParam12 = "";
        extraParam13 = "";
        // The PIN is read from the field when the request runs, not when the button was pressed.
        pinValue = pinEditText.getText().toString();
        responseType = "PIN";

        HTTPUtil.disableConnectionReuseIfNecessary();

        String strUrl = "https://www.vendor.example/secure/mws2/mws2.asmx/mpmainfull";

        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The connection's own socket factory is passed to MySSLSocketFactory, and the wrapper
            // is installed before any I/O happens on the connection.
            urlConnection.setSSLSocketFactory(new MySSLSocketFactory(urlConnection.getSSLSocketFactory()));
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            //================ Post data construction ===============
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The server reads values by the par01 to par20 names: credentials in par03 and par04,
            // language in par05, service type in par10 and the typed PIN in par14. par15 to par20
            // are always sent empty.
            hashMap.put("par01", productCode);
            hashMap.put("par02", apiKey);
            hashMap.put("par03", userName);
            hashMap.put("par04", tempPin);
            hashMap.put("par05", language);
            hashMap.put("par06", extraParam06);
            hashMap.put("par07", extraParam07);
            hashMap.put("par08", extraParam08);
            hashMap.put("par09", extraParam09);
            hashMap.put("par10", serviceType);
            hashMap.put("par11", extraParam11);
            hashMap.put("par12", extraParam12);
            hashMap.put("par13", extraParam13);
            hashMap.put("par14", pinValue);

            hashMap.put("par15", "");
            hashMap.put("par16", "");
            hashMap.put("par17", "");
            hashMap.put("par18", "");
            hashMap.put("par19", "");
            hashMap.put("par20", "");

            String urlParameters = HTTPUtil.createQueryStringForParameters(hashMap, TAG);

            //================ Code to post data ===================
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // The fixed length is the byte count in the platform default charset. PrintWriter on a
            // raw stream also encodes with that charset, so the declared length matches the bytes
            // written.
            urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(urlParameters);
            // Closing flushes the body; it must happen before getResponseCode, which waits for the
            // server's reply.
            out.close();

            int serverResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + serverResponseCode);

            // Only a 200 status produces a body. Lines are joined without separators, which the
            // substring-based parsers do not mind.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder responseSB = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    responseSB.append(line);
                }
                reader.close();
                response = responseSB.toString().trim();
            }

            else {

                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + serverResponseCode);

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {

            // Runs on every path, including exceptions, so the connection is released whatever the
            // outcome.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        Log.i(TAG,"sendWebServiceRequestForRechargeWithPIN_2 --");

        return response;

    }

    /**
     * Builds the same twenty-parameter PIN request as the _2 variant, but on a plain
     * HttpURLConnection with no custom socket factory. It returns nothing: a 200 reply is only
     * passed to processMultiphoneWebServiceResponse, and no recharge result is parsed or shown.
     */
    public void sendWebServiceRequestForRechargeWithPIN() {
        String response = "";
        HttpURLConnection urlConnection = null;

        Log.i(TAG,"sendWebServiceRequestForRechargeWithPIN ++");
        productCode = "*UTTMMPLSPNA";
        apiKey = "YOUR_API_KEY";
        userName = preferences.getString("username", "");
        tempPin = preferences.getString("TEMP_PIN", "");
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
            language = "SP";
        else
            language = "EN";
        extraParam06 = "";
        extraParam07 = "";
        extraParam08 = "";
        extraParam09 = "";
        serviceType = "PIN";
        extraParam11 = "";
        extraParam12 = "";
        extraParam13 = "";
        pinValue = pinEditText.getText().toString();
        responseType = "PIN";

        HTTPUtil.disableConnectionReuseIfNecessary();

        String strUrl = "https://www.vendor.example/secure/mws2/mws2.asmx/mpmainfull";

        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            //================ Post data construction ===============
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("par01", productCode);
            hashMap.put("par02", apiKey);
            hashMap.put("par03", userName);
            hashMap.put("par04", tempPin);
            hashMap.put("par05", language);
            hashMap.put("par06", extraParam06);
            hashMap.put("par07", extraParam07);
            hashMap.put("par08", extraParam08);
            hashMap.put("par09", extraParam09);
            hashMap.put("par10", serviceType);
            hashMap.put("par11", extraParam11);
            hashMap.put("par12", extraParam12);
            hashMap.put("par13", extraParam13);
            hashMap.put("par14", pinValue);

            hashMap.put("par15", "");
            hashMap.put("par16", "");
            hashMap.put("par17", "");
            hashMap.put("par18", "");
            hashMap.put("par19", "");
            hashMap.put("par20", "");

            String urlParameters = HTTPUtil.createQueryStringForParameters(hashMap, TAG);

            //================ Code to post data ===================
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(urlParameters);
            out.close();

            int serverResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + serverResponseCode);

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder responseSB = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    responseSB.append(line);
                }
                reader.close();
                response = responseSB.toString().trim();
                // The reply text is handed over but not parsed; the receiving method only closes
                // the progress dialog.
                processMultiphoneWebServiceResponse(response);
            }

            else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + serverResponseCode);

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        Log.i(TAG,"sendWebServiceRequestForRechargeWithPIN --");

    }

    /**
     * Ignores the response and only closes the progress dialog.
     */
    private void processMultiphoneWebServiceResponse(String response) {

        dismissDialog();

    }

    /**
     * Broadcasts the new balance inside the app, then shows it after a bold label built with
     * Html.fromHtml. For example, "5.00" displays as a bold BALANCE followed by 5.00.
     */
    public void updateBalance(String balance) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_balance", balance);
        String tempBalance;
        tempBalance = "<b>BALANCE</b>  " + balance;
        balanceTv.setText(Html.fromHtml(tempBalance));
    }

    /**
     * The action string is used as the extra's key, not as the intent action. Receivers must be
     * registered with LocalBroadcastManager for the dialpad filter action in this process.
     */
    private void sendMessage(String messageAction, String messageData) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(messageAction, messageData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Drives the PIN recharge. The progress dialog is shown first, the request runs in
     * doInBackground, and onPostExecute closes the dialog before choosing between the failure
     * dialog and the parser.
     */
    private class RechargePinAsyncTask
            extends com.elvalio.itelmobiledialer.asyncloading.AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Opens the progress dialog before the request begins.
            showDialog();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns the trimmed reply or "". It also sets responseType, which onPostExecute
            // relies on.
            return sendWebServiceRequestForRechargeWithPIN_2();
        }

        @Override
        protected void onPostExecute(String response) {
            // The progress dialog is closed before any result dialog opens, so the two never
            // overlap.
            dismissDialog();
            // An empty result from a non-200 status, a timeout or any exception shows the generic
            // failure message with action 0 and skips parsing.
            if (TextUtils.isEmpty(response))
                showDialogWithMessage(getString(R.string.recharge_failed), 0);
            else
                processMultiphoneWebServiceResponse_2(response);
        }
    }

    /**
     * Reuses the invite layout as a plain alert: yes and no are hidden, and close only dismisses.
     * This is used for the empty-PIN warning.
     */
    public void showDialogWithMessage(String message) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(-1, -2);
        dialog.setCanceledOnTouchOutside(true);

        TextView textViewMessage = dialog.findViewById(R.id.alert_text);
        textViewMessage.setText(message);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        ((Button) dialog.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same alert, with the close button relabelled "try again". Closing finishes the activity only
     * when action is 1; any other value keeps it open, and the callers here pass 0.
     */
    public void showDialogWithMessage(String message, final int action) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(-1, -2);
        dialog.setCanceledOnTouchOutside(true);


        TextView textViewMessage = dialog.findViewById(R.id.alert_text);
        textViewMessage.setText(message);

        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

        Button buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setText(getString(R.string.try_again));
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (action == 1)
                        finish();
                }
            }
        });

        dialog.show();
    }

    /**
     * Requests the balance with its own product code and endpoint, sending only par01 to par10. It
     * sets responseType to "BAL", but a 200 reply goes to processMultiphoneWebServiceResponse,
     * which only dismisses the progress dialog, so the parser's BAL branch is not reached from
     * here.
     */
    public void sendWebServiceRequestForBalance_NEW() {

        Log.i("DialerService", "sendWebServiceRequestForBalance_NEW ++");
        productCode = "*UTTBAL";
        apiKey = "YOUR_API_KEY";
        userName = preferences.getString("username", "");
        tempPin = preferences.getString("TEMP_PIN", "");
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
            language = "SP";
        else
            language = "EN";
        extraParam06 = "";
        extraParam07 = "";
        extraParam08 = "";
        extraParam09 = "";
        // The service type is sent empty for balance queries, unlike the "PIN" used by recharges.
        serviceType = "";
        responseType = "BAL";
        String response = "";
        HttpURLConnection urlConnection = null;

        HTTPUtil.disableConnectionReuseIfNecessary();

        String strUrl = "https://www.vendor.example/secure/mws2/mws2.asmx/mpmain";

        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            //================ Post data construction ===============
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("par01", productCode);
            hashMap.put("par02", apiKey);
            hashMap.put("par03", userName);
            hashMap.put("par04", tempPin);
            hashMap.put("par05", language);
            hashMap.put("par06", extraParam06);
            hashMap.put("par07", extraParam07);
            hashMap.put("par08", extraParam08);
            hashMap.put("par09", extraParam09);
            hashMap.put("par10", serviceType);

            String urlParameters = HTTPUtil.createQueryStringForParameters(hashMap, TAG);

            //================ Code to post data ===================
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(urlParameters);
            out.close();

            int serverResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + serverResponseCode);

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder responseSB = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    responseSB.append(line);
                }
                reader.close();
                response = responseSB.toString().trim();
                // As in the PIN variant, the body is not parsed; only the progress dialog is
                // closed.
                processMultiphoneWebServiceResponse(response);
            }
            else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + serverResponseCode);

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        Log.i("DialerService", "sendWebServiceRequestForBalance_NEW --");

    }

}
