/*
 * Holds one response record whose telephone, account, error code, call ID and message are plain
 * strings, each with a getter and setter. Nothing is parsed, checked or derived, so every field
 * stays null until its setter runs.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class CallIDResponse {
	private String Telephone;

	private String Account;

	private String ErrorCode;

	private String CallID;

	private String Message;

	public String getTelephone() {
		return Telephone;
	}

	public void setTelephone(String Telephone) {
		this.Telephone = Telephone;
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

	public String getCallID() {
		return CallID;
	}

	public void setCallID(String CallID) {
		this.CallID = CallID;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	@Override
	public String toString() {
		// Builds a one-line debug text in which an unset field appears as the word null, for
		// example Telephone = null.
		return "Class CallIDResponse [Telephone = " + Telephone + ", Account = " + Account + ", ErrorCode = "
				+ ErrorCode + ", CallID = " + CallID + ", Message = " + Message + "]";
	}
}
