/*
 * Appends the MD5 of in's first length bytes to out as hex, two characters per digest byte, high
 * half first.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 over a ByteArray, written as 32 lower-case hex digits (digest authentication, login hashes). */
public class MD5 {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static void hash(ByteArray out, ByteArray in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(in.arr, 0, in.length);
            for (byte b : md.digest()) {
                // The mask undoes sign extension: byte 0xA5 (-91) shifts to -6, masks to 10 and
                // gives 'a', then 5 gives '5'.
                out.appendByte(HEX[(b >> 4) & 0xf]);
                out.appendByte(HEX[b & 0xf]);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
