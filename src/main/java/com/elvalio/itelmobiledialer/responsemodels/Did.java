/*
 * Holds a number together with the ID and name of its city, all as strings with plain getters and
 * setters and no validation.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class Did {

	private String CityID;

	private String Number;

	private String City;

	public String getCityID() {
		return CityID;
	}

	public void setCityID(String CityID) {
		this.CityID = CityID;
	}

	public String getNumber() {
		return Number;
	}

	public void setNumber(String Number) {
		this.Number = Number;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String City) {
		this.City = City;
	}

	@Override
	public String toString() {
		// Fields that were never set print as null.
		return "ClassPojo [CityID = " + CityID + ", Number = " + Number + ", City = " + City + "]";
	}
}
