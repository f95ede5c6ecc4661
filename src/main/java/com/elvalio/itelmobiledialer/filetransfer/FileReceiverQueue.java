/*
 * Tracks incoming file transfers by call ID, creating one receiver per call and logging each
 * transfer as a message entry marked unfinished. A receiver's completion or failure callback
 * routes back into onFileReceived or onFileTransferFailed, and a BYE for the call goes to
 * stopFileReceivingForBye. Each of these end paths stops the receiver, updates the stored delivery
 * status, removes the map entry and releases the shared Wi-Fi lock if it is held. The lock is
 * acquired only after a receiver has started and its log entry is written.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * This is a queue for receiving files. Each receiver is kept by the call ID of
 * its transfer.
 * 
 */
public class FileReceiverQueue {

	// if true, then file receiving is in progress
	private boolean isFileReceiving = false;

	/**
	 * Open receivers by call ID; an entry lives from creation until one of the three end paths
	 * removes it, which is what hasCallIDInMap reports.
	 */
	private HashMap<String, FileReceiver> receiverMap;

	private SIPProvider sipProvider;
	private DataHelper dataHelper;
	/**
	 * Full-mode Wi-Fi lock shared by every transfer; it is acquired on each successful start and
	 * released by an end path only when isHeld reports it held.
	 */
	private WifiManager.WifiLock wifiLock;

	public FileReceiverQueue(SIPProvider _sipProvider) {
		receiverMap = new HashMap<String, FileReceiver>();
		sipProvider = _sipProvider;
		dataHelper = DataHelper.getInstance(_sipProvider.getService());

		WifiManager wifiManager = (WifiManager) this.sipProvider.getService().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	}
	public boolean hasCallIDInMap(String callId) {
		return receiverMap.containsKey(callId);
	}
	/**
	 * @param fileSDPDescriptor
	 *            is the file description got from the sending party.
	 * @param boundPort
	 *            is the port the receiver binds, the one the SDP names.
	 * @param dstAddr
	 *            is the address of my host, where file will get received.
	 */
	public void startFileReceiving(FileSDPDescriptor fileSDPDescriptor, int boundPort, InetSocketAddress dstAddr,
			final String number, final String callId) {

		if (dstAddr == null) {
			return;
		}

		// A repeated start for the same call ID is ignored, so one call never gets a second
		// receiver.
		if (receiverMap.get(callId) != null) {
			return;
		}
		Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId);
		isFileReceiving = true;

		try {
			receiverMap.put(callId, new FileReceiver(fileSDPDescriptor, boundPort, dstAddr,
					new FileReceiver.OnFileReceived() {

						@Override
						public void onReceive(File file) {

							onFileReceived(number, callId);

						}

						@Override
						public void onReceiveFailed() {

							onFileTransferFailed(number, callId);
						}
					}));

			// Started only after it is in the map, so its callbacks can find it there under
			// callId.
			receiverMap.get(callId).startReceiving();

			// log the incoming file in the message log
			MessageEntry logEntry = new MessageEntry();

			logEntry.time = (System.currentTimeMillis());
			logEntry.number = number;
			logEntry.groupId = "";
			try {
				// The entry is marked 1 when the message screen is active for this number or its
				// group matches, otherwise 0; any exception in this check falls back to 1.
				if ((SendMessageActivity.ACTIVE && logEntry.groupId.length() == 0 && logEntry.number
						.equalsIgnoreCase(SendMessageActivity.number))
						|| (SendMessageActivity.ACTIVE && logEntry.groupId
								.equalsIgnoreCase(SendMessageActivity.groupId))) {
					logEntry.status = 1;
				} else {
					logEntry.status = 0;
				}
			} catch (Exception ignore) {
				logEntry.status = 1;
			}

			// show file path here in log
			logEntry.content = "[file]:" + receiverMap.get(callId).getFilePath();
			logEntry.type = 1;
			logEntry.callerId = callId;
			logEntry.delivery_status = 1000; // for unfinished file transfer

			dataHelper.createMessageLog(logEntry);
			try
			{
				// A lock failure is only logged, so the transfer keeps going without it.
				wifiLock.acquire();
			}
			catch(Exception e)
			{
				Log.e("MobileDialer", "WifiLock: ", e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the receiver reached the map, the normal failure path cleans it up; otherwise its
			// construction threw, so only the flag is reset and a BYE ends the call.
			if (receiverMap.containsKey(callId)) {
				onFileTransferFailed(number, callId);
			} else {
				isFileReceiving = false;
				try {
					sipProvider.sendByeMessageFT(callId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Success path: stops the receiver, notifies the user, sets the log entry to 200, removes the
	 * receiver and sends BYE; an unknown call ID skips straight to releasing the lock.
	 */
	public void onFileReceived(String number, String callID) {
		Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + callID);

		try {
			isFileReceiving = false;
			FileReceiver receiver = receiverMap.get(callID);

			if (receiver != null) {
				receiver.stopRunning();

				sipProvider.getService().showFileReceivedNotification(number, "You have received a file.",
						new File(receiver.getFilePath()));
				dataHelper.setMessageDeliveryStatus(callID, (short) 200);
				receiverMap.remove(callID);
				sipProvider.sendByeMessageFT(callID);
				sipProvider.getService().showNotification(number,"You have received a file.", "");
			}
			if(wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Failure path: like success, but sets status 404 and deletes the logged file entry before
	 * removing the receiver and sending BYE.
	 */
	public void onFileTransferFailed(String number, String callID) {
		Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: " + callID);

		try {
			isFileReceiving = false;
			FileReceiver receiver = receiverMap.get(callID);
			if (receiver != null) {
				receiver.stopRunning();
				sipProvider.getService().showFileReceivedNotification(number, "File receiving failed.",
						new File(receiver.getFilePath()));

				// set the message delivery status to message_db
				dataHelper.setMessageDeliveryStatus(callID, (short) 404);

				// delete the file which entry in message_db
				dataHelper.deleteFailedFileWhileReceiving(number, callID);

				receiverMap.remove(callID);
				sipProvider.sendByeMessageFT(callID);

			}
			if(wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Runs when the peer ends the call, so no BYE is sent back; the receiver's fileReceived flag
	 * decides between marking 200 and deleting the entry with a failure notification.
	 */
	public void stopFileReceivingForBye(String number, String callID) {
		Log.i("FileReceiverQueue", "stopFileReceivingForBye :  CallID: " + callID);

		try {
			isFileReceiving = false;
			FileReceiver receiver = receiverMap.get(callID);
			if (receiver != null) {
				receiver.stopRunning();

				if (receiver.fileReceived) {
					dataHelper.setMessageDeliveryStatus(callID, (short) 200);
				} else {
					dataHelper.deleteFailedFileWhileReceiving(number, callID);
					sipProvider.getService().showFileSendingFailedNotification(number);
				}

				receiverMap.remove(callID);
			}
			if(wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
