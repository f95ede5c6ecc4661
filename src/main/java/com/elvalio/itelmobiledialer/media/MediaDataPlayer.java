/*
 * Plays received call audio. A background thread pulls packets from a PriorityPacketQueue and
 * decodes each 10-byte frame through the native AudioInterface into 80 samples. It optionally
 * scales those samples and writes them to a voice-call AudioTrack. When a sequence number skips,
 * the first two consecutive gaps are filled by requeuing the packet and playing copies of the last
 * frame in its place. initPlayer creates or restarts the track and switches the audio mode, which
 * pausePlayer and relesePlayer restore; relesePlayer also ends the loop.
 */
package com.elvalio.itelmobiledialer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 * This class reads RTP packet from Queue 
 * and play through Audiotrack in a thread
 */

@SuppressLint("NewApi")
public class MediaDataPlayer extends Thread {
	private static final int PACKET_MAX_LEN = 800;
	private static final int MAX_SAMPLE = 32767;
	private static final int MIN_SAMPLE = -32768;
	private static final int DUPLICATE_CHECK_SIZE = 100;
	private static final int RECV_MAX_BUFFER_SIZE = 212;
	private static final int CNG_LEN = 40;

	/*
	 * counts how many audio samples were clipped while applying gain
	 */
	public static int clippingToOrgVoice = 0;

	private SIPProvider mProvider;

	private AudioTrack audioTrack;
	private AudioManager am;
	private int audioMode;

	private static MediaDataPlayer instance;
	/* Variable for keeping audio volume to play */
	private float audioVolume = AudioTrack.getMaxVolume();

	private PriorityPacketQueue iBuffer;
	byte[] rbtData;
	byte[] lastFrameData;
	private int lastFrameStart, lastFrameLen;
	private volatile boolean running = false;

	/**
	 * Static and reset to -1 by pausePlayer, so the first packet after a pause is not treated as a
	 * gap.
	 */
	public static volatile int lastSeq = -1;
	private int lastFramePerPacketCount;
	/**
	 * Counts consecutive out-of-order arrivals and is reset to 0 whenever a packet directly
	 * follows lastSeq.
	 */
	private int missingCount = 0;
	private int currentRBTPostion = 0;
	private int rbtFileLength = 0;
	private int jitterBufferSize;

	private long startTime, endTime;
	private int framePerPacket;

	private final int FRAMES_TO_PLAY = 1;
	private int currentFrame = 0;

	private short[] playBuffer = new short[FRAMES_TO_PLAY * 80];

	boolean echoGenerated;
	private AudioInterface audioInterface;


	/**
	 * The provider is used only on the first call, and the constructor starts the playback thread,
	 * so that first call also begins polling the queue.
	 */
	public static synchronized MediaDataPlayer getMediaPlayer(SIPProvider parent) {
		if (instance == null)
			instance = new MediaDataPlayer(parent);
		return instance;
	}

	private MediaDataPlayer(SIPProvider ctx) {
		super("Media data Player");
		mProvider = ctx;

		am = ((AudioManager) mProvider.getGUIContext().getSystemService(
				Context.AUDIO_SERVICE));

		framePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;

		audioInterface = AudioInterface.getInstance();
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack
						.getMinBufferSize(8000,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT)
						* 2,
				AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(audioVolume, audioVolume);
		jitterBufferSize = SIPProvider.getStunInfo().jitterBufferLength;
		// The configured length read above is replaced, so the queue is always built with a depth
		// of 3.
		jitterBufferSize = 3;
		iBuffer = new PriorityPacketQueue(DUPLICATE_CHECK_SIZE, PACKET_MAX_LEN, jitterBufferSize);

		echoGenerated = echoGeneratedByGainforDevice();

		start();
	}

