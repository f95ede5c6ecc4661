/*
 * Shows the saved call and top-up history in a RecyclerView backed by a cursor that a background
 * loader fetches from DataHelper, with a row limit of 50 times a page counter that advances
 * whenever a load returns a different row count than the one before. A checkbox mode lets the user
 * pick rows, or every row through a header checkbox, and delete them by their _id values; the
 * picked ids live in checkedItems and are read from the current cursor. Row clicks are handed to
 * the hosting CallLogActivity. Resend requests go out as API calls whose replies come back to
 * onResponse, which updates clickedCallLogVal.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.ResendPurResponse;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AllHistoryFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnApiResponseListener, OnLogClickListener {
    /**
     * Static, so every instance of this fragment shares it; onCreateView writes it and
     * onActivityCreated overwrites it.
     */
    private static Bundle savedInstanceState;
    private RecyclerView callLog;
    CallLogAdapterMain callLogAdapter;
    private Handler handler = null;
    /**
     * count starts at 1, so the first load asks for 1 * 50 rows; onLoadFinished raises it.
     */
    private int selection = 0, count = 1;
    private final int NUM_COUNT = 50;
    /**
     * num_row is the row count of the latest cursor and prev_num_row the count before it;
     * onLoadFinished compares them to decide whether count moves on.
     */
    private int num_row = 0, prev_num_row = 0;
    private int view_y = 0;
    /**
     * Set true when a load returns the same number of rows as the previous one, false when the
     * number changed.
     */
    private boolean stop = false;
    /**
     * Holds the _id values of the checked rows; it is created in onCreateView and emptied whenever
     * checkbox mode ends.
     */
    private ArrayList<Long> checkedItems = null;
    private boolean selectAll = false;
    private Cursor cursor = null;
    private LinearLayout SelectAllHeader;

    /**
     * True while checkbox mode is on; only viewAllCheckboxes and removeAllCheckboxes change it.
     */
    private boolean viewAllCheckboxesAllHistory = false;
    private CheckBox selectAllCheckbox;
    private ViewGroup layout = null;
    private String TAG = "AllHistory";

    public SharedPreferences preferences;
    private String username;
    private String password;

    static class ViewHolder {
        public ImageView icon;
        public boolean running;
        long rowId;
    }

    /**
     * When this is null a successful resend reply changes no entry.
     */
    public CallLogEntry clickedCallLogVal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        savedInstanceState = savedState;
        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main_tigo, null);
        // username and TEMP_PIN are read once here, with "" for a missing key, and are later
        // passed to callResendPur.
        preferences = getActivity().getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");


        Button actionButton = (Button) layout.findViewById(R.id.take_action);
        actionButton.setOnClickListener(this);

        SelectAllHeader = (LinearLayout) layout.findViewById(R.id.select_all_header);

        selectAllCheckbox = (CheckBox) layout.findViewById(R.id.edit_option_select_all);

        // Before Lollipop the checkbox gets the platform holo drawable, looked up by its resource
        // name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int checkboxId =
                    Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            selectAllCheckbox.setButtonDrawable(checkboxId);
        }

        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click has already toggled the box. When it is now checked, the cursor is
                // walked from its first row for num_row rows and each _id is collected, so 3 rows
                // give three ids; the cursor is then rewound to the first row.
                if (selectAllCheckbox.isChecked()) {
                    selectAllCheckbox.setChecked(true);
                    cursor.moveToFirst();
                    checkedItems.clear();
                    for (int i = 0; i < num_row; i++) {
                        checkedItems.add((cursor.getLong(cursor.getColumnIndex("_id"))));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckbox.setChecked(false);
                    checkedItems.clear();
                }
                // Redraws the rows so each one shows its new checked state.
                callLogAdapter.notifyDataSetChanged();
            }
        });

        checkedItems = new ArrayList<Long>();

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AllHistoryFragment.savedInstanceState = savedInstanceState;
        initViewElements();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The long-pressed row's id is turned into a one-id string, so it uses the same delete
            // path as a comma list.
            case R.id.delete_item: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    String br = new StringBuilder().append(info.id).toString();
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(br);
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs the layout inflated in onCreateView. The adapter starts with no cursor and only gets
     * one when the first load finishes.
     */
    public void initViewElements() {
        handler = new Handler();

        callLog = (RecyclerView) layout.findViewById(R.id.list_call_logs);

        callLog.setLayoutManager(new LinearLayoutManager(getActivity()));

        callLogAdapter = new CallLogAdapterMain(null, getActivity(), this);

        callLog.setAdapter(callLogAdapter);

        displayContacts();
    }

    private void displayContacts() {
        // The loader is started on a later turn of the main message loop, not inside
        // onActivityCreated itself.
        handler.post(new Runnable() {
            public void run() {
                getLoaderManager().initLoader(0, null, AllHistoryFragment.this);
            }
        });
    }

    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        return new SQLiteCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                Cursor result = null;
                try {
                    // The row limit grows with count, so count 2 asks for 100 rows. If the query
                    // throws SQLException the trace is printed and a null cursor is returned.
                    result = DataHelper.getInstance(getContext()).getCallLogs(count * NUM_COUNT);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Make sure the Cursor is initialized
                if (result != null) {
                    // Get the number of rows in the Cursor
                    result.getCount();
                    // Ties the cursor to DataHelper.CALL_LOG_URI through the loader's observer
                    // registration.
                    registerContentObserver(result, DataHelper.CALL_LOG_URI);
                }
                return result;
            }
        };
    }

    /**
     * A null cursor leaves num_row at its old value. On the first load, for example, 50 rows
     * against prev 0 raises count to 2, so the next load asks for 100; if 37 rows come back on two
     * loads in a row, stop turns true and count stays put.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        callLogAdapter.swapCursor(cursor);
        this.cursor = cursor;
        if (cursor != null) {
            num_row = cursor.getCount();
        }

        if (num_row != prev_num_row) {
            prev_num_row = num_row;
            count++;
            stop = false;
        } else {
            stop = true;
        }
    }

    public void onLoaderReset(Loader<Cursor> arg0) {
        // Only the adapter is detached; the cursor field keeps its last value.
        callLogAdapter.swapCursor(null);
    }

    @Override
    public void onCallLogClick(CallLogListAdapterMain.CallLogVal callLogVal) {
        ((CallLogActivity) getActivity()).createCallLogDetailsDialog(callLogVal);
    }

    /**
     * The request carries the stored username and PIN and runs on the thread pool executor with
     * this fragment as listener, so the reply arrives in onResponse.
     */
    public void callResendPur(String pur) {
        HashMap param = XMLPostDataCreator.createParamForResendPur(pur, username, password);
        Log.d(TAG, "callResendPur");
        new CallApiTask(getActivity(), param, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onTopUpLogClick(CallLogEntry callLogEntry) {
        ((CallLogActivity) getActivity()).createTopUpDetailsDialog(callLogEntry, 0);
    }

    @Override
    public void onResponse(Object response) {
        // Only ResendPurResponse replies are handled. Error code "0" marks clickedCallLogVal with
        // status "1", the new transaction id and the current time in milliseconds. The result
        // dialog is shown whatever the code is.
        if(response instanceof ResendPurResponse) {
            ResendPurResponse responseData = (ResendPurResponse) response;
            if(clickedCallLogVal != null && responseData.getErrorCode().equals("0")) {
                clickedCallLogVal.topUpStatus = "1";
                clickedCallLogVal.transactionId = responseData.getTransactionID();
                clickedCallLogVal.time = new Date().getTime();
            }
            ((CallLogActivity) getActivity()).showResendResponseDialog(responseData);
        }
    }

    /**
     * The "alwaysask" preference holds a view id. When it is missing it counts as always_ask_yes,
     * so the user picks a route in a dialog; any other value places the call with route code 1.
     */
    private void updateNumber(String number) {
        if (preferences.getInt("alwaysask", R.id.always_ask_yes) == R.id.always_ask_yes) {

            showCallOptionDialogForTIGO(number);



        } else {

            sendMakeCallMessage(number, 1);

        }

    }

    /**
     * The call request goes to the parent of the host activity, cast to RootActivity, and the
     * route code is passed on unchanged.
     */
    private void sendMakeCallMessage(String number, int value) {

        RootActivity parentActivity = (RootActivity)getActivity().getParent();

        parentActivity.sendMakeCallMessage(number, value);
    }

    /**
     * The data button sends route code 13 and the access button sends 14; the underlined close
     * button only dismisses. The dialog has no dimming, has a transparent background and closes on
     * an outside touch.
     */
    private void showCallOptionDialogForTIGO(final String number) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tigo_call_route_option);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button dialogButtonD = (Button) dialog.findViewById(R.id.dialogButtonData);
        dialogButtonD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendMakeCallMessage(number, 13);
            }
        });
        Button dialogButtonA = (Button) dialog.findViewById(R.id.dialogButtonAccess);
        dialogButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendMakeCallMessage(number, 14);
            }
        });

        Button close_button = (Button) dialog.findViewById(R.id.close_button);
        close_button.setPaintFlags(close_button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * The intent goes through LocalBroadcastManager, so only receivers in this process see it; it
     * carries exactly one string extra.
     */
    private void sendIntentMessageToDialer(String key, String value) {
        Intent intent_buffer = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent_buffer.putExtra(key, value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent_buffer);
    }


    @Override
    public void onClick(View arg0) {
        // The checked ids are joined with commas, so [4, 9, 12] becomes "4,9,12" and an empty list
        // becomes "". A checked header deletes every call log and ignores the list.
        int id = arg0.getId();
        if (id == R.id.take_action) {

            String result = "";
            for (int i = 0; i < checkedItems.size(); i++) {
                if (result.length() == 0) {
                    result = "" + checkedItems.get(i);
                } else {
                    result += "," + checkedItems.get(i);
                }
            }

            if (selectAllCheckbox.isChecked()) {
                DataHelper.getInstance(getActivity()).deleteAllCallLogs();
            } else {
                DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(result);
            }

            // The header is hidden and unchecked first; removeAllCheckboxes then clears the ids
            // and leaves checkbox mode.
            SelectAllHeader.setVisibility(View.GONE);
            selectAllCheckbox.setChecked(false);

            callLogAdapter.notifyDataSetChanged();
            removeAllCheckboxes();
        }
    }

    /**
     * Works as a toggle. Mode turns on only when it is off and the current cursor has at least one
     * row; a null or empty cursor with mode off does nothing. The delete button is looked up in
     * the host activity's views.
     */
    public void viewAllCheckboxes() {

        if (viewAllCheckboxesAllHistory == false && ((cursor != null && cursor.getCount() != 0))) {

            viewAllCheckboxesAllHistory = true;
            SelectAllHeader.setVisibility(View.VISIBLE);
            selectAllCheckbox.setChecked(false);
            View btn = getActivity().findViewById(R.id.delete_call_log);
            btn.setBackgroundResource(R.drawable.delete_button_selector);
            callLogAdapter.notifyDataSetChanged();
        } else if (viewAllCheckboxesAllHistory == true) {
            removeAllCheckboxes();
        }
    }

    /**
     * Does nothing when checkbox mode is already off.
     */
    public void removeAllCheckboxes() {
        if (viewAllCheckboxesAllHistory == true) {
            viewAllCheckboxesAllHistory = false;
            SelectAllHeader.setVisibility(View.GONE);
            View btn = getActivity().findViewById(R.id.delete_call_log);
            btn.setBackgroundResource(R.drawable.delete_button_selector);
            checkedItems.clear();
            callLogAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The screen event is sent each time the fragment becomes visible, not just the first
        // time.
        if (isVisibleToUser) {
            //visible to user
            Log.d(TAG, "setUserVisibleHint: visible");
            AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Recent - No Filters");

        } else {
            Log.d(TAG, "setUserVisibleHint: not visible");
            //invisible to user
        }
    }

    @Override
    public void onResume() {
        // Every resume leaves checkbox mode, so a selection never survives the fragment going into
        // the background.
        super.onResume();
        removeAllCheckboxes();
    }
}
