/*
 * Binds contact rows from a ContactsContract cursor to RecyclerView rows. Each row shows the
 * display name and a letter header when the first letter changes from the previous row. It also
 * shows a circular-cropped photo or a default icon, and an icon chosen by whether the contact id
 * is a key in idMap. Tapping a row opens ShowDetailsActivity with the name and id. isHeader moves
 * the cursor back one row and restores it, which onBindViewHolder relies on when it reads the
 * photo, id and starred columns afterwards.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.databaseentry.SubscriberEntry;
import com.elvalio.mobiledialer.dialer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class ContactAdapter extends CursorRecyclerViewAdapter<ContactAdapter.ViewHolder> {
    private Activity context;
    /**
     * Maps contact id to subscriber entry; a present key selects the multiphone icon. Replacing it
     * via setIdMap affects only rows bound afterwards.
     */
    private HashMap<Long, SubscriberEntry> idMap;

    public void setIdMap(HashMap<Long, SubscriberEntry> idMap) {
        this.idMap = idMap;
    }

    public ContactAdapter(Activity context, Cursor cursor, HashMap<Long, SubscriberEntry> idMap) {
        super(context, cursor);
        this.context = context;
        this.idMap = idMap;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final Cursor cursor) {

        final String DisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        viewHolder.nameView.setText(DisplayName);

        // Now, we assume that the first cursor position is always a header.
        if (isHeader(cursor)) {
            viewHolder.headerView.setVisibility(View.VISIBLE);
            // The header is the name's first character in upper case; names starting with a digit
            // or symbol share the "#" header.
            if(Character.isLetter(DisplayName.charAt(0)))
            {
                viewHolder.headerView.setText(DisplayName.substring(0, 1).toUpperCase());
            }
            else {
                viewHolder.headerView.setText("#");
            }
            
        } else {
            viewHolder.headerView.setVisibility(View.GONE);
        }
        // The value is only tested for null to choose between the contact's own photo and the
        // default icon; the photo itself is opened by contact id.
        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
        final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        final int isStarred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
        if (photoUri != null) {
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            Bitmap bitmap = BitmapFactory.decodeStream(photoStream);
            if (photoStream != null) {
                try {
                    photoStream.close();
                } catch (IOException ignored) {
                }
            }

            // transform falls back to the default icon when decoding gave no bitmap.
            viewHolder.photoView.setImageBitmap(transform(bitmap));
        } else {
            viewHolder.photoView.setImageBitmap(transform(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_person_icon_2)));

        }
        if (getSubscriber(contactId) != null) {
            viewHolder.iconView.setImageResource(R.drawable.multiphone_icon);
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        } else {
            viewHolder.iconView.setImageResource(R.drawable.ic_phonebook_transparent);
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The details screen receives the name under "name" and the contact id under
                // "_id".
                Intent intent = new Intent(context,ShowDetailsActivity.class);
                intent.putExtra("name", DisplayName);
                intent.putExtra("_id", contactId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

    }
    /**
     * Sends one string extra as a local broadcast with the dialer GUI action, so it reaches only
     * receivers in this process registered for that action.
     */
    private void sendIntentMessageToDialer(String Key, String message) {
        final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(Key, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The third argument is false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.contact_row_view, viewGroup, false);

        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView headerView;
        ImageView photoView;
        ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            headerView = (TextView) itemView.findViewById(R.id.header_text);
            photoView = (ImageView) itemView.findViewById(R.id.contact_image);
            iconView = (ImageView) itemView.findViewById(R.id.tigo_icon);
        }
    }

    /**
     * The first row, which has no previous row, is always a header, and so is a row whose previous
     * name is empty. Otherwise a row is a header only if its name starts with a letter that
     * differs, ignoring case, from the previous name's first character. For example, "anna" then
     * "Bob" gives true, and "Bob" then "bill" gives false. A later name such as "#1 Pizza" gives
     * false, so only the first non-letter name gets a header.
     */
    public boolean isHeader(Cursor cursor) {
        int position = cursor.getPosition();
        String cntFirstString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String cntSecondString;

        if (cursor.moveToPosition(position - 1)) {
            cntSecondString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        } else {
            cntSecondString = "";
        }

        // Set the cursor position to the current
        cursor.moveToPosition(position);

        return cntSecondString.equalsIgnoreCase("")
                || (Character.isLetter(cntFirstString.toUpperCase(Locale.ENGLISH).charAt(0))
                && !cntFirstString.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(cntSecondString.toUpperCase(Locale.ENGLISH).substring(0, 1)));
    }

    /**
     * Crops the centred square of the source and paints it as a circle. For a 200x100 source, size
     * is 100, x is 50 and y is 0. The middle 100x100 is kept and drawn as a circle of radius 50,
     * and the corners outside the circle are left undrawn.
     */
    private Bitmap transform(Bitmap source) {
        if (source == null) {
            return transform(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_person_icon_2));
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers it whole, so the source
        // is recycled only when a new copy was made.
        if (squaredBitmap != source) {
            source.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap,
                BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        // The circle has already been drawn into bitmap, so the square copy is no longer needed.
        squaredBitmap.recycle();
        return bitmap;
    }

    private SubscriberEntry getSubscriber(long id)
    {
        // Returns null when the contact has no subscriber entry, which selects the plain phonebook
        // icon.
        return idMap.get(id);
    }

}
