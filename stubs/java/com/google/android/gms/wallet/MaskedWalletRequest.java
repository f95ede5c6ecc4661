// Stand-in for the Android Pay wallet (billing): a request for a masked wallet; never answered.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {
    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    /**
     * Every setter ignores its argument, unlike the library's builder, which keeps it.
     */
    public final class Builder {

        public Builder setMerchantName(String name) {
            return this;
        }

        public Builder setCurrencyCode(String code) {
            return this;
        }

        public Builder setEstimatedTotalPrice(String price) {
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
