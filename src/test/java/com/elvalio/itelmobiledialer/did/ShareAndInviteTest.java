/*
 * Walks the user's route from the dial pad through the phone book to settings with Robolectric,
 * checking the refer-a-friend promotion, an SMS invitation and sharing of the local number. Two
 * contacts are inserted first. sendToFirstContact ticks the first of them on
 * ShareDIDFriendsActivity and confirms the send. Each message sent appears as an entry appended to
 * AccountStore's invitations list. The test compares these entries, then in its finally block
 * trims the list back to its starting size and clears the number. A second test recreates the
 * share screen as on a device turn and checks that back closes it.
 */
package com.elvalio.itelmobiledialer.did;

import static com.elvalio.itelmobiledialer.recharge.TransferCreditTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.dialer.LocalNumberActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.itelmobiledialer.dialer.ReferAFriendActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.web.AccountStore;

/**
 * From the settings (dial pad → phone book → settings): refer a friend shows the REFER promotion
 * (*UTTCHECKPROMOS) and invites a checked contact by SMS (#INVITETEXT); the local number's "share
 * via SMS" (settings → manage payment → local number) sends it to a contact (#SHAREDID).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndInviteTest {
    private AppHost host;

    /**
     * Remembers any earlier instance, so the wait ends only on a newly started screen and not on
     * one already open.
     */
    private <T extends Activity> T open(Activity from, int id, Class<T> screen) throws Exception {
        T old = host.find(screen);
        from.findViewById(id).performClick();
        assertTrue(screen.getSimpleName(), host.runUntil(() -> host.find(screen) != null && host.find(screen) != old, 5000));
        return host.find(screen);
    }

    /** Checks the first contact of the share screen and sends by SMS after the confirmation. */
    private void sendToFirstContact(String title) throws Exception {
        ShareDIDFriendsActivity share = host.find(ShareDIDFriendsActivity.class);
        assertTrue("contacts", host.runUntil(() -> {
            ListView list = share.findViewById(android.R.id.list);
            // Two rows, one per inserted contact; until the contacts load, the list or its adapter
            // may be missing.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        }, 10000));
        assertEquals(title, ((TextView) share.findViewById(R.id.title)).getText().toString());
        ListView list = share.findViewById(android.R.id.list);
        // getView builds the row for position 0, and clicking it ticks that contact.
        list.getAdapter().getView(0, null, list).performClick(); // Ana
        share.findViewById(R.id.invite_by_sms).performClick();
        // The SMS is sent only once the confirmation's Yes is pressed.
        dialogWith(host, R.id.alert_text, share.getString(R.string.send_sms_confirmation)).findViewById(R.id.buttonYes).performClick();
    }

    @Test
    public void referInviteAndShareTheLocalNumber() throws Exception {
        host = new AppHost().configure();
        AccountStore store = AccountStore.get();
        AccountStore.Account me = store.accounts.get(AppHost.USER);
        List<String> invitations = store.invitations;
        // Size before the test: the new entries are read at indexes sent and sent + 1, and are
        // removed from sent onward afterwards.
        int sent = invitations.size();
        try {
            TestContacts.register();
            RootActivity root = host.launch();
            TestContacts.insert(root, StructuredName.DISPLAY_NAME, "Ana", "+52 1 55 1111 2222", 2);
            TestContacts.insert(root, StructuredName.DISPLAY_NAME, "Bob", "+1 555 555 0123", 2);
            assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
            PhoneBookContainerActivity book = open(root.getLocalActivityManager().getActivity("dialpad"), R.id.contact_icon, PhoneBookContainerActivity.class);
            MultiphoneSettingsActivity settings = open(book, R.id.settings_icon, MultiphoneSettingsActivity.class);

            ReferAFriendActivity refer = open(settings, R.id.invite_layout, ReferAFriendActivity.class);
            TextView promo = refer.findViewById(R.id.promo_text);
            assertTrue("promotion: " + promo.getText(), host.runUntil(() -> promo.getText().toString().startsWith("Invite your friends.")
                    && promo.getText().toString().endsWith("Each friend who signs up gets $1.00 of credit."), 10000));
            open(refer, R.id.refer_msg_btn, ShareDIDFriendsActivity.class);
            sendToFirstContact(refer.getString(R.string.menu_invite));
            dialogWith(host, R.id.alert_text, refer.getString(R.string.sms_sent));
            // The invited number is Ana's without the plus and spaces: "+52 1 55 1111 2222"
            // becomes 5215511112222.
            assertEquals("#INVITETEXT " + AppHost.USER + " -> 5215511112222", invitations.get(sent));

            AccountStore.Did did = new AccountStore.Did();
            did.city = store.cities.get("101");
            did.plan = store.plans.get("11");
            did.number = "13055550150";
            did.status = "Active";
            did.expires = AccountStore.inDays(30);
            // The number is placed on the account before the hub opens, so the local-number screen
            // shows its details rather than the buy screen.
            me.did = did;
            RechargeMainActivity hub = open(settings, R.id.manage_payment_layout, RechargeMainActivity.class);
            LocalNumberActivity local = open(hub, R.id.recharge_local_number, LocalNumberActivity.class);
            assertTrue("details", host.runUntil(() -> {
                Fragment f = local.getFragmentManager().findFragmentByTag(LocalNumberActivity.TAG_DETAILS_FRAGMENT);
                return f != null && f.getView() != null;
            }, 10000));
            // The share button lives in the details fragment's view, reached through the fragment
            // manager by tag.
            local.getFragmentManager().findFragmentByTag(LocalNumberActivity.TAG_DETAILS_FRAGMENT).getView().findViewById(R.id.share_via_sms).performClick();
            assertTrue(host.runUntil(() -> host.find(ShareDIDFriendsActivity.class) != null, 5000));
            // The title differs from the invite flow's, which shows the share screen was opened
            // for the local number.
            sendToFirstContact(refer.getString(R.string.share_via_sms_title));
            dialogWith(host, R.id.alert_text, refer.getString(R.string.did_shared_successfully));
            // The entry holds the user and the local number separated by two commas, sent to Ana's
            // digits.
            assertEquals("#SHAREDID " + AppHost.USER + ",,13055550150 -> 5215511112222", invitations.get(sent + 1));
        } finally {
            // Holding the store's lock, removes only the entries this test added and clears the
            // number, so other tests find the store as before.
            synchronized (store) {
                while (invitations.size() > sent)
                    invitations.remove(sent);
                me.did = null;
            }
            host.stopServices();
        }
    }

    @Test
    public void backAfterTurningTheShareScreenLeavesIt() throws Exception {
        host = new AppHost().configure();
        try {
            RootActivity root = host.launch();
            assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
            // the user turns the device: the screen is made anew from its saved state
            ActivityController<ShareDIDFriendsActivity> share = Robolectric.buildActivity(ShareDIDFriendsActivity.class).setup().recreate();
            // The activity is built, then recreated from its saved state, with no intent extras
            // from an opening inside the app; half a second of pending work then runs.
            host.run(500);
            share.get().onBackPressed();
            // Back must finish the recreated screen.
            assertTrue(share.get().isFinishing());
        } finally {
            host.stopServices();
        }
    }
}
