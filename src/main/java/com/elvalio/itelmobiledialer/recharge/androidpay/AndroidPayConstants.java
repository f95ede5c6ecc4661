package com.elvalio.itelmobiledialer.recharge.androidpay;

/**
 * Merchant settings for the wallet payments.
 */
public class AndroidPayConstants {
    /**
     * The merchant's payment-gateway login, used as the wallet's account name. Placeholder: the
     * operator fills in its own.
     */
    public static final String API_LOGIN_ID = "YOUR_API_LOGIN_ID";
}
