package com.elvalio.itelmobiledialer.dialer;

/**
 * This is used to listen the OTP Received
 */
public interface OtpReceivedListener {
    /**
     * Receives the OTP result string; onFailed reports failure instead of a result.
     */
    void onOtpReceived(String result);
    void onFailed();
}
