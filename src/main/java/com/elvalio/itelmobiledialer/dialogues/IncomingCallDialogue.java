/*
 * Shows a prompt for an incoming call that can appear over the lock screen and names the caller by
 * contact name or raw number. The user's answer goes to the dialer as a local broadcast:
 * "acceptcall" or "rejectcall", each carrying the number. Accepting also opens the call screen. A
 * local broadcast carrying "stop_dialogue" closes the prompt from outside without sending an
 * answer. Pressing Back, or leaving through onUserLeaveHint before accepting, counts as a
 * rejection.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Asks the user whether to accept or reject an incoming call.
 */
public class IncomingCallDialogue extends Activity {
    private SharedPreferences pref;
    private String phone;
    /**
     * Becomes true only in onYes. The onUserLeaveHint that follows the call screen's launch then
     * skips the rejection it would otherwise send.
     */
    private boolean flag = false;

    /**
     * Closes the prompt when a broadcast carries a "stop_dialogue" extra; the extra's value is
     * ignored, and intents with no extras are dropped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            if (b == null) return;

            if (b.containsKey("stop_dialogue")) {
                finish();
            }
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.dialogue_incoming);
        setTitle(com.karumi.dexter.R.string.app_name);

        TextView textView = (TextView) findViewById(R.id.msg);

        phone = getIntent().getStringExtra("phonenumber");
        String contactName = ContactEngine.getContactNamefromNumber(this, phone);
        // With no matching contact the raw number is shown instead, e.g. the incoming-call text
        // followed by " 5551234".
        if (contactName == null) contactName = phone;
        String message = getString(R.string.incoming_call_from);

        textView.setText(message + " " + contactName);

        // Setting the left icon works only because FEATURE_LEFT_ICON was requested above.
        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, R.drawable.icon);

        // Unregistered in onDestroy, so the receiver lives only as long as this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // Together these flags let the prompt show over the lock screen, wake the display and keep
        // it lit while it waits for an answer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        KeyguardManager.KeyguardLock key;
        // Takes a new KeyguardLock from the keyguard service and calls reenableKeyguard on it as
        // the prompt is destroyed.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        key = km.newKeyguardLock("MyApp");
        key.reenableKeyguard();//This is enable keyguard lock
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The matching ApplicationState.activityPaused call is made in onUserLeaveHint, not in
        // onPause.
        ApplicationState.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ApplicationState.activityPaused();
        // Leaving before accepting is treated as a rejection.
        if (flag == false) {
            onNo(null);
        }
    }

    // Accepts the call and opens the call screen
    public void onYes(View v) {


        // Opens the call screen with the number and the incoming markers before the accept is
        // broadcast, then closes the prompt.
        Intent rootActivity = new Intent(IncomingCallDialogue.this, CallFrameGUIActivity.class);
        rootActivity.putExtra("from_dialer", "incoming");
        rootActivity.putExtra("number", phone);
        rootActivity.putExtra("fromDialogue", true);
        startActivity(rootActivity);
        sendIntentMessageToDialer("acceptcall", phone);
        flag = true;
        finish();
    }

    // Rejects the call
    public void onNo(View v) {
        // Also reached from Back and from onUserLeaveHint, so every way out except accepting or
        // stop_dialogue sends "rejectcall".
        sendIntentMessageToDialer("rejectcall", phone);
        finish();
    }

    private static String processNumber(CharSequence phone) {
        String encodedString = null;
        try {
            encodedString = URLEncoder.encode(phone.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedString;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back is consumed and treated as a rejection; every other key returns false without
        // calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onNo(null);
            return true;
        }

        return false;
    }

    private void sendIntentMessageToDialer(String key, String value) {
        // Sends within this process on the action the dialer GUI listens for; the key names the
        // command and the value is the number, e.g. "acceptcall" mapped to "5551234".
        Intent dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerIntent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerIntent);
    }
}
