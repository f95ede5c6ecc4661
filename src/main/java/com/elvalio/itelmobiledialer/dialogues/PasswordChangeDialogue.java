/*
 * Lets the user change the password kept in the "MobileDialer" SharedPreferences. The old and new
 * entries are checked by isValid. On success the new value is saved with a synchronous commit, a
 * "start_registration" request is broadcast to the dialer, and the screen closes. On failure a
 * toast is shown and both fields are cleared for another try.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.dialer.R;

public class PasswordChangeDialogue extends Activity {

    private EditText oldPassView;
    private EditText newPassView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.dialogue_password_change);
        setTitle(R.string.change_password_title);

        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, R.drawable.icon);


        oldPassView = (EditText) findViewById(R.id.old_password);
        newPassView = (EditText) findViewById(R.id.new_password);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onChangePassword(View view) {
        // changePassword receives the texts, but isValid reads both fields again itself.
        changePassword(oldPassView.getText().toString(), newPassView.getText().toString());
    }

    private boolean isValid() {

        // Either field left empty fails at once, before preferences are read.
        if (oldPassView.getText().length() == 0 || newPassView.getText().length() == 0)
            return false;

        SharedPreferences pref = getSharedPreferences("MobileDialer", 0);
        String pwrd = pref.getString("password", newPassView.getText().toString());

        if (!pwrd.equals(oldPassView.getText().toString()))
            return false;

        return true;
    }

    private void changePassword(String oldPass, String newPass) {
        if (isValid()) {
            SharedPreferences pref = getSharedPreferences("MobileDialer", 0);
            // commit writes synchronously, so the new password is stored before the registration
            // request is broadcast.
            pref.edit().putString("password", newPass).commit();

            restartSipProvider();

            finish();
        } else {
            Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();

            // Both fields are cleared so the next attempt starts empty.
            oldPassView.setText("");
            newPassView.setText("");
        }
    }

    /**
     * Sends "start_registration" with an empty value on the same local action that
     * IncomingCallDialogue uses; synchronized locks on this activity.
     */
    private synchronized void restartSipProvider() {

        Intent dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerIntent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerIntent);
    }
}
