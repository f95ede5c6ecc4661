/*
 * Resends one in-call signalling message on its own thread until a matching success arrives or the
 * tries run out. sendMessage resets the count and state, copies the message in under this object's
 * lock and wakes the loop. run copies it out, sends it through the SIP provider and waits before
 * the next try. onSuccessfulResponse clears the buffer only if its state matches the one last
 * sent. After the last try, a file-transfer INVITE is marked 404 and the next file is started, and
 * any state but DISCONNECT ends the call with BYE.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

public class InCallRetransmissionThread extends Thread {

	private SIPProvider sipProvider;
	private boolean isRunning;
	private ByteArray msg = new ByteArray(1400);
	private ByteArray temp = new ByteArray(1400);
	/**
	 * Base interval in milliseconds, used for the logged back-off value
	 */
	private final int SLEEP_TIME = 500; 
	/**
	 * Once the send count exceeds this, retransmission stops
	 */
	private final int MAX_COUNTER = 7;
	
	public static enum State {INVITE,ACCEPT,DISCONNECT,INVITE_FT}
	
	private volatile int sendCount;
	private State currentState;

	public InCallRetransmissionThread(SIPProvider sipProvider) {
		super();
		this.sipProvider = sipProvider;
	}
	
	public void startThread() {
		isRunning = true;
		start();
	}
	
	public void stopThread() {
		isRunning = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		
		while (isRunning) {
			try {
				// Counts 0 through 7 pass this test, so a message goes out at most eight times.
				// Sending the temp copy keeps the lock free while sendSignal runs.
				if (!msg.isEmpty() && sendCount <= MAX_COUNTER) {
					Log.i("icr"," icr test: sending message "+msg);
					synchronized (this) {
						temp.copy(msg);
					}
					sipProvider.sendSignal(temp);
					
					sendCount++;
					synchronized (this) {
						double sleepTime1 = SLEEP_TIME*Math.pow(2, (sendCount-1));
						Log.i("devlog", "icr : sendcount "+sendCount+" sleep : "+sleepTime1);
						// The wait is one second per send so far (1 s after the first send, 8 s
						// after the eighth), not the logged doubling value. DISCONNECT retries
						// every 200 ms, and a notify from sendMessage ends the wait early.
						if (currentState == State.DISCONNECT) wait(200);
						else wait((sendCount)*1000);
					}
					continue;
				}
				// retransmissions exhausted without a successful response
				if (sendCount>MAX_COUNTER) {
					if (currentState==State.INVITE_FT){
						sipProvider.fileSender.updateFileTransferStatus(sipProvider.fileSender.getActiveCallID(), 404);
						sipProvider.fileSender.processNextFile();
					}
					else if (currentState!=State.DISCONNECT) {
						Log.i("icr","Sending Bye : "+currentState+"  "+sendCount);
						sipProvider.bye();
					}
				}
				synchronized (this) {
					// Parks without a timeout until sendMessage notifies or stopThread interrupts.
					// onSuccessfulResponse does not notify, so a timed wait already under way runs
					// out first.
					if (msg.isEmpty() || sendCount > MAX_COUNTER) wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void sendMessage(ByteArray msg,State state) {
		sendCount=0;
		currentState = state;
		Log.i("icr"," icr pushed message "+msg);
		synchronized (this) {
			this.msg.copy(msg);
		}
		// started only once the message is in place, so a first run cannot find it empty and miss the notify
		if (!isAlive()) startThread();
		synchronized (this) {
			notify();
		}
	}
	
	public void onSuccessfulResponse(State messageState) {
		if (currentState==messageState) {
			Log.i("icr"," icr test: got successful message for "+messageState);
			synchronized (this) {
				msg.reset();
			}
			sendCount=0;
		}
	}

}
