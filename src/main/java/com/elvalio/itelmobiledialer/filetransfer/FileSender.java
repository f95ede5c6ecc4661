/*
 * Sends one file to a remote UDP address as numbered chunks and waits for the peer's chunk acks
 * and per-segment confirmations. startSending binds a socket on a background thread and then
 * starts two workers on it. PacketSender reads the file by chunk and resends each pass what
 * chunkFlags still yields for the current segment. PacketReceiver records acked chunks, advances
 * currentSegmentIndex on a matching confirmation, and answers it. The two share isFileSent,
 * mSegmentReceived, currentSegmentIndex, chunkFlags and ackRecvTime. Completion reaches
 * callBack.onSent from the receiver, and a 30-second silence reaches onSentFailed from the sender.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;
import android.widget.ProgressBar;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public class FileSender extends FileProcessor{

    public static final String SENDER_TAG = "FileSender";
    public boolean isSendingStopped;
    /**
     * Read by both workers and by the queue's bye handler. The receiver sets it when the last
     * segment is confirmed; the sender sets it when the last segment has no remaining chunks. It
     * ends both loops.
     */
    public boolean isFileSent = false;
    private ProgressBar mProgressBar;
    /**
     * Set by the receiver when the segment being sent is confirmed, which ends the sender's inner
     * resend loop early. The sender clears it when it moves to the next segment.
     */
    private boolean mSegmentReceived = false;
    /**
     * Counts distinct chunks acked over the whole file. It is a double so the division in
     * updateProgress is not integer division.
     */
    private double numberOfChunksReceived = 0;
    private int currentProgressPercentage = 0;
    private OnFileSent callBack = null;
    /**
     * Backs dataPacket only until the first setData replaces it with a built data packet.
     */
    private byte[] data = new byte[1400];
    /**
     * Time of the last packet of any type the receiver got. The sender fails the transfer when it
     * is more than MAX_ACK_RECV_TIMEOUT old.
     */
    private long ackRecvTime = 0;

    private Thread receiverThread = null;

    public static final int MAX_ACK_RECV_TIMEOUT = 30000; //milliseconds

    public interface OnFileSent {
        void onSent();
        void onSentFailed();
    }
    private String md5;
    // the sender's own names for what FileProcessor calls fileFlagList, currentSegment, file, fileName, remoteAddress
    private FileFlagList chunkFlags;
    /**
     * Only the receiver advances this, on a matching confirmation; the sender's local segmentIndex
     * catches up to it at the top of its outer loop.
     */
    private int currentSegmentIndex = 0;
    private File sourceFile;
    private String filePath;
    private InetSocketAddress destAddress;
    /**
     * One packet object reused for every data send; only the sender thread fills it.
     */
    private DatagramPacket dataPacket;



    /*** UDPRECV ****/

    private class PacketReceiver implements Runnable {

        @Override
        public void run() {
            // The buffer is reused for every receive, and parsing reads the type and length from
            // its header.
            byte[] byteBufferData = new byte[1024];
            DatagramPacket packet = new DatagramPacket(byteBufferData, byteBufferData.length);
            while (running && !isFileSent) {
                try {
                    if (socket != null && !socket.isClosed()) {
                        // With the one-second socket timeout, receive throws when idle. The catch
                        // below continues, so the loop still rechecks running and isFileSent at
                        // least once a second.
                        socket.receive(packet);
                        ackRecvTime = System.currentTimeMillis();
                    }
                    else {
                        Log.e(FileSender.SENDER_TAG, "File sender PacketReceiver socket closed");
                        break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(FileSender.SENDER_TAG, "PacketReceiver ACK - " +  e.getMessage());
                    continue;
                }

                int payloadType = TLVPacketParser.parsePayloadType(packet.getData());
                int payloadDataLength = TLVPacketParser.parsePayloadLength(packet.getData());
                switch (payloadType)
                {
                    case TLVConstants.PAYLOAD_TYPE_ACK_DATA:
                    {
                        int[] ackData = TLVPacketParser.parseAckDataPacket(payloadDataLength, packet.getData());

                        // Only ids not yet flagged are counted, so duplicate acks for resent
                        // chunks do not inflate progress. An id that chunkFlags rejects with an
                        // exception is logged and skipped.
                        for (int i = 0; i < ackData.length; ++i) {
                            try {
                                if (!chunkFlags.isChunkReceived(ackData[i])) {
                                    chunkFlags.gotChunk(ackData[i]);
                                    numberOfChunksReceived++;
                                    updateProgress();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(FileSender.SENDER_TAG, "The culprit acksequenceID "+ackData[i]);
                            }
                        }
                        break;
                    }

                    case TLVConstants.PAYLOAD_TYPE_ASK:
                    {
                        TLVPacketParser.parseAskPacket(payloadDataLength, packet.getData());
                        break;
                    }

                    case TLVConstants.PAYLOAD_TYPE_CONFIRMATION:
                    {

                        int confirmationData = TLVPacketParser.parseConfirmationPacket(payloadDataLength, packet.getData());

                        int segmentIndex = getSegmentIndex(confirmationData);
                        Log.d(FileSender.SENDER_TAG, "Confirmation Segment Index "+segmentIndex+" mCurrentSegmentIndex "+currentSegmentIndex);
                        // A confirmation for an earlier segment does not move the index, but it is
                        // still answered with an ack confirmation below.
                        if (segmentIndex == currentSegmentIndex) {
                            mSegmentReceived = true;
                            currentSegmentIndex++;
                            Log.d(FileSender.SENDER_TAG, "mCurrentSegmentIndex after increment "+currentSegmentIndex+" mSegmentSizeArray Length "+segmentSizes.length);
                            // With three segments, confirming index 2 makes currentSegmentIndex 3,
                            // which is greater than 2, so the file counts as sent.
                            if (currentSegmentIndex > segmentSizes.length - 1) {
                                Log.i(FileSender.SENDER_TAG, "File sending complete");
                                isFileSent = true;
                            }
                        }

                        try {
                            Log.i(FileSender.SENDER_TAG, "Creating ACK Confirmation");
                            byte[] ackConfirmPacketData = TLVPacketCreator.createAckConfirmationPacket(confirmationData);
                            DatagramPacket ackPacket = new DatagramPacket(ackConfirmPacketData, ackConfirmPacketData.length, destAddress);
                            sendPacket(ackPacket);
                            // On completion the confirmation goes out four times in all, 20 ms
                            // apart. The loop ends after this pass, so no later repeat from the
                            // peer would be answered.
                            if (isFileSent){
                                Thread.sleep(20);
                                sendPacket(ackPacket);
                                Thread.sleep(20);
                                sendPacket(ackPacket);
                                Thread.sleep(20);
                                sendPacket(ackPacket);
                                Log.i(FileSender.SENDER_TAG, "Ack Confirmation sent for 4 time");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }

                    default:
                        break;

                }
            }
            // Runs on the receiver thread after its loop ends. Success is reported from here only,
            // never on timeout or stop.
            if (callBack != null && isFileSent) {
                callBack.onSent();
            }
            Log.i(SENDER_TAG, "Packet receiver thread stopped");
        }
    }

    private class PacketSender implements Runnable {

        private RandomAccessFile mRandSourceFile;
        /**
         * Set only by the ack timeout; decides whether the finally block reports failure.
         */
        private boolean ackRcvFailed = false;

        public PacketSender(File sourceFile) {
            try {
                mRandSourceFile = new RandomAccessFile(sourceFile, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }



        @Override
        public void run() {

            int currentPosition;
            int readCount;
            // One chunk: the file is read and sent MAX_DATA_SIZE_IN_SINGLE_PACKET bytes at a time.
            byte[] data = new byte[TLVConstants.MAX_DATA_SIZE_IN_SINGLE_PACKET];

            // Segment whose flags chunkFlags currently holds; it trails currentSegmentIndex until
            // the check below reinitializes the flags.
            int segmentIndex = 0;
            int segmentPosition;

            // Restart the silence timer here so the 30 seconds count from the first send, not from
            // construction.
            ackRecvTime = System.currentTimeMillis();

            try {
                while (!isFileSent && running && currentSegmentIndex <= segmentSizes.length - 1) {
                    // If the last segment has no chunks left, the transfer is marked done without
                    // waiting for its confirmation.
                    if ((chunkFlags.getNumberOfRemainingChunk() == 0) && (currentSegmentIndex == segmentSizes.length - 1)) {
                        isFileSent = true;
                    }

                    if (System.currentTimeMillis() - ackRecvTime > MAX_ACK_RECV_TIMEOUT) {
                        ackRcvFailed = true;
                        break;
                    }

                    // The receiver confirmed the segment, so the flags are rebuilt for the new
                    // segment with its own size before anything is sent from it.
                    if (segmentIndex < currentSegmentIndex) {
                        chunkFlags.reInitialize(currentSegmentIndex, segmentSizes[currentSegmentIndex]);
                        segmentIndex = currentSegmentIndex;
                        mSegmentReceived = false;
                    }

                    Log.d(FileSender.SENDER_TAG, "Segment index "+segmentIndex+" segment size "+segmentSizes[segmentIndex]);

                    // Each outer pass walks chunkFlags from its first position again. It sends
                    // what each position yields until getNext returns -2 or the segment is
                    // confirmed.
                    chunkFlags.resetGetPositionToFisrt();
                    segmentPosition = chunkFlags.getFisrtPosition();

                    do {
                        try {
                            // The sequence id is global across segments. For segment 1, position
                            // 5: 32768*1+5 = 32773, read from byte offset 32773*1024 = 33559552.
                            currentPosition = TLVConstants.MAX_SEGMENT_SIZE * segmentIndex + segmentPosition;

                            mRandSourceFile.seek((long) currentPosition * TLVConstants.MAX_DATA_SIZE_IN_SINGLE_PACKET);
                            readCount = mRandSourceFile.read(data);

                            // Past the end of the file read returns -1 and nothing is sent. A
                            // short final chunk is sent with its actual readCount.
                            if (readCount > 0) {
                                try {
                                    byte[] dataPacketData = TLVPacketCreator.createDataPacket(currentPosition, readCount, md5, data);
                                    dataPacket.setData(dataPacketData);
                                    dataPacket.setLength(dataPacketData.length);
                                    dataPacket.setSocketAddress(destAddress);

                                    sendPacket(dataPacket);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Log.d(FileSender.SENDER_TAG, "the current position which caused read count negative: "+segmentPosition);
                            }

                            // Paces sends at one chunk per PACKET_SENDING_INERVAL ms to avoid
                            // bursting the UDP link.
                            Thread.sleep(TLVConstants.PACKET_SENDING_INERVAL);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        segmentPosition = chunkFlags.getNext();
                        currentPosition = TLVConstants.MAX_SEGMENT_SIZE * segmentIndex + segmentPosition;
                        Log.d(FileSender.SENDER_TAG, "Current position "+segmentPosition);
                    } while (segmentPosition != -2 && !mSegmentReceived);

                }

            }
            catch (Exception e)
            {
                Log.d(FileSender.SENDER_TAG, "Exception inside while loop of send -" + e.getMessage());
                e.printStackTrace();
            }
            finally {

                try {
                    // Failure is reported only for the ack timeout. Exits through stop or
                    // exceptions call neither callback.
                    if (ackRcvFailed && !isFileSent) {
                        callBack.onSentFailed();
                    }

                    if (mRandSourceFile != null) {
                        mRandSourceFile.close();
                    }
                    // The receiver thread is waited for first, so its final acks go out before
                    // the socket closes.
                    try {
                        if (receiverThread != null) {
                            receiverThread.join();
                        }
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    // Nulling the field makes the receiver's socket check fail and break instead
                    // of calling receive on a closed socket.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                    Log.i(SENDER_TAG, "File sender thread stopped");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Throws FileNotFoundException when the path does not exist. Segment sizes are computed first
     * because chunkFlags is sized from segment 0.
     */
    public FileSender(String filePath, int localPort, InetSocketAddress destAddress, OnFileSent callback) throws java.io.FileNotFoundException
    {
        this.filePath = filePath;
        this.port = localPort;
        this.destAddress = destAddress;

        sourceFile = new File(this.filePath);
        callBack = callback;

        if (!sourceFile.exists()) { // if input file does not exists throw exception
            throw new java.io.FileNotFoundException();
        }

        segmentSizes = splitIntoSegments(sourceFile.length());
        chunkFlags = new FileFlagList(currentSegmentIndex, segmentSizes[currentSegmentIndex]);

        // The digest is taken over a constant string. Its hex form is sent as the md5 attribute of
        // every data packet.
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update("yeah sure data".getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] messageDigest = digest.digest();

        Log.d(SENDER_TAG, "filesender bound port " +localPort+" dest address "+ destAddress);
        dataPacket = new DatagramPacket(data, data.length);

        StringBuffer hexString = new StringBuffer();
        // two lowercase hex digits per byte
        for (int i=0; i<messageDigest.length; i++) {
            // Adding 0x100 forces three hex digits so leading zeros survive. For byte 0x0A:
            // 10+256=266 gives "10a", and substring(1) gives "0a".
            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
        }
        md5 = hexString.toString();
    }

    public void startSending()
    {
        // Binding and thread start happen off the caller's thread, so startSending returns at
        // once.
        Thread senderThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(SENDER_TAG, "Creating and connecting socket");
                    socket = null;

                    // the port the SDP names
                    int basePort = port;
                    int offset = 0;

                    // Tries port, then port+1, and so on, with no upper limit. If 5000 is busy,
                    // the socket ends up on 5001.
                    while (socket == null) { // try to bind to the socket until we succeed
                        try{
                            socket = new DatagramSocket(basePort + (offset++));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i(SENDER_TAG, "Socket Created at : "+socket.getLocalSocketAddress().toString());

                    // Gives receive a one-second timeout so PacketReceiver can notice stop and
                    // completion flags.
                    socket.setSoTimeout(1000);

                    Thread packetSenderThread = new Thread(new PacketSender(sourceFile));
                    packetSenderThread.start();

                    receiverThread = new Thread(new PacketReceiver());
                    receiverThread.start();


                } catch (Exception e) {
                    Log.e(SENDER_TAG, "Socket exeption inside start sending function");
                    e.printStackTrace();

                }
            }
        });
        senderThread.start();

    }

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    public void updateProgress() {
        // With 50 of 400 chunks acked: 12.5 rounds up to 13. If 6 was last recorded, 7 > 5, so 13
        // is logged and stored; 100 is always recorded.
        double progressPercentage = (numberOfChunksReceived / calculateTotalChunks(sourceFile.length())) * 100;
        progressPercentage = Math.ceil(progressPercentage);
        if (progressPercentage - currentProgressPercentage > 5 || progressPercentage == 100) {
            Log.d(SENDER_TAG, "progress percentage "+progressPercentage);
            currentProgressPercentage = (int) progressPercentage;
        }

    }

    /**
     * Besides clearing the running flag, interrupts the receiver thread so a sleep between
     * confirmation resends ends early.
     */
    @Override
    public void stopRunning() {
        super.stopRunning();
        running = false;
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
    }

}
