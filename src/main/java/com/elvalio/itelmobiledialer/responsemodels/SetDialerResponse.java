/*
 * Carries a dial response made of an access number, account, destination, call ID, message and
 * error code. Each is a string with a getter and setter, and no value is derived from another.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class SetDialerResponse {

	private String AccessNumber;

	private String Account;

	private String ErrorCode;

	private String Destination;

	/**
	 * CallID is stored and returned by its accessors but is not part of the toString output.
	 */
	private String CallID;

	private String Message;

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public String getAccessNumber() {
		return AccessNumber;
	}

	public void setAccessNumber(String AccessNumber) {
		this.AccessNumber = AccessNumber;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String Account) {
		this.Account = Account;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getDestination() {
		return Destination;
	}

	public void setDestination(String Destination) {
		this.Destination = Destination;
	}

	public String getCallID() {
		return CallID;
	}

	public void setCallID(String CallID) {
		this.CallID = CallID;
	}

	@Override
	public String toString() {
		// Prints with the label Class SetDialerResponse, unlike the ClassPojo label that most of
		// the other response models use.
		return "Class SetDialerResponse [AccessNumber = " + AccessNumber + ", Account = " + Account + ", ErrorCode = "
				+ ErrorCode + ", Destination = " + Destination + ", Message = " + Message + "]";
	}
}
