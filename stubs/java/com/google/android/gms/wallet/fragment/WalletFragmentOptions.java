// Stand-in for the Android Pay wallet fragment (billing): options of the wallet fragment.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {
    private int environment;
    private int theme;
    private WalletFragmentStyle fragmentStyle;

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {

        public Builder setEnvironment(int value) {
            environment = value;
            return this;
        }

        public Builder setTheme(int value) {
            theme = value;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            fragmentStyle = style;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
