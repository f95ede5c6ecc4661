/*
 * Launch screen that saves default settings, starts DialerService and then waits for local
 * broadcasts on "splash_intent". A splash_stop key finishes the screen, and a get_operator key
 * shows a numeric dialog asking for the operator code. Confirming the dialog stores the code under
 * op_code and broadcasts a SIP provider restart, while cancelling it finishes the activity. The
 * receiver lives from onCreate to onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.dialer.R;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Runs on every creation, so any username and password stored earlier are
        // overwritten before the service starts. A stored op_code is kept.
        preferences.edit().putString("op_code", preferences.getString("op_code", "81725")).
                putString("username", "8801700000000").
                putString("password", "PASSWORD_PLACEHOLDER").commit();

        // The service is started after the synchronous commit above, so the values are already
        // saved when it starts.
        startService(new Intent(SplashScreen.this, DialerService.class));
        setContentView(R.layout.splash);

        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        getOperatorCodeRunnable = new GetOperatorCodeRunnable();
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Splash");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int OPERATOR_CODE = 100;
    private SharedPreferences preferences;
    Dialpad dialpadTask = new Dialpad();
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    Handler handler = new Handler();
    private GetOperatorCodeRunnable getOperatorCodeRunnable;
    BroadcastReceiver splashReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only the key is checked, not its value. STOP_SPLASH is tested first, so a bundle
                // holding both keys only finishes the activity.
                if (bundle.containsKey(STOP_SPLASH)) {

                    finish();
                } else if (bundle.containsKey(GET_OPERATOR_CODE)) {

                    getOperatorCodeFromUser();
                }
            }

        }

    };

    private void endActivity() {

        finish();
    }

    public static final String STOP_SPLASH = "splash_stop";
    public static final String GET_OPERATOR_CODE = "get_operator";

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ApplicationState.activityPaused();
    }

    /**
     * Posts to the handler instead of showing the dialog directly, so the dialog is shown on the
     * handler's main-thread looper.
     */
    public void getOperatorCodeFromUser() {

        handler.post(getOperatorCodeRunnable);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case OPERATOR_CODE:
                dialog = createOperatorDialogue(R.string.operator_code, R.string.operator_code_hint);
                break;

        }
        return dialog;
    }

    public Dialog createOperatorDialogue(int title, int hint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog;
        builder.setIcon(R.drawable.icon).
                setTitle(title);
        // The input allows digits only and is not validated further; an empty entry is stored as
        // it is.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(hint);
        builder.
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        String op_code = input.getText().toString();
                        // commit finishes writing op_code before the restart broadcast is sent.
                        preferences.edit().putString("op_code", op_code).commit();
                        restartSipProvider();

                    }
                });
        // Cancelling the dialog, by back or an outside tap, ends the splash. The OK button does
        // not finish the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                exit();
            }
        });
        dialog = builder.create();

        // Adds the field with 10-pixel spacing on every side, after the dialog is built.
        dialog.setView(input, 10, 10, 10, 10);
        return dialog;
    }

    private final class GetOperatorCodeRunnable implements Runnable {
        @Override
        public void run() {
            showDialog(OPERATOR_CODE);
        }

    }

    /**
     * Opens RootActivity without a transition animation and then finishes the splash.
     */
    private class Dialpad implements Runnable {

        public void run() {
            Intent myIntent = new Intent(SplashScreen.this, RootActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
            endActivity();
        }

    }

    /**
     * The key restart_sip_provider alone carries the request; its value is empty.
     */
    private synchronized void restartSipProvider() {

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void exit() {

        finish();
    }
}
