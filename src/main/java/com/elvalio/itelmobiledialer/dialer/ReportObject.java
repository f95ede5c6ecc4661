/*
 * Holds one report entry as five strings, parses a server report into entries, and orders entries
 * newest first. processSecondUrl splits the response on <br> and takes the status from the first
 * chunk. Only for status 122 does it turn each chunk from index 2 onward into an entry, appending
 * it to the caller's list when its description fits the list type. As a Comparator, an instance
 * compares entries by their date parsed as dd-MM-yyyy HH:mm:ss, later dates first.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class ReportObject implements Comparator<ReportObject> {
	String date, description, amount, rechargeDescription, rechargeBy;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getRechargeDescription() {
		return rechargeDescription;
	}

	public void setRechargeDescription(String rechargeDescription) {
		this.rechargeDescription = rechargeDescription;
	}

	public String getRechargeBy() {
		return rechargeBy;
	}

	public void setRechargeBy(String rechargeBy) {
		this.rechargeBy = rechargeBy;
	}

	public static String processFirstUrl() {

		return "";
	}

	public static boolean processSecondUrl(int listType, String data, ArrayList<ReportObject> values) {

		boolean parseSuccess = true;

		String[] chunks = data.split("<br>");

		// The first chunk must contain '='; the text between the first '=' and any second one is
		// the status.
		String status[] = chunks[0].split("=");
		String responseStatus = status[1];

		Log.i("RechargeReport", "--------> storing values for listType = "+listType);



		if (responseStatus.equals("122")) {

			// report entries start at index 2
			for (int x = 2; x < chunks.length; x++) {
				ReportObject obj = new ReportObject();
				// Each entry needs at least five comma-separated fields, in the order date,
				// description, amount, recharge description, recharge by; a comma inside a field
				// shifts the rest.
				String[] params = chunks[x].split(",");
				obj.setDate(params[0]);
				obj.setDescription(params[1]);
				obj.setAmount(params[2]);
				obj.setRechargeDescription(params[3]);
				obj.setRechargeBy(params[4]);

				// if condition depending on listType
				if (listType == 0) {
					values.add(obj);
				}
				else if (params[1].toLowerCase().contains("Account Recharge".toLowerCase()) && listType == 2) {
					values.add(obj);
				}
				else if ((params[1].toLowerCase().contains("Balance Transferred".toLowerCase()) || (params[1].toLowerCase().contains("Balance Received".toLowerCase()))) && listType == 1) {
					values.add(obj);
				}
				else if (params[1].toLowerCase().contains("PAY".toLowerCase()) && listType == 3) {
					values.add(obj);
				}

			}

			Log.e("list size", "" + values.size());
			return parseSuccess;
		} else {
			// Any status other than 122 returns false without touching values; on success entries
			// are appended and the list is never cleared.
			parseSuccess = false;
			return parseSuccess;
		}
	}

	@Override
	public int compare(ReportObject lhs, ReportObject rhs) {
		Date lhsDate = convertStringToDate(lhs.getDate());
		Date rhsDate = convertStringToDate(rhs.getDate());

		if (lhsDate == null || rhsDate == null) {
			return 0;
		}

		return rhsDate.compareTo(lhsDate);
	}

	/**
	 * Returns null, after printing the stack trace, for text that does not start with the
	 * dd-MM-yyyy HH:mm:ss layout.
	 */
	public Date convertStringToDate(String dateString) {
		DateFormat formatter;
		Date date = null;
		formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

}
