/*
 * Runs card recharge and auto recharge screens against the AccountStore's account for
 * AppHost.USER, whose saved card list is emptied before and after each test. cardScreen opens the
 * card path from the recharge hub, or reuses a card-or-PayPal screen that is still open, then
 * waits for products and cards and moves to page two. confirmAndExpectUnpaid drives the
 * confirmation and waits for the unpaid notice. The first test depends on its order: it saves a
 * card, reuses it, then edits and deletes it. The other two cover auto recharge from the hub and
 * from the settings.
 */
package com.elvalio.itelmobiledialer.recharge;

import static com.elvalio.itelmobiledialer.recharge.TransferCreditTest.dialogWith;
import static com.elvalio.itelmobiledialer.recharge.TransferCreditTest.openFromHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.web.AccountStore;

/**
 * Card recharge (#PDLIST, *UTTLSTCC, *UTTMMPLSCCA with a new and a saved card, both unpaid;
 * the kept card edited and deleted with *UTTUPDCC) and auto recharge from the hub and from the
 * settings (#AUTORECMIN, #AUTORECAMT, *UTTLSTCC, *UTTAUTOREC with a new and a kept card, unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class CardRechargeTest {
    /**
     * Text that every payment path in these tests is expected to end on.
     */
    private static final String UNPAID = "Payment not processed";
    private AppHost host;
    /**
     * The test user's account record; its card list is read and changed directly.
     */
    private AccountStore.Account me;

    @Before
    public void start() throws Exception {
        host = new AppHost().configure();
        me = AccountStore.get().accounts.get(AppHost.USER);
        // Starts each test with no saved cards, so the list counts below hold.
        me.cards.clear();
    }

    @After
    public void stop() {
        // Empties the card list again so that cards saved here do not reach the next test.
        me.cards.clear();
        host.stopServices();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Fills the new card form; the number ends in 1111, which later shows as "VISA xxxx-1111".
     */
    private static void newCard(Activity a) {
        type(a, R.id.et_creditcard_number, "4111111111111111");
        type(a, R.id.et_exp_mm, "08");
        type(a, R.id.et_exp_yy, "27");
        type(a, R.id.et_cvv, "123");
        type(a, R.id.et_firstname, "Ana Perez");
        type(a, R.id.address, "1 Main St");
        type(a, R.id.city, "Miami");
        type(a, R.id.state, "FL");
        type(a, R.id.zip_code, "33101");
        type(a, R.id.email, "ana@example.com");
    }

    /** Card or PayPal → card: waits for the products and the card list, picks $10.00 and goes to page two. */
    private RechargeCreditCardActivity cardScreen(int cards) throws Exception {
        // The second call in the first test reuses the card-or-PayPal screen left open, instead of
        // relaunching the app from the hub.
        RechargeCreditCardOtherActivity other = host.find(RechargeCreditCardOtherActivity.class) != null
                ? host.find(RechargeCreditCardOtherActivity.class) : openFromHub(host, R.id.recharge_card, RechargeCreditCardOtherActivity.class);
        other.findViewById(R.id.continue_button).performClick();
        assertTrue(host.runUntil(() -> host.find(RechargeCreditCardActivity.class) != null, 5000));
        RechargeCreditCardActivity screen = host.find(RechargeCreditCardActivity.class);
        Spinner amounts = screen.findViewById(R.id.spinner_select_amount_new);
        ListView list = screen.findViewById(R.id.lvCreditCards);
        // Four amounts, and one list row more than the saved cards: with 0 cards the list holds 1
        // row.
        assertTrue("products and cards", host.runUntil(() -> amounts.getCount() == 4
                && list.getAdapter() != null && list.getAdapter().getCount() == cards + 1, 10000));
        // Position 2 is the $10.00 amount that confirmAndExpectUnpaid looks for; run(0) lets the
        // selection settle before the submit.
        amounts.setSelection(2, false);
        host.run(0);
        screen.findViewById(R.id.btn_submit_new).performClick();
        return screen;
    }

    private void confirmAndExpectUnpaid(Activity screen) throws Exception {
        screen.findViewById(R.id.btn_submit).performClick();
        // The confirmation dialog must name $10.00 before Yes is pressed; then the flow must reach
        // the unpaid notice.
        dialogWith(host, R.id.alert_text, "$10.00").findViewById(R.id.buttonYes).performClick();
        dialogWith(host, R.id.alert_text, UNPAID);
    }

    @Test
    public void cardRechargeEndsUnpaidAndTheKeptCardIsEditedAndDeleted() throws Exception {
        RechargeCreditCardActivity screen = cardScreen(0);
        // With no saved card, the new card input is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardInputDetails).getVisibility());
        newCard(screen);
        ((CheckBox) screen.findViewById(R.id.card_save_ask)).setChecked(true);
        confirmAndExpectUnpaid(screen);
        screen.finish();

        // Requires exactly one saved card.
        screen = cardScreen(1); // the kept card is listed first and preselected
        ListView list = screen.findViewById(R.id.lvCreditCards);
        assertEquals("VISA xxxx-1111", list.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardInputForSavedCards).getVisibility());
        // A saved card still needs its expiry and CVV typed on this screen.
        type(screen, R.id.et_saved_exp_mm, "08");
        type(screen, R.id.et_saved_exp_yy, "27");
        type(screen, R.id.et_cvv_saved, "123");
        confirmAndExpectUnpaid(screen);
        screen.onBackPressed();

        // Builds row 0's view straight from the adapter to reach its edit button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnEdit).performClick();
        assertTrue(host.runUntil(() -> host.find(CreditCardEditActivity.class) != null, 5000));
        CreditCardEditActivity edit = host.find(CreditCardEditActivity.class);
        // The edit form opens with the saved month 08.
        assertEquals("08", ((TextView) edit.findViewById(R.id.et_exp_mm)).getText().toString());
        type(edit, R.id.et_exp_yy, "29");
        // Submitting without a CVV must raise the fill_up_all_info dialog.
        edit.findViewById(R.id.btn_submit).performClick();
        dialogWith(host, R.id.alert_text, edit.getString(R.string.fill_up_all_info)).findViewById(R.id.buttonClose).performClick();
        type(edit, R.id.et_cvv, "123");
        edit.findViewById(R.id.btn_submit).performClick();
        // After a valid edit the dialog names the new expiry and the edit screen finishes; the
        // store holds month then two-digit year, 0829.
        dialogWith(host, R.id.alert_text, "now expires 08/29").findViewById(R.id.buttonClose).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("0829", me.cards.get(0).expiration);

        // Delete asks for confirmation, reports success and reloads the list, leaving 1 row and no
        // cards in the store.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        dialogWith(host, R.id.alert_text, screen.getString(R.string.select_continue_to_del)).findViewById(R.id.buttonYes).performClick();
        dialogWith(host, R.id.alert_text, screen.getString(R.string.card_successfully_removed));
        assertTrue("list reloaded", host.runUntil(() -> list.getAdapter().getCount() == 1, 5000));
        assertTrue(me.cards.isEmpty());
    }

    @Test
    public void autoRechargeWithANewCardEndsUnpaid() throws Exception {
        AutoRechargeActivity screen = openFromHub(host, R.id.recharge_auto, AutoRechargeActivity.class);
        Spinner minimum = screen.findViewById(R.id.spinner_select_minimum_balance), amount = screen.findViewById(R.id.spinner_select_balance);
        ListView list = screen.findViewById(R.id.lvCreditCards);
        // Four minimum values, four amounts and a single list row, because no card is saved.
        assertTrue("values and cards", host.runUntil(() -> minimum.getCount() == 4 && amount.getCount() == 4
                && list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        assertEquals("$5.00", minimum.getItemAtPosition(2));
        // Submitting before a minimum is chosen must raise please_select_mimimum_balance.
        screen.findViewById(R.id.btn_submit_new).performClick();
        dialogWith(host, R.id.alert_text, screen.getString(R.string.please_select_mimimum_balance)).findViewById(R.id.buttonClose).performClick();

        // Position 2 is the $5.00 minimum; amount position 1 is any valid choice.
        minimum.setSelection(2, false);
        amount.setSelection(1, false);
        host.run(0);
        screen.findViewById(R.id.btn_submit_new).performClick(); // "add new card" is the only row: the card form opens
        // The card form becomes visible once the only row has been submitted.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirmation_layout).getVisibility());
        newCard(screen);
        screen.findViewById(R.id.btn_submit_new_card).performClick();
        dialogWith(host, R.id.alert_text, UNPAID);
    }

    /** AutoRechargeNewActivity from the settings (dial pad → phone book → settings): a kept card, also unpaid. */
    @Test
    public void autoRechargeFromTheSettingsWithAKeptCard() throws Exception {
        // Seeds a saved card before launch, so the settings screen can list it.
        AccountStore.Card card = new AccountStore.Card();
        card.id = "77";
        card.type = "VISA";
        card.last4 = "1111";
        card.expiration = "0827";
        me.cards.add(card);
        // The phone book needs the test contacts provider before it can open.
        TestContacts.register();
        RootActivity root = host.launch();
        assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
        root.getLocalActivityManager().getActivity("dialpad").findViewById(R.id.contact_icon).performClick();
        assertTrue(host.runUntil(() -> host.find(PhoneBookContainerActivity.class) != null, 5000));
        host.find(PhoneBookContainerActivity.class).findViewById(R.id.settings_icon).performClick();
        assertTrue(host.runUntil(() -> host.find(MultiphoneSettingsActivity.class) != null, 5000));
        host.find(MultiphoneSettingsActivity.class).findViewById(R.id.auto_recharge_layout).performClick();
        assertTrue(host.runUntil(() -> host.find(AutoRechargeNewActivity.class) != null, 5000));
        AutoRechargeNewActivity screen = host.find(AutoRechargeNewActivity.class);
        Spinner cards = screen.findViewById(R.id.spinner_select_card), minimum = screen.findViewById(R.id.spinner_select_minimum_balance),
                amount = screen.findViewById(R.id.spinner_select_balance);
        // The card spinner has 2 entries; position 1 is the saved card.
        assertTrue("cards and values", host.runUntil(() -> cards.getCount() == 2 && minimum.getCount() == 4 && amount.getCount() == 4, 10000));
        assertEquals("VISA xxxx-1111", cards.getItemAtPosition(1));
        assertTrue("the kept card preselected", host.runUntil(() -> cards.getSelectedItemPosition() == 1, 5000));
        minimum.setSelection(1, false);
        amount.setSelection(3, false);
        // Position 0 is not a card, so submitting must raise please_select_recharge_card.
        cards.setSelection(0, false);
        host.run(0);
        screen.findViewById(R.id.btn_submit_new).performClick();
        dialogWith(host, R.id.alert_text, screen.getString(R.string.please_select_recharge_card)).findViewById(R.id.buttonClose).performClick();
        // With the saved card chosen again, the request reaches the unpaid notice.
        cards.setSelection(1, false);
        host.run(0);
        screen.findViewById(R.id.btn_submit_new).performClick();
        dialogWith(host, R.id.alert_text, UNPAID);
    }
}
