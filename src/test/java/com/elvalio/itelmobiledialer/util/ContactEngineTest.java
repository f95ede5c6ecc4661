package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ContactEngine's look-ups and writes. Robolectric 4.18 has no contacts provider (queries answer
 * null), so the test registers a small one: one contact per raw contact, numbers matched as the
 * phone matches them (PhoneNumberUtils.compare).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEngineTest {

    public static class Contacts2 extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            String name = "(SELECT COALESCE(data1, data2) FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "')";
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type, sync1, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, is_super_primary INTEGER DEFAULT 0)");
            db.execSQL("CREATE VIEW rc AS SELECT r.*, " + name + " AS display_name FROM raw_contacts r");
            db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, starred, 'key' || _id AS lookup, NULL AS photo_id, NULL AS photo_uri,"
                    + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = rc._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                    + " FROM rc WHERE deleted = 0");
            db.execSQL("CREATE VIEW phones AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.starred FROM data d"
                    + " JOIN contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        private static String table(Uri uri) {
            String path = uri.getPath();
            return path.equals("/raw_contacts") ? "rc" : path.equals("/data/phones") ? "phones" : uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                ArrayList<String> ids = new ArrayList<>();
                Cursor c = db.rawQuery("SELECT contact_id, data1 FROM phones", null);
                while (c.moveToNext())
                    if (PhoneNumberUtils.compare(uri.getLastPathSegment(), c.getString(1)))
                        ids.add(c.getString(0));
                c.close();
                return db.query("contacts", projection, "_id IN (" + TextUtils.join(",", ids) + ")", null, null, null, null);
            }
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            String t = uri.getPathSegments().get(0);
            return db.update(t.equals("contacts") ? "raw_contacts" : t, values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private Contacts2 provider;

    @Before
    public void registerProvider() {
        provider = Robolectric.setupContentProvider(Contacts2.class, ContactsContract.AUTHORITY);
    }

    @After
    public void closeProvider() {
        provider.db.close();
    }

    /** Inserts a contact as the app and the phone's contacts app do: raw contact, name, numbers. */
    private long insert(String nameColumn, String name, Object... numbersAndTypes) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(nameColumn, name).build());
        for (int i = 0; i < numbersAndTypes.length; i += 2)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, numbersAndTypes[i])
                    .withValue(Phone.TYPE, numbersAndTypes[i + 1]).withValue(Phone.IS_SUPER_PRIMARY, i == 2 ? 1 : 0).build());
        return ContentUris.parseId(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }

    @Test
    public void lookupsByNumberIdAndName() throws Exception {
        long alice = insert(StructuredName.DISPLAY_NAME, "Alice", "+880 1700-000001", Phone.TYPE_MOBILE, "+8802 9550000", Phone.TYPE_HOME);
        // the app's own contact holding the access numbers, named by its given name
        long own = insert(StructuredName.GIVEN_NAME, context.getString(R.string.app_name), "+12015550100", Phone.TYPE_HOME);
        ContentValues star = new ContentValues();
        star.put(Contacts.STARRED, 1);
        context.getContentResolver().update(Contacts.CONTENT_URI, star, Contacts._ID + "=?", new String[]{"" + alice});

        // number -> name / id, in the form the call log and chats keep it
        assertEquals("Alice", ContactEngine.getContactNamefromNumber(context, "+8801700000001"));
        assertEquals(alice, ContactEngine.getContactIDFromNumber(context, "+8801700000001"));
        assertNull(ContactEngine.getContactNamefromNumber(context, "+447700900123"));
        assertEquals(-1, ContactEngine.getContactIDFromNumber(context, "+447700900123"));
        // subscriber ids: the contact's, else negative and distinct per number
        assertEquals(alice, ContactEngine.getContactIDFromNumber2(context, "+8801700000001"));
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
        assertEquals("+880 1700-000001", phones.get(0).number);
        assertEquals("Mobile", phones.get(0).type);
        assertEquals("Home", phones.get(1).type);
        assertEquals("Alice", phones.get(1).name);
        assertTrue(ContactEngine.isFavourite(context, "" + alice));
        assertFalse(ContactEngine.isFavourite(context, "" + own));
        // presence subscriptions: every contact number, digits and '+' only
        assertTrue(ContactEngine.getContactNumbers(context).containsAll(Arrays.asList("+8801700000001", "+88029550000", "+12015550100")));
        assertEquals(3, ContactEngine.getContactNumbers(context).size());
    }

    @Test
    public void syncKeepsOneContactPerSubscriber() {
        ContactEngine.updateOrInsertContact(context, "user", "type", null, "+8801700000002");
        assertEquals("+8801700000002", ContactEngine.getContactNamefromNumber(context, "+8801700000002"));
        ContactEngine.updateOrInsertContact(context, "user", "type", "Bob", "+8801700000002");
        assertEquals("Bob", ContactEngine.getContactNamefromNumber(context, "+8801700000002"));
        assertEquals(1, ContactEngine.getContactNumbers(context).size());
    }
}
