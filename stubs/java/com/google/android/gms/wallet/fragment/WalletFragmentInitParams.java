// Stand-in for the Android Pay wallet fragment (billing): what the buy button would ask for.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {
    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {

        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            return this;
        }

        public Builder setMaskedWalletRequestCode(int code) {
            return this;
        }

        public Builder setAccountName(String name) {
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
