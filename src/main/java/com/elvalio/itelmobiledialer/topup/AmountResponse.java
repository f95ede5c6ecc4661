package com.elvalio.itelmobiledialer.topup;

/** Amount reply (0x020C); balanceStatus "0" means the balance covers the top-up. */
class AmountResponse {
    public String balanceStatus = "";
    public String statusMessage = "";
    public String orgCost = "";
    public String topUpAmount = "";
    public String systemCurrency = "";
}
