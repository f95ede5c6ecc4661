/*
 * Fills swipeable list rows from a cursor of call and transaction log entries. The cursor's
 * log_view_type column picks how the one shared row layout is filled: 0 is a call, 1 a top-up, 2 a
 * balance addition, 3 a credit transfer, and any other value a local-number subscription. Contact
 * names and photos are looked up in Runnables posted to a Handler, and the results are kept per
 * phone number in two maps that last as long as the adapter. Row taps build an entry object for
 * the OnLogClickListener, and the swipe-revealed delete button removes the row's record through
 * DataHelper.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.customview.SwipeRevealLayout;
import com.elvalio.itelmobiledialer.customview.ViewBinderHelper;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.CursorRecyclerViewAdapter;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

//Adapter Class of CALL LOG LIST
public class CallLogAdapterMain extends CursorRecyclerViewAdapter<CallLogAdapterMain.ViewHolder> {

    private String TAG = "CallLogAdapterMain";

    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    private Activity activity;

    private Handler handler;
    /**
     * Keyed by phone number. A lookup that returned null is stored too, because the check is
     * containsKey, so a number with no contact is not looked up again. Nothing in this class
     * clears either map.
     */
    private HashMap<String, String> nameCache;
    private HashMap<String, Bitmap> imageCache;

    private OnLogClickListener onLogClickListener;

    public CallLogAdapterMain(Cursor cursor, Activity activity, OnLogClickListener onLogClickListener) {
        super(activity, cursor);

        this.activity = activity;
        this.onLogClickListener = onLogClickListener;

        // Marks item ids as stable so RecyclerView can keep per-item view state when the data set
        // changes.
        this.setHasStableIds(true);

        // Created on the constructing thread, so the name and photo lookups posted in loadRowData
        // run later on that thread's looper, after binding returns.
        handler = new Handler();

        nameCache = new HashMap<>();
        imageCache = new HashMap<>();
    }

    /**
     * Reports whether the cursor's current row starts a new day. The current time is formatted as
     * a day string, the cursor steps back one row to format that row's day, and then it returns to
     * the original position. If there is no previous row, headerText stays empty and the result is
     * true. Rows at 23:50 on one day and 00:10 the next give different strings, so the result is
     * true.
     */
    public boolean isHeader(final Cursor cursor) {
        String headerText = "";
        final int position = cursor.getPosition();
        SimpleDateFormat headerDateFormat = new SimpleDateFormat("dd, MMM yyyy");
        String today = headerDateFormat.format(cursor.getLong(cursor.getColumnIndex("time")));

        if (cursor.moveToPosition(position - 1)) {
            headerText = headerDateFormat.format(cursor.getLong(cursor.getColumnIndex("time")));
        }
        // Restores the caller's position whether or not the step back succeeded. Callers keep
        // reading the same row after this call, so skipping it would bind the wrong row.
        cursor.moveToPosition(position);

        return headerText.equalsIgnoreCase("") || !today.equalsIgnoreCase(headerText);
    }

    public int getLogViewType(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("log_view_type"));
    }

    /**
     * Binds one cursor row into the holder. All column values are read while the cursor sits on
     * this row. Values the click handlers need are copied into final locals, because the shared
     * cursor is moved to other rows before any click can happen.
     */
    private void loadRowData(final ViewHolder holder, Cursor cursor) {
        int position = cursor.getPosition();

        final String number = cursor.getString(cursor.getColumnIndex("number"));
        String duration = cursor.getString(cursor.getColumnIndex("duration"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        final long time = cursor.getLong(cursor.getColumnIndex("time"));
        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        holder.rowId = rowId;

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy | hh:mm a");
        String amPm = sdf.format(new Date(time));
        // Some locales format the AM/PM marker as "a. m." or "p. m."; this rewrites those to
        // "A.M." and "P.M.".
        amPm = amPm.replace("a. m.", "A.M.").replace("p. m.", "P.M.");

        // Resets the time text on every bind. The call branch appends a rate to it later, so
        // without this reset the text would keep growing when a view is reused.
        holder.timeText.setText(amPm);

        if (getLogViewType(cursor) == 2) {
            holder.nameText.setText(activity.getString(R.string.balance_added));
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name;

                    // The first lookup for a number queries the contacts and caches the result.
                    // Later rows with the same number read the cache instead.
                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(activity, number);
                        nameCache.put(number, name);
                    } else {
                        name = nameCache.get(number);
                    }
                    // With no contact name, the number moves into the name slot and the number
                    // slot shows the "unknown" label.
                    if (name == null || name.equals("")) {
                        holder.nameText.setText(number);
                        holder.numberText.setText(activity.getString(R.string.unknown));
                    } else {
                        holder.nameText.setText(name);
                        holder.numberText.setText(number);
                    }
                }
            });
        }

        // Picks the left-hand image for each row type. For balance rows, the product name also
        // picks the amount label and icon: any name other than PIN, PayPal or AndroidPay is shown
        // as a credit card. If the name is null, amountText and iconImage are not set here.
        if (getLogViewType(cursor) == 2) {
            String productName = cursor.getString(cursor.getColumnIndex("prod_name"));
            String amount = cursor.getString(cursor.getColumnIndex("amount"));

            if (productName != null) {
                if (productName.equals("PIN")) {
                    // getParsedDoubleVal returns a Double, so "10" prints as "$10.0" and "12.5"
                    // prints as "$12.5".
                    holder.amountText.setText(activity.getString(R.string.pin) + " / " + "$" + getParsedDoubleVal(amount));
                    holder.iconImage.setImageResource(R.drawable.balance_add_pin);
                } else if (productName.equals("PayPal")) {
                    holder.amountText.setText(activity.getString(R.string.paypal) + " / " + "$" + getParsedDoubleVal(amount));
                    holder.iconImage.setImageResource(R.drawable.balance_add_paypal);
                } else if(productName.equals("AndroidPay")) {
                    holder.amountText.setText(activity.getString(R.string.android_pay) + " / " + "$" + getParsedDoubleVal(amount));
                    holder.iconImage.setImageResource(R.drawable.history_android_pay_icon);
                }
                else {
                    holder.amountText.setText(activity.getString(R.string.credit_card) + " / " + "$" + getParsedDoubleVal(amount));
                    holder.iconImage.setImageResource(R.drawable.balance_add_card);
                }
            }
            holder.contactImage.setImageResource(R.drawable.log_recharge_icon);
        }  else if (getLogViewType(cursor) == 1) {
            holder.contactImage.setImageResource(R.drawable.top_up_movistar_icon_new);
        } else if (getLogViewType(cursor) == 3) {
            holder.contactImage.setImageResource(R.drawable.recent_transfer_credit_icon);
        }else if (getLogViewType(cursor) == 4){
            holder.contactImage.setImageResource(R.drawable.local_number_assign_log);
        } else {
            // Call rows, or any type without its own branch above, get the contact photo. The
            // lookup is deferred and cached by number like the name lookup.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap contactImg;

                    if (!imageCache.containsKey(number)) {
                        contactImg = ContactEngine.loadContactPhoto(activity, number);
                        imageCache.put(number, contactImg);
                    } else {
                        contactImg = imageCache.get(number);
                    }
                    if (contactImg == null) {
                        holder.contactImage.setImageResource(R.drawable.unknown_person_icon_2);
                    } else {
                        RoundedBitmapDrawable contactImgDrawable;
                        contactImgDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), contactImg);
                        // A radius of half the longer side rounds the bitmap into a circle or
                        // pill; a 96x96 photo gets radius 48.
                        contactImgDrawable.setCornerRadius(Math.max(contactImg.getWidth(), contactImg.getHeight()) / 2.0f);
                        holder.contactImage.setImageDrawable(contactImgDrawable);
                    }
                }
            });
        }

        String durationStr;
        // Long.parseLong throws NumberFormatException on a null or non-numeric value, so every row
        // of every type needs a numeric duration column.
        if (type == 3) {
            durationStr = Util.getDuration(Long.parseLong(duration)).toString();

        } else {
            durationStr = Util.getDuration(Long.parseLong(duration)).toString();
        }

        holder.durationText.setText(durationStr);

        // Top-up rows. status.equals needs a non-null status: "1" shows the success icon and any
        // other value shows the failed icon.
        if (getLogViewType(cursor) == 1) {
            cursor.getInt(cursor.getColumnIndex("log_view_type"));
            final String amount = cursor.getString(cursor.getColumnIndex("amount"));
            final String details = cursor.getString(cursor.getColumnIndex("details"));
            final String validity = cursor.getString(cursor.getColumnIndex("validity"));
            final String status = cursor.getString(cursor.getColumnIndex("status"));
            final String transactionId = cursor.getString(cursor.getColumnIndex("transactionid"));
            final String prodName = cursor.getString(cursor.getColumnIndex("prod_name"));
            final String operatorName = cursor.getString(cursor.getColumnIndex("operator"));
            holder.viewTypeText.setText(activity.getString(R.string.top_up));
            holder.amountText.setText(amount);
            holder.productNameText.setText(prodName);
            if (status.equals("1")) {
                holder.typeView.setBackgroundResource(R.drawable.success_icon);
            } else {
                holder.typeView.setBackgroundResource(R.drawable.failed_icon);
            }
            holder.iconImage.setImageResource(R.drawable.topup_tab_up);

            // The click handler sends these fields as a CallLogEntry with viewType 1, built from
            // the values captured above.
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: topup " + amount);

                    CallLogEntry callLogEntry = new CallLogEntry();
                    callLogEntry.number = number;
                    callLogEntry.time = time;
                    callLogEntry.topUpAmount = amount;
                    callLogEntry.topUpProdName = prodName;
                    callLogEntry.topUpDetails = details;
                    callLogEntry.topUpValidity = validity;
                    callLogEntry.topUpStatus = status;
                    callLogEntry.transactionId = transactionId;
                    callLogEntry.viewType = 1;
                    callLogEntry.operatorName = operatorName;

                    onLogClickListener.onTopUpLogClick(callLogEntry);
                }


            });
            // The final amount text is the top-up label plus the raw amount string, with no "$"
            // and no number parsing, unlike the balance and transfer rows.
            holder.amountText.setText(activity.getString(R.string.mobile_topup) + " / " + amount);
        } else if (getLogViewType(cursor) == 0) {
            Log.i("calllog-test", "Calllog duration " + Util.getDuration(Long.parseLong(duration)).toString() + " duration long" + Long.parseLong(duration));
            holder.amountText.setText(activity.getString(R.string.duration_call_log) + " " + Util.getDuration(Long.parseLong(duration)).toString());
            holder.productNameText.setText(activity.getString(R.string.call));
            holder.viewTypeText.setText("");
            if (type == 1) {
                holder.iconImage.setImageResource(R.drawable.incoming);
            } else if (type == 0) {
                holder.iconImage.setImageResource(R.drawable.outgoing);
            } else if (type == 2) {
                holder.iconImage.setImageResource(R.drawable.missed);
            } else if (type == 3) {
                holder.iconImage.setImageResource(R.drawable.incoming_call_tigo);
            }
            holder.typeView.setBackgroundResource(R.drawable.dial_icon_call_log);

            final String callCost = cursor.getString(cursor.getColumnIndex("call_cost"));
            final String rate = cursor.getString(cursor.getColumnIndex("call_rate"));

            // The per-minute rate is shown only for call types other than incoming (1) and missed
            // (2), and only when a rate is present. A rate of "2.5" adds " | 2.5c p/min" after the
            // date and time.
            if ((type != 1 && type != 2) && !TextUtils.isEmpty(rate)) {
                holder.timeText.append(" | " + rate + "c p/min");
            }


            final String callType = cursor.getString(cursor.getColumnIndex("call_type"));

            Log.d(TAG, "loadRowData:callCost " + callCost);
            Log.d(TAG, "loadRowData:callType " + callType);

            // The tap sends the formatted duration, raw call type, time and cost to the listener
            // as a CallLogVal.
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: calllog" + duration);

                    CallLogListAdapterMain.CallLogVal callLogVal = new CallLogListAdapterMain.CallLogVal();
                    callLogVal.phone = number;
                    callLogVal.duration = durationStr;
                    callLogVal.callType = callType;
                    callLogVal.date = time;
                    callLogVal.cost = callCost;

                    onLogClickListener.onCallLogClick(callLogVal);
                }
            });
        } else if (getLogViewType(cursor) == 2) {
            cursor.getInt(cursor.getColumnIndex("log_view_type"));
            String transactionId = cursor.getString(cursor.getColumnIndex("transactionid"));
            String productName = cursor.getString(cursor.getColumnIndex("prod_name"));
            holder.viewTypeText.setText(activity.getString(R.string.balance));
            holder.productNameText.setText(productName);
            holder.typeView.setBackgroundResource(R.drawable.ic_phonebook_transparent);
            // Sets a do-nothing listener so that a view reused from a top-up or call row does not
            // keep that row's tap handler.
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The status icon chosen here replaces the background set just above; status must not
            // be null.
            String status = cursor.getString(cursor.getColumnIndex("status"));
            if (status.equals("1")) {
                holder.typeView.setBackgroundResource(R.drawable.success_icon);
            } else {
                holder.typeView.setBackgroundResource(R.drawable.failed_icon);
            }
        } else if (getLogViewType(cursor) == 3) {
            holder.iconImage.setImageResource(R.drawable.topup_tab_up);
            String amount = cursor.getString(cursor.getColumnIndex("amount"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            if (status.equals("1")) {
                holder.typeView.setBackgroundResource(R.drawable.success_icon);
                holder.viewTypeText.setText(activity.getString(R.string.sent));
            } else {
                holder.typeView.setBackgroundResource(R.drawable.failed_icon);
                holder.viewTypeText.setText(activity.getString(R.string.failed));
            }
            holder.amountText.setText(activity.getString(R.string.transfer_credit) + " / " + "$" + getParsedDoubleVal(amount));
        }else {
            holder.iconImage.setImageResource(R.drawable.local_log_tcl);
            holder.typeView.setBackgroundResource(R.drawable.success_icon);
            holder.viewTypeText.setText(activity.getString(R.string.subscription));
            holder.amountText.setText(activity.getString(R.string.menu_local_number));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            if (status.equals("1")) {
                holder.typeView.setBackgroundResource(R.drawable.success_icon);
            } else {
                holder.typeView.setBackgroundResource(R.drawable.failed_icon);
            }
        }

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The database call takes a delimited id list; a single row id needs no delimiter,
                // so here the list is just this row's _id.
                String delimitedIDs = String.valueOf(rowId);


                DataHelper dataHelper = DataHelper.getInstance(activity);
                dataHelper.deleteCallLogByDelimitedIDs(delimitedIDs);
                // Closes the swipe layout without animation, so a reused view does not show up
                // already open.
                holder.swipeLayout.close(false);


                AnalyticsUtil.getInstance(activity).sendScreenEvent("Recent - Delete by Swipe");
            }
        });
    }

    /**
     * Returns 0.0 for a null or unparsable amount instead of throwing, so a bad amount shows as
     * "$0.0".
     */
    private Double getParsedDoubleVal(String value) {
        if (value == null)
            return 0.0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ne) {
            return 0.0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the same layout for every view type. With a null root, the layout_* attributes
        // on the XML root are not applied.
        View v = activity.getLayoutInflater().
                inflate(R.layout.top_up_items_tigo_saugatha, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        loadRowData(viewHolder, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // Gives each position its own view type number; onCreateViewHolder ignores the value.
        return position;
    }


    /**
     * Holds the row's views, looked up once when the holder is created, plus the _id of the row
     * last bound into it, which loadRowData sets.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public boolean running;

        ImageView iconImage, contactImage, typeView, delete;
        public LinearLayout mainCard;
        TextView nameText, productNameText, viewTypeText, amountText, durationText, timeText, numberText, headerText;
        CheckBox selectCheckBox;
        LinearLayout logItemLayout;
        SwipeRevealLayout swipeLayout;
        long rowId;

        public ViewHolder(View v) {
            super(v);

            selectCheckBox = v.findViewById(R.id.item_select);
            logItemLayout = v.findViewById(R.id.log_item);

            swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipe_layout);

            headerText = v.findViewById(R.id.header);

            nameText = v.findViewById(R.id.pcl_name);
            typeView = v.findViewById(R.id.pcl_type);
            numberText = v.findViewById(R.id.pcl_number);
            timeText = v.findViewById(R.id.pcl_time);

            contactImage = v.findViewById(R.id.contact_image);

            durationText = v.findViewById(R.id.pcl_duration);

            productNameText = v.findViewById(R.id.product_name);
            viewTypeText = v.findViewById(R.id.view_type);
            amountText = v.findViewById(R.id.amount);
            mainCard = v.findViewById(R.id.main_card);
            delete = v.findViewById(R.id.delete);

            iconImage = v.findViewById(R.id.pcl_icon);

            // Sets swipe callbacks that do nothing; opening and closing the row have no side
            // effects here.
            swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {
                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {

                }
            });
        }
    }
}
