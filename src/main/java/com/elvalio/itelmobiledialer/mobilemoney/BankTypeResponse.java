package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

class BankTypeResponse {
    public String currency = "";
    public ArrayList<NameID> bankTypeList = new ArrayList<NameID>();
    public ArrayList<ArrayList<NameID>> accountTypeList = new ArrayList<ArrayList<NameID>>();
}
