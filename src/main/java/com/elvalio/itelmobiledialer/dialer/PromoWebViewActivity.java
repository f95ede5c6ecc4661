/*
 * Shows a promotion page, loaded from the "url" extra, in a WebView with JavaScript on. A progress
 * dialog covers each load, and the first one starts right away in onCreate. When a page finishes,
 * the recharge and "not now" buttons appear and the load time is stored, unless the screen was
 * opened from top-up. Recharge either sets a flag asking the dialer to show top-up (when clickUrl
 * is "TOPUP") or opens RechargeMainActivity. Both buttons send an analytics event and close the
 * screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

public class PromoWebViewActivity extends Activity implements View.OnClickListener {
    private static final int TIMEOUT = 15000;

    private WebView mWebView;

    /* Time stamp of the last promo page load */
    public static long promoWebLoadTimeMills;
    public static long signUpVerifyButtonClickTimeMills;

    private ProgressBar progressBar = null;
    private boolean firstLoad = true;
    
    private boolean fromTopUp;
    
    private LinearLayout rechargeLayout;
    private Button recharge, notNow;
    private TextView title;

    private ImageView closeButton;

    CustomProgressDialog progressDialog;
    String clickUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_web_view);

        rechargeLayout = (LinearLayout) findViewById(R.id.recharge_button_layout);

        recharge = (Button) findViewById(R.id.recharge);
        notNow = (Button) findViewById(R.id.not_now);

        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.promo));

        mWebView = (WebView) findViewById(R.id.webView1);

        closeButton = (ImageView) findViewById(R.id.close_web_view);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        
        progressDialog = new CustomProgressDialog(this);
        progressDialog.show();
        
        String url = getIntent().getStringExtra("url");
        
        if (getIntent().hasExtra("from_top_up")) {
			// fromTopUp stays false when the extra is missing.
			fromTopUp = getIntent().getBooleanExtra("from_top_up", false);
		}

        if (getIntent().hasExtra("clickUrl")) {
            clickUrl = getIntent().getStringExtra("clickUrl");
        }

        mWebView.loadUrl(url);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        notNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Promo Call to action, Promo no ok", "product_category", "Not Now", "Promotions");
            }
        });

        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Promo Call to action, Promo ok", "product_category", "PROMOTION", "Promotions");
                AnalyticsUtil.getInstance(getApplicationContext()).sendPromomotionClickedEvent(clickUrl);

                // "TOPUP" is compared before anything else, so a null clickUrl opens
                // RechargeMainActivity.
                if ("TOPUP".equals(clickUrl)) {
                    ITelMobileDialerGUI.moveToTopUp = true;
                } else {
                    Intent intent = new Intent(getApplicationContext(), RechargeMainActivity.class);
                    startActivity(intent);
                }

                finish();

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The promo screen event includes clickUrl only when the launching intent supplied one.
        if (clickUrl != null) {
            AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEventPromo("Promo", clickUrl);
        } else {
            AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Promo");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;

        }
    }

    
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {

            if (!PromoWebViewActivity.this.isFinishing())
                progressDialog.show();

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Sent on every finished page load, so redirects or followed links send it more than
            // once.
            AnalyticsUtil.getInstance(getApplicationContext()).sendPromoViewed("TopUp");

            if (!fromTopUp) {
                rechargeLayout.setVisibility(View.VISIBLE);
                promoWebLoadTimeMills = System.currentTimeMillis();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed when the activity pauses, and it is not shown again on resume
        // until another link starts loading.
        progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first and closes the screen only when there is
        // no earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Shows the parent RootActivity's dial pad when this activity is hosted inside one, and
     * otherwise just finishes.
     */
    public void switchToDialPad() {
        RootActivity parentActivity = (RootActivity) this.getParent();

        if (parentActivity != null) {
            parentActivity.switchToDialPad();
        } else {
            super.finish();
        }
    }

}
