/*
 * Tracks which chunks of one segment have arrived. The slots still missing form a doubly linked
 * list threaded through an array by index, with HEAD and TAIL as end markers. The constructor
 * allocates the array once, and reInitialize reuses it for each later segment of equal or smaller
 * size. gotChunk maps a global sequence id to a slot, flags it and unlinks it, so mFirstPosition
 * and the getNext walk visit only missing slots. All methods that read or change this state hold
 * the instance lock, so threads sharing the list see consistent positions.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

public class FileFlagList {

    private static final String TAG = "Mkhan";
    /**
     * Negative so they can never collide with a slot index, which runs from 0 to size - 1.
     */
    public static final int HEAD = -1, TAIL = -2;
    private int mFirstPosition, mLastPosition;
    private int mCurrentGetPosition;
    private FileFlag[] mFileFlags;
    /**
     * Count of slots not yet flagged in the current segment; it reaches 0 when the whole segment
     * is in.
     */
    private int mChunkRemaning;
    private int mCurrentSegementIndex;
    private int mCurrentSize;

    private class FileFlag {
        public boolean flag = false;
        /**
         * Slot indexes of the neighbouring missing slots, or HEAD/TAIL at the ends of the list.
         */
        public int next = 0, prev = 0;

        public FileFlag() {
        }
    }

    public FileFlagList(int segmentIndex, int size) {
        this.mFileFlags = new FileFlag[size];
        for (int i = 0; i < this.mFileFlags.length; i++)
            this.mFileFlags[i] = new FileFlag();
        initFileFlags(segmentIndex, size);
    }

    /**
     * reinitialize with new segment
     * @param newSegmentIndex
     * @param newSize
     * @throws ArrayIndexOutOfBoundsException if newSize > initialized size
     */
    public synchronized void reInitialize(int newSegmentIndex, int newSize) throws ArrayIndexOutOfBoundsException {
        // Only the first newSize slots are rewritten, so a smaller segment reuses the array; a
        // larger one would index past it.
        if(newSize > mFileFlags.length)
            throw new ArrayIndexOutOfBoundsException("The new size must be less or equal to the initialized one");
        initFileFlags(newSegmentIndex, newSize);
    }

    private void initFileFlags(int segmentIndex, int size){
        synchronized (this){
            this.mCurrentSegementIndex = segmentIndex;
            this.mFirstPosition = 0;
            this.mLastPosition = size - 1;
            this.mCurrentGetPosition = mFirstPosition;
            this.mChunkRemaning = size;
            this.mCurrentSize = size;

            // The loop below tests the first position before the last, so slot 0 would get next =
            // 1; a single slot therefore gets HEAD and TAIL here instead.
            if (size == 1) {
                this.mFileFlags[0].prev = HEAD;
                this.mFileFlags[0].next = TAIL;
                this.mFileFlags[0].flag = false;
            } else
                for (int i = 0; i < size; i++) {
                    this.mFileFlags[i].flag = false;
                    if (i == mFirstPosition) {
                        this.mFileFlags[i].prev = HEAD;
                        this.mFileFlags[i].next = i + 1;
                    } else if (i == mLastPosition) {
                        this.mFileFlags[i].prev = i - 1;
                        this.mFileFlags[i].next = TAIL;
                    } else {
                        this.mFileFlags[i].prev = i - 1;
                        this.mFileFlags[i].next = i + 1;
                    }
                }
        }
    }

    public synchronized void gotChunk(int sequenceId) throws ArrayIndexOutOfBoundsException{
        int tempSegmentindex = sequenceId / TLVConstants.MAX_SEGMENT_SIZE;
        if (tempSegmentindex < this.mCurrentSegementIndex) {
            Log.d(TAG, "SequenceId from old segment so returning. The id :" + sequenceId);
            return;
        }
        // Converts a global id to a slot in this segment, e.g. id 1 * MAX_SEGMENT_SIZE + 5 in
        // segment 1 becomes slot 5; ids from later segments land at or past getSize and are
        // dropped below.
        sequenceId = sequenceId - (this.mCurrentSegementIndex * TLVConstants.MAX_SEGMENT_SIZE);
        if (sequenceId < 0 || sequenceId >= this.getSize()) {
            Log.d(TAG, "SequenceId outside current segment so returning. The id :" + sequenceId);
            return;
        }

        // Decrements on every call, even for a slot already flagged, so callers check
        // isChunkReceived first, as the receiver does.
        this.mChunkRemaning--;
        this.mFileFlags[sequenceId].flag = true;

        if (sequenceId == mFirstPosition && sequenceId == mLastPosition) {
            return;
        } else if (sequenceId == mFirstPosition) {
            // Removing the head: with missing slots 0<->1<->2, getting 0 sets slot 1's prev to
            // HEAD and makes 1 the first position.
            this.mFileFlags[this.mFileFlags[sequenceId].next].prev = HEAD;
            mFirstPosition = this.mFileFlags[sequenceId].next;
        } else if (sequenceId == mLastPosition) {
            this.mFileFlags[this.mFileFlags[sequenceId].prev].next = TAIL;
            mLastPosition = this.mFileFlags[sequenceId].prev;
        }
        else if(sequenceId > mFirstPosition || sequenceId < mLastPosition) {
            // Bridges the two neighbours, e.g. getting 1 from 0<->1<->2 links 0 directly to 2.
            this.mFileFlags[this.mFileFlags[sequenceId].next].prev = this.mFileFlags[sequenceId].prev;
            this.mFileFlags[this.mFileFlags[sequenceId].prev].next = this.mFileFlags[sequenceId].next;
        }
    }

    public synchronized int getFisrtPosition() {
        return this.mFirstPosition;
    }

    public synchronized int getLastPosition() {
        return this.mLastPosition;
    }

    public synchronized void resetGetPositionToFisrt() {
        this.mCurrentGetPosition = this.mFirstPosition;
    }

    public synchronized int getNext() throws ArrayIndexOutOfBoundsException {
            // Follows the next link from the current slot; after the last missing slot this
            // returns TAIL.
            this.mCurrentGetPosition = this.mFileFlags[this.mCurrentGetPosition].next;
        return this.mCurrentGetPosition;
    }

    public synchronized int getNumberOfRemainingChunk() {
        return this.mChunkRemaning;
    }

    /**
     *
     * @param sequenceId
     * @return true if chunk is received, otherise false
     * @throws ArrayIndexOutOfBoundsException
     */
    public synchronized boolean isChunkReceived(int sequenceId) throws ArrayIndexOutOfBoundsException{
        int tempSegmentindex = sequenceId / TLVConstants.MAX_SEGMENT_SIZE;
        if (tempSegmentindex < this.mCurrentSegementIndex) {
            Log.d(TAG, "SequenceId from old segment so returning. The id :" + sequenceId);
            // Ids from earlier segments, and ids outside the current one, both report true, so
            // callers treat them as already handled.
            return true;
        }
        sequenceId = sequenceId - (this.mCurrentSegementIndex * TLVConstants.MAX_SEGMENT_SIZE);
        if(sequenceId < 0 || sequenceId >= this.getSize()) {
            Log.d(TAG, "This sequenceId should not yet been received :| ");
            return true;
        }

        return this.mFileFlags[sequenceId].flag;
    }

    public synchronized int getSize(){
        return mCurrentSize;
    }
}
