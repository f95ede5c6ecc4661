/*
 * Runs a three-page mobile money flow (report, input, confirm) by swapping fragments in one
 * container. Network requests run on AsyncTasks through a shared connector, and each reply arrives
 * as a broadcast whose action picks the next step: login success, country list, amount check or
 * transfer result. Static fields hold the connector, transaction info, amount response and country
 * list so the fragments can read and fill them. The receiver is registered in onResume and removed
 * in onPause, so replies that come while the activity is paused are not handled here.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MobileMoneyEntry;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {

    /**
     * Tags given to each fragment when it replaces the container's content, so the fragment
     * manager can find the page currently shown.
     */
    public static final String MONEY_TRANSFER_REPORT_FRAGMENT_TAG = "MoneyTransferReportFragment";
    public static final String MONEY_TRANSFER_INPUT_FRAGMENT_TAG = "MoneyTransferInputFragment";
    public static final String MONEY_TRANSFER_CONFIRM_FRAGMENT_TAG = "MoneyTransferConfirmFragment";
    /**
     * Set true by the confirm button; cleared when a transfer reply with a status other than 2
     * dismisses the confirm dialog, or when the transfer request cannot connect.
     */
    public static boolean checkMoneyTransferRequestInProgress = false;
    /**
     * These three are static and rebuilt in onCreate, so the fragments always see the objects
     * belonging to the latest instance of this activity.
     */
    public static MoneyTransactionInfo moneyTransactionInfo;
    public static AmountResponse amountResponse;
    public static MobileMoneyConnector mobileMoneyConnector;
    private MoneyTransferConfirmationFragment mMoneyTransferConfirmationFragment;
    private MoneyTransferReportFragment mMoneyTransferReportFragment;
    private MoneyTransferInputFragment mMoneyTransferInputFragment;

    /**
     * Created empty in onCreate, grown by the login and country list replies, and searched by the
     * confirmation page to turn a country id into a name.
     */
    public static ArrayList<NameID> countryListGlobal;
    /**
     * Created on the main thread in onCreate; background tasks post to it so their toasts run on
     * the UI thread.
     */
    private Handler handler;

    private StartNewTransfer newTransfer = new StartNewTransfer();
    private RequestCountryList getCountries = new RequestCountryList();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MobileMoneyActivity", "BroadcastReceived for action  : " + intent.getAction());

            // Every handled action first closes the connector's shared progress dialog, which each
            // request shows before it is sent.
            MobileMoneyConnector.dialog.dismiss();
            if (intent.getAction().equals("login_success_action")) {
                String[] pendingMobileMoneyID = null;
                // The length check below needs the database to return an array, even an empty one;
                // a status query goes out only when at least one id is pending.
                pendingMobileMoneyID = DataHelper.getInstance(MoneyTransferActivity.this).getPendingMobileMoneyID();
                if (pendingMobileMoneyID.length > 0) {
                    getPendingMoneyTransfersStatus(pendingMobileMoneyID);
                }
                if(mobileMoneyConnector.countryListResponse != null)
                countryListGlobal.addAll(mobileMoneyConnector.countryListResponse);

            } else if (intent.getAction().equals("counrty_list_action")) {
                // If the list already exists the new countries are appended; otherwise the
                // connector's list object itself becomes the shared list.
                if(countryListGlobal != null)
                countryListGlobal.addAll( mobileMoneyConnector.countryListResponse);
                else countryListGlobal  = mobileMoneyConnector.countryListResponse;

                switchToMoneyTransferInputFragment();
            } else if (intent.getAction().equals("amount_action")) {
                amountResponse = mobileMoneyConnector.amountResponse;
                // Only the exact string "0" moves on to the confirm page; any other balance
                // status, for example "1", leaves the user on the input page and shows the
                // server's message.
                if ("0".equals(amountResponse.balanceStatus)) {
                    if (MoneyTransferInputFragment.pDMobileMoneyInputFragment != null) {
                        MoneyTransferInputFragment.pDMobileMoneyInputFragment.dismiss();
                        MoneyTransferInputFragment.pDMobileMoneyInputFragment = null;
                    }
                    switchToMoneyTransferConfirmFragment();
                } else {
                    Toast.makeText(MoneyTransferActivity.this, amountResponse.statusMessage, Toast.LENGTH_LONG).show();
                }
            } else if (intent.getAction().equals("money_transfer_action")) {
                // An empty transaction id skips logging. Both the id and the status are parsed as
                // ints, so a non-numeric value would throw NumberFormatException here.
                if (!mobileMoneyConnector.moneyTransferResponse.transactionID.equals("")) {
                    MobileMoneyEntry mobileMoneyEntry = new MobileMoneyEntry(Integer.parseInt("" + mobileMoneyConnector.moneyTransferResponse.transactionID),
                            moneyTransactionInfo.getMobileAccountNumber(), moneyTransactionInfo.getAmount(),
                            Integer.parseInt(mobileMoneyConnector.moneyTransferResponse.statusID), System.currentTimeMillis());
                    // A non-empty account number means this reply belongs to the transfer just
                    // entered, so a new log row is made; after the reset at the end of this branch
                    // the number is empty, so later replies update the row for that id and show
                    // the server message.
                    if (!moneyTransactionInfo.getMobileAccountNumber().equals("")) {
                        DataHelper.getInstance(MoneyTransferActivity.this).createMobileMoneyLogEntry(mobileMoneyEntry);
                    }
                    else {
                        DataHelper.getInstance(MoneyTransferActivity.this).updateMobileMoneyLog(
                                Integer.parseInt(mobileMoneyConnector.moneyTransferResponse.transactionID),
                                Integer.parseInt(mobileMoneyConnector.moneyTransferResponse.statusID));
                        Toast.makeText(MoneyTransferActivity.this, mobileMoneyConnector.moneyTransferResponse.statusMessage, Toast.LENGTH_LONG).show();
                    }
                }
                Log.d("dev_money", "" + mobileMoneyConnector.moneyTransferResponse.transactionID + " : " + mobileMoneyConnector.moneyTransferResponse.statusID);
                // Status 2 keeps the confirm dialog open and the in-progress flag set; any other
                // status, for example 1, dismisses the dialog and clears the flag.
                if (Integer.parseInt(mobileMoneyConnector.moneyTransferResponse.statusID) != 2) {
                    if (MoneyTransferConfirmationFragment.pDMobileMoneyConfirmFragment != null) {
                        MoneyTransferConfirmationFragment.pDMobileMoneyConfirmFragment.dismiss();
                        MoneyTransferConfirmationFragment.pDMobileMoneyConfirmFragment = null;
                        checkMoneyTransferRequestInProgress = false;
                    }
                }

                // The report page is shown first, then all shared transfer state is cleared and
                // the socket closed, so the next transfer starts from empty data and a new
                // connection. The log entry above must be built before this reset, as it reads the
                // transaction info.
                switchToMoneyTransferReportFragment();
                amountResponse.resetAmountResponse();
                mobileMoneyConnector.resetAllData();
                moneyTransactionInfo.resetMoneyTransactionInfo();
                mobileMoneyConnector.closeConnection();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connector comes from getInstance, so the fragments and this activity share one
        // connection object.
        mobileMoneyConnector = MobileMoneyConnector.getInstance(this);
        amountResponse = new AmountResponse();
        moneyTransactionInfo = new MoneyTransactionInfo();
        handler = new Handler();
        countryListGlobal = new ArrayList<>();

        setContentView(R.layout.money_transfer_container);

        mMoneyTransferReportFragment = new MoneyTransferReportFragment();
        mMoneyTransferInputFragment = new MoneyTransferInputFragment();
        mMoneyTransferConfirmationFragment = new MoneyTransferConfirmationFragment();

        // The flow always opens on the report page; the other two fragments are created once here
        // and reused on every switch.
        switchToMoneyTransferReportFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("counrty_list_action");
        intentFilter.addAction("login_success_action");
        intentFilter.addAction("amount_action");
        intentFilter.addAction("money_transfer_action");

        // Registered as not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing with the registration in onResume.
        this.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the socket; the receiver is already unregistered in onPause, so a late response
        // is not handled on a destroyed activity.
        mobileMoneyConnector.closeConnection();
    }

    /**
     * Each switch replaces the container without adding to the back stack, so pressing back leaves
     * the activity instead of returning to an earlier page.
     */
    public void switchToMoneyTransferReportFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, mMoneyTransferReportFragment, MONEY_TRANSFER_REPORT_FRAGMENT_TAG).commit();
    }

    public void switchToMoneyTransferInputFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, mMoneyTransferInputFragment, MONEY_TRANSFER_INPUT_FRAGMENT_TAG).commit();
    }

    public void switchToMoneyTransferConfirmFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, mMoneyTransferConfirmationFragment
                , MONEY_TRANSFER_CONFIRM_FRAGMENT_TAG).commit();
    }

    /**
     * A new transfer starts with a dialer login; the rest of the flow is driven by the broadcast
     * replies.
     */
    public void newMoneyTransfer() {
        sendDialerLoginRequest();
    }

    /**
     * Connects if needed, then sends the pending ids with the stored user id and password; the
     * results come back as money_transfer_action broadcasts. If no connection can be made, the
     * dialog is closed and a failure toast is posted to the main thread.
     */
    public void getPendingMoneyTransfersStatus(final String[] pendingMobileMoneyID) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (!mobileMoneyConnector.isConnected()) {
                    mobileMoneyConnector.createConnection();
                }
                if (mobileMoneyConnector.isConnected()) {
                    if (pendingMobileMoneyID.length > 0)
                        ConnectionEngine.sendCheckMobileMoneyStatusRequest(mobileMoneyConnector.getSocket(), pendingMobileMoneyID,
                                MobileMoneyConnector.userID, MobileMoneyConnector.password);
                    else MobileMoneyConnector.dialog.dismiss();
                } else {
                    MobileMoneyConnector.dialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MoneyTransferActivity.this, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
                        }
                    });

                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work: any earlier dialog is closed
                // and a new cancelable one put in the connector's shared field, which the receiver
                // dismisses when the reply comes.
                MobileMoneyConnector.dialog.dismiss();
                MobileMoneyConnector.dialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
                MobileMoneyConnector.dialog.setCancelable(true);
            }
        }.execute("");
    }

    /**
     * Connects if needed and, once connected, starts a separate login task; otherwise closes the
     * dialog and posts a connection-closed toast.
     */
    private class StartNewTransfer extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (!mobileMoneyConnector.isConnected()) {
                mobileMoneyConnector.createConnection();
            }
            if (mobileMoneyConnector.isConnected()) {
                sendDialerLoginRequest();
            } else {
                MobileMoneyConnector.dialog.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MoneyTransferActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return null;
        }
    }

    public void getCountryList() {
        // Runs the single RequestCountryList instance held in the field.
        getCountries.execute();
    }

    /**
     * Connects if needed and sends a country list request carrying only the user id; the reply
     * arrives as the country list broadcast.
     */
    private class RequestCountryList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (!mobileMoneyConnector.isConnected()) {
                mobileMoneyConnector.createConnection();
            }

            if (mobileMoneyConnector.isConnected()) {
                ConnectionEngine.sendCountryListRequest(mobileMoneyConnector.getSocket(), MobileMoneyConnector.userID);
            } else {
                MobileMoneyConnector.dialog.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MoneyTransferActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return null;
        }
    }

    public void sendDialerLoginRequest() {
        DialerLoginRequest dialerLoginRequest = new DialerLoginRequest();
        dialerLoginRequest.execute();
    }

    /**
     * Sends the login request with the stored credentials over the shared socket, connecting first
     * if needed; success is reported through the login_success_action broadcast.
     */
    private class DialerLoginRequest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (!mobileMoneyConnector.isConnected()) {
                mobileMoneyConnector.createConnection();
            }

            if (mobileMoneyConnector.isConnected()) {
                ConnectionEngine.sendDialerLoginRequest(mobileMoneyConnector.getSocket(), MobileMoneyConnector.userID, MobileMoneyConnector.password);
            } else {
                MobileMoneyConnector.dialog.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MoneyTransferActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes any earlier dialog and shows a new cancelable one in the shared field before
            // the login is sent, so the receiver closes it when the reply comes.
            MobileMoneyConnector.dialog.dismiss();
            MobileMoneyConnector.dialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
            MobileMoneyConnector.dialog.setCancelable(true);
        }
    }

}
