package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte buffer used to build and parse SIP and socket messages. The used bytes are
 * arr[0..length); offset marks where a caller's payload starts in arr (0 unless it sets it).
 * Serializable because StunInfo, which holds several of them, is saved to a file.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public byte[] arr;
    public int length;
    public int offset;

    public ByteArray() {
        this(1024);
    }

    public ByteArray(int capacity) {
        arr = new byte[Math.max(capacity, 1)];
    }

    public ByteArray(String str) {
        this(str.length() + 16);
        append(str);
    }

    public ByteArray(ByteArray src) {
        this(src.length + 16);
        copy(src);
    }

    private void ensure(int n) {
        if (length + n > arr.length)
            arr = Arrays.copyOf(arr, Math.max(arr.length * 2, length + n));
    }

    public void reset() {
        length = 0;
        offset = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Makes this a copy of src's used bytes. */
    public void copy(ByteArray src) {
        reset();
        append(src, src.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(arr, length);
    }

    public ByteArray append(String str) {
        byte[] b = str.getBytes(UTF8);
        ensure(b.length);
        System.arraycopy(b, 0, arr, length, b.length);
        length += b.length;
        return this;
    }

    /** Appends the decimal text of n (CSeq numbers, ports, lengths). */
    public ByteArray append(int n) {
        return append(Integer.toString(n));
    }

    /** Appends the first n used bytes of src; nothing when n is not positive. */
    public ByteArray append(ByteArray src, int n) {
        n = Math.min(n, src.length);
        if (n > 0) {
            ensure(n);
            System.arraycopy(src.arr, 0, arr, length, n);
            length += n;
        }
        return this;
    }

    public ByteArray appendByte(int b) {
        ensure(1);
        arr[length++] = (byte) b;
        return this;
    }

    /** Index of the first occurrence of str in the used bytes, or -1. */
    public int iTelStrstr(String str) {
        return indexOf(str.getBytes(UTF8), 0);
    }

    private int indexOf(byte[] key, int from) {
        outer:
        for (int i = from; i <= length - key.length; i++) {
            for (int j = 0; j < key.length; j++)
                if (arr[i + j] != key[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private void appendUptoSlashR(int start, ByteArray out, int max) {
        int end = start;
        while (end < length && end - start < max && arr[end] != '\r')
            end++;
        out.ensure(end - start);
        System.arraycopy(arr, start, out.arr, out.length, end - start);
        out.length += end - start;
    }

    /**
     * Appends to out the bytes that follow key, up to the next '\r' (or the end), at most max
     * bytes. Returns false, leaving out as it is, when key is absent.
     */
    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        byte[] k = key.getBytes(UTF8);
        int i = indexOf(k, 0);
        if (i < 0)
            return false;
        appendUptoSlashR(i + k.length, out, max);
        return true;
    }

    /** Like getStrValueUptoSlashR, but the copied text starts with key itself. */
    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        int i = iTelStrstr(key);
        if (i < 0)
            return false;
        appendUptoSlashR(i, out, max);
        return true;
    }

    /** Drops the first n used bytes. */
    public void forward(int n) {
        n = Math.min(Math.max(n, 0), length);
        System.arraycopy(arr, n, arr, 0, length - n);
        length -= n;
    }

    @Override
    public String toString() {
        return new String(arr, 0, length, UTF8);
    }
}
