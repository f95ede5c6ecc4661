/*
 * Checks ContactEngine's look-ups by number, id and name, and its insert-or-update of synced
 * contacts. It runs against a contacts provider that TestContacts registers fresh for each test
 * and whose database is closed after it. The first test builds two contacts, stars one, and reads
 * back names, ids, numbers, type labels and favourite flags. The second writes the same subscriber
 * twice and expects a single contact whose name is updated.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** ContactEngine's look-ups and writes, against the small contacts provider of TestContacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test, so no contact carries over from one test to the other.
     */
    private TestContacts provider;

    @Before
    public void registerProvider() {
        provider = TestContacts.register();
    }

    @After
    public void closeProvider() {
        provider.db.close();
    }

    @Test
    public void lookupsByNumberIdAndName() throws Exception {
        // Alice gets a mobile and a home number, inserted in that order and written with spaces
        // and dashes, so the look-ups below must match numbers across formatting.
        long alice = TestContacts.insert(context, StructuredName.DISPLAY_NAME, "Alice", "+880 1700-000001", Phone.TYPE_MOBILE, "+8802 9550000", Phone.TYPE_HOME);
        // the app's own contact holding the access numbers, named by its given name
        long own = TestContacts.insert(context, StructuredName.GIVEN_NAME, context.getString(R.string.app_name), "+12015550100", Phone.TYPE_HOME);
        // Starring is done by updating Contacts.STARRED on Alice's row, selected by _ID, so
        // isFavourite can be checked both ways below.
        ContentValues star = new ContentValues();
        star.put(Contacts.STARRED, 1);
        context.getContentResolver().update(Contacts.CONTENT_URI, star, Contacts._ID + "=?", new String[]{"" + alice});

        // number -> name / id, in the form the call log and chats keep it
        assertEquals("Alice", ContactEngine.getContactNamefromNumber(context, "+8801700000001"));
        // The plain-digit number still finds Alice, whose number was stored as +880 1700-000001;
        // an unknown number gives null for the name and -1 for the id.
        assertEquals(alice, ContactEngine.getContactIDFromNumber(context, "+8801700000001"));
        assertNull(ContactEngine.getContactNamefromNumber(context, "+447700900123"));
        assertEquals(-1, ContactEngine.getContactIDFromNumber(context, "+447700900123"));
        // subscriber ids: the contact's, else negative and distinct per number
        assertEquals(alice, ContactEngine.getContactIDFromNumber2(context, "+8801700000001"));
        // Unknown numbers get negative ids that differ per number, so they cannot collide with
        // real contact ids.
        long u1 = ContactEngine.getContactIDFromNumber2(context, "+447700900123");
        long u2 = ContactEngine.getContactIDFromNumber2(context, "+447700900124");
        assertTrue(u1 < 0 && u2 < 0);
        assertNotEquals(u1, u2);
        // name -> the app's raw contact
        assertEquals(own, ContactEngine.getContactIDFromName(context, context.getString(R.string.app_name)));
        assertEquals(-1, ContactEngine.getContactIDFromName(context, "Nobody"));
        // id -> numbers: the primary one, and all with their type labels (details screen)
        assertEquals("+8802 9550000", ContactEngine.getContactNumberFromId(context, alice));
        ArrayList<PhoneName> phones = ContactEngine.getPhonesFromID(context, "" + alice);
        assertEquals(2, phones.size());
        // Numbers come back as stored, with spaces and dashes, and the phone type constants become
        // the labels Mobile and Home.
        assertEquals("+880 1700-000001", phones.get(0).number);
        assertEquals("Mobile", phones.get(0).type);
        assertEquals("Home", phones.get(1).type);
        assertEquals("Alice", phones.get(1).name);
        assertTrue(ContactEngine.isFavourite(context, "" + alice));
        assertFalse(ContactEngine.isFavourite(context, "" + own));
        // presence subscriptions: every contact number, digits and '+' only
        assertTrue(ContactEngine.getContactNumbers(context).containsAll(Arrays.asList("+8801700000001", "+88029550000", "+12015550100")));
        // Three numbers in all: Alice's two plus the app contact's one, with spaces and dashes
        // stripped, so +8802 9550000 becomes +88029550000.
        assertEquals(3, ContactEngine.getContactNumbers(context).size());
    }

    @Test
    public void syncKeepsOneContactPerSubscriber() {
        // With a null name, the number itself becomes the contact's name.
        ContactEngine.updateOrInsertContact(context, "user", "type", null, "+8801700000002");
        assertEquals("+8801700000002", ContactEngine.getContactNamefromNumber(context, "+8801700000002"));
        // The same number again updates that contact's name to Bob instead of adding a contact, so
        // only one number remains.
        ContactEngine.updateOrInsertContact(context, "user", "type", "Bob", "+8801700000002");
        assertEquals("Bob", ContactEngine.getContactNamefromNumber(context, "+8801700000002"));
        assertEquals(1, ContactEngine.getContactNumbers(context).size());
    }
}
