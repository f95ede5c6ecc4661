/*
 * The constructor creates a 100-entry frame queue and a YV12-sized buffer, then configures and
 * starts the codec. encode runs on the caller's thread: it turns each frame into yuvBuffer and
 * feeds it to the codec without waiting. A separate thread drains the output, copies each buffer
 * and passes it to the subclass's onEncodedData, which calls queueFrame. stopEncoder clears
 * encoderRunning under the same lock encode holds, stops the drain thread, and only then stops and
 * releases the codec.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Hardware encoder through MediaCodec. The codec name and colour format come from the preferences
 * VideoConfiguration writes ("..._encoder_name", "..._colorformat_for_..."); where they are unset
 * the codec is taken by type and the colour format from its capabilities. Frames are turned by 90
 * degrees into portrait, so the codec works on height x width.
 */
public abstract class MediaCodecEncoder extends Encoder {
	private static final String TAG = "MediaCodecEncoder";
	private static final int FRAME_RATE = 20;
	/**
	 * Formats the frame converter writes, in the order VideoConfiguration prefers them.
	 */
	private static final int[] SUPPORTED_COLOR_FORMATS = {
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar };

	private final String mime;
	private final String codecNameKey;
	private final String colorFormatKey;
	private MediaCodec codec;
	private Thread outputThread;
	protected int frameID = 0;

	public MediaCodecEncoder(int width, int height, Context context, String mime, String codecNameKey,
			String colorFormatKey) throws SocketException, ColorFormatNotSupportedException {
		super(width, height, context);
		this.mime = mime;
		this.codecNameKey = codecNameKey;
		this.colorFormatKey = colorFormatKey;
		frameQueue = new ArrayBlockingQueue<Frame>(100);
		// YV12 uses 12 bits per pixel, so 320x240 needs 76800 * 12 / 8 = 115200 bytes. The turned
		// frame has the same size.
		yuvBuffer = new byte[(width * height) * ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8];
		configureEncoder();
		startEncoder();
	}

	@Override
	public void configureEncoder() throws ColorFormatNotSupportedException {
		SharedPreferences preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// "not_found" marks an unset preference. In that case the codec is chosen by MIME type.
		String codecName = preferences.getString(codecNameKey, "not_found");
		try {
			codec = "not_found".equals(codecName) ? MediaCodec.createEncoderByType(mime)
					: MediaCodec.createByCodecName(codecName);
		} catch (IOException e) {
			// A codec that cannot be created is reported as this exception, so callers handle a
			// single exception type.
			throw new ColorFormatNotSupportedException("No encoder for " + mime + ": " + e.getMessage());
		}

		int colorFormat = -1;
		String storedFormat = preferences.getString(colorFormatKey, "not_found");
		if (!"not_found".equals(storedFormat)) {
			colorFormat = Integer.parseInt(storedFormat);
		} else {
			int[] formats = codec.getCodecInfo().getCapabilitiesForType(mime).colorFormats;
			// The outer loop follows SUPPORTED_COLOR_FORMATS order and stops at the first match,
			// so the codec's own listing order does not matter. For example, if the codec lists
			// Planar before SemiPlanar, SemiPlanar is chosen.
			for (int i = 0; i < SUPPORTED_COLOR_FORMATS.length && colorFormat == -1; i++) {
				for (int format : formats) {
					if (format == SUPPORTED_COLOR_FORMATS[i]) {
						colorFormat = format;
					}
				}
			}
		}
		if (colorFormat == -1) {
			// The codec created above is freed before throwing.
			codec.release();
			throw new ColorFormatNotSupportedException("No usable colour format for " + mime);
		}
		ColorFormatAndRotationHandler.setCodecColorFormat(colorFormat);

		// The width and height are swapped because frames are turned to portrait. The bit rate
		// below is computed in long: 1408x1152 times 100000 would overflow int. For 176x144 it
		// gives 33000 bit/s.
		MediaFormat format = MediaFormat.createVideoFormat(mime, height, width);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		// 100 kbit/s at 320x240, the rate the FFmpeg encoder uses, scaled with the picture size.
		format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (100000L * (width * height) / (320 * 240)));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		// Asks for about one key frame per second, which is every 20 frames at FRAME_RATE.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		Log.i(TAG, mime + " encoder " + codec.getName() + ", colour format " + colorFormat);
	}

	@Override
	public void startEncoder() {
		codec.start();
		// Set after codec.start and before the thread starts, because drainOutput loops only while
		// this flag is true.
		encoderRunning = true;
		outputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				drainOutput();
			}
		}, "VideoEncoderOutput");
		outputThread.start();
	}

	@Override
	public synchronized void encode(byte[] data) {
		// encode and stopEncoder's flag change share this lock. Once stopping has begun, no frame
		// is in progress and later calls return here.
		if (!encoderRunning) {
			return;
		}
		int degrees = VideoCallFrameActivity.CURRENT_CAMERA == Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270;
		ColorFormatAndRotationHandler.rotateYV12toYUV420(data, yuvBuffer, width, height, degrees);
		try {
			// A frame that finds no free input buffer is dropped rather than stalling the camera.
			int index = codec.dequeueInputBuffer(0);
			if (index >= 0) {
				ByteBuffer input = codec.getInputBuffer(index);
				input.clear();
				input.put(yuvBuffer);
				codec.queueInputBuffer(index, 0, yuvBuffer.length, System.nanoTime() / 1000 - startMS, 0);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "encode", e);
		}
	}

	private void drainOutput() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (encoderRunning) {
			try {
				// The 10 ms timeout makes the loop re-check encoderRunning. Negative codes, such
				// as try-again or format-changed, are skipped.
				int index = codec.dequeueOutputBuffer(info, 10000);
				if (index >= 0) {
					if (info.size > 0) {
						ByteBuffer output = codec.getOutputBuffer(index);
						byte[] data = new byte[info.size];
						output.position(info.offset);
						output.get(data, 0, info.size);
						// Presentation time is converted from microseconds to milliseconds.
						onEncodedData(data, info.flags, info.presentationTimeUs / 1000);
					}
					codec.releaseOutputBuffer(index, false);
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "drain", e);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One output buffer of the codec; flags are MediaCodec.BUFFER_FLAG_*, timestamp in ms.
	 */
	protected abstract void onEncodedData(byte[] data, int flags, long timestamp) throws InterruptedException;

	protected void queueFrame(byte[] data, int offset, int length, boolean mark, long timestamp)
			throws InterruptedException {
		// The id counts queued units, not pictures: SPS, PPS and each NAL unit get their own id.
		Frame frame = new Frame(frameID++);
		frame.frameData = new byte[length];
		System.arraycopy(data, offset, frame.frameData, 0, length);
		frame.mark = mark;
		frame.timestamp = timestamp;
		// Blocks while 100 frames are waiting, until the packetizer takes one or the thread is
		// interrupted.
		frameQueue.put(frame);
	}

	@Override
	public void stopEncoder() {
		synchronized (this) {
			if (!encoderRunning) {
				return;
			}
			encoderRunning = false;
		}
		// wakes the output thread if it waits on a full frame queue
		outputThread.interrupt();
		try {
			// Waits at most 500 ms. The codec is stopped afterwards even if the thread is still
			// running.
			outputThread.join(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			// The exception is caught so that release below still runs.
			codec.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		codec.release();
	}
}
