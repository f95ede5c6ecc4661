/*
 * Sends a file from the chat screen to a SIP peer and checks both the transfer and its record. The
 * chat's file button, file option and chooser produce an INVITE; the test builds the app's own
 * FileReceiver from that INVITE's SDP body and media address, answers with an SDP pointing at the
 * peer's socket, and compares the received bytes with the original. A second file is offered, the
 * chat is closed by back, and the peer answers and hangs up with no receiver, after which a
 * notification carrying the ft_sending_failed string is expected. The INVITE helpers and row
 * format come from ChatTest.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiver;
import com.elvalio.itelmobiledialer.filetransfer.FileSDPDescriptor;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A file chosen in the chat goes to the other user over the file protocol through the
 * switch's relay; the other side receives it with the app's own FileReceiver. A file the other
 * side drops is told with a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private AppHost host;

    @After
    public void stopServices() {
        // Null when the test failed before the host was assigned.
        if (host != null)
            host.stopServices();
    }


    @Test
    public void fileReachesTheOtherUser() throws Exception {
        host = new AppHost().configure();
        try (SipPeer peer = new SipPeer(ChatTest.PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            RootActivity root = ChatTest.start(host, ChatTest.PEER);
            SendMessageActivity chat = ChatTest.openChat(host, root, "", ChatTest.PEER);
            // A 5000-byte pattern of i*7 cut to a byte, e.g. index 40 gives 280, stored as 24; it
            // is not all zeros, so shifted or missing bytes fail the comparison.
            byte[] content = new byte[5000];
            for (int i = 0; i < content.length; i++)
                content[i] = (byte) (i * 7);
            // Both files sit in the same directory with the same content; only their names tell
            // them apart on the chooser.
            File file = new File(Environment.getExternalStorageDirectory(), "notes.bin"), dropped = new File(file.getParent(), "dropped.bin");
            Files.write(file.toPath(), content);
            Files.write(dropped.toPath(), content);

            send(host, chat, file);
            SipPeer.Msg invite = ChatTest.await(host, peer, SipPeer.request("INVITE"), 5000);
            assertNotNull("file offered", invite);
            AtomicReference<File> received = new AtomicReference<>();
            // onReceive stores the file; a failure leaves it null, so the wait below times out and
            // fails the test.
            FileReceiver receiver = new FileReceiver(new FileSDPDescriptor(new ByteArray(invite.body)), 0, invite.mediaAddress(), new FileReceiver.OnFileReceived() {
                public void onReceive(File f) {
                    received.set(f);
                }

                public void onReceiveFailed() {
                }
            });
            // The receiver is started before the peer's answer goes out.
            receiver.startReceiving();
            // The answer puts message media on the peer's rtp socket port over TCP/MSRP, marked
            // recvonly so the peer only takes.
            String answer = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                    + "m=message " + peer.rtp.getLocalPort() + " TCP/MSRP *\r\na=recvonly\r\n";
            peer.reply(invite, 200, "OK", "Content-Type: application/sdp\r\n", answer);
            assertTrue("received", host.runUntil(() -> received.get() != null, 20000));
            receiver.stopRunning();
            // The receiver is stopped before the received file is read and compared.
            assertArrayEquals(content, Files.readAllBytes(received.get().toPath()));
            // The peer ends the session with a BYE inside the INVITE's dialog.
            peer.inDialog("BYE", invite, false);
            DataHelper db = DataHelper.getInstance(root);
            // The file row's content is "[file]:" plus the path, so the row reads type 0, that
            // text, then status 200.
            assertTrue("sent: " + ChatTest.rows(db), host.runUntil(() -> ChatTest.rows(db).contains("0:[file]:" + file.getPath() + ":200"), 5000));

            // a file the other side takes and then drops, after the user left the chat: a notification tells
            send(host, chat, dropped);
            invite = ChatTest.await(host, peer, SipPeer.request("INVITE"), 5000);
            // Back is pressed until the screen is finishing, since one press may not close it.
            while (!chat.isFinishing())
                chat.onBackPressed();
            // The screen is destroyed before the peer answers, so the outcome arrives with no chat
            // open.
            assertTrue(host.runUntil(chat::isDestroyed, 5000));
            // The same answer is sent but no receiver runs, and the BYE follows.
            peer.reply(invite, 200, "OK", "Content-Type: application/sdp\r\n", answer);
            peer.inDialog("BYE", invite, false);
            NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue("notified", host.runUntil(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> String.valueOf(n.extras).contains(root.getString(R.string.ft_sending_failed))), 5000));

        }
    }

    /** Sends the file from the chat: the file button, the file option, then the file on the chooser. */
    private static void send(AppHost host, SendMessageActivity chat, File file) throws Exception {
        // The share grid appears only after the click is handled, hence the wait before reading
        // it.
        chat.findViewById(R.id.button_filetransfer).performClick();
        assertTrue(host.runUntil(() -> chat.findViewById(R.id.multimedia_share_grid_view) != null, 5000));
        GridView options = chat.findViewById(R.id.multimedia_share_grid_view);
        // Option index 3 of the share grid is the one whose icon opens the file chooser here.
        options.getAdapter().getView(3, null, options).findViewById(R.id.sharing_icon).performClick();
        assertTrue("chooser", host.runUntil(() -> host.find(FileChooserActivity.class) != null, 5000));
        ListView files = host.find(FileChooserActivity.class).findViewById(R.id.file_chooser_list);
        // Every item equal to the file's name is clicked with a null view; with no match nothing
        // is picked and the following INVITE wait fails.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).equals(file.getName()))
                files.performItemClick(null, i, i);
    }
}
