/*
 * Hosts a three-page ViewPager for messages, group messages and status, keeps three tab labels
 * styled to match the current page, and starts new conversations. onCreate looks up the views,
 * setUpView builds the fragments and selects page 0, and setTab then installs the page listener.
 * Tab and button taps arrive through onClick. The create button opens a people picker, and
 * onActivityResult turns its result into a SendMessageActivity launch for either one number or a
 * new group. Back and notification actions are passed to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.calllog.CallLogFragmentPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class IMSFragmentActivity extends FragmentActivity {

	private ViewPager viewPager;

	private TextView messagesTab, groupMessagesTab, statusTab;
 
	private Button deleteMessage, createNewMessage,delete_ims_log;
	private FragmentPagerAdapter adapter;
	/**
	 * Page order follows insertion order in addFragments: 0 is history, 1 is group history and 2
	 * is status. The index checks in onPageSelected, onClick and the delete case all rely on this
	 * order.
	 */
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private IMSHistoryFragment mIMSHistoryFragment = null;
	private IMSGroupHistoryFragment mIMSGroupHistoryFragment = null;
	private IMSStatusFragment mIMSStatusFragment = null;
	/**
	 * Links the request started by create_new_button to its result in onActivityResult.
	 */
	private static final int REQUEST_SELECT_PEOPLE = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_main_layout);

		messagesTab = (TextView) findViewById(R.id.messages);
		groupMessagesTab = (TextView) findViewById(R.id.group_messages);
		statusTab = (TextView) findViewById(R.id.status);
		deleteMessage = (Button) findViewById(R.id.delete_ims_log);
		createNewMessage = (Button) findViewById(R.id.create_new_button);
		// setUpView must run first, because setTab attaches its listener to the viewPager that
		// setUpView looks up.
		setUpView();
		setTab();

	}

	/**
	 * Creates the three page fragments and adds them to fragments in page order. It also keeps a
	 * typed reference to each one for direct calls such as removeAllCheckboxes and
	 * viewAllCheckboxes.
	 */
	private void addFragments() {
		mIMSHistoryFragment = new IMSHistoryFragment();
		fragments.add(mIMSHistoryFragment);
		mIMSGroupHistoryFragment = new IMSGroupHistoryFragment();
		fragments.add(mIMSGroupHistoryFragment);
		mIMSStatusFragment = new IMSStatusFragment();
		fragments.add(mIMSStatusFragment);

		adapter = new CallLogFragmentPagerAdapter(getSupportFragmentManager(), fragments);

	}

	@Override
	protected void onResume() {
		// Clears any pending instant-message notification each time this screen returns to the
		// foreground.
		CustomNotification customNotification = CustomNotification
				.getNotificationInstance(this);
		customNotification.cancelIMNotification();
		super.onResume();
	}

	private void setUpView() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		addFragments();
		adapter = new CallLogFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		// No page listener is attached yet, so the selected look of the first tab is applied
		// directly here.
		viewPager.setCurrentItem(0);
		messagesTab
				.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
		messagesTab.setTextColor(getResources()
				.getColor(android.R.color.white));

	}

	private void setTab() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int scrollState) {
				// The idle state clears the checkboxes of the history fragment, and the start of a
				// drag clears those of the group history fragment, whichever page is involved.
				switch (scrollState) {
				case ViewPager.SCROLL_STATE_IDLE:
					mIMSHistoryFragment.removeAllCheckboxes();
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					mIMSGroupHistoryFragment.removeAllCheckboxes();
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					messagesTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
					groupMessagesTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
					statusTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_right);
					messagesTab.setTextColor(getResources().getColor(
							android.R.color.white));
					groupMessagesTab.setTextColor(getResources().getColor(
							android.R.color.black));
					statusTab.setTextColor(getResources().getColor(
							android.R.color.black));
					setVisibileDeleteAndCreateNewButtons();
					break;
				case 1:
					messagesTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_left);
					groupMessagesTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
					statusTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_right);
					messagesTab.setTextColor(getResources().getColor(
							android.R.color.black));
					groupMessagesTab.setTextColor(getResources().getColor(
							android.R.color.white));
					statusTab.setTextColor(getResources().getColor(
							android.R.color.black));
					setVisibileDeleteAndCreateNewButtons();
					break;
				case 2:
					messagesTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_left);
					groupMessagesTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
					statusTab
							.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
					messagesTab.setTextColor(getResources().getColor(
							android.R.color.black));
					groupMessagesTab.setTextColor(getResources().getColor(
							android.R.color.black));
					statusTab.setTextColor(getResources().getColor(
							android.R.color.white));
					setInVisibileDeleteAndCreateNewButtons();
					break;
				}

			}
		});

	}

	/**
	 * Dispatches on the clicked view's id. The three tab cases restyle the tabs and move the
	 * pager. When the page actually changes, onPageSelected also runs and sets the button
	 * visibility.
	 */
	public void onClick(View v) {
		Log.v("Tab id", "" + v.getId());
		switch (v.getId()) {
		case R.id.messages:
			messagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			groupMessagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			statusTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			messagesTab.setTextColor(getResources().getColor(
					android.R.color.white));
			groupMessagesTab.setTextColor(getResources().getColor(
					android.R.color.black));
			statusTab.setTextColor(getResources().getColor(
					android.R.color.black));
			viewPager.setCurrentItem(0);
			break;
		case R.id.group_messages:
			messagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			groupMessagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			statusTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			messagesTab.setTextColor(getResources().getColor(
					android.R.color.black));
			groupMessagesTab.setTextColor(getResources().getColor(
					android.R.color.white));
			statusTab.setTextColor(getResources().getColor(
					android.R.color.black));
			viewPager.setCurrentItem(1);
			break;
		case R.id.status:
			messagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			groupMessagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			statusTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			messagesTab.setTextColor(getResources().getColor(
					android.R.color.black));
			groupMessagesTab.setTextColor(getResources().getColor(
					android.R.color.black));
			statusTab.setTextColor(getResources().getColor(
					android.R.color.white));
			viewPager.setCurrentItem(2);
			break;
		case R.id.delete_ims_log:
			// Only pages 0 and 1 have checkboxes to reveal. On page 2, onPageSelected has already
			// hidden the buttons, and this case does nothing.
			int id = viewPager.getCurrentItem();

			if (id == 0) {
				mIMSHistoryFragment.viewAllCheckboxes();
			} else if (id == 1) {
				mIMSGroupHistoryFragment.viewAllCheckboxes();
			}

			break;
		case R.id.create_new_button:
			Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
			intent.putExtra("showgroupname", true);
			startActivityForResult(intent, REQUEST_SELECT_PEOPLE);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and switches to the dial pad of the parent RootActivity. Every other
		// key returns false without being passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switchToDialPad();// RootActivity
			return true;
		}
		return false;
	}

	/**
	 * This method and showNotification both cast getParent() to RootActivity, so this activity
	 * must run as a child of one.
	 */
	public void switchToDialPad() {
		((RootActivity) getParent()).switchToDialPad();
	}

	public void showNotification() {
		((RootActivity) getParent()).showTabNotification();
	}

	private void setInVisibileDeleteAndCreateNewButtons() {
		deleteMessage.setVisibility(View.GONE);
		createNewMessage.setVisibility(View.GONE);
	}

	private void setVisibileDeleteAndCreateNewButtons() {
		deleteMessage.setVisibility(View.VISIBLE);
		createNewMessage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_PEOPLE) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> selectedNumbers = data
						.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
				Intent sendIntent = new Intent(this,
						SendMessageActivity.class);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// Exactly one number opens a single chat under the "number" extra. Any other
				// count, including zero, is sent as an array together with the group name and
				// create_group set to true. For example, three picked numbers become a String[3].
				if (selectedNumbers.size() == 1) {
					sendIntent.putExtra("number", selectedNumbers.get(0));
				} else {
					sendIntent.putExtra("selectednumbers", selectedNumbers
							.toArray(new String[selectedNumbers.size()]));
					sendIntent.putExtra("groupname", groupName);
					sendIntent.putExtra("create_group", true);
				}
				startActivity(sendIntent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, R.string.selection_cancelled,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Results from requests other than the people picker are passed on to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
