/*
 * Drives a group chat's life against two registered SIP peers: creation, a message, removing and
 * re-adding a member, renaming, and leaving. Each step is a click on the chat screen, and its
 * outcome is read from the SUBSCRIBE, MESSAGE or NOTIFY requests the peers get, found with got,
 * which answers every request 200 and skips those lacking the expected text. The group id comes
 * from the first member's SUBSCRIBE and ties the later messages to the group.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A group is created, gets a message, loses and gains a member, is renamed and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private AppHost host;

    @After
    public void stopServices() {
        // Null when the test failed before the host was assigned.
        if (host != null)
            host.stopServices();
    }

    /**
     * P1 is the same number as ChatTest.PEER, so ChatTest.rows would read its one-to-one history.
     */
    static final String P1 = ChatTest.PEER, P2 = "8801700000002";

    @Test
    public void groupLifecycle() throws Exception {
        host = new AppHost().configure();
        try (SipPeer p1 = new SipPeer(P1, "peer1", AppHost.switchServer.port()); SipPeer p2 = new SipPeer(P2, "peer2", AppHost.switchServer.port())) {
            assertTrue(p1.register() && p2.register());
            // Both peers are saved as contacts so openChat can find them subscribed.
            RootActivity root = ChatTest.start(host, P1, P2);
            SendMessageActivity chat = ChatTest.openChat(host, root, "Team", P1, P2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the screen asks for the group 100 ms after it opens

            // Member status 1 marks a member added; got answers and skips any other SUBSCRIBE on
            // the way.
            SipPeer.Msg joined = got(host, p1, "SUBSCRIBE", "X-Member-Status: 1");
            assertNotNull("member 1 joined", joined);
            assertNotNull("member 2 joined", got(host, p2, "SUBSCRIBE", "Subject: Team"));
            // The group id is taken from P1's SUBSCRIBE and must match the screen's static groupId
            // before the input is usable.
            String gid = joined.get("X-GroupID");
            assertTrue("created", host.runUntil(() -> gid.equals(SendMessageActivity.groupId) && chat.findViewById(R.id.message_out).isEnabled(), 5000));

            ((EditText) chat.findViewById(R.id.message_out)).setText("hi team");
            chat.findViewById(R.id.button_send).performClick();
            // Each member gets its own MESSAGE carrying the group id header.
            assertEquals("hi team", got(host, p1, "MESSAGE", "X-GroupID: " + gid).body);
            assertEquals("hi team", got(host, p2, "MESSAGE", "X-GroupID: " + gid).body);

            TextView members = chat.findViewById(R.id.number);
            // Snapshot of the member line, so a change can be seen after the removal.
            String before = members.getText().toString();
            chat.findViewById(R.id.textViewRemovePeople).performClick();
            ChatTest.pick(host, "", P2);
            assertNotNull("removed", got(host, p2, "SUBSCRIBE", "X-Member-Status: 0"));
            // The remaining member is told through a NOTIFY listing the removed number.
            assertNotNull("told", got(host, p1, "NOTIFY", "X-Members: " + P2));
            assertTrue("members shown", host.runUntil(() -> !members.getText().toString().equals(before), 5000));

            chat.findViewById(R.id.textViewAddPeople).performClick();
            ChatTest.pick(host, "", P2);
            assertNotNull("added", got(host, p2, "SUBSCRIBE", "X-Member-Status: 1"));

            chat.findViewById(R.id.textViewChangeGroupName).performClick();
            // Running the host for 100 ms lets the rename dialog fragment show before it is looked
            // up by its "dialog" tag.
            host.run(100);
            DialogFragment rename = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog");
            ((EditText) rename.getView().findViewById(R.id.editTextGroupName)).setText("Crew");
            rename.getView().findViewById(R.id.buttonOK).performClick();
            assertNotNull("renamed", got(host, p1, "NOTIFY", "Subject: Crew"));

            chat.findViewById(R.id.textViewLeaveChat).performClick();
            // Leaving is told to P1 as a NOTIFY listing the app's own user.
            assertNotNull("left", got(host, p1, "NOTIFY", "X-Members: " + AppHost.USER));
            assertTrue(chat.isFinishing());
        }
    }

    /** The peer's next request of that method holding the text; every one is answered 200. */
    static SipPeer.Msg got(AppHost host, SipPeer peer, String method, String text) throws Exception {
        // Each request is answered 200 before it is checked, and every wait is a fresh 5 seconds,
        // so the whole search can take longer; the text is matched against the full message,
        // headers included, and null means no match before a wait ran out.
        SipPeer.Msg m;
        while ((m = ChatTest.await(host, peer, SipPeer.request(method), 5000)) != null) {
            peer.reply(m, 200, "OK", "", "");
            if (m.text.contains(text))
                return m;
        }
        return null;
    }
}
