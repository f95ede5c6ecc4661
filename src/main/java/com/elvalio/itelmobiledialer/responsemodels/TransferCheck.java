/*
 * Holds a transfer check result with amount, from, to, message and error code as strings and plain
 * accessors. Its members match SendTransfer one for one, yet the classes are unrelated, so a
 * change to one class's fields does not carry over to the other.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class TransferCheck {

	private String Amount;

	private String Message;

	private String To;

	private String ErrorCode;

	private String From;

	public String getAmount() {
		return Amount;
	}

	public void setAmount(String Amount) {
		this.Amount = Amount;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public String getTo() {
		return To;
	}

	public void setTo(String To) {
		this.To = To;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public String getFrom() {
		return From;
	}

	public void setFrom(String From) {
		this.From = From;
	}

	@Override
	public String toString() {
		return "ClassPojo [Amount = " + Amount + ", Message = " + Message + ", To = " + To + ", ErrorCode = "
				+ ErrorCode + ", From = " + From + "]";
	}
}
