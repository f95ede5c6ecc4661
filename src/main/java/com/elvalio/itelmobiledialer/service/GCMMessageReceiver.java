/*
 * Handles Google Cloud Messaging broadcasts. Every intent first goes through processIntent, which
 * for registration broadcasts reads the current id from GCMRegistrar and only logs it. A receive
 * broadcast with a type extra is logged, sets isPushCall when the type is "0", and starts
 * DialerService with a "got_push" extra.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMMessageReceiver extends BroadcastReceiver {
	/**
	 * Static and shared across the process; this receiver only ever sets it to true, never clears
	 * it.
	 */
	public static boolean isPushCall = false;
	public static String PUSH_SENDER = "push_sender", PUSH_TEXT = "push_text", PUSH_CALLID = "push_callid";
	public GCMMessageReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		processIntent(context, intent);
		if(intent.getAction() != null
                && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			String type = intent.getStringExtra("type");
            String number = intent.getStringExtra("number");
			String message = intent.getStringExtra("message");
			String callID = intent.getStringExtra("CallID");
            Log.d("GCM", "received message action " + type + " " + number + " " + message);

			if(type != null)
			{
                Log.d("GCMMessageListener", "received message action "
                        + (type.equals("1") ? "message" : "text")
                        + " " + number + " " + message);
				// Only "0" changes state; "1" just logs, and any other non-null type still reaches
				// the service start below.
				if (type.equals("1")) { // text

                    Log.i("GCMMessageListener", "Got Push notification for Text Message from " + number);

				} else if (type.equals("0")) { // call
					Log.i("GCMMessageListener", "Got Push notification for audio call from: " + number);
					isPushCall = true;
				}
                Intent intent2 = new Intent(context, DialerService.class);
                intent2.putExtra("got_push", "");
                context.startService(intent2);
			}
		}
	}

	private void processIntent(Context context, Intent intent) {
		Log.i("devlog", "processIntent+++");
		if (intent != null) {
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
				if (intent.hasExtra("registration_id")) {
					// The id is taken from GCMRegistrar rather than from the intent's extra, and
					// for unregistration the handler does nothing with it.
					processRegisterEvent(context, GCMRegistrar.getRegistrationId(context));
				} else if (intent.hasExtra("unregistered")) {
					processUnregisterEvent(context, GCMRegistrar.getRegistrationId(context));
				}
			} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				
			}
		}
	}
	
	private void processRegisterEvent(Context context, String regId) {
		Log.i("devlog","regId = "+regId);
	}
	
	private void processUnregisterEvent(Context context, String regId) {
	}
}
