/*
 * Holds the result of changing a DID's plan as strings. It also keeps a reference to another
 * DidChangePlan, so one instance can be nested inside another.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class DidChangePlan {

	private String Status;

	private String Message;

	private String Expires;

	private String Account;

	private String DID;

	private String ErrorCode;

	private String Plan;

	/**
	 * Null unless setDidChangePlan is called. The getter returns the stored reference itself, so
	 * changes made through it show up in the outer object, and a chain can be walked by calling
	 * getDidChangePlan until it returns null.
	 */
	private DidChangePlan didChangePlan;

	public DidChangePlan getDidChangePlan() {
		return didChangePlan;
	}

	public void setDidChangePlan(DidChangePlan didChangePlan) {
		this.didChangePlan = didChangePlan;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String Status) {
		this.Status = Status;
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
		// Prints only this level's strings and does not include the nested instance.
		return "ClassPojo [Status = " + Status + ", Message = " + Message + ", Expires = " + Expires + ", Account = "
				+ Account + ", DID = " + DID + ", ErrorCode = " + ErrorCode + ", Plan = " + Plan + "]";
	}
}
