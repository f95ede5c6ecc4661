package com.elvalio.itelmobiledialer.video.utility;

import android.media.MediaCodecInfo;

/**
 * Turns camera frames (YV12: Y, then V, then U, no row padding) by 0, 90, 180 or 270 degrees
 * clockwise and writes them in the encoder's colour format: planar I420 (Y, U, V) or
 * semi-planar (Y, then U and V interleaved).
 */
public class ColorFormatAndRotationHandler {
	private static int codecColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	private static int codecWidth;
	private static int codecHeight;

	public static void setCodecColorFormat(int colorFormat) {
		codecColorFormat = colorFormat;
	}

	/**
	 * Size of the encoded picture, i.e. of the turned frame: callers pass the camera height as
	 * the width for a 90 or 270 degree turn.
	 */
	public static void setCodecWidthAndHeight(int width, int height) {
		codecWidth = width;
		codecHeight = height;
	}

	private static boolean isPlanar() {
		return codecColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
				|| codecColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
	}

	/**
	 * src is a width x height YV12 frame; dst receives the turned frame (height x width for 90 and
	 * 270) in the codec colour format.
	 */
	public static void rotateYV12toYUV420(byte[] src, byte[] dst, int width, int height, int degrees) {
		int ySize = width * height;
		int cWidth = width / 2;
		int cHeight = height / 2;
		int cSize = cWidth * cHeight;
		rotatePlane(src, 0, width, height, dst, 0, 1, degrees);
		// YV12 keeps V before U.
		int vIn = ySize;
		int uIn = ySize + cSize;
		if (isPlanar()) {
			rotatePlane(src, uIn, cWidth, cHeight, dst, ySize, 1, degrees);
			rotatePlane(src, vIn, cWidth, cHeight, dst, ySize + cSize, 1, degrees);
		} else {
			rotatePlane(src, uIn, cWidth, cHeight, dst, ySize, 2, degrees);
			rotatePlane(src, vIn, cWidth, cHeight, dst, ySize + 1, 2, degrees);
		}
	}

	/**
	 * Writes the w x h plane at src[in] turned clockwise into dst from out, every step-th byte.
	 */
	private static void rotatePlane(byte[] src, int in, int w, int h, byte[] dst, int out, int step,
			int degrees) {
		int outWidth = (degrees == 90 || degrees == 270) ? h : w;
		for (int y = 0; y < h; y++) {
			int row = in + y * w;
			for (int x = 0; x < w; x++) {
				int ox;
				int oy;
				switch (degrees) {
					case 90:
						ox = h - 1 - y;
						oy = x;
						break;
					case 180:
						ox = w - 1 - x;
						oy = h - 1 - y;
						break;
					case 270:
						ox = y;
						oy = w - 1 - x;
						break;
					default:
						ox = x;
						oy = y;
				}
				dst[out + (oy * outWidth + ox) * step] = src[row + x];
			}
		}
	}
}
