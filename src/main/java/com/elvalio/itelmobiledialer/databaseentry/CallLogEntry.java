/*
 * Serializable record of one call-log row, which viewType marks as a call or as a top-up,
 * recharge, credit transfer or local number assignment. The nested interfaces hold the short codes
 * for type and viewType and the text labels for recharge methods. A new entry starts as an
 * outgoing call with zero duration that has not started; cost, amounts and top-up details are kept
 * as strings.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import java.io.Serializable;

public class CallLogEntry implements Serializable{
	public interface CallLogType {
		public static final short OUTGOING = 0;
		public static final short INCOMING = 1;
		public static final short MISSED = 2;
		public static final short CALLTHROUGH = 3;
	}
	
	public interface ViewType {
		public static final short CALL = 0;
		public static final short TOP_UP = 1;
		public static final short RECHARGE = 2;
		public static final short TRANSFER_CREDIT = 3;
		public static final short LOCAL_NUMBER_ASSIGN = 4;
	}
	
	public interface RECHARGE_TYPE {
		public static final String PIN = "PIN";
		public static final String PAYPAL = "PayPal";
		public static final String CREDIT_CARD = "Credit Card";
		public static final String TRANSFER_CREDIT = "Transfer credit";
		public static final String ANDROID_PAY = "AndroidPay";
	}
	
	public short type = CallLogType.OUTGOING;
	public short viewType = ViewType.CALL;
	public String number;
	public long time;
	public long duration = 0;
	public boolean callStarted = false;
	
	public String callCost;
	public String callType;
	public String countryCode;
	public String callId;
	public String transactionId;
	public String topUpAmount;
	public String topUpDetails;
	public String topUpValidity;
	public String topUpProdName;
	public String topUpStatus;
	public long id;
	
	public String operatorName;
}
