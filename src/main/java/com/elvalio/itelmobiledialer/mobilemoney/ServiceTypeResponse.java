/*
 * Holds a currency, service type names and per-service account type lists, all starting empty
 * rather than null.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

class ServiceTypeResponse{
    public String currency;
    public ArrayList<String> serviceTypeList;
    public ArrayList<ArrayList<String>> accountTypeList;

    public ServiceTypeResponse(){
        currency = "";
        serviceTypeList = new ArrayList<>();
        accountTypeList = new ArrayList<>();
    }
}
