/*
 * Holds the account profile as eight strings, each null until the reply or a setter fills it. No
 * field is validated or formatted here, so Email, Phone1 and ZipCode are exactly what the server
 * sent.
 */
package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Account profile (*UTTPROFILE).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class Profile {
	private String Contact;

	private String Email;

	private String Address1;

	/**
	 * A string, so any '+' or spaces the server sends are kept.
	 */
	private String Phone1;

	private String City;

	private String State;

	/**
	 * Text rather than a number, so leading zeros are kept.
	 */
	private String ZipCode;

	private String Country;

	public String getContact() {
		return Contact;
	}

	public void setContact(String Contact) {
		this.Contact = Contact;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String Email) {
		this.Email = Email;
	}

	public String getAddress1() {
		return Address1;
	}

	public void setAddress1(String Address1) {
		this.Address1 = Address1;
	}

	public String getPhone1() {
		return Phone1;
	}

	public void setPhone1(String Phone1) {
		this.Phone1 = Phone1;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String City) {
		this.City = City;
	}

	public String getState() {
		return State;
	}

	public void setState(String State) {
		this.State = State;
	}

	public String getZipCode() {
		return ZipCode;
	}

	public void setZipCode(String ZipCode) {
		this.ZipCode = ZipCode;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String Country) {
		this.Country = Country;
	}

	@Override
	public String toString() {
		return "ClassPojo [Contact = " + Contact + ", Email = " + Email + ", Address1 = " + Address1 + ", Phone1 = " + Phone1 + ", City = " + City + ", State = " + State + ", ZipCode = " + ZipCode + ", Country = " + Country + "]";
	}
}
