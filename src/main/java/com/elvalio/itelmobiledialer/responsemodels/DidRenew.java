/*
 * Holds the result of renewing a DID: transaction ID, message, new expiry, account, DID, plan and
 * error code, each a string set by its own setter with no checks. It has the same fields as
 * DidAssign apart from Status, but the two classes share no type, so code that handles both must
 * treat them separately.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class DidRenew {

	private String TransactionID;

	private String Message;

	private String Expires;

	private String Account;

	private String DID;

	private String ErrorCode;

	private String Plan;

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

	@Override
	public String toString() {
		// Fields that were never set print as null.
		return "ClassPojo [TransactionID = " + TransactionID + ", Message = " + Message + ", Expires = " + Expires
				+ ", Account = " + Account + ", DID = " + DID + ", ErrorCode = " + ErrorCode + ", Plan = " + Plan + "]";
	}
}
