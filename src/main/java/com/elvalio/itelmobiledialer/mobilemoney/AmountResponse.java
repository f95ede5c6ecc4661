package com.elvalio.itelmobiledialer.mobilemoney;

class AmountResponse {
    public String balanceStatus = "";
    public String statusMessage = "";
    public String orgCost = "";
    public String Amount = "";
    public String systemCurrency = "";

    public void resetAmountResponse() {
        balanceStatus = "";
        statusMessage = "";
        orgCost = "";
        Amount = "";
        systemCurrency = "";
    }
}
