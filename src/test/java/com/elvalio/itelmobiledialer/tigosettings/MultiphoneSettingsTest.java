/*
 * Checks the settings screen reached from the dial pad's phone book against the account store and
 * the app's MobileDialer preferences. The account is given a local number before launch. The test
 * then verifies that this number lands in the preferences and fills the third caller-id row, and
 * that picking the third calling method stores index 2. It also checks that the promotion switch
 * inverts both the stored and the account opt-in, and that caller-id choices store one code
 * locally and send another. open is public and static so other settings tests reach the screen the
 * same way.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.web.AccountStore;

/**
 * From the dial pad's phone book: caller id (*UTTDISPCID), calling method, promotion opt-in
 * (*UTTCHECKPROMOS OPT) and the local number (*UTTDIDINFO), which offers "local number" as caller
 * id when it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiphoneSettingsTest {

    /** Dial pad → phone-book icon → settings icon, as the user goes there (with the phone's contacts provider). */
    public static MultiphoneSettingsActivity open(AppHost host, RootActivity root) throws Exception {
        // The phone-book screen reads the contacts provider, so the test provider is registered
        // before it opens.
        TestContacts.register();
        assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
        Activity dialPad = root.getLocalActivityManager().getActivity("dialpad");
        // Any settings screen already present is remembered, so the wait below ends only when a
        // new instance exists, not one left over from an earlier open.
        MultiphoneSettingsActivity old = host.find(MultiphoneSettingsActivity.class);
        dialPad.findViewById(R.id.contact_icon).performClick();
        assertTrue(host.runUntil(() -> host.find(PhoneBookContainerActivity.class) != null, 5000));
        host.find(PhoneBookContainerActivity.class).findViewById(R.id.settings_icon).performClick();
        assertTrue(host.runUntil(() -> host.find(MultiphoneSettingsActivity.class) != old, 5000));
        return host.find(MultiphoneSettingsActivity.class);
    }

    @Test
    public void settingsGoToTheWebServiceAndThePreferences() throws Exception {
        AppHost host = new AppHost().configure();
        // The account is reached through AccountStore.get(), so the local number and the opt-in
        // changed here are put back in the finally block.
        AccountStore.Account account = AccountStore.get().accounts.get(AppHost.USER);
        AccountStore.Did did = new AccountStore.Did();
        did.number = "13055550150";
        did.city = AccountStore.get().cities.get("101");
        did.plan = AccountStore.get().plans.get("11");
        did.status = "Active";
        did.expires = AccountStore.inDays(30);
        account.did = did;
        // The starting opt-in tells which value the toggle must produce, and is restored at the
        // end.
        boolean optin = account.optin;
        try {
            RootActivity root = host.launch();
            SharedPreferences pref = root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            MultiphoneSettingsActivity settings = open(host, root);

            // The stored local number gains a leading +, so seeing "+13055550150" shows the
            // local-number answer has been handled.
            assertTrue("local number info", host.runUntil(() -> pref.getString("did_number", "").equals("+13055550150"), 10000));
            TextView callerId3 = settings.findViewById(R.id.caller_id_3);
            assertEquals(root.getString(R.string.local_number), callerId3.getText().toString());
            assertEquals(View.VISIBLE, callerId3.getVisibility());

            TextView method3 = settings.findViewById(R.id.calling_method_3);
            assertEquals(root.getString(R.string.local_network), method3.getText().toString());
            settings.findViewById(R.id.calling_method_selection_layout).performClick();
            method3.performClick();
            // The stored value is the zero-based row: the third row stores 2, and the chosen label
            // then shows in the first row.
            assertEquals(2, pref.getInt("connect_using", -1));
            assertEquals(root.getString(R.string.local_network), ((TextView) settings.findViewById(R.id.calling_method_1)).getText().toString());

            settings.findViewById(R.id.notification_switch).performClick();
            // Using the old opt-in as the default means a missing key never satisfies the wait;
            // the preference must hold the inverted value.
            assertTrue("opt-in answered", host.runUntil(() -> pref.contains("optin") && pref.getBoolean("optin", optin) != optin, 10000));
            assertEquals(!optin, account.optin);

            settings.findViewById(R.id.caller_id_selection_layout).performClick();
            callerId3.performClick();
            assertEquals(2, pref.getInt("caller_id", -1));
            assertTrue("caller id sent", host.runUntil(() -> "2".equals(account.callerIdMode), 10000));
            ((TextView) settings.findViewById(R.id.caller_id_2)).performClick();
            // Unlike the third row, whose stored and sent codes are both 2, this row's stored
            // value and sent code differ, so the screen does not simply send its stored index.
            assertEquals("my number stores 0 and sends 1", 0, pref.getInt("caller_id", -1));
            assertTrue(host.runUntil(() -> "1".equals(account.callerIdMode), 10000));
        } finally {
            account.did = null;
            account.optin = optin;
            host.stopServices();
        }
    }
}
