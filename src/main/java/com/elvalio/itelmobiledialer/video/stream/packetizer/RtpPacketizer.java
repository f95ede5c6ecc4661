package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes encoded frames from the encoder's queue on its own thread and sends them as RTP (RFC 3550)
 * over SIPProvider.videoSocket, which the SIP stack connects to the peer's video address.
 * Timestamps run at 90 kHz from the first frame.
 */
public abstract class RtpPacketizer implements Runnable {
	private static final String TAG = "RtpPacketizer";
	/**
	 * Largest RTP payload, so that packets stay below a 1500-byte MTU.
	 */
	protected static final int MAX_PAYLOAD = 1400;

	private final ArrayBlockingQueue<Frame> frameQueue;
	private final int payloadType;
	private final byte[] packet = new byte[12 + MAX_PAYLOAD];
	private final int ssrc;
	private int sequence;
	private long firstTimestamp = -1;
	private volatile boolean running = false;
	private Thread thread;

	protected RtpPacketizer(ArrayBlockingQueue<Frame> frameQueue, int payloadType) {
		this.frameQueue = frameQueue;
		this.payloadType = payloadType;
		Random random = new Random();
		ssrc = random.nextInt();
		sequence = random.nextInt(0x10000);
	}

	public synchronized void start() {
		if (!running) {
			running = true;
			thread = new Thread(this, getClass().getSimpleName());
			thread.start();
		}
	}

	public synchronized void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				Frame frame = frameQueue.poll(200, TimeUnit.MILLISECONDS);
				if (frame != null) {
					if (firstTimestamp < 0) {
						firstTimestamp = frame.timestamp;
					}
					packetize(frame, (int) ((frame.timestamp - firstTimestamp) * 90));
				}
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				Log.e(TAG, "send failed", e);
			}
		}
	}

	/**
	 * Sends one frame as one or more packets through send().
	 */
	protected abstract void packetize(Frame frame, int rtpTimestamp) throws IOException;

	/**
	 * Sends header bytes followed by length bytes of data from offset as one RTP packet.
	 */
	protected void send(byte[] header, int headerLength, byte[] data, int offset, int length, boolean mark,
			int rtpTimestamp) throws IOException {
		DatagramSocket socket = SIPProvider.videoSocket;
		if (socket == null || !socket.isConnected()) {
			return;
		}
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((mark ? 0x80 : 0) | payloadType);
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		sequence = (sequence + 1) & 0xFFFF;
		writeInt(rtpTimestamp, 4);
		writeInt(ssrc, 8);
		System.arraycopy(header, 0, packet, 12, headerLength);
		System.arraycopy(data, offset, packet, 12 + headerLength, length);
		socket.send(new DatagramPacket(packet, 12 + headerLength + length));
	}

	private void writeInt(int value, int at) {
		packet[at] = (byte) (value >> 24);
		packet[at + 1] = (byte) (value >> 16);
		packet[at + 2] = (byte) (value >> 8);
		packet[at + 3] = (byte) value;
	}
}
