/*
 * Shows a day-grouped list of call-log rows from a loader cursor and lets the user check rows and
 * delete them. initViewElements attaches the adapter and posts initLoader. The loader hands back
 * the fragment's cursor field and records its row count in num_row. onLoadFinished swaps that
 * cursor into the adapter and compares num_row with prev_num_row to decide whether binding the
 * last row may trigger another reload. Each bind restores the row's check state from checkedItems.
 * That list is shared by the row checkboxes, the select-all checkbox and the delete button.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AccessNumberHistoryFragmentOld extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private ListView callog = null;
    private Handler handler = null;
    /**
     * First visible list position, captured during each bind together with view_y (that row's top
     * offset), and restored in onLoadFinished so a reload keeps the scroll place.
     */
    private int selection = 0;
    /**
     * Incremented in onLoadFinished each time a load brings a different row count.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * Row count of the last loaded cursor, set in loadInBackground. It marks which bound row is
     * the last one and bounds the select-all loop.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    private int view_y = 0;
    /**
     * Set when a reload returns the same row count as before, so binding the last row stops
     * restarting the loader.
     */
    private boolean stop = false;
    /**
     * Holds the _id values of checked rows. It is created in onCreateView, before any row is bound
     * or any checkbox listener can read it.
     */
    private ArrayList<Long> checkedItems = null;
    private boolean selectAll = false;
    private CheckBox selectAllCheckbox;
    private LinearLayout SelectAllHeader;
    private Cursor cursor = null;
    /**
     * Selection mode flag, read on every bind to show or hide the row checkboxes.
     */
    private boolean viewAllCheckboxesAccessNumber = false;
    private ViewGroup layout = null;
    CallLogAdapter callLogAdapter;
    /**
     * Static, so every instance shares the last saved state passed in; newView hands it to
     * getLayoutInflater.
     */
    private static Bundle savedInstanceState;

    private class CallLogAdapter extends CursorAdapter {

        /**
         * Per-adapter lookup caches keyed by number. A null result is stored too, and containsKey
         * tells a cached null from a missing entry, so each number is looked up once.
         */
        private HashMap<String, String> nameCache = new HashMap<String, String>();
        private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

        public CallLogAdapter(Cursor c) {
            super(getActivity(), c, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true when this row's day, formatted as "dd, MMM yyyy", differs from the previous
         * row's day, or when there is no previous row. Example: rows at 3 May 10:00 and 3 May
         * 09:00 give false for the second row.
         */
        public boolean isHeader(Cursor cur) {
            int position = cur.getPosition();
            DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");

            String nextDate = formatter.format(cur.getLong(cur.getColumnIndex("date")));
            String prevDate = "";
            // At position 0 this move fails, prevDate stays empty, and the first row always gets a
            // header.
            if (cur.moveToPosition(position - 1))
                prevDate = formatter.format(cur.getLong(cur.getColumnIndex("date")));
            // Moving back is required, because a failed move to -1 leaves the cursor before the
            // first row while the caller goes on reading this row.
            cur.moveToPosition(position);
            if (prevDate.equalsIgnoreCase("") || !nextDate.equalsIgnoreCase(prevDate)) {
                return true;
            }
            return false;
        }

        @Override
        public void bindView(final View rowView, Context context, Cursor cursor) {
            if (cursor == null)
                return;

            final ViewHolder holder = (ViewHolder) rowView.getTag();

            // Recomputed on every bind because recycled views keep the value from the row they
            // showed before.
            holder.headerVisible = isHeader(cursor);
            loadRowData(holder, cursor);
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            new ViewHolder();
            LayoutInflater inflater = getLayoutInflater(savedInstanceState);
            View v = null;

            v = inflater.inflate(R.layout.calllog_items_tigo, null);

            final ViewHolder holder = new ViewHolder();
            holder.selectCheckBox = (CheckBox) v.findViewById(R.id.item_select);
            holder.logItem = (LinearLayout) v.findViewById(R.id.log_item);
            holder.headerVisible = isHeader(cur);
            holder.headerText = (TextView) v.findViewById(R.id.header);

            holder.nameText = (TextView) v.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) v.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) v.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            holder.headerLayout = (LinearLayout) v.findViewById(R.id.header_spec);
            holder.durationText = (TextView) v.findViewById(R.id.pcl_duration);
            v.setTag(holder);
            return v;
        }

        /**
         * Fills one row from the cursor's current position: selection checkbox, day header, check
         * state, time, duration and click handlers. Contact name and photo are filled later by
         * runnables posted to the handler.
         */
        private void loadRowData(final ViewHolder holder, Cursor cur) {

            // Captured on every bind so that onLoadFinished can restore this scroll position after
            // a reload.
            selection = callog.getFirstVisiblePosition();
            View v = callog.getChildAt(0);
            view_y = (v == null) ? 0 : v.getTop();
            if (viewAllCheckboxesAccessNumber) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                // Below API 21 the checkbox uses the system holo check drawable, looked up by
                // name.
                if (Build.VERSION.SDK_INT < 21) {
                    int drawableResId = Resources.getSystem().getIdentifier(
                            "btn_check_holo_light", "drawable", "android");
                    holder.selectCheckBox.setButtonDrawable(drawableResId);
                }
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
                // Hidden checkboxes are also unchecked so no stale tick shows when selection mode
                // is entered again.
                holder.selectCheckBox.setChecked(false);
            }
            // Reload once the last loaded row is shown
            if ((cur.getPosition() == num_row - 1) && !stop) {
                // num_row - 1 is the index of the last row. With 20 rows, binding row 19 restarts
                // the loader. If the reload again gives 20 rows, stop becomes true and binding row
                // 19 no longer restarts it.
                getLoaderManager().restartLoader(0, null, AccessNumberHistoryFragmentOld.this);
            }
            if (holder.headerVisible) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
                Date date = new Date(cur.getLong(cur.getColumnIndex("date")));
                String dateString = formatter.format(date);
                String today = formatter.format(new Date());
                // Yesterday is now minus 86,400,000 ms, formatted to a day string, so both labels
                // compare calendar days rather than exact times.
                String yesterday = formatter.format(new Date(System.currentTimeMillis()
                        - (1000 * 60 * 60 * 24)));
                if (dateString.equals(today)) {
                    dateString = getString(R.string.today);
                } else if (dateString.equals(yesterday)) {
                    dateString = getString(R.string.yesterday);
                }
                holder.headerText.setText(dateString);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
            final String number = cur.getString(cur.getColumnIndex("number"));
            final String duration = cur.getString(cur.getColumnIndex("duration"));
            cur.getInt(cur.getColumnIndex("type"));
            long date = cur.getLong(cur.getColumnIndex("date"));
            // rowId is set before setChecked, so any listener still attached from an earlier bind
            // reads this row's id from the holder.
            holder.rowId = cur.getLong(cur.getColumnIndex("_id"));
            if (checkedItems.contains(holder.rowId)) {
                holder.selectCheckBox.setChecked(true);
            } else {
                holder.selectCheckBox.setChecked(false);
            }
            holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                    new Date(date)));
            holder.typeIcon.setBackgroundResource(R.drawable.outgoing_call);
            // Name lookup runs after this bind returns, on the handler's thread, and writes into
            // the captured holder.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name = null;
                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(getActivity(), number);
                        nameCache.put(number, name);
                    } else {
                        name = nameCache.get(number);
                    }
                    // Without a contact name, the number takes the name slot and the unknown label
                    // takes the number slot.
                    if (name == null || name.equals("")) {
                        holder.nameText.setText(number);
                        holder.numberText.setText(getString(R.string.unknown));
                    } else {
                        holder.nameText.setText(name);
                        holder.numberText.setText(number);
                    }
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap photo = null;
                    if (!imageCache.containsKey(number)) {
                        photo = ContactEngine.loadContactPhoto(getActivity(), number);
                        imageCache.put(number, photo);
                    } else {
                        photo = imageCache.get(number);
                    }
                    if (photo == null)
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    else {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                                getResources(), photo);
                        // A radius of half the larger side makes a square photo round; for
                        // example, 96x96 gives 48.
                        drawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
                        holder.contactImage.setImageDrawable(drawable);
                    }
                }
            });
            // The duration column must hold a whole number; other text makes Long.parseLong throw
            // NumberFormatException.
            holder.durationText.setText(Util.getCallThroughDuration(Long.parseLong(duration))
                    .toString());
            holder.logItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For the "unknown" number, the text currently shown in the name view is
                    // passed on instead of the raw column value.
                    if (number.equalsIgnoreCase("unknown")) {
                        updateNumber(holder.nameText.getText().toString());
                    } else {
                        updateNumber(number);
                    }

                }
            });
            holder.logItem.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Assumes the checkbox sits exactly two levels below the row view that carries
                    // the ViewHolder tag.
                    ViewHolder vh = (ViewHolder) ((View) (buttonView.getParent().getParent()))
                            .getTag();
                    if (checkedItems.contains(vh.rowId) && !isChecked) {
                        checkedItems.remove(vh.rowId);
                        // Unchecking any row also clears select-all, so the delete button then
                        // deletes by the listed ids.
                        if (selectAllCheckbox.isChecked()) {
                            selectAllCheckbox.setChecked(false);
                        }
                    } else if (!checkedItems.contains(vh.rowId) && isChecked) {
                        checkedItems.add(vh.rowId);
                    }
                }
            });
        }
    }

    /**
     * Caches a row's child views and the _id of the row last bound into it. It is stored as the
     * row view's tag.
     */
    static class ViewHolder {
        public LinearLayout logItem;

        public boolean headerVisible;
        public TextView headerText;

        public TextView nameText;
        public ImageView typeIcon;
        public TextView numberText;
        public TextView timeText;
        public ImageView contactImage;
        public LinearLayout headerLayout;
        public TextView durationText;
        public CheckBox selectCheckBox;
        public long rowId;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assigns the static field, so newView inflates with this state.
        this.savedInstanceState = savedInstanceState;

        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        layout.findViewById(R.id.take_action).setOnClickListener(this);
        SelectAllHeader = (LinearLayout) layout.findViewById(R.id.select_all_header);
        selectAllCheckbox = (CheckBox) layout.findViewById(R.id.edit_option_select_all);
        if (Build.VERSION.SDK_INT < 21) {
            int drawableResId = Resources.getSystem().getIdentifier("btn_check_holo_light",
                    "drawable", "android");
            selectAllCheckbox.setButtonDrawable(drawableResId);
        }
        // When onClick runs, the checkbox has already toggled. If it is now checked, every one of
        // num_row rows of the cursor field is walked to collect its _id, and the cursor is rewound
        // afterwards. The cursor must be non-null and hold at least num_row rows.
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAllCheckbox.isChecked()) {
                    selectAllCheckbox.setChecked(true);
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
                callLogAdapter.notifyDataSetChanged();

            }
        });
        checkedItems = new ArrayList<Long>();
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // Needs the layout inflated in onCreateView, which runs before this callback.
        initViewElements();
    }

    // Whenever the user long-presses a list items, this method will be called to popup the context
    // menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // contextMenuInfo.id is the adapter row id, which a CursorAdapter takes from the _id
            // column. The single id is passed as a one-element delimited string.
            case R.id.delete_item:

                // This represents a call log item, which will be deleted from the app's call log
                AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                if (contextMenuInfo != null) {
                    long id = contextMenuInfo.id;
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs("" + id);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * The handler is created first because displayCallLogs and every bind post work to it.
     */
    public void initViewElements() {
        handler = new Handler();
        callog = (ListView) layout.findViewById(R.id.list_call_logs);
        callLogAdapter = new CallLogAdapter(null);
        callog.setAdapter(callLogAdapter);
        registerForContextMenu(callog);
        displayCallLogs();
    }

    private void displayCallLogs() {
        // initLoader is posted so it runs after the current lifecycle callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, AccessNumberHistoryFragmentOld.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader does not query anything; it returns the fragment's cursor field, setting
        // num_row off the main thread and registering the cursor against CALL_LOG_URI.
        return new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {

                if (cursor != null) {
                    num_row = cursor.getCount();
                    registerContentObserver(cursor, DataHelper.CALL_LOG_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Example: the first load has 30 rows against 0, so scroll is restored, prev_num_row
        // becomes 30 and stop stays false. A reload that again has 30 rows sets stop to true.
        callLogAdapter.swapCursor(c);
        if (num_row != prev_num_row) {
            callog.setSelectionFromTop(selection, view_y);
            prev_num_row = num_row;
            count++;
            stop = false;
        } else {
            stop = true;
        }
    }

    /**
     * Requires the hosting activity to have a RootActivity parent; a missing parent or one of
     * another type throws.
     */
    private void updateNumber(String number) {
        ((RootActivity) getActivity().getParent()).updateNumber(number);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference when the loader resets.
        callLogAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_action:
                // Joins the checked ids with commas; for example, [4, 9, 12] gives "4,9,12".
                String itemIDs = "";
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (itemIDs.length() == 0) {
                        itemIDs = itemIDs + checkedItems.get(i);
                    } else {
                        itemIDs = itemIDs + "," + checkedItems.get(i);
                    }
                }
                // With select-all ticked, deleteCalltroughCallLogs is called instead of deleting
                // the listed ids.
                if (selectAllCheckbox.isChecked()) {
                    DataHelper.getInstance(getActivity()).deleteCalltroughCallLogs();
                } else {
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(itemIDs);
                }
                SelectAllHeader.setVisibility(View.GONE);
                selectAllCheckbox.setChecked(false);
                callLogAdapter.notifyDataSetChanged();
                // Leaves selection mode and clears checkedItems, but only if selection mode is on.
                removeAllCheckboxes();
                break;
        }
    }

    /**
     * Toggles selection mode. It only turns on when a loaded cursor has rows.
     */
    public void viewAllCheckboxes() {
        // Selection mode is entered only when the cursor field holds at least one row; otherwise
        // the call does nothing.
        if (!viewAllCheckboxesAccessNumber) {
            if (cursor != null && cursor.getCount() != 0) {
                viewAllCheckboxesAccessNumber = true;
                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);
                // Both entering and leaving selection mode set the same background on the
                // activity's delete button.
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(
                        R.drawable.delete_button_selector);
                callLogAdapter.notifyDataSetChanged();
            }
        } else {
            removeAllCheckboxes();
        }
    }

    /**
     * Does nothing unless selection mode is on. Otherwise it hides the select-all header, clears
     * the checked ids and rebinds rows so their checkboxes disappear.
     */
    public void removeAllCheckboxes() {

        if (viewAllCheckboxesAccessNumber) {
            viewAllCheckboxesAccessNumber = false;
            SelectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(
                    R.drawable.delete_button_selector);
            checkedItems.clear();
            callLogAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume leaves selection mode, so checks never survive leaving and returning to the
        // screen.
        removeAllCheckboxes();
    }
}
