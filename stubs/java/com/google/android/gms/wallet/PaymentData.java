// Stand-in for the Google Pay client (billing): paid data (never returned here).
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private PaymentMethodToken paymentMethodToken;
    private CardInfo cardInfo;

    /** Null: no payment ever succeeds, so no intent carries payment data. */
    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }
}
