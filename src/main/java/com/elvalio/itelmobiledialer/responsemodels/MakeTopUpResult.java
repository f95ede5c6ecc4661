/*
 * Carries a top-up reply as five strings. Nothing here tests ResponseCode, so TransactionId,
 * TotalAmount and Operator read back exactly as sent, whatever the code says.
 */
package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Result of the top-up MakeTopUp; ResponseCode "1" is success.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class MakeTopUpResult {
	private String ResponseCode;

	private String ResponseMessage;

	/**
	 * An opaque string; it is stored and returned unchanged.
	 */
	private String TransactionId;

	/**
	 * Stays as the server formats it, so parse it before any arithmetic.
	 */
	private String TotalAmount;

	private String Operator;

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

	public String getTransactionId() {
		return TransactionId;
	}

	public void setTransactionId(String TransactionId) {
		this.TransactionId = TransactionId;
	}

	public String getTotalAmount() {
		return TotalAmount;
	}

	public void setTotalAmount(String TotalAmount) {
		this.TotalAmount = TotalAmount;
	}

	public String getOperator() {
		return Operator;
	}

	public void setOperator(String Operator) {
		this.Operator = Operator;
	}

	@Override
	public String toString() {
		return "ClassPojo [ResponseCode = " + ResponseCode + ", ResponseMessage = " + ResponseMessage + ", TransactionId = " + TransactionId + ", TotalAmount = " + TotalAmount + ", Operator = " + Operator + "]";
	}
}
