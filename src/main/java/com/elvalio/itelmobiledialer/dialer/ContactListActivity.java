/*
 * Queries phone rows from the contacts provider, keeps named contacts whose numbers start with
 * certain prefixes, sorts them by name and shows them with letter section headers; tapping a row
 * finishes with its number as the result. Search edits go through onQueryTextChange, which
 * replaces the adapter's cursor with a fresh query only when the filter text changes. Headers are
 * decided by comparing each row's name with the previous row's, so the name ordering of the query
 * is what groups rows under the right letter.
 */
package com.elvalio.itelmobiledialer.dialer;

import static android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
import static android.provider.ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
import static android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.mobiledialer.dialer.R;

import java.util.Locale;

/**
 * Lists phone contacts and returns the picked number as the activity result.
 */
public class ContactListActivity extends ListActivity {

    /**
     * Created once in onCreate; later searches swap its cursor through changeCursor, which closes
     * the previous cursor.
     */
    ContactsAdapter contactsAdapter;
    /**
     * Current search text, null meaning no filter; getFilteredContactCursor also overwrites it
     * from the search field.
     */
    String filterText;
    private static Context context;
    private ListView phonebook = null;
    private EditText search = null;
    private ScrollManager mScrollManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_contacts_tigo);
        // On this first call the search field is not yet looked up, so filterText stays null and
        // every matching phone row is queried.
        contactsAdapter = new ContactsAdapter(getFilteredContactCursor());
        setListAdapter(contactsAdapter);
        initViewElements();
    }

    public void initViewElements() {
        search = (EditText) findViewById(R.id.searchText);
        search.addTextChangedListener(new SearchTextWatcher());
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared while the field has focus and restored when it loses focus.
                if (hasFocus)
                    search.setHint("");
                else
                    search.setHint("Search");
            }
        });
        phonebook = (ListView) findViewById(android.R.id.list);
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Reads the field rather than s; both hold the same text after the change.
            onQueryTextChange(search.getText().toString());
        }
    }

    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null so that "" and null count as the same filter below; e.g.
        // clearing "ab" gives null, which differs from "ab" and triggers a new query.
        newText = TextUtils.isEmpty(newText) ? null : newText;
        if (filterText == null && newText == null) {
            return true;
        }
        if (filterText != null && filterText.equals(newText)) {
            return true;
        }
        // getFilteredContactCursor reads the search field again and overwrites filterText with its
        // raw text.
        filterText = newText;
        contactsAdapter.changeCursor(getFilteredContactCursor());
        return true;
    }


    public Cursor getFilteredContactCursor() {
        if (search != null)
            filterText = search.getText().toString();
        Uri base_uri;
        // With text, the provider's filter URI matches rows against the encoded text; otherwise
        // every phone row is the base.
        if (filterText != null && !filterText.equals("")) {
            base_uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(filterText));
        } else {
            base_uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }
        // _ID is included because CursorAdapter needs that column.
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        // named contacts whose number has one of the supported country prefixes
        String FILTER = "((" + DISPLAY_NAME + " NOTNULL) AND (" + HAS_PHONE_NUMBER + "=1) AND (" + DISPLAY_NAME + " != '' ) AND (" + NUMBER + " LIKE '+57%' or " + NUMBER + " LIKE '01157%' or " + NUMBER + " LIKE '+503%' or " + NUMBER + " LIKE '011503%' or " + NUMBER + " LIKE '+502%' or " + NUMBER + " LIKE '011502%' or " + NUMBER + " LIKE '+504%' or " + NUMBER + " LIKE '011504%' or " + NUMBER + " LIKE '+591%' or " + NUMBER + " LIKE '011591%' ))";

        // Locale-aware name order; isHeader depends on equal first letters being adjacent.
        String ORDER = CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(base_uri, PROJECTION, FILTER, null, ORDER);

        return cursor;
    }

    /**
     * Caches a row's child views in its tag so bindView does not search the view tree on every
     * bind.
     */
    static class ViewHolder {
        TextView headerLetter;
        TextView name;
        ImageView callFreeIcon;
        LinearLayout contentLayout;
        ImageView contactImage;
        LinearLayout headLayout;
        boolean isHeader;
        ImageView favouriteIcon;

    }

    private class ContactsAdapter extends CursorAdapter {
        public ContactsAdapter(Cursor c) {
            super(ContactListActivity.this, c, false);
        }

        /**
         * A row is a header when there is no previous row, or when its name starts with a letter
         * whose uppercase differs from the previous name's first letter; e.g. "anna" then "Bob"
         * compares "A" with "B" and gives true. A non-letter name after the first row never starts
         * a section.
         */
        public boolean isHeader(Cursor cur) {
            int position = cur.getPosition();
            String name = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
            String pre = "";
            if (cur.moveToPosition(position - 1)) {
                pre = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
            }
            // Restores the position moved above; without it the row would be bound from the
            // previous row's data.
            cur.moveToPosition(position);
            // substring(0, 1) relies on the query excluding empty names.
            if (pre.equalsIgnoreCase("") || (Character.isLetter(name.toUpperCase(Locale.ENGLISH).charAt(0)) && !name.toUpperCase(Locale.ENGLISH).substring(0, 1)
                    .equalsIgnoreCase(pre.toUpperCase(Locale.ENGLISH).substring(0, 1)))) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Fills a row from the cursor's current position and sets the click that returns this
         * row's number.
         */
        private void loadRowData(final ViewHolder holder, Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
            final String phoneNumber = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            if (holder.isHeader) {
                holder.headLayout.setVisibility(View.VISIBLE);
                // Only the first row can be a header with a non-letter name, which shows "#".
                if (Character.isLetter(name.charAt(0))) {
                    holder.headerLetter.setText(name.substring(0, 1).toUpperCase());
                } else {
                    holder.headerLetter.setText("#");
                }
            } else {
                holder.headLayout.setVisibility(View.GONE);
            }
            holder.name.setText(name);

            long contactID = cursor.getLong(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
            // Always the placeholder image, and newView hides this view anyway.
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            boolean isFavouriteContact = false;
            // Any exception from the favourite lookup leaves the contact shown as not favourite.
            try {
                isFavouriteContact = ContactEngine.isFavourite(ContactListActivity.this, contactID + "");
            } catch (Exception ex) {

            }
            if (isFavouriteContact) {
                holder.favouriteIcon.setImageResource(R.drawable.favorite_icon);
            } else {
                holder.favouriteIcon.setImageResource(R.drawable.favorite_icon_2);
            }

            cursor.getPosition();
            // A new listener is set on each bind, so a recycled row returns the number of the row
            // it now shows, under the "number" extra with RESULT_OK.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("number", phoneNumber);
                    setResult(RESULT_OK, returnIntent);
                    ContactListActivity.this.finish();
                }
            });
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            // Guards against binding without a cursor.
            if (cursor == null)
                return;
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Recomputed on each bind because a recycled view may now sit at a position with a
            // different header state.
            holder.isHeader = isHeader(cursor);
            loadRowData(holder, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView;
            rowView = inflater.inflate(R.layout.phonebook_contact_row_tigo, null);
            // API 11 and later get the background with an activated state.
            if (Build.VERSION.SDK_INT >= 11)
                rowView.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            else
                rowView.setBackgroundResource(R.drawable.phonebook_list_background);

            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.tvName);
            holder.callFreeIcon = (ImageView) rowView.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) rowView.findViewById(R.id.contact_image);
            holder.favouriteIcon = (ImageView) rowView.findViewById(R.id.ic_favourite);
            holder.headerLetter = (TextView) rowView.findViewById(R.id.header);
            holder.contentLayout = (LinearLayout) rowView.findViewById(com.google.android.material.R.id.content);
            holder.headLayout = (LinearLayout) rowView.findViewById(R.id.head);
            // Overwritten in bindView, which recomputes the header for each position it binds.
            holder.isHeader = isHeader(cursor);
            holder.callFreeIcon.setVisibility(View.GONE);
            holder.contactImage.setVisibility(View.GONE);
            rowView.setTag(holder);
            return rowView;
        }

        /**
         * Returning false makes ListView ask isEnabled per position instead of assuming every row
         * is enabled.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }


    }
}
