package com.elvalio.itelmobiledialer.databaseentry;

/** A row of the subscriber table: a contact number that uses the app, with its presence. */
public class SubscriberEntry {
	public int _id;
	public String number;
	public int presencestate;
	public String presenceNote;
}
