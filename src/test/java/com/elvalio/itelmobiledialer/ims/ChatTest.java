package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import android.database.Cursor;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: a chat with another registered user of the switch. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private AppHost host;

    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }

    public static final String PEER = "8801700000001";

    /** Launches the app and waits for its tabs and its registration. */
    public static RootActivity start(AppHost host) throws Exception {
        RootActivity root = host.launch();
        assertTrue("registered", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null && SIPProvider.registrationFlag, 20000));
        return root;
    }

    /** Waits for the peer's message while the app's main looper runs. */
    public static SipPeer.Msg await(AppHost host, SipPeer peer, Predicate<SipPeer.Msg> match, long millis) throws Exception {
        AtomicReference<SipPeer.Msg> got = new AtomicReference<>();
        host.runUntil(() -> {
            try {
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
        try (SipPeer peer = new SipPeer(PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            RootActivity root = start(host);

            String id = "im" + System.nanoTime();
            peer.request("MESSAGE", AppHost.USER, id, "Timestamp: " + System.currentTimeMillis() + "\r\nContent-Type: text/plain;charset=UTF-8\r\n", "hi app");
            assertNotNull("answered", await(host, peer, SipPeer.response("MESSAGE", id), 5000));
            DataHelper db = DataHelper.getInstance(root);
            assertTrue("in the history", host.runUntil(() -> rows(db).contains("1:hi app:200"), 5000));
            NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue("notified", host.runUntil(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> String.valueOf(n.tickerText).contains("hi app") || String.valueOf(n.extras).contains("hi app")), 3000));
            assertTrue("IM tab marked", ((TextView) root.getTabWidget().getChildTabViewAt(4).findViewById(android.R.id.title)).getText().toString().endsWith("*"));

            LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", PEER));
            assertTrue("chat opens", host.runUntil(() -> host.find(SendMessageActivity.class) != null, 5000));
            SendMessageActivity chat = host.find(SendMessageActivity.class);
            ((EditText) chat.findViewById(R.id.message_out)).setText("hello peer");
            chat.findViewById(R.id.button_send).performClick();
            SipPeer.Msg in = await(host, peer, SipPeer.request("MESSAGE"), 5000);
            assertNotNull("the other side gets it", in);
            assertEquals("hello peer", in.body);
            assertTrue("sent", host.runUntil(() -> rows(db).contains("0:hello peer:100") || rows(db).contains("0:hello peer:-1"), 3000));
            peer.reply(in, 200, "OK", "", "");
            assertTrue("delivered: " + rows(db), host.runUntil(() -> rows(db).contains("0:hello peer:200"), 5000));
        }
    }
}
