// Stand-in for the Google Pay client (billing): which payment methods a readiness check asks about.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {

        public Builder addAllowedPaymentMethod(int method) {
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
