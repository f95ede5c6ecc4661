/*
 * Queues outgoing files and sends them one at a time, each over its own SIP call id. A worker
 * thread takes the head entry without removing it and sends a SIP invite describing the file. It
 * then waits until processNextFile clears isSendingGoingOn. startFileSending creates a FileSender
 * for that call id and holds a Wi-Fi lock. The success, failure, error and bye handlers stop the
 * sender and write a delivery status (-1 queued, 100 sending, 200 sent, 404 failed). They then
 * remove the entry and call processNextFile, which releases the lock and wakes the worker.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSenderQueue 
{
	private SIPProvider sipProvider;
	/**
	 * The head entry is the one in progress; it stays until an outcome handler removes it by call
	 * id.
	 */
	private final ArrayList<MessageEntry> fileQueue;
	/**
	 * Guards fileQueue and is the monitor for all wait/notify between callers and the worker.
	 */
	private Object fileLock;
	/**
	 * One FileSender per call id. A second startFileSending for the same id is ignored while an
	 * entry exists.
	 */
	private HashMap<String, FileSender> senderMap;
	private FileSenderThread fileSenderThread;
	private WifiManager.WifiLock wifiLock;
	
	private DataHelper dataHelper;

	/**
	 * isSendingGoingOn holds the worker between files; isRunning ends its loop. Both are volatile
	 * because other threads write them.
	 */
	private volatile boolean isSendingGoingOn = false, isRunning = false;
	private String activeCallID = "";

	public FileSenderQueue(SIPProvider sipProvider)
	{
		this.sipProvider = sipProvider;
		fileLock = new Object();
		fileQueue = new ArrayList<MessageEntry>();
		senderMap = new HashMap<String, FileSender>();
		
		dataHelper = DataHelper.getInstance(sipProvider.getService());
		isRunning = true;
		fileSenderThread = new FileSenderThread();
		fileSenderThread.start();

		WifiManager wifi = (WifiManager) this.sipProvider.getService().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Created here but held only between startFileSending and processNextFile.
		wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	}

	class FileSenderThread extends Thread
	{
		public void run()
		{
			while (isRunning)
			{
                MessageEntry mEntry = null;
                synchronized(fileLock) {
                    while(fileQueue.size() == 0 && isRunning) {
                        try {
                            // The timed wait lets the loop recheck isRunning even if no notify
                            // arrives.
                            fileLock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(fileQueue.size() > 0)
                        mEntry = fileQueue.get(0);
                }
				if(mEntry != null)
                {
					isSendingGoingOn = true;
					activeCallID = mEntry.callerId;
					// substring(7) drops the seven-character "[file]:" prefix that addFile writes,
					// leaving the path.
					Log.i("FileSenderQueue", "Sending invite message to: "+mEntry.number+" "+mEntry.content.substring(7)+" "+mEntry.callerId);
					sipProvider.sendInviteMessage(new ByteArray(mEntry.number), new FileSDPDescriptor(mEntry.content.substring(7)), mEntry.callerId);
					
					synchronized (fileLock) {
						// Blocks until processNextFile clears isSendingGoingOn; the one-second
						// wait also rechecks isRunning.
						while (isSendingGoingOn && isRunning) {
							try {
								fileLock.wait(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	public void addfile(MessageEntry mEntry)
	{
		// -1 marks the entry as queued in the message log before it is added.
		mEntry.delivery_status = -1;

		dataHelper.createMessageLog(mEntry);
		synchronized (fileLock) {
			fileQueue.add(mEntry);
		}
		
		Log.i("FileSenderQueue", "file added: "+mEntry.number+" "+mEntry.content.substring(7)+" "+mEntry.callerId);

		try {
            // Restarts the worker if it was never started or has ended, for example after
            // stopThread.
            if (fileSenderThread == null ||
                    (fileSenderThread != null && !fileSenderThread.isAlive())) {
                fileSenderThread = new FileSenderThread();
                fileSenderThread.start();
            }
            synchronized (fileLock) {
				fileLock.notify();
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addFile(String number, String path)
    {
		MessageEntry mEntry = new MessageEntry();
		mEntry.time = System.currentTimeMillis();
		mEntry.number = number;
		mEntry.groupId = "";
		mEntry.status = 1;
		mEntry.content = "[file]:" + path;
		mEntry.type = 0;
		// The concatenated string serves as the SIP call id, the database key and the senderMap
		// key for this transfer.
		mEntry.callerId = number + System.currentTimeMillis() + Util.random() + path.hashCode();
		mEntry.delivery_status = -1;

		dataHelper.createMessageLog(mEntry);
		synchronized (fileLock) {
			fileQueue.add(mEntry);
		}
		
		Log.i("FileSenderQueue", "file added: "+mEntry.number+" "+mEntry.content.substring(7)+" "+mEntry.callerId);

        try {
            if (fileSenderThread == null ||
                    (fileSenderThread != null && !fileSenderThread.isAlive())) {
                fileSenderThread = new FileSenderThread();
                fileSenderThread.start();
            }
            synchronized (fileLock) {
                fileLock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void removeFromFileQueue(String callId)
	{
		synchronized (fileLock)
		{
			MessageEntry mEntry = null;
			Log.i("FileSenderQueue", "removeFromFileQueue: "+callId);
			// Removes only the first entry with this call id.
			for(MessageEntry fe : this.fileQueue)
			{
				if(fe.callerId.equals(callId))
				{
					mEntry = fe;
					break;
				}
			}
			
			if(mEntry != null)
			{
				fileQueue.remove(mEntry);
			}
		}
	}
	
	public String getActiveCallID()
	{
		Log.i("FileSenderQueue", "activeCallID : "+activeCallID);

		return activeCallID;
	}
	
	public void processNextFile() {
		Log.i("FileSenderQueue", "processNextFile : ");

		// Clearing the flag releases the worker's inner wait; the notify makes it react without
		// waiting out the one-second timeout.
		isSendingGoingOn = false;
		activeCallID = "";

		try {
			synchronized(fileLock) {
				fileLock.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}
	
	public void updateFileTransferStatus(String callerId, int percentage)
	{
		dataHelper.setMessageDeliveryStatus(callerId, (short) percentage);
	}
	
	public void startFileSending(int localPort, InetSocketAddress destAdd, String filePath, final String remoteNumber, final String callID) {
		try {
			Log.i("FileSenderQueue", "startFileSending : callID: "+callID+" path: "+filePath);

			// Skips a missing destination or a call id that already has a sender.
			if (destAdd == null || senderMap.get(callID) != null) return;

			senderMap.put(callID, new FileSender(filePath, localPort, destAdd, new FileSender.OnFileSent() {
				@Override
				public void onSent() {
					onFileSent(remoteNumber, callID);
				}

				@Override
				public void onSentFailed() {
					onFileSendingFailed(remoteNumber, callID);
				}

			}));
			senderMap.get(callID).startSending();

			// Status 100 marks the transfer as started; updateFileTransferStatus writes
			// percentages into the same field.
			dataHelper.setMessageDeliveryStatus(callID, (short) 100);
			try {
				wifiLock.acquire();
			} catch (Exception e) {
				Log.e("MobileDialer", "WifiLock: ", e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onFileSent(String number, String callId)
	{
		Log.i("FileSenderQueue", "onFileSent : callID: "+callId);

		try {
            FileSender fileSender = senderMap.get(callId);
            if (fileSender != null) {
                // Stopping the sender before removal interrupts its receiver thread; this handler
                // is itself called from that thread's onSent.
                fileSender.stopRunning();
                senderMap.remove(callId);
            }

            dataHelper.setMessageDeliveryStatus(callId, (short) 200);
            removeFromFileQueue(callId);
            isSendingGoingOn = false;
            processNextFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void onFileSendingFailed(String number, String callId)
	{
		Log.e("FileSenderQueue", "onFileSendingFailed : callID: "+callId);
        try {
            FileSender fileSender = senderMap.get(callId);
            if (fileSender != null) {
                fileSender.stopRunning();
                senderMap.remove(callId);
				// A bye is sent only when a sender existed for this call.
				sipProvider.sendByeMessageFT(callId);
            }

            dataHelper.setMessageDeliveryStatus(callId, (short) 404);
			removeFromFileQueue(callId);
			isSendingGoingOn = false;
			processNextFile();
            sipProvider.getService().showFileSendingFailedNotification(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Used when the SIP side reports an error before any sender exists, so no sender is stopped
	 * here.
	 */
	public void onFileSendingFailedForErrorMessage(int errCode, String number, String reason, String callId) {
		Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: "+callId+" reason: "+reason);

		removeFromFileQueue(callId);
		isSendingGoingOn = false;
		dataHelper.setMessageDeliveryStatus(callId, (short) 404);
		
		sipProvider.getService().showFileSendingFailedMessage(errCode, number, reason, callId);

		processNextFile();
	}
	
	public void stopFileSendingForBye(String number, String callId)
	{
		Log.e("FileSenderQueue", "stopFileSendingForBye : callID: "+callId);

		try {
            FileSender fileSender = senderMap.get(callId);

            if (fileSender != null) {
                fileSender.stopRunning();

                // The outcome follows whether the sender had finished when the bye arrived: 200 if
                // isFileSent, 404 otherwise.
                if (fileSender.isFileSent) {
                    dataHelper.setMessageDeliveryStatus(callId, (short) 200);
                }
                else {
                    dataHelper.setMessageDeliveryStatus(callId, (short) 404);
                    sipProvider.getService().showFileSendingFailedNotification(number);
                }
                senderMap.remove(callId);
            }
			removeFromFileQueue(callId);
			isSendingGoingOn = false;
			processNextFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void stopThread()
	{
		Log.i("FileSenderQueue", "stopThread");
		// The interrupt makes a pending wait throw; the worker catches it and exits because
		// isRunning is now false.
		isRunning = false;
		fileSenderThread.interrupt();
	}
}
