package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.Map;

/** The countries of CountryCodes by English name, for the country pickers' flags. */
public class CountryInfoProvider {
    public static final Map<String, Country> countryNameToCountry = new HashMap<String, Country>();

    static {
        for (int i = 0; i < CountryCodes.countryNames.length; i++)
            countryNameToCountry.put(CountryCodes.countryNames[i],
                    new Country(CountryCodes.countryNames[i], CountryCodes.countryFlags[i]));
    }
}
