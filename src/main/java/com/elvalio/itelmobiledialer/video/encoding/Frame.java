package com.elvalio.itelmobiledialer.video.encoding;

/**
 * An encoded frame from the media codec
 */
public class Frame {
    /**
     * True only for frames split out in encode(). pushNativeNALU leaves it false.
     */
    public boolean ffmpeg = false;
    public int id;
    public byte[] frameData;
    public boolean mark = false;
    public long timestamp;

    public Frame(int id) {
        this.id = id;
    }
}
