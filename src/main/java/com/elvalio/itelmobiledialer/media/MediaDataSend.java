/*
 * Captures microphone audio on a dedicated thread, encodes it in 10-byte frames and sends the
 * frames as UDP packets to the provider's media address. When the ringback or hold flag is set,
 * looped asset audio replaces the live audio. The constructor starts the thread, but it stays
 * parked on a lock until resumeMedia wakes it; pause makes it release the recorder and park again,
 * and release ends it. Each packet gets either a fixed 12-byte header with sequence and timestamp
 * fields, or a configured header with a two-byte trailing sequence. The STUN settings then drive
 * optional reshaping, XOR masking, duplicate copies and dummy frames. Digits queued through
 * sendDtmf take priority over audio and go out as a burst of 16-byte packets, and the same loop
 * also drives the call-duration display.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * All packet assembly happens in run, on the worker thread. The public methods only flip volatile
 * flags, except resumeMedia, which rewrites the shared header bytes under the object's monitor.
 * The buffer data and the packets over it are shared between those callers and the worker, so
 * their contents change from packet to packet.
 */
public class MediaDataSend extends Thread {

    /**
     * Floor, in bytes, for the AudioRecord buffer; the computed size of eight times the platform
     * minimum is raised to this value when it is smaller.
     */
    private static final int AUDIO_RECORD_MIN_BUF = 1600;

    /**
     * Chosen once in the constructor; when true, every captured frame is scaled by 0.5 instead of
     * by the configured voice gain.
     */
    private boolean echoProblem;

    /**
     * Monitor the worker waits on while paused; resumeMedia notifies it repeatedly until the
     * worker clears paused.
     */
    private final Object lock = new Object();
    /**
     * Set true when run starts and false by release. The worker checks it in the outer loop, in
     * the frame loop and right after waking, so release stops capture within one frame or one
     * wait.
     */
    private volatile boolean running = false;
    /**
     * When true, the packet starts with the configured RTP_HEADER bytes and ends with a two-byte
     * sequence, low byte first. When false, the fixed 12-byte header is used and the sequence and
     * timestamp are written into bytes 2 to 7.
     */
    private volatile boolean byteSaver = false;
    /**
     * Starts true so the worker parks on its first pass without opening the recorder; only the
     * worker sets it back to false, inside the finally block after waiting.
     */
    private volatile boolean paused = true;

    /**
     * Packet over data that carries the audio; its length is reset before every send because the
     * reshaping and duplicate steps change it.
     */
    private volatile DatagramPacket packet;
    /**
     * Sent in place of audio while muteFlag is set, with the length the audio packet would have
     * had; no code in this class writes to its buffer, so it carries zero bytes.
     */
    private volatile DatagramPacket mutePacket;
    /**
     * Initially backed by muteBuffer; the dummy-frame step rebinds it to the provider's send
     * message buffer before sending a frame of random size.
     */
    private volatile DatagramPacket dummyPacket;
    /**
     * Outgoing packet buffer, allocated in run. Header bytes occupy positions 0 to index - 1 and
     * encoded frames follow them.
     */
    private byte[] data;
    byte[] muteBuffer;

    /**
     * Offset where the first encoded frame is written: rtpHeaderLength in byte-saver mode, 12
     * otherwise.
     */
    private int index;
    /**
     * Payload bytes placed in the current packet. It is reset to 0 for each packet and grows by 10
     * per full frame and by 2 for a short encoder result. In byte-saver mode it grows by 2 more
     * for the sequence trailer.
     */
    private int frameSize;
    /**
     * Number of 10 ms frames gathered into one packet, reloaded from the STUN settings in run and
     * in resumeMedia. It also sets the pacing target and the duration update window.
     */
    private int framePerPacket;
    /**
     * Number of extra copies sent after each audio packet; each copy has its own trailing run of
     * bytes.
     */
    private int duplicateOutGoingPacket;
    /**
     * Length of the configured header; in byte-saver mode it sets both where the payload starts
     * and where the sequence trailer is written.
     */
    private int rtpHeaderLength;

    /**
     * Pending digit code 0 to 11, or -1 when none is pending. sendDtmf sets it and the worker
     * clears it after the burst. It is also cleared each time the worker wakes, so a digit set
     * while paused is dropped.
     */
    private volatile int dtmf = -1;

