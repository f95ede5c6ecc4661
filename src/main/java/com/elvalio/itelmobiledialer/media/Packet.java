/*
 * Holds one datagram's bytes with a sequence number, a length and payload positions. MediaDataRecv
 * fills these, PacketQueue preallocates and reuses the objects, and PriorityPacketQueue orders
 * them by sequence number.
 */
package com.elvalio.itelmobiledialer.media;

public class Packet {

    /**
     * The constructors that take no sequence number set -1, meaning none assigned yet.
     */
    private int sequenceNo;
    private int payloadEndPosition = 0;
    private int payloadStartPosition = 0;
    private int bufferOffset = 0;


    /**
     * It may differ from data.length, because MediaDataRecv allocates the array larger than the
     * received bytes and then sets length itself.
     */
    private int length;
    private byte[] data;

    public Packet(int len) {
        this.sequenceNo = -1;
        this.length = len;
        this.data = new byte[len];


    }

    /**
     * The given array is stored, not copied, so later writes by the caller show through.
     */
    public Packet(int seqno, int len, byte[] data) {
        this.sequenceNo = seqno;
        this.length = len;
        this.data = data;
    }

    public Packet(byte[] data) {
        this.sequenceNo = -1;
        this.length = data.length;
        this.data = data;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int sno) {
        this.sequenceNo = sno;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int len) {
        this.length = len;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getPayloadEndPosition() {
        return payloadEndPosition;
    }

    public void setPayloadEndPosition(int payloadEndPosition) {
        this.payloadEndPosition = payloadEndPosition;
    }

    public int getPayloadStartPosition() {
        return payloadStartPosition;
    }

    public void setPayloadStartPosition(int payloadStartPosition) {
        this.payloadStartPosition = payloadStartPosition;
    }

    public int getBufferOffset() {
        return bufferOffset;
    }

    public void setBufferOffset(int bufferOffset) {
        this.bufferOffset = bufferOffset;
    }
}
