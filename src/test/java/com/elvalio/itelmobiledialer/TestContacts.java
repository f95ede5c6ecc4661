/*
 * Backs the contacts authority in Robolectric tests with an in-memory SQLite database, so code
 * under test can insert, query and update contacts through the ordinary ContentResolver.
 * register() installs the provider, and onCreate builds two writable tables (raw_contacts, data)
 * plus three read views (rc, contacts, phones) derived from them. query maps each URI to one of
 * those tables or views, adds an id or name-prefix clause taken from the path, and answers phone
 * lookups by comparing numbers in Java. The static insert helper writes one contact as a batch
 * whose later operations point back at the first operation's raw contact id.
 */
package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider, which Robolectric 4.18 lacks (its queries answer null): one
 * contact per raw contact (a contact's own URI gives its row), numbers matched as the phone
 * matches them (PhoneNumberUtils.compare), name filters matching the start of the name.
 */
public class TestContacts extends ContentProvider {
    /**
     * The provider's in-memory database, created in onCreate; it is public so a test can read or
     * seed rows directly.
     */
    public SQLiteDatabase db;

    /** Registers a fresh provider for the contacts authority. */
    public static TestContacts register() {
        return Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each registered provider starts with no
        // contacts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type, sync1, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, photo_uri)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, is_super_primary INTEGER DEFAULT 0)");
        // display_name comes from the contact's structured-name row: data1 (display name), or
        // data2 (given name) when data1 is null. A contact inserted with nameColumn set to
        // StructuredName.GIVEN_NAME therefore still gets a display name.
        db.execSQL("CREATE VIEW rc AS SELECT r.*, (SELECT COALESCE(data1, data2) FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts r");
        // Each non-deleted raw contact is one contact with the same _id, and its lookup key is
        // 'key' plus the id (contact 3 gives "key3"). photo_id is set only when photo_uri is set,
        // and has_phone_number is 1 when at least one phone data row exists.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, starred, 'key' || _id AS lookup, CASE WHEN photo_uri IS NULL THEN NULL ELSE _id END AS photo_id, photo_uri,"
                + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = rc._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM rc WHERE deleted = 0");
        // One row per phone data row, carrying its contact's name and star; the inner join drops
        // phones whose raw contact is marked deleted.
        db.execSQL("CREATE VIEW phones AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.starred, 1 AS has_phone_number FROM data d"
                + " JOIN contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /**
     * Picks what a URI reads: raw_contacts goes to the rc view so reads get display_name,
     * data/phones/... goes to the phones view, and anything else uses the first path segment as
     * is, e.g. contacts. A URI with no path segments throws here.
     */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.get(0).equals("raw_contacts") ? "rc" : path.get(0).equals("data") && path.size() > 1 && path.get(1).equals("phones") ? "phones" : path.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Phone lookup ignores selection, args and order: every stored number is compared with the
        // last path segment by PhoneNumberUtils.compare, and the matching contact ids go into an
        // IN list. No match gives "_id IN ()", which returns no rows. A contact matching through
        // two numbers still comes back once.
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            ArrayList<String> ids = new ArrayList<>();
            Cursor c = db.rawQuery("SELECT contact_id, data1 FROM phones", null);
            while (c.moveToNext())
                if (PhoneNumberUtils.compare(uri.getLastPathSegment(), c.getString(1)))
                    ids.add(c.getString(0));
            c.close();
            return db.query("contacts", projection, "_id IN (" + TextUtils.join(",", ids) + ")", null, null, null, null);
        }
        // A two-segment URI ending in digits, such as contacts/7, narrows to _id = 7 and keeps the
        // caller's selection as an extra AND clause.
        if (uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getLastPathSegment()))
            selection = "_id = " + uri.getLastPathSegment() + (selection == null ? "" : " AND (" + selection + ")");
        // A filter URI such as contacts/filter/Jo becomes display_name LIKE 'Jo%', a prefix match.
        // sqlEscapeString quotes the text, and SQLite's LIKE ignores ASCII case.
        if (uri.getPathSegments().contains("filter"))
            selection = "(display_name LIKE " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%") + ")" + (selection == null ? "" : " AND (" + selection + ")");
        // the phone's LOCALIZED collation is not in this SQLite
        return db.query(table(uri), projection, selection, args, null, null, order == null ? null : order.replace("LOCALIZED", "NOCASE"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go into the table named by the first segment, and the returned URI carries the new
        // row id (the first raw contact gives raw_contacts/1).
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String t = uri.getPathSegments().get(0);
        // contacts is a view, so updates to it are written to raw_contacts. This works because a
        // contact's id equals its raw contact's id, which lets selections on _id or starred match.
        return db.update(t.equals("contacts") ? "raw_contacts" : t, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and reports zero rows; a contact is hidden only by setting its deleted
        // column through update.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Inserts a contact as the phone's contacts app does: raw contact, name, numbers with their types. */
    public static long insert(Context context, String nameColumn, String name, Object... numbersAndTypes) throws Exception {
        // Operation 0 inserts the raw contact. Every later operation takes its raw_contact_id by
        // back reference from operation 0's result, so all rows of the batch belong to that
        // contact.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(nameColumn, name).build());
        // numbersAndTypes alternates number and type, e.g. ("5551", TYPE_MOBILE, "5552",
        // TYPE_WORK) gives two phone rows. Only the pair at index 2, the second number, is marked
        // super primary, so a single number is never primary. An odd-length array throws on the
        // missing type.
        for (int i = 0; i < numbersAndTypes.length; i += 2)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, numbersAndTypes[i])
                    .withValue(Phone.TYPE, numbersAndTypes[i + 1]).withValue(Phone.IS_SUPER_PRIMARY, i == 2 ? 1 : 0).build());
        // Result 0 is the raw contact insert, so the returned id is the raw contact id, which here
        // is also the contact id.
        return ContentUris.parseId(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }
}
