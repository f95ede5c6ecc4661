/*
 * Holds one transaction status result as strings, each starting empty rather than null.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

class PendingStatusResponse{
    public String transactionID;
    public String statusID;
    public String statusMessage;

    public PendingStatusResponse(){
        transactionID = "";
        statusID = "";
        statusMessage = "";
    }
}
