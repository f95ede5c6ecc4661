// Stand-in for the Android Pay wallet fragment (billing): buy button captions.
package com.google.android.gms.wallet.fragment;

public final class BuyButtonText {
    public static final int BUY_WITH = 5;
}
