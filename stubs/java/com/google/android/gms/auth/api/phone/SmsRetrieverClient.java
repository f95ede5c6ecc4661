// Stand-in for the Play services SMS Retriever (sign-in): starting it always fails.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {

    /** Fails with status 17 (API not connected): no Play services here. */
    public Task<Void> startSmsRetriever() {
        return new Task<Void>(null, new ApiException(new Status(17)));
    }
}
