package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Header search as IMMessageProcessor, FileSDPDescriptor and InCallRetransmissionThread use them. */
public class ByteArrayTest {

    private static final String MESSAGE = "MESSAGE sip:8801700000001@127.0.0.1 SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK776\r\n"
            + "From: <sip:8801700000000@127.0.0.1>;tag=49583\r\n"
            + "To: <sip:8801700000001@127.0.0.1>\r\n"
            + "Call-ID: a84b4c76e66710\r\n"
            + "X-GroupCreator: 8801700000000\r\n"
            + "Content-Length: 5\r\n\r\nhello";

    private static String value(ByteArray msg, String key, int max) {
        ByteArray out = new ByteArray();
        msg.getStrValueUptoSlashR(key, out, max);
        return out.toString();
    }

    @Test
    public void headerValuesAreFoundUpToTheLineEnd() {
        ByteArray msg = new ByteArray(MESSAGE);
        assertEquals("a84b4c76e66710", value(msg, "Call-ID: ", 150));
        assertEquals("z9hG4bK776", value(msg, "branch=", 99));
        assertEquals("hello", value(msg, "\r\n\r\n", 1000));
        assertEquals("a84b", value(msg, "Call-ID: ", 4));
        // tag of From read from the From header only; To has none
        ByteArray from = new ByteArray();
        msg.getStrValueUptoSlashR("From:", from, 500);
        assertEquals("49583", value(from, "tag=", 74));
        ByteArray to = new ByteArray();
        msg.getStrValueUptoSlashR("To:", to, 500);
        assertEquals("", value(to, "tag=", 74));
        // user part: bytes before '@'; with no '@' nothing is appended
        ByteArray header = new ByteArray();
        msg.getStrValueUptoSlashR("To: <sip:", header, 150);
        assertEquals("8801700000001", new ByteArray().append(header, header.iTelStrstr("@")).toString());
        assertEquals("", new ByteArray().append(new ByteArray("5000"), new ByteArray("5000").iTelStrstr("@")).toString());
        // an absent header leaves the buffer as it was
        ByteArray absent = new ByteArray("x");
        assertFalse(msg.getStrValueUptoSlashR("X-GroupID: ", absent, 150));
        assertEquals("x", absent.toString());
        assertEquals(-1, msg.iTelStrstr("X-iTelMultiPartIM: "));
        assertEquals(MESSAGE.indexOf("Call-ID"), msg.iTelStrstr("Call-ID"));
        // the group creator: the whole line, then its 16-byte name dropped
        ByteArray creator = new ByteArray();
        assertTrue(msg.getStrUptoSlashR("X-GroupCreator: ", creator, 150));
        creator.forward(16);
        assertEquals("8801700000000", creator.toString());
    }
}
