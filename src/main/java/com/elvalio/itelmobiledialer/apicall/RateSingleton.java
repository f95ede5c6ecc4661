/*
 * Process-wide holder for the latest country and fixed-destination lists written by
 * GetCountryListTask. Both lists stay null until a matching request stores one, and each setter
 * replaces the reference it holds.
 */
package com.elvalio.itelmobiledialer.apicall;

import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.Destination;

import java.util.ArrayList;

public class RateSingleton {
    private ArrayList<Country> countries;
    private static RateSingleton ourInstance = null;
    private ArrayList<Destination> fixedCountries  ;

    /**
     * The instance is created lazily on the first call and reused for every later call.
     */
    public  static RateSingleton getInstance() {

        if(ourInstance==null){
            ourInstance =new RateSingleton();
        }

        return ourInstance;
    }


    public void setCountries(ArrayList<Country> countries){
        this.countries=countries;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public void setFixedCountries(ArrayList<Destination> fixedCountries) {
        this.fixedCountries = fixedCountries;
    }

    public ArrayList<Destination> getFixedCountries() {
        return fixedCountries;
    }
}
