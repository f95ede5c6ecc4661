/*
 * Drives the SMS screens through the app's UI under Robolectric and checks two things: the switch
 * server's record of sent messages and the app's local SMS database. sendToTwo opens the history
 * and sends one text to two numbers. Both tests then wait until the history list shows two
 * threads, tick one row for deletion, and expect the database to keep only the other thread's
 * number. The first test also opens a thread and replies in it. The second checks that a tick made
 * before selection mode is left and re-entered does not count.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMS from the More menu: sent to two numbers through the switch's gateway, a reply in a thread, one thread deleted. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private AppHost host;

    /**
     * Runs after each test, even a failed one; host stays null if the test failed before assigning
     * it, hence the check.
     */
    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }

    private boolean sent(String to, String text) {
        // Reads the server's list while holding its monitor, so the stream shares a lock with any
        // writer that synchronizes on the same list. In each entry, index 1 is the recipient and
        // index 2 the text. The recipient is matched by suffix, so a stored number carrying a
        // leading + or other prefix still matches the plain digits passed in.
        synchronized (AppHost.switchServer.sentSms) {
            return AppHost.switchServer.sentSms.stream().anyMatch(s -> s[1].endsWith(to) && s[2].equals(text));
        }
    }

    /** The thread list's numbers. */
    private static String threads(DataHelper db) {
        StringBuilder b = new StringBuilder();
        // Joins each row's number with a space and trims the trailing one, so two threads give "A
        // B" and no threads give an empty string. Try-with-resources closes the cursor on every
        // call, including the repeated calls from the waits below.
        try (Cursor c = db.getSmsLogsInThread(50)) {
            while (c.moveToNext())
                b.append(c.getString(c.getColumnIndex("number"))).append(' ');
        }
        return b.toString().trim();
    }

    /** Opens the SMS history from the More menu and sends "see you at 5" to two numbers from its new-SMS screen. */
    private SMSHistoryFragmentActivity sendToTwo(RootActivity root) throws Exception {
        AppHost.clickMenu(root, R.string.menu_sms);
        assertTrue("SMS history", host.runUntil(() -> host.find(SMSHistoryFragmentActivity.class) != null, 5000));
        SMSHistoryFragmentActivity history = host.find(SMSHistoryFragmentActivity.class);
        history.findViewById(R.id.new_sms).performClick();
        assertTrue("SMS screen", host.runUntil(() -> host.find(NewSMSActivity.class) != null, 5000));
        NewSMSActivity sms = host.find(NewSMSActivity.class);
        ((EditText) sms.findViewById(R.id.recipient_number)).setText("12025550123");
        // Pressing add_contact after the first number and before typing the second is what lets
        // the single send reach both recipients, as the two sent() checks below require.
        sms.findViewById(R.id.add_contact).performClick();
        ((EditText) sms.findViewById(R.id.recipient_number)).setText("12025550124");
        ((EditText) sms.findViewById(R.id.message_body)).setText("see you at 5");
        sms.findViewById(R.id.send_sms).performClick();
        return history;
    }

    @Test
    public void smsIsSentRepliedAndOneThreadDeleted() throws Exception {
        host = new AppHost().configure();
        RootActivity root = ChatTest.start(host);
        SMSHistoryFragmentActivity history = sendToTwo(root);
        DataHelper db = DataHelper.getInstance(root);
        ListView list = history.findViewById(R.id.sms_history);
        // Waits for both server-side sends and for the list to hold exactly two rows, one thread
        // per recipient.
        assertTrue("two threads", host.runUntil(() -> sent("12025550123", "see you at 5") && sent("12025550124", "see you at 5")
                && list.getAdapter().getCount() == 2, 10000));

        list.getAdapter().getView(0, null, list).performClick();
        assertTrue("thread opens", host.runUntil(() -> host.find(ShowSMSDetailsActivity.class) != null, 5000));
        ShowSMSDetailsActivity thread = host.find(ShowSMSDetailsActivity.class);
        // The opened thread's number is read from its intent rather than assumed, since nothing
        // here fixes which recipient lands in row 0.
        String kept = thread.getIntent().getStringExtra("number");
        EditText reply = thread.findViewById(R.id.sms_message_text);
        reply.setText("make it 6");
        reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The keyboard's send action clears the field at once, before the server has recorded the
        // message.
        assertEquals("", reply.getText().toString());
        assertTrue("reply sent", host.runUntil(() -> sent(kept, "make it 6"), 10000));
        thread.onBackPressed();

        // delete_sms_log switches the list into selection mode; ticking row 1 and pressing
        // take_action must delete only that thread, leaving just the number kept from row 0.
        history.findViewById(R.id.delete_sms_log).performClick();
        View second = list.getAdapter().getView(1, null, list);
        second.findViewById(R.id.item_select).performClick();
        history.findViewById(R.id.take_action).performClick();
        assertTrue("only the ticked thread is gone: " + threads(db), host.runUntil(() -> threads(db).equals(kept), 5000));
    }

    @Test
    public void aTickLeftInACancelledSelectionIsNotDeleted() throws Exception {
        host = new AppHost().configure();
        RootActivity root = ChatTest.start(host);
        SMSHistoryFragmentActivity history = sendToTwo(root);
        DataHelper db = DataHelper.getInstance(root);
        ListView list = history.findViewById(R.id.sms_history);
        assertTrue("two threads", host.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
        // The first number in the database's thread order; the final check expects row 1 to be the
        // other thread, so list order and database order must agree.
        String first = threads(db).split(" ")[0];

        View delete = history.findViewById(R.id.delete_sms_log);
        delete.performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_select).performClick();
        delete.performClick(); // leaves selection mode: the tick is abandoned
        // Re-entering selection mode: if the tick on row 0 survived, both threads would be deleted
        // and threads(db) would be empty instead of first.
        delete.performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_select).performClick();
        history.findViewById(R.id.take_action).performClick();
        assertTrue("only the ticked thread is gone: " + threads(db), host.runUntil(() -> threads(db).equals(first), 5000));
    }
}
