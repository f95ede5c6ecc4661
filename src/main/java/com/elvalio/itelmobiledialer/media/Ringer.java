/*
 * Rings for an incoming call: plays the default ringtone, vibrates when the ringer settings call
 * for it, and routes sound to the speaker. stopRinging undoes these steps. The static RUNNING flag
 * is shared across instances, so a second ring call does nothing until stopRinging clears it.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public class Ringer {

	public static boolean RUNNING;
	/**
	 * Vibration timings in milliseconds: wait 0, on 200, off 500, on 500, off 200. A repeat index
	 * of 0 in vibrate restarts the pattern from the beginning.
	 */
	private static final long[] pattern = { 0, 200, 500, 500, 200 };

	private Context activity;
	private AudioManager audioManager;
	private Vibrator vibrator;
	private Ringtone ringtone;
	private int audioMode;

	public Ringer(Context activity) {
		this.activity = activity;
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void ring() {
		if (RUNNING)
			return;

		RUNNING = true;
		audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
		ringtone = RingtoneManager.getRingtone(activity, 
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		// The mode is saved before switching, so stopRinging(false) can restore it.
		audioMode = audioManager.getMode();

		audioManager.setMode(AudioManager.MODE_RINGTONE);
		ringtone.play();
		if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
			vibrator.vibrate(pattern, 0);
		}

		audioManager.setSpeakerphoneOn(true);
	}
	
	/**
	 * When true, switches to MODE_IN_COMMUNICATION on API 11 and above instead of restoring the
	 * saved mode. The speakerphone stays on only if CallFrameGUIActivity.SPEAKER_FLAG is set.
	 */
	public void stopRinging(boolean modeInCall) {
		if(modeInCall) {
			audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
			if (Build.VERSION.SDK_INT >= 11) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else {
			audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
			audioManager.setMode(audioMode);
		}
		RUNNING = false;
		if(!CallFrameGUIActivity.SPEAKER_FLAG)
			audioManager.setSpeakerphoneOn(false);

		vibrator.cancel();
		// The ringtone is null if ring was never called or stopRinging already ran.
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

}
