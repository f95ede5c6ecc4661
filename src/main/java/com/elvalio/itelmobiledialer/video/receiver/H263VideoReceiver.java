package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * H.263 RTP payload (RFC 2190): mode A, B or C header (4, 8 or 12 bytes), then the bit stream; a
 * byte split between two packets (SBIT/EBIT) is joined again.
 */
public class H263VideoReceiver extends RtpReceiver {

	public H263VideoReceiver(VideoPlayer player) {
		super(player);
	}

	@Override
	protected void depacketize(byte[] payload, int offset, int length) {
		int first = payload[offset] & 0xFF;
		int headerLength = (first & 0x80) == 0 ? 4 : ((first & 0x40) == 0 ? 8 : 12);
		if (length <= headerLength) {
			return;
		}
		int sbit = (first >> 3) & 0x07;
		int start = offset + headerLength;
		int dataLength = length - headerLength;
		if (sbit != 0 && getFrameLength() > 0) {
			// The first sbit bits belong to the previous packet, whose last byte holds the rest.
			mergeLastByte(payload[start], 0xFF >> sbit);
			start++;
			dataLength--;
		}
		append(payload, start, dataLength);
	}
}
