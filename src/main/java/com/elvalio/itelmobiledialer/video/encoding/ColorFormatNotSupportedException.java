package com.elvalio.itelmobiledialer.video.encoding;

/**
 * Thrown when an encoder offers none of the YUV 4:2:0 colour formats the frame converter can
 * write.
 */
public class ColorFormatNotSupportedException extends Exception {

	public ColorFormatNotSupportedException(String message) {
		super(message);
	}
}
