package com.elvalio.itelmobiledialer.responsemodels;

/**
 * One choice of the auto recharge lists (#AUTORECMIN, #AUTORECAMT): the value sent back and
 * its text with the currency sign.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class AutoRecValues {
	private String Value;

	private String FormatedValue;

	public String getValue() {
		return Value;
	}

	public void setValue(String Value) {
		this.Value = Value;
	}

	public String getFormatedValue() {
		return FormatedValue;
	}

	public void setFormatedValue(String FormatedValue) {
		this.FormatedValue = FormatedValue;
	}

	@Override
	public String toString() {
		return "ClassPojo [Value = " + Value + ", FormatedValue = " + FormatedValue + "]";
	}
}
