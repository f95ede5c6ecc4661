package com.elvalio.itelmobiledialer.dialer;

import java.util.ArrayList;

/** Fixed-rate destinations from the web service: countryList.get(i) costs rateList.get(i). */
public class TIGORateInfo {
    public ArrayList<String> countryList = new ArrayList<String>();
    public ArrayList<String> rateList = new ArrayList<String>();
}
