/*
 * Runs the app's one-to-one chat against a SIP peer registered on the test switch, and holds
 * static helpers that the other IM tests reuse. start seeds contacts, launches RootActivity and
 * waits for registration; openChat waits until every number counts as a subscriber, then opens the
 * IM tab's new-chat picker and returns the chat screen. await polls the peer while host.runUntil
 * keeps the app's main looper turning, and rows renders the stored conversation so assertions can
 * look for a text. The test first takes an incoming MESSAGE (answer, history row, notification,
 * tab mark), then sends one and checks its delivery status once the peer answers 200.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import android.database.Cursor;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat with another registered user of the switch. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private AppHost host;

    @After
    public void stopServices() {
        // Stays null when the test fails before the host is assigned, so there is nothing to stop.
        if (host != null)
            host.stopServices();
    }

    /**
     * The peer's number, shared by the other IM tests; rows reads only this conversation.
     */
    public static final String PEER = "8801700000001";

    /** Launches the app, with the given numbers among the phone's contacts, and waits for its tabs and its registration. */
    public static RootActivity start(AppHost host, String... contacts) throws Exception {
        // Contacts are registered only when at least one number is given, so a start with no
        // numbers leaves the contact store untouched.
        if (contacts.length > 0)
            TestContacts.register();
        for (String number : contacts)
            TestContacts.insert(RuntimeEnvironment.getApplication(), StructuredName.DISPLAY_NAME, number, number, Phone.TYPE_MOBILE);
        RootActivity root = host.launch();
        // Counts as started only when the "dialpad" tab activity exists and
        // SIPProvider.registrationFlag is set, within 20 seconds of running the host, else the
        // test fails here.
        assertTrue("registered", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null && SIPProvider.registrationFlag, 20000));
        return root;
    }

    /** The IM tab, opened as the user taps it. */
    public static IMSFragmentActivity imTab(RootActivity root) {
        // Tab index 4 is the IM tab; the test checks the same index's title for the unread mark.
        root.getTabWidget().getChildTabViewAt(4).performClick();
        return (IMSFragmentActivity) root.getLocalActivityManager().getActivity("im");
    }

    /** On the people picker: taps the rows of the numbers, types the group name and confirms. */
    public static void pick(AppHost host, String name, String... numbers) throws Exception {
        // The picker is started by a click and appears only after the looper runs, so it is waited
        // for.
        assertTrue("picker", host.runUntil(() -> host.find(IMSPeopleSelectionActivity.class) != null, 5000));
        IMSPeopleSelectionActivity picker = host.find(IMSPeopleSelectionActivity.class);
        ListView list = picker.findViewById(R.id.people_list);
        // Each row is built fresh from the adapter with no convert view, and is clicked when its
        // tag is one of the numbers; numbers with no row are skipped, and position and id are both
        // passed as the index.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Arrays.asList(numbers).contains(row.getTag()))
                list.performItemClick(row, i, i);
        }
        ((EditText) picker.findViewById(R.id.group_name_edit)).setText(name);
        picker.findViewById(R.id.people_selection_done).performClick();
    }

    /** A new chat from the IM tab with the people picked, once the app's contact check has found them subscribed. */
    public static SendMessageActivity openChat(AppHost host, RootActivity root, String name, String... numbers) throws Exception {
        // With an empty numbers array allMatch is true at once; otherwise every number must pass
        // DataHelper's subscriber check within 10 seconds.
        assertTrue("subscribers", host.runUntil(() -> Arrays.stream(numbers).allMatch(DataHelper.getInstance(root)::checkForSubscriberNumber), 10000));
        imTab(root).findViewById(R.id.create_new_button).performClick();
        pick(host, name, numbers);
        assertTrue("chat opens", host.runUntil(() -> host.find(SendMessageActivity.class) != null, 5000));
        return host.find(SendMessageActivity.class);
    }

    /** Waits for the peer's message while the app's main looper runs. */
    public static SipPeer.Msg await(AppHost host, SipPeer peer, Predicate<SipPeer.Msg> match, long millis) throws Exception {
        // Holds the first matching message; compareAndSet keeps a later poll from replacing it,
        // and null comes back when nothing matched within millis, which callers turn into an
        // assertNotNull failure.
        AtomicReference<SipPeer.Msg> got = new AtomicReference<>();
        host.runUntil(() -> {
            try {
                // The peer is polled with a zero wait on each pass, so the app's looper keeps
                // running between polls; the interrupt is rethrown unchecked because the lambda
                // cannot throw it.
                got.compareAndSet(null, peer.await(match, 0));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return got.get() != null;
        }, millis);
        return got.get();
    }

    /** The chat's rows as type:content:delivery status. */
    public static String rows(DataHelper db) {
        // One line per message, e.g. an incoming "hi app" answered 200 shows as "1:hi app:200"; at
        // most 50 messages are read and the cursor is closed by the try.
        StringBuilder b = new StringBuilder();
        try (Cursor c = db.getMessages(PEER, 50)) {
            while (c.moveToNext())
                b.append(c.getInt(c.getColumnIndex("messagetype"))).append(':').append(c.getString(c.getColumnIndex("messagecontent")))
                        .append(':').append(c.getInt(c.getColumnIndex("deliverystatus"))).append('\n');
        }
        return b.toString();
    }

    @Test
    public void chatSentDeliveredAndReceived() throws Exception {
        host = new AppHost().configure();
        // The peer registers as PEER on the switch's port and is closed when the block ends.
        try (SipPeer peer = new SipPeer(PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            RootActivity root = start(host, PEER);

            // The nanoTime suffix makes the call id unique, so the app's response can be matched
            // to this request.
            String id = "im" + System.nanoTime();
            peer.request("MESSAGE", AppHost.USER, id, "Timestamp: " + System.currentTimeMillis() + "\r\nContent-Type: text/plain;charset=UTF-8\r\n", "hi app");
            assertNotNull("answered", await(host, peer, SipPeer.response("MESSAGE", id), 5000));
            DataHelper db = DataHelper.getInstance(root);
            // Type 1 marks the incoming row, and 200 is the delivery status it must reach.
            assertTrue("in the history", host.runUntil(() -> rows(db).contains("1:hi app:200"), 5000));
            NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
            // The message text may show in either the ticker or the extras, so either counts.
            assertTrue("notified", host.runUntil(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> String.valueOf(n.tickerText).contains("hi app") || String.valueOf(n.extras).contains("hi app")), 3000));
            // The IM tab's title gains a trailing "*" after an unread message.
            assertTrue("IM tab marked", ((TextView) root.getTabWidget().getChildTabViewAt(4).findViewById(android.R.id.title)).getText().toString().endsWith("*"));

            // An empty name opens a one-to-one chat with PEER.
            SendMessageActivity chat = openChat(host, root, "", PEER);
            ((EditText) chat.findViewById(R.id.message_out)).setText("hello peer");
            chat.findViewById(R.id.button_send).performClick();
            SipPeer.Msg in = await(host, peer, SipPeer.request("MESSAGE"), 5000);
            assertNotNull("the other side gets it", in);
            assertEquals("hello peer", in.body);
            // Before the peer answers, the outgoing row (type 0) may hold status 100 or -1; either
            // is accepted.
            assertTrue("sent", host.runUntil(() -> rows(db).contains("0:hello peer:100") || rows(db).contains("0:hello peer:-1"), 3000));
            // The peer's 200 answer is what moves the row to status 200.
            peer.reply(in, 200, "OK", "", "");
            assertTrue("delivered: " + rows(db), host.runUntil(() -> rows(db).contains("0:hello peer:200"), 5000));
        }
    }
}
