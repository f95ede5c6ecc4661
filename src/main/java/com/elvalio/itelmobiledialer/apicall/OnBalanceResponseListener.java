/*
 * No-argument callback fired after a short balance has been copied into BalanceSingleton.
 */
package com.elvalio.itelmobiledialer.apicall;

public interface OnBalanceResponseListener {
    public void onBalanceResponse();
}
