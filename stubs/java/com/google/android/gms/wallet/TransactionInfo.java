// Stand-in for the Google Pay client (billing): the price of a payment request.
package com.google.android.gms.wallet;

public final class TransactionInfo {
    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public final class Builder {

        public Builder setTotalPriceStatus(int status) {
            return this;
        }

        public Builder setTotalPrice(String price) {
            return this;
        }

        public Builder setCurrencyCode(String code) {
            return this;
        }

        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }
}
