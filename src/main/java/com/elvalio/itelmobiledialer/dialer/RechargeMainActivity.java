/*
 * Wires the back button and each recharge option to one click handler, and each option starts its
 * own screen. The balance line is refreshed from BalanceSingleton every time the screen comes to
 * the front. The only state kept here is the two balance views, which onCreate looks up once.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.recharge.AutoRechargeActivity;
import com.elvalio.itelmobiledialer.recharge.MultiPhoneTransferCreditActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeCreditCardOtherActivity;
import com.elvalio.itelmobiledialer.recharge.RechargePINActivity;
import com.elvalio.itelmobiledialer.recharge.androidpay.RechargeByAndroidPayActivity;
import com.elvalio.itelmobiledialer.recharge.googlepay.RechargeByGooglePayActivity;
import com.elvalio.mobiledialer.dialer.R;

/**
 * Recharge hub: shows the balance and opens each way to add credit (PIN, card or PayPal, Android
 * Pay, Google Pay, auto recharge), the credit transfer, the recharge report and the local numbers.
 */
public class RechargeMainActivity extends Activity implements View.OnClickListener {

    /**
     * Every id here must exist in activity_recharge_main, because onCreate calls
     * setOnClickListener on each findViewById result. An id added here also needs a branch in
     * onClick, or tapping it does nothing.
     */
    private static final int[] OPTION_IDS = {R.id.recharge_pin, R.id.recharge_card, R.id.recharge_android_pay,
            R.id.recharge_google_pay, R.id.recharge_auto, R.id.recharge_transfer, R.id.recharge_report, R.id.recharge_local_number};

    private TextView balanceTv;
    private ImageView balanceStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_main);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.recharge));
        findViewById(R.id.back_button).setOnClickListener(this);
        for (int id : OPTION_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // These are looked up once so that onResume, which runs after onCreate and after every
        // return to this screen, can update them directly.
        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a recharge made from here changes the balance, so it is read again on return
        BalanceSingleton singleton = BalanceSingleton.getInstance();
        // When no balance is known yet, the views keep what the layout or an earlier resume put
        // there, rather than showing a bare "$".
        if (!TextUtils.isEmpty(singleton.getBalance())) {
            balanceTv.setText("$" + singleton.getBalance());
            // The colour stored with the balance is mapped to the status icon through
            // BalanceSingleton.getImageResource.
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(singleton.getColor()));
        }
    }

    @Override
    public void onClick(View v) {
        // An id that matches none of the branches below is ignored.
        int id = v.getId();
        // Each option opens a separate activity, so coming back from it runs onResume here and
        // shows the new balance.
        if (id == R.id.back_button) {
            finish();
        } else if (id == R.id.recharge_pin) {
            startActivity(new Intent(this, RechargePINActivity.class));
        } else if (id == R.id.recharge_card) {
            startActivity(new Intent(this, RechargeCreditCardOtherActivity.class));
        } else if (id == R.id.recharge_android_pay) {
            startActivity(new Intent(this, RechargeByAndroidPayActivity.class));
        } else if (id == R.id.recharge_google_pay) {
            startActivity(new Intent(this, RechargeByGooglePayActivity.class));
        } else if (id == R.id.recharge_auto) {
            startActivity(new Intent(this, AutoRechargeActivity.class));
        } else if (id == R.id.recharge_transfer) {
            startActivity(new Intent(this, MultiPhoneTransferCreditActivity.class));
        } else if (id == R.id.recharge_report) {
            startActivity(new Intent(this, RechargeReportActivity.class));
        } else if (id == R.id.recharge_local_number) {
            startActivity(new Intent(this, LocalNumberActivity.class));
        }
    }
}
