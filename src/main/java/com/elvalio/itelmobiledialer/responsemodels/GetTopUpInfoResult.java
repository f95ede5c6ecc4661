package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Result of the top-up GetTopUpInfo; ResponseCode "1" is success.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class GetTopUpInfoResult {
	private String ResponseCode;

	private String ResponseMessage;

	public String getResponseCode() {
		return ResponseCode;
	}

	public void setResponseCode(String ResponseCode) {
		this.ResponseCode = ResponseCode;
	}

	public String getResponseMessage() {
		return ResponseMessage;
	}

	public void setResponseMessage(String ResponseMessage) {
		this.ResponseMessage = ResponseMessage;
	}

	@Override
	public String toString() {
		return "ClassPojo [ResponseCode = " + ResponseCode + ", ResponseMessage = " + ResponseMessage + "]";
	}
}
