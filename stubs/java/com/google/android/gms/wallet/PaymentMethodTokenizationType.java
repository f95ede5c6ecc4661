// Stand-in for the Play services wallet (billing): kinds of payment token.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationType {
    public static final int NETWORK_TOKEN = 2;
}
