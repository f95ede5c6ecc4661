/*
 * Fletcher-32 checksum usable through the standard Checksum interface. Bytes go to two running
 * sums that start at 0xffff, are folded back to 16 bits every 360 bytes, and are packed as sum2
 * high and sum1 low by getValue.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.zip.Checksum;

public class Fletcher32 implements Checksum {
    private int sum1 = 0xffff;
    private int sum2 = 0xffff;

    private static byte[] intToFourByteArray(final int data) {
        return new byte[]{(byte) ((data >>> 24) & 0xff), (byte) ((data >>> 16) & 0xff), (byte) ((data >>> 8) & 0xff), (byte) ((data) & 0xff)};
    }

    @Override
    public void update(int b) {
        // Only the low eight bits of the int are fed, as a single byte.
        update(new byte[]{(byte) b});
    }

    @Override
    public void update(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        }

        // Rejects ranges that fall outside the array; writing the end check as off > b.length -
        // len avoids overflow in off + len.
        if (off < 0 || len < 0 || off > b.length - len) {
            throw new ArrayIndexOutOfBoundsException();
        }

        updateBytes(b, off, len);
    }

    @Override
    public void update(byte[] b) {
        update(b, 0, b.length);
    }

    @Override
    public void reset() {
        sum1 = 0xffff;
        sum2 = 0xffff;
    }

    /**
     * Folds the sums in place before packing. With no input this returns 0xffffffff; a single byte
     * of value 1 gives sum1 = 1 and sum2 = 1, so 0x00010001.
     */
    @Override
    public long getValue() {
        /* Final adjustment: */
        sum1 = (sum1 & 0xffff) + (sum1 >> 16);
        sum2 = (sum2 & 0xffff) + (sum2 >> 16);
        return (sum2 << 16 | sum1) & 0xffffffffL;
    }

    private void updateBytes(final byte[] b, final int srcpos, int len) {
        int tmplen;
        int pos = srcpos;

        while (len > 0) {
            // Chunks of at most 360 bytes bound how far the sums grow between folds.
            tmplen = len > 360 ? 360 : len;
            len -= tmplen;

            do {
                sum1 += b[pos++];
                sum2 += sum1;
            } while (--tmplen > 0);

            // Folding adds the carry above bit 15 back into the low 16 bits, e.g. 0x10000 becomes
            // 1.
            sum1 = (sum1 & 0xffff) + (sum1 >> 16);
            sum2 = (sum2 & 0xffff) + (sum2 >> 16);
        }
    }
}
