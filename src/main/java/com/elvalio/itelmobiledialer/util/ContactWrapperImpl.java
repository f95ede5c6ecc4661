/*
 * Reads contacts through the ContactsContract provider. startActivityForResult opens the system
 * contact picker with the caller's request code. The Uri returned to the activity is then passed
 * to getNameAndPhoneList, which yields the display name followed by that contact's phone numbers.
 * getContactNameFromNumber stands apart from these two and maps a dialled number back to a display
 * name.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl extends ContactWrapper {

    @Override
    public void startActivityForResult(Activity activity, int id) {
        Intent intentPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intentPickContact, id);
    }

    @Override
    public List<String> getNameAndPhoneList(Context context, Uri contactData) {
        List<String> nameAndPhoneList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(contactData, null, null, null, null);
        // Only the first row of the picked Uri is read, and an empty cursor gives an empty list.
        if (cursor.moveToFirst()) {
            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // A contact without a phone number also gives an empty list. Otherwise the name is
            // always at index 0, with any numbers after it.
            if (hasPhone.equals("1")) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                nameAndPhoneList.add(name);

                // Phone rows are matched by a selection built from the contact id, for example
                // "contact_id = 42". Each matching number is appended in cursor order.
                Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                int columnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phones.moveToNext()) {
                    String phoneNumber = phones.getString(columnIndex);
                    nameAndPhoneList.add(phoneNumber);
                }
                phones.close();
            }
        }
        cursor.close();
        return nameAndPhoneList;
    }

    public String getContactNameFromNumber(Context ctx, String number) {
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // A leading international 00 is stripped before lookup, so 0044123 becomes 44123. That
        // stripped form is also what comes back when no contact matches.
        if (number.startsWith("00")) {
            number = number.substring(2);
        }
        String contactName = number;
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c1 = ctx.getContentResolver().query(uri, projection, null, null, null);
        // Only the first matching row's display name is used.
        if (c1.moveToFirst()) {
            contactName = c1.getString(c1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        }
        c1.close();
        return contactName;
    }
}
