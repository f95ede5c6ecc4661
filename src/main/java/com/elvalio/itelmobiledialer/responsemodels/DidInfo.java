/*
 * Describes one DID held by an account, with its status, expiry, product, plan, city, country and
 * country code as strings. Implementing Serializable lets it be written with Java object
 * serialization, and because every field is a String, the whole object serializes without extra
 * handling.
 */
package com.elvalio.itelmobiledialer.responsemodels;

import java.io.Serializable;

public class DidInfo implements Serializable {

	private String Status;

	private String Expires;

	private String Account;

	private String ProductID;

	private String DID;

	private String ErrorCode;
	/**
	 * Declared apart from the other fields, as are Plan and DIDNumber below; where a field is
	 * declared does not change how it behaves.
	 */
	private String CountryCode;

	private String City;
	private String Country;

	public void setCountryCode(String CountryCode) {
		this.CountryCode = CountryCode;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	private String Plan;
	/**
	 * DIDNumber and DID are separate fields with separate setters, so writing one leaves the other
	 * unchanged.
	 */
	private String DIDNumber;

	public String getCountry() {
		return Country;
	}

	public void setCountry(String Country) {
		this.Country = Country;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String Status) {
		this.Status = Status;
	}

	public String getExpires() {
		return Expires;
	}

	public void setExpires(String Expires) {
		this.Expires = Expires;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String Account) {
		this.Account = Account;
	}

	public String getProductID() {
		return ProductID;
	}

	public void setProductID(String ProductID) {
		this.ProductID = ProductID;
	}

	public String getDID() {
		return DID;
	}

	public void setDID(String DID) {
		this.DID = DID;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String City) {
		this.City = City;
	}

	public String getPlan() {
		return Plan;
	}

	public void setPlan(String Plan) {
		this.Plan = Plan;
	}

	public String getDIDNumber() {
		return DIDNumber;
	}

	public void setDIDNumber(String DIDNumber) {
		this.DIDNumber = DIDNumber;
	}

	@Override
	public String toString() {
		// The text covers Status through Plan but leaves out CountryCode, Country and DIDNumber,
		// so check those through their getters.
		return "ClassPojo [Status = " + Status + ", Expires = " + Expires + ", Account = " + Account + ", ProductID = "
				+ ProductID + ", DID = " + DID + ", ErrorCode = " + ErrorCode + ", City = " + City + ", Plan = " + Plan
				+ "]";
	}
}
