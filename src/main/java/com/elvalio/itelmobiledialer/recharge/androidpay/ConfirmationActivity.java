package com.elvalio.itelmobiledialer.recharge.androidpay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.wallet.MaskedWallet;
import com.elvalio.mobiledialer.dialer.R;

import java.util.Locale;

/**
 * Last step of a wallet recharge: shows the item, its price and the wallet account the user
 * chose (extra "EXTRA_MASKED_WALLET"), and hosts the button that confirms the purchase.
 */
public class ConfirmationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.android_pay));
        findViewById(R.id.back_button).setOnClickListener(this);

        ItemInfo itemInfo = MposTransaction.getInstance().getItemInfo();
        if (itemInfo != null) {
            ((TextView) findViewById(R.id.item_name)).setText(itemInfo.getName());
            ((TextView) findViewById(R.id.item_price)).setText(
                    String.format(Locale.US, "$%.2f", itemInfo.getPrice()));
        }
        MaskedWallet maskedWallet = getIntent().getParcelableExtra("EXTRA_MASKED_WALLET");
        if (maskedWallet != null) {
            ((TextView) findViewById(R.id.wallet_email)).setText(maskedWallet.getEmail());
        }

        // the fragment reads the masked wallet from this activity's intent itself
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.full_wallet_confirmation_button_fragment, new FullWalletConfirmationButtonFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
