/*
 * Receives media datagrams, reshapes them and hands them to a MediaDataPlayer. A ReceiverThread
 * reads the socket and calls processMediaData once per datagram. That method strips framing,
 * undoes an optional XOR mask and rebuilds a sequence number. It then drops repeats through the
 * player's isUniqueSequence and enqueues one or more Packets with their payload offsets set.
 * Format settings are copied from the SIPProvider's stun info at construction and again in
 * resumeMedia, so a changed setting takes effect only after resumeMedia. pause, resumeMedia and
 * release drive the player and the receiver thread together, and static synchronized counters
 * track received and missed amounts across all instances.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class MediaDataRecv {
    private static final int DUPLICATE_CHECK_SIZE = 100;

    private static final int PACKET_MAX_LEN = 800;
    /**
     * Datagrams longer than this are treated as dummy traffic and never reach the player.
     */
    private static final int RECV_MAX_BUFFER_SIZE = 212;

    private volatile boolean running;

    private SIPProvider sipProvider;
    DatagramSocket mediaSocket;
    private ReceiverThread receiverThread;
    private MediaDataPlayer playerThread;
    private boolean byteSaver = false;
    public volatile boolean paused;
    /**
     * These counters are static, so every instance shares them. They are changed only through the
     * synchronized static methods below.
     */
    private static volatile int dataReceivedLengthSoFar = 0;
    private static volatile int dataMissedLengthSoFar = 0;
    private int useXorRTP;
    private int duplicateOutgoingPacket;
    private int useOneByteSequence;
    /**
     * These two fields keep state between calls, so the one-byte sequence mode can rebuild a high
     * byte that keeps rising each time the low byte wraps.
     */
    private boolean sequenceIncrementFlag;
    private int sequenceNumberUpperByte;
    private int rtpHeaderLength;
    private int jitterBufferSize;
    private boolean isIncoming_media_enable;

    /**
     * Copies the format settings and gets the shared player. The receiver thread is created here
     * only when social bypass is off (enableSocialBypass != 1). It starts paused and with no
     * socket, so nothing is read until resumeMedia supplies sipProvider.mediaSocket.
     */
    public MediaDataRecv(SIPProvider sipProvider) {
        running = false;
        paused = true;
        receiverThread = null;
        this.sipProvider = sipProvider;
        byteSaver = sipProvider.getStunInfo().byteSaver > 0;
        useXorRTP = sipProvider.getStunInfo().useXorRTP;
        duplicateOutgoingPacket = sipProvider.getStunInfo().duplicateOutgoingPacket;
        useOneByteSequence = sipProvider.getStunInfo().useOneByteSequence;
        rtpHeaderLength = sipProvider.getStunInfo().getRtpHeaderLength();
        jitterBufferSize = sipProvider.getStunInfo().jitterBufferLength;

        playerThread = MediaDataPlayer.getMediaPlayer(sipProvider);
        isIncoming_media_enable = false;
        if (sipProvider.getStunInfo().enableSocialBypass != 1) {
            receiverThread = new ReceiverThread(this.sipProvider, playerThread, this, null);
            receiverThread.start();
        }
    }

    /**
     * Steps in order: filter oversize datagrams, then decode the byte-saver framing (strip
     * trailer, un-XOR, rebuild sequence) or read the RTP sequence, then drop repeats, then enqueue
     * either the split sub-packets or the single packet. The steps depend on packetLength
     * shrinking or growing as each stage edits the buffer.
     */
    public void processMediaData(DatagramPacket dp) {
        int headerLength = 12;
        int packetLength = dp.getLength(), dummyCounter = 0, bufferStarter = 0;
        int currentSequence;
        // The copy is allocated 10 bytes larger than the datagram so the one-byte sequence branch
        // can append a byte past the received data.
        Packet packet = new Packet(packetLength + 10);
        System.arraycopy(dp.getData(), 0, packet.getData(), 0, dp.getLength());

        // When incoming media is enabled, the sender's address is reported to sipProvider on every
        // datagram, not just the first.
        if (isIncoming_media_enable) {
            sipProvider.incomingChannelAlreadyCreated(dp.getSocketAddress());
        }

        // The oversize datagram also triggers deleteLastBufferData on the player, and nothing from
        // it is enqueued.
        if (packetLength > RECV_MAX_BUFFER_SIZE) {
            Log.i("MediaDataRecv", "got dummy " + packetLength);
            playerThread.deleteLastBufferData();
            return;
        }

        if (byteSaver) {

            // In byte-saver format the sequence number occupies the last two bytes, so at least
            // two bytes are required.
            if (packetLength < 2) {
                return;
            }

            if (duplicateOutgoingPacket != 0) {
                if ((packet.getData()[packetLength - 1] & 0xFF) == 255) {
                    if ((packet.getData()[packetLength - 2] & 0xFF) == 254) {
                        dummyCounter = 1;
                        // Walks backwards while the bytes keep descending from 254. For a tail of
                        // x, 252, 253, 254, 255, the counter ends at 3 because x is not 251.
                        // Subtracting 3 + 1 then removes four bytes and leaves x as the last byte.
                        while (packetLength - 2 - dummyCounter >= 0
                                && (packet.getData()[packetLength - 2 - dummyCounter] & 0xFF) == 254 - dummyCounter) {
                            dummyCounter = dummyCounter + 1;
                        }
                        // strip the trailing 255 marker and the descending filler bytes
                        packetLength = packetLength - dummyCounter - 1;
                    }
                }
                // Stripping can consume the sequence bytes, so a too-short remainder is dropped.
                if (packetLength < 2) {
                    return;
                }
            }

            // Byte 0 acts as the mask and is left unchanged. Every later byte up to the current
            // length is XORed with it.
            if (useXorRTP != 0) {
                for (int i = 1; i < packetLength; i++) {
                    packet.getData()[i] = (byte) (packet.getData()[i] ^ packet.getData()[0]);
                }
            }
            // Only the low byte of the sequence is carried in the last byte. A high byte is
            // rebuilt, appended and packetLength grows by one, so the two-byte read below covers
            // both. With a stored value of 5: low 250 appends 4, giving 1274; low 10 appends 5,
            // giving 1290; low 30 with the flag set stores 6 and appends 5, giving 1310; low 200
            // appends 5, giving 1480.
            if (useOneByteSequence != 0) {
                Log.i("MediaDataRecv", "UseOneByteSequence");
                int sequenceNumber = (packet.getData()[packetLength - 1] & 0xFF);
                int upperByte = sequenceNumberUpperByte;
                if (sequenceNumber <= 20) {
                    upperByte += 1;
                    sequenceIncrementFlag = true;
                } else if (sequenceNumber <= 50 && sequenceIncrementFlag) {
                    upperByte += 1;
                    sequenceNumberUpperByte = upperByte;
                    sequenceIncrementFlag = false;
                }
                packet.getData()[packetLength++] = (byte) (((upperByte - 1) & 0xFF));
            }
            // Byte-saver order puts the high byte last and the low byte just before it.
            currentSequence = ((packet.getData()[packetLength - 1] & 0xFF) << 8) |
                    (packet.getData()[packetLength - 2] & 0xFF);
        } else {
            // Standard RTP carries the sequence number big-endian in bytes 2 and 3.
            currentSequence = ((packet.getData()[2] & 0xFF) << 8) |
                    (packet.getData()[3] & 0xFF);
        }

        // Repeated sequence numbers are logged and trigger deleteLastBufferData instead of being
        // enqueued.
        if (playerThread.isUniqueSequence(currentSequence)) {
            // In this mode the datagram holds several sub-packets, each preceded by a one-byte
            // length.
            if (sipProvider.getStunInfo().randomOutgoingPacket) {
                //this could be a mixture
                byte tempByte;
                byte[] buffer = packet.getData();
                playerThread.deleteLastBufferData();
                // Bytes 0 and 2 are exchanged before parsing, so the first length prefix is read
                // from the byte that arrived at index 2.
                tempByte = buffer[0];
                buffer[0] = buffer[2];
                buffer[2] = tempByte;

                // Each pass reads a length byte, then copies that many bytes. With packetLength 50
                // and a first prefix of 20, bytes 1 to 20 become one sub-packet and parsing
                // resumes at 21. The loop stops on zero, on a length shorter than the header plus
                // two sequence bytes, or on a length that overruns the remaining data.
                while (packetLength > bufferStarter) {
                    int subPacketLength = (buffer[bufferStarter++] & 0xFF);
                    Log.i("MediaDataRecv", "randomoutgoingg arefin lenght " + subPacketLength);
                    if (subPacketLength <= 0)
                        break;
                    if (subPacketLength < rtpHeaderLength + 2 || subPacketLength > packetLength - bufferStarter)
                        break;

                    Packet outPacket = new Packet(subPacketLength);
                    System.arraycopy(buffer, bufferStarter, outPacket.getData(), 0, subPacketLength);
                    bufferStarter += subPacketLength;
                    // The sequence number sits in each sub-packet's last two bytes, with the high
                    // byte last.
                    int seqNum = ((outPacket.getData()[subPacketLength - 1] & 0xFF) << 8) |
                            (outPacket.getData()[subPacketLength - 2] & 0xFF);

                    outPacket.setPayloadStartPosition(0);
                    // The payload length excludes the header and the two trailing sequence bytes,
                    // and the payload begins after the header.
                    outPacket.setPayloadEndPosition(subPacketLength - rtpHeaderLength - 2);
                    outPacket.setBufferOffset(rtpHeaderLength);
                    outPacket.setLength(subPacketLength);
                    outPacket.setSequenceNo(seqNum);
                    try {
                        playerThread.enqueueBuffer(outPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The single-packet path places the payload right after rtpHeaderLength bytes.
                bufferStarter = rtpHeaderLength + 0;
                int payloadLength = packetLength - rtpHeaderLength;
                // In byte-saver format the two trailing sequence bytes are not payload, and the
                // start position passed on is 0 instead of 12.
                if (byteSaver) {
                    payloadLength -= 2;
                    headerLength = 0;
                } else if ((packet.getData()[0] & 0x20) > 0) {
                    // RTP padding: the last byte holds the padding length
                    if (payloadLength <= 0) {
                        return;
                    }
                    // With payloadLength 40 and a final byte of 4, the payload becomes 36. A
                    // padding count larger than the payload drops the packet.
                    int paddingLength = packet.getData()[bufferStarter + payloadLength - 1] & 0xFF;
                    if (paddingLength > payloadLength) {
                        return;
                    }
                    payloadLength -= paddingLength;
                }
                // Goes negative only when the packet is shorter than the header (plus two bytes in
                // byte-saver mode), and such packets are dropped.
                if (payloadLength < 0) {
                    return;
                }
                packet.setPayloadStartPosition(headerLength);
                packet.setPayloadEndPosition(payloadLength);
                packet.setBufferOffset(bufferStarter);
                packet.setLength(packetLength);
                packet.setSequenceNo(currentSequence);
                try {
                    playerThread.enqueueBuffer(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i("MediaDataRecv", "got duplciate " + packetLength + " " + currentSequence);
            playerThread.deleteLastBufferData();
        }
    }

    /**
     * Resets MediaDataPlayer.lastSeq to -1 and pauses the player. The receiver is paused only when
     * this object manages it (social bypass off or incoming media enabled). The thread sees the
     * flag at the top of its next loop, so a receive already blocking still completes first.
     */
    public void pause() {
        paused = true;
        MediaDataPlayer.lastSeq = -1;
        playerThread.pausePlayer();
        if (sipProvider.getStunInfo().enableSocialBypass != 1 || isIncoming_media_enable) {
            if(receiverThread != null)
                receiverThread.pauseReceiving();
        }
    }

    /**
     * Reloads every format setting, so stun info changes made since construction apply from here.
     * The player is reset and reinitialised before receiving restarts.
     */
    public void resumeMedia() {
        byteSaver = sipProvider.getStunInfo().byteSaver > 0;
        useXorRTP = sipProvider.getStunInfo().useXorRTP;
        duplicateOutgoingPacket = sipProvider.getStunInfo().duplicateOutgoingPacket;
        useOneByteSequence = sipProvider.getStunInfo().useOneByteSequence;
        rtpHeaderLength = sipProvider.getStunInfo().getRtpHeaderLength();
        jitterBufferSize = sipProvider.getStunInfo().jitterBufferLength;

        playerThread.resetBuffer();
        playerThread.initPlayer();

        // Creates the thread when none exists, for example after release or when the constructor
        // skipped it under social bypass. It then hands over the current sipProvider.mediaSocket
        // and wakes it.
        if (sipProvider.getStunInfo().enableSocialBypass != 1 || isIncoming_media_enable) {
            if (receiverThread != null)
                receiverThread.resumeReceiving(sipProvider.mediaSocket);
            else {
                receiverThread = new ReceiverThread(sipProvider, playerThread, this, sipProvider.mediaSocket);
                receiverThread.start();
                receiverThread.resumeReceiving(sipProvider.mediaSocket);
            }
        }
    }

    /**
     * Besides enabling sender-address reporting, this makes pause, resumeMedia and release manage
     * the receiver thread even when social bypass is on.
     */
    public void setNATMediaEnble(boolean nat_enable) {
        this.isIncoming_media_enable = nat_enable;
    }

    public void startSound() {}

    public void stopSound() {}

    public boolean isRunning() {
        return running;
    }

    public boolean isByteSaverEnabled() {
        return byteSaver;
    }

    public void updateMediaSocket( DatagramSocket socket) {
        mediaSocket = socket;
    }

    /**
     * The player thread is interrupted, joined and released only when running is set. The receiver
     * is then closed, which closes its socket, and the reference is cleared so a later resumeMedia
     * builds a new thread.
     */
    public void release() {
        if (running) {
            running = false;
            try {
                playerThread.interrupt();
                playerThread.join();
                Log.d("MediaDataRecv", "All Threads exited successully.");
            } catch (InterruptedException e) {
            }
            playerThread.relesePlayer();
        }
        if (sipProvider.getStunInfo().enableSocialBypass != 1 || isIncoming_media_enable) {
            if (receiverThread != null) {
                receiverThread.closeReceiver();
                receiverThread = null;
            }
        }
    }

    public static synchronized int getDataReceivedSoFar() {
        return dataReceivedLengthSoFar;
    }

    public static synchronized int getDataMissvedSoFar() {
        return dataMissedLengthSoFar;
    }

    public static synchronized void increaseDataReceivedSoFar() {
        dataReceivedLengthSoFar++;
    }

    /**
     * Adds the given amount rather than one.
     */
    public static synchronized void increaseDataMissedSoFar(int seq) {
        dataMissedLengthSoFar += seq;
    }

    public static synchronized void resetDataReceivedSoFar() {
        dataReceivedLengthSoFar = 0;
    }

    public static synchronized void resetDataMissedSoFar() {
        dataMissedLengthSoFar = 0;
    }

    public void startSpeaker() {
        playerThread.startSpeaker();
    }

    public void stopSpeaker() {
        playerThread.stopSpeaker();
    }

    public void stopBluetooth() {
        playerThread.stopBluetooth();
    }

    public void startBluetooth() {
        playerThread.startBluetooth();
    }

    public void resetPlayer() {
        playerThread.resetPlayer();
    }

    public Context getContext() {
        return sipProvider.getGUIContext();
    }
}
