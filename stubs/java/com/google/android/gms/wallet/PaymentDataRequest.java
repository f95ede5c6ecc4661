// Stand-in for the Google Pay client (billing): a payment request; always refused.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    public static Builder newBuilder() {
        return new PaymentDataRequest().new Builder();
    }

    /**
     * These setters ignore their arguments, while the library's builder stores them.
     */
    public final class Builder {

        public Builder setTransactionInfo(TransactionInfo info) {
            return this;
        }

        public Builder addAllowedPaymentMethod(int method) {
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        public PaymentDataRequest build() {
            return PaymentDataRequest.this;
        }
    }
}
