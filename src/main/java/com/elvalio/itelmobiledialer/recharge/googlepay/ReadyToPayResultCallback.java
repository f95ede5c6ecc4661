/*
 * Logs the outcome of a ready-to-pay check. Only when the check succeeds but reports false does it
 * ask RechargeByGooglePayActivity to hide the wallet container and show its not-ready layout.
 */
package com.elvalio.itelmobiledialer.recharge.googlepay;

import android.util.Log;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.ResultCallback;

class ReadyToPayResultCallback implements ResultCallback<BooleanResult> {

    /**
     * The activity whose toggleVisibility(false) is called; it must be set before onResult
     * receives a successful false result.
     */
    RechargeByGooglePayActivity activity ;

    @Override
    public void onResult(BooleanResult booleanResult) {
        if (booleanResult.getStatus().isSuccess()) {
            Log.d("CheckoutActivity", "isReadyToPay = " + booleanResult.getValue() );
            if (booleanResult.getValue()) {
                Log.e("CheckoutActivity", "User isReadyToPay");

            } else {
                Log.e("CheckoutActivity", "User is NOT ReadyToPay");
                activity.toggleVisibility(false);
            }
        } else {
            Log.e("CheckoutActivity", "isReadyToPay failed error=" + booleanResult.getStatus().getStatusCode());
        }
    }
}
