// Stand-in for the Android Pay wallet (billing): a masked wallet (never returned here).
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.identity.intents.model.UserAddress;

public final class MaskedWallet implements Parcelable {
    private String email;
    private String googleTransactionId;
    private String merchantTransactionId;
    private UserAddress buyerShippingAddress;

    public String getEmail() {
        return email;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }

    public UserAddress getBuyerShippingAddress() {
        return buyerShippingAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This writes nothing and has no CREATOR, unlike the library's parcelable wallet.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
