/*
 * Tests the call-through route. The settings change the calling method and switch off the route
 * question, and start-up delivers the access numbers. Each dialed number then makes the app send
 * an ACTION_CALL to the first access number, which is recorded in host.external. TestCallLog
 * writes a matching outgoing entry to the phone's log, and the test reads the type 3 rows of
 * mobiledialer.db back to see each call logged with the phone's duration.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.TestCallLog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsActivity;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * With the route set to call-through, the call key asks for the access number
 * (*UTTSETDIALER) and the app places a GSM call to it; the access numbers came at the start (*UTTACO).
 * Once the phone has logged the GSM call, the app logs the call-through with the phone's duration.
 */
@RunWith(RobolectricTestRunner.class)
public class CallThroughTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void callKeyDialsTheAccessNumber() throws Exception {
        host = new AppHost().configure();
        // Static fields outlive a single test, so they are reset before launch; the wait below
        // needs the access number flag to turn true during this run.
        SIPProvider.getAccessNumberResponse = false;
        // Emptied so the check below can only pass on a call id set during this run.
        ITelMobileDialerGUI.lastDialedCallID = "";
        RootActivity root = host.launch();
        TestCallLog.register();
        // the settings: call as a local call, without the route question
        MultiphoneSettingsActivity settings = MultiphoneSettingsTest.open(host, root);
        settings.findViewById(R.id.calling_method_selection_layout).performClick();
        settings.findViewById(R.id.calling_method_3).performClick();
        settings.findViewById(R.id.select_source_switch).performClick();
        settings.finish();
        assertTrue("access numbers", host.runUntil(() -> SIPProvider.getAccessNumberResponse, 20000));
        // Two access numbers arrive; the first is the one the GSM call goes to.
        assertEquals("[13055550199, 12125550199]", SIPProvider.getStunInfo().accessNumbers.toString());

        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        callThrough(dialPad, "525512", 1);
        // host.external holds intents that leave the app; the first one is the GSM call.
        Intent call = host.external.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13055550199", call.getDataString());
        assertTrue("call id of *UTTSETDIALER: " + ITelMobileDialerGUI.lastDialedCallID, ITelMobileDialerGUI.lastDialedCallID.matches("\\d+"));
        // The 62 s of the phone's log entry become the duration of the first logged row.
        TestCallLog.logOutgoing(root, "13055550199", 62);
        assertTrue("logged: " + logged(), host.runUntil(() -> logged().size() == 1, 5000));

        // calls = 2 because the list now also holds the first GSM call.
        callThrough(dialPad, "34911234567", 2);
        TestCallLog.logOutgoing(root, "13055550199", 15);
        assertTrue("logged: " + logged(), host.runUntil(() -> logged().size() == 2, 5000));
        assertEquals("[525512|62, 34911234567|15]", logged().toString());
    }

    /**
     * Presses each digit through R.id.button_<digit>, found by reflection, then presses the call
     * key. It waits until calls intents in total have left the app, counting earlier calls too.
     */
    private void callThrough(ITelMobileDialerGUI dialPad, String number, int calls) throws Exception {
        for (char digit : number.toCharArray())
            dialPad.findViewById(R.id.class.getField("button_" + digit).getInt(null)).performClick();
        dialPad.findViewById(R.id.call).performClick();
        assertTrue("GSM call", host.runUntil(() -> host.external.size() == calls, 10000));
    }

    /** The app's call-through log rows (type 3): number|duration. */
    private static List<String> logged() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mobiledialer.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Rows are listed by _id, so their order matches the order of the calls.
        try (Cursor c = db.rawQuery("SELECT number, duration FROM log WHERE type = 3 ORDER BY _id", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0) + "|" + c.getString(1));
        } finally {
            db.close();
        }
        return rows;
    }
}
