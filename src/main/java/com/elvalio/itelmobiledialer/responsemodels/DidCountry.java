package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Country in which local numbers are sold (*UTTDIDCOUNTRY).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class DidCountry {
	private String ID;

	private String Name;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	@Override
	public String toString() {
		return "ClassPojo [ID = " + ID + ", Name = " + Name + "]";
	}
}
