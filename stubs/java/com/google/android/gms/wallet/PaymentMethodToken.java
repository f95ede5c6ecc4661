// Stand-in for the Play services wallet (billing): a payment token (never issued here).
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private String token;

    public String getToken() {
        return token;
    }
}
