package com.elvalio.itelmobiledialer.recharge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * One row of the recharge report: amount, how it was paid and when. Used as a Comparator it
 * orders rows newest first.
 */
public class RechargeReportObject implements Comparator<RechargeReportObject> {
    public String mAmount;
    public String mType;
    /**
     * "MM-dd-yyyy HH:mm:ss", the form ReportAdapter splits into date and time.
     */
    public String mDateTime;

    @Override
    public int compare(RechargeReportObject lhs, RechargeReportObject rhs) {
        Date lhsDate = parse(lhs.mDateTime);
        Date rhsDate = parse(rhs.mDateTime);
        // rows whose time cannot be read keep their places
        if (lhsDate == null || rhsDate == null) {
            return 0;
        }
        return rhsDate.compareTo(lhsDate);
    }

    private static Date parse(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }
}
