/*
 * Shows a waiting screen while SIP registration is restarted, and then a promotion page if the
 * server returned one. onCreate reads the stored credentials from the "MobileDialer" preferences
 * and starts the promo request. It also registers a local receiver for registration status, starts
 * a six-second timer and broadcasts a registration restart. onResponse stores the promo URL and
 * action and starts loading the page into the WebView while it is still hidden. When the timer
 * ends, moveToPromo finishes the activity if no promo arrived, or swaps the registration layout
 * for the promo layout, where the buttons act on promoAction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.responsemodels.CheckPromos;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;
import java.util.Properties;

public class SipRegistrationSplashPage extends Activity implements OnApiResponseListener {
    /**
     * Six seconds in milliseconds. The countdown in onCreate waits this long and then calls
     * moveToPromo, whether or not the receiver has seen a successful registration.
     */
    private static final int TIMEOUT = 6000;
    /**
     * Filled from the promo response's click URL in onResponse and compared against "TOPUP",
     * "RECHARGE" and "DIAL". It stays null until a response with error code "0" arrives, and
     * moveToPromo finishes the activity while it is null.
     */
    String promoAction;
    private String TAG = "RegistrationSplashPage";
    private boolean isFromSignupPage = false;
    private boolean isRegistrationSuccessful = false;
    private String errorMessage = "Registration Failed!";
    private WebView mWebView;
    private RelativeLayout webProgress;
    private ProgressBar progressBar = null;
    private boolean firstLoad = true;
    private CallApiTask callApiTask;
    private CountDownTimer countDownTimer;
    private SharedPreferences preferences;
    /**
     * Checked in onPageFinished: while false, every finished page makes the recharge buttons
     * visible and stamps promoWebLoadTimeMills.
     */
    private boolean fromTopUp;
    private String promoUrl;
    private RelativeLayout registrationLayout, promoRootLayout;
    private LinearLayout rechargeLayout;
    private Button recharge, notNow, continueButton;
    private ImageView closeButton;
    /**
     * Listens on the dialpad filter for display-status updates. It acts only on the registered and
     * invalid-login statuses and ignores every other status string or bundle.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if ((bundle != null) && bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                String displayStatus = bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status");

                // The status is matched case-insensitively against localized string resources, so
                // the match depends on the sender using the same resource text.
                if (displayStatus.equalsIgnoreCase(getResources().getString(R.string.registered))) {
                    Log.d(TAG, "onReceive: registered");
                    ITelMobileDialerGUI.FIRST_RUN = false;
                    // commit writes synchronously on the main thread, so the cleared first_launch
                    // flag is on disk before the method returns.
                    preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.FIRST_RUN).commit();
                    isRegistrationSuccessful = true;

                } else if (displayStatus.equalsIgnoreCase(getResources().getString(R.string.invalid_login))) {
                    isRegistrationSuccessful = false;
                    errorMessage = "Invalid Login. Please try again.";
                }

            }
        }
    };

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_registration_splash_page);
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        initView();
        ImageView imgLoading = findViewById(R.id.loading);

        Log.i(TAG, "[SipRegistrationSplashPage] onCreate++");

        Log.d(TAG, "onCreate: account no: " + preferences.getString("account_no", ""));


        Intent intent = getIntent();

        // The flag is only read when the extra is present, so a launch from anywhere other than
        // sign-up leaves it false.
        if (intent.hasExtra("from_signup_page")) {
            isFromSignupPage = intent.getBooleanExtra("from_signup_page", false);
        }


        // The promo request starts first, so it can finish within the six-second window. It sends
        // the stored username and TEMP_PIN, the latter as the accSid parameter, and sends empty
        // strings when either is missing. The result comes back through onResponse.
        callPromoApi(preferences.getString("username", ""), preferences.getString("TEMP_PIN", ""));

        // Registered before the restart broadcast at the end of onCreate, so status updates caused
        // by that restart can be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new
                IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));


        // A tick comes every second, for logging only. onDestroy cancels this timer so that
        // moveToPromo does not run on a finished activity.
        countDownTimer = new CountDownTimer(TIMEOUT, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long remaining = millisUntilFinished / 1000;
                Log.d(TAG, "onTick: " + remaining + "s remaining");


            }

            @Override
            public void onFinish() {
                Log.i(TAG, "CountDownTimer onFinish");
                moveToPromo();
            }
        }.start();


        // Sent last, after the receiver and the timer are in place. The key alone carries the
        // request, and its value is empty.
        restartSipRegistration();
    }

    /**
     * Binds the views and sets up the WebView. JavaScript is on, wide viewport and overview mode
     * fit the page to the screen width, and pinch zoom works without on-screen controls.
     * MyWebViewClient keeps link navigation inside this WebView.
     */
    private void initView() {
        promoRootLayout = (RelativeLayout) findViewById(R.id.promo_root_layout);
        registrationLayout = (RelativeLayout) findViewById(R.id.registration_layout);
        webProgress = (RelativeLayout) findViewById(R.id.progress_web_view);
        rechargeLayout = (LinearLayout) findViewById(R.id.recharge_button_layout);
        recharge = (Button) findViewById(R.id.recharge);
        notNow = (Button) findViewById(R.id.not_now);
        continueButton = (Button) findViewById(R.id.continue_button);
        mWebView = findViewById(R.id.webView1);
        closeButton = findViewById(R.id.close_web_view);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the page finishes the activity without sending any analytics event.
                finish();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Matched case-insensitively. TOPUP only sets a static flag on
                // ITelMobileDialerGUI, RECHARGE opens RechargeMainActivity, and DIAL or any other
                // value just finishes the activity.
                if (promoAction.equalsIgnoreCase("TOPUP")) {
                    ITelMobileDialerGUI.moveToTopUp = true;
                } else if (promoAction.equalsIgnoreCase("RECHARGE")) {
                    startActivity(new Intent(getApplicationContext(), RechargeMainActivity.class));
                } else if (promoAction.equalsIgnoreCase("DIAL")) {

                }

                // finish() does not return from the handler, so the analytics calls below still
                // run.
                finish();


                AnalyticsUtil analyticsUtil = AnalyticsUtil.getInstance(getApplicationContext());
                analyticsUtil.sendEvent("Promo Call to action, Promo no ok", "product_category", "Not Now", "Promotions");

                FirebaseAnalyticsUtil firebaseAnalyticsUtil = FirebaseAnalyticsUtil.getInstance(getApplicationContext());
                firebaseAnalyticsUtil.sendPromotionEvent("Promotion View - Button Pressed SKIP");

            }
        });


        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

                AnalyticsUtil analyticsUtil = AnalyticsUtil.getInstance(getApplicationContext());
                analyticsUtil.sendEvent("Promo Call to action, Promo no ok", "product_category", "Not Now", "Promotions");

                FirebaseAnalyticsUtil firebaseAnalyticsUtil = FirebaseAnalyticsUtil.getInstance(getApplicationContext());
                firebaseAnalyticsUtil.sendPromotionEvent("Promotion View - Button Pressed SKIP");

            }
        });

        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                AnalyticsUtil analyticsUtil = AnalyticsUtil.getInstance(getApplicationContext());
                analyticsUtil.sendEvent("Promo Call to action, Promo ok", "product_category", "PROMOTION", "Promotions");
                analyticsUtil.sendPromomotionClickedEvent(promoAction);

                FirebaseAnalyticsUtil firebaseAnalyticsUtil = FirebaseAnalyticsUtil.getInstance(getApplicationContext());
                firebaseAnalyticsUtil.sendPromotionEvent("Promotion View - Button Pressed RECHARGE");


                // This match is case-sensitive, unlike the continue button's. "topup" in lower
                // case, or any action other than exactly TOPUP, opens RechargeMainActivity.
                if (promoAction.equals("TOPUP")) {
                    ITelMobileDialerGUI.moveToTopUp = true;
                } else {
                    startActivity(new Intent(getApplicationContext(), RechargeMainActivity.class));
                }
                finish();


            }
        });
    }

    private synchronized void restartSipRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs when the six-second timer ends. With no successful promo response by then, the activity
     * simply closes. Otherwise the promo layout is shown with the page already loading, since
     * onResponse started the load.
     */
    private void moveToPromo() {
        Log.i(TAG, "moveToPromo");
        if (promoUrl == null || promoAction == null) {
            finish();
            return;
        }

        registrationLayout.setVisibility(View.GONE);
        promoRootLayout.setVisibility(View.VISIBLE);

        // Shows the recharge buttons after five seconds even if the page has not finished loading.
        // onPageFinished may show them sooner, and the check avoids setting them again.
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (rechargeLayout.getVisibility() != View.VISIBLE)
                    rechargeLayout.setVisibility(View.VISIBLE);

            }
        }.start();

        Properties properties = new Properties();
        properties.put("promo_type", promoAction);
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEventPromo("Promo", promoAction);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops moveToPromo from firing after destruction. Unregistering
        // matches the registration made in onCreate.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    /**
     * The stored TEMP_PIN arrives here as accSid. The request runs on the shared thread pool
     * rather than AsyncTask's serial executor, so it does not queue behind other tasks. Passing
     * this as listener routes the result to onResponse.
     */
    private void callPromoApi(String username, String accSid) {

        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForPromos(username, accSid, "LOAD");
        Log.d(TAG, "callPromoApi");

        callApiTask = new CallApiTask(this, hashMap, false, this, false);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onResponse(Object response) {

        // Responses of any other type are ignored.
        if (response instanceof CheckPromos) {

            CheckPromos checkPromos = (CheckPromos) response;
            Log.i(TAG, "checkPromos " + checkPromos.toString());
            // Only error code "0" counts as success. On any other code, or a null code, promoUrl
            // and promoAction stay null, so moveToPromo ends the activity.
            if (checkPromos.getErrorCode() != null && checkPromos.getErrorCode().equals("0")) {
                promoUrl = checkPromos.getWebURL();
                promoAction = checkPromos.getClickURL();
                Log.d(TAG, "onResponse: " + promoUrl);
                // Loading starts now, behind the registration layout, so the page may already be
                // rendered when moveToPromo reveals it.
                mWebView.loadUrl(promoUrl);


                // "y" and "n" are stored as a boolean under optin. Any other value leaves the
                // stored preference unchanged.
                if (checkPromos.getOptin().equalsIgnoreCase("y")) {

                    Log.i(TAG, "setting optin y");
                    preferences.edit().putBoolean("optin", true)
                            .commit();
                } else if (checkPromos.getOptin().equalsIgnoreCase("n")) {

                    Log.i(TAG, "setting optin n");
                    preferences.edit().putBoolean("optin", false)
                            .commit();
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history, and only finishes the activity when
        // there is nothing to go back to or the WebView is hidden.
        if (mWebView.getVisibility() == View.VISIBLE && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Public static, so other classes can read them after this activity is gone.
     * promoWebLoadTimeMills is stamped in onPageFinished.
     */
    public static long promoWebLoadTimeMills = 0;
    public static long signUpVerifyButtonClickTimeMills = 0;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the progress overlay and loads each clicked link in this same WebView. Returning true
     * stops the system from handing the URL to another app.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webProgress.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished");
            // This runs for every page that finishes, including links followed later, so the
            // buttons are shown and the load time is restamped each time.
            if (!fromTopUp) {
                rechargeLayout.setVisibility(View.VISIBLE);
                promoWebLoadTimeMills = System.currentTimeMillis();
            }
            webProgress.setVisibility(View.GONE);

        }


    }
}
