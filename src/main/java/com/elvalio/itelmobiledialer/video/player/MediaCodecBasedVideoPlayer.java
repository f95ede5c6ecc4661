/*
 * Maps the codec id to a MIME type and the resolution code to a size, using 320x240 for unknown
 * codes. playFrame creates the decoder on first use, feeds it one frame per call and renders
 * whatever output is ready. stop makes later frames return early, and release frees the codec. All
 * three methods are synchronized, so stopping waits for a frame in progress to finish.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.elvalio.itelmobiledialer.video.decoding.CodecParameters;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes with MediaCodec (video/avc for codec 264, video/3gpp otherwise) straight onto the
 * rendering surface. The decoder starts with the first frame, once the surface is there.
 */
public class MediaCodecBasedVideoPlayer extends VideoPlayer {
	private static final String TAG = "MediaCodecVideoPlayer";
	private final String mime;
	private int width;
	private int height;
	private RenderingSurface renderingSurface;
	private MediaCodec decoder;
	private boolean stopped = false;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	public MediaCodecBasedVideoPlayer(int codecId, int resolutionCode, Context context) {
		this.mime = codecId == CodecParameters.CODEC_ID_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC
				: MediaFormat.MIMETYPE_VIDEO_H263;
		switch (resolutionCode) {
			case CodecParameters.RES_128x96_Sub_QCIF:
				setResolution(128, 96);
				break;
			case CodecParameters.RES_176x144_QCIF:
				setResolution(176, 144);
				break;
			case CodecParameters.RES_352x288_CIF:
				setResolution(352, 288);
				break;
			case CodecParameters.RES_704x576_4CIF:
				setResolution(704, 576);
				break;
			case CodecParameters.RES_1408x1152_16CIF:
				setResolution(1408, 1152);
				break;
			default:
				setResolution(320, 240);
		}
	}

	@Override
	public void setResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void setRenderingSurface(RenderingSurface surface) {
		this.renderingSurface = surface;
	}

	@Override
	public synchronized void playFrame(byte[] data, int length, long timestampUs) {
		// Frames that arrive before a surface is set, or while its Surface is null, are dropped,
		// and the decoder is not created yet.
		if (stopped || renderingSurface == null) {
			return;
		}
		Surface surface = renderingSurface.getSurface();
		if (surface == null) {
			return;
		}
		try {
			if (decoder == null) {
				decoder = MediaCodec.createDecoderByType(mime);
				// Uses the size in effect at first decode. setResolution calls made after that do
				// not reach the codec.
				decoder.configure(MediaFormat.createVideoFormat(mime, width, height), surface, null, 0);
				decoder.start();
				isPlaying = true;
			}
			// Waits up to 10 ms for an input buffer. If none frees up, the frame is dropped.
			int index = decoder.dequeueInputBuffer(10000);
			if (index >= 0) {
				ByteBuffer input = decoder.getInputBuffer(index);
				input.clear();
				input.put(data, 0, length);
				decoder.queueInputBuffer(index, 0, length, timestampUs, 0);
			}
			int out;
			// Drains every output buffer ready now. Format-changed and buffers-changed codes keep
			// the loop going, and try-again ends it.
			while ((out = decoder.dequeueOutputBuffer(info, 0)) >= 0
					|| out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				if (out >= 0) {
					// Output is rendered only while the surface is active. Otherwise it is
					// released without being shown.
					decoder.releaseOutputBuffer(out, renderingSurface.isActive());
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "no decoder for " + mime, e);
			// Creation failed, so stopped is set to prevent retrying on every later frame.
			stopped = true;
		} catch (IllegalStateException e) {
			// stopped stays false here, so the next frame tries the same decoder again.
			Log.e(TAG, "decoding failed", e);
		}
	}

	@Override
	public synchronized void stop() {
		stopped = true;
		isPlaying = false;
		if (decoder != null) {
			try {
				decoder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void release() {
		if (decoder != null) {
			decoder.release();
			// If stop was not called first, the next playFrame creates a new decoder.
			decoder = null;
		}
	}
}
