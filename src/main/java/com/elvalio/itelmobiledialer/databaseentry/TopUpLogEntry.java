package com.elvalio.itelmobiledialer.databaseentry;

/**
 * topupid and status are ints, matching the integer topuplog columns before version 5.
 */
public class TopUpLogEntry {
	/** The id is the top up history row id*/
	public int topupid;
	public String number;
	public String amount;
	public int status;
	public long time;

}
