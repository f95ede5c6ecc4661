/*
 * Holds the choices for one money transfer as strings that each start empty, with getters, setters
 * and a reset so one object can be reused from transfer to transfer.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

class MoneyTransactionInfo {
	String countryId = "";
	String serviceType = "";
	String accountType = "";
	String mobileAccountNumber = "";
	String amount = "";
	String smsNotificationNumber = "";

	public String getCountryId() {
		return countryId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public MoneyTransactionInfo() {
	}

	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Stores into serviceType, which getServiceType returns.
	 */
	public void setServiceTypeID(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getAccountType() {
		return accountType;
	}

	/**
	 * Stores into accountType, which getAccountType returns.
	 */
	public void setAccountTypeID(String accountType) {
		this.accountType = accountType;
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

	/**
	 * Returns every field to the empty string, matching a newly built object.
	 */
	public void resetMoneyTransactionInfo() {
		this.countryId = "";
		this.serviceType = "";
		this.accountType = "";
		this.mobileAccountNumber = "";
		this.amount = "";
		this.smsNotificationNumber = "";
	}
}
