/*
 * Shows a paged, day-grouped list of call-through call log entries read from the app database,
 * with a contact name and photo for each row and a multi-select delete mode. initViewElements
 * starts a cursor loader that asks for NUM_COUNT times count rows. Whenever the adapter binds the
 * last loaded row while stop is false, it restarts that loader, so the list grows a page at a time
 * until a reload returns no new rows. The loader result lands in the cursor and num_row fields,
 * which the select-all checkbox and the delete button also use. Selected rows are tracked as _id
 * values in checkedItems.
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

public class AccessNumberHistoryFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    CallLogAdapter adapter;
    private ListView callog;
    private Handler handler = null;
    /**
     * Position of the first visible list row, captured on each bind and restored after the next
     * load so the list does not jump.
     */
    private int selection = 0;
    /**
     * Page multiplier for the loader query; it starts at 1 and goes up by one after each load that
     * changed the row count.
     */
    private int count = 1;
    // page size: each reload fetches NUM_COUNT more entries
    private final int NUM_COUNT = 50;
    private LinearLayout SelectAllHeader;
    private CheckBox selectAllCheckbox;
    /**
     * Row counts of the current and previous load. When they are equal, the last reload added
     * nothing and paging stops.
     */
    private int num_row = 0, prev_num_row = 0;
    /**
     * Top offset in pixels of the first visible child, paired with selection for
     * setSelectionFromTop.
     */
    private int view_y = 0;
    /**
     * Static, so it is shared by all instances of this fragment; newView passes it to
     * getLayoutInflater.
     */
    private static Bundle savedInstanceState;
    /**
     * Set once a reload returns the same row count as before; while true, binding the last row no
     * longer restarts the loader.
     */
    private boolean stop = false;
    /**
     * Row _id values the user has selected for deletion; created in onCreateView before any
     * checkbox can fire.
     */
    private ArrayList<Long> checkedItems = null;
    private boolean selectAll = false;
    private Cursor cursor = null;
    /**
     * True while delete mode is on, which shows the per-row checkboxes and the select-all header.
     */
    private boolean viewAllCheckboxesAccessNumber = false;

    private ViewGroup layout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button takeAction = layout.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);
        SelectAllHeader = layout.findViewById(R.id.select_all_header);

        selectAllCheckbox = layout.findViewById(R.id.edit_option_select_all);
        // Below API 21 the checkbox gets the platform holo light check drawable, looked up by name
        // in system resources.
        if (Build.VERSION.SDK_INT < 21) {
            int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            selectAllCheckbox.setButtonDrawable(resId);
        }
        // Select-all uses the cursor stored by onLoadFinished. It walks the first num_row rows
        // from the top, replaces checkedItems with their _id values, then returns the cursor to
        // the first row. Unchecking it empties the selection, and the data-set change rebinds rows
        // so each row checkbox matches checkedItems.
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
                adapter.notifyDataSetChanged();
            }
        });
        checkedItems = new ArrayList<Long>();
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Overwrites the static bundle with the one passed to this callback.
        this.savedInstanceState = savedInstanceState;

        // Needs layout, which onCreateView has already inflated by this point.
        initViewElements();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    /**
     * Delete removes only the long-pressed row. info.id is the adapter item id, which
     * CursorAdapter takes from the cursor's _id column, so it is passed as a single-id delimited
     * string. Any other menu item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(info.id + "");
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

    /**
     * The handler is created on the calling thread, which is the main thread in a fragment
     * callback. The adapter starts with no cursor and gets one from onLoadFinished.
     */
    public void initViewElements() {
        handler = new Handler();
        callog = layout.findViewById(R.id.list_call_logs);

        adapter = new CallLogAdapter(null);
        callog.setAdapter(adapter);
        //Registering context menu

        registerForContextMenu(callog);
        displayCallLogs();
    }

    private void displayCallLogs() {

        // initLoader is posted and so runs on a later main-thread message. Loader id 0 is shared
        // with restartLoader in the adapter, so each restart replaces this same loader.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, AccessNumberHistoryFragment.this);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // For take_action, the selected ids are joined with commas; for example, ids 12, 7 and 30
        // become "12,7,30". An empty string marks the first id, which gets no leading comma.
        int id = view.getId();
        switch (id) {
            case R.id.take_action:
                String checkedItemsLong = "";
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItemsLong.length() == 0)
                        checkedItemsLong += (checkedItems.get(i)) + "";
                    else
                        checkedItemsLong += ("," + checkedItems.get(i));
                }

                // With select-all checked, every call-through log is deleted through its own
                // method instead of the id list, which covers only the first num_row loaded rows.
                if (selectAllCheckbox.isChecked())
                    DataHelper.getInstance(getActivity()).deleteCalltroughCallLogs();
                else
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(checkedItemsLong);

                SelectAllHeader.setVisibility(View.GONE);
                selectAllCheckbox.setChecked(false);
                adapter.notifyDataSetChanged();
                // removeAllCheckboxes also clears checkedItems and leaves delete mode.
                removeAllCheckboxes();
                break;

            default:
                break;
        }

    }

    /**
     * Toggles delete mode. It enters the mode only when a loaded cursor has at least one row;
     * otherwise it does nothing. A second call leaves the mode.
     */
    public void viewAllCheckboxes () {

        if (viewAllCheckboxesAccessNumber == false) {

            if (cursor != null && cursor.getCount() != 0) {
                viewAllCheckboxesAccessNumber = true;
                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);
                // Looks the button up in the host activity's view hierarchy, not in this
                // fragment's layout.
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.delete_button_selector);
                adapter.notifyDataSetChanged();
            }
        }

        else {
            removeAllCheckboxes();
        }
    }

    /**
     * Does nothing unless delete mode is on, so it is harmless to call from onResume and after a
     * delete.
     */
    public void removeAllCheckboxes () {

        if (viewAllCheckboxesAccessNumber == true) {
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

        // Every return to the foreground leaves delete mode and drops any selection.
        removeAllCheckboxes();
    }

    /**
     * The caches map a phone number to its contact name and photo for the lifetime of the adapter.
     * Null results are stored too, so each number is looked up at most once. The false argument
     * turns off automatic requery; new data arrives through swapCursor.
     */
    private class CallLogAdapter extends CursorAdapter {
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
         * A row starts a new day group when it is the first row or its "dd, MMM yyyy" date differs
         * from the row above. Moving to position -1 fails for the first row, so previousDate stays
         * empty. For example, calls at 10:00 and 08:00 on the same day give the second row no
         * header. The cursor is moved back because the caller goes on reading the current row.
         */
        public boolean isHeader(Cursor cursor) {
            final int positon = cursor.getPosition();
            final DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            final String date = dateFormat.format(cursor.getLong(cursor.getColumnIndex("time")));
            String previousDate = "";
            if (cursor.moveToPosition(positon - 1)) {
                previousDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("time")));
            }
            cursor.moveToPosition(positon);
            if (previousDate.equalsIgnoreCase("") || !date.equalsIgnoreCase(previousDate)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Saves the scroll state on every bind, so onLoadFinished can restore it after swapping in
         * a larger cursor.
         */
        private void loadRowData(final ViewHolder holder, final Cursor cursor) {
            selection = callog.getFirstVisiblePosition();
            View v = callog.getChildAt(0);
            view_y = (v == null) ? 0 : v.getTop();
            if (viewAllCheckboxesAccessNumber) {
                holder.selectCheckbox.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < 21) {
                    int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
                    holder.selectCheckbox.setButtonDrawable(resId);
                }
            } else {
                holder.selectCheckbox.setVisibility(View.GONE);
                holder.selectCheckbox.setChecked(false);
            }
            // Binding the last loaded row requests the next page. With 37 rows in the database,
            // the first load returns 37 and count becomes 2. Binding row 36 restarts the loader,
            // which again returns 37, and stop becomes true.
            if (cursor.getPosition() == (num_row - 1) && !stop) {
                getLoaderManager().restartLoader(0, null, AccessNumberHistoryFragment.this);
            }
            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                final DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
                String date = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
                // The header label is compared as formatted dates. Yesterday is computed as now
                // minus 24 hours, then formatted the same way.
                if (date.equals(dateFormat.format(new Date()))) {
                    date = getString(R.string.today);
                } else if (date.equals(dateFormat.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)))) {
                    date = getString(R.string.yesterday);
                }
                holder.headerDate.setText(date);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            final int callType = cursor.getInt(cursor.getColumnIndex("type"));
            final long date = cursor.getLong(cursor.getColumnIndex("time"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            // holder.id is updated before the checkbox is set below. A listener left on a recycled
            // view then reads this row's id, and the new checked state already matches
            // checkedItems.
            holder.id = id;

            if(checkedItems.contains(id))
                holder.selectCheckbox.setChecked(true);
            else
                holder.selectCheckbox.setChecked(false);

            final DateFormat dateFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            holder.timeText.setText(dateFormat.format(new Date(date)));

            holder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_call);

            // The name lookup is posted to the main-thread handler and runs after binding. A
            // non-empty name goes in the name slot with the number below it; otherwise the number
            // takes the name slot and the second line shows the unknown label.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final String contactName;
                    if(!nameCache.containsKey(number)) {
                        contactName = ContactEngine.getContactNamefromNumber(getActivity(), number);
                        nameCache.put(number, contactName);
                    } else {
                        contactName = nameCache.get(number);
                    }
                    if (contactName != null && !contactName.equals("")) {
                        holder.nameText.setText(contactName);
                        holder.numberText.setText(number);
                    } else {
                        holder.nameText.setText(number);
                        holder.numberText.setText(getString(R.string.unknown));
                    }
                }
            });

            // Photos are drawn rounded with a corner radius of half the larger side, so a 96x96
            // photo gets radius 48 and shows as a circle. A null photo shows the placeholder
            // image.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp;
                    if(!imageCache.containsKey(number)) {
                        bmp = ContactEngine.loadContactPhoto(getActivity(), number);
                        imageCache.put(number, bmp);
                    } else {
                        bmp = imageCache.get(number);
                    }
                    if(bmp == null)
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    else {
                        RoundedBitmapDrawable  dr = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                        dr.setCornerRadius(Math.max(bmp.getWidth(), bmp.getHeight()) / 2.0f);
                        holder.contactImage.setImageDrawable(dr);
                    }
                }
            });

            // The duration column is read as a string and parsed as a long; Long.parseLong throws
            // on null or non-numeric text.
            holder.durationText.setText(Util.getCallThroughDuration(Long.parseLong(duration)).toString());

            holder.logItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // When the stored number is "unknown" in any letter case, the text now in the
                    // name view is sent instead of the number.
                    if (number.equalsIgnoreCase("unknown"))
                        updateNumber(holder.nameText.getText().toString());
                    else
                        updateNumber(number);
                }
            });

            // Returns false so the long press is not consumed by this listener.
            holder.logItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            // The holder is found through the tag on the checkbox's grandparent, so the checkbox
            // must sit two levels below the tagged row view. The contains checks keep ids unique.
            // remove is given a Long so that remove(Object) is called rather than remove(int
            // index). Unchecking any row also unchecks select-all.
            holder.selectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    View vg = (View) compoundButton.getParent().getParent();
                    ViewHolder tag = (ViewHolder) vg.getTag();
                    if (checkedItems.contains(tag.id) && checked==false) {
                        checkedItems.remove(Long.valueOf(tag.id));
                        if (selectAllCheckbox.isChecked())
                            selectAllCheckbox.setChecked(false);
                    } else if (checkedItems.contains(tag.id) == false && checked) {
                        checkedItems.add(tag.id);
                    }
                }
            });
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            if (cursor == null)
                return;
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.showHeader = isHeader(cursor);
            loadRowData(holder, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final ViewHolder holder = new ViewHolder();

            // Inflated with a null parent.
            final View view = getLayoutInflater(savedInstanceState).inflate(R.layout.calllog_items_tigo, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.selectCheckbox = (CheckBox) view.findViewById(R.id.item_select);
            viewHolder.logItem = (LinearLayout) view.findViewById(R.id.log_item);
            viewHolder.showHeader = isHeader(cursor);
            viewHolder.headerDate = (TextView) view.findViewById(R.id.header);
            viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.callTypeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.headerLayout = view.findViewById(R.id.header_spec);
            viewHolder.durationText = view.findViewById(R.id.pcl_duration);
            view.setTag(viewHolder);
            return view;
        }
    }

    /**
     * id holds the row's _id; the row checkbox listener reads it back through the view tag.
     */
    static class ViewHolder {
        TextView headerDate;
        TextView nameText;
        ImageView callTypeIcon;
        TextView numberText;
        TextView timeText;
        ImageView contactImage;
        LinearLayout headerLayout;
        LinearLayout logItem;
        boolean showHeader;
        TextView durationText;
        long id;
        CheckBox selectCheckbox;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor result = null;
                try {
                    // Fetches NUM_COUNT * count rows, so each reload re-queries every earlier page
                    // as well; count 3 asks for 150. The result is stored in the field on the main
                    // thread once loading finishes, so select-all can walk it.
                    result = DataHelper.getInstance(getContext()).getCallThroughCallLogs(NUM_COUNT* count);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (result != null) {
                    registerContentObserver(result, DataHelper.CALL_LOG_URI);
                }
                return result;
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null)
            num_row = cursor.getCount();
        adapter.swapCursor(cursor);
        if(num_row != prev_num_row) {
            callog.setSelectionFromTop(selection, view_y);
            prev_num_row = num_row;
            count++;
            stop = false;
        }
        else
            stop = true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter.
        adapter.swapCursor(null);
    }

    /**
     * The number goes to the parent of the host activity, cast to RootActivity, so the host must
     * be an embedded activity whose parent is a RootActivity.
     */
    private void updateNumber(String str) {
        ((RootActivity) getActivity().getParent()).updateNumber(str);
    }
}
