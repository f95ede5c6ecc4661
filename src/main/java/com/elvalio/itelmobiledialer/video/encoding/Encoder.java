package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.stream.packetizer.RtpPacketizer;

import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Takes camera frames (YV12) through encode(), puts the encoded units on frameQueue, and the
 * packetizer sends them as RTP. width and height are the camera frame size.
 */
public abstract class Encoder {
	public boolean isFFMPEGEncoder = false;
	protected Context context;
	protected int width;
	protected int height;
	protected byte[] yuvBuffer;
	protected byte[] frameBuffer;
	protected ArrayBlockingQueue<Frame> frameQueue;
	protected RtpPacketizer packetizer;
	protected volatile boolean encoderRunning = false;
	/**
	 * Start of the call in microseconds (System.nanoTime() / 1000); presentation times count from it.
	 */
	protected long startMS;

	public Encoder(int width, int height, Context context) throws SocketException {
		this.width = width;
		this.height = height;
		this.context = context;
	}

	public abstract void startEncoder();

	public abstract void configureEncoder() throws ColorFormatNotSupportedException;

	public abstract void stopEncoder();

	public abstract void encode(byte[] data);

	public void setStartMS(long startMS) {
		this.startMS = startMS;
	}

	public void startSending() {
		if (packetizer != null) {
			packetizer.start();
		}
	}

	public void stopSending() {
		if (packetizer != null) {
			packetizer.stop();
		}
	}
}
