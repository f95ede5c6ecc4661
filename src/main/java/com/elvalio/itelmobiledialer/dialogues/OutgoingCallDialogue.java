/*
 * Asks whether an outgoing call should go through this app or through the system dialer. Yes
 * brings RootActivity forward and broadcasts "startcall" with the number stripped to digits. No
 * clears DialerService.interceptOutgoingCalls and starts ACTION_CALL with the URL-encoded number.
 * Back behaves like No.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.dialer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This will ask user whether to open sip or other app for the outgoing call.
 *
 */
public class OutgoingCallDialogue extends Activity {
    private SharedPreferences pref;
    private String phone;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_outgoing);

        setTitle(com.karumi.dexter.R.string.app_name);

        TextView textView = (TextView) findViewById(R.id.msg);

        phone = getIntent().getStringExtra("phonenumber");

        String message = getString(R.string.do_you_want_to_call_using);

        // The message and the app name are joined with no separator, so any space between them
        // must come from the end of the string resource.
        textView.setText(String.format("%s%s", message, getString(com.karumi.dexter.R.string.app_name)));

        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, R.drawable.icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationState.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // ApplicationState is told of the pause here, not in onPause.
        ApplicationState.activityPaused();
    }

    // Places the call through this dialer
    public void onYes(View v) {


        Intent rootActivity = new Intent(OutgoingCallDialogue.this, RootActivity.class);
        // BROUGHT_TO_FRONT with SINGLE_TOP reuses a RootActivity already on top instead of
        // stacking a new copy.
        rootActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(rootActivity);
        // Every non-digit is removed, so "+1 (555) 123-4567" becomes "15551234567" and a leading
        // plus is lost.
        sendIntentMessageToDialer("startcall", phone.replaceAll("[\\D]", ""));
        finish();
    }

    // Hands the call over to the system dialer
    public void onNo(View v) {

        // This is a static field, so the change is visible across the app and lasts until
        // something sets it back.
        DialerService.interceptOutgoingCalls = false;
        Intent intent = new Intent(Intent.ACTION_CALL);
        // URL-encoding turns "+" into "%2B" and a space into "+", e.g. "+1 555" becomes
        // "tel:%2B1+555". ACTION_CALL dials directly and needs the CALL_PHONE permission.
        intent.setData(Uri.parse("tel:" + processNumber(phone)));
        startActivity(intent);
        finish();
    }

    /**
     * UTF-8 is supported on every Java platform, so the catch branch should not run; if it did,
     * null would be returned.
     */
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onNo(null);
            return true;
        }

        return false;
    }

    private void sendIntentMessageToDialer(String key, String value) {
        // This action differs from the one IncomingCallDialogue sends on; here the value is the
        // digits-only number.
        Intent dialerIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        dialerIntent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerIntent);
    }
}
