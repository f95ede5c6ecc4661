/*
 * Checks the history tab's transactions page against the account store. A purchase is recorded in
 * the store before launch, the page is opened from the history tab, and its first row must show
 * the amount. Resending that purchase through the details and confirm dialogs must end in the
 * unpaid message, with the balance and the purchase count unchanged.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import standin.web.AccountStore;
import standin.web.AccountWebService;

/** The history tab's transactions page lists the purchases (*UTTPURCHASES) and resends a top-up (*UTTRESENDPUR), which ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Created at the start of the test and stopped in stop().
     */
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void transactionsPageListsAndResendsATopUp() throws Exception {
        host = new AppHost().configure();
        // a top-up the user made earlier, paid (the billing stand-in pays none): the store's record of it
        AccountStore store = AccountStore.get();
        AccountStore.Account me = store.accounts.get(AppHost.USER);
        // Records a 3.30 top-up; the remaining arguments describe it as the details dialog will
        // show it.
        store.charge(me, new BigDecimal("3.30"), "Top-up", "30", "50212345678", "Data", "1 GB mobile data, 7 days");
        // The balance is taken after the charge, so the resend must leave it exactly as it is.
        BigDecimal balance = me.balance;
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        root.getTabHost().setCurrentTabByTag("history");
        CallLogActivity history = (CallLogActivity) root.getLocalActivityManager().getActivity("history");
        // Switches the history activity to the transactions page, whose fragment is then found
        // among the attached fragments.
        history.findViewById(R.id.top_ups).performClick();
        TopUpHistoryFragment page = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments())
            if (f instanceof TopUpHistoryFragment)
                page = (TopUpHistoryFragment) f;
        RecyclerView list = page.getView().findViewById(R.id.list_call_logs);
        // Waits up to 10 seconds for the first transaction row to be laid out.
        assertTrue("transactions listed", host.runUntil(() -> list.getChildCount() > 0, 10000));
        TextView amount = list.getChildAt(0).findViewById(R.id.amount);
        // The recorded 3.30 is shown without a currency sign.
        assertEquals("3.30", amount.getText().toString());

        // Opens the details dialog, chooses resend, then confirms.
        list.getChildAt(0).findViewById(R.id.main_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonResend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        Dialog[] answer = new Dialog[1];
        // the request's progress dialog, which has no close button, shows first
        assertTrue("resend answer", host.runUntil(() -> (answer[0] = ShadowDialog.getLatestDialog()) != null
                && answer[0].findViewById(R.id.buttonClose) != null
                && answer[0].findViewById(R.id.buttonClose).getVisibility() == android.view.View.VISIBLE, 10000));
        // Once its close button is visible, the answer dialog is distinguished from the earlier
        // progress dialog.
        assertEquals(history.getString(R.string.close), ((Button) answer[0].findViewById(R.id.buttonClose)).getText().toString());
        // The resend ends unpaid with the message the web service returns.
        assertEquals(AccountWebService.UNPAID, ((TextView) answer[0].findViewById(R.id.alert_text)).getText().toString());
        // No money moved and no new purchase was recorded.
        assertEquals(balance, me.balance);
        assertEquals(1, store.purchases.size());
    }
}
