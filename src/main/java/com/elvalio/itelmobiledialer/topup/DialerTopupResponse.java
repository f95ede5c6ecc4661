package com.elvalio.itelmobiledialer.topup;

/** Top-up reply (0x020D) and one entry of the status list (0x020E). */
class DialerTopupResponse {
    public String topUpID = "";
    public String statusID = "";
    public String statusType = "";
    public String statusMessage = "";
}
