/*
 * Same queue interface as PacketQueue, backed by a PriorityQueue so dequeue returns the lowest
 * sequence number held. Callers pass in their own Packets instead of filling preallocated slots.
 * At capacity the lowest-numbered packet is evicted to make room. A consumer blocked on an empty
 * queue is woken by enqueue once the queue holds at least jitter packets. The same slot-based
 * seqList filters duplicate sequence numbers.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

public class PriorityPacketQueue implements Serializable {

    private static final long serialVersionUID = -7652859439130948553L;

    private int size;
    private PriorityQueue<Packet> queue;
    private int[] seqList;
    private int jitter;
    private boolean waiting;

    public PriorityPacketQueue(int s, int d) {
        size = s;
        seqList = new int[size];
        Arrays.fill(seqList, -1);
        queue = new PriorityQueue<Packet>(this.size, new Comparator<Packet>() {

            @Override
            public int compare(Packet lhs, Packet rhs) {
                // Plain ascending integer order, with no handling of sequence numbers that wrap
                // around.
                return lhs.getSequenceNo() - rhs.getSequenceNo();
            }
        });

        jitter = 1;
        waiting = false;
    }

    public PriorityPacketQueue(int s, int d, int j) {
        size = s;
        seqList = new int[size];
        Arrays.fill(seqList, -1);
        queue = new PriorityQueue<Packet>(this.size, new Comparator<Packet>() {

            @Override
            public int compare(Packet lhs, Packet rhs) {
                return lhs.getSequenceNo() - rhs.getSequenceNo();
            }
        });
        jitter = j;
        waiting = false;

        Log.d("PriorityPacketQueue", "initializing queue with size: " + size + " and jitter: " + jitter);
    }

    /**
     * Waits at most once when empty. If woken or interrupted while still empty, poll returns null.
     */
    public synchronized Packet dequeue() throws Exception {
        if (isEmpty()) {
            waiting = true;
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Packet p;
        try {
            p = queue.poll();
        } catch (Exception e) {
            throw e;
        }
        return p;
    }

    /**
     * The wake-up check runs before the add, so it compares the size before this packet is
     * counted. The lock stays held, so the woken consumer still sees the new packet. When full,
     * the head, which is the lowest sequence number, is removed first.
     */
    public synchronized void enqueue(Packet p) throws Exception {
        if (waiting && !isEmpty() && shouldNotify(jitter)) {
            waiting = false;
            notify();
        }
        try {
            if (isFull()) {
                queue.remove();
            }
            queue.add(p);
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * The position is set only by sequence number, so this is the same as enqueue.
     */
    public synchronized void addToTail(Packet o) throws Exception {
        enqueue(o);
    }

    public boolean isUniqueSequence(int seqNo) {
        int index = seqNo % size;
        if (seqList[index] == seqNo) {
            return false;
        }
        seqList[index] = seqNo;
        return true;
    }

    public boolean shouldNotify(int jitter) {

        return (queue.size() >= jitter);
    }

    public boolean isEmpty() {
        return (queue.size() == 0);
    }

    public boolean isFull() {
        return (queue.size() >= size);
    }

    /**
     * Clears both the duplicate history and all queued packets, unlike PacketQueue.reset.
     */
    public void reset() {
        for (int i = 0; i < seqList.length; i++) {
            seqList[i] = -1;
        }

        queue.clear();
    }
}
