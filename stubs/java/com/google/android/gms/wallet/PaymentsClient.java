// Stand-in for the Google Pay client (billing): not ready to pay, and loading payment data fails.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class PaymentsClient {

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return new Task<Boolean>(false, null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return new Task<PaymentData>(null, new ApiException(new Status(WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE)));
    }
}
