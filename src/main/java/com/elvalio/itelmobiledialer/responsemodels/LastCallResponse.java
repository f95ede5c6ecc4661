package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Cost of the last call (*UTTLASTCALL). TotalMinutes is text as the server sends it;
 * Util.getDuration(String) turns it into seconds.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class LastCallResponse {
	private String ErrorCode;

	private String Message;

	private String Amount;

	private String TotalMinutes;

	private String Destination;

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

	public String getAmount() {
		return Amount;
	}

	public void setAmount(String Amount) {
		this.Amount = Amount;
	}

	public String getTotalMinutes() {
		return TotalMinutes;
	}

	public void setTotalMinutes(String TotalMinutes) {
		this.TotalMinutes = TotalMinutes;
	}

	public String getDestination() {
		return Destination;
	}

	public void setDestination(String Destination) {
		this.Destination = Destination;
	}

	@Override
	public String toString() {
		return "ClassPojo [ErrorCode = " + ErrorCode + ", Message = " + Message + ", Amount = " + Amount + ", TotalMinutes = " + TotalMinutes + ", Destination = " + Destination + "]";
	}
}
