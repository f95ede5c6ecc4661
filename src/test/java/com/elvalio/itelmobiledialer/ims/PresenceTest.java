/*
 * Checks presence both ways against a SIP peer. The peer publishes an away status with a note
 * before the app starts, and the test waits for the subscriber table to hold it for the contact
 * saved with a "+"; the peer then subscribes to the user's presence and reads NOTIFY bodies. A
 * contact saved after start must reach DialerService.lastContact once the contact URI is notified.
 * On the IM status page, the busy check and the note dialog must each produce a NOTIFY with the
 * new value.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The status of a contact saved with "+" reaches the app; the user's status and note reach a user who watches them. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private AppHost host;

    @After
    public void stopServices() {
        // Null when the test failed before the host was assigned.
        if (host != null)
            host.stopServices();
    }


    @Test
    public void statusAndNoteArePublishedToWatchers() throws Exception {
        host = new AppHost().configure();
        TestContacts.register();
        // The contact's number is stored with a leading "+", and the status lookup below uses that
        // same form.
        TestContacts.insert(RuntimeEnvironment.getApplication(), StructuredName.DISPLAY_NAME, "Peer", "+" + ChatTest.PEER, Phone.TYPE_MOBILE);
        try (SipPeer peer = new SipPeer(ChatTest.PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            // The PUBLISH is sent before the app starts, so the status must be picked up at
            // startup.
            peer.request("PUBLISH", ChatTest.PEER, "pub" + System.nanoTime(), "Event: presence\r\nContent-Type: application/pidf+xml\r\n",
                    "<presence><tuple><status><basic>open</basic><im:im>away</im:im></status><note>at lunch</note></tuple></presence>");
            RootActivity root = ChatTest.start(host);
            DataHelper db = DataHelper.getInstance(root);
            // status joins the row's status code and note, so the published away status and note
            // must show as "3 at lunch".
            assertTrue("the contact's status", host.runUntil(() -> "3 at lunch".equals(status(db, "+" + ChatTest.PEER)), 20000));
            // A subscription to the user's presence for an hour, with an empty body.
            peer.request("SUBSCRIBE", AppHost.USER, "watch" + System.nanoTime(), "Event: presence\r\nAccept: application/pidf+xml\r\nExpires: 3600\r\n", "");
            assertNotNull("first NOTIFY", notify(host, peer, "<basic>open</basic>"));

            // a contact saved after the start, before the app ever kept its contact list, joins that list
            TestContacts.insert(root, StructuredName.DISPLAY_NAME, "Second", "+" + GroupChatTest.P2, Phone.TYPE_MOBILE);
            // The change is announced on the contacts URI so the app's observers run.
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            assertTrue("kept", host.runUntil(() -> DialerService.lastContact != null && DialerService.lastContact.contains("+" + GroupChatTest.P2), 5000));

            // The IM tab is chosen by tag and its pager moved to page 2, and 100 ms of running
            // lets the fragments attach.
            root.getTabHost().setCurrentTabByTag("im");
            IMSFragmentActivity im = (IMSFragmentActivity) root.getLocalActivityManager().getActivity("im");
            ((ViewPager) im.findViewById(R.id.viewPager)).setCurrentItem(2);
            host.run(100);
            // Keeps the last IMSStatusFragment found; with none, the click below fails with a null
            // pointer.
            IMSStatusFragment status = null;
            for (Fragment f : im.getSupportFragmentManager().getFragments())
                if (f instanceof IMSStatusFragment)
                    status = (IMSStatusFragment) f;
            status.getView().findViewById(R.id.ims_status_busy_chek).performClick();
            assertNotNull("busy", notify(host, peer, "<im:im>busy</im:im>"));

            // The status layout opens an AlertDialog whose first EditText takes the note.
            status.getView().findViewById(R.id.ims_status_layout).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            input(dialog.getWindow().getDecorView()).setText("in a meeting");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertNotNull("note", notify(host, peer, "<note>in a meeting</note>"));
        }
    }

    /**
     * Scans the subscriber cursor for a number in column 1 and returns column 4's int and column
     * 5's text; null when the cursor is null or no row matches.
     */
    private static String status(DataHelper db, String number) {
        try (Cursor c = db.getSubsciber()) {
            while (c != null && c.moveToNext())
                if (c.getString(1).equals(number))
                    return c.getInt(4) + " " + c.getString(5);
        }
        return null;
    }

    /**
     * Depth-first search returning the first EditText under the view, or null when there is none.
     */
    private static EditText input(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (input(((ViewGroup) v).getChildAt(i)) != null)
                return input(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /**
     * Answers each NOTIFY 200 before checking it and matches the text against the body only; null
     * once a 5-second wait ends with nothing.
     */
    private static SipPeer.Msg notify(AppHost host, SipPeer peer, String text) throws Exception {
        SipPeer.Msg n;
        while ((n = ChatTest.await(host, peer, SipPeer.request("NOTIFY"), 5000)) != null) {
            peer.reply(n, 200, "OK", "", "");
            if (n.body.contains(text))
                return n;
        }
        return null;
    }
}