    /**
     * Byte lengths of the ringback and hold assets, set as a side effect of readRBT and readHold
     * and used to wrap the playback index.
     */
    private int rbtFileLength = 0;
    private int holdFileLength = 0;
    /**
     * While true, each packet goes out as mutePacket and the reshaping, masking, duplicate and
     * dummy steps are skipped. Duplicate copies also switch to mutePacket if muting starts while
     * they are being sent.
     */
    private volatile boolean muteFlag = false;
    private SIPProvider sipProvider;

    /**
     * Size of data and muteBuffer. The header, up to framePerPacket frames, the trailer and the
     * padding added by the reshaping and duplicate steps all have to fit in it.
     */
    private final int SEND_MAX_BUFFER_SIZE = 212;
    /**
     * Created when the worker wakes from a pause; stopped and released when it pauses again or
     * when release runs.
     */
    private AudioRecord audioRecord;
    /**
     * Echo canceler attached to the recorder's audio session on API 16 and later, and released
     * together with the recorder.
     */
    private AcousticEchoCanceler aec;

    /**
     * Created by resumeMedia when enableSocialBypass is 1; in that mode sendMediaData routes every
     * packet through it.
     */
    private SocialMediaSocketManager mSocialMediaSocketManager = null;


    int maxLevel = Integer.MIN_VALUE;
    int minLevel = Integer.MAX_VALUE;
    /**
     * Nonzero while the call-duration display is active; set by startCallDurationDisplay and
     * cleared by stopCallDurationDisplay.
     */
    private long startTime = 0;

    /**
     * Time sampled by run at a window boundary and read by updateDuration.
     */
    private long currentTime;

    /**
     * Working value in updateDuration, reduced by each unit as that unit is printed.
     */
    private long duration;

    /**
     * Set only by startCallDurationDisplay, so updateDuration measures from the start of the
     * display. Once 500 ms have passed, the guard in run no longer holds any update back.
     */
    private long lastTime;


    public static int clippingToTerVoice = 0;

    /**
     * Start and end times of one packet's capture, used to pace the loop to framePerPacket * 10 -
     * 5 ms.
     */
    private long sTime;

    private long eTime;

    /**
     * Reused by updateDuration so that no new builder is made for each update.
     */
    private StringBuilder builder = new StringBuilder();

    /**
     * Reads the byte-saver flag and the echo workaround choice, then starts the worker at once.
     * The worker allocates its buffers and then parks until resumeMedia is called.
     */
    public MediaDataSend(SIPProvider sipProvider) {
        super("MediaDataSend");
        this.sipProvider = sipProvider;

        byteSaver = SIPProvider.getStunInfo().byteSaver > 0;

        this.echoProblem = MediaDataPlayer.echoGeneratedByGainforDevice();
        start();
    }

    /**
     * Only raises the flag. The worker sees it at the top of its next pass, or leaves the frame
     * loop early, then stops the recorder and parks. Because it is synchronized, it waits while a
     * resumeMedia call is still spinning.
     */
    public synchronized void pause() {
        paused = true;
        Log.i("MobileDialer", "jonas time paused " + this.sipProvider.mediaAddress);
    }

