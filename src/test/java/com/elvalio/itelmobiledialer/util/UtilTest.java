package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The number the dial pad, call log and contact screens send to the web service and the switch
 * (country code and number, digits only), and the durations the call logs show.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dialedNumbersBecomeInternationalDigits() {
        // international marks: "+", "00", and "011" for sign-up code 1
        assertEquals("447700900123", Util.getToDialNumber("+44 7700 900123", "1"));
        assertEquals("447700900123", Util.getToDialNumber("00447700900123", "880"));
        assertEquals("447700900123", Util.getToDialNumber("011 44 7700 900123", "1"));
        // national numbers of the sign-up country get its code, without the trunk prefix
        assertEquals("12015550123", Util.getToDialNumber("(201) 555-0123", "1"));
        assertEquals("447700900123", Util.getToDialNumber("07700 900123", "44"));
        assertEquals("8801700000001", Util.getToDialNumber("01700000001", "880"));
        // a number already in that form (redial from the call log) stays
        assertEquals("8801700000001", Util.getToDialNumber("8801700000001", "880"));
        assertEquals("12015550123", Util.getToDialNumber("12015550123", "1"));
        // switch extensions and service codes stay as dialed
        assertEquals("5000", Util.getToDialNumber("5000", "880"));
        assertEquals("*123#", Util.getToDialNumber("*123#", "1"));
        // SMS and chat: the country is the one of the user's own number
        assertEquals("8801700000001", Util.translateNumber("01700000001", "8801700000000"));
        assertEquals("12015550123", Util.translateNumber("+1 201-555-0123", "8801700000000"));
    }

    @Test
    public void durationsInSecondsAndServerMinutes() {
        assertEquals("0:00", Util.getDuration(0));
        assertEquals("1:05", Util.getDuration(65));
        assertEquals("1:02:05", Util.getDuration(3725));
        assertEquals("1:05", Util.getCallThroughDuration(65));
        // *UTTLASTCALL TotalMinutes, as the web service sends it (minutes, two decimals)
        assertEquals(90, Util.getDuration("1.50"));
        assertEquals(65, Util.getDuration("1.08"));
        assertEquals(0, Util.getDuration(""));
        assertEquals(0, Util.getDuration((String) null));
        assertEquals(0, Util.getDuration("n/a"));
    }
}
