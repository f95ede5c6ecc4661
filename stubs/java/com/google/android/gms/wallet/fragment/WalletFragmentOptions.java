// Stand-in for the Android Pay wallet fragment (billing): options of the wallet fragment.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {
    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {

        public Builder setEnvironment(int value) {
            return this;
        }

        public Builder setTheme(int value) {
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
