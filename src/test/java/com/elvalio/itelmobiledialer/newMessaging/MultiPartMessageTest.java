/*
 * Drives the app under Robolectric against a registered SIP peer that sends one text as two
 * MESSAGE requests sharing a Timestamp, with the second half sent first. The test then polls the
 * app's database until exactly one history row holds the halves joined in order. The AppHost sits
 * in a field so that the @After hook can stop its services even after a failed assertion.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ChatTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long message comes in parts (X-iTelMultiPartIM k/n, one Timestamp): the history holds it joined, in order. */
@RunWith(RobolectricTestRunner.class)
public class MultiPartMessageTest {
    private AppHost host;

    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }


    @Test
    public void partsJoinInOrderWhateverTheirArrival() throws Exception {
        host = new AppHost().configure();
        try (SipPeer peer = new SipPeer(ChatTest.PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            RootActivity root = ChatTest.start(host);
            String time = String.valueOf(System.currentTimeMillis());
            // Pairs of multipart header value and body, laid out so that part 2/2 goes out before
            // 1/2; the loop steps by two, so i is 0 and then 2.
            String[] parts = {"2/2", "second half.", "1/2", "First half, "};
            for (int i = 0; i < parts.length; i += 2) {
                // Each part gets its own Call-ID (part0-… and part2-…), while the Timestamp stays
                // shared, so only the headers tie the parts together.
                String id = "part" + i + "-" + time;
                peer.request("MESSAGE", AppHost.USER, id, "Timestamp: " + time + "\r\nX-iTelMultiPartIM: " + parts[i]
                        + "\r\nContent-Type: text/plain;charset=UTF-8\r\n", parts[i + 1]);
                // Waits up to 5 s for the app's response to this MESSAGE before sending the next
                // one, which fixes the arrival order as reversed.
                assertNotNull(ChatTest.await(host, peer, SipPeer.response("MESSAGE", id), 5000));
            }
            DataHelper db = DataHelper.getInstance(root);
            // Passes only once the row text, as ChatTest.rows prints it, contains the first half
            // followed by the second; on failure the message shows every row.
            assertTrue(ChatTest.rows(db), host.runUntil(() -> ChatTest.rows(db).contains("1:First half, second half.:200"), 5000));
            // Fails if a part was also stored as a row of its own.
            assertEquals("one history row", 1, ChatTest.rows(db).split("\n").length);
        }
    }
}
