/*
 * Hosts a three-page phone book (all contacts, favourites and subscribed numbers) in a ViewPager
 * with a row of clickable tab headers, and shows a balance line and a status line above it.
 * Balance and status arrive as local broadcasts. The receiver registered in onCreate hands them to
 * updateBalance or updateDisplayStatus, which store the text in fields and post a runnable to the
 * handler that sets the views. onResume reloads both lines from the shared preferences file. Tab
 * clicks move the pager, and the page-change listener restyles the headers, so both paths must
 * agree on page indices 0, 1 and 2.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class PhoneBookFrargment extends Fragment implements View.OnClickListener, OnContactClickedListener {
	/**
	 * With only three pages, a limit of 4 keeps every page attached once it is created, so no page
	 * is torn down while swiping.
	 */
	private static final int OFF_SCREEN_PAGE_LIMIT = 4;
	private View mLayout;
	private TextView mContactsTab, mFavouriteTab;
	private ImageView mFriendsTab;
	private ShowFavoriteFragment showFavoriteFragment;
	private ContactViewFragment contactViewFragment;
	private ShowSubscribersFragment showSubscribersFragment;
	private ContactPagerAdapter adapter;
	private ViewPager viewPager;

	/**
	 * Latest status text, written by updateDisplayStatus and read by DisplayStatusRunnable when
	 * the handler runs it.
	 */
	private String status;
	TextView balanceView = null;
	TextView statusView = null;
	
	Button addContactButton = null;
	
	/**
	 * Assigned in onCreateView, so onResume and updateDisplayStatus need onCreateView to have run
	 * first.
	 */
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than onCreateView, so updates keep arriving while the view
		// is gone; onDestroy unregisters this same receiver object.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}
	
	/**
	 * Handles one message per broadcast: the balance key is checked first, so an intent carrying
	 * both keys only updates the balance, and intents without extras are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  Bundle bundle = intent.getExtras();
	        	if (bundle != null) {
	        		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
	        			updateBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));	        			
	        		} else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
	        			updateDisplayStatus(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
	        		}
	        	}        	
		  }
	};
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Every id looked up below (balance, status, pager, tabs, add button) must exist in this
		// layout.
		mLayout = inflater.inflate(R.layout.phonebook_main_tigo, container, false);
		
		preferences = getActivity().getApplicationContext().getSharedPreferences("MobileDialer", getActivity().MODE_PRIVATE);
		
		balanceView = (TextView) mLayout.findViewById(R.id.tv_header_balance);
		// The stored balance may contain HTML markup, so it is rendered through Html.fromHtml; a
		// missing value shows blank text.
		balanceView.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
		
		statusView = (TextView) mLayout.findViewById(R.id.status);
		
		setUpView();
		setTab();

		return mLayout;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Reloads both lines from preferences each time the fragment returns, so text written
    	// there while it was hidden is shown; the null checks cover a resume without a created
    	// view.
    	if(balanceView != null) {
    		balanceView.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
    	}
    	if(statusView != null) {
    		statusView.setText(preferences.getString("display_status", ""));
    	}
    }
    
    @Override
	public void onDestroy() {    
    	super.onDestroy();
    	// Must match the registration in onCreate, which used the same receiver field.
    	LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread creating the fragment, and posted
     * runnables run there.
     */
    private Handler handler = new Handler();
    
    /**
     * A single shared runnable: it reads balanceStr when it runs, so posts made before it runs all
     * show the latest value.
     */
    private DisplayInfoRunnable displayInfoRunnable = new DisplayInfoRunnable();
    
    private final class DisplayInfoRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if(balanceView != null) {
            	balanceView.setText(Html.fromHtml(balanceStr));
            }
        }
    }
	
    public void updateBalance(final String newBalance) 
    {	    	
    	// Example: newBalance "5.00" gives "<b>BALANCE</b>  5.00", shown with the label in bold.
    	// This value is not written to preferences, so onResume shows the stored balance_amount
    	// instead.
    	balanceStr = "<b>BALANCE</b>  " + newBalance;
    	
        updateDisplayInfo();
    }
    
    private void updateDisplayInfo() 
    {
    	// Queues the view update on the handler's thread instead of setting balanceView directly.
    	handler.post(displayInfoRunnable);
    }
    
    private String balanceStr = null;
    
    public void updateDisplayStatus(final String newStatus) 
    {	
    	Log.i("registration-acme", "[PhoneBookFragment] updateDisplayStatus ++ newStatus = " + newStatus);
    	status = newStatus;    	
    	// commit writes synchronously, so a later onResume reads this status even if the posted
    	// runnable has not run yet.
    	preferences.edit().putString("display_status", newStatus).commit();
    	handler.post(displayStatusRunnable);
    	Log.i("registration-acme", "[PhoneBookFragment] updateDisplayStatus --");
    }
    
    private DisplayStatusRunnable displayStatusRunnable = new DisplayStatusRunnable();
    private final class DisplayStatusRunnable implements Runnable
    {
    	@Override
    	public void run()
    	{
    		// Null until onCreateView sets it; a status received earlier is kept only in the field
    		// and in preferences.
    		if(statusView != null) {
    			statusView.setText(status);
    		}
    	}
    }
	
	private void setUpView() {
		viewPager = (ViewPager) mLayout.findViewById(R.id.viewPager);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		contactViewFragment = new ContactViewFragment();
		showFavoriteFragment = new ShowFavoriteFragment();
		mContactsTab = (TextView) mLayout.findViewById(R.id.all_tab);
		mFriendsTab = (ImageView) mLayout.findViewById(R.id.subscribed_numbers_tab);
		mFavouriteTab = (TextView) mLayout.findViewById(R.id.favourites_tab);		
		
		// When RootActivity.SCREEN_WIDTH is 480 or less, the two text tabs shrink to size 14 so
		// their labels fit.
		if(RootActivity.SCREEN_WIDTH<=480){
			mContactsTab.setTextSize(14);
			mFavouriteTab.setTextSize(14);
		}
		
		// Insertion order fixes the page indices used by onClick, onPageSelected and
		// onContactClicked: 0 contacts, 1 favourites, 2 subscribers.
		fragments.add(contactViewFragment);
		fragments.add(showFavoriteFragment);
		
				showSubscribersFragment = new ShowSubscribersFragment();
			fragments.add(showSubscribersFragment);
		
		adapter = new ContactPagerAdapter(fragments);
		viewPager.setAdapter(adapter);
		// The contacts tab is styled as selected by hand below to match this first page.
		viewPager.setCurrentItem(0);

		mContactsTab.setOnClickListener(this);
		mFriendsTab.setOnClickListener(this);
		mFavouriteTab.setOnClickListener(this);
		
		viewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
		
		mContactsTab.setBackgroundResource(R.drawable.viewpager_tab_background_selected);
		mContactsTab.setTextColor(getResources().getColor(R.color.white));
		
		addContactButton = (Button) mLayout.findViewById(R.id.add_contact);
		addContactButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Opens the system new-contact editor through ACTION_INSERT on the contacts URI;
				// no result is awaited.
				Intent intent = new Intent(Intent.ACTION_INSERT,	ContactsContract.Contacts.CONTENT_URI);
				startActivity(intent);
			}			
		});
	}

	private void setTab() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is ViewPager.SCROLL_STATE_IDLE: once a swipe settles, a visible
				// scroll_text view is hidden, and the null check covers a layout without that
				// view.
				if(state==0){
					View viewText = mLayout.findViewById(R.id.scroll_text);
					if(viewText!=null && viewText.getVisibility()==View.VISIBLE)
						viewText.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Each case sets all three headers, so the look never depends on the previous
				// page; the add-contact button is hidden only on page 2. Indices outside 0 to 2
				// change nothing.
				switch (index) {
				case 0:					
					mContactsTab.setBackgroundResource(R.drawable.viewpager_tab_background_selected);
					mFriendsTab.setImageResource(R.drawable.tigo_segment_logo_pressed);
					mFriendsTab.setBackgroundResource(R.drawable.viewpager_tab_background_normal);
					mFavouriteTab.setBackgroundResource(R.drawable.viewpager_tab_background_normal);
					mContactsTab.setTextColor(getResources().getColor(R.color.white));
					mFavouriteTab.setTextColor(getResources().getColor(R.color.theme_color));
					addContactButton.setVisibility(View.VISIBLE);
					break;
				case 1:
					mContactsTab.setBackgroundResource(R.drawable.viewpager_tab_background_normal);
					mFriendsTab.setImageResource(R.drawable.tigo_segment_logo_pressed);
					mFriendsTab.setBackgroundResource(R.drawable.viewpager_tab_background_normal);
					mFavouriteTab.setBackgroundResource(R.drawable.viewpager_tab_background_selected);					
					mContactsTab.setTextColor(getResources().getColor(R.color.theme_color));
					mFavouriteTab.setTextColor(getResources().getColor(R.color.white));
					addContactButton.setVisibility(View.VISIBLE);
					break;
				case 2:
					mContactsTab.setBackgroundResource(R.drawable.viewpager_tab_background_normal);
					mFriendsTab.setImageResource(R.drawable.tigo_segment_logo);
					mFriendsTab.setBackgroundResource(R.drawable.viewpager_tab_background_selected);
					mFavouriteTab.setBackgroundResource(R.drawable.viewpager_tab_background_normal);
					mContactsTab.setTextColor(getResources().getColor(R.color.theme_color));
					mFavouriteTab.setTextColor(getResources().getColor(R.color.theme_color));
					addContactButton.setVisibility(View.INVISIBLE);
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Log.v("Tab id", "" + v.getId());
		int id = v.getId();
		// Tabs map to pages by id, not by screen order: the image tab opens page 2 and the
		// favourites tab page 1. Button visibility is set here to the same value onPageSelected
		// gives that page.
		if (id == R.id.all_tab) {
			viewPager.setCurrentItem(0);
			addContactButton.setVisibility(View.VISIBLE);
		} else if (id == R.id.subscribed_numbers_tab) {
			viewPager.setCurrentItem(2);
			addContactButton.setVisibility(View.INVISIBLE);
		} else if (id == R.id.favourites_tab) {
			viewPager.setCurrentItem(1);
			addContactButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Built on the child fragment manager, so the pages belong to this fragment; getItem hands out
	 * the prebuilt instances in list order.
	 */
	private class ContactPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments;

		public ContactPagerAdapter(ArrayList<Fragment> fragments) {
			super(getChildFragmentManager());
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	public void onContactClicked(int callForm) {//callForm is 1 if clicked from first list and 2 if clicked from second list
		//If in dual pane mode. Deselect one pane list if another is clicked.
		ShowDetailsFragment showDetails = (ShowDetailsFragment) getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.showdetails_fragment);
		if (showDetails != null) {
			// callForm 1 clears the favourites page (index 1) and 2 clears the contacts page
			// (index 0). instantiateItem returns the fragment the adapter already holds for that
			// index, and the casts rely on the page order set in setUpView. Other values do
			// nothing.
			if (callForm == 1) {
				Log.d("Jdoe","From Contact View");
				((ShowFavoriteFragment)adapter.instantiateItem(viewPager, 1)).deSelectContact();
			} else if (callForm == 2) {
				Log.d("Jdoe","From Show Fav");
				((ContactViewFragment)adapter.instantiateItem(viewPager, 0)).deSelectContact();
			}

		}
	}

	private void switchToDialPad() {
		
	}
}
