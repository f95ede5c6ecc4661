/*
 * Drives a PayPal recharge: onCreate asks the server for the product list, onResponse fills the
 * amount spinner behind a prompt entry, and the continue button sends the top-up for the chosen
 * product with the stored username and PIN. Both requests report to onResponse, which tells them
 * apart by type: a list fills the spinner, and a String is shown in a dialog.
 * showDialogWithMessage reuses the invite dialog layout with only its close button.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallPaymentApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.responsemodels.Product;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

/**
 * Recharge by PayPal: the user picks an amount from the product list (#PDLIST) and continues;
 * the PayPal top-up (*UTTMMPLSPPA) is sent and the server's answer is shown.
 */
public class RechargeByPayPalActivity extends Activity implements View.OnClickListener, OnApiResponseListener {

    private Spinner dropdown;
    /**
     * Starts empty and is replaced by the server's list; its index is the spinner position minus
     * one.
     */
    private ArrayList<Product> productsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_paypal);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.paypal));
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.continue_button).setOnClickListener(this);
        dropdown = (Spinner) findViewById(R.id.amount_spinner);

        // Runs on the thread pool rather than AsyncTask's serial executor; the answer comes back
        // through onResponse.
        new CallApiTask(this, XMLPostDataCreator.createParamForProdList(), true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The product list; spinner position p is product p - 1, after the "select amount" entry.
     */
    @Override
    public void onResponse(Object response) {
        if (response instanceof String) {
            String reply = (String) response;
            // Shows only the text between <Message> and </Message> when both tags are present,
            // e.g. "<Message>Done</Message>" gives "Done"; otherwise the whole reply is shown.
            int start = reply.indexOf("<Message>"), end = reply.indexOf("</Message>");
            showDialogWithMessage(start == -1 || end == -1 ? reply : reply.substring(start + "<Message>".length(), end));
        } else if (response instanceof ArrayList) {
            // Unchecked cast: the list task is taken to deliver Product items.
            productsList = (ArrayList<Product>) response;
            ArrayList<String> productNames = new ArrayList<>();
            productNames.add(getString(R.string.select_amount));
            for (Product product : productsList) {
                productNames.add(product.getProductName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_textview, productNames);
            adapter.setDropDownViewResource(R.layout.spinner_item_textview);
            dropdown.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.continue_button) {
            // Position 0 is the select-amount prompt and -1 means nothing is selected, so both ask
            // the user to choose.
            if (dropdown.getSelectedItemPosition() <= 0) {
                showDialogWithMessage(getString(R.string.please_select_amount));
            } else {
                // Username and TEMP_PIN come from the MobileDialer preferences; a missing key is
                // sent as an empty string.
                SharedPreferences pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                String username = pref.getString("username", "");
                // E.g. spinner position 3 picks productsList index 2, the third product.
                Product product = productsList.get(dropdown.getSelectedItemPosition() - 1);
                new CallPaymentApiTask(this, XMLPostDataCreator.createParamForPayPalTopUp(username, pref.getString("TEMP_PIN", ""),
                        "", product.getProductAmount(), username), true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void showDialogWithMessage(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        // Transparent window background so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) dialog.findViewById(R.id.alert_text)).setText(message);
        // The layout's yes and no buttons are hidden and only close is shown, which just dismisses
        // the dialog.
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        Button closeButton = (Button) dialog.findViewById(R.id.buttonClose);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
