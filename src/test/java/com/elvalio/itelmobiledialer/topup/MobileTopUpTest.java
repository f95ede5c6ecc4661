/*
 * Walks a top-up from the More menu through the log screen, the entry form and the confirmation
 * screen, checking each server-fed step along the way. These steps are two countries, operators
 * and service type after Next, a number picked from a contact, the quoted cost, and the server's
 * unpaid answer shown as a toast. The test then finds the request among the server's records and
 * checks the app's local top-up log. AsyncTasks are rerouted for the whole test so that answers
 * reach screens that have already resumed.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.topup.TopUpServer;

/**
 * A mobile top-up from the More menu over the TCP top-up protocol: login challenge, country
 * and operator lists, the cost of the amount, and the top-up itself, which the billing stand-in
 * leaves unpaid; the app logs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpTest {

    @Test
    public void topUpIsQuotedThenLeftUnpaid() throws Exception {
        AppHost host = new AppHost().configure();
        // the server's answers come after the screen that asked has resumed, as on a device: the
        // screens send in onCreate/onResume and register their receivers in onResume
        Handler main = new Handler(Looper.getMainLooper());
        // Each task is posted to the main looper and only then started on its own thread, so its
        // work cannot begin until the main-thread work queued ahead of it has run.
        ShadowPausedAsyncTask.overrideExecutor(task -> main.post(() -> new Thread(task).start()));
        try {
            RootActivity root = ChatTest.start(host);
            AppHost.clickMenu(root, R.string.menu_topup);
            assertTrue(host.runUntil(() -> host.find(TopUpLogReportActivity.class) != null, 5000));

            host.find(TopUpLogReportActivity.class).findViewById(R.id.new_topup).performClick();
            // The form's country spinner is filled from the server; exactly two countries are
            // expected.
            assertTrue("countries", host.runUntil(() -> host.find(MobileTopUpActivity.class) != null
                    && ((Spinner) host.find(MobileTopUpActivity.class).findViewById(R.id.topup_country)).getCount() == 2, 10000));
            MobileTopUpActivity topUp = host.find(MobileTopUpActivity.class);
            Spinner country = topUp.findViewById(R.id.topup_country), operator = topUp.findViewById(R.id.topup_operator),
                    service = topUp.findViewById(R.id.topup_service_type);
            assertEquals("Bangladesh", country.getItemAtPosition(0));
            // Next asks for the selected country's operators; the service type follows once an
            // operator is selected.
            topUp.findViewById(R.id.button_next).performClick();
            assertTrue("operators", host.runUntil(() -> operator.getCount() == 2, 10000));
            assertEquals("Grameenphone", operator.getSelectedItem());
            assertTrue("service types", host.runUntil(() -> "Prepaid".equals(service.getSelectedItem()), 5000));

            // picking a contact with several numbers, then another: the choice lists the numbers of the one picked
            TestContacts.register();
            // Two contacts, each with a mobile and a home number; the loop below picks both in
            // turn.
            long[] picked = {TestContacts.insert(root, StructuredName.DISPLAY_NAME, "Ana", "8801711111111", Phone.TYPE_MOBILE, "8801811111111", Phone.TYPE_HOME),
                    TestContacts.insert(root, StructuredName.DISPLAY_NAME, "Bo", "8801722222222", Phone.TYPE_MOBILE, "8801822222222", Phone.TYPE_HOME)};
            for (long contact : picked) {
                topUp.findViewById(R.id.button_phonebook).performClick();
                host.run(0);
                // Each phone-book click starts an outside picker; the newest captured intent is
                // answered as if the user chose this contact's URI.
                host.answer(host.external.get(host.external.size() - 1), Activity.RESULT_OK,
                        new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact)));
            }
            // The latest dialog belongs to the second pick, so its title is that contact and its
            // list starts with that contact's mobile; choosing item 1 fills the form with the home
            // number.
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Bo", shadowOf(choice).getTitle().toString());
            assertEquals("8801722222222", choice.getListView().getAdapter().getItem(0));
            shadowOf(choice).clickOnItem(1);
            assertEquals("8801822222222", ((EditText) topUp.findViewById(R.id.mobile_number)).getText().toString());

            ((EditText) topUp.findViewById(R.id.mobile_number)).setText("8801711111111");
            ((EditText) topUp.findViewById(R.id.topup_amount)).setText("100");
            topUp.findViewById(R.id.button_continue).performClick();
            assertTrue("quote", host.runUntil(() -> host.find(ConfirmTopUpActivity.class) != null, 10000));
            // The cost checked below: 100 plus a 3 % fee is 103, and 103 divided by 110 is 0.936…,
            // shown rounded to two decimals as 0.94.
            ConfirmTopUpActivity confirm = host.find(ConfirmTopUpActivity.class);
            // 100 BDT with Grameenphone's 3 % fee at 110 BDT to the dollar
            assertTrue(((TextView) confirm.findViewById(R.id.cost)).getText().toString().endsWith("0.94 USD"));

            // Confirming sends the top-up; the screen finishes once the answer arrives, and the
            // answer's text appears as a toast.
            confirm.findViewById(R.id.confirm_button).performClick();
            assertTrue("answer", host.runUntil(confirm::isFinishing, 10000));
            assertEquals(TopUpServer.UNPAID, ShadowToast.getTextOfLatestToast());
            String[] asked = null;
            // In each server record, index 3 is the mobile number and index 4 the amount; if
            // several match, the last one iterated is kept.
            for (String[] t : AppHost.topUpServer.topUps.values())
                if (t[3].equals("8801711111111"))
                    asked = t;
            assertNotNull("the server got the top-up", asked);
            assertEquals("100", asked[4]);
            try (Cursor log = DataHelper.getInstance(root).getTopUpLogs()) {
                // The log must have at least one row, and column 2 of its first row holds the
                // number topped up.
                assertTrue("logged", log.moveToFirst());
                assertEquals("8801711111111", log.getString(2));
            }
        } finally {
            // Stops the host's services even when an assertion fails.
            host.stopServices();
        }
    }
}
