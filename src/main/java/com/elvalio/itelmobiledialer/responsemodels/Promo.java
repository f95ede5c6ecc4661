package com.elvalio.itelmobiledialer.responsemodels;

/**
 * One promotion of the promotion list (#PROMOS).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class Promo {
	private String Description;

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	@Override
	public String toString() {
		return "ClassPojo [Description = " + Description + "]";
	}
}
