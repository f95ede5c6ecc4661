// Stand-in for the Android Pay wallet fragment (billing): the buy button's style; kept, never drawn.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    private int buyButtonText;
    private int buyButtonAppearance;
    private int buyButtonWidth;

    public static final class Dimension {
        public static final int MATCH_PARENT = -1;
    }

    public WalletFragmentStyle setBuyButtonText(int text) {
        buyButtonText = text;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int appearance) {
        buyButtonAppearance = appearance;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int width) {
        buyButtonWidth = width;
        return this;
    }
}
