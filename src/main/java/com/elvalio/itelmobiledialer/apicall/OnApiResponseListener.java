/*
 * Callback that receives a raw API response; the request-code variant is optional and does nothing
 * by default.
 */
package com.elvalio.itelmobiledialer.apicall;

public interface OnApiResponseListener {
    public void onResponse(Object responseObject);

    public default void onResponseWithRequestCode(Object responseObject, String requestCode) {

    }
}
