package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TopUpLogEntry;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.dialer.R;

import java.net.Socket;
import java.util.Date;

/**
 * <p>
 * This activity is used to show the confirmation details of the top up created
 * and this activity elements are country, operator, mobile,
 * service and cost.Confirm button is used to confirm
 * the top up and there is a back button present in this activity, which is used
 * for back operation.
 * </p>
 *
 */
public class ConfirmTopUpActivity extends Activity {
    /** {@link TextView} element to show the mobile number */
    private TextView mobileNumber = null;
    /** {@link TextView} element to show the topup amount */
    private TextView topupAmount = null;
    /** {@link TextView} element to show the country name */
    private TextView country = null;
    /** {@link TextView} element to show the operator name */
    private TextView operator = null;
    /** {@link TextView} element to show the service type to choose */
    private TextView serviceType = null;
    /** {@link TextView} element to show the cost */
    private TextView cost = null;
    /** {@link Button} element to show the back button */
    private Button backButton = null;
    /** {@link Button} element to show the confirm button */
    private Button confirmButton = null;
    /** String variable to store the mobile number */
    private String mobileNo = null;
    /** Integer variable to store the country index */
    private int countryIndex = 0;
    /** Integer variable to store the operator index */
    private int operatorIndex = 0;
    /** Integer variable to store the service index */
    private int serviceIndex = 0;
    /** {@link Handler} element to handler the task */
    private Handler handler = null;
    /** {@link Connector} object */
    private Connector connector = null;

    /***
     * This function is used to initialize the ui components of this
     * {@link Activity} like back button, confirm button, view for country,
     * operator etc.
     */
    private void initView() {
        connector = Connector.getInstance(this);
        mobileNumber = (TextView) findViewById(R.id.mobile_number);
        topupAmount = (TextView) findViewById(R.id.topup_amount);
        country = (TextView) findViewById(R.id.country);
        operator = (TextView) findViewById(R.id.operator);
        serviceType = (TextView) findViewById(R.id.service_type);
        cost = (TextView) findViewById(R.id.cost);
        backButton = (Button) findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        Connector.dialog.dismiss();
                        Connector.dialog = ProgressDialog.show(ConfirmTopUpActivity.this, "", getString(R.string.please_wait));
                        Connector.dialog.setCancelable(true);
                    }

                    @Override
                    protected String doInBackground(String... param) {

                        if (!connector.isConnected()) {
                            connector.createConnection();
                        }

                        if (connector.isConnected()) {
                            Socket socket = connector.getSocket();
                            int operatorId = connector.operatorListResponse.operatorList
                                    .get(operatorIndex).getId();
                            String mobileNo = ConfirmTopUpActivity.this.mobileNo;
                            String topUpAmount = connector.amountResponse.topUpAmount;
                            String userID = Connector.userID;
                            String challengePwd = connector.countryListResponse.password + Connector.userID + Connector.password;
                            TopUpEngine.sendDialerTopupRequest(socket, operatorId, mobileNo, topUpAmount, userID,
                                    challengePwd);
                        } else {
                            Connector.dialog.dismiss();
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(ConfirmTopUpActivity.this, R.string.not_connected_to_server,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return null;
                    }

                }.execute("");
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ApplicationState.activityPaused();
    }

    /***
     * This function is used to initialize the global variables and UI
     * components.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        setContentView(R.layout.mtu_confirm);
        mobileNo = getIntent().getStringExtra("mobile");
        countryIndex = getIntent().getIntExtra("country_index", 0);
        operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
        serviceIndex = getIntent().getIntExtra("service_index", 0);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);

        initView();
        loadView();
    }

    /***
     * This function registers broad cast receiver.
     */
    @Override
    protected void onResume() {
        ApplicationState.activityResumed();
        IntentFilter topupIntentFilter = new IntentFilter();
        topupIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
        registerReceiver(receiver, topupIntentFilter);
        super.onResume();
    }

    /***
     * Un registers the broad cast receiver.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /***
     * Is receiver for the topup, the receiver shows the response message and
     * status of topup. It also stores the top up log to the database.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Connector.dialog.dismiss();
            String action = intent.getAction();
            if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {
                Toast.makeText(ConfirmTopUpActivity.this, connector.dialerTopupResponse.statusMessage,
                        Toast.LENGTH_LONG).show();

                TopUpLogEntry topupLog = new TopUpLogEntry();
                topupLog.topupid = Integer.parseInt(connector.dialerTopupResponse.topUpID);
                topupLog.number = mobileNo;
                topupLog.amount = connector.amountResponse.topUpAmount;
                topupLog.status = Integer.parseInt(connector.dialerTopupResponse.statusID);
                topupLog.time = new Date().getTime();

                DataHelper.getInstance(ConfirmTopUpActivity.this).createTopUpLog(topupLog);

                ConfirmTopUpActivity.this.setResult(RESULT_OK);
                ConfirmTopUpActivity.this.finish();
            }
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationButton(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    private void loadView() {
        mobileNumber.setText(mobileNo);
        topupAmount.setText(this.connector.amountResponse.topUpAmount + " " + connector.operatorListResponse.currency);
        country.setText(this.connector.countryListResponse.countryList.get(countryIndex).getName());
        operator.setText(this.connector.operatorListResponse.operatorList.get(operatorIndex).getName());
        serviceType.setText(this.connector.operatorListResponse.topupTypeList.get(operatorIndex).get(serviceIndex)
                .getName());

        cost.setText(cost.getText() + " " + this.connector.amountResponse.orgCost + " "
                + this.connector.amountResponse.systemCurrency);
    }

    public void setBalance(String balance) {
        final String text = balance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(com.pushwoosh.R.id.info)).setText(text);
            }
        });
    }

    public void setRegistrationButton(boolean reqStatus) {
        final int drawableId = reqStatus ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(drawableId);
            }
        });
    }
}
