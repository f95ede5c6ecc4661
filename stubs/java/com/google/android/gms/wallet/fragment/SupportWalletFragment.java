// Stand-in for the Android Pay wallet fragment (billing): shows no buy button, so nothing is bought.
package com.google.android.gms.wallet.fragment;

import androidx.fragment.app.Fragment;

public final class SupportWalletFragment extends Fragment {

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        return new SupportWalletFragment();
    }

    public void initialize(WalletFragmentInitParams params) {
    }
}
