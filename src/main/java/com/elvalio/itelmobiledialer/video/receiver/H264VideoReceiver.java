/*
 * Appends each packet's NAL data to the current picture in RtpReceiver, writing a four-byte start
 * code before every unit so the player gets Annex-B. Packet types other than 1-23, STAP-A and FU-A
 * are ignored.
 */
package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * H.264 RTP payload (RFC 6184): single NAL unit packets, STAP-A and FU-A, put back together as an
 * Annex-B access unit.
 */
public class H264VideoReceiver extends RtpReceiver {
	private static final byte[] START_CODE = {0, 0, 0, 1};
	private static final int STAP_A = 24;
	private static final int FU_A = 28;

	public H264VideoReceiver(VideoPlayer player) {
		super(player);
	}

	@Override
	protected void depacketize(byte[] payload, int offset, int length) {
		int type = payload[offset] & 0x1F;
		if (type >= 1 && type <= 23) {
			append(START_CODE, 0, 4);
			append(payload, offset, length);
		} else if (type == STAP_A) {
			int position = offset + 1;
			int end = offset + length;
			while (position + 2 <= end) {
				int size = ((payload[position] & 0xFF) << 8) | (payload[position + 1] & 0xFF);
				position += 2;
				// An aggregated unit whose size runs past the packet ends the loop, and the rest
				// of the packet is dropped.
				if (position + size > end) {
					break;
				}
				append(START_CODE, 0, 4);
				append(payload, position, size);
				position += size;
			}
		} else if (type == FU_A && length > 2) {
			byte fuHeader = payload[offset + 1];
			if ((fuHeader & 0x80) != 0) {
				append(START_CODE, 0, 4);
				// F and NRI come from the indicator, and the type comes from the FU header. For
				// example, 0x7C and 0x85 give 0x60 | 5 = 0x65.
				byte[] nalHeader = {(byte) ((payload[offset] & 0xE0) | (fuHeader & 0x1F))};
				append(nalHeader, 0, 1);
			}
			append(payload, offset + 2, length - 2);
		}
	}
}
