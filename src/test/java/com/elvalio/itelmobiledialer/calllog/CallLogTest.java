/*
 * Exercises the history tab against a launched app. Calls are written straight into the app's
 * database with log(), the tab is opened, and the RecyclerView is laid out by row() so its rows
 * can be found and clicked. The first test deletes one call, opens the details dialog, places a
 * call back that the SIP peer receives, and then deletes all calls. The second checks that leaving
 * select-all mode leaves nothing ticked. The third checks that a database written at version 4 is
 * listed after the upgrade.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataBaseOpenHelper;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The history tab lists calls, shows details, deletes one and all, and calls back. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * Set by each test; stop() checks it for null because a test may fail before assigning it.
     */
    private AppHost host;
    /**
     * Only the first test creates a peer.
     */
    private SipPeer peer;

    @After
    public void stop() {
        // Closes the SIP peer before stopping services so its socket does not outlive the test.
        if (peer != null)
            peer.close();
        if (host != null)
            host.stopServices();
    }

    /** Stores a finished call as the app does once its cost is known. */
    private static void log(DataHelper db, String number, String cost, long minutesAgo) {
        // The time is counted back from now, e.g. minutesAgo 2 gives now minus 120000 ms; the
        // duration is always 65 seconds.
        CallLogEntry e = new CallLogEntry();
        e.number = number;
        e.time = System.currentTimeMillis() - minutesAgo * 60000;
        e.duration = 65;
        e.callCost = cost;
        e.callType = "Wi-Fi/Data";
        e.countryCode = "1";
        db.createCallLog(e);
    }

    /** The laid-out row showing the number (an unknown number stands in the name line). */
    static View row(RecyclerView list, String number) {
        // A RecyclerView creates child views only when measured and laid out, so the list is given
        // a fixed 480×1600 size first. Only rows that fit in that area are searched, and null is
        // returned when no row shows the number yet.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.pcl_name)).getText().toString().equals(number))
                return list.getChildAt(i);
        return null;
    }

    @Test
    public void listDetailsDeleteAndCallBack() throws Exception {
        // Each test starts from a configured host before launching the app.
        host = new AppHost().configure();
        // Sets up the switch account that the peer registers with, so the call back has a
        // destination.
        AppHost.switchServer.account("15555550123", "peer9", 10);
        peer = new SipPeer("15555550123", "peer9", AppHost.switchServer.port());
        assertTrue(peer.register());
        RootActivity root = host.launch();
        // Waits for both SIP registration and creation of the dial pad tab, up to 20 seconds.
        assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag && root.getLocalActivityManager().getActivity("dialpad") != null, 20000));
        DataHelper db = DataHelper.getInstance(root);
        // Three calls one, two and three minutes old, each with its own cost so the details dialog
        // can be checked.
        log(db, "+15555550123", "0.05", 1);
        log(db, "+15555550124", "0.10", 2);
        log(db, "+15555550125", "0.20", 3);

        root.getTabHost().setCurrentTabByTag("history");
        // The tab's activity is available only after the tab is selected on the line above.
        CallLogActivity history = (CallLogActivity) root.getLocalActivityManager().getActivity("history");
        // The first fragment in the history activity holds the call list.
        CallLogFragment calls = (CallLogFragment) history.fragmentList.get(0);
        RecyclerView list = history.findViewById(R.id.list_call_logs);
        // Waits for all three entries and for the oldest row to be laid out before clicking it.
        assertTrue("listed", host.runUntil(() -> calls.callLogAdapter.getItemCount() == 3 && row(list, "+15555550125") != null, 5000));

        // delete one by the row's delete icon
        row(list, "+15555550125").findViewById(R.id.delete).performClick();
        // Waits for the adapter to drop to two entries.
        assertTrue("one deleted", host.runUntil(() -> calls.callLogAdapter.getItemCount() == 2, 5000));

        // details
        assertTrue(host.runUntil(() -> row(list, "+15555550123") != null, 2000));
        // Clicking the row's card opens the details dialog, which becomes the latest dialog.
        row(list, "+15555550123").findViewById(R.id.main_card).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("+15555550123", ((TextView) details.findViewById(R.id.phone_number)).getText().toString());
        // The stored cost "0.05" is shown with a dollar sign.
        assertEquals("$0.05", ((TextView) details.findViewById(R.id.cost)).getText().toString());

        // call back: route dialog, call id from the web service, INVITE to the number
        details.findViewById(R.id.buttonYes).performClick();
        // The call-back button opens a route dialog; choosing Wi-Fi/Data places the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_data).performClick();
        // Waits up to 10 seconds for the peer to receive an INVITE.
        SipPeer.Msg invite = ChatTest.await(host, peer, SipPeer.request("INVITE"), 10000);
        assertNotNull("called back", invite);
        // Answering busy ends the call so the delete-all steps run with no call in progress.
        peer.reply(invite, 486, "Busy Here", "", "");

        // delete all: the delete button shows the checkboxes, select all, delete
        View page = calls.getView();
        // The select-all header stays hidden until delete mode is entered.
        assertEquals(View.GONE, page.findViewById(R.id.select_all_header).getVisibility());
        // The activity's delete button switches the page into selection mode.
        history.findViewById(R.id.delete_call_log).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.select_all_header).getVisibility());
        page.findViewById(R.id.edit_option_select_all).performClick();
        page.findViewById(R.id.take_action).performClick();
        // With every entry selected, take_action should empty the list.
        assertTrue("all deleted", host.runUntil(() -> calls.callLogAdapter.getItemCount() == 0, 5000));
    }

    @Test
    public void selectAllLeftThenDeleteKeepsTheCalls() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        DataHelper db = DataHelper.getInstance(root);
        log(db, "+15555550123", "0.05", 1);
        log(db, "+15555550124", "0.10", 2);

        root.getTabHost().setCurrentTabByTag("history");
        CallLogActivity history = (CallLogActivity) root.getLocalActivityManager().getActivity("history");
        CallLogFragment calls = (CallLogFragment) history.fragmentList.get(0);
        assertTrue("listed", host.runUntil(() -> calls.callLogAdapter.getItemCount() == 2, 5000));

        // select all, leave the checkboxes, come back and delete with nothing ticked
        View page = calls.getView();
        // The first click enters selection mode, select-all ticks everything, and the second click
        // leaves the mode.
        history.findViewById(R.id.delete_call_log).performClick();
        page.findViewById(R.id.edit_option_select_all).performClick();
        history.findViewById(R.id.delete_call_log).performClick();
        // The third click enters selection mode again, now expected to have nothing ticked.
        history.findViewById(R.id.delete_call_log).performClick();
        page.findViewById(R.id.take_action).performClick();
        // Runs for 3 seconds so any deletion would have finished before the count is checked.
        host.run(3000);
        // Both calls remain, so the earlier select-all did not carry over.
        assertEquals(2, calls.callLogAdapter.getItemCount());
    }

    @Test
    public void callsOfTheEarlierVersionAreListedAfterTheUpdate() throws Exception {
        host = new AppHost().configure();
        // the database as version 4 of the app left it, with one call
        DataBaseOpenHelper earlier = new DataBaseOpenHelper(RuntimeEnvironment.getApplication(), "mobiledialer.db", 4);
        // The row uses the version-4 log table's columns.
        earlier.getWritableDatabase().execSQL("insert into log(number, type, date, duration) values (?, 0, ?, 65)",
                new Object[] {"+15555550126", System.currentTimeMillis()});
        // Closed so the app's own helper opens the file and runs the upgrade.
        earlier.close();
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));

        root.getTabHost().setCurrentTabByTag("history");
        CallLogActivity history = (CallLogActivity) root.getLocalActivityManager().getActivity("history");
        CallLogFragment calls = (CallLogFragment) history.fragmentList.get(0);
        RecyclerView list = history.findViewById(R.id.list_call_logs);
        // The single old call must appear as a row after the upgrade.
        assertTrue("listed", host.runUntil(() -> calls.callLogAdapter.getItemCount() == 1 && row(list, "+15555550126") != null, 5000));
    }
}
