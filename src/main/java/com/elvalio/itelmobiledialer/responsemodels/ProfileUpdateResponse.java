package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Reply to a profile update (*UTTUPDMASTER); ErrorCode "1" is success.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class ProfileUpdateResponse {
	private String ErrorCode;

	private String Message;

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	@Override
	public String toString() {
		return "ClassPojo [ErrorCode = " + ErrorCode + ", Message = " + Message + "]";
	}
}
