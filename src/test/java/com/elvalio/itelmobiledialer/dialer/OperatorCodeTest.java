/*
 * Checks the operator code prompt. A one-digit code saved in Options makes the restarted SIP
 * provider ask for the code in an AlertDialog. An empty entry is stored as "" and asked for again,
 * while 81725 is stored and followed by a new registration. A receiver on "splash_intent" records
 * the extra keys of each local broadcast, so a re-ask (get_operator) can be told from a restart
 * (call_tab_setup). The second test shows that a code written to preferences before launch appears
 * in Options.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * SplashScreen keeps a stored op_code (81725 when none is stored), so the service asks for it
 * on a restart after a too short code was stored in the settings (Options takes a one-digit code);
 * once the tabs show, the dial pad asks.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorCodeTest {
    private AppHost host;

    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }


    @Test
    public void shortOperatorCodeIsAskedForAndAnEmptyEntryIsRefused() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
        TextView status = root.getLocalActivityManager().getActivity("dialpad").findViewById(R.id.status);
        // Registration comes first, so the prompt below is caused by the restart and not by
        // start-up.
        assertTrue("registered", host.runUntil(() -> status.getText().toString().equals(root.getString(R.string.registered)), 20000));
        // Collects the extra keys of every splash_intent broadcast sent from here on.
        List<String> splash = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(root).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                splash.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter("splash_intent"));

        AppHost.clickMenu(root, R.string.menu_settings);
        assertTrue("settings", host.runUntil(() -> host.find(Options.class) != null, 5000));
        Options options = host.find(Options.class);
        ((EditText) options.findViewById(R.id.operator_code)).setText("5");
        // The OK button is found by its text anywhere in the Options window.
        find(options.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals("OK")).performClick();
        // Options is destroyed once it saves and closes.
        assertTrue("saved", host.runUntil(() -> options.isDestroyed(), 5000));
        // After this restart the service reads the one-digit code just stored.
        root.restartSIPProvider();
        assertTrue("asked for the code", host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Pressing the positive button with the field still empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("empty entry: asked again", host.runUntil(() -> splash.contains("get_operator") && dialog.isShowing(), 5000));
        // The empty entry is still stored, as an empty string, before the code is asked for again.
        assertEquals("", root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("op_code", null));

        // Cleared so the checks below only see broadcasts caused by the valid entry.
        splash.clear();
        input(dialog).setText("81725");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("SIP provider restarted", host.runUntil(() -> splash.contains("call_tab_setup"), 10000));
        assertEquals("81725", root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("op_code", null));
        assertTrue("registered again", host.runUntil(() -> status.getText().toString().equals(root.getString(R.string.registered)), 20000));
        // A valid code must not lead to another request for the code.
        assertTrue(!splash.contains("get_operator"));
    }

    @Test
    public void theOperatorCodeSavedInTheSettingsStaysAfterARestart() throws Exception {
        host = new AppHost().configure();
        // saved in the settings before the app was started again
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("op_code", "81726").commit();
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
        AppHost.clickMenu(root, R.string.menu_settings);
        assertTrue("settings", host.runUntil(() -> host.find(Options.class) != null, 5000));
        assertEquals("81726", ((EditText) host.find(Options.class).findViewById(R.id.operator_code)).getText().toString());
    }

    private static EditText input(Dialog dialog) {
        // The dialog's input field is the first EditText found in its window.
        return (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
    }

    /**
     * Depth-first search that tests v before its children and returns the first match in child
     * order; it returns null when nothing in the tree matches.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = find(((ViewGroup) v).getChildAt(i), match);
                if (e != null)
                    return e;
            }
        return null;
    }
}
