// Stand-in for the Android Pay wallet (billing): a request for a masked wallet; kept, never answered.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {
    private String merchantName;
    private String currencyCode;
    private String estimatedTotalPrice;
    private PaymentMethodTokenizationParameters tokenizationParameters;

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {

        public Builder setMerchantName(String name) {
            merchantName = name;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setEstimatedTotalPrice(String price) {
            estimatedTotalPrice = price;
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            tokenizationParameters = parameters;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
