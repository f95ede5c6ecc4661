package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Class to hold phone number and name
 */
public class PhoneName {
	public String name;
	public String number;
	public String type;
	public String starred;
	public int state;

	public int id;
	
	public PhoneName(String name, String number) {
		super();
		this.name = name;
		this.number = number;
	}
	
	/**
	 * Leaves every field null or zero until the caller sets it.
	 */
	public PhoneName() {
	}

}
