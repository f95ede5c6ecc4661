// Stand-in for the Google Pay result helper (billing): hands a task's failure back to the activity as RESULT_ERROR.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.wallet.AutoResolveHelper.status";

    /** The tasks handed here never succeed (PaymentsClient.loadPaymentData always fails). */
    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> completed) {
                // A task that succeeds gets no result here, whereas the library would send
                // RESULT_OK with its data.
                try {
                    completed.getResult(ApiException.class);
                } catch (ApiException e) {
                    Intent data = new Intent().putExtra(EXTRA_STATUS_CODE, e.getStatusCode());
                    try {
                        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                                int.class, int.class, Intent.class);
                        onActivityResult.setAccessible(true);
                        onActivityResult.invoke(activity, requestCode, RESULT_ERROR, data);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : new Status(data.getIntExtra(EXTRA_STATUS_CODE, 8));
    }
}
