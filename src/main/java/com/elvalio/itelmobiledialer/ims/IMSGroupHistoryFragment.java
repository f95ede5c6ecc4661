/*
 * Shows the message logs, both group and single-number conversations, in a list backed by a cursor
 * loader that queries DataHelper, filtered by the search box when it has text. Each edit to the
 * search field goes to onQueryTextChange, which restarts the loader. onLoadFinished swaps the new
 * cursor into IMSHistoryAdapter and restores the scroll position that bindView recorded. A
 * checkbox mode, switched by viewAllCheckboxes and removeAllCheckboxes, collects checked group ids
 * in checkedItems, and the take-action button deletes those logs. The create-group button opens a
 * people picker, and its result starts SendMessageActivity for a new group.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class IMSGroupHistoryFragment extends Fragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Root view inflated in onCreateView; onActivityCreated looks up the list inside it, so
	 * onCreateView must run first.
	 */
	private ViewGroup layout = null;

	private Handler handler = null;
	
	private EditText search;

	private ListView imsHistory;
	private CursorAdapter adapter;
	private Bundle savedInstanceState = null;

	/**
	 * selection and view_y are written by bindView from the first visible row and its top offset,
	 * and onLoadFinished passes them to setSelectionFromTop so the list keeps its place after a
	 * reload.
	 */
	private int selection = 0;
	private int count = 1;
	private final int NUM_COUNT = 50;
	/**
	 * num_row is the row count of the current cursor and prev_num_row the count of the last load
	 * that changed it; comparing the two decides stop.
	 */
	private int num_row = 0;
	private int prev_num_row = 0;
	private int view_y = 0;
	/**
	 * True when a reload returned the same row count as before; bindView restarts the loader on
	 * reaching the last row only while this is false, so reloading ends once the count stops
	 * changing.
	 */
	private boolean stop = false;

	/**
	 * Group ids of rows checked in checkbox mode; onClick joins them into the deletion key. The
	 * checkbox listener checks contains before adding, so an id is held at most once.
	 */
	private ArrayList<String> checkedItems = null;
	private LinearLayout SelectAllHeader;
	private CheckBox selectAllCheckbox;
	private boolean selectAll = false;
	private static final int REQUEST_SELECT_PEOPLE  = 1001;
	/**
	 * Latest cursor from onLoadFinished, also read by select-all to collect every group id; null
	 * until the first load finishes.
	 */
	private Cursor cursor = null;
	/**
	 * Whether checkbox mode is on; bindView shows or hides each row's checkbox from it.
	 */
	private boolean viewAllCheckboxesIMSLog = false;
	private ScrollManager mScrollManager;

	/**
	 * Last search filter; onQueryTextChange stores null for empty text, and loadInBackground
	 * overwrites it from the search field.
	 */
	String searchQuery;
	/**
	 * Forwards every edit to onQueryTextChange with the field's whole current text, not just the
	 * changed part.
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			onQueryTextChange(search.getText().toString());
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the view is not attached here; the returned view is
		// attached by the fragment machinery.
		layout = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);

		search = (EditText) layout.findViewById(R.id.searchText);
		search.addTextChangedListener(new SearchTextWatcher());

		ImageButton createGroup = (ImageButton) layout
				.findViewById(R.id.create_group_button);
		
		
		
		// Starts the people picker with showgroupname set; its result comes back to
		// onActivityResult under REQUEST_SELECT_PEOPLE.
		createGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intentPickPeople = new Intent(getActivity(), IMSPeopleSelectionActivity.class);
				intentPickPeople.putExtra("showgroupname", true);
				startActivityForResult(intentPickPeople, REQUEST_SELECT_PEOPLE);
			}
		});
		
		Button takeAction_Button = (Button) layout
				.findViewById(R.id.take_action);
		// The take-action button is handled by this fragment's onClick, which deletes the checked
		// logs.
		takeAction_Button.setOnClickListener(this);
		SelectAllHeader = (LinearLayout) layout.findViewById(R.id.select_all_header);
		selectAllCheckbox = (CheckBox) layout.findViewById(R.id.edit_option_select_all);
		// A new empty list each time the view is created, so checks do not survive view
		// recreation.
		checkedItems = new ArrayList<String>();
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// Loader id 0 is shared with every restartLoader call, so each restart replaces this same
		// query.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		handler = new Handler();

		imsHistory = (ListView) layout.findViewById(R.id.ims_history);
		// The adapter starts with no cursor; rows appear once onLoadFinished swaps in the first
		// result.
		adapter = new IMSHistoryAdapter(null);
		mScrollManager = new ScrollManager(adapter);
		imsHistory.setOnScrollListener(mScrollManager);
		imsHistory.setAdapter(adapter);

		// When checked, walks the first num_row rows of the current cursor, collects each groupid
		// and rewinds; when unchecked, clears the list. notifyDataSetChanged makes bindView
		// re-tick every row from checkedItems.
		selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectAllCheckbox.isChecked()){
					selectAllCheckbox.setChecked(true);
					cursor.moveToFirst();
					checkedItems.clear();
					for(int i=0; i<num_row; i++){
						checkedItems.add(cursor.getString(cursor.getColumnIndex("groupid")));
						cursor.moveToNext();
					}
					cursor.moveToFirst();
				}
				else{
					selectAllCheckbox.setChecked(false);
					checkedItems.clear();
				}
				adapter.notifyDataSetChanged();
			}
		});


	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground leaves checkbox mode and hides the keyboard.
		removeAllCheckboxes();
		hideKeypad();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeypad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// The search field is read at load time, so a restart triggered by typing picks up the
		// newest text.
		return new SQLiteCursorLoader(getActivity()) {
			@Override
			public Cursor loadInBackground() {

				Cursor result = null;
				try {


					if (search != null) {
						searchQuery = search.getText().toString();
					}
					// Empty or missing text loads all group message logs; any other text goes to
					// SearchMessage.
					if (searchQuery == null || searchQuery.equals("")) {
						result = DataHelper.getInstance(getActivity())
								.getGroupMessageLogs();
					} else {
						result = DataHelper.getInstance(getActivity())
								.SearchMessage(searchQuery);
					}

				} catch (SQLException e) {
					// If the query throws, no cursor is returned.
					e.printStackTrace();
				}

				if (result != null) {
					// getCount makes the cursor run its query here, on the loader's background
					// thread, before the result reaches the UI; the observer is registered on
					// MESSAGE_URI.
					result.getCount();
					registerContentObserver(result,
							DataHelper.MESSAGE_URI);
				}
				return result;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

		cursor = arg1;
		// A null result counts as zero rows.
		num_row = (arg1 != null) ? arg1.getCount() : 0;
		adapter.swapCursor(arg1);

		// Example: the first load returns 20 rows against 0, so scroll is restored, prev_num_row
		// becomes 20 and stop is false; a later load that again returns 20 sets stop, and bindView
		// stops restarting the loader.
		if (num_row != prev_num_row) {
			imsHistory.setSelectionFromTop(selection, view_y);
			prev_num_row = num_row;
			count += 1;
			stop = false;
		} else {
			stop = true;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the cursor from the adapter when the loader is reset.
		adapter.swapCursor(null);
	}

	/**
	 * Returns true on every path. Empty text becomes null, so empty and null filters count as
	 * equal. Example: with searchQuery "ab", typing "abc" stores "abc" and restarts the loader,
	 * while a repeated "abc" does nothing.
	 */
	public boolean onQueryTextChange(String newText) {
		String newFilter = !TextUtils.isEmpty(newText) ? newText
				: null;
	    /* Don't do anything if the filter is empty  */
		if (searchQuery == null && newFilter == null) {
			return true;
		}
	    /* Don't do anything if the new filter is unchanged  */
		if (searchQuery != null && searchQuery.equals(newFilter)) {
			return true;
		}
		searchQuery = newFilter;

	    /* Restart the loader with the new filter */
		getLoaderManager().restartLoader(0, null, this);

		return true;
	}

	/**
	 * Hides the soft keyboard for the search field's window; it needs an attached activity and a
	 * created view.
	 */
	private void hideKeypad() {
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

	}

	/**
	 * Child views of one row, stored as the row's tag in newView so bindView skips lookups;
	 * groupId tells the checkbox listener which row a recycled view now shows.
	 */
	static class ViewHolder {
		TextView headerText;
		CheckBox selectCheckBox;
		TextView nameText;
		ImageView typeIcon;
		TextView numberText;
		TextView messageText;
		TextView notificationBadge;
		TextView timeText;
		ImageView contactImage;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
		String groupId;
	}
	
	/**
	 * Binds each cursor row to a row view. Contact names and photos are cached per number for the
	 * adapter's lifetime, so contact changes show only after a new adapter is made in
	 * onActivityCreated.
	 */
	private class IMSHistoryAdapter extends CursorAdapter {

		private HashMap<String,String> nameCache = new HashMap<String,String>();
		private HashMap<String,Bitmap> imageCache = new HashMap<String,Bitmap>();
		
		public IMSHistoryAdapter(Cursor c) {
			super(getActivity(), c, false);
		}

		/**
		 * Formats the current and previous rows' dates as day, month and year and compares them,
		 * so the first row and each day change get a header. Example: rows dated 3 Mar, 3 Mar, 2
		 * Mar give headers on rows 0 and 2. The cursor is moved back because bindView keeps
		 * reading the current row.
		 */
		public boolean isHeader(Cursor c) {
			int curPos = c.getPosition();
			SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
			Date dateCur = new Date(
					c.getLong(c.getColumnIndex("date")));
			String curDate = formatter.format(dateCur);
			String prevDate = "";
			if (c.moveToPosition(curPos - 1)) {
				Date datePrev = new Date(
						c.getLong(c.getColumnIndex("date")));
				prevDate = formatter.format(datePrev);
			}
			c.moveToPosition(curPos);
			return prevDate.equalsIgnoreCase("")
					|| !curDate.equalsIgnoreCase(prevDate);
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Recorded on every bind so onLoadFinished can restore the same scroll after a reload.
			selection = imsHistory.getFirstVisiblePosition();
			View v = imsHistory.getChildAt(0);
			view_y = (v == null) ? 0 : v.getTop();

			if (viewAllCheckboxesIMSLog) {
				holder.selectCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectCheckBox.setVisibility(View.GONE);
				holder.selectCheckBox.setChecked(false);
			}

			// Binding the last row while stop is false reloads, so rows keep being fetched as the
			// user reaches the end until the count stops changing.
			if (cursor.getPosition() == num_row - 1 && stop == false) {
				getLoaderManager().restartLoader(0, null, IMSGroupHistoryFragment.this);

			}
			final String number = cursor
					.getString(cursor.getColumnIndex("number"));
			String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			
			// Today and yesterday get labels; yesterday is now minus 24 × 3600 × 1000 = 86,400,000
			// ms, formatted with the same pattern.
			if (isHeader(cursor)) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
				String dateSt = formatter.format(date);
				String toDayDateString = formatter.format(new Date());
				String yesterDayDateString = formatter.format(new Date(
						System.currentTimeMillis() - 24 * 3600 * 1000));

				if (dateSt.equals(toDayDateString)) {
					dateSt = getString(R.string.today);
				} else if (dateSt.equals(yesterDayDateString)) {
					dateSt = getString(R.string.yesterday);
				}

				holder.headerText.setText(dateSt);

			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}

			// Recycled views keep their old check state, so it is reset from checkedItems on each
			// bind.
			holder.groupId = groupId;
			if(checkedItems.contains(groupId)){
				holder.selectCheckBox.setChecked(true);
			}
			else{
				holder.selectCheckBox.setChecked(false);
			}
			// Only the time is shown per row; the date appears in the header.
			String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date));
			holder.timeText.setText(time);
			
			// 1 and 2 are incoming types, 0 is outgoing
			if(messageType == 1){
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
				
			}else if(messageType == 0){
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
			}else if(messageType == 2)
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			
			// Failed or empty name lookups are cached as well, so each number is looked up once.
			String displayName = "";
			if(nameCache.containsKey(number)){
				displayName = nameCache.get(number);
			}
			else{
				displayName = ContactEngine.getContactNamefromNumber(getActivity(),
						number);
				nameCache.put(number, displayName);
			}
			
			// Group rows show the group name and participant count; other rows show the contact
			// name and number, or the number and "unknown".
			if(groupId!=null){
				holder.nameText.setText(DataHelper.getInstance(getActivity()).getGroupName(groupId));
				holder.numberText.setText(DataHelper.getInstance(getActivity()).getGroupNumbers(groupId).length + " Participants");
			}
			else if (displayName != null && !displayName.equals("")) {
				holder.nameText.setText(displayName);
				holder.numberText.setText(number);
			} else {
				holder.nameText.setText(number);
				holder.numberText.setText(getString(R.string.unknown));
			}
			Bitmap contactImg = null;
			// Null photo results are cached too, so a number without a photo is not queried again.
			if(imageCache.containsKey(number)){
				contactImg = imageCache.get(number);
			}
			else{
				contactImg = ContactEngine.loadContactPhoto(
						getActivity(), number);
				imageCache.put(number, contactImg);
			}
			// Group rows always use the group icon, whatever the photo cache holds.
			if(groupId!=null){
				holder.contactImage.setImageResource(R.drawable.ic_action_group);
			}
			else if (contactImg == null) {
				
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			} else {
				holder.contactImage.setImageBitmap(contactImg);
			}
			
			holder.messageText.setText(SmiledText.getSmiledText(context, messageContent));
			
			
			
			// Unread count is taken per number for single chats and per group id for groups; the
			// badge is hidden for zero or less.
			int messageNotification = 0;
			if(groupId == null)
				messageNotification = DataHelper.getInstance(getActivity()).getMessageNotification(number);
			else
				messageNotification = DataHelper.getInstance(getActivity()).getGroupMessageNotification(groupId);
			
			if(messageNotification > 0){
				holder.notificationBadge.setVisibility(View.VISIBLE);
				holder.notificationBadge.setText(""+messageNotification);
			}
			else{
				holder.notificationBadge.setVisibility(View.GONE);
			}
			// Opens SendMessageActivity with the row id and either the group id with its
			// participants or the number, then marks those messages read and refreshes the
			// notification. The host activity must be an IMSFragmentActivity.
			holder.contentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent smsActivity = new Intent(getActivity(),
							SendMessageActivity.class);
					smsActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					smsActivity.putExtra("_id", id);
					if(groupId!=null)
					{
						smsActivity.putExtra("groupid", groupId);
						smsActivity.putExtra("selectednumbers", DataHelper.getInstance(getActivity()).getGroupNumbers(groupId));
					}
					else
						smsActivity.putExtra("number", number);
					startActivity(smsActivity);
					if(groupId == null)
						DataHelper.getInstance(getActivity()).updateMessageNotification(number);
					else
						DataHelper.getInstance(getActivity()).updateGroupMessageNotification(groupId);
					((IMSFragmentActivity)getActivity()).showNotification();
				}
			});

			// The row's holder is found through the checkbox's grandparent tag, so the checkbox's
			// nesting in the row layout matters. Unchecking a row also unchecks select-all, so
			// onClick deletes by ids instead of deleting every log.
			holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					//add to checkedBoxes
					View linear = (View) buttonView.getParent().getParent();
					ViewHolder rowHolder = (ViewHolder) linear.getTag();
					if(checkedItems.contains(rowHolder.groupId)&&!check){
						checkedItems.remove(rowHolder.groupId);
						if(selectAllCheckbox.isChecked()){
							selectAllCheckbox.setChecked(false);
						}
					}
					else if(!checkedItems.contains(rowHolder.groupId)&&check){
						checkedItems.add(rowHolder.groupId);
					}
				}
			});
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Builds the holder once per row view; later binds reuse it through the tag.
			View v = getLayoutInflater(savedInstanceState).inflate(R.layout.ims_history_items, null);
			ViewHolder holder = new ViewHolder();
			holder.headerText = (TextView) v.findViewById(R.id.pcl_header);
			holder.selectCheckBox = (CheckBox) v.findViewById(R.id.item_select);
			holder.nameText = (TextView) v.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) v.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) v.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
			holder.messageText = (TextView) v.findViewById(R.id.pcl_duration);
			holder.notificationBadge = (TextView) v.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) v.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) v.findViewById(R.id.header);
			v.setTag(holder);
			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

	}

	/**
	 * Joins the numbers with ";" and broadcasts them locally with the group name; for example
	 * "111" and "222" with "Team" give creategroup = {"111;222", "Team"}.
	 */
	private void sendGroupIntentMessageToDialer(String numbers[], String groupName) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		String result = Util.join(";", numbers);
		intent.putExtra("creategroup", new String[] { result, groupName });
		LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(intent);

	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.take_action){
			String keyString = "";

			for(int i = 0; i<checkedItems.size(); i++){
				if(keyString.length()==0){
					keyString = keyString + checkedItems.get(i);
				}
				else
					keyString = keyString + "," + checkedItems.get(i);
			}
			// A checked select-all with no search text deletes every group message log, not just the listed ids.
			// Otherwise only the comma-joined ids are deleted, for example "g1,g2,g3". An empty
			// selection passes "".
			if(selectAllCheckbox.isChecked() && TextUtils.isEmpty(search.getText().toString())){
				DataHelper.getInstance(getActivity()).deleteAllGroupMessageLogs();
			}
			else{
				DataHelper.getInstance(getActivity()).deleteGroupMessageLogByDelimitedGroupIDs(keyString);
			}
			((IMSFragmentActivity)getActivity()).showNotification();
			removeAllCheckboxes();
		}
	}

	/**
	 * Toggles checkbox mode. It turns on only when the cursor has rows, showing the select-all
	 * header and switching the host's delete icon; a second call turns it off through
	 * removeAllCheckboxes.
	 */
	public void viewAllCheckboxes() {

		if (viewAllCheckboxesIMSLog == false) {
			if (cursor != null && cursor.getCount() != 0) {

				viewAllCheckboxesIMSLog = true;
				SelectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckbox.setChecked(false);
				getActivity().findViewById(R.id.delete_ims_log)
						.setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else {
			removeAllCheckboxes();
			return;
		}

		return;
	}

	/**
	 * Does nothing when the mode is already off; otherwise clears checks, hides the header,
	 * restores the delete icon and rebinds rows so their checkboxes hide and uncheck.
	 */
	public  void removeAllCheckboxes() {
		if (viewAllCheckboxesIMSLog == true) {
			viewAllCheckboxesIMSLog = false;
			checkedItems.clear();
			SelectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_ims_log)
					.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}


	}

	/**
	 * On OK, copies the picked numbers into an array and opens SendMessageActivity in create-group
	 * mode with the group name; a cancel shows a toast, and other request codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_PEOPLE) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> participants = data.getStringArrayListExtra("selectednumbers");
				String groupname = data.getStringExtra("groupname");
				
				Log.d("MobileDialer", "Selected numbers " + participants);

				Intent sendActivityIntent = new Intent(getActivity(), SendMessageActivity.class);
				String[] participantArray = new String[participants.size()];
				participants.toArray(participantArray);
				sendActivityIntent.putExtra("selectednumbers", participantArray);
				sendActivityIntent.putExtra("groupname", groupname);
				sendActivityIntent.putExtra("create_group", true);
				startActivity(sendActivityIntent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
}
