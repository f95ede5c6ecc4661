package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MobileMoneyEntry;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.money.MoneyTransferServer;

/**
 * The More menu's mobile money over the TCP money-transfer protocol: the report page checks a
 * transfer left pending, a new transfer logs in, gets the countries, service and account types and
 * the cost, and the transfer itself, which the billing stand-in leaves unpaid, is logged.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {

    @Test
    public void transferIsQuotedThenLeftUnpaid() throws Exception {
        AppHost host = new AppHost().configure();
        // the server's answers come after the screen that asked has resumed, as on a device: the
        // screens send in onCreate/onResume and register their receivers in onResume
        Handler main = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> main.post(() -> new Thread(task).start()));
        try {
            RootActivity root = ChatTest.start(host);
            // a transfer the server never made, left pending by an earlier run
            DataHelper db = DataHelper.getInstance(root);
            db.createMobileMoneyLogEntry(new MobileMoneyEntry(4711, "01711111111", "50", 2, System.currentTimeMillis()));
            AppHost.clickMenu(root, R.string.menu_mobile_money);
            assertTrue("status checked", host.runUntil(() -> host.find(MoneyTransferActivity.class) != null
                    && db.getPendingMobileMoneyID().length == 0, 10000));

            MoneyTransferActivity screen = host.find(MoneyTransferActivity.class);
            screen.findViewById(R.id.new_money_transfer).performClick();
            assertTrue("countries", host.runUntil(() -> screen.findViewById(R.id.mobile_money_country) != null
                    && ((Spinner) screen.findViewById(R.id.mobile_money_country)).getCount() == 2, 10000));
            Spinner country = screen.findViewById(R.id.mobile_money_country), service = screen.findViewById(R.id.mobile_money_service_type),
                    account = screen.findViewById(R.id.mobile_money_account_type);
            assertEquals("Bangladesh", country.getItemAtPosition(0));
            country.setSelection(0, false);
            // the app asks for the service types once for each country list it gets (both login answers carry one);
            // a broadcast counts as sent before its delivery is posted, so wait till the screen holds the last list
            Field held = MoneyTransferInputFragment.class.getDeclaredField("serviceTypesList");
            held.setAccessible(true);
            Object input = screen.getSupportFragmentManager().findFragmentByTag(MoneyTransferActivity.MONEY_TRANSFER_INPUT_FRAGMENT_TAG);
            assertTrue("service types", host.runUntil(() -> {
                try {
                    return service.getCount() == 2 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                            .filter(i -> ConnectionEngine.BANK_LIST_ACTION.equals(i.getAction())).count() == 2
                            && held.get(input) == MoneyTransferActivity.mobileMoneyConnector.sevcieTypeListResponse.serviceTypeList;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }, 10000));
            service.setSelection(1, false);
            assertTrue("account types", host.runUntil(() -> "Savings".equals(account.getItemAtPosition(0)), 5000));
            account.setSelection(1, false);

            ((EditText) screen.findViewById(R.id.mobile_money_account_number)).setText("01722222222");
            ((EditText) screen.findViewById(R.id.mobile_money_sms_number)).setText("01733333333");
            ((EditText) screen.findViewById(R.id.mobile_money_amount)).setText("0");
            screen.findViewById(R.id.mobile_money_submit).performClick();
            assertTrue("refused", host.runUntil(() -> "Invalid amount".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertNotNull("still on the input page", screen.findViewById(R.id.mobile_money_submit));
            // the refusal leaves the wait showing: the user closes it with back
            MoneyTransferInputFragment.pDMobileMoneyInputFragment.onBackPressed();
            assertFalse(MoneyTransferInputFragment.pDMobileMoneyInputFragment.isShowing());

            ((EditText) screen.findViewById(R.id.mobile_money_amount)).setText("200");
            screen.findViewById(R.id.mobile_money_submit).performClick();
            assertTrue("quoted", host.runUntil(() -> screen.findViewById(R.id.mobile_money_confirm) != null, 10000));
            // 200 BDT by bank deposit with its 1.5 % fee
            assertEquals("203.00", ((TextView) screen.findViewById(R.id.mobile_money_cost)).getText().toString());
            assertEquals("Current", ((TextView) screen.findViewById(R.id.mobile_money_account_type)).getText().toString());

            screen.findViewById(R.id.mobile_money_confirm).performClick();
            assertTrue("report", host.runUntil(() -> screen.findViewById(R.id.new_money_transfer) != null
                    && !AppHost.moneyServer.transfers.isEmpty(), 10000));
            String id = AppHost.moneyServer.transfers.keySet().iterator().next();
            String[] asked = AppHost.moneyServer.transfers.get(id);
            assertEquals("01722222222", asked[2]);
            assertEquals("200", asked[3]);
            assertEquals("01733333333", asked[4]);
            assertEquals(MoneyTransferServer.UNPAID, asked[1]);
            // the log keeps the server's id with its status: failed
            assertTrue("logged", host.runUntil(() -> {
                try (Cursor c = db.getMobileMoneyLogs()) {
                    while (c.moveToNext())
                        if (c.getString(c.getColumnIndex("transactionid")).equals(id))
                            return c.getInt(c.getColumnIndex("status")) == 0;
                }
                return false;
            }, 5000));
        } finally {
            host.stopServices();
        }
    }
}
