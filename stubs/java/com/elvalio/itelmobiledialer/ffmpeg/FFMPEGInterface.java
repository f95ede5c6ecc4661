// Stand-in for the native FFmpeg H.264 encoder: no native library here, so it encodes nothing.
package com.elvalio.itelmobiledialer.ffmpeg;

public class FFMPEGInterface {
    private static FFMPEGInterface instance;

    public static synchronized FFMPEGInterface getInstance() {
        if (instance == null) {
            instance = new FFMPEGInterface();
        }
        return instance;
    }

    /** Returns -1: no encoder can be opened. */
    public int initencoder(int codec, int width, int height, int fps, int bitrate) {
        return -1;
    }

    /** Returns 0 bytes written to out, so the caller drops the frame. */
    public int encode(byte[] yuv, int length, byte[] out) {
        return 0;
    }

    public void closeencoder() {
    }
}
