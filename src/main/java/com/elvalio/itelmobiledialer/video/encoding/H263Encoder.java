/*
 * Supplies the shared MediaCodec path with the H.263 type and the preference keys for its codec
 * name and colour format.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.video.stream.packetizer.H263PlusPacketizer;

import java.net.SocketException;

/**
 * H.263 through MediaCodec, sent as H263-1998 (RFC 4629). Each output buffer is one picture.
 */
public class H263Encoder extends MediaCodecEncoder {

	public H263Encoder(int width, int height, Context context)
			throws SocketException, ColorFormatNotSupportedException {
		super(width, height, context, MediaFormat.MIMETYPE_VIDEO_H263,
				"video_available_mediacodec_h263_encoder_name", "video_available_mediacodec_colorformat_for_h263");
		// The super constructor has already created frameQueue and started the codec. Units
		// encoded before this line wait in the queue.
		packetizer = new H263PlusPacketizer(frameQueue);
	}

	@Override
	protected void onEncodedData(byte[] data, int flags, long timestamp) throws InterruptedException {
		// Flags are ignored. Each buffer is queued whole with the mark set, so every picture ends
		// an RTP frame.
		queueFrame(data, 0, data.length, true, timestamp);
	}
}