	@Override
	public void run() {
		Packet packet;
		running = true;

		// -19 equals Process.THREAD_PRIORITY_URGENT_AUDIO, the priority the platform uses for
		// audio threads.
		android.os.Process.setThreadPriority(-19);
		int offset, st, ed, tempLen;
		while (running) {

			startTime = System.currentTimeMillis();
			packet = null;
			try {
				packet = getData();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (packet == null) {
				Log.w("PlayerThread", "No data to play. continuing..");
				continue;
			}

			int seq = packet.getSequenceNo();
			offset = packet.getBufferOffset();
			st = packet.getPayloadStartPosition();
			ed = packet.getPayloadEndPosition();


			// Example: lastSeq is 41 and packet 43 arrives. Packet 43 goes back into the queue,
			// and a packet numbered 42 is built from copies of the last frame, so lastSeq becomes
			// 42. Once missingCount reaches 2 without an in-order packet, later gaps are played as
			// they arrive.
			if (lastSeq != -1 && seq != (lastSeq + 1)) {
				// The previous packet's frame count is what gets charged as missed.
				MediaDataRecv.increaseDataMissedSoFar(lastFramePerPacketCount);
				if (this.missingCount < 2) {
					// requeue the out-of-order packet and replace the missing one with copies of the last frame data
					try {
						addData(packet);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					isUniqueSequence(lastSeq + 1);

					// Example: st 12 and ed 32 give 2 frames, copied to offset+12 and offset+22;
					// sizing the packet to offset+ed makes both indexes fit.
					int frameCount = (ed - st) / 10;
					// Each frame is the last frame written, put where the loop below reads the
					// frames: from offset + st, 10 bytes apart.
					tempLen = offset + ed;
					packet = new Packet(tempLen);
					packet.setSequenceNo(lastSeq + 1);
					for (int i = 0, index = offset + st; i < frameCount; i++) {
						System.arraycopy(this.lastFrameData, this.lastFrameStart, packet.getData(), index, this.lastFrameLen);
						index += 10;
					}
				}
				missingCount++;
			} else {
				missingCount = 0;
			}
			lastFramePerPacketCount = 0;
			mProvider.receivedDataCount += (ed - st);
			// Example: a 22-byte payload plays 10-byte frames at st 0 and 10, then the next loop
			// plays the trailing 2 bytes at st 20, leaving lastFramePerPacketCount at 3.
			while ((st + 9) < ed) {
				writeAudioData(packet.getData(), offset + st, 10);
				st += 10;
				lastFramePerPacketCount++;
			}

			while ((st + 1) < ed) {
				writeAudioData(packet.getData(), offset + st, 2);
				st += 2;
				lastFramePerPacketCount++;
			}
			// Taken from the packet just played, so after concealment it is the built number, not
			// the requeued one.
			lastSeq = packet.getSequenceNo();
			endTime = System.currentTimeMillis();
		}
	}

	/**
	 * Synchronized with relesePlayer, so the track cannot be released and nulled in the middle of
	 * a write.
	 */
	private synchronized void writeAudioData(byte[] data, int st, int len) {
		// Stored before the ringer and null checks, so concealment has a frame to copy even while
		// nothing is played.
		lastFrameData = data;
		lastFrameStart = st;
		lastFrameLen = len;
		if (Ringer.RUNNING)
			return;
		if (audioTrack == null)
			return;
		MediaDataRecv.increaseDataReceivedSoFar();
		// currentFrame is always 0 here because it is reset at the end of every call.
		audioInterface.decode(data, st, len, playBuffer, currentFrame);
		currentFrame++;

		// Devices on the echo list are always halved, whatever gain is configured; other devices
		// are amplified only when the configured gain exceeds 1.
		if (echoGenerated) {
			applyGain(playBuffer, 0, FRAMES_TO_PLAY * 80, 0.5);
		} else if (SIPProvider.getStunInfo().orgVoiceGain > 1) {
			applyGain(playBuffer, 0, FRAMES_TO_PLAY * 80, SIPProvider.getStunInfo().orgVoiceGain);
		}

		// Frames that arrive while the track is not playing are decoded but dropped.
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.write(playBuffer, 0, 80 * FRAMES_TO_PLAY);
		}
		// Hold pauses the track after this frame; otherwise a paused or stopped track is restarted
		// so the next frame gets written.
		if (mProvider.sendHoldFlag)
			audioTrack.pause();
		else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			audioTrack.play();

		currentFrame = 0;
	}


	
	/**
	 * available() is taken as the whole asset length and read in one call; an IOException gives
	 * null, which makes playRBT do nothing.
	 */
	private byte[] readRBT() {

		InputStream is = null;
		try {
			is = mProvider.getGUIContext().getAssets()
					.open("rbt.g729");
			rbtFileLength = is.available();
			byte[] data = new byte[rbtFileLength];
			is.read(data);
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public void playRBT() {
		if (rbtData == null) {
			return;
		}

		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioInterface.decode(rbtData, currentRBTPostion, 10, playBuffer,
					currentFrame);
			audioTrack.write(playBuffer, 0, 80);
			// Example: a 30-byte clip plays frames at 0, 10 and 20, then wraps to 0 because 20 is
			// not below 30-10.
			currentRBTPostion = (currentRBTPostion < rbtFileLength - 10) ? currentRBTPostion + 10 : 0;
			currentFrame = 0;
		}
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
	}

	public void initPlayer() {

		currentFrame = 0;
		// relesePlayer nulls the track, so this rebuilds it with the same format the constructor
		// uses.
		if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioTrack
							.getMinBufferSize(8000,
									AudioFormat.CHANNEL_OUT_MONO,
									AudioFormat.ENCODING_PCM_16BIT)
							* 2,
					AudioTrack.MODE_STREAM);
		}

		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.play();
			this.rbtData = readRBT();
			// The mode is saved before switching, so pausePlayer and relesePlayer can restore it;
			// while the ringer runs, the mode is left unchanged.
			audioMode = am.getMode();
			Log.i("MobileDialer", "jordan testing here first " + audioMode);
			if (!Ringer.RUNNING && Build.VERSION.SDK_INT > 11)
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}

	}

	public void pausePlayer() {
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.pause();
			lastSeq = -1;
			am.setMode(audioMode);
		}
		resetBuffer();
	}

	public void resetPlayer() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.play();
		}

		resetBuffer();
	}

	public synchronized void relesePlayer() {
		// The run loop ends after its current pass, and with the track nulled writeAudioData
		// returns early in the meantime.
		running = false;
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			am.setMode(audioMode);
			Log.i("MobileDialer", "jordan testing here " + audioMode);
		}
	}

	public void startBluetooth() {
		am.startBluetoothSco();
		am.setBluetoothScoOn(true);
	}

	public void stopBluetooth() {
		am.setBluetoothScoOn(false);
		am.stopBluetoothSco();
	}

	public void startSpeaker() {
		am.setSpeakerphoneOn(true);
	}

	public void stopSpeaker() {
		am.setSpeakerphoneOn(false);
	}

	public static void applyGain(short[] buffer, int offset, int len, double gain) {
		// Samples whose scaled value would leave the 16-bit range are clamped rather than wrapped.
		// Example with gain 2: the threshold is 16383.5, so 20000 becomes 32767 and bumps
		// clippingToOrgVoice, while 1000 becomes 2000. Gains at or below 1 never clip.
		double dPositiveThreshold = (double) MAX_SAMPLE / gain;
		double dNegativeThreshold = (double) MIN_SAMPLE / gain;

		for (int i = 0; i < len; i++) {
			if (buffer[i + offset] > dPositiveThreshold) {
				clippingToOrgVoice++;
				buffer[i + offset] = MAX_SAMPLE;
			} else if (buffer[i + offset] < dNegativeThreshold) {
				clippingToOrgVoice++;
				buffer[i + offset] = MIN_SAMPLE;
			} else {
				buffer[i + offset] = (short) (buffer[i + offset] * gain);
			}
		}

	}

	public boolean isUniqueSequence(int seq) {
		return iBuffer.isUniqueSequence(seq);
	}

	public Packet getData() throws Exception {
		return iBuffer.dequeue();
	}

	public void addData(Packet data) throws Exception {
		iBuffer.addToTail(data);
	}

	public void resetBuffer() {
		iBuffer.reset();
	}

	public void enqueueBuffer(Packet packet) throws Exception {
		iBuffer.enqueue(packet);
	}

	public void deleteLastBufferData() {
	}

	public void generateCNG(short[] data, int len) {
		Arrays.fill(data, (short) 0);
		// About len/2 random positions get +8 or -8 over a zeroed buffer; positions can repeat, so
		// fewer may end up non-zero. len must not exceed data.length.
		int limit = len >> 1;
		int index;
		for (int i = 0; i < limit; i++) {
			index = (int) (Math.random() * len) % len;
			if (Math.random() < 0.5) {
				data[index] = 8;
			} else {
				data[index] = -8;
			}
		}
	}

	/**
	 * @return true if the device is known to produce echo when gain is applied to the output.
	 */
	public static boolean echoGeneratedByGainforDevice() {
		// A match on the manufacturer, ignoring case, or on any model in this list makes
		// writeAudioData halve every frame.
		String modelList[] = { "PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409" };
		Log.d("Device Model", "Device Model: " + android.os.Build.MODEL);

		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Condor"))
			return true;

		for (String model : modelList) {
			if (model.equalsIgnoreCase(android.os.Build.MODEL))
				return true;
		}

		return false;
	}

	public void reoderBuffer() {
	}
}
