// Stand-in for the Google Pay client (billing): the card of a payment (never returned here).
package com.google.android.gms.wallet;

import com.google.android.gms.identity.intents.model.UserAddress;

public final class CardInfo {
    private UserAddress billingAddress;

    public UserAddress getBillingAddress() {
        return billingAddress;
    }
}
