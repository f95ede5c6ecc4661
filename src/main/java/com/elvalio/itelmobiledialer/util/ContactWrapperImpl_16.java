/*
 * Offers the same two operations on the legacy Contacts.Phones provider, which is chosen on API
 * level 4. Here the picker lists phone entries rather than contacts, so the returned Uri already
 * points at one number. getNameAndPhoneList therefore returns two elements, an empty name and then
 * the number, keeping the name-then-numbers layout of the other class. getContactNameFromNumber
 * does the reverse lookup against the legacy phone filter.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl_16 extends ContactWrapper {

    @Override
    public void startActivityForResult(Activity activity, int id) {
        @SuppressWarnings("deprecation")
        Intent intentPickContact = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
        activity.startActivityForResult(intentPickContact, id);
    }

    @Override
    public List<String> getNameAndPhoneList(Context context, Uri contactData) {
        List<String> nameAndPhoneList = new ArrayList<>();
        String number;
        String name;

        @SuppressWarnings("deprecation")
        String projection[] = {Contacts.Phones.NUMBER};

        Cursor cursor = context.getContentResolver().query(contactData, projection, null, null, null);
        // The picked Uri must name an existing phone row, because the first row is read without
        // checking what moveToFirst returned.
        cursor.moveToFirst();

        @SuppressWarnings("deprecation")
        int PHONE_NUMBER_COLUMN_INDEX = cursor.getColumnIndex(Contacts.Phones.NUMBER);
        // The projection holds only the number, so index 0 is filled with an empty string to keep
        // the name slot in place.
        name = "";
        number = cursor.getString(PHONE_NUMBER_COLUMN_INDEX);
        nameAndPhoneList.add(name);
        nameAndPhoneList.add(number);
        cursor.close();
        return nameAndPhoneList;
    }

    public String getContactNameFromNumber(Context ctx, String number) {
        @SuppressWarnings("deprecation")
        String[] projection = {Contacts.Phones.DISPLAY_NAME, Contacts.Phones.NUMBER};
        // A leading 00 is removed here too, so 0049555 is looked up as 49555. That trimmed number
        // is returned unchanged when no phone row matches.
        if (number.startsWith("00")) {
            number = number.substring(2);
        }
        String contactName = number;
        @SuppressWarnings("deprecation")
        Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
        Cursor cur = ctx.getContentResolver().query(uri, projection, null, null, null);
        if (cur.moveToFirst()) {
            @SuppressWarnings("deprecation")
            int displayNameColumnIndex = cur.getColumnIndex(Contacts.Phones.DISPLAY_NAME);
            contactName = cur.getString(displayNameColumnIndex);
        }
        cur.close();
        return contactName;
    }
}
