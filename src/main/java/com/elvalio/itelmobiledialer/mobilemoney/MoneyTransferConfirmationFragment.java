/*
 * Shows the details of the pending transfer and sends it to the server when the user confirms. The
 * views are filled once, in onCreateView, from the activity's static transaction info and amount
 * response, so those must be set before this page is shown. Confirm sets the activity's
 * in-progress flag, shows a static progress dialog and runs RequestTransfer in the background; the
 * reply is handled by the activity's receiver, which dismisses that dialog. Back returns to the
 * input page.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.dialer.R;

public class MoneyTransferConfirmationFragment extends Fragment {
    private TextView transactionType;
    private TextView accountType;
    private TextView transactionNumber;
    private TextView transactionAmount;
    private TextView transactionCost;
    private TextView notificationNumber;
    private TextView confirmationMsgHolder;
    private Button buttonConfirm;
    private Button buttonBack;
    private EditText confirmationPasswordField;
    private Handler handler;

    private Context context;
    private Button buttonOkDialog;
    private TextView countryName;

    /**
     * Static so the activity's receiver can dismiss it when the transfer reply arrives; it is set
     * to null once dismissed.
     */
    public static ProgressDialog pDMobileMoneyConfirmFragment;
    private Dialog dialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
        // The views must be looked up before initData writes the transaction values into them.
        initViewElements(view);
        initData();
        context = getActivity();

        return view;
    }

    /**
     * A new task is created per call, since an AsyncTask instance can run only once.
     */
    public void requestTransfer() {
        RequestTransfer requestTransfer = new RequestTransfer();
        requestTransfer.execute();
    }

    private class RequestTransfer extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (!MoneyTransferActivity.mobileMoneyConnector.isConnected()) {
                MoneyTransferActivity.mobileMoneyConnector.createConnection();
            }

            // Sends every field of the shared transaction info with the stored credentials; the
            // result arrives later as a money_transfer_action broadcast. On connection failure,
            // the main thread clears the in-progress flag, closes the dialog and shows a toast.
            if (MoneyTransferActivity.mobileMoneyConnector.isConnected()) {
                ConnectionEngine.sendMoneyTransferRequest(MoneyTransferActivity.mobileMoneyConnector.getSocket(), MobileMoneyConnector.userID,
                        MobileMoneyConnector.password, MoneyTransferActivity.moneyTransactionInfo.getCountryId(), MoneyTransferActivity.moneyTransactionInfo.getServiceType(),
                        MoneyTransferActivity.moneyTransactionInfo.getAccountType(), MoneyTransferActivity.moneyTransactionInfo.getMobileAccountNumber(),
                        MoneyTransferActivity.moneyTransactionInfo.getAmount(), MoneyTransferActivity.moneyTransactionInfo.getSmsNotificationNumber());
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MoneyTransferActivity.checkMoneyTransferRequestInProgress = false;
                        if (pDMobileMoneyConfirmFragment != null) {
                            pDMobileMoneyConfirmFragment.dismiss();
                            pDMobileMoneyConfirmFragment = null;
                        }
                        Toast.makeText(getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return null;
        }
    }

    private void initData() {
        transactionType.setText(MoneyTransferActivity.moneyTransactionInfo.getServiceType());
        accountType.setText(MoneyTransferActivity.moneyTransactionInfo.getAccountType());
        transactionNumber.setText(MoneyTransferActivity.moneyTransactionInfo.getMobileAccountNumber());
        transactionAmount.setText(MoneyTransferActivity.moneyTransactionInfo.getAmount());
        // Cost and message come from the amount response stored by the activity when the amount
        // check returned status "0".
        transactionCost.setText(MoneyTransferActivity.amountResponse.orgCost);
        notificationNumber.setText(MoneyTransferActivity.moneyTransactionInfo.getSmsNotificationNumber());
        confirmationMsgHolder.setText(MoneyTransferActivity.amountResponse.statusMessage);
        countryName.setText(getCountryName(MoneyTransferActivity.moneyTransactionInfo.getCountryId()));
    }

    /**
     * Linear search that compares each entry's id as a string with the given id; for example an
     * entry with id 5 matches "5". Returns an empty string when nothing matches or the list is
     * empty.
     */
    String getCountryName(String countryID) {
        for (int i = 0; i < MoneyTransferActivity.countryListGlobal.size(); i++) {
            if (("" + MoneyTransferActivity.countryListGlobal.get(i).getId()).equals(countryID)) {
                return MoneyTransferActivity.countryListGlobal.get(i).getName();
            }
        }
        return "";
    }


    private void showProgressDialog(String message) {
        // Shown with empty title and message, then the message is set; the activity's receiver or
        // the failure path in RequestTransfer is what closes it.
        pDMobileMoneyConfirmFragment = ProgressDialog.show(getActivity(), "", "", true);
        pDMobileMoneyConfirmFragment.setMessage(message);
    }

    private void initViewElements(View view) {
        // Created here on the main thread so RequestTransfer can post its failure handling back to
        // the UI.
        handler = new Handler();
        countryName = (TextView) view.findViewById(R.id.mobile_money_country);
        transactionType = (TextView) view.findViewById(R.id.mobile_money_service_type);
        accountType = (TextView) view.findViewById(R.id.mobile_money_account_type);
        transactionNumber = (TextView) view.findViewById(R.id.mobile_money_account_number);
        transactionAmount = (TextView) view.findViewById(R.id.mobile_money_amount);
        transactionCost = (TextView) view.findViewById(R.id.mobile_money_cost);
        notificationNumber = (TextView) view.findViewById(R.id.mobile_money_sms_number);
        confirmationMsgHolder = (TextView) view.findViewById(R.id.mobile_money_message);

        buttonConfirm = (Button) view.findViewById(R.id.mobile_money_confirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised before the dialog is shown and the request started, so it is
                // already set while the request is in flight.
                MoneyTransferActivity.checkMoneyTransferRequestInProgress = true;
                showProgressDialog(getString(R.string.please_wait));
                requestTransfer();
            }
        });

        buttonBack = (Button) view.findViewById(R.id.mobile_money_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoneyTransferActivity) getActivity()).switchToMoneyTransferInputFragment();
            }
        });
    }

}
