/*
 * Holds the looked-up rate of one dialled number as four strings. Rate and CountryCode stay
 * unparsed, and Message holds whatever text the reply includes.
 */
package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Rate of the number being dialled (*UTTCTRATE).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class DestinationCTRATE {
	private String CountryName;

	private String CountryCode;

	/**
	 * Kept as sent; callers parse it if they need a number.
	 */
	private String Rate;

	private String Message;

	public String getCountryName() {
		return CountryName;
	}

	public void setCountryName(String CountryName) {
		this.CountryName = CountryName;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String CountryCode) {
		this.CountryCode = CountryCode;
	}

	public String getRate() {
		return Rate;
	}

	public void setRate(String Rate) {
		this.Rate = Rate;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	@Override
	public String toString() {
		return "ClassPojo [CountryName = " + CountryName + ", CountryCode = " + CountryCode + ", Rate = " + Rate + ", Message = " + Message + "]";
	}
}