    /**
     * Reloads the per-call STUN settings and rewrites the header bytes of data, so it relies on
     * run having allocated data first; then it wakes the worker. It holds the object's monitor
     * throughout, which keeps pause and the DTMF setter waiting until the worker is running again.
     */
    public void resumeMedia() {
        synchronized (this) {
            this.framePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
            duplicateOutGoingPacket = SIPProvider.getStunInfo().duplicateOutgoingPacket;
            rtpHeaderLength = SIPProvider.getStunInfo().getRtpHeaderLength();
            byteSaver = SIPProvider.getStunInfo().byteSaver > 0;

            // Same header setup as in run, repeated because the settings may differ from those
            // read at thread start. Changing one copy without the other would make the first
            // session and later sessions send different headers.
            if (byteSaver) {
                index = rtpHeaderLength;
                if (rtpHeaderLength > 0) {
                    System.arraycopy(SIPProvider.getStunInfo().RTP_HEADER.arr, SIPProvider.getStunInfo().RTP_HEADER.offset, this.data, 0, rtpHeaderLength);
                }
            } else {
                index = 12;
                data[0] = -128;
                data[1] = 18;
                data[8] = 25;
                data[9] = 46;
                data[10] = 32;
                data[11] = 77;
            }


            // The manager is created once and kept across resumes; release closes its receivers.
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && mSocialMediaSocketManager==null) {
                mSocialMediaSocketManager = new SocialMediaSocketManager(sipProvider);
            }

            // A single notify could arrive before the worker reaches lock.wait and be lost, so
            // this loop keeps notifying every 5 ms until the worker's finally block clears paused.
            while (paused) {
                synchronized (lock) {
                    lock.notify();
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Points all three packets at the provider's current media address; the packets are created in
     * run, so this depends on the worker having built them.
     */
    public void updateMediaAddress() {
        packet.setSocketAddress(sipProvider.mediaAddress);
        mutePacket.setSocketAddress(sipProvider.mediaAddress);
        dummyPacket.setSocketAddress(sipProvider.mediaAddress);
    }

    /**
     * Worker loop. Each pass restarts capture after a pause, sends a DTMF burst, or gathers
     * framePerPacket frames, stamps the header and sends the packet plus any mute, duplicate or
     * dummy variants. An IOException from a send is printed and the loop carries on with the next
     * packet.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Initial timestamp and sequence; the timestamp grows by 80 per frame and the sequence by
        // one per audio packet.
        int timestamp = 909000;

        running = true;
        int seq = 1;
        DatagramSocket mediaSocket;
        this.framePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
        duplicateOutGoingPacket = SIPProvider.getStunInfo().duplicateOutgoingPacket;
        rtpHeaderLength = SIPProvider.getStunInfo().getRtpHeaderLength();

        boolean written = Util.IS_I9003;

        int rbtIndex = 0;
        int holdIndex = 0;

        // Assets are loaded once per thread; a null buffer makes the ringback or hold branch fall
        // through to live microphone audio.
        byte[] rbtBuffer = readRBT();
        byte[] holdBuffer = readHold();

        this.data = new byte[SEND_MAX_BUFFER_SIZE];
        byteSaver = SIPProvider.getStunInfo().byteSaver > 0;
        // The configured header is copied to the front of data; with a header length of 0, the
        // payload starts at byte 0.
        if (byteSaver) {
            index = rtpHeaderLength;
            if (rtpHeaderLength > 0) {
                System.arraycopy(SIPProvider.getStunInfo().RTP_HEADER.arr, SIPProvider.getStunInfo().RTP_HEADER.offset, this.data, 0, rtpHeaderLength);
            }
        } else {
            // Fixed 12-byte header; bytes 2 to 7 are rewritten for each packet, and the other six
            // bytes are set here once.
            index = 12;
            data[0] = -128;
            data[1] = 18;
            data[8] = 25;
            data[9] = 46;
            data[10] = 32;
            data[11] = 77;
        }


        // 80 samples at the 8000 Hz rate used below are 10 ms of audio per read.
        short[] outBuff = new short[80];

        // Initial socket; it is looked up again each time the worker wakes from a pause.
        mediaSocket = sipProvider.mediaSocket;

        //Packet to send mute packet
        muteBuffer = new byte[data.length];
        // All three packets are created at full buffer length; the send code sets the real length
        // each time.
        packet = new DatagramPacket(data, data.length);
        mutePacket = new DatagramPacket(muteBuffer, data.length);
        dummyPacket = new DatagramPacket(muteBuffer, data.length);

        AudioInterface audioInterface = AudioInterface.getInstance();

        // packets per 500 ms, used to throttle call duration updates
        int windowPackets = 500 / (framePerPacket * 10);


        while (running) {
            try {
                // Pause path: free the recorder and echo canceler, wait for resumeMedia, then pick
                // up the socket and address before recording again.
                if (paused) {
                    Log.i("MobileDialer", "jonas time 1" + this.sipProvider.mediaAddress);
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }
                    if (Build.VERSION.SDK_INT >= 16 && aec != null) {
                        aec.release();
                        aec = null;
                    }

                    // An interrupt from release also lands here; the finally block still clears
                    // paused, and the running check below then ends the thread.
                    synchronized (lock) {
                        try {
                            lock.wait();
                        } catch (Exception e) {
                        } finally {
                            paused = false;
                        }
                    }

                    // Socket and address are read again from the provider after each wake, so a
                    // change made while paused takes effect.
                    mediaSocket = sipProvider.mediaSocket;
                    packet.setSocketAddress(sipProvider.mediaAddress);
                    // Drops any digit queued while paused, so it is not sent at the start of the
                    // new session.
                    setDtmf(-1);
                    if (!running) {
                        return;
                    }
                    int audioRecorderSource;
                    if (Build.VERSION.SDK_INT >= 11) {
                        audioRecorderSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    } else {
                        audioRecorderSource = MediaRecorder.AudioSource.MIC;
                    }


                    // Example: a platform minimum of 640 bytes gives 5120; a minimum of 100 gives
                    // 800, which is raised to 1600.
                    int m = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    m = m * 8;

                    if (m < AUDIO_RECORD_MIN_BUF) {
                        m = AUDIO_RECORD_MIN_BUF;
                    }

                    if(audioRecord==null || audioRecord.getState()==AudioRecord.STATE_UNINITIALIZED)
                        audioRecord = new AudioRecord(audioRecorderSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m);

                    // If the first attempt did not initialize, that recorder is released and one
                    // more attempt is made with twice the buffer size.
                    if(audioRecord==null || audioRecord.getState()==AudioRecord.STATE_UNINITIALIZED) {
                        if (audioRecord != null) {
                            audioRecord.release();
                        }
                        audioRecord = new AudioRecord(audioRecorderSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m*2);
                    }

                    // The echo canceler is tied to this recorder's session, so it is recreated for
                    // each new recorder.
                    if (Build.VERSION.SDK_INT >= 16 ) {
                        if(AcousticEchoCanceler.isAvailable()) {
                            aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            if(aec!=null && !aec.getEnabled()) {
                                aec.setEnabled(true);
                            }
                        }
                    }

                    // Recording starts only on this path, so the frame loop depends on a wake-up
                    // having happened first; paused starting as true ensures that it has.
                    audioRecord.startRecording();

                }

                // A queued digit preempts audio. The whole burst is sent in one pass, then the
                // pass restarts without reading any frames, so every DTMF packet carries the same
                // timestamp.
                if (getDtmf() != -1) {
                    // Separate 16-byte buffer: 12 header bytes with the current timestamp, plus
                    // four event bytes filled by prepareNextDTMF.
                    byte[] dtmfData = new byte[16];
                    DatagramPacket dtmfPacket = new DatagramPacket(dtmfData, 16);
                    dtmfPacket.setSocketAddress(sipProvider.mediaAddress);
                    dtmfData[4] = (byte) (timestamp >> 24 & 255);
                    dtmfData[5] = (byte) (timestamp >> 16 & 255);
                    dtmfData[6] = (byte) (timestamp >> 8 & 255);
                    dtmfData[7] = (byte) (timestamp & 255);
                    dtmfData[0] = -128;
                    // The second header byte depends on the provider's DTMF payload type: one
                    // value for 96 and another for every other type.
                    if (sipProvider.dtmfPayloadType == 96) {
                        dtmfData[1] = -32;
                    } else {
                        dtmfData[1] = -27;
                    }
                    dtmfData[8] = 25;
                    dtmfData[9] = 46;
                    dtmfData[10] = 32;
                    dtmfData[11] = 77;
                    int nextDTMFSignal = 1;

                    // Each pass writes the current sequence into bytes 2 and 3 before
                    // prepareNextDTMF may raise it, so a raised sequence appears in the next
                    // packet. A first element of 0 or less ends the burst without sending the
                    // buffer just prepared.
                    for (; ; ) {
                        dtmfData[2] = (byte) (seq >> 8 & 255);
                        dtmfData[3] = (byte) (seq & 255);
                        int[] array = prepareNextDTMF(getDtmf(), nextDTMFSignal, seq, dtmfData);
                        nextDTMFSignal = array[1];
                        seq = array[2];
                        if (array[0] <= 0) {
                            break;
                        } else {
                            sendMediaData(mediaSocket, dtmfPacket);
                        }
                    }
                    setDtmf(-1);
                    continue;
                }

                // Taken before the first read; the reads block for real audio time, so this
                // measures how long capture took.
                sTime = System.currentTimeMillis();

                frameSize = 0;
                int j;
                // Stops early when release or pause flips a flag, or when the encoder reports a
                // short or empty frame. j then counts the frames consumed, including the one that
                // ended the packet.
                for (j = 0; j < framePerPacket && running && !paused; j++) {

                    // The microphone is read even when ringback or hold audio is substituted,
                    // which keeps the loop at the rate of real audio and keeps the recorder
                    // drained.
                    audioRecord.read(outBuff, 0, outBuff.length);

                    // applyGain gets 0.5 on devices flagged by echoGeneratedByGainforDevice().
                    // Otherwise it gets terVoiceGain, but only when that exceeds 1; a gain of 1 or
                    // less leaves the samples untouched.
                    if (echoProblem) {
                        // Gain is applied to the captured samples even when ringback or hold bytes
                        // replace them, so it only reaches the encoder on the live path.
                        MediaDataPlayer.applyGain(outBuff, 0, outBuff.length, 0.5);
                    } else if (SIPProvider.getStunInfo().terVoiceGain > 1) {
                        MediaDataPlayer.applyGain(outBuff, 0, outBuff.length, SIPProvider.getStunInfo().terVoiceGain);
                    }

                    // Ringback takes priority over hold, and hold takes priority over live audio;
                    // each substituted frame is the next 10 bytes of the asset.
                    if (sipProvider.sendRBTFlag && rbtBuffer != null) {
                        System.arraycopy(rbtBuffer, rbtIndex, this.data, index + frameSize, 10);

                        // Wraps to 0 after the chunk that starts at length - 10; for a 1000-byte
                        // asset the index runs 0, 10, up to 990 and then restarts.
                        if (rbtIndex < (rbtFileLength - 10)) {
                            rbtIndex += 10;
                        } else {
                            rbtIndex = 0;
                        }
                        frameSize += 10;

                    } else if (sipProvider.sendHoldFlag && holdBuffer != null) {
                        System.arraycopy(holdBuffer, holdIndex, this.data, index + frameSize, 10);

                        if (holdIndex < (holdFileLength - 10)) {
                            holdIndex += 10;
                        } else {
                            holdIndex = 0;
                        }
                        frameSize += 10;

                    } else {

                        // The encoder writes into data at the current payload end and returns a
                        // byte count. 10 means a full frame; 2 or 0 ends the packet here. Any
                        // other value throws an exception that run does not catch, which ends the
                        // thread.
                        int ret = audioInterface.encode(outBuff, this.data, index + frameSize);
                        if (ret == 10) {
                            frameSize += 10;

                        } else if (ret == 2) {
                            frameSize += 2;
                            j++;
                            break;
                        } else if (ret == 0) {
                            j++;
                            break;
                        } else {
                            throw new RuntimeException("Unknown value returned by AudioInterface.encode");
                        }
                    }
                }

                eTime = System.currentTimeMillis();


                long diff = (eTime - sTime);

                // The pacing target is framePerPacket * 10 - 5 ms. With 2 frames the target is 15
                // ms, so a capture that took 4 ms is followed by an 11 ms sleep.
                if (diff < (framePerPacket * 10 - 5)) {
                    try {
                        Thread.sleep((framePerPacket * 10 - 5) - (eTime - sTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Counted before the byte-saver trailer is added, so only payload bytes are
                // included.
                sipProvider.sentDataCount += frameSize;
                // In byte-saver mode the sequence goes after the payload, low byte first; for
                // example, seq 300 becomes 44 then 1. Otherwise bytes 2 and 3 hold the sequence
                // and bytes 4 to 7 the timestamp, high byte first.
                if (byteSaver) {
                    this.data[rtpHeaderLength + frameSize] = (byte) (seq & 255);
                    this.data[rtpHeaderLength + frameSize + 1] = (byte) (seq >> 8 & 255);
                    frameSize += 2;
                } else {
                    this.data[2] = (byte) (seq >> 8 & 255);
                    this.data[3] = (byte) (seq & 255);
                    this.data[4] = (byte) (timestamp >> 24 & 255);
                    this.data[5] = (byte) (timestamp >> 16 & 255);
                    this.data[6] = (byte) (timestamp >> 8 & 255);
                    this.data[7] = (byte) (timestamp & 255);
                }
                // Timestamp example: two full frames add 160. A packet ended by a short frame
                // after one full frame also adds 160, because j counts the short frame.
                seq++;
                // 80 samples per processed frame
                timestamp += j * 80;


                // Duration is refreshed only on packets whose sequence is a multiple of
                // windowPackets; with framePerPacket 2 that is every 25th packet, about every 500
                // ms of audio.
                if (startTime > 0 && seq % windowPackets == 0) {
                    currentTime = System.currentTimeMillis();
                    if ((currentTime - lastTime) > 500) {
                        updateDuration();
                    }
                }

                // Muted packets go out here with the audio length but zero bytes, and skip the
                // reshaping, masking, duplicate and dummy steps.
                if (muteFlag) {
                    this.mutePacket.setLength(index + frameSize);
                    sendMediaData(mediaSocket, mutePacket);
                    continue;
                }

                // Byte payload size
                int len = index + frameSize;


                // Drops the last byte of the packet; in byte-saver mode that is the high byte of
                // the trailing sequence.
                if (SIPProvider.getStunInfo().useOneByteSequence != 0) {
                    len--;
                }

                // Reshapes the packet. All bytes move one place right, so the first two header
                // bytes end up swapped, and byte 2 records len - 2. The final two bytes are then
                // copied to a random spot, so the sent length varies. Example with a non-negative
                // random value: len 24 becomes 25 and pos falls in 25 to 59. Bytes 23 and 24 are
                // copied to pos, byte 23 is zeroed, and the packet is sent with pos + 2 bytes.
                if (SIPProvider.getStunInfo().randomOutgoingPacket) {
                    System.arraycopy(this.data, 0, this.data, 1, len);
                    data[0] = data[2];
                    data[2] = (byte) ((len - 2) & 255);
                    len++;
                    int lenExtra = 2;

                    int pos = Util.random() % (60 - len);
                    pos += len;
                    this.data[pos] = data[len - lenExtra];
                    this.data[pos + 1] = data[len - lenExtra + 1];
                    this.data[data[2] + 1] = 0;
                    len = pos + lenExtra;
                } else if (SIPProvider.getStunInfo().duplicateOutgoingPacket != 0) {
                    int outgoingFramePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
                }

                // Masks the packet with byte 0, which is first set to a random value when
                // rtpHeaderLength is positive. Every later byte is then XORed with it; for
                // example, 0x12 under the mask 0x5A becomes 0x48.
                if (SIPProvider.getStunInfo().useXorRTP != 0) {
                    if (rtpHeaderLength > 0) {
                        this.data[0] = (byte) (Math.random() * 255);
                    }
                    for (int i = 1; i < len; i++) {
                        this.data[i] = (byte) (((int)this.data[i] ^ (int)this.data[0]) & 255);
                    }
                }

                // The length is set here on every pass because the duplicate step leaves it
                // longer.
                packet.setLength(len);
                sendMediaData(mediaSocket, packet);
                // Each duplicate appends a run of 2 to 4 bytes that ends at 255, so the copies
                // differ in length and tail; for example, a run of 3 appends 253, 254, 255. The
                // run length is drawn again while the last payload byte equals 255 minus that
                // length.
                if (duplicateOutGoingPacket != 0) {
                    int extra = 2;
                    for (int i = 0; i < duplicateOutGoingPacket; i++) {
                        if (muteFlag) {
                            sendMediaData(mediaSocket, mutePacket);
                        } else {
                            extra = (Util.random() % 3) + 2;
                            int lastDataItemVal = data[len - 1] & 255;
                            while (255 - extra == lastDataItemVal) {
                                extra = (Util.random() % 3) + 2;
                            }
                            this.packet.setLength(len + extra);

                            // After the decrement, extra is the last offset; the loop fills from
                            // the end backwards, putting 255 at the far end and lower values
                            // before it.
                            extra--;
                            for (int nn = 0; extra >= 0; extra--, nn++) {
                                this.data[len + extra] = (byte) (255 - nn);
                            }
                            sendMediaData(mediaSocket, packet);
                        }
                    }

                }

                // For a non-negative random value, 2 of the 10 remainders trigger this, so about
                // one audio packet in five is followed by a dummy frame. Its size is
                // sendDummyBigFrame plus 0 to 199 bytes; for example, 300 plus a random value of
                // 1234 gives 334 bytes.
                if (SIPProvider.getStunInfo().sendDummyBigFrame != 0 && (Util.random() % 10) < 2) {
                    int extra = SIPProvider.getStunInfo().sendDummyBigFrame;
                    extra = extra + (Util.random() % 200);

                    // The dummy frame takes its bytes from the provider's message buffer, so that
                    // buffer has to hold at least extra bytes.
                    dummyPacket.setData(sipProvider.sendMessageBuffer.arr);
                    dummyPacket.setLength(extra);
                    sendMediaData(mediaSocket, dummyPacket);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Formats the time elapsed since startCallDurationDisplay as [h:]mm:ss, with unpadded hours,
     * and pushes it to the service. Example: 3,725,000 ms gives 1:, the 125,000 ms remainder gives
     * 02:, and the last 5,000 ms gives 05, so the result is 1:02:05. For 45,000 ms the result is
     * 00:45.
     */
    private void updateDuration() {

        builder.setLength(0);
        duration = currentTime - lastTime;
        if (duration > 3600000) {
            builder.append(duration / 3600000);
            builder.append(':');
            duration = duration % 3600000;
        }
        if (duration > 60000) {
            if(duration / 60000 < 10) {
                builder.append('0');
            }
            builder.append(duration / 60000);

            builder.append(':');
            duration = duration % 60000;
        } else {
            builder.append("00:");
        }
        if(duration / 1000 < 10) {
            builder.append('0');
        }
        builder.append(duration / 1000);
        sipProvider.getService().updateDuration(builder.toString());
    }

    /**
     * Does nothing unless running is set. It clears the flag, interrupts the worker out of a wait
     * or sleep, and joins it before touching the recorder, so the worker is no longer reading when
     * the recorder stops. Exceptions from the join, and from stopping a recorder that is already
     * gone, are swallowed.
     */
    public void release() {
        if (running) {
            running = false;
            try {
                this.interrupt();
                this.join();
            } catch (Exception ne) {
            }

            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception ne) {
            }

            if (Build.VERSION.SDK_INT >= 16  && aec != null) {
                aec.release();
                aec = null;
            }

            // Social bypass receivers are closed only when the flag is still 1 and a manager was
            // created.
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && mSocialMediaSocketManager!=null) {
                mSocialMediaSocketManager.closeReceivers();
            }


        }
    }

    /**
     * Sets both the start time and the reference time; run pushes the first duration update at the
     * first window boundary more than 500 ms later.
     */
    public void startCallDurationDisplay() {
        startTime = lastTime = System.currentTimeMillis();
    }

    /**
     * Clearing startTime stops further updates without resetting lastTime.
     */
    public void stopCallDurationDisplay() {
        startTime = 0;
    }


    /**
     * '*' maps to 10, '#' to 11, and the digits to 0 to 9. Any other character yields some other
     * code, such as 17 for 'A', for which prepareNextDTMF sends nothing.
     */
    public void sendDtmf(char num) {
        if (num == '*') {
            setDtmf(10);
        } else if (num == '#') {
            setDtmf(11);
        } else {
            setDtmf(num - '0');
        }
    }

    /**
     * Fills bytes 12 to 15 of one DTMF packet for step count of digit end_event and returns {send
     * flag, next count, sequence}. Byte 12 is the digit, and byte 13 is -128 only in the last
     * three steps. Bytes 14 and 15 form a big-endian value from the digit's table: 320 for steps 1
     * to 3 and 480 at step 4. The first four packets share one sequence number, and so do the last
     * two. Totals: 13 packets for 0, 12 for 3, 10 for 6 to 9, and 11 for the other digits.
     */
    private int[] prepareNextDTMF(int end_event, int count, int seq, byte[] dtmf_data) {
        switch (end_event) {
            case 0:
                if (count > 13) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 11:
                        seq++;
                    case 12:
                    case 13:
                        dtmf_data[12] = 0;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 6;
                        dtmf_data[15] = 64;
                        break;
                    case 10:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = -96;
                        break;
                    case 9:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 0;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 0;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    // Reached only for a count below 1; the -1 makes the caller stop without
                    // sending.
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 1:
                if (count > 11) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 9:
                        seq++;
                    case 10:
                    case 11:
                        dtmf_data[12] = 1;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 0;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 1;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 1;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 1;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 1;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 1;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 1;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 2:
                if (count > 11) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 9:
                        seq++;
                    case 10:
                    case 11:
                        dtmf_data[12] = 2;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = -80;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 2;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 2;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 2;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 2;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 2;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 2;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 3:
                if (count > 12) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 10:
                        seq++;
                    case 11:
                    case 12:
                        dtmf_data[12] = 3;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 0;
                        break;
                    case 9:
                        seq++;
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 80;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 0;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 3;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 4:
                if (count > 11) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 9:
                        seq++;
                    case 10:
                    case 11:
                        dtmf_data[12] = 4;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 0;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 4;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 4;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 4;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 4;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 4;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 4;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 5:
                if (count > 11) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 9:
                        seq++;
                    case 10:
                    case 11:
                        dtmf_data[12] = 5;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 5;
                        dtmf_data[15] = 0;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 5;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 5;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 5;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 5;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 5;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 5;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 6:
                if (count > 10) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 8:
                        seq++;
                    case 9:
                    case 10:
                        dtmf_data[12] = 6;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 16;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 6;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 6;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 6;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 6;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 6;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 7:
                if (count > 10) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 8:
                        seq++;
                    case 9:
                    case 10:
                        dtmf_data[12] = 7;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 16;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 7;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 7;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 7;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 7;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 7;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 8:
                if (count > 10) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 8:
                        seq++;
                    case 9:
                    case 10:
                        dtmf_data[12] = 8;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 8;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 8;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 8;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 8;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 8;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 9:
                if (count > 10) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 8:
                        seq++;
                    case 9:
                    case 10:
                        dtmf_data[12] = 9;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 16;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 9;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 9;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 9;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 9;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 9;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 10:
                if (count > 11) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 9:
                        seq++;
                    case 10:
                    case 11:
                        dtmf_data[12] = 10;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = -80;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 10;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 10;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 10;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 10;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 10;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 10;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            case 11:
                if (count > 11) {
                    return new int[]{0, count, seq};
                }
                switch (count) {
                    case 9:
                        seq++;
                    case 10:
                    case 11:
                        dtmf_data[12] = 11;
                        dtmf_data[13] = -128;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = -80;
                        break;
                    case 8:
                        seq++;
                        dtmf_data[12] = 11;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 4;
                        dtmf_data[15] = 96;
                        break;
                    case 7:
                        seq++;
                        dtmf_data[12] = 11;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = -64;
                        break;
                    case 6:
                        seq++;
                        dtmf_data[12] = 11;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 3;
                        dtmf_data[15] = 32;
                        break;
                    case 5:
                        seq++;
                        dtmf_data[12] = 11;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 2;
                        dtmf_data[15] = -128;
                        break;
                    case 4:
                        seq++;
                        dtmf_data[12] = 11;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = -32;
                        break;
                    case 3:
                    case 2:
                    case 1:
                        dtmf_data[12] = 11;
                        dtmf_data[13] = 0;
                        dtmf_data[14] = 1;
                        dtmf_data[15] = 64;
                        break;
                    default:
                        return new int[]{-1, count, seq};
                }
                break;
            // Codes outside 0 to 11 end the burst before any packet is sent.
            default:
                return new int[]{0, count, seq};
        }
        // Reached for every handled step: tells the caller to send and advances the count by one.
        return new int[]{1, count + 1, seq};
    }

    /**
     * With social bypass on, packets go through the manager and a keep-alive follows each one;
     * this path needs the manager created by resumeMedia. Otherwise the packet goes straight out
     * on the provider's media socket.
     */
    private void sendMediaData(DatagramSocket mediaSocket, DatagramPacket mPacket) throws IOException {
        if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
            mSocialMediaSocketManager.send(mPacket);
            sipProvider.sendKeepAlivePacketToMedia();
        } else {
            mediaSocket.send(mPacket);
        }
    }

