/*
 * Drives a mobile top-up end to end through the app host. It types a number on the top-up tab's
 * keypad and waits for the rate look-up to enable product selection. It then picks the second
 * product and its first amount, checks the fee and total, and sends. Afterwards it waits for the
 * history tab and checks that the details dialog shows the top-up refused, while the account's
 * balance and the store's purchase list stay as they were. The host is configured before launch,
 * and its services are stopped in a finally block.
 */
package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.recharge.TransferCreditTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import standin.web.AccountStore;

/**
 * The top-up tab: number → GetTopUpInfo → GetLastAttemptByPhoneNumber → PhoneNumberTest →
 * product and amount → MakeTopUp, which the billing stand-in answers unpaid → the history tab shows
 * the top-up refused, nothing charged. The second product's fee is its own (not the first product's).
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    /**
     * Indexed by digit value, so the key for character c is KEYS[c - '0']; for '5' that gives
     * index 5, which is button_5.
     */
    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    @Test
    public void topUpAMobileFromTheBalance() throws Exception {
        AppHost host = new AppHost().configure();
        AccountStore.Account me = AccountStore.get().accounts.get(AppHost.USER);
        // The balance is read before launch, so the final check compares against the value the
        // account had when the test began.
        BigDecimal balance = me.balance;
        try {
            RootActivity root = host.launch();
            // The tab host must have created the dial pad activity before switching tabs; each
            // wait fails its assertion once its timeout passes.
            assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
            assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag, 20000));
            root.switchToTopUp();
            ITelMobileDialerGUI topUp = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("topup");
            for (char c : "5215512345678".toCharArray())
                topUp.findViewById(KEYS[c - '0']).performClick();
            View select = topUp.findViewById(R.id.select_product_top_up);
            // The select-product view only becomes enabled after the typed number's rate has been
            // looked up.
            assertTrue("rate looked up", host.runUntil(select::isEnabled, 10000));
            select.performClick();

            assertTrue("products", host.runUntil(() -> topUp.getFragmentManager().findFragmentById(R.id.container) instanceof TigoTopUpSelectProductFragment, 10000));
            View products = topUp.getFragmentManager().findFragmentById(R.id.container).getView();
            assertEquals("Mexico Mobile", ((TextView) products.findViewById(R.id.operator_name)).getText().toString());
            Spinner product = products.findViewById(R.id.select_product), amount = products.findViewById(R.id.select_amount);
            assertEquals(2, product.getCount()); // Airtime, Data
            // setSelection with false skips the animation, and host.run(0) lets the selection
            // listener run, which fills the amount spinner for the Data product.
            product.setSelection(1, false);
            host.run(0);
            assertEquals(2, amount.getCount()); // 1 GB, 5 GB
            amount.setSelection(0, false);
            host.run(0);
            assertEquals("$0.30", ((TextView) products.findViewById(R.id.fee_amount)).getText().toString());
            // The total is checked only by its ending, so any text the screen puts before the
            // amount is allowed.
            assertTrue(((TextView) products.findViewById(R.id.total_fee)).getText().toString().endsWith("$3.3"));
            products.findViewById(R.id.review_topup).performClick();
            View send = products.findViewById(R.id.send_topup);
            assertTrue("balance covers it", send.isEnabled());
            send.performClick();

            assertTrue("history tab", host.runUntil(() -> root.getLocalActivityManager().getActivity("history") instanceof CallLogActivity
                    && root.getTabHost().getCurrentTabTag().equals("history"), 10000));
            // dialogWith, shared with the credit transfer test, finds the shown dialog whose
            // product_name reads Data; the cost there is written without a trailing zero.
            Dialog details = dialogWith(host, R.id.product_name, "Data");
            assertEquals("$3.3", ((TextView) details.findViewById(R.id.cost)).getText().toString());
            assertEquals("Mexico Mobile", ((TextView) details.findViewById(R.id.operator_name)).getText().toString());
            assertEquals(root.getString(R.string.topup_refused), ((TextView) details.findViewById(R.id.transaction_status)).getText().toString());
            // assertEquals uses BigDecimal.equals, which also compares scale, so the balance must
            // match in value and scale; with the purchase list empty, nothing was charged.
            assertEquals(balance, me.balance);
            assertTrue(AccountStore.get().purchases.isEmpty());
        } finally {
            // In finally, so the services stop even when an assertion fails.
            host.stopServices();
        }
    }
}
