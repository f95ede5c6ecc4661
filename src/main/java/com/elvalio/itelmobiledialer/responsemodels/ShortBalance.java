package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Short balance reply (*UTTSBAL): the balance, the colour of its icon and the account status.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class ShortBalance {
	private String Balance;

	private String Color;

	private String Status;

	public String getBalance() {
		return Balance;
	}

	public void setBalance(String Balance) {
		this.Balance = Balance;
	}

	public String getColor() {
		return Color;
	}

	public void setColor(String Color) {
		this.Color = Color;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String Status) {
		this.Status = Status;
	}

	@Override
	public String toString() {
		return "ClassPojo [Balance = " + Balance + ", Color = " + Color + ", Status = " + Status + "]";
	}
}
