/*
 * Holds the recharge hub helpers shared with CardRechargeTest, and a test that sends $2.50 of
 * credit through the hub's transfer row. openFromHub launches the app and opens a hub row, and
 * dialogWith polls for a dialog carrying a given text. The test first tries a transfer to the
 * user's own number, which must be refused with no change to the balance. It then sends to OTHER
 * and checks that both AccountStore balances moved, and it restores them in a finally block.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import standin.web.AccountStore;

/** The hub's transfer row sends credit to another account (*UTTTRANSFERCHECK, *UTTSENDTRANSFER). */
@RunWith(RobolectricTestRunner.class)
public class TransferCreditTest {
    /**
     * Second account in the AccountStore; its balance must exist, since the test reads it.
     */
    static final String OTHER = "8801700000001";

    /** Starts the app, waits for registration and opens a row of the recharge hub (More tab → recharge). */
    public static <T extends Activity> T openFromHub(AppHost host, int row, Class<T> screen) throws Exception {
        RootActivity root = host.launch();
        // Waits for the dial pad first, then separately up to 20 s for registration, so a failure
        // shows which step stalled.
        assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag, 20000));
        // The recharge button lives in the "more" tab's activity, which must be current before it
        // is looked up.
        root.getTabHost().setCurrentTabByTag("more");
        root.getLocalActivityManager().getActivity("more").findViewById(R.id.rechargeButton).performClick();
        assertTrue(host.runUntil(() -> host.find(RechargeMainActivity.class) != null, 5000));
        host.find(RechargeMainActivity.class).findViewById(row).performClick();
        assertTrue(screen.getSimpleName(), host.runUntil(() -> host.find(screen) != null, 5000));
        return host.find(screen);
    }

    /** Waits for a showing dialog whose text view {@code id} contains the text (a progress dialog may come after it). */
    public static Dialog dialogWith(AppHost host, int id, String part) throws Exception {
        // One-element array so that the polling lambda can hand back the dialog.
        Dialog[] found = new Dialog[1];
        assertTrue("dialog with " + part, host.runUntil(() -> {
            // Checks every shown dialog on each poll; when several match, the last one scanned
            // wins, and only dialogs still showing count.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(id);
                if (t != null && d.isShowing() && t.getText().toString().contains(part))
                    found[0] = d;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    @Test
    public void creditMovesToTheOtherAccount() throws Exception {
        AppHost host = new AppHost().configure();
        AccountStore.Account me = AccountStore.get().accounts.get(AppHost.USER), other = AccountStore.get().accounts.get(OTHER);
        // Balances are saved first so that the finally block can restore them, even after a
        // failure.
        BigDecimal mine = me.balance, theirs = other.balance;
        try {
            MultiPhoneTransferCreditActivity screen = openFromHub(host, R.id.recharge_transfer, MultiPhoneTransferCreditActivity.class);
            EditText number = screen.findViewById(R.id.et_user_number), amount = screen.findViewById(R.id.et_amount);

            number.setText(AppHost.USER); // to oneself: the check refuses, nothing is sent
            amount.setText("2.50");
            screen.findViewById(R.id.buttonYes).performClick();
            // The confirmation dialog names the amount 2.50 and must be accepted before the check
            // runs.
            dialogWith(host, R.id.alert_text, "2.50").findViewById(R.id.buttonYes).performClick();
            // The refusal must mention "yourself", and the balance must be unchanged.
            dialogWith(host, R.id.alert_text, "yourself");
            assertEquals(0, mine.compareTo(me.balance));

            // The amount field still holds 2.50, so only the number changes.
            number.setText(OTHER);
            screen.findViewById(R.id.buttonYes).performClick();
            dialogWith(host, R.id.alert_text, OTHER).findViewById(R.id.buttonYes).performClick();
            // The success dialog puts its text in R.id.message, not R.id.alert_text.
            Dialog done = dialogWith(host, R.id.message, screen.getString(R.string.transfer_success));
            assertEquals("$2.50", ((TextView) done.findViewById(R.id.amount)).getText().toString());
            // compareTo ignores scale, so 7.5 and 7.50 count as equal; the balances must move by
            // exactly 2.50 in opposite directions.
            assertEquals(0, mine.subtract(new BigDecimal("2.50")).compareTo(me.balance));
            assertEquals(0, theirs.add(new BigDecimal("2.50")).compareTo(other.balance));
            done.findViewById(R.id.buttonDone).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            me.balance = mine;
            other.balance = theirs;
            host.stopServices();
        }
    }
}
