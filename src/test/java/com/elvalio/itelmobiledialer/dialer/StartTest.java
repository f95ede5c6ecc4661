package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersAndShowsTheBalance() throws Exception {
        AppHost host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue("DialerService started", host.runUntil(() -> host.service(DialerService.class) != null, 5000));
        assertTrue("tabs set up", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        TextView status = dialPad.findViewById(R.id.status);
        TextView balance = dialPad.findViewById(R.id.tv_header_balance);
        assertTrue("registered: " + status.getText(), host.runUntil(
                () -> status.getText().toString().equals(dialPad.getString(R.string.registered)), 20000));
        assertTrue("balance: " + balance.getText(), host.runUntil(() -> balance.getText().toString().contains("10.00"), 10000));
    }
}
