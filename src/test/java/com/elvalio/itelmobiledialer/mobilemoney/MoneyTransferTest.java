package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MobileMoneyEntry;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J42: the money-transfer screen over the TCP money-transfer protocol (requests XORed behind a
 * random key, proven by md5(nonce + user + password)). The report page asks for the status of a
 * transfer left ongoing; a new transfer logs in and gets the countries. MorePageActivity's entry
 * is only reachable through its dead menu code, so the test sets the credentials as that entry
 * does and starts the screen. The input and confirmation pages can't be shown yet: their
 * initViewElements are empty in the first commit.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {

    @Test
    public void reportChecksPendingTransferAndNewTransferLogsIn() throws Exception {
        AppHost host = new AppHost().configure();
        // the server's answers come after the screen that asked has resumed, as on a device: the
        // screens send in onCreate/onResume and register their receivers in onResume
        Handler main = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> main.post(() -> new Thread(task).start()));
        try {
            RootActivity root = host.launch();
            assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag, 20000));
            DataHelper db = DataHelper.getInstance(root);
            db.createMobileMoneyLogEntry(new MobileMoneyEntry(4711, "01711111111", "50", 2, System.currentTimeMillis()));
            assertEquals(1, db.getPendingMobileMoneyID().length);

            SharedPreferences pref = root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            StunInfo stunInfo = SIPProvider.getStunInfo();
            MobileMoneyConnector.setCredential(pref.getString("username", ""), pref.getString("password", ""),
                    stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
            root.startActivity(new Intent(root, MoneyTransferActivity.class));
            // the server never made transfer 4711, so it answers it failed and the log no longer has it pending
            assertTrue("status checked", host.runUntil(() -> host.find(MoneyTransferActivity.class) != null
                    && db.getPendingMobileMoneyID().length == 0, 10000));

            host.find(MoneyTransferActivity.class).findViewById(R.id.new_money_transfer).performClick();
            assertTrue("countries", host.runUntil(() -> MoneyTransferActivity.countryListGlobal.size() == 2, 10000));
            assertEquals("Bangladesh", MoneyTransferActivity.countryListGlobal.get(0).getName());
            assertEquals(880, MoneyTransferActivity.countryListGlobal.get(0).getId());
        } finally {
            host.stopServices();
        }
    }
}
