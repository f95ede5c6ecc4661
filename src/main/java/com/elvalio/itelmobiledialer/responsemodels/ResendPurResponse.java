package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Reply to a resend of a purchase (*UTTRESENDPUR); ErrorCode "0" is success.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class ResendPurResponse {
	private String ErrorCode;

	private String Message;

	private String TransactionID;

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

	public String getTransactionID() {
		return TransactionID;
	}

	public void setTransactionID(String TransactionID) {
		this.TransactionID = TransactionID;
	}

	@Override
	public String toString() {
		return "ClassPojo [ErrorCode = " + ErrorCode + ", Message = " + Message + ", TransactionID = " + TransactionID + "]";
	}
}
