/*
 * Static helpers over the Contacts and CallLog content providers. Every query goes through
 * query(), which turns a provider exception into a null cursor. Single values come from first(),
 * which reads one cell and closes the cursor. Number look-ups use PhoneLookup's filter URI. Photo
 * loaders resolve a contact URI and decode its stream, returning null on any failure. Writes use
 * ContentProviderOperation batches or direct insert and delete calls, and failures there are only
 * printed.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.PhoneName;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Look-ups, photos, cursors and writes on Android's Contacts and CallLog providers. Numbers are
 * matched the way the phone matches them (PhoneLookup). A failed query gives null or -1.
 */
public class ContactEngine {

    /**
     * The shared projection of the three contact cursors, so callers can read id, name, photo id,
     * lookup key and starred from the same columns.
     */
    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID,
            Contacts.LOOKUP_KEY, Contacts.STARRED};

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            // Exceptions such as a SecurityException when contacts permission is missing become
            // null, so every caller must handle a null cursor.
            return context.getContentResolver().query(uri, projection, selection, args, order);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The first column of the first row, or null. */
    private static String first(Cursor c) {
        if (c == null)
            return null;
        try {
            // Only the first column of the first row is read, so callers pass a projection whose
            // wanted column comes first. The finally closes the cursor even if reading throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String lookupByNumber(Context context, String number, String column) {
        // A null or empty number returns null without touching the provider.
        if (TextUtils.isEmpty(number))
            return null;
        // The number is encoded so characters such as '+' or '#' stay part of the path segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return first(query(context, uri, new String[]{column}, null, null, null));
    }

    public static String getContactNamefromNumber(Context context, String number) {
        return lookupByNumber(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The id of the contact with this number, or -1. */
    public static long getContactIDFromNumber(Context context, String number) {
        String id = lookupByNumber(context, number, PhoneLookup._ID);
        return id == null ? -1 : Long.parseLong(id);
    }

    /**
     * Id for the subscriber table: the contact's id, or for a number in no contact a negative id
     * of its own, so it matches no contact and differs from other such numbers.
     */
    public static long getContactIDFromNumber2(Context context, String number) {
        long id = getContactIDFromNumber(context, number);
        // Ids of 0 or below take the negative branch. Masking clears the sign, so the result lies
        // between -1 and -2^31. For "123", hashCode is 48690, which gives -1 - 48690 = -48691.
        return id > 0 ? id : -1 - (number.hashCode() & 0x7fffffffL);
    }

    public static String getContactLookupKey(Context context, String number) {
        return lookupByNumber(context, number, PhoneLookup.LOOKUP_KEY);
    }

    /** The raw contact whose name is name (the app's own contact holds the access numbers), or -1. */
    public static long getContactIDFromName(Context context, String name) {
        // DELETED=0 skips raw contacts already marked for removal. If several raw contacts share
        // the name, only the first row returned is used.
        String id = first(query(context, RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.DISPLAY_NAME_PRIMARY + "=? AND " + RawContacts.DELETED + "=0", new String[]{name}, null));
        return id == null ? -1 : Long.parseLong(id);
    }

    public static String getContactNumberFromId(Context context, long contactId) {
        // Sorting IS_SUPER_PRIMARY descending puts the default number first, and first() takes it.
        // The result is null if the contact has no number.
        return first(query(context, Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, Phone.IS_SUPER_PRIMARY + " DESC"));
    }

    public static String getContactEmailFromId(Context context, Long contactId) {
        return first(query(context, Email.CONTENT_URI, new String[]{Email.ADDRESS}, Email.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, Email.IS_SUPER_PRIMARY + " DESC"));
    }

    /** The contact's numbers with their type labels ("Mobile", "Home", ...). */
    public static ArrayList<PhoneName> getPhonesFromID(Context context, String contactId) {
        ArrayList<PhoneName> phones = new ArrayList<PhoneName>();
        // The reads below depend on this column order, indices 0 to 5.
        Cursor c = query(context, Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
                Phone.STARRED, Phone._ID}, Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (c == null)
            return phones;
        while (c.moveToNext()) {
            PhoneName p = new PhoneName(c.getString(0), c.getString(1));
            // getTypeLabel uses the LABEL text only when the type is a custom one; otherwise it
            // gives the localized standard label.
            p.type = Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString();
            p.starred = c.getString(4);
            p.id = c.getInt(5);
            phones.add(p);
        }
        c.close();
        return phones;
    }

    public static boolean isFavourite(Context context, String contactId) {
        // A missing contact gives null, which compares unequal to "1" and so yields false.
        return "1".equals(first(query(context, Contacts.CONTENT_URI, new String[]{Contacts.STARRED},
                Contacts._ID + "=?", new String[]{contactId}, null)));
    }

    private static Bitmap decode(InputStream in) {
        if (in == null)
            return null;
        try {
            // decodeStream returns null for data it cannot decode, and the stream is closed either
            // way.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static Bitmap loadPhoto(Context context, Uri contactUri, boolean highRes) {
        if (contactUri == null)
            return null;
        try {
            // highRes asks for the full-size photo instead of the thumbnail. Any exception,
            // including a contact without a photo, ends as null.
            return decode(Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, highRes));
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap loadContactPhoto(Context context, long contactId) {
        // Ids of 0 or below, such as the -1 from a failed look-up, return null without a query.
        return contactId > 0 ? loadPhoto(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), false) : null;
    }

    public static Bitmap loadContactPhoto(Context context, String number) {
        return loadContactPhoto(context, getContactIDFromNumber(context, number));
    }

    public static Bitmap loadContactPhotoHighResolution(Context context, Long contactId) {
        return loadPhoto(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), true);
    }

    public static Bitmap loadContactPhotoUsingLookupKey(Context context, String lookupKey) {
        if (lookupKey == null)
            return null;
        try {
            // lookupContact turns the lookup key into a contact URI and may give null, which
            // loadPhoto maps to null.
            return loadPhoto(context, Contacts.lookupContact(context.getContentResolver(),
                    Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey)), false);
        } catch (Exception e) {
            return null;
        }
    }

    /** The photo of the contact with this id, or null when it has none. */
    public static Uri getPhotoUriNew(Context context, long contactId) {
        String uri = first(query(context, Contacts.CONTENT_URI, new String[]{Contacts.PHOTO_URI},
                Contacts._ID + "=?", new String[]{String.valueOf(contactId)}, null));
        // The PHOTO_URI column is null when the contact has no photo, so no Uri is parsed.
        return uri == null ? null : Uri.parse(uri);
    }

    public static Uri getPhotoUri(Context context, String number) {
        String uri = lookupByNumber(context, number, PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    /** The photo of the device owner's profile, or null. */
    public static Uri getOwnerPhotouri(Context context) {
        // Profile is the device owner's own contact entry, separate from the normal contacts.
        String uri = first(query(context, ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.PHOTO_URI}, null, null, null));
        return uri == null ? null : Uri.parse(uri);
    }

    /** Contacts that have a phone number, by name. */
    public static Cursor getContactNamesCursor(Context context) {
        return query(context, Contacts.CONTENT_URI, CONTACT_COLUMNS, Contacts.HAS_PHONE_NUMBER + "=1", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /** Contacts that have a phone number and whose name matches text, by name. */
    public static Cursor SearchContactNamesCursor(Context context, String text) {
        // An empty search text returns the full list, not an empty result.
        if (TextUtils.isEmpty(text))
            return getContactNamesCursor(context);
        // CONTENT_FILTER_URI matches contacts whose name fits the encoded text. The same
        // projection, filter and order keep the cursor shape identical to the unfiltered list.
        return query(context, Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(text)), CONTACT_COLUMNS,
                Contacts.HAS_PHONE_NUMBER + "=1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /** Starred contacts, by name. */
    public static Cursor getAllFavourite(Context context) {
        return query(context, Contacts.CONTENT_URI, CONTACT_COLUMNS, Contacts.STARRED + "=1", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /** Every number in the contacts, with only its digits and '+' kept, once each. */
    public static Collection<String> getContactNumbers(Context context) {
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        Cursor c = query(context, Phone.CONTENT_URI, new String[]{Phone.NUMBER}, null, null, null);
        if (c == null)
            return numbers;
        // Normalization example: "(555) 123-4567" becomes "5551234567". The LinkedHashSet keeps
        // first-seen order and drops numbers that match after normalization.
        while (c.moveToNext())
            if (c.getString(0) != null)
                numbers.add(c.getString(0).replaceAll("[^0-9+]", ""));
        c.close();
        return numbers;
    }

    /** The contact numbers (as getContactNumbers gives them) with the names of their contacts. */
    public static MyMultiMap<String, String> getContactNumbersAndNames(Context context) {
        MyMultiMap<String, String> map = new MyMultiMap<String, String>();
        Cursor c = query(context, Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME}, null, null, null);
        if (c == null)
            return map;
        while (c.moveToNext())
            if (c.getString(0) != null)
                map.put(c.getString(0).replaceAll("[^0-9+]", ""), c.getString(1));
        c.close();
        return map;
    }

    /**
     * Keeps one contact of the app's account for a subscriber number: inserted with its name and
     * number, or renamed when it exists (the number is kept in the raw contact's SYNC1).
     */
    public static void updateOrInsertContact(Context context, String accountName, String accountType, String name, String number) {
        if (TextUtils.isEmpty(name))
            name = number;
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The existing raw contact is found by account name, account type and SYNC1 equal to the
        // number.
        String rawId = first(query(context, RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SYNC1 + "=?",
                new String[]{accountName, accountType, number}, null));
        if (rawId != null) {
            // Only the StructuredName data row changes; the number stays as it is because it is
            // the look-up key.
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{rawId, StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.DISPLAY_NAME, name).build());
        } else {
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(RawContacts.SYNC1, number).build());
            // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first operation,
            // so the raw-contact insert must stay first in the list.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name).build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        try {
            // A failed batch is only printed, so the caller cannot tell whether the contact was
            // written.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Deletes the newest entry of the phone's call log. */
    public static void deleteLatestCall(Context context) {
        // Ordering by DATE descending makes first() return the newest entry's id.
        String id = first(query(context, CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID}, null, null,
                CallLog.Calls.DATE + " DESC"));
        // An empty log or a failed query leaves the log untouched.
        if (id != null)
            try {
                context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{id});
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /** Adds a call of the given type (CallLog.Calls.*_TYPE) and duration in seconds, made now, to the phone's call log. */
    public static void insertPlaceholderCall(Context context, String number, short type, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, (int) type);
        values.put(CallLog.Calls.DURATION, duration);
        // DATE is the current time in epoch milliseconds, so the entry sorts as the newest call.
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.NEW, 0);
        try {
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
