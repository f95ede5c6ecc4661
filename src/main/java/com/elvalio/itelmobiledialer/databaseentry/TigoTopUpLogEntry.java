package com.elvalio.itelmobiledialer.databaseentry;

/**
 * All fields are Strings, matching topuplog after version 5, where topupid and status are text.
 */
public class TigoTopUpLogEntry {
	/** The id is the top up history row id*/
	public String topupid;
	public String number;
	public String amount;
	public String status;
	public long time;
	public String productDetails;
	public String productId;
	public String productValidity;

}
