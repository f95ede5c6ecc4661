// Stand-in for the Android Pay wallet fragment (billing): buy button looks.
package com.google.android.gms.wallet.fragment;

public final class BuyButtonAppearance {
    public static final int ANDROID_PAY_LIGHT_WITH_BORDER = 6;
}
