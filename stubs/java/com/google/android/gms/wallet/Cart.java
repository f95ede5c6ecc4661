// Stand-in for the Android Pay wallet (billing): the amount a full wallet request is for.
package com.google.android.gms.wallet;

public final class Cart {
    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {

        public Builder setCurrencyCode(String code) {
            return this;
        }

        public Builder setTotalPrice(String price) {
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
