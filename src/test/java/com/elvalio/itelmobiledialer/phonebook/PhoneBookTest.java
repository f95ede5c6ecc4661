/*
 * Exercises the phone book screen opened from the dial pad's contact icon, against three contacts
 * written through TestContacts and a SIP peer registered on AppHost's switch server. openPhoneBook
 * prepares this shared state and must run first in each test. The row and icon helpers lay out a
 * RecyclerView and read which drawable resource a row shows. The tests cover listing, subscriber
 * marking, the side index, search, the add and edit intents, and the details screen. From the
 * details screen they follow the credit transfer, the subscriber picker, a call and a gift top-up.
 * The @After hook releases the peer, the services and the contacts database.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SubscriberSelectionActivity;
import com.elvalio.itelmobiledialer.recharge.MultiPhoneTransferCreditActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The phone book from the dial pad's contact icon, a contact's details, the subscriber picker. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    /**
     * Set by openPhoneBook and stopped in stop.
     */
    private AppHost host;
    /**
     * Registered peer that answers as Alice's home number; the call test expects the INVITE here.
     */
    private SipPeer peer;
    /**
     * Holds the contacts database that the photo test writes into directly and that stop closes.
     */
    private TestContacts contacts;
    /**
     * Alice's contact id, used to build her photo and contact URIs.
     */
    private long alice;

    @After
    public void stop() {
        if (peer != null)
            peer.close();
        if (host != null)
            host.stopServices();
        contacts.db.close();
    }

    /** Contacts on the phone, Alice's mobile a subscriber (as presence adds it); the phone book opened from the dial pad. */
    private PhoneBookContainerActivity openPhoneBook() throws Exception {
        host = new AppHost().configure();
        contacts = TestContacts.register();
        // Gives the switch server an account for 15555550123, the number filed as Alice's home
        // phone, so a call placed from her details reaches this peer.
        AppHost.switchServer.account("15555550123", "peer9", 10);
        peer = new SipPeer("15555550123", "peer9", AppHost.switchServer.port());
        assertTrue(peer.register());
        Context app = RuntimeEnvironment.getApplication();
        // Alice has three numbers: mobile, home and work, in that order of arguments.
        alice = TestContacts.insert(app, StructuredName.DISPLAY_NAME, "Alice", "+880 1700-000001", Phone.TYPE_MOBILE, "+15555550123", Phone.TYPE_HOME, "+15555550126", Phone.TYPE_WORK);
        TestContacts.insert(app, StructuredName.DISPLAY_NAME, "Bob", "+15555550124", Phone.TYPE_MOBILE);
        TestContacts.insert(app, StructuredName.DISPLAY_NAME, "Carol", "+15555550125", Phone.TYPE_MOBILE);
        // The subscriber is stored without spaces or a dash, yet the tests expect Alice's
        // formatted mobile number to match it.
        DataHelper.getInstance(app).createSubscriber("+8801700000001");
        RootActivity root = host.launch();
        // Waits up to 20 s for both SIP registration and the dial pad tab's activity, since the
        // click below needs that activity.
        assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag && root.getLocalActivityManager().getActivity("dialpad") != null, 20000));
        // The dial pad's contact icon is the way into the phone book in every test.
        root.getLocalActivityManager().getActivity("dialpad").findViewById(R.id.contact_icon).performClick();
        assertTrue("phone book", host.runUntil(() -> host.find(PhoneBookContainerActivity.class) != null, 5000));
        return host.find(PhoneBookContainerActivity.class);
    }

    /** The laid-out row whose text view holds the text. */
    private static View row(RecyclerView list, int id, String text) {
        // RecyclerView creates child views only once it is measured and laid out, so each call
        // forces a 480 by 1600 px pass; only rows that fit are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Matches the row's text view exactly; callers poll through runUntil while the method
        // returns null, so a row that is not yet bound is simply retried.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().equals(text))
                return list.getChildAt(i);
        return null;
    }

    private static int icon(View row) {
        // Robolectric's drawable shadow records the resource id the drawable was loaded from, so
        // the marker icon can be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.tigo_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void phoneBookListsSearchesIndexesAndAdds() throws Exception {
        PhoneBookContainerActivity book = openPhoneBook();
        RecyclerView list = book.findViewById(R.id.recycler_view);
        // Waits for all three contacts, for Carol's row to be bound and for Alice to carry the
        // subscriber icon.
        assertTrue("listed, the subscriber marked", host.runUntil(() -> list.getAdapter().getItemCount() == 3 && row(list, R.id.name, "Carol") != null
                && icon(row(list, R.id.name, "Alice")) == R.drawable.multiphone_icon, 5000));
        // Bob is not a subscriber, so his row shows the plain phone book icon.
        assertEquals(R.drawable.ic_phonebook_transparent, icon(row(list, R.id.name, "Bob")));

        // side index: a touch at the bottom of the strip shows the last letter
        View side = book.findViewById(R.id.side_index);
        // Gives the side strip a 40 by 600 px frame; y = 590 falls in the last letter's band.
        side.layout(0, 0, 40, 600);
        side.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 590, 0));
        TextView letter = book.findViewById(R.id.scroll_text);
        assertTrue("index letter", host.runUntil(() -> letter.getText().toString().equals("C") && letter.getVisibility() == View.VISIBLE, 3000));

        ((EditText) book.findViewById(R.id.search_bar)).setText("bo");
        assertTrue("searched", host.runUntil(() -> list.getAdapter().getItemCount() == 1 && row(list, R.id.name, "Bob") != null, 5000));

        // The add button leaves the app, so the test reads the last intent recorded in
        // host.external after running the looper for 50 ms.
        book.findViewById(R.id.add_contact).performClick();
        host.run(50);
        Intent add = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
    }

    @Test
    public void draggingOnTheSideIndexShowsTheLetterUnderTheFinger() throws Exception {
        PhoneBookContainerActivity book = openPhoneBook();
        RecyclerView list = book.findViewById(R.id.recycler_view);
        assertTrue("listed", host.runUntil(() -> row(list, R.id.name, "Carol") != null, 5000));
        View side = book.findViewById(R.id.side_index);
        // The touch below starts at y = 100, inside A's band (0 to 199), and the move goes to y =
        // 300, inside B's band (200 to 399).
        side.layout(0, 0, 40, 600); // A, B and C, 200 px each
        long down = SystemClock.uptimeMillis();
        side.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 100, 0));
        side.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 20, 300, 0));
        TextView letter = book.findViewById(R.id.scroll_text);
        // Lets the looper run before reading the letter the move produced.
        host.run(100);
        assertEquals("B", letter.getText().toString());
    }

    @Test
    public void aSubscriberWhoLeftIsNoLongerMarked() throws Exception {
        PhoneBookContainerActivity book = openPhoneBook();
        RecyclerView list = book.findViewById(R.id.recycler_view);
        DataHelper db = DataHelper.getInstance(book);
        // Called on the list's live screen, so the icon must update without reopening the phone
        // book.
        db.createSubscriber("+15555550124"); // Bob joins, as presence adds him
        assertTrue("marked", host.runUntil(() -> row(list, R.id.name, "Bob") != null
                && icon(row(list, R.id.name, "Bob")) == R.drawable.multiphone_icon, 5000));
        db.deleteSubscriber("+15555550124"); // and leaves, as the switch's uninstall notice removes him
        // After the removal only Bob's icon reverts; Alice is checked next to show that she is
        // still marked.
        assertTrue("unmarked", host.runUntil(() -> icon(row(list, R.id.name, "Bob")) == R.drawable.ic_phonebook_transparent, 5000));
        assertEquals(R.drawable.multiphone_icon, icon(row(list, R.id.name, "Alice")));
    }

    @Test
    public void detailsShowNumbersAndPhotoCallGiftTransferAndEdit() throws Exception {
        PhoneBookContainerActivity book = openPhoneBook();
        // Alice's photo, as the contacts app stores it
        Uri photo = Uri.parse("content://com.android.contacts/contacts/" + alice + "/photo");
        ContentValues v = new ContentValues();
        v.put("photo_uri", photo.toString());
        contacts.db.update("raw_contacts", v, "_id=" + alice, null);
        // Encodes a 200 by 120 PNG and registers it as the stream the content resolver returns for
        // that URI; the width of 200 later proves this image was loaded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(book.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));

        RecyclerView list = book.findViewById(R.id.recycler_view);
        assertTrue("listed", host.runUntil(() -> row(list, R.id.name, "Alice") != null, 5000));
        // Opening a contact's details is a plain click on her row.
        row(list, R.id.name, "Alice").performClick();
        assertTrue("details", host.runUntil(() -> host.find(ShowDetailsActivity.class) != null, 5000));
        ShowDetailsActivity details = host.find(ShowDetailsActivity.class);
        assertEquals("Alice", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
        // A width of 200 confirms that the bitmap came from the registered stream.
        assertEquals(200, ((BitmapDrawable) ((ImageView) details.findViewById(R.id.contact_image)).getDrawable()).getBitmap().getWidth());
        RecyclerView phones = details.findViewById(R.id.phones_rv);
        // Phone rows are found by their number text, shown as inserted, with spaces and dashes
        // kept.
        View mobile = row(phones, R.id.number, "+880 1700-000001"), home = row(phones, R.id.number, "+15555550123");
        assertEquals("Mobile:", ((TextView) mobile.findViewById(R.id.type)).getText().toString());
        assertEquals("Home:", ((TextView) home.findViewById(R.id.type)).getText().toString());

        // credit transfer only to a subscriber's number; its picker lists the subscribers
        assertEquals(View.GONE, row(phones, R.id.number, "+15555550126").findViewById(R.id.transfer_balance).getVisibility());
        // Transfer from Alice's subscribed mobile opens with the number reduced to digits,
        // 8801700000001.
        mobile.findViewById(R.id.transfer_balance).performClick();
        assertTrue("transfer", host.runUntil(() -> host.find(MultiPhoneTransferCreditActivity.class) != null, 5000));
        MultiPhoneTransferCreditActivity transfer = host.find(MultiPhoneTransferCreditActivity.class);
        EditText to = transfer.findViewById(R.id.et_user_number);
        assertEquals("8801700000001", to.getText().toString());
        // Clears the field so that the value after the pick comes from the picker.
        to.setText("");
        transfer.findViewById(R.id.select_contact).performClick();
        assertTrue("subscriber picker", host.runUntil(() -> host.find(SubscriberSelectionActivity.class) != null, 5000));
        SubscriberSelectionActivity picker = host.find(SubscriberSelectionActivity.class);
        ListView subscribers = picker.findViewById(R.id.list);
        // The picker's adapter holds two entries; picking the first one fills in 8801700000001
        // again.
        assertEquals(2, subscribers.getAdapter().getCount());
        subscribers.performItemClick(null, 0, 0);
        assertTrue("picked", host.runUntil(() -> to.getText().toString().equals("8801700000001"), 5000));
        // Closes the transfer screen so that the clicks below act on the details screen.
        transfer.finish();

        // edit: the phone's contact editor
        details.findViewById(R.id.settings_icon).performClick();
        host.run(50);
        Intent edit = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.contacts/contacts/" + alice, edit.getDataString());

        // call: route dialog, call id, INVITE to the number
        home.findViewById(R.id.callfree).performClick();
        // The route dialog offers ways to call; the wifi_data option sends a SIP INVITE.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_data).performClick();
        SipPeer.Msg invite = ChatTest.await(host, peer, SipPeer.request("INVITE"), 10000);
        assertNotNull("called", invite);
        // Answers 486 Busy Here so that the call attempt ends before the next step.
        peer.reply(invite, 486, "Busy Here", "", "");

        // gift top-up: the top-up tab with the number
        RootActivity first = host.find(RootActivity.class);
        home.findViewById(R.id.sendgift).performClick();
        assertTrue("top-up tab", host.runUntil(() -> host.find(RootActivity.class) != first
                && "topup".equals(host.find(RootActivity.class).getTabHost().getCurrentTabTag()), 10000));
        ITelMobileDialerGUI topUp = (ITelMobileDialerGUI) host.find(RootActivity.class).getLocalActivityManager().getActivity("topup");
        // Strips non-digits because the top-up number view may show the number formatted.
        assertTrue("number: " + topUp.numberView.getText(), host.runUntil(() -> topUp.numberView.getText().toString().replaceAll("\\D", "").equals("15555550123"), 5000));
    }
}
