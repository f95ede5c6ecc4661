/*
 * Shows the app's stored call log rows in a RecyclerView and lets the user select rows and delete
 * them. A loader fetches rows through DataHelper in pages of NUM_COUNT times count. onLoadFinished
 * keeps the cursor and its row count, hands the cursor to the adapter and decides whether a
 * further page can follow. viewAllCheckboxes turns on an edit mode with a select-all header.
 * Selected row ids collect in checkedItems, filled by the select-all box and by each row's
 * checkbox, and the take-action button turns them into a delete. onResume and a finished delete
 * leave edit mode and clear the selection.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnLogClickListener {

    /**
     * Static, so it is shared by all instances. It keeps the last bundle given to onCreateView or
     * onActivityCreated for the getLayoutInflater calls in CallLogAdapter.newView.
     */
    private static Bundle savedInstanceState = null;
    private RecyclerView callog = null;
    private Handler handler = null;
    private int selection = 0;

    /**
     * Page multiplier: the loader asks for NUM_COUNT * count rows, so 1 gives 50 and 2 gives 100.
     * onLoadFinished raises it after each load that brought a new row count.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * Row count of the latest loaded cursor. prev_num_row keeps the count of the load before, and
     * equal counts mean no more rows exist.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    private int view_y = 0;
    /**
     * Set once a load returned the same row count as the one before; loadRowData then stops
     * restarting the loader at the last row.
     */
    private boolean stop = false;
    /**
     * Holds the _id values of the selected rows, used by take_action to build the delete. The
     * contains checks before each add keep duplicates out.
     */
    private ArrayList<Long> checkedItems = null;
    private CheckBox selectAllCheckbox;
    private boolean selectAll = false;
    private LinearLayout SelectAllHeader;
    private Cursor cursor = null;
    /**
     * Edit-mode flag: true while the select-all header is shown. viewAllCheckboxes and
     * removeAllCheckboxes switch it.
     */
    private boolean viewAllCheckboxesCallLog = false;
    CallLogAdapterMain callLogAdapter;
    private ViewGroup layout = null;

    public CallLogFragment() {

    }

    /**
     * Caches one row's views and the row's _id. CallLogAdapter stores it as the row view's tag,
     * and the row checkbox listener reads rowId from it.
     */
    static class ViewHolder {
        public ImageView icon;
        public boolean running;
        boolean showHeader;
        LinearLayout logItemLayout;
        TextView headerText;
        TextView nameText;
        ImageView typeIcon;
        TextView numberText;
        TextView timeText;
        TextView durationText;
        ImageView contactImage;
        long rowId;
        LinearLayout headerLayout;
        CheckBox selectCheckbox;
        TextView productNameText;
        TextView viewTypeText;
        TextView amountText;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before any adapter work, so newView has a bundle to pass to getLayoutInflater.
        CallLogFragment.savedInstanceState = savedInstanceState;
        // Inflated without a parent, so layout_ attributes on the XML root are ignored; the
        // fragment framework attaches the returned view.
        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button takeAction = (Button) layout.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);
        SelectAllHeader = (LinearLayout) layout.findViewById(R.id.select_all_header);
        selectAllCheckbox = (CheckBox) layout.findViewById(R.id.edit_option_select_all);
        // Below API 21 the checkbox takes the platform's holo light check drawable, looked up by
        // name in the system resources.
        if (Build.VERSION.SDK_INT < 21) {
            int resId = Resources.getSystem().getIdentifier(
                    "btn_check_holo_light", "drawable", "android");
            selectAllCheckbox.setButtonDrawable(resId);
        }
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked is the new state. Selecting
                // copies the _id of the first num_row cursor rows, so rows of pages not yet loaded
                // are absent. A finished load must have set cursor before this runs.
                if (selectAllCheckbox.isChecked()) {
                    selectAllCheckbox.setChecked(true);
                    cursor.moveToFirst();
                    checkedItems.clear();
                    for (int i = 0; i < num_row; i++) {
                        checkedItems.add(cursor.getLong(cursor
                                .getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    // Rewinds the cursor, which the adapter also reads, after the walk.
                    cursor.moveToFirst();
                } else {
                    selectAllCheckbox.setChecked(false);
                    checkedItems.clear();
                }

                // Rebinds the rows so each checkbox matches checkedItems.
                callLogAdapter.notifyDataSetChanged();
            }
        });

        // The list is created here, so the listeners above and the adapter rely on onCreateView
        // having run first.
        checkedItems = new ArrayList<>();
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CallLogFragment.savedInstanceState = savedInstanceState;
        // Runs after onCreateView, which set the layout that initViewElements searches.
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
            case R.id.delete_item:
                // When the menu info is null nothing is deleted, but the item still counts as
                // handled. The id is sent as a one-element delimited list, e.g. 42 becomes "42".
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs("" + info.id);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initViewElements() {
        // The Handler binds to the thread that creates it, here the main thread in
        // onActivityCreated. displayCallLogs and the adapter's lookups post to it.
        handler = new Handler();

        callog = (RecyclerView) layout.findViewById(R.id.list_call_logs);
        callog.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts without a cursor; onLoadFinished supplies one. The fragment is passed
        // in as the OnLogClickListener, so it receives onCallLogClick.
        callLogAdapter = new CallLogAdapterMain(null, getActivity(), this);
        callog.setAdapter(callLogAdapter);

        registerForContextMenu(callog);


        displayCallLogs();
    }

    private void displayCallLogs() {
        // initLoader is posted rather than called, so it runs after the current lifecycle callback
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // initLoader with id 0 reuses an existing loader of that id. loadRowData calls
                // restartLoader with the same id to fetch a larger page.
                CallLogFragment.this.getLoaderManager().initLoader(0, null, CallLogFragment.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // Stays null if the query throws SQLException, and that null is what gets
                // delivered.
                Cursor result = null;
                try {
                    // onLoadFinished stores this result in the fragment's cursor field and its row
                    // count in num_row. Select-all and viewAllCheckboxes read that field.
                    result = DataHelper.getInstance(getContext())
                            .getVOIPhCallLogs(NUM_COUNT * count);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    // Called for its effect: on an SQLite cursor, getCount runs the query here on
                    // the background thread instead of later on the main thread.
                    result.getCount();
                    registerContentObserver(result, DataHelper.CALL_LOG_URI);
                }
                return result;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves num_row at its previous value because of the guard.
        this.cursor = cursor;
        if (cursor != null) {
            num_row = cursor.getCount();
        }
        callLogAdapter.swapCursor(cursor);

        // Paging trace: the first load returns 50 rows, 50 ≠ 0, so prev_num_row becomes 50 and
        // count 2. If only 73 rows exist, the limit-100 load returns 73 and count becomes 3. The
        // limit-150 load returns 73 again, so stop becomes true.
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
        // Drops the adapter's cursor as the loader makes its data unavailable, so the adapter
        // stops reading it.
        callLogAdapter.swapCursor(null);
    }

    /**
     * The host activity must be a CallLogActivity, otherwise the cast throws.
     */
    @Override
    public void onCallLogClick(CallLogListAdapterMain.CallLogVal val) {
        ((CallLogActivity) getActivity()).createCallLogDetailsDialog(val);
    }

    @Override
    public void onTopUpLogClick(CallLogEntry entry) {

    }

    /**
     * A CursorAdapter that binds each row to a ViewHolder. newView picks a layout by log_view_type
     * and wires the views; bindView recomputes the day header and fills the row through
     * loadRowData.
     */
    private class CallLogAdapter extends CursorAdapter {

        /**
         * Both caches are keyed by phone number. Lookups test containsKey, so a null result is
         * cached too and a number without a contact is resolved only once per adapter.
         */
        private HashMap<String, String> nameCache = new HashMap<>();
        private HashMap<String, Bitmap> imageCache = new HashMap<>();

        public CallLogAdapter(Cursor cursor) {
            super(getActivity(), cursor, false);
        }

        public boolean isHeader(Cursor cursor) {
            boolean val = false;
            // Saves the position because the check moves the cursor to the previous row and must
            // put it back.
            int originalPos = cursor.getPosition();
            DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
            String dateString = formatter.format(cursor.getLong(cursor.getColumnIndex("time")));
            String dateStringPrev = "";
            // At the first row moveToPosition(-1) returns false and dateStringPrev stays "", so
            // the first row always gets a header.
            if (cursor.moveToPosition(originalPos - 1)) {
                dateStringPrev = formatter.format(cursor.getLong(cursor.getColumnIndex("time")));
            }
            cursor.moveToPosition(originalPos);
            // Example: a row on "09, Mar 2023" after one on "10, Mar 2023" starts a new header;
            // two rows on the same day share one.
            if (dateStringPrev.equalsIgnoreCase("") || !dateString.equalsIgnoreCase(dateStringPrev)) {
                val = true;
            }
            return val;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public int getLogViewType(Cursor cursor) {
            // Reads the current row's log_view_type. newView and loadRowData branch on the values
            // 0, 1 and 2.
            return cursor.getInt(cursor.getColumnIndex("log_view_type"));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Recomputed on each bind because a recycled view may now show another position.
            viewHolder.showHeader = isHeader(cursor);
            loadRowData(viewHolder, cursor);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            View view = null;
            // Types 0 and 1 get the top-up layout, and type 2 or any other value gets the call
            // layout. loadRowData's later branches use ids from the matching layout.
            switch (getLogViewType(cursor)) {
                case 0:
                    view = getLayoutInflater(savedInstanceState).inflate(R.layout.top_up_items_tigo, null);
                    break;
                case 1:
                    view = getLayoutInflater(savedInstanceState).inflate(R.layout.top_up_items_tigo, null);
                    break;
                case 2:
                    view = getLayoutInflater(savedInstanceState).inflate(R.layout.calllog_items_tigo, null);
                    break;
                default:
                    view = getLayoutInflater(savedInstanceState).inflate(R.layout.calllog_items_tigo, null);
                    break;
            }

            viewHolder = new ViewHolder();
            viewHolder.selectCheckbox = (CheckBox) view.findViewById(R.id.item_select);
            viewHolder.logItemLayout = (LinearLayout) view.findViewById(R.id.log_item);
            viewHolder.showHeader = isHeader(cursor);
            viewHolder.headerText = (TextView) view.findViewById(R.id.header);
            viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.headerLayout = (LinearLayout) view.findViewById(R.id.header_spec);
            viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
            viewHolder.productNameText = (TextView) view.findViewById(R.id.product_name);
            viewHolder.viewTypeText = (TextView) view.findViewById(R.id.view_type);
            viewHolder.amountText = (TextView) view.findViewById(R.id.amount);
            // The tag is read back by bindView and by the row checkbox listener.
            view.setTag(viewHolder);
            return view;
        }

        private void loadRowData(final ViewHolder holder, Cursor cursor) {


            // Records the top offset of the first visible child of the list.
            View firstVisibleView = callog.getChildAt(0);
            view_y = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();

            // Reaching the last loaded row loads the next page
            if ((cursor.getPosition() == (num_row - 1)) && !stop) {
                // Once a load brings no new rows, stop blocks further restarts. With 50 rows
                // loaded, binding position 49 asks for 100.
                getLoaderManager().restartLoader(0, null, CallLogFragment.this);
            }

            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
                Date mydate = new Date(cursor.getLong(cursor.getColumnIndex("time")));
                String headerDate = formatter.format(mydate);
                String todayDate = formatter.format(new Date());
                String headerDateTitle = headerDate;

                // Yesterday is now minus 86,400,000 ms in the same day pattern, and the row's day
                // string is compared against it.
                String yesterDayDate = formatter.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
                if (headerDate.equals(todayDate)) {
                    headerDateTitle = getString(R.string.today);
                } else if (headerDate.equals(yesterDayDate)) {
                    headerDateTitle = getString(R.string.yesterday);
                }
                holder.headerText.setText(headerDateTitle);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
            holder.headerLayout.setVisibility(View.GONE);

            // The number column keys both caches below.
            String data = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            final long voipTime = cursor.getLong(cursor.getColumnIndex("time"));

            // rowId is set before setChecked. setChecked may fire a listener left from an earlier
            // bind, which then reads this new rowId. Because the state already matches
            // checkedItems, neither branch of that listener changes the list.
            holder.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String number = data;

            if (checkedItems.contains(holder.rowId)) {
                holder.selectCheckbox.setChecked(true);
            } else {
                holder.selectCheckbox.setChecked(false);
            }

            DateFormat outputFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            Date myOutDate = new Date(voipTime);
            holder.timeText.setText(outputFormatter.format(myOutDate));

            // The contact name is resolved in a task posted to run after this bind returns. With
            // no name, the number goes into the name field and the unknown label into the number
            // field.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name;
                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(getActivity(),
                                number);
                        nameCache.put(number, name);
                    } else {
                        name = nameCache.get(number);
                    }

                    if (name == null || name.equals("")) {
                        holder.nameText.setText(number);
                        holder.numberText.setText(getString(R.string.unknown));
                    } else {
                        holder.nameText.setText(name);
                        holder.numberText.setText(number);
                    }
                }
            });

            // The photo is loaded the same way; a number with no photo shows the no-image
            // drawable.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Bitmap bitmap;
                    if (!imageCache.containsKey(number)) {
                        bitmap = ContactEngine.loadContactPhoto(getActivity(),
                                number);
                        imageCache.put(number, bitmap);
                    } else {
                        bitmap = imageCache.get(number);
                    }

                    if (bitmap == null) {
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    } else {
                        Bitmap my_btmp = bitmap;
                        Resources res = getResources();
                        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, my_btmp);
                        // The radius is half the larger side, so a 96 x 96 photo gets 48 and
                        // becomes a circle.
                        dr.setCornerRadius(Math.max(my_btmp.getWidth(), my_btmp.getHeight()) / 2.0f);
                        holder.contactImage.setImageDrawable(dr);
                    }
                }
            });

            // The duration column must hold a decimal integer string, or Long.parseLong throws.
            // Type 3 uses the call-through format.
            if (type == 3) {
                holder.durationText.setText(Util.getCallThroughDuration(Long.parseLong(duration)).toString());
            } else {
                holder.durationText.setText(Util.getDuration(Long.parseLong(duration)).toString());
            }

            holder.selectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(
                        CompoundButton buttonView, boolean isChecked) {

                    // Finds the row's ViewHolder on the checkbox's grandparent, so the checkbox
                    // must sit two levels below the row view that carries the tag.
                    ViewHolder tag = (ViewHolder) ((View) buttonView.getParent().getParent())
                            .getTag();

                    if (checkedItems.contains(tag.rowId) && !isChecked) {
                        // The boxed Long selects remove(Object), so the entry equal to this id is
                        // removed.
                        checkedItems.remove((Long) tag.rowId);
                        // Unchecking any row clears select-all, so take_action then deletes by the
                        // id list instead of deleting all logs.
                        if (selectAllCheckbox.isChecked()) {
                            selectAllCheckbox.setChecked(false);
                        }
                    } else if (!checkedItems.contains(tag.rowId) && isChecked) {
                        checkedItems.add(tag.rowId);
                    }
                }
            });

            // Type 1 rows are labelled as top-ups with no type icon. Type 0 rows show the duration
            // as the amount and a direction icon.
            if (getLogViewType(cursor) == 1) {
                holder.viewTypeText.setText(getString(R.string.top_up));
                holder.typeIcon.setVisibility(View.GONE);
            } else if (getLogViewType(cursor) == 0) {
                holder.amountText.setText(Util.getDuration(Long.parseLong(duration)).toString());
                holder.productNameText.setText(getString(R.string.call));
                holder.viewTypeText.setText(getString(R.string.call));
                holder.typeIcon.setVisibility(View.VISIBLE);
                // Call types 1 and 2 get the incoming icon, 0 the outgoing icon, and 3 a separate
                // outgoing icon. Any other type leaves the background unchanged.
                if (type == 1) {
                    holder.typeIcon.setBackgroundResource(R.drawable.incoming_call_tigo);
                } else if (type == 0) {
                    holder.typeIcon.setBackgroundResource(R.drawable.outgoing_call_tigo);
                } else if (type == 2) {
                    holder.typeIcon.setBackgroundResource(R.drawable.incoming_call_tigo);
                } else if (type == 3) {
                    holder.typeIcon.setBackgroundResource(R.drawable.outgoing_call);
                }
            }
        }
    }
    private String TAG = "CallLogFragment";

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible to the user, a screen event goes to analytics.
        if (isVisibleToUser) {
            Log.d(TAG, "setUserVisibleHint: visible");
            AnalyticsUtil.getInstance(getActivity()).sendScreenEvent("Recent - Filters Active - Calls");
        } else {
            Log.d(TAG, "setUserVisibleHint: not visible");
        }
    }

    /**
     * The fragment's activity must have a RootActivity parent, otherwise the cast fails.
     */
    private void updateNumber(String number) {
        ((RootActivity) getActivity().getParent()).updateNumber(number);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.take_action){
            String checkedPositions = "";
            // Joins the ids with commas: [12, 15, 40] gives "12,15,40", and an empty selection
            // gives "".
            for (int k = 0; k < checkedItems.size(); k++) {

                if (checkedPositions.length() == 0) {
                    checkedPositions = checkedPositions + String.valueOf(checkedItems.get(k));
                } else {
                    checkedPositions = checkedPositions
                            + "," + String.valueOf(checkedItems.get(k));
                }
            }
            // With select-all checked, every VoIP log is deleted, including rows in pages not yet
            // loaded.
            if (selectAllCheckbox.isChecked()) {
                DataHelper.getInstance(getActivity()).deleteVoipCallLogs();
            } else {
                DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(
                        checkedPositions);
            }
            // The header is hidden here directly because removeAllCheckboxes acts only while edit
            // mode is on.
            SelectAllHeader.setVisibility(View.GONE);
            selectAllCheckbox.setChecked(false);
            callLogAdapter.notifyDataSetChanged();
            removeAllCheckboxes();
        }
    }

    /**
     * Toggles edit mode: a second call goes through removeAllCheckboxes.
     */
    public void viewAllCheckboxes() {
        if (!viewAllCheckboxesCallLog) {
            // Edit mode starts only when the loaded cursor has at least one row.
            if (cursor != null && cursor.getCount() != 0) {
                viewAllCheckboxesCallLog = true;
                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.delete_button_selector);
                callLogAdapter.notifyDataSetChanged();
            }
        } else {
            removeAllCheckboxes();
        }
    }

    /**
     * Leaves edit mode and clears the selection. When edit mode is off it does nothing.
     */
    public void removeAllCheckboxes() {
        if (viewAllCheckboxesCallLog) {
            viewAllCheckboxesCallLog = false;
            SelectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.delete_button_selector);
            checkedItems.clear();
            callLogAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume leaves edit mode and discards any selection.
        removeAllCheckboxes();
    }
}
