package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Shared by sender and receiver. Files are cut into 1024-byte chunks, and chunks are grouped into
 * segments of 32768, i.e. 32768 * 1024 = 33,554,432 bytes per segment. Sequence ids count chunks
 * from the start of the file.
 */
public abstract class FileProcessor {
    public static final String TAG_IMPORTANT = "FileProcessor_imp";

    protected DatagramSocket socket;
    protected File file;
    protected String fileName;
    protected int port;
    protected int currentSegment = 0;
    protected int[] segmentSizes;
    protected InetSocketAddress remoteAddress;
    protected FileFlagList fileFlagList;
    protected DatagramPacket dummyPacket;
    protected DatagramPacket ackPacket;
    public boolean running = true;

    /**
     * Calculates the total number of chunks needed for the given file length
     *
     * @param fileLength
     * @return number of total chunks for the given file
     */
    protected double calculateTotalChunks(long fileLength) {
        // An empty file still counts as one chunk, so there is always something to send and
        // acknowledge. For example, 2500 bytes gives ceil(2.44) = 3 chunks.
        double numberOfChunks = Math.ceil(fileLength / 1024.0);
        return numberOfChunks == 0 ? 1 : numberOfChunks;
    }

    /**
     * Split into multiple segments for the given file length.
     *
     * @param fileLength
     * @return Array for every segment's size in chunks ( except for the last
     * segment for which size is the remaining chunks)
     */
    protected int[] splitIntoSegments(long fileLength) {
        Log.d("FileProcessor", "Length " + fileLength);
        double numberOfChunks = calculateTotalChunks(fileLength);
        Log.d("FileProcessor", "Number of total chunks " + numberOfChunks);
        // For example, 40000 chunks gives 2 segments, of sizes 32768 and 40000 - 32768 = 7232.
        int numberOfSegments = (int) (Math.ceil(numberOfChunks / 32768.0));
        numberOfSegments = numberOfSegments == 0 ? 1 : numberOfSegments;
        int[] segments = new int[numberOfSegments];
        for (int i = 0; i < segments.length; i++) {
            if (i == segments.length - 1)
                segments[i] = (int) (numberOfChunks - 32768.0 * i);
            else
                segments[i] = TLVConstants.MAX_SEGMENT_SIZE;

            Log.d("FileProcessor", "segment number : " + i + "  segment size : " + segments[i]);
        }
        return segments;
    }

    /**
     * Returns Segment index for a sequence Id
     *
     * @param sequenceId sequence id
     * @return Segment index
     */
    protected int getSegmentIndex(int sequenceId) {
        // Id 32767 is in segment 0 and id 32768 is in segment 1.
        return sequenceId / TLVConstants.MAX_SEGMENT_SIZE;
    }

    protected void sendPacket(DatagramPacket mPacket) {
        // A missing packet or socket is logged and dropped rather than thrown, and send failures
        // are only logged, so callers never learn whether a packet went out.
        if (mPacket == null || socket == null) {
            Log.w("FileProcessor", "sendData: packet is null || mSocket is null");
            return;
        }
        try {
            Log.i("FileProcessor", "Local Socket:" + socket.getLocalSocketAddress() + " " +
                    "& Remote Address: " + mPacket.getSocketAddress().toString() + " PacketLength: " + mPacket.getLength());
            if (socket != null) {
                socket.send(mPacket);
            }
            else {
                Log.e("FileProcessor", "Socket  null" );
            }
        } catch (IOException e) {
            Log.e("FileProcessor", "Exeption in sendData " + e);
            e.printStackTrace();
        }
    }

    public void stopRunning() {
        running = false;
    }

    // MD5 related things

    /**
     * Gets the hex string of the checksum for a file object
     *
     * @param updateFile
     * @return hex string of the generated hash
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private static String hashFile(File updateFile, String algorithm) throws NoSuchAlgorithmException, IOException {

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(updateFile);

            MessageDigest digest = MessageDigest.getInstance(algorithm);

            byte[] bytesBuffer = new byte[1024];
            int bytesRead;

            // Digests the file in 1024-byte reads so the whole file never has to be held in
            // memory.
            while ((bytesRead = inputStream.read(bytesBuffer)) != -1) {
                digest.update(bytesBuffer, 0, bytesRead);
            }

            byte[] hashedBytes = digest.digest();
            return bytesToHex(hashedBytes);

        } catch (NoSuchAlgorithmException ex) {
            throw new NoSuchAlgorithmException("Could not generate hash from file", ex);
        } finally {
            // Closed in finally so the stream is released even when reading throws.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static String generateMD5(File fileObj) throws NoSuchAlgorithmException, IOException {
        return hashFile(fileObj, "MD5");
    }

    protected static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a
            // leading zero; 0x0a becomes "10a", then "0a".
            result.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }
}
