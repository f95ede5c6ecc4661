// Stand-in for the Play services wallet (billing): nobody is ever ready to pay, and no wallet is loaded.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {
    public static final Api<WalletOptions> API = new Api<WalletOptions>();

    public static final class WalletOptions {

        public static final class Builder {

            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }

    public static final class Payments {

        /** Succeeds with the answer false: the user is not ready to pay. */
        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client) {
            return new PendingResult<BooleanResult>(new BooleanResult(new Status(0), false));
        }

        /** No full wallet is ever loaded, so no result comes back. */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }
}
