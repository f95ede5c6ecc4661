/*
 * Loads the account validation page into a WebView by POSTing the stored phone number and
 * temporary PIN as a form body. onCreate enables JavaScript and zoom on the WebView, shows the
 * progress bar, lifts StrictMode thread checks and schedules accountRunnable one second later;
 * that runnable builds the body and posts it. MyWebViewClient keeps every link inside the same
 * WebView, showing the progress bar when a navigation starts and hiding it when a page finishes.
 * onDestroy removes the pending runnable so no request is sent after the activity is gone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.mobiledialer.dialer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class RechargeWEBActivity extends Activity {

    private static final int READ_TIMEOUT_IN_MILLS = 20000;
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 20000;
    private String htmlString;


    Handler handler;

    private TextView title;
    private SharedPreferences preferences;
    private WebView mWebView;

    /**
     * Only showProgressDialog creates it, and only while it is null; hideProgressDialog dismisses
     * it and resets it to null, so the next show builds a fresh dialog.
     */
    private ProgressDialog pD = null;

    private ProgressBar progressBar = null;
    final String mimeType = "text/html";
    final String encoding = "UTF-8";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_web_activity_new);

        handler = new Handler();

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        final String mUser = preferences.getString("username", "");
        final String mPassword = preferences.getString("password", "");

        title = (TextView) findViewById(R.id.page_title);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mWebView = (WebView) findViewById(R.id.webView1);
        // this will make sure that load page animation starts when URL loading started
        mWebView.setWebViewClient(new MyWebViewClient());

        // enable JavaScript for mWebView
        mWebView.getSettings().setJavaScriptEnabled(true);

        // these lines enable pinch-zoom
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);


        progressBar = (ProgressBar) findViewById(R.id.rn_progress);
        progressBar.setVisibility(View.VISIBLE);

        // permitAll turns off every StrictMode thread check, network access included, for the
        // thread that runs onCreate.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        // The request is delayed by 1000 ms; if the activity is destroyed first, onDestroy cancels
        // it.
        handler.postDelayed(accountRunnable, 1000);

    }

    public void sendWebServiceRequestForMyAccount() {

        final String mUser = preferences.getString("username", "");
        // The credentials are read when the request is built, not in onCreate, so the request uses
        // the TEMP_PIN stored at send time.
        final String mPassword = preferences.getString("TEMP_PIN", "");
        String languageValue;
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            languageValue = "ES";
        } else {
            languageValue = "EN";
        }


        String url = "https://api.dialer.example/validation/";

        // Only the user values are URL-encoded; the domain and language are fixed ASCII. For user
        // 5551234 and PIN a b, the body is
        // PhoneNumber=5551234&Token=a+b&Domain=carrier&Language=EN.
        String postData = "PhoneNumber=" + formEncode(mUser) +
                "&Token=" + formEncode(mPassword) +
                "&Domain=carrier" +
                "&Language=" + languageValue;

        // postUrl takes raw bytes, so the body is encoded as UTF-8 here to match the
        // percent-encoding above.
        byte[] data = EncodingUtils.getBytes(postData, encoding);
        mWebView.postUrl(url, data);

    }


    /**
     * Encodes a value for an application/x-www-form-urlencoded body. Every Java platform must
     * support UTF-8, so the fallback that returns the raw value is not reached in practice.
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Field initialisers run before onCreate, so this Runnable already exists when onCreate posts
     * it and when onDestroy removes it.
     */
    Runnable accountRunnable = new Runnable() {
        @Override
        public void run() {
            sendWebServiceRequestForMyAccount();
        }
    };

    private String TAG = "MYACCOUNT";

    private void showProgressDialog() {
        if (pD == null) {
            pD = ProgressDialog.show(this, "", "Loading..", true);
            pD.setCancelable(true);
        }
    }

    private void hideProgressDialog() {
        if (pD != null) {
            pD.dismiss();
            pD = null;
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // The handler is only assigned in onCreate, so this check covers a destroy that comes
        // before that assignment.
        if (handler != null) {
            handler.removeCallbacks(accountRunnable);
        }
        super.onDestroy();
    }


    /**
     * When this activity is embedded in a RootActivity, the parent switches to the dial pad; a
     * standalone activity has no parent and just finishes.
     */
    public void switchToDialPad() {
        RootActivity rootActivity = (RootActivity) getParent();
        if (rootActivity != null) {
            rootActivity.switchToDialPad();
        } else {
            super.finish();
        }
    }

}
