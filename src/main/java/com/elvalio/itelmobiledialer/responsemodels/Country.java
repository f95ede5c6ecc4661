/*
 * Pairs a country's name, ID and code strings with an int image resource ID that is set separately
 * from them.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class Country {

	private String Name;

	private String CountryID;

	private String CountryCode;
	/**
	 * Reads as 0 until setImageResId is called, because int fields default to zero.
	 */
	private int imageResId;

	public String getName() {
		return Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public String getCountryID() {
		return CountryID;
	}

	public void setCountryID(String CountryID) {
		this.CountryID = CountryID;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String CountryCode) {
		this.CountryCode = CountryCode;
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}

	public int getImageResId() {
		return imageResId;
	}

	@Override
	public String toString() {
		// Prints the label ClassPojo instead of the class name and leaves imageResId out of the
		// text.
		return "ClassPojo [Name = " + Name + ", CountryID = " + CountryID + ", CountryCode = " + CountryCode + "]";
	}
}
