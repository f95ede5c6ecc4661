/*
 * Places a call to a registered SIP peer from the dial pad and follows the charge through to every
 * balance shown. The peer answers and then hangs up, and the store's single recorded call gives
 * the amount charged. The dial pad header, the short balance read by the history tab and the
 * recharge screen must all show the store's new balance.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import standin.web.AccountStore;

/**
 * After a call the dial pad (the switch's balance header) and the recharge screen (*UTTSBAL)
 * show one balance: the account's balance in the store, charged once for the call.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    /**
     * Indexed by digit value, so KEYS[c - '0'] is the button for character c, e.g. '5' gives
     * button_5.
     */
    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
    /**
     * Created in the test and stopped in stop().
     */
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void dialPadAndRechargeScreenShowTheBalanceAfterACall() throws Exception {
        host = new AppHost().configure();
        AccountStore.Account me = AccountStore.get().accounts.get(AppHost.USER);
        // Taken before the call so the charge can be checked as a difference.
        BigDecimal before = me.balance;
        AppHost.switchServer.account("15555550123", "peer9", 10);
        RootActivity root;
        ITelMobileDialerGUI dialPad;
        // The peer is closed once the call has ended, before the balances are checked.
        try (SipPeer peer = new SipPeer("15555550123", "peer9", AppHost.switchServer.port())) {
            assertTrue(peer.register());
            root = ChatTest.start(host);
            dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
            for (char c : "15555550123".toCharArray())
                dialPad.findViewById(KEYS[c - '0']).performClick();
            dialPad.findViewById(R.id.call).performClick();
            // The call button opens the route dialog; Wi-Fi/Data sends the INVITE to the peer.
            ShadowDialog.getLatestDialog().findViewById(R.id.wifi_data).performClick();
            SipPeer.Msg invite = ChatTest.await(host, peer, SipPeer.request("INVITE"), 10000);
            // Answers with an SDP body so the app can connect the call.
            peer.reply(invite, 200, "OK", "Content-Type: application/sdp\r\n", peer.sdp(101));
            CallFrameGUIActivity screen = host.find(CallFrameGUIActivity.class);
            assertTrue("connected", host.runUntil(() -> screen.statusView.getText().toString().equals(screen.getString(R.string.connected)), 5000));
            // The peer hangs up inside the call's dialog, and the call screen must then finish.
            peer.inDialog("BYE", invite, false);
            assertTrue("call screen closed", host.runUntil(screen::isFinishing, 5000));
        }
        // The first call the store holds is taken as the one just made.
        AccountStore.Call call = AccountStore.get().calls.values().iterator().next();
        // The account was charged exactly once, by that call's amount.
        assertEquals(before.subtract(call.amount), me.balance);
        // toPlainString gives the decimal form the screens show, never exponent notation.
        String balance = me.balance.toPlainString();
        TextView shown = dialPad.findViewById(R.id.tv_header_balance);
        // the dial pad shows the balance header of the next registration
        assertTrue("dial pad: " + shown.getText(), host.runUntil(() -> shown.getText().toString().endsWith("Balance: " + balance + " USD"), 60000));

        // the history tab reads the short balance again as it comes into view
        root.getTabHost().setCurrentTabByTag("history");
        // Selecting the history tab triggers a fresh balance read into the shared
        // BalanceSingleton.
        assertTrue("short balance", host.runUntil(() -> balance.equals(BalanceSingleton.getInstance().getBalance()), 10000));
        root.getTabHost().setCurrentTabByTag("more");
        root.getLocalActivityManager().getActivity("more").findViewById(R.id.rechargeButton).performClick();
        assertTrue("recharge screen", host.runUntil(() -> host.find(RechargeMainActivity.class) != null, 5000));
        // The recharge screen shows the same balance with a dollar sign in front.
        assertEquals("$" + balance, ((TextView) host.find(RechargeMainActivity.class).findViewById(R.id.balance_text)).getText().toString());
    }
}
