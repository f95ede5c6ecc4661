/*
 * Shows each subscriber number as a row with a contact name and a round photo. Rows reuse the
 * invite_friends_row layout with its invite view hidden, and a ViewHolder is attached when a row
 * is inflated. On each bind, ContactEngine supplies the name, contact id and photo. A missing
 * photo falls back to a placeholder icon, and a found photo is cropped to a centred circle by
 * transform.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class SubscriberSelectionAdapter extends BaseAdapter {
    private static final String TAG = "SubscriberSelectionAdap";
    private ArrayList<String> number;
    private Activity activity;

    /**
     * Keeps a reference to the caller's list rather than a copy, so rows reflect whatever that
     * list holds when they are bound.
     */
    public SubscriberSelectionAdapter(ArrayList<String> number, Activity activity) {
        super();
        this.number = number;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return number.size();
    }

    @Override
    public Object getItem(int position) {
        return number.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The invite view is hidden only at inflation. Recycled rows keep it hidden because
        // nothing shows it again.
        if (rowView == null){

            // Get a new instance of the row layout view
            rowView = inflater.inflate(R.layout.invite_friends_row, null);

            // Hold the view objects in an object,
            // that way the don't need to be "re-  finded"
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.tvName);
            holder.contentView = rowView.findViewById(com.google.android.material.R.id.content);
            rowView.setTag(holder);

            View inviteView = rowView.findViewById(R.id.invite);
            inviteView.setVisibility(View.GONE);
        }

        // Runs on every bind and sets the parent ListView's divider height to zero; repeating it
        // has no further effect.
        removeDividers(parent);

        // Transfer the contact data to the ViewHolder
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String prepend_number = number.get(position);
        // Each bind does three ContactEngine lookups for the number: the name, the contact id and
        // then the photo for that id.
        String name = ContactEngine.getContactNamefromNumber(activity, prepend_number);
        long contactID = ContactEngine.getContactIDFromNumber(activity, prepend_number);
        // The image view is looked up on every bind instead of being cached when the row is
        // inflated.
        holder.contactImage = (ImageView) rowView.findViewById(R.id.contact_image);

        Bitmap contactThumb = ContactEngine.loadContactPhoto(activity, contactID);
        if (contactThumb == null) {
            holder.contactImage.setImageResource(R.drawable.unknown_person_icon_2);
        } else {
            RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(activity.getResources(), contactThumb);
            round.setCornerRadius(Math.max(contactThumb.getWidth(), contactThumb.getHeight()) / 2.0f);
            // transform may recycle the original bitmap, so the reference is replaced with the
            // circular result before it is used.
            contactThumb = transform(contactThumb);
            holder.contactImage.setImageBitmap(contactThumb);
        }

        holder.nameView.setText(name);


        // return the completed view to render on screen
        return rowView;
    }



    private void removeDividers(View v) {
        if (v instanceof ListView) {
            ((ListView) v).setDividerHeight(0); //you can keep a height instead 0 if you wish to keep some space between all rows
        }
    }

    // Crops the bitmap to a centered square and masks it into a circle.

    private Bitmap transform(Bitmap source) {
        // A null source falls back to the placeholder icon decoded from resources, which then
        // takes the same crop-and-circle path.
        if (source == null) {
            return transform(BitmapFactory.decodeResource(activity.getResources(), R.drawable.unknown_person_icon_2));
        }

        // For a 200x300 image: size is 200, x is 0 and y is 50, so the crop keeps rows 50 to 249
        // at full width.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers the whole image, so the
        // source is recycled only when a separate square was made.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP makes no difference here, because the circle never draws outside the square's
        // bounds.
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // For size 200, r is 100, so the circle centred at (100,100) touches all four edges of the
        // square.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The square copy is no longer needed once its pixels have been drawn into the output
        // bitmap.
        squaredBitmap.recycle();
        return bitmap;
    }

    static class ViewHolder {
        TextView nameView;
        View contentView;
        ImageView contactImage;

    }
}
