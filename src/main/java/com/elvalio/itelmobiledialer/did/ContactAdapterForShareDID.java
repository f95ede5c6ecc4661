/*
 * Binds contact cursor rows into a RecyclerView so the user can pick contacts to share with. Each
 * row shows the display name and a circular photo, or a default icon when there is none. A click
 * toggles that contact and reports its number and new state to the listener. Selection is kept in
 * selectedContactIds, keyed by contact _ID rather than by holder, so it survives row recycling.
 * transform crops any bitmap to a centred square and draws it as a circle.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.databaseentry.SubscriberEntry;
import com.elvalio.itelmobiledialer.phonebook.CursorRecyclerViewAdapter;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ContactAdapterForShareDID extends CursorRecyclerViewAdapter<ContactAdapterForShareDID.ViewHolder> {

    /**
     * The Activity supplies resources and the content resolver, and is the context for local
     * broadcasts.
     */
    private Activity context;

    private HashMap<Long, SubscriberEntry> idMap;
    /**
     * Created only by the two-argument constructor; the three-argument one leaves it null.
     */
    public ArrayList<String> selectedNumbers;
    /**
     * Contact _IDs currently selected; rebinding reads this set.
     */
    private final HashSet<Long> selectedContactIds = new HashSet<>();

    /**
     * May be null; the click handler checks before calling it.
     */
    private OnContactSelectedForShareListener onContactSelectedForShareListener;

    public void setIdMap(HashMap<Long, SubscriberEntry> idMap) {
        this.idMap = idMap;
    }

    public ContactAdapterForShareDID(Activity context, Cursor cursor, HashMap<Long, SubscriberEntry> idMap) {

        super(context, cursor);
        this.context = context;
        this.idMap = idMap;

    }

    /**
     * Starts with an empty idMap and an empty selectedNumbers list.
     */
    public ContactAdapterForShareDID(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context =context;
        idMap = new HashMap<>();
        selectedNumbers = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {

        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        holder.nameTextView.setText(name);
        // Section headers are always hidden in this list.
        holder.headerTextView.setVisibility(View.GONE);
        String photo_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
        final long contactID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // The holder may have been showing another contact, so its flag is reset from the set.
        holder.isSelected = selectedContactIds.contains(contactID);

        cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
        // No photo id means the default icon, cropped to a circle like a real photo.
        if (photo_id == null) {
            holder.contactImageView.setImageBitmap(transform(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_person_icon_2)));


        } else {
            // Opens the photo for this contact _ID; when no bitmap comes out, transform falls back
            // to the default icon.
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID));
            Bitmap bmp = BitmapFactory.decodeStream(photoStream);
            if (photoStream != null) try { photoStream.close(); } catch (IOException ignored) { }
            holder.contactImageView.setImageBitmap(transform(bmp));
        }

        // Looked up once per bind; the click listener reports the number as it was at binding
        // time.
        final String number = ContactEngine.getContactNumberFromId(context, contactID);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection state is kept per contact, and each click flips it. The listener
                // receives the new state with the number.
                holder.isSelected = !selectedContactIds.contains(contactID);
                if (holder.isSelected) selectedContactIds.add(contactID); else selectedContactIds.remove(contactID);
                // Rebinds all rows so every visible one matches the set.
                notifyDataSetChanged();
                if (onContactSelectedForShareListener != null)
                    onContactSelectedForShareListener.onSelected(number, holder.isSelected);
            }
        });
    }

    private void sendIntentMessageToDialer(String key, String value) {
        Intent dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerIntent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dialerIntent);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row_view, parent, false);

        return new ViewHolder(itemView);

    }

    public void setOnItemSelectedListener(OnContactSelectedForShareListener onContactSelectedForShareListener) {
        this.onContactSelectedForShareListener = onContactSelectedForShareListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameTextView;
        TextView headerTextView;
        ImageView contactImageView;
        ImageView tigoIconView;
        LinearLayout contactRowMain;
        /**
         * Copy of this contact's state in selectedContactIds, refreshed on every bind and every
         * click.
         */
        public boolean isSelected =false;

        public ViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.name);
            headerTextView = (TextView) itemView.findViewById(R.id.header_text);
            contactImageView = (ImageView) itemView.findViewById(R.id.contact_image);
            tigoIconView = (ImageView) itemView.findViewById(R.id.tigo_icon);
            contactRowMain = (LinearLayout) itemView.findViewById(R.id.contact_row_main);
        }
    }

    /**
     * Decides from the previous row whether a new section starts: the first row (no previous, so
     * lastName stays "") is a header. A name starting with a letter whose uppercase first
     * character differs from the previous name's is also a header. E.g. "Bob" after "Alice" is a
     * header, "beth" after "Bob" is not, and "3rd" after "Alice" is not.
     */
    public boolean isHeader(Cursor cursor) {

        int position = cursor.getPosition();

        String currentName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        String lastName = "";

        if (cursor.moveToPosition(position - 1))
            lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

        // Moves the cursor back so the caller's position is unchanged.
        cursor.moveToPosition(position);

        return (lastName.equalsIgnoreCase("") ||
                ((Character.isLetter(currentName.toUpperCase(Locale.ENGLISH).charAt(0)))
                        && (!currentName.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(lastName.toUpperCase(Locale.ENGLISH).substring(0, 1)))));

    }

    private Bitmap transform(Bitmap source) {
        // A null source is replaced by the default icon, which then goes through the same crop.
        if (source == null)
            return transform(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_person_icon_2));
        // E.g. 200x120 gives size 120, x 40 and y 0, so the centre 120x120 square is kept.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when nothing is cropped, so the source is
        // recycled only when a new bitmap was made.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // A circle of radius size/2 centred in the square, filled by the shader, keeps only the
        // round part of the photo.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The square's pixels are already drawn into the result, so it can be released.
        squaredBitmap.recycle();
        return bitmap;
    }


    private SubscriberEntry getSubscriber(long id) {

        return idMap.get(id);
    }
}
