package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.video.stream.packetizer.H264Packetizer;

import java.net.SocketException;

/**
 * H.264 through MediaCodec. The Annex-B output is cut into NAL units without start codes; SPS and
 * PPS are kept and sent again before every key frame.
 */
public class H264Encoder extends MediaCodecEncoder {
	private final H264ParameterSets parameterSets = new H264ParameterSets();

	public H264Encoder(int width, int height, Context context)
			throws SocketException, ColorFormatNotSupportedException {
		super(width, height, context, MediaFormat.MIMETYPE_VIDEO_AVC,
				"video_available_mediacodec_h264_encoder_name", "video_available_mediacodec_colorformat_for_h264");
		packetizer = new H264Packetizer(frameQueue);
	}

	@Override
	protected void onEncodedData(byte[] data, int flags, long timestamp) throws InterruptedException {
		boolean config = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
		if (!config && (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
				&& parameterSets.sps != null && parameterSets.pps != null) {
			queueFrame(parameterSets.sps, 0, parameterSets.sps.length, true, timestamp);
			queueFrame(parameterSets.pps, 0, parameterSets.pps.length, true, timestamp);
		}
		// Start codes are 00 00 01 or 00 00 00 01; each unit runs to the next start code.
		int start = -1;
		int i = 0;
		while (i <= data.length) {
			int codeLength = 0;
			if (i + 3 <= data.length && data[i] == 0 && data[i + 1] == 0) {
				if (data[i + 2] == 1) {
					codeLength = 3;
				} else if (i + 4 <= data.length && data[i + 2] == 0 && data[i + 3] == 1) {
					codeLength = 4;
				}
			}
			if (codeLength > 0 || i == data.length) {
				if (start >= 0 && i > start) {
					boolean last = i == data.length;
					int type = data[start] & 0x1F;
					if (type == 7) {
						parameterSets.sps = copy(data, start, i - start);
					} else if (type == 8) {
						parameterSets.pps = copy(data, start, i - start);
					}
					// Parameter sets are marked on their own, as the FFmpeg path does.
					queueFrame(data, start, i - start, last || config || type == 7 || type == 8, timestamp);
				}
				if (i == data.length) {
					break;
				}
				start = i + codeLength;
				i += codeLength;
			} else {
				i++;
			}
		}
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}
}
