/*
 * Records the outcome of assigning a DID to an account: transaction ID, message, expiry, account,
 * DID, plan, status and error code, each an unchecked string. Expires is text, so date comparisons
 * need parsing by the caller. Setting Status or ErrorCode changes nothing else in the object.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class DidAssign {

	private String TransactionID;

	private String Message;

	private String Expires;

	private String Account;

	private String DID;

	private String ErrorCode;

	private String Plan;

	private String Status;

	public String getTransactionID() {
		return TransactionID;
	}

	public void setTransactionID(String TransactionID) {
		this.TransactionID = TransactionID;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public String getExpires() {
		return Expires;
	}

	public void setExpires(String Expires) {
		this.Expires = Expires;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String Account) {
		this.Account = Account;
	}

	public String getDID() {
		return DID;
	}

	public void setDID(String DID) {
		this.DID = DID;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getPlan() {
		return Plan;
	}

	public void setPlan(String Plan) {
		this.Plan = Plan;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String Status) {
		this.Status = Status;
	}

	@Override
	public String toString() {
		// The text shows every field except Status, so read Status through getStatus when
		// debugging.
		return "ClassPojo [TransactionID = " + TransactionID + ", Message = " + Message + ", Expires = " + Expires
				+ ", Account = " + Account + ", DID = " + DID + ", ErrorCode = " + ErrorCode + ", Plan = " + Plan + "]";
	}
}
