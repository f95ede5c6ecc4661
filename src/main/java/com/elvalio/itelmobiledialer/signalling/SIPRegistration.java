/*
 * Keeps the SIP registration alive from a thread that wakes about every three seconds. Each pass
 * sleeps any delay set by delayStartRegistration, then parks while paused until resumeRegistration
 * notifies. If a username and password are stored, it registers, and publishes presence when IM is
 * on, in these cases: when unregistered, when replies are missing, when presence is unpublished,
 * or on every tenth pass. Otherwise it may send a ping. stopRegistration and
 * delayStartRegistration both reach the loop through interrupt.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.util.Log;

public class SIPRegistration extends Thread {
	
	private boolean running = false;
	private volatile boolean paused = true;
	private SIPProvider sipProvider;
	private int delayTime=0;
	public static int registrationExpirationTime;
	private long lastRegistrationSentTime=0;
	private SharedPreferences pref = null;
	private int sleepCount=0;
	
	
	public SIPRegistration(SIPProvider sipProvider) {
		super("SIPRegistration");
		this.sipProvider=sipProvider;
		pref = sipProvider.getService().getSharedPreferences("MobileDialer", 0);
	}

	@Override
	public void run() {
		running = true;
		paused = false;

		// Reset to 60 each time run starts, replacing any value set earlier through
		// setRegistrationExpirationTime.
		registrationExpirationTime = 60; 

		while (running) {

			if(delayTime>0){
				try {
					Thread.sleep(delayTime);
					delayTime=0;
				} catch (InterruptedException e1) {
					// delayTime is left set, so an interrupt from a new delayStartRegistration
					// restarts the full new delay.
					continue;
				}
			}
			if (paused) {
				Log.d("SIPRegistration","pausing registration");
				synchronized (this) {
					try {
						if (paused)
							this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}
			}
			
			try {
				// Cycles through 1 to 10, so sleepCount is 10 on every tenth pass, roughly every
				// 30 seconds given the 3 s sleep.
				sleepCount = sleepCount % 10 + 1;
				// keep at least 3 seconds between two sends
				while((System.currentTimeMillis()-lastRegistrationSentTime)<3000L){
					long t = (3000L - (System.currentTimeMillis()-lastRegistrationSentTime));
					Log.w("SIPRegistration","rescheduling registration send sleeptime "+t);
					Thread.sleep(t);
				}
				if ((pref.getString("username", "").length() > 0 && 
					pref.getString("password", "").length() > 0)){
					
					Log.i("SIPRegistration","registration sending sleeptime 3000 and IM Available: "+SIPProvider.getStunInfo().IM);
					// && binds before ||, so the tenth-pass test applies only while registered.
					// Any one of the other three conditions sends on its own.
					if(sleepCount==10 && SIPProvider.registrationFlag || sipProvider.registrationUnrepliedCount>0 || !SIPProvider.registrationFlag || (SIPProvider.getStunInfo().IM && !SIPProvider.publishFlag)){
						sipProvider.registration(registrationExpirationTime);
						if (SIPProvider.getStunInfo().IM) sipProvider.publish(
								pref.getString("presence_status", ""), 
								pref.getString("presence_note", ""));
						Log.i("SIPRegistration","sleepCount=="+sleepCount+" &&  SIPProvider.registrationFlag: "+SIPProvider.registrationFlag+" && sipProvider.registrationUnrepliedCount: "+sipProvider.registrationUnrepliedCount);
						if(sleepCount==10)sleepCount=0;
					}else if(SIPProvider.registrationFlag && SIPProvider.getStunInfo().enableSocialBypass==1){
						sipProvider.sendPingMessage();
						Log.i("SIPRegistration","SIPProvider.registrationFlag && SIPProvider.getStunInfo().enableSocialBypass==1");
					}
				}
				// Stamped even when no credentials are stored and nothing was sent.
				lastRegistrationSentTime = System.currentTimeMillis();
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	public void setRegistrationExpirationTime(int expires) {
		registrationExpirationTime = expires;
	}
	
	synchronized public void stopRegistration() {
		if (!running) return;
		running = false;
		this.interrupt();
		try {
			join();
			Log.d("SIPRegistration", this.getName()+" exited successully.");
		} catch (InterruptedException e) {
			e.getMessage();
		Log.e("devlog", e.getMessage());
	}
	}
	
	synchronized public void delayStartRegistration(int ms){
		delayTime=ms;
		if(running){
			this.interrupt();
		}
	}

	public void pauseRegistration() {
		android.util.Log.v("SipRegistration","Pausing registration");
		paused = true;
	}

	public void resumeRegistration() {
		android.util.Log.v("SipRegistration","Resuming registration");

		paused = false;
		synchronized (this) {
			notify();
		}
	}

	public void unPause() {
		android.util.Log.v("SipRegistration","unPausing registration");
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

}
