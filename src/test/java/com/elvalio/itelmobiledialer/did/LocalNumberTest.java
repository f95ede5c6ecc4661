/*
 * Exercises the local-number screens opened from the recharge hub, against the user's account in
 * AccountStore, which the tests read and edit directly. Setup records the account and its starting
 * balance. Teardown, holding the store's lock, returns a number that is not cancelled to its
 * city's free list, clears the number and restores the balance, so each test starts from the same
 * account. Small helpers pick spinner rows, read texts and wait for the details fragment, which
 * both tests query after each step.
 */
package com.elvalio.itelmobiledialer.did;

import static com.elvalio.itelmobiledialer.recharge.TransferCreditTest.dialogWith;
import static com.elvalio.itelmobiledialer.recharge.TransferCreditTest.openFromHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.LocalNumberActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import standin.web.AccountStore;

/**
 * Buying a local number from the recharge hub (*UTTDIDINFO, *UTTDIDCOUNTRY, *UTTDIDCITY,
 * *UTTDIDPLAN, *UTTDIDASSIGN) and managing it: renew (*UTTDIDRENEW), change plan
 * (*UTTDIDPLANCHGSEL, *UTTDIDCHANGEPLAN) and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNumberTest {
    private AppHost host;
    private AccountStore.Account me;
    /**
     * Balance at the start of the test, used to check each charge and restored afterwards.
     */
    private BigDecimal balance;

    @Before
    public void start() throws Exception {
        host = new AppHost().configure();
        me = AccountStore.get().accounts.get(AppHost.USER);
        balance = me.balance;
    }

    @After
    public void stop() {
        synchronized (AccountStore.get()) {
            // A cancelled number is not put back; any other goes to the front of its city's free
            // list, where renewChangePlanAndCancel takes it from.
            if (me.did != null && !"Cancelled".equals(me.did.status))
                me.did.city.freeNumbers.add(0, me.did.number);
            me.did = null;
            me.balance = balance;
        }
        host.stopServices();
    }

    /** Picks a row as the user does in the drop-down, once the list shows the given number of rows. */
    private void pick(View root, int spinner, int count, int position) throws Exception {
        Spinner s = root.findViewById(spinner);
        // Selecting before the list reaches its full count would pick from a list that is not yet
        // filled.
        assertTrue("list of " + count, host.runUntil(() -> s.getCount() == count, 10000));
        // Selects without animation; host.run(0) then lets the work the selection posts run before
        // the next step.
        s.setSelection(position, false);
        host.run(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View view(LocalNumberActivity screen, String tag) {
        Fragment f = screen.getFragmentManager().findFragmentByTag(tag);
        // Null while the fragment is absent or has no view yet, which lets runUntil poll it.
        return f == null ? null : f.getView();
    }

    private View details(LocalNumberActivity screen) throws Exception {
        assertTrue("details", host.runUntil(() -> view(screen, LocalNumberActivity.TAG_DETAILS_FRAGMENT) != null, 10000));
        return view(screen, LocalNumberActivity.TAG_DETAILS_FRAGMENT);
    }

    @Test
    public void buyALocalNumber() throws Exception {
        LocalNumberActivity screen = openFromHub(host, R.id.recharge_local_number, LocalNumberActivity.class);
        assertTrue("buy screen", host.runUntil(() -> screen.findViewById(R.id.did_country_spinner) != null, 10000));
        View buy = screen.findViewById(R.id.did_country_spinner).getRootView();
        pick(buy, R.id.did_country_spinner, 3, 0); // United States, Mexico, Colombia (the prompt is not listed)
        pick(buy, R.id.did_city_spinner, 2, 0);    // Miami
        pick(buy, R.id.did_plan_spinner, 2, 0);    // Basic, $4.99
        assertTrue(text(buy, R.id.description).endsWith("300 minutes of incoming calls"));
        buy.findViewById(R.id.continue_button).performClick();
        // The terms dialog must mention the 4.99 charge before the purchase goes on.
        Dialog terms = dialogWith(host, R.id.after_free_trial_tv, "4.99");
        terms.findViewById(R.id.continue_button).performClick();

        Dialog done = dialogWith(host, R.id.did_number, "+13055550100");
        // compareTo rather than equals, since BigDecimal.equals also compares scale; the new
        // balance must be exactly the old one less 4.99.
        assertEquals(0, balance.subtract(new BigDecimal("4.99")).compareTo(me.balance));
        done.findViewById(R.id.buttonDone).performClick();
        View details = details(screen);
        assertEquals("+13055550100", text(details, R.id.did_number));
        assertEquals("Miami", text(details, R.id.did_city));
        assertEquals("Basic", text(details, R.id.did_plan));
        assertEquals(screen.getString(R.string.did_activated), text(details, R.id.status));
        // An activated number offers sharing by SMS.
        assertEquals(View.VISIBLE, details.findViewById(R.id.share_via_sms).getVisibility());
    }

    @Test
    public void renewChangePlanAndCancel() throws Exception {
        AccountStore.Did did = new AccountStore.Did();
        did.city = AccountStore.get().cities.get("201");
        did.plan = AccountStore.get().plans.get("11");
        // Takes the city's first free number so stop() can put it back at the front.
        did.number = did.city.freeNumbers.remove(0);
        did.status = "Active";
        did.expires = "2020-01-31"; // past: the number shows as expired
        me.did = did;

        LocalNumberActivity screen = openFromHub(host, R.id.recharge_local_number, LocalNumberActivity.class);
        View details = details(screen);
        assertEquals("+" + did.number, text(details, R.id.did_number));
        // The stored status is Active, yet the screen shows expired from the date alone.
        assertEquals(screen.getString(R.string.did_expired), text(details, R.id.status));
        assertEquals(View.VISIBLE, details.findViewById(R.id.renew_my_plan).getVisibility());
        details.findViewById(R.id.renew_my_plan).performClick();
        // Renewal moves expiry to 30 days from today, as computed by AccountStore.inDays(30).
        dialogWith(host, R.id.alert_text, "Renewed until " + AccountStore.inDays(30)).findViewById(R.id.buttonClose).performClick();
        assertEquals("Active", did.status);

        details.findViewById(R.id.change_my_plan).performClick();
        assertTrue(host.runUntil(() -> view(screen, "local_number_change_plan_fragment_tag") != null, 5000));
        View change = view(screen, "local_number_change_plan_fragment_tag");
        assertEquals("Mexico City", text(change, R.id.did_city));
        Spinner plans = change.findViewById(R.id.did_plan_spinner);
        assertTrue(host.runUntil(() -> plans.getCount() == 2, 10000)); // Unlimited, Cancel
        host.run(0);
        // Continue with no plan chosen must start no request, so the latest dialog must stay the
        // same object; a request would open a progress dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.continue_button).performClick();
        assertSame("no plan: no request (its progress dialog)", last, ShadowDialog.getLatestDialog());
        pick(change, R.id.did_plan_spinner, 2, 0);
        change.findViewById(R.id.continue_button).performClick(); // $9.99 against the $5.01 left
        dialogWith(host, R.id.alert_text, "not enough").findViewById(R.id.buttonClose).performClick();
        // The refused change leaves the plan at Basic.
        assertEquals("Basic", did.plan.name);
        // Adds 10.00 so that the same change can now be paid.
        me.balance = me.balance.add(new BigDecimal("10.00"));
        change.findViewById(R.id.continue_button).performClick();
        dialogWith(host, R.id.alert_text, "Your plan is now Unlimited").findViewById(R.id.buttonClose).performClick();
        // Net charge of 4.98: the renewal's 4.99 plus the change's 9.99, less the 10.00 added.
        assertEquals(0, balance.subtract(new BigDecimal("4.98")).compareTo(me.balance));
        assertTrue("reloaded", host.runUntil(() -> {
            View v = view(screen, LocalNumberActivity.TAG_DETAILS_FRAGMENT);
            // A details view other than the one held before shows that the screen reloaded after
            // the change.
            return v != null && v != details && text(v, R.id.did_plan).equals("Unlimited");
        }, 10000));

        // cancel: the change-plan list's cancel entry
        details(screen).findViewById(R.id.change_my_plan).performClick();
        assertTrue(host.runUntil(() -> view(screen, "local_number_change_plan_fragment_tag") != null, 5000));
        pick(view(screen, "local_number_change_plan_fragment_tag"), R.id.did_plan_spinner, 2, 1); // Basic, Cancel
        view(screen, "local_number_change_plan_fragment_tag").findViewById(R.id.continue_button).performClick();
        // Cancelling confirms with the number and marks it Cancelled, so stop() does not return it
        // to the free list.
        dialogWith(host, R.id.alert_text, "Local number +" + did.number + " cancelled");
        assertEquals("Cancelled", did.status);
    }
}
