/*
 * Shows the combined message log as a day-grouped list that loads in the background from
 * DataHelper and can be filtered by the search box. It also has a selection mode for bulk deletion
 * and a button that starts group creation. The loader callbacks give each cursor to the adapter
 * and also keep it in fields that select-all and the selection toggle read. Binding the last row
 * restarts the loader until a reload returns the same row count. Checked rows are tracked as
 * numbers for one-to-one logs and as group ids for group logs, and the take-action button deletes
 * from those two lists.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class IMSHistoryFragment extends Fragment implements OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{

	private ViewGroup layout = null;
	private ListView imsHistory;
	private LinearLayout SelectAllHeader;
	private EditText search;
	private CursorAdapter adapter;
	private Handler handler = null;
	private Bundle savedInstanceState = null;
	
	/**
	 * Both caches are keyed by number and are created in the adapter constructor, so they exist
	 * only after onActivityCreated.
	 */
	private HashMap<String, String> nameCache;
	private HashMap<String, Bitmap> imageCache;
	
	private static final int REQUEST_SELECT_PEOPLE = 1001;	
	/**
	 * The first visible position and its top offset are saved on every bind and restored after a
	 * reload that changed the row count, so the list keeps its place instead of jumping to the
	 * top.
	 */
	private int selection = 0;
	private int count = 1;
		
	private ScrollManager mScrollManager;
	private final int NUM_COUNT = 50;	
	/**
	 * The row count of the newest cursor and of the last load whose count changed; comparing them
	 * decides whether paging continues.
	 */
	private int num_row = 0;
	private int prev_num_row = 0;
	private int view_y = 0;
	String searchQuery;		
	/**
	 * Set when a reload returns the same count as the previous load; while true, binding the last
	 * row no longer restarts the loader.
	 */
	private boolean stop = false;
	/**
	 * Numbers of checked one-to-one rows; group rows go to checkedItemsGroup instead, keyed by
	 * group id.
	 */
	private ArrayList<String> checkedItems = null;
	private ArrayList<String> checkedItemsGroup = null;
	private CheckBox selectAllCheckbox;
	private boolean selectAll = false;
	private Cursor cursor = null;
	private boolean viewAllCheckboxesIMSLog = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		layout = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);	
		
		search = (EditText) layout.findViewById(R.id.searchText);
		search.addTextChangedListener(new SearchTextWatcher());
		
		((ImageButton) layout.findViewById(R.id.create_group_button)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				createGroup();
			}
		});
		
		final Button take_action = (Button) layout.findViewById(R.id.take_action);
		take_action.setOnClickListener(this);
		
		SelectAllHeader = (LinearLayout) layout.findViewById(R.id.select_all_header);
		selectAllCheckbox = (CheckBox) layout.findViewById(R.id.edit_option_select_all);	
		
		checkedItems = new ArrayList<String>();
		checkedItemsGroup = new ArrayList<String>();
		
		return layout;
	}
	
	private void createGroup()
	{	
		Intent intent = new Intent(getActivity(), IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", true);
		// The result comes back in onActivityResult with the same request code, carrying the
		// chosen numbers and group name.
		startActivityForResult(intent, REQUEST_SELECT_PEOPLE);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // The loader starts here, before onActivityCreated builds the adapter; onLoadFinished
        // needs the adapter to exist when results arrive.
        getLoaderManager().initLoader(0, null, this);
        // Registered in onCreate and unregistered in onDestroy so the receiver's life matches the
        // fragment's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReceiver);
    }
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		handler = new Handler();
		imsHistory = (ListView) layout.findViewById(R.id.ims_history);
		adapter = new IMSHistoryAdapter(null);
		mScrollManager = new ScrollManager(adapter);
		imsHistory.setOnScrollListener(mScrollManager);
		imsHistory.setAdapter(adapter);
		
		selectAllCheckbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (IMSHistoryFragment.this.selectAllCheckbox.isChecked()) {
					IMSHistoryFragment.this.selectAllCheckbox.setChecked(true);
					
					// This moves the same cursor the adapter binds from, so it is put back at the
					// first row after the loop.
					IMSHistoryFragment.this.cursor.moveToFirst();
					
					IMSHistoryFragment.this.checkedItems.clear();
					IMSHistoryFragment.this.checkedItemsGroup.clear();
					// Walks the first num_row rows, the count from the last finished load, and
					// adds the group id for group rows or the number otherwise. Both lists are
					// cleared first, so pressing select-all twice does not add duplicates.
					for (int i=0; i < num_row; i++)
					{
						if (cursor.getString(cursor.getColumnIndex("groupid")) != null)
						{
							IMSHistoryFragment.this.checkedItemsGroup.add(cursor.getString(cursor
									.getColumnIndex("groupid")));
						} else {
							IMSHistoryFragment.this.checkedItems.add(cursor.getString(cursor.getColumnIndex("number")));
						}

						cursor.moveToNext();
					}

					cursor.moveToFirst();
				} else {
					selectAllCheckbox.setChecked(false);
					IMSHistoryFragment.this.checkedItems.clear();
					IMSHistoryFragment.this.checkedItemsGroup.clear();
				}
				// Rebinding re-reads both lists, so every visible checkbox now matches the new
				// selection.
				adapter.notifyDataSetChanged();
			}
		});		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
                // Leaves selection mode whenever the fragment returns to the foreground, which
                // also drops any checked items.
                removeAllCheckboxes();
                
		hideKeypad();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		hideKeypad();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SQLiteCursorLoader(getActivity()){

			@Override
			public Cursor loadInBackground() {
				Cursor result = null;
				try {
					String query = null;
					if (search != null) {
						query = search.getText().toString();
					}
					// The query reads the search box text directly, not searchQuery; an empty box
					// loads every log, and any other text runs DataHelper.SearchMessage.
					if (query == null || query.equals("")) {
						result = DataHelper.getInstance(getActivity())
								.getCombinedMessageLogs();
					} else {

						result = DataHelper.getInstance(getActivity())
								.SearchMessage(query);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// The fragment-level `cursor` and `num_row` are set in onLoadFinished. Select-all
				// and viewAllCheckboxes read them, so they always reflect the cursor the adapter
				// shows. After an SQLException, null is returned.
				if (result != null) {
					// Reading the count makes the cursor run its query here, on the loader's
					// background thread, rather than on first use by the list.
					result.getCount();
					registerContentObserver(result, DataHelper.MESSAGE_URI);
				}
				return result;
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		cursor = data;
		// Example: the first load returns 40 rows and prev_num_row is 0, so the scroll position is
		// restored and stop becomes false. Binding row 39 then restarts the loader. If that reload
		// again returns 40, stop becomes true and the end of the list no longer triggers reloads.
		num_row = (data != null) ? data.getCount() : 0;
		if(num_row != prev_num_row){
		    imsHistory.setSelectionFromTop(selection, view_y);
			prev_num_row = num_row;
			count++;
			stop = false;
		}
		else{
			stop = true;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference when the loader resets.
		adapter.swapCursor(null);
	}
	
    public boolean onQueryTextChange(String newText) {
        // An empty or null text is treated as no filter. The loader restarts only when the filter
        // really changes, for example from null to text, from text to other text, or from text
        // back to empty.
        String newFilter = TextUtils.isEmpty(newText) ? null : newText;
        if (searchQuery == null && newFilter == null) {
            return true;
        }
        if (searchQuery != null && searchQuery.equals(newFilter)) {
            return true;
        }
        searchQuery = newFilter;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }
	
	private void hideKeypad() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs the search view from onCreateView, since its window token names the window whose
		// keyboard is hidden.
		inputManager.hideSoftInputFromWindow(search.getWindowToken(),
				InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode)
		{
		case REQUEST_SELECT_PEOPLE:
			if(resultCode == Activity.RESULT_OK)
			{
				// The list extra is turned into a String array before it is passed on with the
				// group name and the create_group flag.
				ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
				
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				intent.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
			}
			else if(resultCode == Activity.RESULT_CANCELED)
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	private void sendGroupIntentMessageToDialer(String[] numbers, String groupName) {
		
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

		// Packs a two-element array: the numbers joined by Util.join with ";", and the group name,
		// sent as the "creategroup" extra of a local broadcast.
		String[] reference = { Util.join(";", numbers) , groupName};

		intent.putExtra("creategroup", reference);

		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	private class SearchTextWatcher implements TextWatcher{
		
		@Override
		public void afterTextChanged(Editable arg0) {}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			// Every edit goes through onQueryTextChange, which restarts the loader only when the
			// filter text changes.
			onQueryTextChange(search.getText().toString());
		}		
  }

	static class ViewHolder {
		TextView headerText;
		CheckBox selectCheckbox;
		TextView nameText;
		ImageView typeIcon;
		TextView numberText;
		TextView timeText;
		ImageView contactImage;
		TextView messageContent;
		TextView notificationCount;
		LinearLayout headerLayout;
		LinearLayout contentLayout;
		String number;
		String groupId;

	}
	
	/**
	 * Built with a null cursor; the loader later supplies rows through swapCursor. autoRequery is
	 * false.
	 */
	private class IMSHistoryAdapter extends CursorAdapter
	{
		public IMSHistoryAdapter(Cursor c) {
			super(getActivity(), c, false);
			nameCache = new HashMap<String, String>();
			imageCache = new HashMap<String, Bitmap>();
		}
		
		/**
		 * Returns true when the row's date, formatted as day, month and year, differs from the
		 * previous row's. The first row has no previous row: moveToPosition(-1) fails, so b_month
		 * stays empty and a header is shown. The cursor is moved back because bindView reads from
		 * it afterwards.
		 */
		public boolean isHeader(Cursor c){
			int position = c.getPosition();
			DateFormat format = new SimpleDateFormat("dd, MMM yyyy");
			String c_month = format.format(c.getLong(c.getColumnIndex("date")));
			String b_month = "";
			
			if(c.moveToPosition(position-1))
				b_month = format.format(c.getLong(c.getColumnIndex("date")));
			c.moveToPosition(position);
			if(b_month.equalsIgnoreCase("") || !c_month.equalsIgnoreCase(b_month))
				return true;
			
			return false;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final ViewHolder holder = (ViewHolder) view.getTag();			
			
			// Records the current scroll position so that onLoadFinished can restore it after a
			// paging reload.
			selection = imsHistory.getFirstVisiblePosition();
			View v = imsHistory.getChildAt(0);
			view_y = (v == null) ? 0 : v.getTop();
			// Clears the recycled view's listener before any setChecked call below; otherwise the
			// old listener would run and change the lists for the row this view showed before.
			holder.selectCheckbox.setOnCheckedChangeListener(null);
			
                        if(viewAllCheckboxesIMSLog) {
                            holder.selectCheckbox.setVisibility(View.VISIBLE);
                        } else {
                            holder.selectCheckbox.setVisibility(View.GONE);
                            holder.selectCheckbox.setChecked(false);                            
                        }
				
			// Reaching the last loaded row asks for a reload unless the previous reload returned
			// no new rows.
			if(cursor.getPosition() == (num_row-1) && !stop)
			{
			    getLoaderManager().restartLoader(0, null, IMSHistoryFragment.this);
			}					
		
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
			
			if(isHeader(cursor)){
				holder.headerLayout.setVisibility(View.VISIBLE);
				DateFormat format = new SimpleDateFormat("dd, MMM yyyy");
				String header = format.format(date);
				// Today and yesterday are matched by comparing formatted strings, and yesterday is
				// now minus 86,400,000 ms. A header that matches neither keeps the formatted date.
				if(header.equals(format.format(new Date())))
					header = getString(R.string.today);
				else if(header.equals(format.format(new Date(System.currentTimeMillis()-(24*60*60*1000)))))
					header = getString(R.string.yesterday);
				holder.headerText.setText(header);
			}
			else
				holder.headerLayout.setVisibility(View.GONE);
			
			holder.number = number;
			holder.groupId = groupId;
			if(checkedItems.contains(number) || checkedItemsGroup.contains(groupId))
                            holder.selectCheckbox.setChecked(true);
                        else
                            holder.selectCheckbox.setChecked(false);
			
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
			
			// message type 0 is outgoing; 1 and 2 show the incoming icon
			if(messageType == 1)
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			else if(messageType == 0)
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
                        else if(messageType == 2)
                            holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			
			String name = null;
			// containsKey is used instead of a null check, so a number without a contact name is
			// cached as null and not looked up again on every bind.
			if (!nameCache.containsKey(number)) {
				name = ContactEngine.getContactNamefromNumber(getActivity(), number);
				nameCache.put(number, name);
			} else
				name = nameCache.get(number);

			// Group rows show the group name and participant count from DataHelper, not the
			// contact name.
			if (groupId != null) {
				holder.nameText.setText(DataHelper.getInstance(getActivity())
						.getGroupName(groupId));
				String[] participants = DataHelper.getInstance(getActivity())
						.getGroupNumbers(groupId);
				holder.numberText.setText(participants.length + " Participants");
			} else {
				// A number with no contact name shows the number as the name and the unknown label
				// under it.
				if (name == null || name.equals("")) {
					holder.nameText.setText(number);
					holder.numberText.setText(getString(R.string.unknown));
				} else {
					holder.nameText.setText(name);
					holder.numberText.setText(number);
				}
			}
			
			Bitmap image = null;
			// Thumbnails are cached in the same way as names, null included; only the
			// image_updated broadcast replaces an entry.
			if(!imageCache.containsKey(number)){
				image = ProfilePicUploadDownloadHelper.getContactThumbnailImage(context, number, 96, 96);
				imageCache.put(number, image);
			}
			else{
				image = imageCache.get(number);
			}
			if (groupId != null) {
				holder.contactImage
						.setImageResource(R.drawable.ic_action_group);
			} else if (image == null)
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			else
				holder.contactImage.setImageBitmap(image);

			setMessageContent(holder.messageContent, messageContent,
					messageType, deliveryStatus);

			int notification;
			if (groupId == null)
				notification = DataHelper.getInstance(getActivity()).getMessageNotification(number);
			else {
				notification = DataHelper.getInstance(getActivity())
						.getGroupMessageNotification(groupId);
			}
			// The badge is shown only for a positive count; zero or less hides it.
			if(notification > 0)
			{
				holder.notificationCount.setVisibility(View.VISIBLE);
				holder.notificationCount.setText(""+notification);
			}
			else
				holder.notificationCount.setVisibility(View.GONE);
			
			holder.contentLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					// A group row opens the conversation with its group id and participant
					// numbers, and any other row with its single number. The row's notification
					// count is then updated and the activity's notification is refreshed.
					intent.putExtra("_id", id);
					if (groupId != null) {
						intent.putExtra("groupid", groupId);
						String[] participants = DataHelper.getInstance(
								getActivity()).getGroupNumbers(groupId);
						intent.putExtra("selectednumbers", participants);
					} else {
						intent.putExtra("number", number);
					}
					startActivity(intent);
					if (groupId == null)
						DataHelper.getInstance(getActivity())
								.updateMessageNotification(number);
					else {
						DataHelper.getInstance(getActivity())
								.updateGroupMessageNotification(groupId);
					}
					((IMSFragmentActivity) (getActivity())).showNotification();
				}
			});
			
			holder.selectCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Reads the row's holder through the checkbox's grandparent tag, so the
					// checkbox must sit exactly two levels below the item's root view. The
					// closed-over groupId decides which list is changed.
					ViewHolder viewparent = (ViewHolder)((View)buttonView.getParent().getParent()).getTag();
					
					if(groupId == null)
					{
						// The contains checks keep each number or group id in its list at most
						// once, however often the listener fires.
						if(!checkedItems.contains(viewparent.number) && isChecked)
							checkedItems.add(viewparent.number);
						else if(checkedItems.contains(viewparent.number) && !isChecked)
						{
							checkedItems.remove(viewparent.number);
							// Unchecking any single row also clears select-all. While select-all
							// is checked and no search filter is set, onClick deletes every log
							// regardless of the lists.
							if(selectAllCheckbox.isChecked())
								selectAllCheckbox.setChecked(false);
						}
					}
					else
					{
						if(!checkedItemsGroup.contains(viewparent.groupId) && isChecked)
							checkedItemsGroup.add(viewparent.groupId);
						else if(checkedItemsGroup.contains(viewparent.groupId) && !isChecked)
						{
							checkedItemsGroup.remove(viewparent.groupId);
							if(selectAllCheckbox.isChecked())
								selectAllCheckbox.setChecked(false);
						}
					}
				}
			});
			
		}
		
		private void setMessageContent(TextView messageContent, String content, int messageType, int delivery_status)
		{
			// Content starting with "[file]:" shows a transfer-status string chosen by message
			// type and delivery status instead of the text. Outgoing rows map 200 and 404 to their
			// strings and any other status to the ongoing string. Incoming rows map only 200, 1000
			// and 404, and any other status leaves the text unchanged.
			if(content.startsWith("[file]:"))
			{
				if(messageType == 0)
				{
					if(delivery_status == 200)
						messageContent.setText(R.string.ft_sending_successful);
					else if(delivery_status == 404)
						messageContent.setText(R.string.ft_sending_failed);
					else
                        messageContent.setText(R.string.ft_sending_ongoing);							
				}
				else if(messageType == 1)
				{
					if(delivery_status == 200)
                        messageContent.setText(R.string.ft_receiving_sucessful);
					else if(delivery_status == 1000)
						messageContent.setText(R.string.ft_receiving_ongoing);
					else if(delivery_status == 404)
						messageContent.setText(R.string.ft_receiving_failed);
				}
			}
			else
				messageContent.setText(SmiledText.getSmiledText(getActivity(), content));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			// Each new row gets a ViewHolder stored as its tag, so bindView and the checkbox
			// listener can reach the child views without calling findViewById again.
			View view = getLayoutInflater(savedInstanceState).inflate(R.layout.ims_history_items, null);
			ViewHolder holder = new ViewHolder();
			holder.headerText = (TextView) view.findViewById(R.id.pcl_header);
			holder.selectCheckbox = (CheckBox) view.findViewById(R.id.item_select);
			holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			holder.messageContent = (TextView) view.findViewById(R.id.pcl_duration);
			holder.notificationCount = (TextView) view.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
			view.setTag(holder);
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false tells the ListView that some rows may be disabled.
			return false;
		}
		
	}

    @Override
    public void onClick(View view) {
    	switch(view.getId())
		{
			case R.id.take_action:
			  String numbers_to_delete = "";
			  
			  // Joins the checked numbers with commas; for example, a list of two numbers becomes
			  // "first,second", and an empty list gives "".
			  for (int i = 0; i < checkedItems.size(); i++) {
			      if (numbers_to_delete.length() != 0) {
			    	  numbers_to_delete += "," + checkedItems.get(i);
			      } else {
			    	  numbers_to_delete += checkedItems.get(i);
			      }
			    }
			  
			  String group_ids_to_delete = "";
			  
			  // Group ids are joined the same way into a separate comma-separated string.
			  for (int i = 0; i < checkedItemsGroup.size(); i++) {
			      if (group_ids_to_delete.length() != 0) {
			    	  group_ids_to_delete += "," + checkedItemsGroup.get(i);
			      } else {
			    	  group_ids_to_delete += checkedItemsGroup.get(i);
			      }
			    }
			  
			  // With select-all checked and no search filter, both IMS and group logs are wiped
			  // entirely and the built lists are ignored.
			  if(this.selectAllCheckbox.isChecked() && TextUtils.isEmpty(searchQuery))
			  {
				  DataHelper.getInstance(getActivity()).deleteAllIMSLogs();
				  DataHelper.getInstance(getActivity()).deleteAllGroupMessagesLogs();
			  }
			  else
			  {
				  DataHelper.getInstance(getActivity()).deleteIMSLogByDelimitedNumbers(numbers_to_delete);
				  DataHelper.getInstance(getActivity()).deleteGroupMessageLogByDelimitedGroupIDs(group_ids_to_delete);
			  }
              
		    ((IMSFragmentActivity) (getActivity())).showNotification();
			  
			  // Leaves selection mode after the delete, which clears both lists and rebinds the
			  // rows.
			  removeAllCheckboxes();
			  
			  break;
		}
    }
    
    /**
     * Toggles selection mode. It does not enter the mode when the last load returned zero rows
     * or no load has finished yet.
     */
    public void viewAllCheckboxes()
    {
	// Entering selection mode shows the select-all header unchecked, switches the delete icon, and
	// rebinds so that every row shows its checkbox. A second call leaves the mode.
	if(!viewAllCheckboxesIMSLog){
		if(cursor != null && cursor.getCount()!=0)
			viewAllCheckboxesIMSLog = true;
		else {
			return;
		}
		
		SelectAllHeader.setVisibility(View.VISIBLE);
		selectAllCheckbox.setChecked(false);
		getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
		adapter.notifyDataSetChanged();
	}
	else{
		removeAllCheckboxes();
	}
    }

    /**
     * Does nothing unless selection mode is on. The checked lists are cleared.
     */
    public void removeAllCheckboxes(){
	if(viewAllCheckboxesIMSLog){
		viewAllCheckboxesIMSLog = false;
		checkedItems.clear();
		checkedItemsGroup.clear();
		SelectAllHeader.setVisibility(View.GONE);
		// Puts back the normal delete icon in the hosting activity's view, which viewAllCheckboxes
		// changed on entry.
		getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
		adapter.notifyDataSetChanged();
	}
    }
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Bundle bundle = intent.getExtras();
    		if(bundle != null) {
    			// Refreshes the cached thumbnail for the number named in the extra, then rebinds
    			// so that visible rows pick up the new image.
    			if(bundle.containsKey("image_updated")){
    				String number = bundle.getString("image_updated");
    				Bitmap image = ProfilePicUploadDownloadHelper.getContactThumbnailImage(context, number, 96, 96);
    				imageCache.put(number, image);
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}

   };
}
