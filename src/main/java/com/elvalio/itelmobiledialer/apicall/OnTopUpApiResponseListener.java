/*
 * Single callback that hands back an untyped success object, which the listener has to cast.
 */
package com.elvalio.itelmobiledialer.apicall;

public interface OnTopUpApiResponseListener {
    void onTopUpApiSuccessResponse(Object responseObject);
}
