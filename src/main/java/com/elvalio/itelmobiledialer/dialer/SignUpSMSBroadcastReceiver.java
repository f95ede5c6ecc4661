package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS retriever's broadcast for the sign-up SMS and passes the code in it to the
 * listener SignupActivity attached. A timeout, or a message without a code, reports a failure.
 */
public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SignUpSMSReceiver";

    // the first run of three or more digits in the message is the code
    private static final Pattern CODE_PATTERN = Pattern.compile("\\d{3,}");

    private static OtpReceivedListener otpReceivedListener;

    public static void attachListener(OtpReceivedListener listener) {
        otpReceivedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || otpReceivedListener == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.isSuccess()) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            Matcher matcher = CODE_PATTERN.matcher(message == null ? "" : message);
            if (matcher.find()) {
                otpReceivedListener.onOtpReceived(matcher.group());
                return;
            }
        }
        Log.i(TAG, "no code retrieved");
        otpReceivedListener.onFailed();
    }
}
