/*
 * No-argument callback for a finished country-list request; the data itself is read from
 * RateSingleton.
 */
package com.elvalio.itelmobiledialer.apicall;

public interface OnCountryListResponse {
    public void onCountryResponse();
}
