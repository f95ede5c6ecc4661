package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * H263-1998 RTP payload (RFC 4629): a two-byte header, an optional VRC byte and extra picture
 * header; with P set the two zero bytes of the start code are put back.
 */
public class H263PlusVideoReceiver extends RtpReceiver {
	private static final byte[] ZEROS = {0, 0};

	public H263PlusVideoReceiver(VideoPlayer player) {
		super(player);
	}

	@Override
	protected void depacketize(byte[] payload, int offset, int length) {
		if (length < 2) {
			return;
		}
		int b0 = payload[offset] & 0xFF;
		int b1 = payload[offset + 1] & 0xFF;
		boolean p = (b0 & 0x04) != 0;
		boolean v = (b0 & 0x02) != 0;
		int plen = ((b0 & 0x01) << 5) | (b1 >> 3);
		int skip = 2 + (v ? 1 : 0) + plen;
		if (skip > length) {
			return;
		}
		if (p) {
			append(ZEROS, 0, 2);
		}
		append(payload, offset + skip, length - skip);
	}
}
