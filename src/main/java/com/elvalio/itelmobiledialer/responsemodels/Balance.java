/*
 * Carries the three text values of a balance reply exactly as received; nothing here parses the
 * balance as a number or checks ErrorCode.
 */
package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Full balance reply (*UTTBAL).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class Balance {
	private String ErrorCode;

	/**
	 * The balance keeps the server's formatting, so a value such as "12.50" stays a string until a
	 * caller parses it.
	 */
	private String Balance;

	private String Currency;

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getBalance() {
		return Balance;
	}

	public void setBalance(String Balance) {
		this.Balance = Balance;
	}

	public String getCurrency() {
		return Currency;
	}

	public void setCurrency(String Currency) {
		this.Currency = Currency;
	}

	@Override
	public String toString() {
		return "ClassPojo [ErrorCode = " + ErrorCode + ", Balance = " + Balance + ", Currency = " + Currency + "]";
	}
}
