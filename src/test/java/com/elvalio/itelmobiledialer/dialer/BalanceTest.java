package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.sip.Switch;

/**
 * J11: when the switch's REGISTER answer carries no iTelSwitchPlus balance, the dial pad is given
 * the web balance (*UTTBAL); the recharge screen shows the short balance (*UTTSBAL).
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    private AppHost host;

    private static void balanceForm(String form) throws Exception {
        Field f = Switch.class.getDeclaredField("form");
        f.setAccessible(true);
        f.set(AppHost.switchServer, form);
    }

    @After
    public void stop() throws Exception {
        balanceForm("itel");
        host.stopServices();
    }

    @Test
    public void dialPadAndRechargeScreenShowTheBalance() throws Exception {
        host = new AppHost().configure();
        balanceForm("plain");
        SIPProvider.gotBalanceFromItelSwitchPlus = SIPProvider.getBalanceResponse = false;
        BalanceSingleton.getInstance().setBalance(null);
        List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(ITelMobileDialerGUI.UPDATE_BALANCE))
                    told.add(intent.getStringExtra(ITelMobileDialerGUI.UPDATE_BALANCE));
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        RootActivity root = host.launch();
        assertTrue("short balance", host.runUntil(() -> !TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance()), 20000));
        String balance = BalanceSingleton.getInstance().getBalance();
        // the switch's "Balance:" header is shown on each registration, the web balance once
        assertTrue("dial pad told " + told, host.runUntil(() -> told.contains(balance), 20000));

        root.getTabHost().setCurrentTabByTag("more");
        root.getLocalActivityManager().getActivity("more").findViewById(R.id.rechargeButton).performClick();
        assertTrue("recharge screen", host.runUntil(() -> host.find(RechargeMainActivity.class) != null, 5000));
        TextView recharge = host.find(RechargeMainActivity.class).findViewById(R.id.balance_text);
        assertTrue("recharge screen: " + recharge.getText(), recharge.getText().toString().equals("$" + balance));
    }
}
