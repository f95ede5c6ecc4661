package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/** Operator list reply (0x020B): topupTypeList.get(i) holds the top-up types of operatorList.get(i). */
class OperatorListResponse {
    public String currency = "";
    public ArrayList<NameID> operatorList = new ArrayList<NameID>();
    public ArrayList<ArrayList<NameID>> topupTypeList = new ArrayList<ArrayList<NameID>>();
}