    /**
     * Synchronized on the object, so a digit set by sendDtmf waits while resumeMedia holds the
     * monitor.
     */
    private synchronized void setDtmf(int dtmf) {
        this.dtmf = dtmf;
    }

    private synchronized int getDtmf() {
        return dtmf;
    }

    /**
     * Loads the ringback asset in one read, sizing the buffer from available() and recording the
     * size in rbtFileLength. On an IOException it prints the error and returns null, which turns
     * off ringback substitution.
     */
    private byte[] readRBT() {

        try {
            InputStream in = sipProvider.getGUIContext().getAssets().open("rbt.g729");
            rbtFileLength = in.available();
            byte[] buff = new byte[rbtFileLength];

            in.read(buff);
            in.close();

            return buff;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads the hold asset the same way as readRBT and fills holdFileLength.
     */
    private byte[] readHold() {

        try {
            InputStream in = sipProvider.getGUIContext().getAssets().open("hold_music.g729");
            holdFileLength = in.available();
            byte[] buff = new byte[holdFileLength];

            in.read(buff);
            in.close();

            return buff;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Takes effect from the next packet, since the worker reads the volatile flag before each
     * send.
     */
    public void startMute() {
        muteFlag = true;
    }

    public void stopMute() {
        muteFlag = false;
    }
}
