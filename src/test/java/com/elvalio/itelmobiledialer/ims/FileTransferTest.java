package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiver;
import com.elvalio.itelmobiledialer.filetransfer.FileSDPDescriptor;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J29: a file chosen in the chat goes to the other user over the file protocol through the
 * switch's relay; the other side receives it with the app's own FileReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private AppHost host;

    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }


    @Test
    public void fileReachesTheOtherUser() throws Exception {
        host = new AppHost().configure();
        try (SipPeer peer = new SipPeer(ChatTest.PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            RootActivity root = ChatTest.start(host);
            LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", ChatTest.PEER));
            assertTrue(host.runUntil(() -> host.find(SendMessageActivity.class) != null, 5000));
            SendMessageActivity chat = host.find(SendMessageActivity.class);
            byte[] content = new byte[5000];
            for (int i = 0; i < content.length; i++)
                content[i] = (byte) (i * 7);
            File file = new File(root.getFilesDir(), "notes.bin");
            Files.write(file.toPath(), content);

            chat.onOptionClicked(3);
            host.run(50);
            Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
            shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

            SipPeer.Msg invite = ChatTest.await(host, peer, SipPeer.request("INVITE"), 5000);
            assertNotNull("file offered", invite);
            AtomicReference<File> received = new AtomicReference<>();
            FileReceiver receiver = new FileReceiver(new FileSDPDescriptor(new ByteArray(invite.body)), 0, invite.mediaAddress(), new FileReceiver.OnFileReceived() {
                public void onReceive(File f) {
                    received.set(f);
                }

                public void onReceiveFailed() {
                }
            });
            receiver.startReceiving();
            peer.reply(invite, 200, "OK", "Content-Type: application/sdp\r\n", "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                    + "m=message " + peer.rtp.getLocalPort() + " TCP/MSRP *\r\na=recvonly\r\n");
            assertTrue("received", host.runUntil(() -> received.get() != null, 20000));
            receiver.stopRunning();
            assertArrayEquals(content, Files.readAllBytes(received.get().toPath()));
            peer.inDialog("BYE", invite, false);
            DataHelper db = DataHelper.getInstance(root);
            assertTrue("sent: " + ChatTest.rows(db), host.runUntil(() -> ChatTest.rows(db).contains("0:[file]:" + file.getPath() + ":200"), 5000));
        }
    }
}
