/*
 * Ring buffer of preallocated Packets for one producer and one blocking consumer. enqueue returns
 * a slot's Packet for the producer to fill in place rather than taking one. dequeue waits until
 * the ring is non-empty and until enough entries are queued to satisfy the jitter threshold.
 * firstIndex == lastIndex means empty, and when the tail catches the head the oldest entry is
 * dropped. A separate seqList remembers recent sequence numbers for duplicate filtering.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;
import java.util.Arrays;

public class PacketQueue implements Serializable {
    private static final long serialVersionUID = -7652859439130948553L;

    private int size;
    private int firstIndex;
    private int lastIndex;
    private Packet[] queue;
    private int[] seqList;
    private int jitter;
    private boolean waiting;

    public PacketQueue(int s, int d) {
        size = s;
        seqList = new int[size];
        Arrays.fill(seqList, -1);

        queue = new Packet[size];
        for (int i = 0; i < size; i++)
            queue[i] = new Packet(d);
        lastIndex = firstIndex = 0;
        jitter = 1;
        waiting = false;
    }

    /**
     * j is how many entries must be queued before a waiting consumer is woken. The two-argument
     * constructor uses 1.
     */
    public PacketQueue(int s, int d, int j) {
        size = s;
        seqList = new int[size];
        Arrays.fill(seqList, -1);
        queue = new Packet[size];
        for (int i = 0; i < size; i++)
            queue[i] = new Packet(d);
        lastIndex = firstIndex = 0;
        jitter = j;
        waiting = false;
    }

    /**
     * Loops while empty and returns null if interrupted. The returned object remains in the ring
     * and is refilled by a later enqueue once the ring wraps.
     */
    public synchronized Packet dequeue() {
        while (isEmpty()) {
            waiting = true;
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
        Packet p = queue[firstIndex];
        firstIndex = (firstIndex + 1) % size;

        return p;
    }

    /**
     * If advancing the tail lands on the head, the head moves forward one, dropping the oldest
     * entry. With size 4, first 0 and last 3, last becomes 0 and first becomes 1.
     */
    public synchronized Packet enqueue() {
        lastIndex = (lastIndex + 1) % size;
        if (isEmpty()) {
            firstIndex = (lastIndex + 1) % size;
        }
        if (waiting && !isEmpty() && shouldNotify(jitter)) {
            waiting = false;
            notify();
        }

        return queue[lastIndex];
    }

    /**
     * Despite the name, this steps the head back and puts o there, so o is the next packet
     * dequeued.
     */
    public synchronized void addToTail(Packet o) {
        firstIndex = (firstIndex - 1 + size) % size;

        if (waiting && !isEmpty()) {
            waiting = false;
            notify();
        }

        queue[firstIndex] = o;
    }

    /**
     * Steps the tail back one, discarding the newest entry, without any empty check.
     */
    public synchronized void deleteLast() {
        lastIndex = (lastIndex - 1 + size) % size;
    }

    /**
     * One bubble pass over the occupied range. A packet can move forward many slots but back only
     * one, so this is not a full sort.
     */
    public void reorder() {
        synchronized (this) {
            for (int i = firstIndex; (lastIndex > firstIndex && i < lastIndex - 1)
                    || (lastIndex < firstIndex && i < lastIndex + size - 1); i++) {

                if (queue[(i % size)].getSequenceNo() > queue[((i + 1) % size)]
                        .getSequenceNo()) {
                    swap((i % size), ((i + 1) % size));
                }
            }
        }
    }

    private void swap(int i, int j) {
        Packet temp = queue[i];
        queue[i] = queue[j];
        queue[j] = temp;
    }

    /**
     * Keeps one remembered number per slot seqNo % size. With size 100, 105 then 5 share slot 5,
     * so a later 105 is accepted again.
     */
    public boolean isUniqueSequence(int seqNo) {
        int index = seqNo % size;
        if (seqList[index] == seqNo) {
            return false;
        }
        seqList[index] = seqNo;
        return true;
    }

    public boolean shouldNotify(int jitter) {
        // Counts entries across the wrap. With size 8, first 6 and last 2, this gives (2 - 6 + 8)
        // % 8 = 4.
        int len = (lastIndex - firstIndex + size) % size;
        return (len >= jitter);
    }

    public boolean isEmpty() {
        return (lastIndex == firstIndex);
    }

    /**
     * Full means one slot is still free, because a completely used ring would look empty.
     */
    public boolean isFull() {
        int len = (lastIndex - firstIndex);
        return (len == -1 || len == size - 1);
    }

    /**
     * Clears only the duplicate history, not the queued packets.
     */
    public void reset() {
        for (int i = 0; i < seqList.length; i++) {
            seqList[i] = -1;
        }
    }
}
