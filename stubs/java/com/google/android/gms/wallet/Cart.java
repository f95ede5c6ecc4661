// Stand-in for the Android Pay wallet (billing): the amount a full wallet request is for.
package com.google.android.gms.wallet;

public final class Cart {
    private String currencyCode;
    private String totalPrice;

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
