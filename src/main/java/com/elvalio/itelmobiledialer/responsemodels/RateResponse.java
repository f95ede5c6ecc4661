package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Tariff reply (*UTTTAR).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class RateResponse {
	private String ErrorCode;

	private String Rate;

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getRate() {
		return Rate;
	}

	public void setRate(String Rate) {
		this.Rate = Rate;
	}

	@Override
	public String toString() {
		return "ClassPojo [ErrorCode = " + ErrorCode + ", Rate = " + Rate + "]";
	}
}
