/*
 * Holder for one mobile money transaction; the constructor sets all five public fields, which stay
 * writable afterward.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class MobileMoneyEntry {
	public int mobilemoneyid;
	public String number;
	public String amount;
	public int status;
	public long time;
	
	public MobileMoneyEntry(int mobilemoneyid, String number, String amount, int status,
			long time) {
		this.mobilemoneyid = mobilemoneyid;
		this.number = number;
		this.amount = amount;
		this.status = status;
		this.time = time;
		
	}

}
