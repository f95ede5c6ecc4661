// Stand-in for the Android Pay wallet (billing): a request for a full wallet; never answered.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {

        public Builder setGoogleTransactionId(String id) {
            return this;
        }

        public Builder setCart(Cart value) {
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
