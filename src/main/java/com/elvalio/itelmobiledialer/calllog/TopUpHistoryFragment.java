/*
 * Keeps a local database of transaction logs in step with a remote transaction-history call and
 * shows those rows in a RecyclerView, with deletion through a context menu or a checkbox mode.
 * onCreateView reads the stored credentials and wires the select-all box. onActivityCreated then
 * calls initViewElements, which builds the adapter, starts the history call and starts a cursor
 * loader. The loader delivers the cursor to onLoadFinished, which hands it to the adapter.
 * onResponse takes either a resend result or a transaction list, and the list replaces every
 * stored transaction log. The fields cursor, num_row and checkedItems are shared by the loader
 * callbacks, the select-all listener and the delete button, so both of those need a finished load
 * first.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.ResendPurResponse;
import com.elvalio.itelmobiledialer.responsemodels.Transaction;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TopUpHistoryFragment extends Fragment implements View.OnClickListener ,
        LoaderManager.LoaderCallbacks<Cursor>, OnApiResponseListener, OnLogClickListener {

    /**
     * Static, so one value is shared by every instance of this fragment; onCreateView and
     * onActivityCreated each overwrite it with the bundle they receive.
     */
    private static Bundle savedInstanceState;
    /**
     * Set from outside this class; when a resend response arrives, onResponse rewrites its status,
     * transaction id and time in memory.
     */
    public CallLogEntry clickedCallLogVal;
    public SharedPreferences preferences;
    TransactionLogAdapterMain adapter;
    private RecyclerView callog = null;
    private Handler handler = null;
    private int selection = 0;
    /**
     * Paging state for the loader: count multiplied by NUM_COUNT is the row limit of the next
     * query, so count starts at 1 for a first limit of 50.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * Row count of the last non-null cursor, and the count before it; onLoadFinished compares the
     * two to decide whether count moves on.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    private int view_y = 0;
    private String username;
    private String password;
    /**
     * Set to true by onLoadFinished when a load brought no new rows.
     */
    private boolean stop = false;
    private LinearLayout SelectAllHeader;
    private CheckBox selectAllCheckbox;
    /**
     * _id values of the rows ticked for deletion; the delete button joins them into a
     * comma-separated list.
     */
    private ArrayList<Long> checkedItems = null;
    private boolean selectAll = false;
    /**
     * Last cursor the loader delivered; null until the first load finishes.
     */
    private Cursor cursor = null;
    /**
     * True while the per-row checkboxes and the select-all header are shown.
     */
    private boolean viewAllCheckboxesAccessNumber = false;
    private ViewGroup layout = null;
    private String TAG = "TopUpHistory";
    private ArrayList<Transaction> transactionArrayList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TopUpHistoryFragment.savedInstanceState = savedInstanceState;
        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        // Both API calls use these credentials; a missing key reads as an empty string.
        preferences = getActivity().getApplicationContext().getSharedPreferences("MobileDialer", getActivity().MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");

        Button takeAction = (Button) layout.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);

        SelectAllHeader = (LinearLayout) layout.findViewById(R.id.select_all_header);
        selectAllCheckbox = (CheckBox) layout.findViewById(R.id.edit_option_select_all);

        // Below API 21 the box takes the system light holo checkbox drawable, looked up by its
        // resource name.
        if (Build.VERSION.SDK_INT < 21) {
            int androidHoloCheckbox = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            selectAllCheckbox.setButtonDrawable(androidHoloCheckbox);
        }

        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so isChecked already
                // holds the new state here.
                if (selectAllCheckbox.isChecked()) {
                    selectAllCheckbox.setChecked(true);
                    // Collects the _id of the first num_row rows, then rewinds the cursor. This
                    // needs a loaded, non-null cursor. num_row is the count of the cursor the
                    // adapter is showing.
                    cursor.moveToFirst();
                    checkedItems.clear();
                    for (int i = 0; i < num_row; i++) {
                        checkedItems.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckbox.setChecked(false);
                    checkedItems.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Created before the view is returned, so it exists before any click can reach the
        // listener above.
        checkedItems = new ArrayList<Long>();
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TopUpHistoryFragment.savedInstanceState = savedInstanceState;

        initViewElements();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row id comes from the menu info. A null info deletes nothing, but the item is still
        // reported as handled.
        if (item.getItemId() == R.id.delete_item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {

                DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(info.id + "");


            }
            return true;
        } else {

            return super.onContextItemSelected(item);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs the layout inflated in onCreateView. The adapter starts with no cursor and only gets
     * rows once the loader finishes.
     */
    public void initViewElements() {
        handler = new Handler();
        callog = (RecyclerView) layout.findViewById(R.id.list_call_logs);
        callog.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new TransactionLogAdapterMain(null, getActivity(), this);
        callog.setAdapter(adapter);
        registerForContextMenu(callog);
        callTransactionHistoryAPI();
        displayCallLogs();
    }

    /**
     * Runs on the thread-pool executor; the parsed reply comes back through onResponse as an
     * ArrayList of Transaction.
     */
    private void callTransactionHistoryAPI() {
        HashMap<String, String> param = XMLPostDataCreator.createParamForTransactionsLog(username, password);
        new CallApiTask(getActivity(), param, false, TopUpHistoryFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void displayCallLogs() {
        // Posting defers initLoader until the main thread's current work ends. LoaderManager
        // reuses an existing loader with id 0 instead of making a new one.
        handler.post(new Runnable() {

            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, TopUpHistoryFragment.this);

            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SQLiteCursorLoader sqLiteCursorLoader = new SQLiteCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                Cursor loaded = null;
                try {

                    // Page size grows with count: count 1 asks for 50 rows, count 2 for 100. Each
                    // finished load that brings a different row count raises count, so the next
                    // load asks for the next 50 rows. This runs on the loader thread; the shared
                    // cursor and num_row fields are set in onLoadFinished.
                    loaded = DataHelper.getInstance(getContext()).getMultiphoneTransactionLogs(count * NUM_COUNT);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (loaded != null) {
                    // getCount makes the query run here, on the loader thread, rather than when
                    // the list first reads the cursor.
                    loaded.getCount();
                    // Ties the cursor to CALL_LOG_URI, so the loader can reload when that URI
                    // signals a change.
                    registerContentObserver(loaded, DataHelper.CALL_LOG_URI);
                }
                return loaded;
            }
        };
        return sqLiteCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Worked example: the first load returns 30 rows, so num_row is 30 against a prev_num_row
        // of 0, count becomes 2 and stop is false. The next load asks for 100 rows, still gets 30,
        // and sets stop to true with count left at 2.
        this.cursor = cursor;
        if (cursor != null) {
            num_row = cursor.getCount();
        }
        adapter.swapCursor(cursor);
        if (num_row != prev_num_row) {
            prev_num_row = num_row;
            count++;
            stop = false;
        } else {
            stop = true;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Only the adapter lets go of the cursor here; the cursor field still holds the old
        // reference.
        adapter.swapCursor(null);
    }


    /**
     * Needs CallLogActivity as the host, or the cast throws; the clicked entry and the value 2 go
     * to its details dialog.
     */
    @Override
    public void onTopUpLogClick(CallLogEntry topUpLogClick) {
        ((CallLogActivity) getActivity()).createTopUpDetailsDialog(topUpLogClick, 2);
    }

    public void callResendPur(String purId) {
        HashMap<String, String> param = XMLPostDataCreator.createParamForResendPur(purId, username, password);
        Log.d(TAG, "callResendPur: " + purId);
        // Same request path as the history call, but with the flag set to true; the reply reaches
        // onResponse as a ResendPurResponse.
        new CallApiTask(getActivity(), param, true, TopUpHistoryFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateNumber(String num) {
        ((RootActivity) getActivity().getParent()).updateNumber(num);
    }



    /**
     * Rows in this list use onTopUpLogClick, so call-log clicks are ignored.
     */
    @Override
    public void onCallLogClick(CallLogListAdapterMain.CallLogVal callLogClick) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.take_action) {
            // Joins the ticked ids with commas, for example [4, 7, 9] becomes "4,7,9". With
            // nothing ticked the result is an empty string.
            int i = 0;
            String ids = "";
            while (i < checkedItems.size()) {
                if (ids.length() == 0) {
                    ids += String.valueOf(checkedItems.get(i));
                } else {
                    ids += "," + String.valueOf(checkedItems.get(i));
                }
                i++;
            }
            // With select-all ticked, every transaction log is deleted and the id list is not
            // used.
            if (selectAllCheckbox.isChecked()) {
                DataHelper.getInstance(getActivity()).deleteAllTransactionsLogs();
            } else {
                DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(ids);
            }
            SelectAllHeader.setVisibility(View.GONE);
            selectAllCheckbox.setChecked(false);
            adapter.notifyDataSetChanged();
            // Turns checkbox mode off and clears checkedItems, so the next deletion starts with an
            // empty selection.
            removeAllCheckboxes();
        }
    }

    public void viewAllCheckboxes() {

        // Toggles checkbox mode. It only turns on when a loaded cursor has rows, and a second call
        // turns it off.
        if (!viewAllCheckboxesAccessNumber) {
            if (cursor != null && cursor.getCount() != 0) {
                viewAllCheckboxesAccessNumber = true;
                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);
                // Needs a view with id delete_call_log in the host activity's layout, or
                // findViewById returns null and this line throws.
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.delete_button_selector);
                adapter.notifyDataSetChanged();
            }
        } else {
            removeAllCheckboxes();
        }
    }

    public void removeAllCheckboxes() {
        // Does nothing unless checkbox mode is on, so onResume and onClick can call it at any
        // time.
        if (viewAllCheckboxesAccessNumber) {
            viewAllCheckboxesAccessNumber = false;
            SelectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.delete_button_selector);
            checkedItems.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onActivityCreated, so on first display the history call goes out
        // from both initViewElements and here.
        removeAllCheckboxes();
        Log.i(TAG,"[TopupHistoryFragment][onResume] calling callTransactionHistory API...");
        callTransactionHistoryAPI();

    }


    @Override
    public void onResponse(Object response) {
        if (response instanceof ResendPurResponse) {
            ResendPurResponse resendPurResponse = (ResendPurResponse) response;
            if (clickedCallLogVal != null) {
                // An error code of "0" marks the entry as status "1", and any other code marks it
                // "0". These values go only to the in-memory entry, and the host must be a
                // CallLogActivity for the dialog call.
                if (resendPurResponse.getErrorCode().equals("0")) {
                    clickedCallLogVal.topUpStatus = "1";
                } else {
                    clickedCallLogVal.topUpStatus = "0";
                }
                clickedCallLogVal.transactionId = resendPurResponse.getTransactionID();
                clickedCallLogVal.time = new Date().getTime();
            }
            ((CallLogActivity) getActivity()).showResendResponseDialog(resendPurResponse);
        }else if(response instanceof ArrayList){
            // Unchecked cast: any ArrayList reply is read as a list of Transaction.
            transactionArrayList = (ArrayList<Transaction>) response;
            Log.d(TAG, "onResponse: transactionArrayList.size() = " + transactionArrayList.size());
            // An empty reply returns early, so the stored logs stay as they were.
            if (transactionArrayList.size() <= 0) {
                Log.i(TAG, "return API returns list is empty");
                return;
            }
            Log.i(TAG, "Delete existing transaction log...");
            // Deleting before inserting means a repeat of the same reply replaces the old rows
            // rather than adding copies of them.
            DataHelper.getInstance(getActivity()).deleteAllTransactionsLogs();
            for (int i = 0; i < transactionArrayList.size(); i++) {
                Transaction currentTransaction = transactionArrayList.get(i);
                Log.i(TAG," get information for "+i);
                Log.i(TAG,"Account present "+(currentTransaction.getAccount() != null));
                Log.i(TAG,"Transaction present "+(currentTransaction.getTransaction() != null));
                Log.i(TAG,"CreditCard present "+(currentTransaction.getCreditCard() != null));
                Log.i(TAG,"Amount "+currentTransaction.getAmount());
                Log.i(TAG,"TaxAmount "+currentTransaction.getTaxAmount());
                Log.i(TAG,"TotalCharged "+currentTransaction.getTotalCharged());
                Log.i(TAG,"DateTime "+currentTransaction.getDateTime());
                Log.i(TAG,"Status "+currentTransaction.getStatus());
                Log.i(TAG,"Type "+currentTransaction.getType());
                Log.i(TAG,"OperationType "+currentTransaction.getOperationType());
                Log.i(TAG,"Telephone "+currentTransaction.getTelephone());
                Log.i(TAG,"Reference "+currentTransaction.getReference());
                Log.i(TAG,"ProductId "+currentTransaction.getProductId());
                Log.i(TAG,"Category "+currentTransaction.getCategory());
                Log.i(TAG,"Details "+currentTransaction.getDetails());
                Log.i(TAG," TransactionType  " + currentTransaction.getTransactionType());
                Log.i(TAG," Operator  " + currentTransaction.getOperator());
                Log.i(TAG," Service  " + currentTransaction.getService());
                Log.i(TAG," Result  " + currentTransaction.getResult());
                createTransactionLog(currentTransaction);
            }
            // Only re-binds from the cursor the adapter already holds; the inserted rows show up
            // once the loader delivers a new cursor.
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            Log.d(TAG, "setUserVisibleHint: visible");
            // Sends the screen event each time the fragment becomes visible to the user.
            AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Recent - Filters Active - Top-Ups");
        } else {
            Log.d(TAG, "setUserVisibleHint: not visible");
        }
    }

    // Missing transaction fields are stored as their field name.
    private void createTransactionLog(Transaction currentTransaction) {
        CallLogEntry topUpLog = new CallLogEntry();
        topUpLog.viewType = 2;
        topUpLog.number =  currentTransaction.getTelephone() == null ? "Telephone" :  currentTransaction.getTelephone();
        topUpLog.topUpStatus =  currentTransaction.getStatus() == null ? "Status" :  currentTransaction.getStatus();
        topUpLog.transactionId =  currentTransaction.getTransaction() == null ? "Transaction" :  currentTransaction.getTransaction();
        topUpLog.topUpValidity =  currentTransaction.getDateTime() == null ? "DateTime" :  currentTransaction.getDateTime();
        topUpLog.operatorName =  currentTransaction.getOperator() == null ? "Operator" :  currentTransaction.getOperator();
        topUpLog.callId =  currentTransaction.getService() == null ? "Service" :  currentTransaction.getService();
        topUpLog.topUpAmount =  currentTransaction.getTotalCharged() == null ? "TotalCharged" :  currentTransaction.getTotalCharged();
        topUpLog.topUpDetails =  currentTransaction.getDetails() == null ? "Details" :  currentTransaction.getDetails();
        topUpLog.topUpProdName =  currentTransaction.getTransactionType() == null ? "TransactionType" :  currentTransaction.getTransactionType();
        // The adapter reads callCost, taken from OperationType, to pick the row icon, and
        // countryCode, taken from Result, for the success mark. The substitutes above keep both
        // columns non-null.
        topUpLog.callType =  currentTransaction.getType() == null ? "Type" :  currentTransaction.getType();
        topUpLog.countryCode =  currentTransaction.getResult() == null ? "Result" :  currentTransaction.getResult();
        topUpLog.callCost =  currentTransaction.getOperationType() == null ? "OperationType" :  currentTransaction.getOperationType();

        DataHelper.getInstance(getActivity()).createTransactionLog(topUpLog);
    }



    /**
     * Type and status must be non-null, since equalsIgnoreCase is called on both. A type matching
     * none of the three names leaves topUpProdName unset.
     */
    private void createRechargeAccountLog(Transaction currentTransaction) {
        CallLogEntry rechargeLog = new CallLogEntry();
        rechargeLog.transactionId = currentTransaction.getTransaction();
        rechargeLog.time = new Date().getTime();
        rechargeLog.number = getString(R.string.balance_added);
        rechargeLog.viewType = 2;
        if (currentTransaction.getType().equalsIgnoreCase("PayPal")) {
            rechargeLog.topUpProdName = "PayPal";
        } else if (currentTransaction.getType().equalsIgnoreCase("PIN")) {
            rechargeLog.topUpProdName = "PIN";
        } else if (currentTransaction.getType().equalsIgnoreCase("Credit Card")) {
            rechargeLog.topUpProdName = "Credit Card";
        }
        rechargeLog.topUpAmount = currentTransaction.getAmount();
        rechargeLog.topUpDetails = currentTransaction.getDetails();
        rechargeLog.topUpValidity = "";
        // Either of the two spellings, in any case, sets status "1"; any other status sets "0".
        if (currentTransaction.getStatus().equalsIgnoreCase("APPROVED") || currentTransaction.getStatus().equalsIgnoreCase("APROBADO")) {
            rechargeLog.topUpStatus = "1";
        } else {
            rechargeLog.topUpStatus = "0";
        }
        DataHelper.getInstance(getActivity()).createRechargeCallLog(rechargeLog);
    }
}
