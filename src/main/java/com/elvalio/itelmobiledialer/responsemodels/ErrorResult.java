/*
 * Pairs an error code with its description, both strings, and toString prints the description
 * first.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class ErrorResult {
	/**
	 * ErrorCode is text, so compare it with equals rather than ==.
	 */
	private String ErrorCode;

	private String Description;

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	@Override
	public String toString() {
		return "ClassPojo [Description = " + Description + ", ErrorCode = " + ErrorCode + "]";
	}
}
