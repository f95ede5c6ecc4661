/*
 * Robolectric tests that reach the recharge hub from the More tab and follow it into the PIN,
 * wallet, PayPal and report screens, checking what each screen shows. openHub builds the AppHost,
 * launches the app and waits for the tabs and SIP registration before clicking the recharge
 * button, so every test calls it first. The @After method stops that same host. The open and
 * assertDialogSays helpers poll the host with a timeout instead of assuming a screen or dialog is
 * already up. The report test rewrites the shared AccountStore under its lock and puts the old
 * purchases and balance back in a finally block.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.recharge.RechargeByPayPalActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeCreditCardOtherActivity;
import com.elvalio.itelmobiledialer.recharge.RechargePINActivity;
import com.elvalio.itelmobiledialer.recharge.androidpay.RechargeByAndroidPayActivity;
import com.elvalio.itelmobiledialer.recharge.googlepay.RechargeByGooglePayActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.web.AccountStore;

/** The recharge hub from the More tab, PIN, wallets, PayPal, recharge report. */
@RunWith(RobolectricTestRunner.class)
public class RechargeMainActivityTest {
    /**
     * Assigned by openHub at the start of every test and stopped in stop(), so a new test must
     * call openHub before anything else.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    /** Starts the app, waits for registration and opens the hub with the More tab's recharge button. */
    private RechargeMainActivity openHub() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        // The tab activities exist only after RootActivity has set up its tabs, so the dialpad is
        // awaited for up to 10 seconds before registration is checked.
        assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        // The hub is entered only once the static registration flag is true, because the More tab
        // refuses to open it for an unregistered app, as the first test shows.
        assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag, 20000));
        root.getTabHost().setCurrentTabByTag("more");
        // The click goes to the More tab's own activity, taken by tag from the local activity
        // manager, because the button lives there and not in RootActivity.
        root.getLocalActivityManager().getActivity("more").findViewById(R.id.rechargeButton).performClick();
        assertTrue(host.runUntil(() -> host.find(RechargeMainActivity.class) != null, 5000));
        return host.find(RechargeMainActivity.class);
    }

    /**
     * Clicks the button on the given screen and polls for up to 5 seconds until the host finds an
     * activity of the requested class, which it returns; a timeout fails with the class's simple
     * name.
     */
    private <T extends Activity> T open(Activity from, int button, Class<T> screen) throws Exception {
        from.findViewById(button).performClick();
        assertTrue(screen.getSimpleName(), host.runUntil(() -> host.find(screen) != null, 5000));
        return host.find(screen);
    }

    /**
     * Polls the latest dialog for up to 10 seconds. A missing dialog, a dialog without alert_text
     * or a hidden dialog counts as "not yet", so the check passes only while a dialog is showing
     * text that contains part.
     */
    private void assertDialogSays(String part) throws Exception {
        assertTrue("dialog with " + part, host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(R.id.alert_text);
            return text != null && dialog.isShowing() && text.getText().toString().contains(part);
        }, 10000));
    }

    @Test
    public void hubIsForRegisteredUsersOnly() throws Exception {
        // The hub is opened once while registered and then finished, so the later click has to
        // start it again.
        openHub().finish();
        // the switch refuses the account from now on: on the next network change the app is unregistered
        String password = AccountStore.get().accounts.get(AppHost.USER).password;
        AppHost.switchServer.account(AppHost.USER, "changed", 10);
        // The connectivity broadcast makes the app register again, and the switch now rejects that
        // attempt.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("refused", host.runUntil(() -> !SIPProvider.registrationFlag, 10000));
        // The switch accepts the account again, but no new broadcast follows, so the app stays
        // unregistered for the click below.
        AppHost.switchServer.account(AppHost.USER, password, 10);
        Activity more = host.find(RootActivity.class).getLocalActivityManager().getActivity("more");
        more.findViewById(R.id.rechargeButton).performClick();
        // Runs the host for 100 ms so that a wrongly started hub would have time to appear before
        // the null check.
        host.run(100);
        assertNull("not registered: no recharge", host.find(RechargeMainActivity.class));
        assertEquals(more.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinRechargeEndsUnpaid() throws Exception {
        // With a nine-digit PIN typed in, confirming ends in the server's refusal dialog rather
        // than a new screen.
        RechargePINActivity pin = open(openHub(), R.id.recharge_pin, RechargePINActivity.class);
        ((TextView) pin.findViewById(R.id.et_pin)).setText("123456789");
        pin.findViewById(R.id.confirm_button).performClick();
        assertDialogSays("Payment not processed");
    }

    @Test
    public void walletsAreNotReadyToPay() throws Exception {
        RechargeMainActivity hub = openHub();
        RechargeByAndroidPayActivity androidPay = open(hub, R.id.recharge_android_pay, RechargeByAndroidPayActivity.class);
        // Android Pay shows its not_ready_to_pay view, and Google Pay shows its status view with
        // the unavailable text; each is polled for up to 5 seconds.
        assertTrue("Android Pay not ready", host.runUntil(
                () -> androidPay.findViewById(R.id.not_ready_to_pay).getVisibility() == View.VISIBLE, 5000));
        RechargeByGooglePayActivity googlePay = open(hub, R.id.recharge_google_pay, RechargeByGooglePayActivity.class);
        TextView status = googlePay.findViewById(R.id.pwg_status);
        assertTrue("Google Pay not ready", host.runUntil(() -> status.getVisibility() == View.VISIBLE
                && status.getText().toString().equals(googlePay.getString(R.string.pwg_status_unavailable)), 5000));
    }

    @Test
    public void payPalEndsUnpaid() throws Exception {
        RechargeCreditCardOtherActivity other = open(openHub(), R.id.recharge_card, RechargeCreditCardOtherActivity.class);
        other.findViewById(R.id.paypal_image).performClick();
        RechargeByPayPalActivity payPal = open(other, R.id.continue_button, RechargeByPayPalActivity.class);
        Spinner amounts = payPal.findViewById(R.id.amount_spinner);
        // Waits until the spinner holds more than one item, so that position 1, selected next,
        // exists.
        assertTrue("products", host.runUntil(() -> amounts.getCount() > 1, 10000));
        amounts.setSelection(1);
        payPal.findViewById(R.id.continue_button).performClick();
        assertDialogSays("Payment not processed"); // the server's answer to *UTTMMPLSPPA
    }

    /**
     * The report lists the user's purchases newest first (RechargeReportObject), with a header per
     * day; a purchase made now, dated by the web service, is today's.
     */
    @Test
    public void reportListsPurchasesNewestFirst() throws Exception {
        RechargeMainActivity hub = openHub();
        // The purchase dates placed in the store are written in this pattern, month first.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        long now = System.currentTimeMillis(), day = 86400000L;
        AccountStore store = AccountStore.get();
        AccountStore.Account account = store.accounts.get(AppHost.USER);
        BigDecimal balance = account.balance;
        // Copy of the store's purchases, used by the finally block to restore them for other
        // tests.
        List<AccountStore.Purchase> others = new ArrayList<>(store.purchases);
        try {
            // The purchases are replaced while holding the store's monitor, so any reader that
            // takes the same lock sees either the old list or the whole new one.
            synchronized (store) {
                store.purchases.clear();
                // Three purchases with fixed amounts: 40 days old, 3 days old, and 3 days plus one
                // minute old.
                store.purchases.add(purchase(format.format(new Date(now - 40 * day)), "1.00"));
                store.purchases.add(purchase(format.format(new Date(now - 3 * day)), "2.00"));
                store.purchases.add(purchase(format.format(new Date(now - 3 * day - 60000)), "4.00"));
                // charge adds a fourth purchase of 3.00 dated now and changes the balance, which
                // is why the balance is saved and restored.
                store.charge(account, new BigDecimal("3.00"), "Credit card", "10", AppHost.USER, "Recharge", "Account Recharge");
            }
            RechargeReportActivity report = open(hub, R.id.recharge_report, RechargeReportActivity.class);
            ListView list = report.findViewById(android.R.id.list);
            assertTrue("rows", host.runUntil(() -> list.getAdapter().getCount() == 4, 10000));
            ListAdapter rows = list.getAdapter();
            // Expected order, newest first: 3.00 (now), 2.00 (3 days), 4.00 (3 days and a minute),
            // 1.00 (40 days).
            String[] amounts = {"3.00", "2.00", "4.00", "1.00"};
            for (int i = 0; i < amounts.length; i++) {
                // Passing null as the convertView makes the adapter build a fresh row for each
                // position.
                View row = rows.getView(i, null, list);
                assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().endsWith(amounts[i]));
                // Only row 2 (4.00) shares a day with the row before it (2.00), so its header is
                // hidden; rows 0, 1 and 3 each start a day.
                assertEquals("a header per day", i == 2 ? View.GONE : View.VISIBLE, row.findViewById(R.id.header_layout).getVisibility());
            }
            // The newest row's header reads "today" because the web service dated the charge now.
            assertEquals(report.getString(R.string.today),
                    ((TextView) rows.getView(0, null, list).findViewById(R.id.header)).getText().toString());
        } finally {
            // Restores the saved purchases and balance under the same lock, even if an assertion
            // failed.
            synchronized (store) {
                store.purchases.clear();
                store.purchases.addAll(others);
                account.balance = balance;
            }
        }
    }

    /**
     * Builds an approved credit-card purchase for the test user; its id is "R" plus the amount, so
     * the different amounts above keep the ids distinct.
     */
    private static AccountStore.Purchase purchase(String date, String amount) {
        AccountStore.Purchase p = new AccountStore.Purchase();
        p.id = "R" + amount;
        p.user = AppHost.USER;
        p.date = date;
        p.type = "Credit card";
        p.details = "Account Recharge";
        p.amount = new BigDecimal(amount);
        p.status = "APPROVED";
        p.result = "0";
        return p;
    }
}
