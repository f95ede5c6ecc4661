/*
 * Shows a support screen that displays the cached balance and status from the "MobileDialer"
 * preferences and offers about, FAQ and request-a-support-call buttons. The call request runs in
 * this order: a confirmation dialog, then handleClickToCall shows the progress bar and posts
 * clickToCallTask after one second, then a worker thread POSTs form fields to a web service. On
 * HTTP 200 the body is handed back through handler to processMultiphoneWebServiceResponse, which
 * reads the ErrorCode element and shows a message dialog. The fields handler, preferences and
 * languageValue are set in onCreate and must exist before the request runs, since the worker
 * thread reads or posts through them.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elvalio.itelmobiledialer.tigosettings.FAQActivity;
import com.elvalio.itelmobiledialer.util.HTTPUtil;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.MySSLSocketFactory;
import com.elvalio.mobiledialer.dialer.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SupportActivity extends Activity {

    private Dialog dialog;
    TextView balanceView = null, statusView = null;
    ImageButton faqButton = null, aboutButton = null, clickToCallButton = null;
    private ProgressBar progressBar = null;

    private ProgressDialog progressDialog;

    /**
     * Request fields, reassigned on the worker thread at the start of every request; parameter4
     * and parameter6 to parameter10 are always sent as empty strings.
     */
    String command, password, username, parameter4, language, parameter6, parameter7, parameter8, parameter9, parameter10;

    private SharedPreferences preferences;

    private Handler handler;
    /**
     * Sent as par05: "SP" when the device language is Spanish, otherwise "EN", chosen once in
     * onCreate.
     */
    private String languageValue = "EN";

    /**
     * Fetched from the application on every FAQ click rather than once in onCreate.
     */
    private Tracker mTracker;

    /**
     * Each limit is 20 seconds; the connect and each blocking read end in SocketTimeoutException
     * when it passes, which the request's catch blocks absorb.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 20000;
    private static final int READ_TIMEOUT_IN_MILLS = 20000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tigo_support);

        // Created on the main thread, so it is bound to the main looper; the worker thread posts
        // UI work through it, because views may only be touched on that thread.
        handler = new Handler();

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        balanceView = (TextView) findViewById(R.id.tv_header_balance);
        // The cached balance is HTML markup, rendered through Html.fromHtml; a missing key shows
        // an empty header.
        balanceView.setText(Html.fromHtml(preferences.getString("balance_amount", "")));

        statusView = (TextView) findViewById(R.id.status);
        statusView.setText(preferences.getString("display_status", ""));

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            languageValue = "SP";
        } else {
            languageValue = "EN";
        }
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        aboutButton = (ImageButton) findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SupportActivity.this, AboutActivity.class));
            }
        });

        faqButton = (ImageButton) findViewById(R.id.faq_button);
        faqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApplication application = (MyApplication) getApplication();
                mTracker = application.getDefaultTracker();
                // The FAQ event is sent before the FAQ screen starts, so each tap is counted even
                // if the user backs out at once.
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("FAQ").build());
                startActivity(new Intent(SupportActivity.this, FAQActivity.class));
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.rn_progress);
        clickToCallButton = (ImageButton) findViewById(R.id.click_to_call_button);
        clickToCallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only opens the confirmation; no request is sent unless the user taps yes.
                createTIGOConfirmDialog(R.string.send_gift_dialog_title, R.string.click_confirm);
            }
        });

        // The policy allows network access on this thread, where Android would otherwise throw
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Builds a local dialog that shadows the dialog field; the title view is hidden, so only
     * messageId is shown. Tapping outside or on no dismisses it without sending anything.
     */
    private void createTIGOConfirmDialog(int titleId, int messageId) {
        @SuppressWarnings("deprecation")
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        // Transparent background so only the layout's own shape is visible around the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        TextView alertTextView = (TextView) dialog.findViewById(R.id.alert_text);
        alertTextView.setText(messageId);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.alert_title);
        titleTextView.setVisibility(View.GONE);

        Button yesButton = (Button) dialog.findViewById(R.id.buttonYes);
        Button noButton = (Button) dialog.findViewById(R.id.buttonNo);
        yesButton.setText(getResources().getString(R.string.yes_button));
        noButton.setText(getResources().getString(R.string.no_button));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissing first keeps the dialog from staying over the progress bar while the
                // request is pending.
                handleClickToCall();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Show the bar, then start the request after one second.
     */
    private void handleClickToCall() {
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(clickToCallTask, 1000);
    }

    /**
     * Posted to handler, which was created in onCreate. The blocking request runs on its own
     * thread, so the screen keeps answering while it waits; its results come back through handler.
     */
    Runnable clickToCallTask = new Runnable() {

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendWebServiceRequestForClickToCall();
                }
            }).start();
        }
    };

    /**
     * Returns the dialog without showing it, so the caller decides when to call show(); touches
     * outside do not dismiss it.
     */
    public Dialog getProgressDialog(String messageText) {
        Dialog dialog = new Dialog(SupportActivity.this);
        dialog.setContentView(R.layout.tigo_progress);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView alertTextView = (TextView) dialog.findViewById(R.id.alert_text);
        alertTextView.setText(messageText);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Used both as the log tag and as the tag passed to HTTPUtil.createQueryStringForParameters.
     */
    private String TAG = "HTTPUtil";

    /**
     * Blocks until the response or a timeout, so it must run off the main thread, as
     * clickToCallTask does. Every outcome ends with the progress bar hidden through the finally
     * block.
     */
    public void sendWebServiceRequestForClickToCall() {
        Log.i("DialerService", "sendWebServiceRequestForClickToCall ++");
        command = "#CALLSUP";
        password = "YOUR_SERVICE_PASSWORD";
        username = preferences.getString("username", "");
        parameter4 = "";
        language = languageValue;
        parameter6 = "";
        parameter7 = "";
        parameter8 = "";
        parameter9 = "";
        parameter10 = "";
        HTTPUtil.disableConnectionReuseIfNecessary();
        HttpsURLConnection httpClient = null;
        try {
            httpClient = (HttpsURLConnection) new URL("https://www.voip-service.example/secure/mws2/mws2.asmx/mpmain").openConnection();
            httpClient.setSSLSocketFactory(new MySSLSocketFactory(httpClient.getSSLSocketFactory()));
            httpClient.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            httpClient.setReadTimeout(READ_TIMEOUT_IN_MILLS);
            // The service reads positional keys par01 to par10: par01 is the command, par02 the
            // password, par03 the stored username (empty if never saved) and par05 the language.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("par01", command);
            paramsMap.put("par02", password);
            paramsMap.put("par03", username);
            paramsMap.put("par04", parameter4);
            paramsMap.put("par05", language);
            paramsMap.put("par06", parameter6);
            paramsMap.put("par07", parameter7);
            paramsMap.put("par08", parameter8);
            paramsMap.put("par09", parameter9);
            paramsMap.put("par10", parameter10);
            String params = HTTPUtil.createQueryStringForParameters(paramsMap, TAG);

            // For POST only - START
            httpClient.setDoOutput(true);
            httpClient.setRequestMethod("POST");
            // The declared length must equal the bytes written. getBytes and PrintWriter both use
            // the platform default charset here, so the count matches what out.print sends.
            httpClient.setFixedLengthStreamingMode(params.getBytes().length);
            httpClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(httpClient.getOutputStream());
            out.print(params);
            // Closing the writer finishes the body; getResponseCode then sends the request and
            // waits for the status.
            out.close();
            // For POST only - END
            int responseCode = httpClient.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + responseCode);

            // Any status other than 200 is only logged: no dialog tells the user, and the finally
            // block still hides the progress bar.
            if (responseCode == HttpsURLConnection.HTTP_OK) { // 200
                // Get Response
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                // Lines are joined with no separator, so the parser sees one continuous string.
                while ((inputLine = inputReader.readLine()) != null) {
                    responseBuilder.append(inputLine);
                }
                inputReader.close();
                String webResponse = responseBuilder.toString().trim();
                // Get Response -- end
                Log.d(TAG, "Response before parsing " + webResponse);
                final String reply = webResponse;
                // The parse and dialog run on the main thread. Any exception there is printed and
                // no dialog appears.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processMultiphoneWebServiceResponse(reply);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + responseCode);
            }

        } catch (SocketTimeoutException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions. On success the hide post is queued after
            // the response post, so the main thread handles them in that order.
            if (httpClient != null) {
                httpClient.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        Log.i("DialerService", "sendWebServiceRequestForClickToCall --");
    }

    /**
     * Takes the text between the ErrorCode tags: for "<r><ErrorCode>1</ErrorCode></r>" the start
     * index plus 11, the length of "<ErrorCode>", gives "1", which shows support_reply. Any other
     * value, such as "0" or "1 ", shows please_try_later. If either tag is absent, indexOf returns
     * -1 and substring throws, which the posting Runnable catches.
     */
    private void processMultiphoneWebServiceResponse(String webResponse) {
        // Hidden here as well as by the finally block's post; hiding twice has no further effect.
        progressBar.setVisibility(View.GONE);
        String clickResponse = webResponse.trim();
        Log.i("SupportActivity", "clickResponse = " + clickResponse);

        int errorCodeStartPos = clickResponse.indexOf("<ErrorCode>");
        int errorCodeEndPos = clickResponse.indexOf("</ErrorCode>");
        String substring = clickResponse.substring(errorCodeStartPos + 11, errorCodeEndPos);

        if (substring.compareTo("1") == 0) {
            showDialogWithMessage(getResources().getString(R.string.support_reply));
        } else {
            showDialogWithMessage(getResources().getString(R.string.please_try_later));
        }

    }

    /**
     * Shows one message with a single underlined button that closes it; a tap outside also closes
     * it.
     */
    public void showDialogWithMessage(String messageText) {
        @SuppressWarnings("deprecation")
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_message_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        TextView alertTextView = (TextView) dialog.findViewById(R.id.alert_text);
        alertTextView.setText(messageText);
        Button alertButton = (Button) dialog.findViewById(R.id.alert_button);
        alertButton.setPaintFlags(alertButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(SupportActivity.this, "", "Loading..", true);
        progressDialog.setCancelable(true);
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
