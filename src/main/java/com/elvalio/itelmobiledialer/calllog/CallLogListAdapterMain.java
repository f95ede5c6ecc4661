/*
 * Renders call and top-up history rows from a cursor whose columns include time, number, duration,
 * type and log_view_type. newView inflates one row layout and stores its views in a ViewHolder as
 * the row's tag. bindView reads that holder back, decides whether the row starts a new day and
 * hands off to loadRowData. loadRowData fills the texts, posts contact-name and photo lookups to a
 * Handler backed by per-number caches, and attaches click listeners that pack the row into a
 * CallLogEntry or CallLogVal for the OnLogClickListener. Deleting a row removes it through
 * DataHelper, requeries the adapter's cursor and refreshes the list.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CallLogListAdapterMain extends CursorAdapter {

    private Activity activity;
    /**
     * Created without a looper argument, so it uses the constructing thread's looper, and posted
     * lookups run on that thread after the current bind returns.
     */
    private Handler handler;
    /**
     * Both caches map a phone number to its lookup result, null results included, and are read and
     * written only inside the posted Handler tasks.
     */
    private HashMap<String, String> nameCache;
    private HashMap<String, Bitmap> imageCache;
    private OnLogClickListener onLogClickListener;
    private String TAG = "CallLogAdapter";

    public CallLogListAdapterMain(Cursor c, Activity activity, OnLogClickListener onLogClickListener) {
        // autoRequery is false, so the cursor is not refreshed on content changes by itself; the
        // delete listener requeries it explicitly.
        super(activity, c, false);
        this.activity = activity;
        this.onLogClickListener = onLogClickListener;
        handler = new Handler();
        nameCache = new HashMap<>();
        imageCache = new HashMap<>();
    }

    /**
     * Data carrier handed to onCallLogClick; this adapter fills phone, duration, countryCode,
     * callType, date and cost and leaves the other fields unset.
     */
    public static class CallLogVal {
        public String transId;
        public String status;
        public String phone;
        public String duration;
        public String countryCode;
        public String callType;
        public long date;
        public String cost;
        public String topUpDetails;
        public String topUpProductName;
        public String topUpValidity;
    }

    /**
     * Views are looked up once in newView and reused on every later bind of the same row view.
     */
    static class ViewHolder {
        /**
         * Set to the _id of the row last bound to this view.
         */
        long rowId;
        boolean showHeader;
        TextView headerText;
        TextView nameText;
        LinearLayout logItem;
        ImageView callTypeIcon;
        TextView numberText;
        TextView timeText;
        ImageView contactImage;
        TextView durationText;
        TextView amountText;
        TextView productNameText;
        TextView viewTypeText;
        public LinearLayout mainCard;
        public ImageView delete;
        public boolean running;
        LinearLayout headerLayout;
        CheckBox itemSelect;
    }

    /**
     * Returning false makes the list ask isEnabled for each position instead of treating every row
     * as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    // this method compares the date and returns true if it should show a header
    public boolean isHeader(Cursor cursor) {
        // For position 0, moveToPosition(-1) fails, previousDate stays empty and the row counts as
        // a header; a second row on the same formatted day as the row before it gives false.
        int position = cursor.getPosition();
        String currentDate, previousDate;
        SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");

        // get date for this log entry
        currentDate = sdf.format(cursor.getLong(cursor.getColumnIndex("time")));

        // get previous date, if available
        previousDate = "";
        if (cursor.moveToPosition(position - 1)) {
            previousDate = sdf.format(cursor.getLong(cursor.getColumnIndex("time")));
        }

        // move the cursor back again so that other readers will not have moved it
        cursor.moveToPosition(position);

        // compare current date with previous date
        if (previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate)) {
            return true;
        }

        return false;
    }

    // method to get the log view type from cursor
    public int getLogViewType(Cursor cursor) {
        // loadRowData treats 1 as a top-up row and 0 as a call row.
        return cursor.getInt(cursor.getColumnIndex("log_view_type"));
    }

    private void loadRowData(final ViewHolder holder, final Cursor cursor) {
        // Section header
        if (holder.showHeader) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String dateString = sdf.format(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
            // Today and yesterday are found by comparing formatted day strings, with yesterday
            // taken as 86400000 ms (24 hours) before now.
            if (dateString.equals(sdf.format(new Date())))
                dateString = activity.getString(R.string.today);
            else if (dateString.equals(sdf.format(new Date(System.currentTimeMillis() - 86400000))))
                dateString = activity.getString(R.string.yesterday);

            holder.headerText.setText(dateString);
        } else
            holder.headerLayout.setVisibility(View.GONE);

        // The section header is hidden in every case
        holder.headerLayout.setVisibility(View.GONE);
        // Values are read now because the posted tasks and click listeners run later, after the
        // cursor has moved on to other rows.
        final String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        final String durationValue = cursor.getString(cursor.getColumnIndex("duration"));
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        final long time = cursor.getLong(cursor.getColumnIndex("time"));
        final long deleteId = cursor.getLong(cursor.getColumnIndex("_id"));

        holder.rowId = deleteId;
        holder.timeText.setText(new SimpleDateFormat("dd/MMM/yy HH:mm").format(new Date(time)));

        // When the name lookup yields null or an empty string, the number is shown as the name and
        // the unknown label takes the number's place.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String contactName;
                // containsKey is used rather than a null check, so a number with no contact is
                // looked up once and its null result is served from the cache afterwards.
                if (!nameCache.containsKey(phoneNumber)) {
                    contactName = ContactEngine.getContactNamefromNumber(activity, phoneNumber);
                    nameCache.put(phoneNumber, contactName);
                } else
                    contactName = nameCache.get(phoneNumber);

                if (contactName == null || contactName.equals("")) {
                    holder.nameText.setText(phoneNumber);
                    holder.numberText.setText(activity.getString(R.string.unknown));
                } else {
                    holder.nameText.setText(contactName);
                    holder.numberText.setText(phoneNumber);
                }
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap thumb;
                if (!imageCache.containsKey(phoneNumber)) {
                    thumb = ContactEngine.loadContactPhoto(activity, phoneNumber);
                    imageCache.put(phoneNumber, thumb);
                } else
                    thumb = imageCache.get(phoneNumber);

                if (thumb == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), thumb);
                    // A corner radius of half the longer side turns a square photo into a circle,
                    // e.g. 96x96 gives 48.
                    circularBitmapDrawable.setCornerRadius(Math.max(thumb.getWidth(), thumb.getHeight()) / 2.0f);

                    holder.contactImage.setImageDrawable(circularBitmapDrawable);
                }
            }
        });

        String durationForLog = "";

        // Based on type of call, get duration of the call
        if (type == 3) {
            // Type 3 uses the call-through duration format, every other type the plain one;
            // Long.parseLong throws NumberFormatException if the duration column is null or not
            // numeric.
            durationForLog = Util.getCallThroughDuration(Long.parseLong(durationValue)).toString();
        } else {
            durationForLog = Util.getDuration(Long.parseLong(durationValue)).toString();
        }

        holder.durationText.setText(durationForLog);

        // if it is topup view
        if (getLogViewType(cursor) == 1) {

            final String topUpDetails;
            final String topUpStatus;
            final String topUpAmount;
            final String topUpProdName;
            final String topUpValidity;
            final String transactionId;

            Log.i("calllog-test", "CallLogEntry.ViewType.TOP_UP");

            // get topup specific values from cursor
            int topupType = cursor.getInt(cursor.getColumnIndex("log_view_type"));
            // Top-up rows carry their own amount, details, validity, status, transaction id and
            // product name columns.
            topUpAmount = cursor.getString(cursor.getColumnIndex("amount"));
            topUpDetails = cursor.getString(cursor.getColumnIndex("details"));
            topUpValidity = cursor.getString(cursor.getColumnIndex("validity"));
            topUpStatus = cursor.getString(cursor.getColumnIndex("status"));
            transactionId = cursor.getString(cursor.getColumnIndex("transactionid"));
            topUpProdName = cursor.getString(cursor.getColumnIndex("prod_name"));

            // set UI fields
            holder.viewTypeText.setText(activity.getString(R.string.top_up));
            holder.amountText.setText(topUpAmount);
            holder.productNameText.setText(topUpProdName);
            holder.callTypeIcon.setVisibility(View.GONE);
            // The click builds a CallLogEntry only from values captured at bind time, so it never
            // reads the cursor.
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: topup " + topUpAmount);
                    CallLogEntry callLog = new CallLogEntry();
                    callLog.number = phoneNumber;
                    callLog.time = time;
                    callLog.topUpAmount = topUpAmount;
                    callLog.topUpProdName = topUpProdName;
                    callLog.topUpDetails = topUpDetails;
                    callLog.topUpValidity = topUpValidity;
                    callLog.topUpStatus = topUpStatus;
                    callLog.transactionId = transactionId;

                    // Matches the log_view_type value that selected this branch.
                    callLog.viewType = 1;

                    onLogClickListener.onTopUpLogClick(callLog);

                }
            });
        }
        // if it is call log view
        else if (getLogViewType(cursor) == 0) {

            final String country_code, call_cost, call_type;

            Log.i("calllog-test", "CallLogEntry.ViewType.CALL");

            // set call specific UI fields
            holder.amountText.setText(Util.getDuration(Long.parseLong(durationValue)).toString());
            holder.productNameText.setText(activity.getString(R.string.call));
            holder.viewTypeText.setText(activity.getString(R.string.call));
            holder.callTypeIcon.setVisibility(View.VISIBLE);
            // Types 1 and 2 share the incoming icon, 0 takes the outgoing icon and 3 a separate
            // outgoing icon; other values set no background here.
            if (type == 1) {
                holder.callTypeIcon.setBackgroundResource(R.drawable.incoming_call_tigo);
            } else if (type == 0) {
                holder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_call_tigo);
            } else if (type == 2) {
                holder.callTypeIcon.setBackgroundResource(R.drawable.incoming_call_tigo);
            } else if (type == 3) {
                holder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_call);
            }

            // get call specific values from cursor
            call_cost = cursor.getString(cursor.getColumnIndex("call_cost"));
            // call_type here is a text column, distinct from the integer type column used for the
            // icon.
            call_type = cursor.getString(cursor.getColumnIndex("call_type"));
            country_code = cursor.getString(cursor.getColumnIndex("country_code"));

            // durationForLog is reassigned above, so the anonymous listener cannot capture it;
            // this effectively-final copy can.
            final String durationFinal = durationForLog;
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: calllog" + durationValue);
                    CallLogVal callLog = new CallLogVal();

                    callLog.phone = phoneNumber;
                    callLog.duration = durationFinal;
                    callLog.countryCode = country_code;
                    callLog.callType = call_type;
                    callLog.date = time;
                    callLog.cost = call_cost;

                    onLogClickListener.onCallLogClick(callLog);

                }
            });
        }


        // deleteId is captured per bind, so the button deletes the row most recently bound to this
        // view.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single id is passed as a string to a method that takes delimited ids.
                DataHelper.getInstance(activity).deleteCallLogByDelimitedIDs(String.valueOf(deleteId));
                Cursor current = getCursor();
                // The cursor would otherwise still hold the deleted row, since automatic requery
                // was turned off in the constructor.
                if (current != null)
                    current.requery();
                CallLogListAdapterMain.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        if (c == null)
            return;

        final ViewHolder holder = (ViewHolder) v.getTag();
        // Header state is recomputed on each bind because a recycled view may now show a different
        // row.
        holder.showHeader = isHeader(c);
        loadRowData(holder, c);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();
        // Inflated with a null parent, so layout params on the layout's root element are not
        // applied at this point.
        View row = activity.getLayoutInflater().inflate(R.layout.top_up_items_tigo, null);

        holder = new ViewHolder();
        holder.itemSelect = row.findViewById(R.id.item_select);
        holder.logItem = row.findViewById(R.id.log_item);
        // CursorAdapter calls bindView right after newView, which recomputes this value anyway.
        holder.showHeader = isHeader(c);

        // Main layouts
        holder.headerText = row.findViewById(R.id.header);
        holder.nameText = row.findViewById(R.id.pcl_name);
        holder.callTypeIcon = row.findViewById(R.id.pcl_type);

        // sub layouts
        holder.numberText = row.findViewById(R.id.pcl_number);
        holder.timeText = row.findViewById(R.id.pcl_time);
        holder.contactImage = row.findViewById(R.id.contact_image);
        holder.headerLayout = row.findViewById(R.id.header_spec);
        holder.durationText = row.findViewById(R.id.pcl_duration);
        holder.productNameText = row.findViewById(R.id.product_name);
        holder.viewTypeText = row.findViewById(R.id.view_type);
        holder.amountText = row.findViewById(R.id.amount);
        holder.mainCard = row.findViewById(R.id.main_card);
        holder.delete = row.findViewById(R.id.delete);


        // The tag is how bindView finds the holder again for this row view.
        row.setTag(holder);

        return row;
    }
}
