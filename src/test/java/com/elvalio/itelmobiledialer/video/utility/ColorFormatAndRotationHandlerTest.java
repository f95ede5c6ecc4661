package com.elvalio.itelmobiledialer.video.utility;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodecInfo;

import org.junit.Test;

/**
 * A 4x2 YV12 camera frame (Y 0..7, V 20 21, U 30 31) turned as the encoders ask (90 for the front
 * camera, 270 for the back) into the codec's planar or semi-planar layout.
 */
public class ColorFormatAndRotationHandlerTest {
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 30, 31};

    private static byte[] turn(int colorFormat, int degrees) {
        ColorFormatAndRotationHandler.setCodecColorFormat(colorFormat);
        byte[] out = new byte[FRAME.length];
        ColorFormatAndRotationHandler.rotateYV12toYUV420(FRAME, out, 4, 2, degrees);
        return out;
    }

    @Test
    public void turnsClockwiseIntoTheCodecLayout() {
        int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        // 2x4 picture: Y, then U, then V
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 30, 31, 20, 21}, turn(planar, 90));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 31, 30, 21, 20}, turn(planar, 270));
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 31, 30, 21, 20}, turn(planar, 180));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 30, 31, 20, 21}, turn(planar, 0));
        // Y, then U and V interleaved
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 30, 20, 31, 21}, turn(semiPlanar, 90));
    }
}
