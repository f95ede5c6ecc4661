/*
 * Shows the SMS log as a list grouped under day headers, loading rows in growing pages and
 * offering a checkbox mode that deletes logs by number or all at once. A loader asks DataHelper
 * for count*NUM_COUNT rows, and onLoadFinished swaps the result into SMSHistoryAdapter. When
 * binding reaches the last loaded row, the loader restarts with a larger limit, until a load
 * brings no new rows. checkedItems holds the numbers picked in delete mode and is shared by the
 * row checkboxes, the select-all checkbox and the delete action, while a local broadcast receiver
 * updates the balance text and registration icon.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SMSHistoryFragmentActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created in initViewElements; setBalance and setRegistrationButton post through it, so
	 * neither may run before initViewElements.
	 */
	private Handler handler = null;
	/**
	 * Together with view_y, holds the first visible position and its top offset, captured on every
	 * bind and restored after a page load so the list does not jump.
	 */
	private int selection = 0;
	/**
	 * Page multiplier: the first load asks for 1*50 = 50 rows, and each load that gains rows
	 * increments it, so the next asks for 100.
	 */
	private int count = 1;
	private final int NUM_COUNT = 50;
	private int num_row = 0;
	private int prev_num_row = 0;
	private int view_y=0;
	/**
	 * Set when a load returns the same row count as the previous one; it stops loadRowData from
	 * restarting the loader.
	 */
	private boolean stop = false;
	ListView historyList;
	private Button delete_sms_log;
	SMSHistoryAdapter smsAdapter;
	private ViewPager viewPager;
	private FragmentPagerAdapter adapter;
	private ArrayList<String> checkedItems = null;
	private boolean selectAll = false;
	private LinearLayout SelectAllHeader;
    private Cursor cursor = null;
	/**
	 * True while delete mode shows the row checkboxes and the select-all header.
	 */
	private boolean viewAllCheckboxesSMSLog = false;
	private CheckBox selectAllCheckbox;
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			Bundle bundle = intent.getExtras();
			// A balance extra is checked first, so an intent carrying both keys only updates the
			// balance.
			if (bundle != null) {
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				}
				else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					setRegistrationButton(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_history_layout);
		
		initViewElements();
		// Registered after initViewElements because the handlers it triggers post through the
		// handler created there.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		// Shows the current static values at once, before any broadcast arrives.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}
	
	public void initViewElements() {
		handler = new Handler();
		historyList = (ListView)findViewById(R.id.sms_history);
		smsAdapter = new SMSHistoryAdapter(null);
		historyList.setAdapter(smsAdapter);
		historyList.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		historyList.setFastScrollEnabled(true);
		// Loader id 0 is the same id that loadRowData restarts for paging.
		getSupportLoaderManager().initLoader(0, null, this);
		
		delete_sms_log = (Button) findViewById(R.id.delete_sms_log);
		delete_sms_log.setOnClickListener(this);
		
		((Button) findViewById(R.id.take_action)).setOnClickListener(this);
		SelectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
		selectAllCheckbox = (CheckBox) findViewById(R.id.edit_option_select_all);
		selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click has already toggled the box, so isChecked is the new state. The
				// select-all header is only shown when the cursor has rows, so cursor is set here;
				// each of the num_row loaded numbers is copied into checkedItems.
				if (selectAllCheckbox.isChecked()) {
					selectAllCheckbox.setChecked(true);
					 cursor.moveToFirst();
					checkedItems.clear();
					 for (int i=0; i < num_row;i++){
						 String number=cursor.getString(cursor.getColumnIndex("number"));
						 checkedItems.add(number);
							cursor.moveToNext();
					 }
					 // Leaves the shared cursor back at its first row.
					 cursor.moveToFirst();
				} else {
					selectAllCheckbox.setChecked(false);
					checkedItems.clear();
				}
				smsAdapter.notifyDataSetChanged();
			}
		});
		
		// Created last; only the listeners above read it, and they run later.
		checkedItems = new ArrayList<String>();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SQLiteCursorLoader(this) {
			@Override
			public Cursor loadInBackground() {
				Cursor c = null;
				try {
					// The limit grows with count, e.g. count 3 asks for 150 rows.
					c = DataHelper.getInstance(getContext()).getSmsLogsInThread(count * NUM_COUNT);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (c != null) {
					// Forces the query to run here on the background thread rather than on first
					// access on the UI thread.
					c.getCount();
					// Reloads when data under SMS_LOG_URI changes.
					this.registerContentObserver(c, DataHelper.SMS_LOG_URI);
				}
				return c;
			}
		};
	}


	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		this.cursor = arg1;
		// A null cursor keeps the previous num_row.
		if (arg1 != null) {
			num_row = arg1.getCount();
		}
		smsAdapter.swapCursor(arg1);
		// Example: 50 rows arrive, 50 != 0, so prev becomes 50 and count 2; binding row 49 asks
		// for 100, and if 73 exist count becomes 3; binding row 72 asks for 150, gets 73 again,
		// and stop ends paging.
		if (num_row != prev_num_row) {
			historyList.setSelectionFromTop(selection, view_y);
			
			prev_num_row = num_row;
			count++;
			stop= false;
		} else {
			stop = true;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference once the loader's cursor is released.
		smsAdapter.swapCursor(null);
	}
	public void setBalance(final String text) {
		// Posting lets the broadcast receiver call this without touching the view directly.
		handler.post(new Runnable() {

			@Override
			public void run() {
				((TextView) findViewById(com.pushwoosh.R.id.info)).setText(text);
			}
		});
	}
	
	public void setRegistrationButton(boolean flag) {
		final int resId;
		// The flag picks the active or inactive drawable for the status image.
		if (flag) {
			resId = R.drawable.active;
		} else {
			resId = R.drawable.inactive;
		}
		handler.post(new Runnable() {
            
            @Override
            public void run() {
            	((ImageView)findViewById(R.id.registration_status)).setBackgroundResource(resId);
            }
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_sms:
			Intent in = new Intent(this, NewSMSActivity.class);
			startActivity(in);
			break;
		
		case R.id.delete_sms_log:
			viewAllCheckboxes();
			break;
			
		case R.id.take_action:
			// Joins the checked numbers with commas, e.g. ["123","456"] becomes "123,456".
			String number="";
			for(int i=0;i<checkedItems.size();i++)
			{
				if(number.length()==0)number+=checkedItems.get(i);
				else
					number+=","+checkedItems.get(i);
				
			}
			// Select-all wins and deletes every log, whatever checkedItems holds.
			if(selectAllCheckbox.isChecked()){
				DataHelper.getInstance(this).deleteAllSMSLogs();
			}
			else{
				DataHelper.getInstance(this).deleteSMSLogsByDelimitedContactNumbers(number);
			}
			
			// Leaves delete mode and clears the selection.
			removeAllCheckboxes();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Toggles delete mode: it enters only when loaded rows exist; otherwise, or when already in
	 * the mode, it leaves.
	 */
	public void viewAllCheckboxes(){
		if (!viewAllCheckboxesSMSLog && this.cursor!= null && this.cursor.getCount()!=0) {
			viewAllCheckboxesSMSLog = true;
			SelectAllHeader.setVisibility(View.VISIBLE);
			selectAllCheckbox.setChecked(false);
			findViewById(R.id.delete_sms_log).setBackgroundResource(android.R.drawable.ic_delete);
			smsAdapter.notifyDataSetChanged();
		} else {
			removeAllCheckboxes();
		}
	}
	/**
	 * A no-op outside delete mode, so onResume can call it every time.
	 */
	public void removeAllCheckboxes() {
		if (viewAllCheckboxesSMSLog) {
			viewAllCheckboxesSMSLog = false;
			checkedItems.clear();
			SelectAllHeader.setVisibility(View.GONE);
			findViewById(R.id.delete_sms_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			smsAdapter.notifyDataSetChanged();
		}
	}
	
	public class SMSHistoryAdapter extends CursorAdapter {

		/**
		 * Keyed by number; null results are stored too, so the containsKey check stops a contact
		 * with no photo or name from being looked up again. Both maps live as long as the adapter.
		 */
		private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
		private HashMap<String, String> nameCache = new HashMap<String, String>();
		
		public SMSHistoryAdapter(Cursor cursor) {
			super(SMSHistoryFragmentActivity.this, cursor, false);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Compares the day string of this row with the previous row's; the first row fails
		 * moveToPosition(-1), leaves date empty and so gets a header. The cursor is put back at
		 * its original position before returning.
		 */
		public boolean isHeader(Cursor cursor){
    		int curPosition=cursor.getPosition();
    		SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
    		String today=dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			String date="";
			if(cursor.moveToPosition(curPosition-1)){
				date = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			cursor.moveToPosition(curPosition);
			if(date.equalsIgnoreCase("") || !today.equalsIgnoreCase(date)){
    			return true;
    		}
    		else{
    			return false;
    		}
    	}
		
		@Override
		public void bindView(View arg0, Context arg1, Cursor cursor) {
			if (cursor == null) {
				return;
			}

			ViewHolder holder = (ViewHolder) arg0.getTag();
			
			// Recomputed on each bind because recycled views move between rows.
			holder.showHeader=isHeader(cursor);
			
			loadRowData(holder, cursor, arg0);
		}
		private void loadRowData(final ViewHolder holder, Cursor cursor, View view) {
			// Records scroll position on every bind, so onLoadFinished can restore it.
			selection = historyList.getFirstVisiblePosition();
			final View listView = historyList.getChildAt(0);
			view_y = (listView == null) ? 0 : listView.getTop();
			
			if (viewAllCheckboxesSMSLog) {
				holder.checkBox.setVisibility(View.VISIBLE);
			}else{
				// Outside delete mode every checkbox is hidden and cleared.
				holder.checkBox.setVisibility(View.GONE);
				holder.checkBox.setChecked(false);
			}
			int pos=cursor.getPosition();
			// Reaching the last loaded row loads the next page
			if (pos==num_row-1&&!stop) {
				getSupportLoaderManager().restartLoader(0, null, SMSHistoryFragmentActivity.this);
			}
			
			if(holder.showHeader)
			{
				holder.headerLayout.setVisibility(View.VISIBLE);
				// Labels the header Today or Yesterday when the day matches; otherwise the
				// formatted date stays. Yesterday is taken as now minus 24 hours.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
				String date = dateFormat.format(new Date(cursor.getLong(cursor
						.getColumnIndex("date"))));
				String currentDate = dateFormat.format(new Date());
				if (date.equals(currentDate)) {
					date = getString(R.string.today);
				} else {
					Date yesterday = new Date(
							System.currentTimeMillis() - (1000 * 60 * 60 * 24));
					String yesterdayDate = dateFormat.format(yesterday);
					if (date.equals(yesterdayDate)) {
						date = getString(R.string.yesterday);
					}
				}
				holder.headerText.setText(date);
			}
			else
			{
				holder.headerLayout.setVisibility(View.GONE);
			}
			
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final String content = cursor.getString(cursor.getColumnIndex("content"));
			final long type = cursor.getLong(cursor.getColumnIndex("type"));
			// Set before setChecked, so a listener left from the view's earlier row reads this
			// row's number; because the state mirrors checkedItems, that listener then changes
			// nothing.
			holder.number = number;
			if(checkedItems.contains(number)){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			final long date = cursor.getLong(cursor.getColumnIndex("date"));
			
			// Name lookup runs later on the handler's thread; a null or empty name shows the
			// number as the name and "unknown" below it.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					String nam = null;
					if (!nameCache.containsKey(number)) {
						nam = ContactEngine.getContactNamefromNumber(SMSHistoryFragmentActivity.this, number);
						nameCache.put(number, nam);
					} else {
						nam = nameCache.get(number);
					}
					if (nam == null || nam.equals("")) {
						holder.nameText.setText(number);
						holder.numberText.setText(R.string.unknown);
					} else {
						holder.nameText.setText(nam);
						holder.numberText.setText(number);
					}
				}
			});
			
			// Same deferral and caching for the contact photo, with a placeholder image when none
			// is found.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Bitmap cachedBitmap = null;
					if (!imageCache.containsKey(number)) {
						cachedBitmap = ContactEngine.loadContactPhoto(SMSHistoryFragmentActivity.this, number);
						imageCache.put(number, cachedBitmap);
					} else {
						cachedBitmap = imageCache.get(number);
					}
					if (cachedBitmap == null) {
						holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
					} else {
						holder.contactImage.setImageBitmap(cachedBitmap);
					}
				}
			});
			
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
			
			// The default icon stays for any type other than 0 (sent) or 1 (failed).
			holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			if (type == 0) {
				holder.typeIcon.setBackgroundResource(R.drawable.sms_successful);
			} else if (type == 1) {
				holder.typeIcon.setBackgroundResource(R.drawable.sms_failed);
			}
			
			// Content under 50 characters is shown whole; longer text is cut to 47 characters plus
			// "...", e.g. a 60-character message shows as 50.
			holder.contentText.setText(content.length() < 50 ? SmiledText.getSmiledText(SMSHistoryFragmentActivity.this, content) :
				SmiledText.getSmiledText(SMSHistoryFragmentActivity.this, content.substring(0, 47) + "..."));
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SMSHistoryFragmentActivity.this, ShowSMSDetailsActivity.class);
					intent.putExtra("number", number);
					intent.putExtra("message", content);
					intent.putExtra("status", type);
					intent.putExtra("date", date);
					
					startActivity(intent);
				}
			});
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The holder is read from the row view two levels above the checkbox, matching
					// the item layout's nesting. Unchecking any row also clears select-all.
					ViewHolder temp=(ViewHolder)((View)buttonView.getParent().getParent()).getTag();
					if (checkedItems.contains(temp.number) && !isChecked) {
						checkedItems.remove(temp.number);
						if (selectAllCheckbox.isChecked()) {
							selectAllCheckbox.setChecked(false);
						}
					} else if (!checkedItems.contains(temp.number) && isChecked) {
						checkedItems.add(temp.number);
					}
			
				}
			});
		
		}
		@Override
		public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
			// Builds the holder once per inflated view; bindView fills it and recomputes
			// showHeader for each row.
			final ViewHolder holder = new ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.sms_history_items, null);
			ViewHolder temp=holder;
			temp.showHeader = isHeader(arg1);
			temp.checkBox=(CheckBox) view.findViewById(R.id.item_select);
			temp.headerText = (TextView) view.findViewById(R.id.header);
			temp.nameText = (TextView) view.findViewById(R.id.pcl_name);
  			temp.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			temp.numberText = (TextView) view.findViewById(R.id.pcl_number);
			temp.timeText = (TextView) view.findViewById(R.id.pcl_time);
			temp.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			temp.contentText = (TextView) view.findViewById(R.id.pcl_duration);
  			temp.headerLayout = (LinearLayout) view.findViewById(R.id.header_spec);
			 
			view.setTag(holder);
			
			return view;
		}
		
	}

	/**
	 * Caches a row's child views, plus the number the checkbox listener uses to update
	 * checkedItems.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView numberText;
		TextView timeText;
		CheckBox checkBox;
		TextView contentText;
		TextView headerText;
		ImageView contactImage;
		ImageView typeIcon;
		LinearLayout headerLayout;
		String number;
		boolean showHeader;
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen always leaves delete mode and clears the selection.
		removeAllCheckboxes();
	}
}
