/*
 * Background loop that reads datagrams from a socket and passes each to
 * MediaDataRecv.processMediaData. While SIPProvider.playRBTFlag is set, it calls the player's
 * playRBT instead of reading. It starts paused; resumeReceiving supplies a socket and wakes it,
 * and closeReceiver ends the loop by clearing running and closing the socket.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ReceiverThread extends Thread {

    /**
     * Read once without the lock for speed, then checked again under the monitor so a resume that
     * already notified is not missed.
     */
    public volatile boolean paused;

    private SIPProvider sipProvider;
    private MediaDataRecv receiver;
    private volatile boolean running;
    private MediaDataPlayer playerThread;
    public DatagramSocket mSocket = null;

    public ReceiverThread(SIPProvider p, MediaDataPlayer player, MediaDataRecv r, DatagramSocket socket) {
        mSocket = socket;
        sipProvider = p;
        playerThread = player;
        receiver = r;
        running = true;
        paused = true;
        Log.d("ReceiverThread", "Receiver created");
    }

    public void pauseReceiving() {
        paused = true;
    }

    /**
     * The socket swap and notify happen under the same monitor the loop waits on.
     */
    public void resumeReceiving(DatagramSocket socket) {
        Log.d("ReceiverThread", "resumeReceiving");
        synchronized (this) {
            mSocket = socket;
            paused = false;
            this.notify();
        }
    }

    @Override
    public void run() {
        running = true;
        // Received datagrams longer than 800 bytes are truncated by DatagramSocket.receive.
        byte[] buffer = new byte[800];
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
        Log.d("ReceiverThread", "Receiver started");
        while (running) {
            if (sipProvider.playRBTFlag) {
                Log.d("ReceiverThread", "Play RBT");
                playerThread.playRBT();
            } else {
                if (paused) {
                    //wait
                    synchronized (this) {
                        try {
                            if (paused) {
                                Log.d("ReceiverThread", "Going to wait");
                                // There is no loop around wait, so any wake-up, including an
                                // interrupt, goes on to the receive step.
                                this.wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Log.d("ReceiverThread", "Receiver resumed");
                        }
                    }
                }

                // receive shrinks the packet length to the last datagram's size, so resetting the
                // data restores the full 800-byte capacity.
                dp.setData(buffer);
                try {
                    // With no socket yet, nothing is read and the loop simply goes round again.
                    if (mSocket != null) {
                        mSocket.receive(dp);
                        receiver.processMediaData(dp);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Receive errors are logged and reading continues. The loop exits only once
                    // closeReceiver has cleared running.
                    if (!running) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * running is cleared first, so the exception caused by closing the socket ends the loop.
     * interrupt wakes a thread parked in wait.
     */
    public void closeReceiver() {
        Log.d("ReceiverThread", "Requested for closing..");
        running = false;
        interrupt();
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.close();
        }

    }
}
