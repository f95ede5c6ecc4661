// Stand-in for the Android Pay wallet (billing): a request for a full wallet; kept, never answered.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String googleTransactionId;
    private Cart cart;

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {

        public Builder setGoogleTransactionId(String id) {
            googleTransactionId = id;
            return this;
        }

        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
