/*
 * Keeps every card field as the text the server sent. Nothing here checks or formats the card
 * number, the expiry or the auto-recharge amounts, and the class holds no logic beyond getters,
 * setters and toString.
 */
package com.elvalio.itelmobiledialer.responsemodels;

import java.io.Serializable;

/**
 * Saved credit card of the card list (*UTTLSTCC). Serializable: it is passed to the card edit screen.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class Card implements Serializable {
	/**
	 * A fixed serialVersionUID lets Java serialization read a Card back across builds whose fields
	 * still match; changing the fields may need a new value.
	 */
	private static final long serialVersionUID = 1L;

	private String Description;

	private String CardfileID;

	private String Type;

	private String CreditCard;

	private String Expiration;

	/**
	 * AutoRechargeMinimum and RechargeAmount are text like the other fields; any number parsing is
	 * up to the caller.
	 */
	private String AutoRechargeMinimum;

	private String RechargeAmount;

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public String getCardfileID() {
		return CardfileID;
	}

	public void setCardfileID(String CardfileID) {
		this.CardfileID = CardfileID;
	}

	public String getType() {
		return Type;
	}

	public void setType(String Type) {
		this.Type = Type;
	}

	public String getCreditCard() {
		return CreditCard;
	}

	public void setCreditCard(String CreditCard) {
		this.CreditCard = CreditCard;
	}

	public String getExpiration() {
		return Expiration;
	}

	public void setExpiration(String Expiration) {
		this.Expiration = Expiration;
	}

	public String getAutoRechargeMinimum() {
		return AutoRechargeMinimum;
	}

	public void setAutoRechargeMinimum(String AutoRechargeMinimum) {
		this.AutoRechargeMinimum = AutoRechargeMinimum;
	}

	public String getRechargeAmount() {
		return RechargeAmount;
	}

	public void setRechargeAmount(String RechargeAmount) {
		this.RechargeAmount = RechargeAmount;
	}

	@Override
	public String toString() {
		return "ClassPojo [Description = " + Description + ", CardfileID = " + CardfileID + ", Type = " + Type + ", CreditCard = " + CreditCard + ", Expiration = " + Expiration + ", AutoRechargeMinimum = " + AutoRechargeMinimum + ", RechargeAmount = " + RechargeAmount + "]";
	}
}
