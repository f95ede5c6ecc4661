/*
 * Two cold-start tests. A normal launch must start DialerService, set up the tabs, reach the
 * registered status and show the balance on the dialpad. A launch whose intent carries the
 * "missed" extra must end with the history tab selected. Each test creates its own AppHost, and
 * the @After method stops it.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void startRegistersAndShowsTheBalance() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        // The service is started asynchronously, so the host is polled for up to 5 seconds.
        assertTrue("DialerService started", host.runUntil(() -> host.service(DialerService.class) != null, 5000));
        assertTrue("tabs set up", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        TextView status = dialPad.findViewById(R.id.status);
        TextView balance = dialPad.findViewById(R.id.tv_header_balance);
        // The status and balance texts are part of each failure message, so a timeout shows what
        // was on screen.
        assertTrue("registered: " + status.getText(), host.runUntil(
                () -> status.getText().toString().equals(dialPad.getString(R.string.registered)), 20000));
        // The balance arrives after registration and is polled separately until it contains
        // "10.00".
        assertTrue("balance: " + balance.getText(), host.runUntil(() -> balance.getText().toString().contains("10.00"), 10000));
    }

    /** The missed-call notification starts the app: its tab shows once the tabs are set up. */
    @Test
    public void coldStartFromAMissedCallShowsTheHistory() throws Exception {
        host = new AppHost().configure();
        Context app = RuntimeEnvironment.getApplication();
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK; the "missed"
        // extra is what picks the history tab.
        app.startActivity(new Intent(app, RootActivity.class).putExtra("missed", "missed")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // RootActivity itself may not exist yet, so both it and its dialpad tab are polled for up
        // to 15 seconds.
        assertTrue("tabs set up", host.runUntil(() -> host.find(RootActivity.class) != null
                && host.find(RootActivity.class).getLocalActivityManager().getActivity("dialpad") != null, 15000));
        assertEquals("history", host.find(RootActivity.class).getTabHost().getCurrentTabTag());
    }
}
