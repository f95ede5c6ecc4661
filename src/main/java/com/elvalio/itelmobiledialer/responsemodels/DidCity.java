/*
 * Describes a city offered for DIDs by name, ID and description. It links the city to a country
 * both by CountryID and by the Country name, and the two are set separately, so nothing keeps them
 * in agreement.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class DidCity {

	private String Name;

	private String CityID;

	private String Description;

	private String CountryID;

	private String Country;

	public String getName() {
		return Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public String getCityID() {
		return CityID;
	}

	public void setCityID(String CityID) {
		this.CityID = CityID;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public String getCountryID() {
		return CountryID;
	}

	public void setCountryID(String CountryID) {
		this.CountryID = CountryID;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String Country) {
		this.Country = Country;
	}

	@Override
	public String toString() {
		// Unset fields print as null, for example Country = null when only CountryID was set.
		return "ClassPojo [Name = " + Name + ", CityID = " + CityID + ", Description = " + Description
				+ ", CountryID = " + CountryID + ", Country = " + Country + "]";
	}
}
