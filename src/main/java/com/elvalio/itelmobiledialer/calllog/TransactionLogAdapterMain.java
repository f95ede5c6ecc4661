/*
 * Binds the rows of a transaction-log cursor to card views. For each row, loadRowData reads the
 * string columns, picks an icon from the call_cost value and a success or failed mark from the
 * country_code value, and fills the text fields. It also installs a click handler that copies the
 * row values into a new CallLogEntry and passes it to the listener; in TopUpHistoryFragment that
 * listener opens the details dialog. getItemViewType returns the position, so every position is
 * its own view type.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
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

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.customview.SwipeRevealLayout;
import com.elvalio.itelmobiledialer.customview.ViewBinderHelper;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.phonebook.CursorRecyclerViewAdapter;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class TransactionLogAdapterMain extends CursorRecyclerViewAdapter<TransactionLogAdapterMain.ViewHolder> {

    private Activity activity;
    private HashMap<String, String> nameCache;
    private HashMap<String, Bitmap> imageCache;
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private Handler handler;
    private OnLogClickListener onLogClickListener;
    private String TAG = "TransactionLogAdapterMain";


    public TransactionLogAdapterMain(Cursor cursor, Activity context, OnLogClickListener onLogClickListener) {
        super(context, cursor);
        this.activity = context;
        this.onLogClickListener = onLogClickListener;
        // Stable ids let RecyclerView keep track of rows across cursor swaps, based on the ids the
        // base adapter reports.
        this.setHasStableIds(true);
        handler = new Handler();
        nameCache = new HashMap<>();
        imageCache = new HashMap<>();
    }


    /**
     * A row is a header when its day string differs from the previous row's. At position 0,
     * moveToPosition(-1) fails, so the previous string stays empty and the row counts as a header.
     * The cursor is always moved back to pos before returning, so the caller's position is kept.
     */
    public boolean isHeader(Cursor cursor) {
        int pos = cursor.getPosition();
        DateFormat format = new SimpleDateFormat("dd, MMM yyyy");
        String firstrowdate = format.format(cursor.getLong(cursor.getColumnIndex("time")));
        String secondrowdate = "";
        if (cursor.moveToPosition(pos - 1)) {
            secondrowdate = format.format(cursor.getLong(cursor.getColumnIndex("time")));
        }
        cursor.moveToPosition(pos);
        if (secondrowdate.equalsIgnoreCase("") || !firstrowdate.equalsIgnoreCase(secondrowdate)) {
            return true;
        }
        return false;
    }

    public int getLogViewType(Cursor cursor) {
        // getColumnIndex returns -1 when log_view_type is missing from the query, and getInt then
        // throws.
        return cursor.getInt(cursor.getColumnIndex("log_view_type"));
    }

    private void loadRowData(ViewHolder holder, Cursor cursor) {


        int pos = cursor.getPosition();

        // Values are captured as finals so the click handler below keeps the values from bind
        // time, even after the shared cursor has moved to another row.
        final String number = cursor.getString(cursor.getColumnIndex("number"));
        final String status = cursor.getString(cursor.getColumnIndex("status"));
        final String transactionId = cursor.getString(cursor.getColumnIndex("transactionid"));
        final String validity = cursor.getString(cursor.getColumnIndex("validity"));
        final String operator = cursor.getString(cursor.getColumnIndex("operator"));
        final String callId = cursor.getString(cursor.getColumnIndex("call_id"));
        final String amount = cursor.getString(cursor.getColumnIndex("amount"));

        final String details = cursor.getString(cursor.getColumnIndex("details"));
        final String countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
        final String prodName = cursor.getString(cursor.getColumnIndex("prod_name"));
        final String callType = cursor.getString(cursor.getColumnIndex("call_type"));
        final String callCost = cursor.getString(cursor.getColumnIndex("call_cost"));

        // call_cost must be non-null here. The fragment stores the field name instead of null, so
        // a missing operation type falls to the generic icon. Only "30" and the pair "9"/"10" get
        // their own icons.
        if (callCost.equalsIgnoreCase("30")) {
            Log.i(TAG,"operationType 30 set topup icon ");
            holder.contactImage.setImageResource(R.drawable.top_up_movistar_icon_new);
        }else if ((callCost.equalsIgnoreCase("9") || (callCost.equalsIgnoreCase("10")))) {
            Log.i(TAG,"operationType 9 or 10 set local icon ");
            holder.contactImage.setImageResource(R.drawable.local_number_assign_log);
        }else {
            Log.i(TAG,"operationType other set generic icon ");
            holder.contactImage.setImageResource(R.drawable.recent_transfer_credit_icon);
        }
        // prod_name holds the transaction type and call_type holds the type, as mapped in
        // createTransactionLog.
        holder.pclName.setText(prodName);
        holder.productName.setText(callType);
        holder.amount.setText(amount);
        holder.pclTime.setText(validity);
        // Only a country_code of exactly "0" gets the success mark; any other value, including a
        // substituted field name, gets the failed one.
        if (countryCode.equals("0")) {
            holder.pclType.setBackgroundResource(R.drawable.success_icon);
        } else {
            holder.pclType.setBackgroundResource(R.drawable.failed_icon);
        }
        // Each bind replaces the previous listener, so a recycled card always reports the row it
        // was last bound to.
        holder.mainCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLogEntry topUpLogClick = new CallLogEntry();
                topUpLogClick.viewType = 2;
                topUpLogClick.number =  number;
                topUpLogClick.topUpStatus =  status;
                topUpLogClick.transactionId =  transactionId;
                topUpLogClick.topUpValidity =  validity;
                topUpLogClick.operatorName =  operator;
                topUpLogClick.callId =  callId;
                topUpLogClick.topUpAmount =  amount;
                topUpLogClick.topUpDetails =  details;
                topUpLogClick.topUpProdName =  prodName;
                topUpLogClick.callType =  callType;
                topUpLogClick.countryCode =  countryCode;
                topUpLogClick.callCost =  callCost;

                onLogClickListener.onTopUpLogClick(topUpLogClick);
            }
        });
    }

    /**
     * Null or unparsable text gives 0.0; for example "12.5" gives 12.5, while "abc" is caught and
     * gives 0.0.
     */
    private Double getParsedDoubleVal(String data) {
        if (data == null) {
            return Double.valueOf(0);
        }
        try {
            return Double.parseDouble(data);
        } catch (NumberFormatException nfe) {
            return Double.valueOf(0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = activity.getLayoutInflater().inflate(R.layout.multiphone_transaction_items, null);
        return new TransactionLogAdapterMain.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        loadRowData(holder, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox itemSelect;
        LinearLayout logItem;
        SwipeRevealLayout swipeLayout;
        public LinearLayout mainCard;
        public ImageView delete;
        TextView header;
        TextView pclName;
        ImageView pclType;
        TextView pclNumber;
        TextView pclTime;
        ImageView contactImage;
        TextView pclDuration;
        TextView viewType;
        TextView productName;
        TextView amount;

        public boolean running;

        /**
         * The item layout must contain swipe_layout, since its listener is set without a null
         * check; its three callbacks are empty.
         */
        public ViewHolder(View view) {
            super(view);
            itemSelect = (CheckBox) view.findViewById(R.id.item_select);
            logItem = (LinearLayout) view.findViewById(R.id.log_item);
            swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
            header = (TextView) view.findViewById(R.id.header);
            pclName = (TextView) view.findViewById(R.id.pcl_name);
            pclType = (ImageView) view.findViewById(R.id.pcl_type);
            pclNumber = (TextView) view.findViewById(R.id.pcl_number);
            pclTime = (TextView) view.findViewById(R.id.pcl_time);
            contactImage = (ImageView) view.findViewById(R.id.contact_image);
            pclDuration = (TextView) view.findViewById(R.id.pcl_duration);
            productName = (TextView) view.findViewById(R.id.product_name);
            viewType = (TextView) view.findViewById(R.id.view_type);
            amount = (TextView) view.findViewById(R.id.amount);

            mainCard = (LinearLayout) view.findViewById(R.id.main_card);
            delete = (ImageView) view.findViewById(R.id.delete);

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
