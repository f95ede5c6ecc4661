/*
 * One Robolectric test covers both support screens. Before launch it writes a newer dialer version
 * and an update URL into STUN_INFO.txt. It then follows the More tab's support screen through the
 * call-me request, the FAQ and About, including the update link. Last it opens the settings'
 * support screen and asks for a call again. AccountStore.callbackRequests is cleared first, so
 * exactly two requests are expected at the end. The text helper reads a dialog's alert_text so the
 * polls can compare reply strings.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.tigosettings.FAQActivity;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsTest;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Map;

import standin.web.AccountStore;

/**
 * The More tab's support screen asks for a call from support (#CALLSUP form post), opens the
 * FAQ (#FAQ) and About (version, balance, update check); the settings' support screen asks for the call
 * through the SOAP service.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void callMeFaqAndAbout() throws Exception {
        AppHost host = new AppHost().configure();
        try {
            // the operator offers a newer version
            Context app = RuntimeEnvironment.getApplication();
            // The file is changed before host.launch so the app reads the new version and update
            // URL when it starts.
            ObjectInputStream in = new ObjectInputStream(app.openFileInput("STUN_INFO.txt"));
            StunInfo info = (StunInfo) in.readObject();
            in.close();
            info.dialerVersion.append("9.1");
            info.autoUpdateUrl.append("https://www.voiceapp.example/update");
            ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
            out.writeObject(info);
            out.close();
            RootActivity root = host.launch();
            assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
            root.getTabHost().setCurrentTabByTag("more");
            Activity more = root.getLocalActivityManager().getActivity("more");
            more.findViewById(R.id.supportButton).performClick();
            assertTrue(host.runUntil(() -> host.find(SupportActivity.class) != null, 5000));
            SupportActivity support = host.find(SupportActivity.class);

            // Cleared so the index 0 and size 2 checks count only this test's requests.
            AccountStore.get().callbackRequests.clear();
            support.findViewById(R.id.click_to_call_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            // Advances the main looper one second after confirming so the request can start while
            // its reply is still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // the request is out on its own thread: the screen still answers, showing its bar
            View bar = support.findViewById(R.id.rn_progress);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // Polls until the latest dialog's text equals support_reply; a dialog without
            // alert_text reads as "", which keeps the poll going.
            assertTrue("answered", host.runUntil(() -> support.getString(R.string.support_reply).equals(text(ShadowDialog.getLatestDialog())), 10000));
            assertEquals(AppHost.USER, AccountStore.get().callbackRequests.get(0));
            // The progress bar is hidden again once the reply is shown.
            assertEquals(View.GONE, bar.getVisibility());

            support.findViewById(R.id.faq_button).performClick();
            assertTrue(host.runUntil(() -> host.find(FAQActivity.class) != null, 5000));
            ExpandableListView faq = host.find(FAQActivity.class).findViewById(R.id.faq_list);
            assertTrue("questions", host.runUntil(() -> faq.getExpandableListAdapter() != null, 10000));
            // The FAQ adapter's groups are maps whose "text" entry holds the question; two
            // questions are expected.
            assertEquals(2, faq.getExpandableListAdapter().getGroupCount());
            assertEquals("How is a call charged?", ((Map<?, ?>) faq.getExpandableListAdapter().getGroup(0)).get("text"));

            support.findViewById(R.id.about_button).performClick();
            assertTrue(host.runUntil(() -> host.find(AboutActivity.class) != null, 5000));
            AboutActivity about = host.find(AboutActivity.class);
            assertEquals(Configuration.VERSION, ((TextView) about.findViewById(R.id.version_number)).getText().toString());
            // the network changes: the app registers again and About shows the balance it brings
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // About's info view shows the balance that the new registration brings.
            TextView balance = about.findViewById(R.id.info);
            assertTrue("balance: " + balance.getText(), host.runUntil(() -> balance.getText().toString().contains("10.00"), 10000));
            // Update opens the operator's update page; the host records outgoing intents in
            // external, and the last one is checked.
            SettingsTest.click(about, "Update");
            assertTrue("update page", host.runUntil(() -> !host.external.isEmpty(), 5000));
            Intent page = host.external.get(host.external.size() - 1);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://www.voiceapp.example/update", page.getDataString());

            // the settings' support screen
            MultiphoneSettingsTest.open(host, root).findViewById(R.id.support_layout).performClick();
            // The fully qualified name is needed because this package has its own SupportActivity.
            assertTrue(host.runUntil(() -> host.find(com.elvalio.itelmobiledialer.tigosettings.SupportActivity.class) != null, 5000));
            com.elvalio.itelmobiledialer.tigosettings.SupportActivity support2 = host.find(com.elvalio.itelmobiledialer.tigosettings.SupportActivity.class);
            support2.findViewById(R.id.call_support).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            // The confirmation dialog text includes the user's number.
            assertEquals(support2.getString(R.string.call_sup_confirmation, AppHost.USER), text(confirm));
            confirm.findViewById(R.id.buttonYes).performClick();
            assertTrue("answered", host.runUntil(() -> support2.getString(R.string.support_reply).equals(text(ShadowDialog.getLatestDialog())), 10000));
            // One request from each support screen makes two.
            assertEquals(2, AccountStore.get().callbackRequests.size());
        } finally {
            host.stopServices();
        }
    }

    /**
     * Returns "" when the dialog has no alert_text, so comparisons with it simply fail instead of
     * throwing.
     */
    private static String text(Dialog dialog) {
        TextView text = dialog.findViewById(R.id.alert_text);
        return text == null ? "" : text.getText().toString();
    }
}
