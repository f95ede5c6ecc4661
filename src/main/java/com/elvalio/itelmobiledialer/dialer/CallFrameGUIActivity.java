package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

/**
 * The audio call screen. DialerService starts it with "from_dialer" and "number" for an outgoing
 * call; IncomingCallDialogue starts it once it has accepted an incoming one.
 * It shows the status and duration the dialer broadcasts on "com.elvalio.dialer.broadcastfromdialer"
 * and sends the in-call controls to DialerService on "com.elvalio.itelmobiledialer.dialerguiintent".
 */
public class CallFrameGUIActivity extends Activity implements SensorEventListener {

    /**
     * Set while the user has the speaker on. Ringer.stopRinging leaves the speakerphone on when it
     * is set.
     */
    public static boolean SPEAKER_FLAG = false;

    private static final String TAG = "CallFrameGUIActivity";
    private String number;
    private boolean muteFlag = false;
    private boolean holdFlag = false;
    private CharSequence callStatus = "";
    private volatile boolean finishCalled = false;
    private Handler handler = null;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    TextView nameView;
    TextView statusView;
    TextView durationView;
    private Button muteButton;
    private Button speakerButton;
    private Button holdButton;
    private Button keypadButton;
    private View dtmfPad;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            // The dialer puts one extra per broadcast: DialerService.sendDialerMessage.
            if (extras.containsKey("display_duration")) {
                durationView.setText(extras.getString("display_duration"));
            } else if (extras.containsKey("display_status")) {
                String msg = extras.getString("display_status");
                callStatus = msg;
                statusView.setText(msg);
                if (getString(R.string.call_end).equals(msg)) {
                    endActivity();
                }
            } else if (extras.containsKey("call_finish")) {
                statusView.setText(extras.getString("call_finish"));
                endActivity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call_frame_gui);
        handler = new Handler(getMainLooper());

        nameView = (TextView) findViewById(R.id.call_name);
        statusView = (TextView) findViewById(R.id.call_status);
        durationView = (TextView) findViewById(R.id.call_duration);
        muteButton = (Button) findViewById(R.id.mute_button);
        speakerButton = (Button) findViewById(R.id.speaker_button);
        holdButton = (Button) findViewById(R.id.hold_button);
        keypadButton = (Button) findViewById(R.id.keypad_button);
        dtmfPad = findViewById(R.id.dtmf_pad);

        number = getIntent().getStringExtra("number");
        String name = ContactEngine.getContactNamefromNumber(this, number);
        // Falls back to the raw number when no contact matches.
        if (name == null) {
            name = number;
        }
        nameView.setText(name);

        // The call may have moved on before this screen listens: show where it is now.
        CallState state = SIPProvider.callState;
        statusView.setText(state == CallState._200_OK ? R.string.connected
                : state == CallState._180_RINGING || state == CallState._183_SESSION_PROGRESS ? R.string.call_progressing : R.string.connecting);
        callStatus = statusView.getText();

        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);

        // The call shows over the lock screen, turns the screen on and keeps it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        Log.i(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        sensorManager.unregisterListener(this);
        SPEAKER_FLAG = false;
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE))
                .newKeyguardLock("MyApp");
        keyguard.reenableKeyguard();
        super.onDestroy();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.endcall_button:
                endCall();
                break;
            case R.id.mute_button:
                muteAction(!muteFlag);
                break;
            case R.id.speaker_button:
                speakerAction(!SPEAKER_FLAG);
                break;
            case R.id.hold_button:
                holdAction(!holdFlag);
                break;
            case R.id.keypad_button:
                boolean open = dtmfPad.getVisibility() != View.VISIBLE;
                dtmfPad.setVisibility(open ? View.VISIBLE : View.GONE);
                setPressedLook(keypadButton, open);
                break;
        }
    }

    /**
     * The twelve keys of the DTMF pad carry their digit as text.
     */
    public void onDtmfClick(View view) {
        sendMessage("send_dtmf", ((Button) view).getText().toString());
    }

    private void muteAction(boolean isPressed) {
        if (isPressed) {
            Toast.makeText(this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
            sendMessage("from_call", "start_mute");
        } else {
            Toast.makeText(this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
            // While on hold the microphone stays muted.
            if (!holdFlag)
                sendMessage("from_call", "stop_mute");
        }
        muteFlag = isPressed;
        setPressedLook(muteButton, isPressed);
    }

    private void speakerAction(boolean isPressed) {
        if (isPressed) {
            sendMessage("from_call", "start_speaker");
        } else {
            sendMessage("from_call", "stop_speaker");
        }
        SPEAKER_FLAG = isPressed;
        setPressedLook(speakerButton, isPressed);
    }

    /**
     * Hold mutes the microphone and stops the sound; a GSM call puts the call on hold in the
     * dialer itself (DialerService's phone state listener).
     */
    private void holdAction(boolean isPressed) {
        if (isPressed) {
            sendMessage("from_call", "start_mute");
            sendMessage("from_call", "stop_sound");
            statusView.setText(R.string.on_hold);
        } else {
            if (!muteFlag)
                sendMessage("from_call", "stop_mute");
            sendMessage("from_call", "start_sound");
            statusView.setText(callStatus);
        }
        holdFlag = isPressed;
        setPressedLook(holdButton, isPressed);
    }

    private void setPressedLook(Button button, boolean isPressed) {
        if (isPressed) {
            button.setBackgroundResource(R.drawable.btn_rec_pressed);
        } else {
            button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void endCall() {
        // The dialer is told to reject (bye) before the screen closes.
        sendMessage("from_call", "reject");
        endActivity();
    }

    private void endActivity() {
        handler.post(new FinishRunnable());
    }

    private void sendMessage(String from, String msg) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(from, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        char key = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        // Dial pad keys of a hardware keyboard are sent as DTMF. Other keys, Back among them, do
        // nothing, so the call is only left with End.
        if ((key >= '0' && key <= '9') || key == '#' || key == '*') {
            sendMessage("send_dtmf", Character.toString(key));
            return true;
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        View nview = ((ViewGroup) w.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        // Near (0) hides the screen while the phone is at the ear; far shows it again.
        if (event.values[0] > 0.0) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            nview.setVisibility(View.VISIBLE);
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            nview.setVisibility(View.INVISIBLE);
        }
        w.setAttributes(lp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private class FinishRunnable implements Runnable {

        @Override
        public void run() {
            // "Call End", "call_finish" and the end button can each post this; finish once.
            if (!finishCalled) {
                finishCalled = true;
                // The duration refresh of the media sender stops with the call screen.
                sendMessage("from_call", "broadcast_message_reset_duration");
                finish();
            }
        }
    }
}
