/*
 * Carries promotion data as independent strings: text, image, web and click URLs, an opt-in flag,
 * a message and an error code. Setters only overwrite, so the class keeps no link between the URLs
 * or between Optin and the other fields.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class CheckPromos {

	private String PromoText;

	private String ImageURL;

	private String WebURL;

	private String Message;

	private String ClickURL;

	private String ErrorCode;

	/**
	 * Optin is a String, not a boolean, so any test of it must compare text, and an unset value
	 * reads as null.
	 */
	private String Optin;

	public String getOptin() {
		return Optin;
	}

	public void setOptin(String Optin) {
		this.Optin = Optin;
	}

	public String getPromoText() {
		return PromoText;
	}

	public void setPromoText(String PromoText) {
		this.PromoText = PromoText;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public void setImageURL(String ImageURL) {
		this.ImageURL = ImageURL;
	}

	public String getWebURL() {
		return WebURL;
	}

	public void setWebURL(String WebURL) {
		this.WebURL = WebURL;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public String getClickURL() {
		return ClickURL;
	}

	public void setClickURL(String ClickURL) {
		this.ClickURL = ClickURL;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	@Override
	public String toString() {
		// Labels the opt-in value as OptIn in the output, although the field is spelled Optin, so
		// search logs for the printed label.
		return "CheckPromos [PromoText = " + PromoText + ", ImageURL = " + ImageURL + ", WebURL = " + WebURL
				+ ", Message = " + Message + ", ClickURL = " + ClickURL + ", ErrorCode = " + ErrorCode + ", OptIn = "
				+ Optin + "]";
	}
}
