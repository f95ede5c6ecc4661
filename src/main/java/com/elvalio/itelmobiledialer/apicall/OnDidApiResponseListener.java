/*
 * Callbacks for Did-related API results. One method takes the raw response object, and the others
 * each take a parsed list of countries, plans, cities or Dids, or a single assignment result. The
 * caller decides which method to invoke.
 */
package com.elvalio.itelmobiledialer.apicall;

import com.elvalio.itelmobiledialer.responsemodels.Did;
import com.elvalio.itelmobiledialer.responsemodels.DidAssign;
import com.elvalio.itelmobiledialer.responsemodels.DidCity;
import com.elvalio.itelmobiledialer.responsemodels.DidCountry;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;

import java.util.ArrayList;

public interface OnDidApiResponseListener {
    void onDidApiResponse(Object responseObject);
    void onDidCountryResponse(ArrayList<DidCountry> countries);
    void onDidPlanResponse(ArrayList<DidPlan> plans);
    void onDidCityResponse(ArrayList<DidCity> cities);
    void onDidListResponse(ArrayList<Did> dids);
    void onDidAssignResponse(DidAssign didAssign);

}
