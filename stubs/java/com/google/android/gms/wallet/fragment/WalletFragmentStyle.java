// Stand-in for the Android Pay wallet fragment (billing): the buy button's style; never drawn.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    public static final class Dimension {
        public static final int MATCH_PARENT = -1;
    }

    public WalletFragmentStyle setBuyButtonText(int text) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int appearance) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int width) {
        return this;
    }
}
