package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/** Country list reply (0x020A): the login nonce and the countries. */
class CountryListResponse {
    public String password = "";
    public ArrayList<NameID> countryList = new ArrayList<NameID>();
}
