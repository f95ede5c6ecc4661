/*
 * Stores one destination's rate data as ten strings: country code, description, break code and ID,
 * Rate, RateRegular and RatePremium, plus three columns named Venezuela, Solollama and Tigo. Rates
 * are kept as text, so any comparison or arithmetic needs the caller to parse them first. No
 * setter derives one rate from another.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class DestinationCountry {
	private String Venezuela;

	private String Solollama;

	private String CountryCode;

	private String RatePremium;

	private String Description;

	private String BreakCode;

	private String RateRegular;

	private String BreakID;

	private String Tigo;

	/**
	 * Rate has a getter and setter like the other fields but is not part of toString, so a logged
	 * instance shows only the other rates.
	 */
	private String Rate;

	public String getRatePremium() {
		return RatePremium;
	}

	public void setRatePremium(String RatePremium) {
		this.RatePremium = RatePremium;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public String getBreakID() {
		return BreakID;
	}

	public void setBreakID(String BreakID) {
		this.BreakID = BreakID;
	}

	public String getVenezuela() {
		return Venezuela;
	}

	public void setVenezuela(String Venezuela) {
		this.Venezuela = Venezuela;
	}

	public String getSolollama() {
		return Solollama;
	}

	public void setSolollama(String Solollama) {
		this.Solollama = Solollama;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String CountryCode) {
		this.CountryCode = CountryCode;
	}

	public String getBreakCode() {
		return BreakCode;
	}

	public void setBreakCode(String BreakCode) {
		this.BreakCode = BreakCode;
	}

	public String getRateRegular() {
		return RateRegular;
	}

	public void setRateRegular(String RateRegular) {
		this.RateRegular = RateRegular;
	}

	public String getTigo() {
		return Tigo;
	}

	public void setTigo(String Tigo) {
		this.Tigo = Tigo;
	}

	public String getRate() {
		return Rate;
	}

	public void setRate(String Rate) {
		this.Rate = Rate;
	}

	@Override
	public String toString() {
		// Fields print in a fixed order that starts with RatePremium, not in the order they are
		// declared.
		return "ClassPojo [RatePremium = " + RatePremium + ", Description = " + Description + ", BreakID = " + BreakID
				+ ", Venezuela = " + Venezuela + ", Solollama = " + Solollama + ", CountryCode = " + CountryCode
				+ ", BreakCode = " + BreakCode + ", RateRegular = " + RateRegular + ", Tigo = " + Tigo + "]";
	}
}
