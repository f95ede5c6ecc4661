/*
 * Holds the six text values of one mobile money transfer (country, service type, account type,
 * account number, amount and SMS notification number) as plain strings, each starting as an empty
 * string, with a getter and setter per field and a reset that clears them all.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

class MoneyTransactionInfoOLD {
    /**
     * The fields have package access, so other classes in this package can read or write them
     * directly without going through the accessors.
     */
    String countryId = "";
    String serviceTypeId = "";
    String accountTypeId = "";
    String mobileAccountNumber = "";
    String amount = "";
    String smsNotificationNumber = "";

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }


    public MoneyTransactionInfoOLD() {
    }

    /**
     * Restores the same empty-string state the field initialisers give, so a reused instance looks
     * like a freshly built one; no field is set to null.
     */
    public void resetMoneyTransactionInfo() {
        countryId = "";
        serviceTypeId = "";
        accountTypeId = "";
        mobileAccountNumber = "";
        amount = "";
        smsNotificationNumber = "";
    }

    public String getServiceTypeID() {
        return serviceTypeId;
    }

    public void setServiceTypeID(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public String getAccountTypeID() {
        return accountTypeId;
    }

    public void setAccountTypeID(String accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public String getMobileAccountNumber() {
        return mobileAccountNumber;
    }

    public void setMobileAccountNumber(String mobileAccountNumber) {
        this.mobileAccountNumber = mobileAccountNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSmsNotificationNumber() {
        return smsNotificationNumber;
    }

    public void setSmsNotificationNumber(String smsNotificationNumber) {
        this.smsNotificationNumber = smsNotificationNumber;
    }

}
