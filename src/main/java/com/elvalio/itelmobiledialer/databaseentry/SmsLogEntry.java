/*
 * Record of one SMS log row; status takes an SMSLogStatus code and starts as FAILED until a caller
 * sets it.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class SmsLogEntry {

	public interface SMSLogStatus {
		public static final short SUCCESSFUL = 0;
		public static final short FAILED = 1;
		public static final short PENDING = 2;
	}

	public long id;
	public String name;
	public String number;
	public long time;
	public String content;
	public short status = SMSLogStatus.FAILED; // 0... succcesfull; 1...
												// faileure; 2...pending
}
