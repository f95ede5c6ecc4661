/*
 * Receives a file over UDP in numbered chunks grouped into segments and writes each chunk straight
 * to its offset in the destination file. startReceiving binds a socket on a background thread and
 * sends two-byte packets to the sender until data arrives or 5 s pass. It then starts
 * PacketReceiver, which loops on socket reads. For each data chunk of the current segment it
 * records the chunk in fileFlagList, acknowledges ids in batches and writes the bytes. Once the
 * segment is complete it sends a confirmation holding the segment's last id. An ack confirmation
 * from the sender advances currentSegment, which the loop picks up by reinitializing fileFlagList;
 * after the last segment, or after 30 silent seconds, the listener is told of success or failure.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;


import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class FileReceiver extends FileProcessor {

    public static final String RECEIVER_TAG = "FileReceiver";
    /**
     * Consecutive 1 s receive timeouts allowed before giving up, so about 30 seconds without any
     * packet ends the transfer.
     */
    public static final int MAX_NOT_RECEIVED_COUNT = 30;
    /**
     * One chunk's payload plus 256 bytes for the fields parsed around it in each packet.
     */
    private static int RECEIVER_PACKET_BUFFER_SIZE = TLVConstants.MAX_DATA_SIZE_IN_SINGLE_PACKET * 1 + 256;

    private OnFileReceived oFR;
    public boolean fileReceived = false;
    /**
     * Kept as a double so the division in updateProgress is done in floating point.
     */
    private double numberOfChunksReceived = 0;
    private int currentProgressPercentage = 0;
    private Thread receiverThred = null;
    private ProgressBar mProgressBar;

    private long mFileLength;

    private byte[] dummyData = {0, 0};
    /**
     * Only the initial buffer of ackPacket; each ack send replaces it with the bytes built by
     * TLVPacketCreator.
     */
    private byte[] data = new byte[1400];
    /**
     * Counts consecutive receive timeouts and is reset by every packet that arrives.
     */
    private int notReceivedCount = 0;

    /**
     * Volatile because it is cleared from the timer thread and the receive thread while
     * dummyPacketSender reads it.
     */
    private volatile boolean sendDummypacket = true;
    private Timer dummyPacketStopTimer = null;
    /**
     * A single Thread object, which Java allows to start only once, so startSendingDummypacket can
     * run once per instance.
     */
    private Thread dummyPacketSender = new Thread(new Runnable() {

        @Override
        public void run() {
            while (sendDummypacket) {
                try {
                    sendPacket(dummyPacket);
                    // Sends every 50 ms; exceptions, including an interrupt during sleep, are
                    // logged and the loop keeps going while the flag is set.
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    });

    /**
     * file will be saved at phone directory with the given fileName
     *
     * @param fileName
     * @param fileLength
     * @param port
     * @param remoteAddress
     */
    public FileReceiver(String fileName, long fileLength, int port, InetSocketAddress remoteAddress) {
        this.mFileLength = fileLength;
        this.fileName = fileName;
        this.port = port;
        this.remoteAddress = remoteAddress;
        // This constructor uses the given name as the path unchanged and builds neither
        // dummyPacket nor ackPacket.
        this.file = new File(this.fileName);
        this.segmentSizes = splitIntoSegments(this.mFileLength);
        this.fileFlagList = new FileFlagList(currentSegment, segmentSizes[currentSegment]);
    }

    /**
     * @param fileSdpDescriptor data about file
     * @param boundPort         bound port for local receiver
     * @param sourceAddress     source address of the sender
     * @param oFR               on receive listener
     */
    public FileReceiver(FileSDPDescriptor fileSdpDescriptor, int boundPort, InetSocketAddress sourceAddress, OnFileReceived oFR) {
        this.oFR = oFR;
        // The size string must parse as an int, so a non-numeric value throws
        // NumberFormatException here, and sizes are limited to the int range.
        this.mFileLength = Integer.parseInt(fileSdpDescriptor.getFileSize());
        fileName = fileSdpDescriptor.getFileName();
        // keep only the last path component so a remote name cannot leave the target directory
        String safeFileName = new File(fileSdpDescriptor.getFileName()).getName();
        File directory = new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer" + File.separator + "files");
        // if we can't get ItelMobileDialer directory, set the file location to default external storage
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // If mkdirs failed, the path is not a directory and the file goes straight under the
        // external storage root.
        if (directory.isDirectory()) {
            file = new File(directory, safeFileName);
        } else {
            file = new File(Environment.getExternalStorageDirectory(), safeFileName);
        }
        Log.d(RECEIVER_TAG, "Receiving file path: "+file.getAbsolutePath());
        port = boundPort;
        remoteAddress = sourceAddress;
        dummyPacket = new DatagramPacket(dummyData, dummyData.length);
        dummyPacket.setSocketAddress(remoteAddress);

        ackPacket = new DatagramPacket(data, data.length);
        segmentSizes = splitIntoSegments(mFileLength);
        fileFlagList = new FileFlagList(currentSegment, segmentSizes[currentSegment]);
        Log.d("FileReceiver", "filereceiver bound port " + port + " dest address " + remoteAddress);
    }

    public String getFilePath(){
        return file != null? file.getAbsolutePath() : null;
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void updateProgress() {
        // Rounds up, e.g. 3 of 50 chunks gives 6 and 4 of 50 gives 8.
        double progressPercentage = Math.ceil(numberOfChunksReceived / calculateTotalChunks(mFileLength) * 100);
        Log.d(RECEIVER_TAG, "progress percentage " + progressPercentage);

        // Stores the value only after a jump of more than 5 points, or on reaching 100: from 6,
        // the value 8 is skipped and 12 is stored.
        if (progressPercentage - currentProgressPercentage > 5 || progressPercentage == 100) {
            currentProgressPercentage = (int) progressPercentage;
        }
    }


    /**
     * Initializes file receiver, creates random destination file and starts
     * runnable PacketReceiver.
     */
    public void startReceiving() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(RECEIVER_TAG, "Creating and connecting socket");
                    socket = null;
                    // Tries consecutive ports upward from the one the SDP names until one binds.
                    int port_start = port;
                    int i = 0;
                    while (socket == null) {
                        try {
                            socket = new DatagramSocket(port_start + i++);
                            // The 1 s timeout makes each receive return at least once a second, so
                            // the loop can check running and count silent seconds.
                            socket.setSoTimeout(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i(RECEIVER_TAG, "Socket Created at : " + socket.getLocalSocketAddress().toString());

                    // The dummy sender needs the socket, so it starts only after a bind succeeds.
                    startSendingDummypacket();      // Start sending dummy packets.
                    
                    receiverThred = new Thread(new PacketReceiver(file));
                    receiverThred.start();
                } catch (Exception e) {
                    Log.e(RECEIVER_TAG, "Socket exeption inside Start receiving function");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void stopRunning() {
        super.stopRunning();
        running = false;
        if (receiverThred != null) {
            // The receive loop checks running at the top of each pass, so it ends after the
            // current receive returns or times out.
            receiverThred.interrupt();
        }
    }

    public interface OnFileReceived {
        public void onReceive(File file);
        public void onReceiveFailed();
    }

    /**
     * Class PacketReceiver, handles file packets. Contains an array for sequence ids. At first the
     * sequence ids for received packets are stored in this array and when it's full or the last packet
     * of the last segment is received then a single confirmation packet with array data containing the
     * sequence ids is sent to the source address.
     */
    private class PacketReceiver implements Runnable {
        private RandomAccessFile mRandDestFile;
        private File file;
        private int mAcksequenceIdArrayIndex = 0;
        /**
         * Holds the ids to acknowledge next; slots are overwritten as the index wraps, and each
         * ack sends only the entries filled since the last one.
         */
        private int[] mAcksequenceIdArray = new int[TLVConstants.MAX_PACKET_BEFORE_SENDING_ACK];

        public PacketReceiver(File file) {
            this.file = file;
            try {
                mRandDestFile = new RandomAccessFile(file, "rw");
            } catch (Exception e) {
                Log.w(RECEIVER_TAG, "Could not create destination file : " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            byte[] data = new byte[RECEIVER_PACKET_BUFFER_SIZE];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                int tempSegmentIndex = 0;

                while (running && !fileReceived && notReceivedCount < MAX_NOT_RECEIVED_COUNT) {
                    // A failed open in the constructor leaves this null, so the loop stops on its
                    // first pass and the finally block reports failure.
                    if (mRandDestFile == null) {
                        if (fileReceived) {
                            oFR.onReceive(file);
                        }
                        stopSendingDummyPacket();
                        Log.d(RECEIVER_TAG, "mRandDestFile is null. Stopping file receiving.");
                        break;
                    }

                    // currentSegment is advanced by an ack confirmation in an earlier pass; the
                    // flag list is rebuilt for the new segment's size, and the bound check stops
                    // at the last segment.
                    if (tempSegmentIndex < currentSegment && currentSegment < segmentSizes.length) {
                        fileFlagList.reInitialize(currentSegment, segmentSizes[currentSegment]);
                        tempSegmentIndex = currentSegment;
                    }

                    try {
                        Log.d(RECEIVER_TAG, "Waiting for receiving data");
                        socket.receive(packet);
                        // Any arriving packet shows the path is open, so the periodic dummy
                        // packets stop and the silence counter resets.
                        stopSendingDummyPacket();
                        notReceivedCount = 0;
                    } catch (SocketTimeoutException es) {
                        try {
                            notReceivedCount++;
                            // While idle, one dummy packet goes out per timeout, i.e. about once a
                            // second.
                            sendPacket(dummyPacket);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        Log.e(RECEIVER_TAG, "FileReceiver sending dummy data - " + es.getMessage());
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(RECEIVER_TAG, "FileReceiver PacketReceiver Socket receive function - " + e.getMessage());
                        continue;
                    }
                    // getData returns the whole buffer, so the parser reads the type and length
                    // fields from the start of the latest packet.
                    int packetType = TLVPacketParser.parsePayloadType(packet.getData());
                    int packetLength = TLVPacketParser.parsePayloadLength(packet.getData());
                    switch (packetType) {
                        case TLVConstants.PAYLOAD_TYPE_DATA: // receiving data packet
                            if (currentSegment < segmentSizes.length) {
                                DataPacket newDataPacket = TLVPacketParser.parseDataPacket(packetLength, packet.getData());

                                // Only chunks of the current segment that lie within the file's
                                // chunk count are acknowledged and written; anything else falls
                                // through to the completion check.
                                if (currentSegment == getSegmentIndex(newDataPacket.sequenceId)
                                        && isSequenceIdInFile(newDataPacket.sequenceId)) {

                                    //this array will store the received packet's sequence id. When the array is full, then a positive
                                    //ack packet is sent with this sequence ids. The array holds 10 ids
                                    mAcksequenceIdArray[mAcksequenceIdArrayIndex] = newDataPacket.sequenceId;

                                    // The index is compared with 9 directly, which is the last
                                    // slot of a 10-element array.
                                    if(mAcksequenceIdArrayIndex == 9){
                                        try {
                                            byte[] temp = TLVPacketCreator.createAckDataPacket(mAcksequenceIdArray,
                                                    TLVConstants.MAX_PACKET_BEFORE_SENDING_ACK);
                                            ackPacket.setData(temp);
                                            ackPacket.setLength(temp.length);
                                            ackPacket.setSocketAddress(remoteAddress);
                                            sendPacket(ackPacket);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                    else if(fileFlagList.getNumberOfRemainingChunk() <= (mAcksequenceIdArrayIndex + 1)){
                                        //in this case do not wait for array to become full, send now
                                        try {
                                            byte[] temp = TLVPacketCreator.createAckDataPacket(mAcksequenceIdArray,
                                                    (mAcksequenceIdArrayIndex + 1));
                                            ackPacket.setData(temp);
                                            ackPacket.setLength(temp.length);
                                            ackPacket.setSocketAddress(remoteAddress);
                                            sendPacket(ackPacket);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }

                                    // Wraps back to slot 0 after each full batch of 10.
                                    mAcksequenceIdArrayIndex = (mAcksequenceIdArrayIndex + 1)%TLVConstants.MAX_PACKET_BEFORE_SENDING_ACK;   //in here there will be total 10 elements

                                    // Retransmitted chunks are acknowledged again above but must
                                    // not lower the remaining count or the progress twice.
                                    if(!fileFlagList.isChunkReceived(newDataPacket.sequenceId)) {
                                        fileFlagList.gotChunk(newDataPacket.sequenceId);
                                        numberOfChunksReceived++;
                                        updateProgress();
                                    }
                                    try {
                                        if (mRandDestFile != null) {
                                            // Casts to long before multiplying so large ids do not
                                            // overflow int; chunk 5 lands at byte 5 *
                                            // MAX_DATA_SIZE_IN_SINGLE_PACKET.
                                            mRandDestFile.seek((long) newDataPacket.sequenceId * TLVConstants.MAX_DATA_SIZE_IN_SINGLE_PACKET);
                                            mRandDestFile.write(newDataPacket.data);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(RECEIVER_TAG, "Unable to write file " + e.getMessage());
                                    }
                                }
                                // Runs for every data packet while the count is 0, so duplicates
                                // of late chunks resend the confirmation.
                                if (fileFlagList.getNumberOfRemainingChunk() == 0) {
                                    // Global id of the segment's last chunk, e.g. for sizes
                                    // {MAX_SEGMENT_SIZE, 7232} the second segment ends at
                                    // MAX_SEGMENT_SIZE + 7231.
                                    int sequEndId = currentSegment * TLVConstants.MAX_SEGMENT_SIZE + segmentSizes[currentSegment] - 1;
                                    try {
                                        byte[] temp = TLVPacketCreator.createConfirmationPacket(sequEndId);
                                        ackPacket.setData(temp);
                                        ackPacket.setLength(temp.length);
                                        ackPacket.setSocketAddress(remoteAddress);
                                        sendPacket(ackPacket);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // On the last segment the confirmation is sent three more
                                    // times at growing gaps of 20, 40 and 80 ms, and the loop then
                                    // exits because fileReceived is set.
                                    if (currentSegment == segmentSizes.length - 1) {
                                        try {
                                            fileReceived = true;
                                            Thread.sleep(20);
                                            sendPacket(ackPacket);
                                            Thread.sleep(40);
                                            sendPacket(ackPacket);
                                            Thread.sleep(80);
                                            sendPacket(ackPacket);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        case TLVConstants.PAYLOAD_TYPE_ACK_CONFIRMAIION://receiving positive ack packet
                            // The segment advances only when the parsed sequence id falls in the
                            // current segment, so a confirmation repeated for an earlier segment
                            // is ignored.
                            int nextSendSeq = TLVPacketParser.parseAckConfirmationPacket(packetLength, packet.getData());
                            if (getSegmentIndex(nextSendSeq) == currentSegment) {
                                currentSegment++;
                                // Moving past the last segment counts as success even if no final
                                // data confirmation was sent from this side.
                                if (currentSegment > segmentSizes.length - 1) {
                                    Log.d(RECEIVER_TAG, "File receive complete");
                                    fileReceived = true;
                                    running = false;
                                }
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(RECEIVER_TAG, "Exception inside while loop of receive : " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // Exactly one of the two callbacks fires per run when a listener is set.
                    if (oFR != null) {
                        if (fileReceived) {
                            oFR.onReceive(file);
                        } else {
                            oFR.onReceiveFailed();
                        }
                    }
                    if (mRandDestFile != null)
                        mRandDestFile.close();
                    if (socket != null) {
                        // Setting the field to null makes later sendPacket calls from the dummy
                        // sender return early instead of using a closed socket.
                        socket.close();
                        socket = null;
                    }
                    Log.i(RECEIVER_TAG, "File receiver thread stopped");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isSequenceIdInFile(int sequenceId) {
        // Compares against the chunk count for the whole file, e.g. 2500 bytes gives 3 chunks, so
        // ids 0 to 2 pass; an empty file still has chunk 0.
        return sequenceId >= 0 && sequenceId < calculateTotalChunks(mFileLength);
    }

    public static class DataPacket {
        public int sequenceId = 0;
        public byte[] data;
        public String md5String = null;
    }

    /**
     * The timer stops the sender after 5 s even if no packet has arrived; the receive loop then
     * sends one dummy per timeout instead.
     */
    private void startSendingDummypacket() {

        sendDummypacket = true;
        dummyPacketSender.start();
        dummyPacketStopTimer = new Timer();
        dummyPacketStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopSendingDummyPacket();
            }
        }, 1000 * 5);  // stop sending dummy packets after 5 seconds
    }

    /**
     * Synchronized because the timer thread and the receive thread can both call it; once the
     * timer is cancelled and nulled, later calls only clear the flag.
     */
    private synchronized void stopSendingDummyPacket() {

        sendDummypacket = false;
        if(dummyPacketStopTimer != null) {
            dummyPacketStopTimer.cancel();
            dummyPacketStopTimer = null;
        }
    }
}
