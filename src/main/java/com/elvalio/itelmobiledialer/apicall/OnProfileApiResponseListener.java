/*
 * Profile callbacks: ProfileApiTask calls onDetails or onUpdate with the parsed result, chosen by
 * the request code.
 */
package com.elvalio.itelmobiledialer.apicall;

import com.elvalio.itelmobiledialer.responsemodels.Profile;
import com.elvalio.itelmobiledialer.responsemodels.ProfileUpdateResponse;

public interface OnProfileApiResponseListener {
    void onDetails(Profile profile);
    void onUpdate(ProfileUpdateResponse profileUpdateResponse);
}
