/*
 * Shows a referral promotion fetched from the server and a button that opens
 * ShareDIDFriendsActivity. onCreate reads the username and TEMP_PIN, builds promo parameters of
 * type REFER and runs a CallApiTask, then logs a screen view to Firebase Analytics. The task
 * reports to onResponse, which handles only CheckPromos results. It writes the promo text and
 * message together into promoTextView and shows a toast when the error code is neither null nor 0.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.did.ShareDIDFriendsActivity;
import com.elvalio.itelmobiledialer.responsemodels.CheckPromos;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;

public
class ReferAFriendActivity extends Activity implements OnApiResponseListener
{
    private static final String TAG = "ReferAFriend";
    private CallApiTask callApiTask;
    private TextView title;
    private TextView promoTextView;
    private TextView promoMessageTextView;
    private SharedPreferences preferences;


    /**
     * Both start empty, so the concatenation in onResponse never shows null for a part the server
     * leaves out.
     */
    private String promoText = "";
    private String promoMessage = "";



    @Override
    public
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_friend);
        this.preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);

        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.title_refer));
        promoTextView = (TextView) findViewById(R.id.promo_text);
        promoMessageTextView = (TextView) findViewById(R.id.promo_message);

        String mUser = preferences.getString("username", "");
        String mPassword = preferences.getString("TEMP_PIN", "");
        callPromoApi(mUser, mPassword);

        findViewById(R.id.refer_msg_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public
            void onClick(View v)
            {
                startActivity(new Intent(ReferAFriendActivity.this, ShareDIDFriendsActivity.class));
            }
        });
        FirebaseAnalyticsUtil firebaseAnalyticsUtil = FirebaseAnalyticsUtil.getInstance(this);
        firebaseAnalyticsUtil.sendFirebaseScreen(this, "Refer a Friend");

    }

    /**
     * Finishes on the back_button id and ignores any other view.
     */
    public
    void onClick(View v)
    {
        int viewId = v.getId();

        switch (viewId)
        {
            case R.id.back_button:
                finish();
                break;
        }
    }


    private
    void callPromoApi(String username, String tempPin)
    {

        HashMap<String, String> mParam = XMLPostDataCreator.createParamForPromos(username, tempPin, "REFER");
        // Only the parameter names are logged, so the parameter values stay out of the log.
        Log.d(TAG, "callPromoApi: " + new Gson().toJson(mParam.keySet()));
        callApiTask = new CallApiTask(ReferAFriendActivity.this, mParam, false, ReferAFriendActivity.this, false);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public
    void onResponse(Object mApiResponse)
    {
        // Responses of any other type are ignored.
        if (mApiResponse instanceof CheckPromos)
        {
            CheckPromos checkPromos = (CheckPromos) mApiResponse;
            Log.i(TAG, "checkPromos " + checkPromos.toString());
            // A null field keeps the previous value, so a later response without it leaves the old
            // text in place.
            if (checkPromos.getPromoText() != null)
            {
                promoText = checkPromos.getPromoText();
                Log.i(TAG, "promoText " + promoText);
            }
            if (checkPromos.getMessage() != null)
            {
                promoMessage = checkPromos.getMessage();
                Log.i(TAG, "promoMessage " + promoMessage);
            }
            if (promoTextView != null)
            {
                promoTextView.setText("" + promoText + promoMessage);
            }

            // A null or 0 error code counts as success. For error code 5 with no message, the
            // toast reads Error code 5; with a message, the message is shown instead.
            if (checkPromos.getErrorCode() != null && !checkPromos.getErrorCode()
                                                                  .equals("0"))
            {
                String errorMessage = checkPromos.getMessage() != null
                                      ? checkPromos.getMessage()
                                      : "Error code " + checkPromos.getErrorCode();
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }

        }
    }
}
