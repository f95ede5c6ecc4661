/*
 * Polls a sorted map of chat messages every two seconds. Each message whose delivery status is not
 * 100, and which is either not pending or past its pending period, is sent again through
 * SIPProvider.message and marked pending. Each pass walks a TreeMap copy of the synchronized map
 * in ascending key order, so entries added or removed during a pass are seen only on the next one.
 * stopMessageThread clears the flag, interrupts the sleep and joins.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MessageThread extends Thread {

	private SortedMap<Integer, MessageEntry> messageMap = 
			Collections.synchronizedSortedMap(new TreeMap<Integer, MessageEntry>());
	
	private volatile boolean running=false;
	private SIPProvider iSipProvider;
	
	public MessageThread(SIPProvider iSipProvider) {
		super();
		this.iSipProvider=iSipProvider;
	}
	
	@Override
	public void run() {
		running=true;
		
		while (running) {
			if (messageMap.size() > 0) {
				
				TreeMap<Integer, MessageEntry> tmp = new TreeMap<Integer, MessageEntry>(messageMap);
				
				for (Map.Entry<Integer, MessageEntry> entry : tmp.entrySet()) {
					
					if (!running) break;
					
					MessageEntry sms = entry.getValue();
					short delivery_status = sms.delivery_status;
					
					if (sms.delivery_status != 100) {
						/* resend if the message is not pending yet
						 * or its pending period has expired */
						if (!sms.isPending() || sms.isExpired()){
							
							iSipProvider.message(sms.number, sms.content, sms.isGroup);
							sms.setPending();
						}
					}
				}
			}
			
			try {
				// An interrupt from stopMessageThread cuts this sleep short, and the flag check at
				// the top of the loop then ends the thread.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	synchronized public void stopMessageThread() {
		if (!running) return;
		running=false;
		interrupt();
		try {
			join();
			Log.d("MobileDialer", this.getName()+" exited successully.");
		} catch (InterruptedException e) {
			Log.e("devlog", e.getMessage());
		}
	}
}
