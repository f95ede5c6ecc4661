/*
 * Checks the profile picture both ways. From the IM status page the upload button opens a chooser
 * intent, which the host answers with a generated JPEG; the test waits for the stored hash
 * preference, then checks that the picture service holds the upload, that its hash matches, and
 * that the local file has the same bytes. For a contact, the picture is put on the service first
 * and its hash published in the peer's presence icon, and the app must download it to the
 * contact's file. The host is stopped in finally, since there is no @After hook here.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.picture.ProfilePictureService;

/**
 * The user's picture goes up from the IM status page; a contact's picture comes down when the
 * switch names its new hash in the contact's presence.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {
    /**
     * The same number as ChatTest.PEER, kept locally.
     */
    private static final String PEER = "8801700000001";

    @Test
    public void uploadFromStatusPageAndDownloadOnNewHash() throws Exception {
        AppHost host = new AppHost().configure();
        try (SipPeer peer = new SipPeer(PEER, "peer1", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            RootActivity root = ChatTest.start(host, PEER); // a contact: the app's contact check finds it subscribed
            IMSFragmentActivity im = ChatTest.imTab(root);
            // The status button shows the status fragment, and 100 ms of running lets it attach
            // before it is looked up.
            im.findViewById(R.id.status).performClick();
            host.run(100);
            IMSStatusFragment status = null;
            for (Fragment f : im.getSupportFragmentManager().getFragments())
                if (f instanceof IMSStatusFragment)
                    status = (IMSStatusFragment) f;
            View upload = status.getView().findViewById(R.id.upload_image);
            assertEquals(View.VISIBLE, upload.getVisibility());
            upload.performClick();
            host.run(100);
            // The first chooser among the intents the host recorded as leaving the app.
            Intent chooser = host.external.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().orElse(null);
            assertNotNull("the chooser", chooser);

            // the gallery hands back a photo
            File photo = new File(root.getCacheDir(), "photo.jpg");
            // A 400 by 300 single-colour bitmap saved as JPEG at quality 90 stands in for the
            // gallery's photo.
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3366cc);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            host.answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // An empty "mypichash" means no upload has finished yet.
            assertTrue("uploaded", host.runUntil(() -> !hashOf(root).isEmpty(), 10000));
            byte[] stored = AppHost.pictureService.pictures.get(AppHost.USER);
            assertNotNull(stored);
            // The service's hash, written as a decimal string, must equal the stored preference.
            assertEquals(String.valueOf(ProfilePictureService.hash(stored)), hashOf(root));
            // A null number asks for the user's own picture file.
            assertArrayEquals(stored, Files.readAllBytes(ProfilePicUploadDownloadHelper.getProfilePictureFile(root, null).toPath()));

            // a contact with a new picture: the switch names its hash in the contact's presence
            assertTrue("subscriber", host.runUntil(() -> DataHelper.getInstance(root).checkForSubscriberNumber(PEER), 10000));
            byte[] peerPicture = Files.readAllBytes(photo.toPath());
            // The picture is put on the service before the hash is published, so the download can
            // find it.
            AppHost.pictureService.pictures.put(PEER, peerPicture);
            String peerHash = String.valueOf(ProfilePictureService.hash(peerPicture));
            peer.request("PUBLISH", PEER, "pub" + System.nanoTime(), "Event: presence\r\nExpires: 3600\r\nContent-Type: application/pidf+xml\r\n",
                    "<?xml version=\"1.0\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\"><tuple id=\"p\"><status><basic>open</basic></status>"
                            + "<icon>" + peerHash + "</icon></tuple></presence>\r\n");
            File peerFile = ProfilePicUploadDownloadHelper.getProfilePictureFile(root, PEER);
            // The length is waited on first, then the whole content is compared.
            assertTrue("downloaded", host.runUntil(() -> peerFile.length() == peerPicture.length, 10000));
            assertArrayEquals(peerPicture, Files.readAllBytes(peerFile.toPath()));
        } finally {
            host.stopServices();
        }
    }

    /**
     * Returns "" when no hash has been stored.
     */
    private static String hashOf(Context context) {
        return context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("mypichash", "");
    }
}
