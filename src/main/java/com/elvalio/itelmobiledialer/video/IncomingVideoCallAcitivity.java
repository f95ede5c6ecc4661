/*
 * Shows the caller's name, or the raw number when the contact lookup finds none, and waits for the
 * user to accept or reject. The choice goes to the dialer as a local broadcast whose key is the
 * command and whose value is the caller's number. A local receiver, registered in onCreate and
 * removed in onDestroy, closes the screen once the dialer reports the call is over. Resume and
 * pause are reported to ApplicationState.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

/**
 * Rings for an incoming video call (started by DialerService with "from_dialer", "number" and
 * "codec_type"). Accept opens the video call screen and tells the dialer "acceptcall"; reject
 * tells it "rejectcall". The screen closes when the dialer ends the call.
 */
public class IncomingVideoCallAcitivity extends Activity implements View.OnClickListener {
	private String number;
	private String codecType;

	/**
	 * Only the presence of call_finish or stop_dialogue matters, not their values; other
	 * broadcasts from the dialer leave the screen open.
	 */
	private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null && (extras.containsKey("call_finish") || extras.containsKey("stop_dialogue"))) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_incoming_video_call);

		number = getIntent().getStringExtra("number");
		codecType = getIntent().getStringExtra("codec_type");
		String name = ContactEngine.getContactNamefromNumber(this, number);
		if (name == null) {
			name = number;
		}
		((TextView) findViewById(R.id.incoming_video_caller)).setText(name);
		findViewById(R.id.accept_video_call).setOnClickListener(this);
		findViewById(R.id.reject_video_call).setOnClickListener(this);

		// Registered on the local broadcast manager and unregistered in onDestroy, so the receiver
		// does not outlive the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// The call can be answered over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.accept_video_call) {
			// The call screen gets the same number and codec type this screen was started with,
			// plus "incoming" as the direction.
			Intent intent = new Intent(this, VideoCallFrameActivity.class);
			intent.putExtra("from_dialer", "incoming");
			intent.putExtra("number", number);
			intent.putExtra("codec_type", codecType);
			startActivity(intent);
			sendMessageToDialer("acceptcall");
		} else {
			sendMessageToDialer("rejectcall");
		}
		// Runs after either branch, so the ringing screen leaves the back stack whether the call
		// was taken or refused.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back counts as a reject, so the dialer is told. Returning true consumes the key, so
			// the default back handling never closes the screen without sending that message.
			onClick(findViewById(R.id.reject_video_call));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationState.activityResumed();
	}

	@Override
	protected void onPause() {
		ApplicationState.activityPaused();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		super.onDestroy();
	}

	private void sendMessageToDialer(String key) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// The command is the extra's key, and the number is its value.
		intent.putExtra(key, number);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
