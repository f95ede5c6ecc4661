/*
 * Shows the money transfer history from DataHelper.getMobileMoneyLogs in a list grouped into dated
 * sections, with buttons to start a new transfer or go back. Loader 0 supplies the first cursor.
 * On each resume, pending transaction ids from the database are sent to MoneyTransferActivity for
 * a status check. The "check_status_action" receiver then writes each returned status into the log
 * table and reloads the list through loadData. isPendingStatusCheckSent is a static flag that is
 * true only between sending a status check and handling its broadcast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.topup.CursorAdapterWithTimedSectionHeader;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.util.Date;

public class MoneyTransferReportFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView list;
    /**
     * Holds only cursors made by loadData, and this fragment must close them. The loader's own
     * cursor is never stored here.
     */
    private Cursor reloadedCursor;
    private ImageButton buttonNewTransfer;
    private ImageButton buttonCancelTransfer;
    /**
     * Static, so it can be read without a reference to this fragment. It is set when a pending
     * status check is sent and cleared once its results are applied.
     */
    public static boolean isPendingStatusCheckSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is started in onCreate, so the log query can be under way before the view is
        // created.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.money_transfer_log, container, false);
        initViewElements(root);
        return root;
    }

    private void initViewElements(View root) {
        list = (ListView) root.findViewById(R.id.money_transfer_history);

        buttonNewTransfer = root.findViewById(R.id.new_money_transfer);
        buttonNewTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoneyTransferActivity)getActivity()).newMoneyTransfer();
            }
        });

        buttonCancelTransfer = root.findViewById(R.id.cancel_money_transfer);
        buttonCancelTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyTransferReportFragment.this.getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        // Cleared at the start of each resume, so a flag left over from a check that never
        // completed does not persist.
        isPendingStatusCheckSent = false;
        ApplicationState.activityResumed();

        DataHelper _helper = DataHelper.getInstance(getActivity());
        String[] transactionIDArray = _helper.getPendingMobileMoneyID();

        // A check is sent only when pending ids exist and the activity reports no transfer request
        // in progress. For example, an empty array or a request in progress leaves the flag false.
        if(transactionIDArray.length > 0 && MoneyTransferActivity.checkMoneyTransferRequestInProgress == false) {
            isPendingStatusCheckSent = true;
            ((MoneyTransferActivity)getActivity()).getPendingMoneyTransfersStatus(transactionIDArray);
        }

        IntentFilter hotlineListActionFilter = new IntentFilter();
        hotlineListActionFilter.addAction("check_status_action");
        getActivity().registerReceiver(receiver, hotlineListActionFilter);

        super.onResume();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("check_status_action")) {

                // Each response entry is logged, then applied only if both its transaction id and
                // status are non-empty. The empty checks come before Integer.parseInt, which would
                // throw on an empty string.
                for(int i = 0; i < MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.size(); i++) {
                    Log.d("pending_status_response", MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).transactionID
                            + " : " + MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).statusID
                            + " : " + MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).statusMessage);

                    if(MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).transactionID.equals("")){
                        continue;
                    }

                    int transactionID = Integer.parseInt(MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).transactionID);

                    if(MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).statusID.equals("")){
                        continue;
                    }

                    int status = Integer.parseInt(MoneyTransferActivity.mobileMoneyConnector.transactionStatusResponse.get(i).statusID);

                    // For example, an entry with transaction id "12" and status "1" updates log
                    // row 12 to status 1, which getView then shows with the success icon.
                    DataHelper.getInstance(getActivity()).updateMobileMoneyLog(transactionID, status);
                }

                // The list is reloaded after all updates are written, then the dialog is dismissed
                // and the flag cleared.
                loadData();
                MobileMoneyConnector.dialog.dismiss();
                isPendingStatusCheckSent = false;
            }
        }
    };

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no broadcast reaches this fragment while it
        // is paused.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLiteCursorLoader(getActivity()) {
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    DataHelper _helper = DataHelper.getInstance(getActivity());
                    cursor = _helper.getMobileMoneyLogs();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Calling getCount makes the query run here on the loader's background thread,
                    // not later on the main thread.
                    cursor.getCount();
                    // Ties the cursor to MOBILE_MONEY_LOG_URI, so changes reported on that URI can
                    // cause a reload.
                    registerContentObserver(cursor, DataHelper.MOBILE_MONEY_LOG_URI);
                }
                return cursor;
            }
        };
    }

    /**
     * A fresh adapter is built for the loader's cursor. Any cursor from an earlier loadData is
     * then closed, because it is no longer shown.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CursorAdapterWithSection section = new CursorAdapterWithSection(data, "date");
        list.setAdapter(section);
        closeReloadedCursor();
    }

    private void closeReloadedCursor() {
        if (reloadedCursor != null && !reloadedCursor.isClosed()) {
            reloadedCursor.close();
        }
        reloadedCursor = null;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is removed so the list no longer refers to the loader's old cursor.
        list.setAdapter(null);
    }

    private void loadData() {
        // The query and adapter swap are posted to a Handler on the current thread, so they run
        // after the current broadcast has been handled.
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                Cursor newCursor = DataHelper.getInstance(getActivity()).getMobileMoneyLogs();
                CursorAdapterWithSection section = new CursorAdapterWithSection(newCursor, "date");
                list.setAdapter(section);
                closeReloadedCursor();
                // The new cursor is kept so that the next loadData or onLoadFinished closes it.
                reloadedCursor = newCursor;
            }
        });
    }

    /**
     * Caches the row's child views in the view's tag, with viewType recording which layout they
     * were looked up for.
     */
    static class ViewHolder {
        int viewType;
        TextView nameText;
        TextView numberText;
        TextView amountText;
        TextView timeText;
        ImageView statusIcon;
        ImageView contactImage;
        long transactionId;
    }

    private class CursorAdapterWithSection extends CursorAdapterWithTimedSectionHeader {
        public CursorAdapterWithSection(Cursor cursor, String groupByColumnName) {
            super(cursor, groupByColumnName);
        }

        /**
         * Type 0 rows bind one log entry and other types bind a section header. When a recycled
         * view's holder was set up for a different type, the holder's views are looked up again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int rowType = this.getItemViewType(position);
            View retView = convertView;

            // With an empty cursor no row is bound, and convertView is returned as given.
            if (cursor.getCount() <= 0) {
                return retView;
            }


            String number;
            String amount;
            int status;
            long date;
            String name;

            // view type 0 is a log item, anything else is a section header
            if(rowType == 0) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                    holder = new ViewHolder();
                    holder.viewType = rowType;
                    holder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                    holder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
                    holder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                    holder.amountText = (TextView) convertView.findViewById(R.id.pcl_duration);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    if (holder.viewType != rowType) {
                        holder.viewType = rowType;
                        holder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
                        holder.statusIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                        holder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
                        holder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        holder.amountText = (TextView) convertView.findViewById(R.id.pcl_duration);
                    }
                }

                retView = convertView;
                // The value in positions, from the superclass, is subtracted to map a list
                // position to a cursor row. For example, list position 3 with a value of 1 reads
                // cursor row 2.
                int realPosition = position - positions.get(position);
                cursor.moveToPosition(realPosition);

                number = cursor.getString(cursor.getColumnIndex("number"));
                amount = cursor.getString(cursor.getColumnIndex("amount"));
                status = cursor.getInt(cursor.getColumnIndex("status"));       // 1 - success, 0 - failure, otherwise pending
                date = cursor.getLong(cursor.getColumnIndex("date"));
                // When a contact name is found, the name and number are shown. Otherwise the
                // number takes the name line and the number line shows the unknown string.
                name = ContactEngine.getContactNamefromNumber(getActivity(), number);
                if (name != null && !name.equals("")) {
                    holder.nameText.setText(name);
                    holder.numberText.setText(number);
                } else {
                    holder.nameText.setText(number);
                    holder.numberText.setText(R.string.unknown);
                }
                // The date column is read as epoch milliseconds and shown as a short time only,
                // because the section header carries the date.
                holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

                if (status == 1) {
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                } else if (status == 0) {
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                } else {
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
                }
                // Falls back to the placeholder image when the number has no contact photo.
                Uri photoUri = ContactEngine.getPhotoUri(getActivity(), number);
                if (photoUri == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    holder.contactImage.setImageURI(photoUri);
                }

                holder.amountText.setText(getString(R.string.amount) + ": " + amount);
                holder.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));
            } else {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                    holder = new ViewHolder();
                    holder.viewType = rowType;
                    holder.timeText = (TextView) convertView.findViewById(R.id.pcl_header);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    if (holder.viewType != rowType) {
                        holder.viewType = rowType;
                        holder.timeText = (TextView) convertView.findViewById(R.id.pcl_header);
                    }
                }
                retView = convertView;
                // Header rows take their text from the superclass's headerLabels, looked up by
                // list position rather than by cursor row.
                holder.timeText.setText(headerLabels.get(position));
            }

            return retView;
        }
    }
}
