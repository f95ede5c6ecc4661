package com.elvalio.itelmobiledialer.video.stream.packetizer;

import com.elvalio.itelmobiledialer.video.encoding.Frame;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * H.264 over RTP (RFC 6184, packetization mode 1): a NAL unit that fits goes as a single NAL unit
 * packet, a larger one as FU-A fragments. Frames hold one NAL unit without start code.
 */
public class H264Packetizer extends RtpPacketizer {
	/**
	 * Dynamic payload type the SDP gives to h264/90000.
	 */
	public static final int PAYLOAD_TYPE = 97;
	private static final int FU_A = 28;
	private final byte[] fuHeader = new byte[2];

	public H264Packetizer(ArrayBlockingQueue<Frame> frameQueue) {
		super(frameQueue, PAYLOAD_TYPE);
	}

	@Override
	protected void packetize(Frame frame, int rtpTimestamp) throws IOException {
		byte[] nal = frame.frameData;
		if (nal == null || nal.length == 0) {
			return;
		}
		if (nal.length <= MAX_PAYLOAD) {
			send(fuHeader, 0, nal, 0, nal.length, frame.mark, rtpTimestamp);
			return;
		}
		// FU indicator keeps F and NRI of the NAL header; the FU header carries its type with the
		// start and end bits. The NAL header byte itself is not sent.
		fuHeader[0] = (byte) ((nal[0] & 0xE0) | FU_A);
		int offset = 1;
		while (offset < nal.length) {
			int length = Math.min(MAX_PAYLOAD - 2, nal.length - offset);
			boolean first = offset == 1;
			boolean last = offset + length == nal.length;
			fuHeader[1] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (nal[0] & 0x1F));
			send(fuHeader, 2, nal, offset, length, last && frame.mark, rtpTimestamp);
			offset += length;
		}
	}
}
