package com.elvalio.itelmobiledialer.util;

/** A country of CountryInfoProvider's table with its flag (not the web service's responsemodels.Country). */
public class Country {
    public final String name;
    public final int flagDrawableId;

    public Country(String name, int flagDrawableId) {
        this.name = name;
        this.flagDrawableId = flagDrawableId;
    }
}
