package com.elvalio.itelmobiledialer.video.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Reads the peer's RTP video from SIPProvider.videoSocket on its own thread, lets the subclass
 * take the payload apart, and hands each complete picture (ended by the marker bit) to the player.
 * A picture with a lost packet is dropped.
 */
public abstract class RtpReceiver implements Runnable {
	private static final String TAG = "RtpReceiver";
	protected VideoPlayer player;
	private final byte[] frame = new byte[512 * 1024];
	private int frameLength = 0;
	private boolean frameBroken = false;
	private int lastSequence = -1;
	private volatile boolean receiving = false;
	private DatagramSocket socket;

	public RtpReceiver(VideoPlayer player) {
		this.player = player;
	}

	public void start() throws SocketException {
		socket = SIPProvider.videoSocket;
		if (socket == null) {
			throw new SocketException("video socket is not open");
		}
		socket.setSoTimeout(500);
		receiving = true;
		new Thread(this, getClass().getSimpleName()).start();
	}

	public void stopReceiving() {
		receiving = false;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (receiving) {
			try {
				packet.setLength(buffer.length);
				socket.receive(packet);
				handlePacket(buffer, packet.getLength());
			} catch (SocketTimeoutException e) {
				// checks the flag again
			} catch (IOException e) {
				Log.e(TAG, "receive failed", e);
				receiving = false;
			}
		}
	}

	private void handlePacket(byte[] buffer, int length) {
		if (length < 12 || (buffer[0] & 0xC0) != 0x80) {
			return;
		}
		int offset = 12 + (buffer[0] & 0x0F) * 4;
		if ((buffer[0] & 0x10) != 0 && offset + 4 <= length) {
			offset += 4 + (((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF)) * 4;
		}
		if ((buffer[0] & 0x20) != 0) {
			length -= buffer[length - 1] & 0xFF;
		}
		if (offset >= length) {
			return;
		}
		boolean marker = (buffer[1] & 0x80) != 0;
		int sequence = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
		long timestamp = ((buffer[4] & 0xFFL) << 24) | ((buffer[5] & 0xFF) << 16) | ((buffer[6] & 0xFF) << 8)
				| (buffer[7] & 0xFF);
		if (lastSequence >= 0 && sequence != ((lastSequence + 1) & 0xFFFF)) {
			frameBroken = true;
		}
		lastSequence = sequence;
		depacketize(buffer, offset, length - offset);
		if (marker) {
			if (!frameBroken && frameLength > 0) {
				// 90 kHz RTP clock to microseconds
				player.playFrame(frame, frameLength, timestamp * 100 / 9);
			}
			frameLength = 0;
			frameBroken = false;
		}
	}

	/**
	 * Takes one packet's payload apart and appends the coded data to the current picture.
	 */
	protected abstract void depacketize(byte[] payload, int offset, int length);

	protected void append(byte[] data, int offset, int length) {
		if (frameLength + length > frame.length) {
			frameBroken = true;
			return;
		}
		System.arraycopy(data, offset, frame, frameLength, length);
		frameLength += length;
	}

	protected int getFrameLength() {
		return frameLength;
	}

	/**
	 * The last byte of the current picture, for pictures whose packets split a byte (RFC 2190).
	 */
	protected void mergeLastByte(int bits, int mask) {
		if (frameLength > 0) {
			frame[frameLength - 1] = (byte) ((frame[frameLength - 1] & ~mask) | (bits & mask));
		}
	}
}
