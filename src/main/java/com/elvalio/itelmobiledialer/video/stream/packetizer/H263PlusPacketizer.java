package com.elvalio.itelmobiledialer.video.stream.packetizer;

import com.elvalio.itelmobiledialer.video.encoding.Frame;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * H.263 pictures over RTP as H263-1998 (RFC 4629). The first packet of a picture sets P and drops
 * the two zero bytes that begin the picture start code; later packets carry plain follow-on data.
 */
public class H263PlusPacketizer extends RtpPacketizer {
	/**
	 * Dynamic payload type the SDP gives to h263-1998/90000.
	 */
	public static final int PAYLOAD_TYPE = 98;
	private final byte[] header = new byte[2];

	public H263PlusPacketizer(ArrayBlockingQueue<Frame> frameQueue) {
		super(frameQueue, PAYLOAD_TYPE);
	}

	@Override
	protected void packetize(Frame frame, int rtpTimestamp) throws IOException {
		byte[] data = frame.frameData;
		int offset = 0;
		boolean startCode = data.length > 2 && data[0] == 0 && data[1] == 0;
		if (startCode) {
			offset = 2;
		}
		boolean first = true;
		while (offset < data.length) {
			int length = Math.min(MAX_PAYLOAD - 2, data.length - offset);
			boolean last = offset + length == data.length;
			header[0] = (byte) (first && startCode ? 0x04 : 0);
			header[1] = 0;
			send(header, 2, data, offset, length, last && frame.mark, rtpTimestamp);
			offset += length;
			first = false;
		}
	}
}
