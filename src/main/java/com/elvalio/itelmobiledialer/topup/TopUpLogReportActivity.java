/*
 * Shows the stored top-up history as a list grouped under time-based section headers, with rows
 * loaded from the local database through a cursor loader that also registers the cursor against
 * the top-up log URI. On every resume, the IDs of pending top-ups are read and sent to the server
 * in one status-check request on a background task. When a TOP_UP_CHECK_STATUS broadcast arrives,
 * each returned status is written back to the log table. A local broadcast receiver keeps the
 * balance text and registration icon current. The buttons either open MobileTopUpActivity once a
 * connection exists or close the screen, and Back logs out on a separate thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The same cursor the adapter holds, assigned in onLoadFinished; getView moves it to a new row
     * for each list item, so the loader callback and the adapter share its position.
     */
    private Cursor cursor = null;
    /**
     * Pending top-up IDs, re-read from the database in each onResume; LoadTopUpHistoryData sends
     * this exact array, and an empty array means no request is made.
     */
    private String[] pendingTopUpList;
    private CursorAdapterWithSection adapter;
    private ListView list;
    private DataHelper dbHelper;
    private Connector connector;
    private Handler handler;

    /**
     * Must run after setContentView because it looks up the list view; the adapter starts without
     * a cursor, and "date" names the column used to build the time sections.
     */
    private void initViewElements() {
        connector = Connector.getInstance(this);
        dbHelper = DataHelper.getInstance(this);
        // Created on the UI thread here, so every Runnable posted from background tasks,
        // setBalance and setRegistrationButton runs on the UI thread; onCreate relies on this
        // being set before it calls setBalance.
        handler = new Handler();
        list = (ListView) findViewById(R.id.topup_history);

        adapter = new CursorAdapterWithSection(null, "date");
        list.setAdapter(adapter);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pairs with ApplicationState.activityResumed in onResume, so the application-wide state
        // sees this screen leave and return.
        ApplicationState.activityPaused();
    }

    /**
     * Dispatches on the clicked view's ID: new_topup and cancel_topup are handled, and any other
     * ID does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_topup:
                // The connection attempt runs in doInBackground so it stays off the UI thread; the
                // toast is posted through handler because a toast must be shown from the UI
                // thread.
                AsyncTask<Void, Void, Void> topupOnClick = new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        // Tries to connect at most once, then checks isConnected again instead of
                        // relying on what createConnection returned.
                        if (!connector.isConnected()) {
                            connector.createConnection();
                        }
                        if (connector.isConnected()) {
                            Intent intent = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
                            startActivity(intent);
                        } else {
                            // Dismisses the shared static progress dialog, which another screen
                            // may have left open, before the failure toast is shown.
                            Connector.dialog.dismiss();
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(TopUpLogReportActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return null;
                    }
                };
                topupOnClick.execute();
                break;
            case R.id.cancel_topup:
                finish();
                break;
        }
    }

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured.
     *
     * @param savedInstanceState we have our activity's previous state shoved into this
     *                           parameter here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtu_log);
        initViewElements();

        // Registered for the whole lifetime of the activity and removed in onDestroy, unlike the
        // status receiver, which is tied to onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Fills the balance and registration icon from the current static values, so the header is
        // correct before any update broadcast arrives.
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);

        // Loader ID 0; onDestroy destroys the same ID.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        pendingTopUpList = dbHelper.getPendingTopUpID();
        // With no pending IDs no request is sent and no progress dialog appears; with, say, three
        // pending IDs, a single request carries all three.
        if (pendingTopUpList.length > 0) {
            LoadTopUpHistoryData();
        }
        ApplicationState.activityResumed();

        // Registered only between onResume and onPause, so a status broadcast sent while this
        // screen is paused is not handled here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Shows the progress dialog in onPreExecute, then connects if needed and sends the pending
     * IDs; the dialog stays open until the status receiver dismisses it after writing the results.
     */
    public void LoadTopUpHistoryData() {
        AsyncTask<String, Integer, String> updateBalance = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... param) {
                if (!connector.isConnected()) {
                    connector.createConnection();
                }
                if (connector.isConnected()) {
                    if (pendingTopUpList.length > 0) {
                        TopUpEngine.sendCheckTopupStatusRequest(connector.getSocket(), pendingTopUpList, Connector.userID);
                    } else {
                        // The pending array can be empty here only if the method is called without
                        // the onResume check; the dialog opened in onPreExecute is closed right
                        // away.
                        Connector.dialog.dismiss();
                    }
                } else {
                    Connector.dialog.dismiss();
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(TopUpLogReportActivity.this, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // Closes whatever dialog the static field still refers to before replacing it, so
                // an older dialog is not left on screen with no reference to it.
                Connector.dialog.dismiss();
                Connector.dialog = ProgressDialog.show(TopUpLogReportActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
                // Cancelable so the user can back out of the wait if no status response ever
                // arrives.
                Connector.dialog.setCancelable(true);
            }
        };
        // The empty-string argument is ignored by doInBackground.
        updateBalance.execute("");
    }

    @Override
    public void onBackPressed() {
        Connector.dialog.dismiss();
        // The logout hash is md5_1 over the login challenge password, user ID and password, joined
        // in that order; closeConnection runs even when not connected, and any exception is only
        // printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connector.isConnected()) {
                        TopUpEngine.sendLogoutRequest(connector.getSocket(), Connector.userID, TopUpEngine.md5_1(connector.loginChallengePassword + Connector.userID + Connector.password));
                    }
                    connector.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Finishes the screen without waiting for the logout thread to complete.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Releases the cursor loader and its content registration.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    public void setBalance(String balance) {
        // Posted through handler so the broadcast receiver or any other thread can call it.
        final CharSequence display = balance;
        handler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(display);
            }
        });
    }

    public void setRegistrationButton(boolean registered) {
        final int drawable;

        // A registered flag shows the active drawable, otherwise the inactive one.
        if (registered) drawable = R.drawable.active;
        else drawable = R.drawable.inactive;
        handler.post(new Runnable() {
            public void run() {
                ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(drawable);
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For every entry in the connector's topupStatusResponse, the ID and status are parsed
            // as integers and the matching log row is updated; getView later maps status 1 to
            // success, 0 to failure and anything else to pending.
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
                for (int i = 0; i < connector.topupStatusResponse.size(); i++) {
                    int topUpID = Integer.parseInt(connector.topupStatusResponse.get(i).topUpID);
                    int statusID = Integer.parseInt(connector.topupStatusResponse.get(i).statusID);
                    dbHelper.updateTopUpLog(topUpID, statusID);
                }
                // Closes the dialog opened by LoadTopUpHistoryData once every returned status has
                // been stored.
                Connector.dialog.dismiss();
            }
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra;
            extra = intent.getExtras();
            if (extra != null) {
                // The balance key is checked first, so an intent that carries both keys only
                // updates the balance.
                if (extra.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setBalance((extra.getString("com.elvalio.itelmobiledialer.message.update_balance")));
                } else if (extra.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationButton(extra.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // loadInBackground runs on a loader thread; a SQLException is printed and the loader
        // delivers a null cursor.
        SQLiteCursorLoader loader = new SQLiteCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Cursor loaded = null;
                try {
                    // Stored on the activity in onLoadFinished so that getView reads the same
                    // cursor the loader delivers.
                    loaded = DataHelper.getInstance(getContext()).getTopUpLogs();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (loaded != null) {
                    // forces the query to run in the background
                    loaded.getCount();
                    // Registered only when a cursor was obtained, which ties it to changes on the
                    // top-up log URI.
                    registerContentObserver(loaded, DataHelper.TOP_UP_LOG_URI);
                }

                return loaded;
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Keeps the reference for getView before handing the cursor to the adapter, which rebuilds
        // its sections from it.
        cursor = data;
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's data is going away; the adapter drops its cursor and rebuilds
        // with no rows.
        adapter.swapCursor(null);
    }

    /**
     * Caches the child views found in each row view and is stored as its tag; viewType records
     * which layout the view was inflated from, since headers fill only time.
     */
    static class ViewHolder {
        long rowId;
        int viewType;
        TextView name;
        TextView number;
        TextView time;
        TextView duration;
        ImageView typeIcon;
        ImageView contactImage;
    }

    /**
     * Section bookkeeping (positions, headerLabels) comes from the base class; this subclass only
     * binds row and header views.
     */
    private class CursorAdapterWithSection extends CursorAdapterWithTimedSectionHeader {

        public CursorAdapterWithSection(Cursor c, String timeColumnName) {
            super(c, timeColumnName);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View type 0 is a top-up row; any other type is a section header.
            int viewType = getItemViewType(position);
            ViewHolder viewHolder;
            int count;
            count = cursor.getCount();
            // With an empty cursor the recycled view is returned unchanged and nothing is bound.
            if (count <= 0) return convertView;
            if (viewType == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                    viewHolder = new ViewHolder();
                    viewHolder.viewType = viewType;
                    viewHolder.name = (TextView) convertView.findViewById(R.id.pcl_name);
                    viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                    viewHolder.number = (TextView) convertView.findViewById(R.id.pcl_number);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.pcl_time);
                    viewHolder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                    viewHolder.duration = (TextView) convertView.findViewById(R.id.pcl_duration);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                    // A recycled view whose holder has a different view type gets its child views
                    // looked up again and its type updated.
                    if (viewHolder.viewType != viewType) {
                        viewHolder.viewType = viewType;
                        viewHolder.name = (TextView) convertView.findViewById(R.id.pcl_name);
                        viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                        viewHolder.number = (TextView) convertView.findViewById(R.id.pcl_number);
                        viewHolder.time = (TextView) convertView.findViewById(R.id.pcl_time);
                        viewHolder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        viewHolder.duration = (TextView) convertView.findViewById(R.id.pcl_duration);
                    }
                }
                // The value stored in positions for this list index is subtracted to find the
                // cursor row; for example position 4 with a stored value of 2 reads cursor row 2.
                cursor.moveToPosition(position - positions.get(position));

                String number = cursor.getString(cursor.getColumnIndex("number"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long time = cursor.getLong(cursor.getColumnIndex("date"));

                // A contact match shows the name with the number beneath it; with no match the
                // number takes the name slot and the second line reads unknown.
                String str = ContactEngine.getContactNamefromNumber(TopUpLogReportActivity.this, number);
                if (str != null && !str.equals("")) {
                    viewHolder.name.setText(str);
                    viewHolder.number.setText(number);
                } else {
                    viewHolder.name.setText(number);
                    viewHolder.number.setText(R.string.unknown);
                }
                // Only the time of day is shown, in the default locale's short format.
                viewHolder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));

                // Status 1 shows the success icon, 0 the failure icon, and any other value the
                // pending icon.
                if (status == 1)
                    viewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                else if (status == 0)
                    viewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                else viewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);

                // Rows with no contact photo get the placeholder image.
                Uri photoUri = ContactEngine.getPhotoUri(TopUpLogReportActivity.this, number);
                if (photoUri == null)
                    viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                else viewHolder.contactImage.setImageURI(photoUri);
                // The duration view is reused to show the amount, prefixed with the amount label.
                viewHolder.duration.setText(getString(R.string.amount) + amount);
                viewHolder.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            // section header
            else {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.mtu_log_header, null);

                    viewHolder = new ViewHolder();
                    viewHolder.viewType = viewType;
                    viewHolder.time = (TextView) convertView.findViewById(R.id.pcl_header);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                    if (viewHolder.viewType != viewType) {
                        viewHolder.viewType = viewType;
                        viewHolder.time = (TextView) convertView.findViewById(R.id.pcl_header);
                    }
                }
                // Header text is looked up by list position in the base class's labels.
                viewHolder.time.setText(headerLabels.get(position));
            }
            return convertView;
        }

        public void swapCursor(Cursor newCursor) {
            // Passes "date" again so the base class regroups the sections for the new cursor, then
            // notifies the list so it redraws.
            super.swapCursor(newCursor, "date");
            notifyDataSetChanged();
        }
    }
}
