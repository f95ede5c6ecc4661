/*
 * Lets the user pick phone-book contacts and either invite them or share a number with them, by
 * SMS through a backend API or by email through a send intent. The activity hosts one list
 * fragment in a single-page pager. The fragment loads contacts with a cursor loader filtered by a
 * search box, and a cursor adapter owned by the activity keeps the ticked contact ids as rows are
 * reused. When a button is pressed, the fragment copies that id list into the activity's
 * checkedIds, and the dialogs and send methods read it from there, so that copy must happen before
 * any dialog is shown. A local broadcast receiver and a main-thread handler keep the balance text
 * and registration icon current, and a second path posts a form-encoded request to an invite web
 * service and then shows a closing dialog.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.HTTPUtil;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.MySSLSocketFactory;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;
import com.tune.Tune;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ShareDIDFriendsActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Holds the fragment the pager returns; it is set either in setUpView or, after recreation, by
	 * onAttachFragment when the fragment manager restores the earlier instance.
	 */
	private InviteFriendsFragment inviteFriendsFragment;
	private String mUserName;
	private SharedPreferences preferences;

	private Handler handler;
	private ViewPager viewPager;
	private FragmentPagerAdapter adapter;
	/**
	 * Static so the adapter's row binding can check the list's scroll state; it is assigned in the
	 * fragment's initViewElements, which must run before any row is bound.
	 */
	private static ScrollManager mScrollManager;

	/**
	 * Ids for the managed dialogs built in onCreateDialog; the two _NUMBER ids ask for one typed
	 * address, and the other two act on the ticked contacts.
	 */
	private static final int SEND_SMS = 101;
	private static final int SEND_EMAIL = 102;
	private static final int SEND_SMS_NUMBER = 103;
	private static final int SEND_EMAIL_NUMBER = 104;

	/**
	 * Application context stored by the fragment's onCreateView and read by transform and the
	 * adapter to load resources and contact photos; it is static so the static nested fragment can
	 * assign it.
	 */
	private static Context context;
	private String didNumber;
	/**
	 * True when the starting intent carried a did_number extra; it picks the fragment title and
	 * the success text, and it is passed on to the share API call.
	 */
	public boolean isForDidShare;

	/**
	 * Listens on the dialpad filter for balance and registration updates; when both keys are
	 * present, only the balance is handled.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null) {
				return;
			}
			
			Bundle data = intent.getExtras();
			
			if (data != null) {
				if (data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					String balance = data.getString("com.elvalio.itelmobiledialer.message.update_balance");
					
					setBalance(balance);
				} else if(data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					boolean registered = data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
					setRegistrationButton(registered);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setUpView runs after super.onCreate, by which time any fragment restored from saved
		// state has gone through onAttachFragment, so no second copy is created.
		setContentView(R.layout.invite_friends_main_layout);
		setUpView();

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
		mUserName = preferences.getString("username", "");

		// The presence of the extra, not its value, switches between sharing a number and a plain
		// invite.
		if (getIntent().hasExtra("did_number")) {
			didNumber = getIntent().getStringExtra("did_number");
			isForDidShare = true;
		} else {
			isForDidShare = false;
		}

		// Created before the receiver is registered and before setBalance and
		// setRegistrationButton run, since both post to this handler.
		handler = new Handler();

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// Seeds the header from the current static values so it shows something before any
		// broadcast arrives.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);

		// The registration icon is hidden when getStunInfo reports VOIP as false.
		if (!SIPProvider.getStunInfo().VOIP) {
			ImageView registrationStatus = (ImageView) findViewById(R.id.registration_status);
			registrationStatus.setVisibility(ImageView.INVISIBLE);
		}

		// permitAll lets main-thread code do network work without StrictMode objecting; the invite
		// request posted through inviteRunnable runs on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters before super.onDestroy, pairing with the registration in onCreate, so the
		// receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		// Captures a fragment the framework re-attaches after recreation, so the pager's getItem
		// returns that instance instead of a fresh one.
		if (fragment instanceof InviteFriendsFragment) {
			inviteFriendsFragment = (InviteFriendsFragment) fragment;
		}
	}

	private void setUpView()
	{
		viewPager = this.findViewById(R.id.viewPager);
		if (inviteFriendsFragment == null) {
			inviteFriendsFragment = new InviteFriendsFragment();
		}

		// The pager has one page, and any position maps to the same fragment instance.
		adapter = new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int pos)
			{
				switch (pos) {
				case 0:
				default:
					return inviteFriendsFragment;
				}
			}

			@Override
			public int getCount()
			{
				return 1;
			}

		};
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
	}

	/**
	 * Builds the managed dialogs. Callers call removeDialog first, so this runs again on each show
	 * and reads the current checkedIds instead of reusing a cached dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
		case SEND_SMS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon).setMessage(getString(R.string.send_sms_confirmation)).setTitle(getString(R.string.send_sms_title)).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sendSMS(checkedIds);
				}
			}).setNegativeButton(getString(R.string.no_button), null);
			dialog = builder.create();
			break;

		case SEND_EMAIL:
			// Contacts with no email are dropped; if none remain, a toast is shown and null is
			// returned, so no dialog appears.
			ArrayList<String> emails = new ArrayList<String>();
			for (int i = 0; i < checkedIds.size(); ++i) {
				String email = ContactEngine.getContactEmailFromId(this, checkedIds.get(i));
				if (email != null) {
					emails.add(email);
				}
			}
			if (emails.size() == 0) {
				Toast.makeText(this, getString(R.string.no_email_alert), Toast.LENGTH_LONG).show();
				break;
			}

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setIcon(R.drawable.icon).setMessage(getString(R.string.send_email_confirmation)).setTitle(getString(R.string.send_email_title)).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Finishes the activity right after handing the addresses to the mail intent.
					sendEmail(checkedIds);
					finish();
				}
			}).setNegativeButton(getString(R.string.no_button), null);
			dialog = builder1.create();
			break;

		case SEND_SMS_NUMBER:
			dialog = createSMSDialogue(getString(R.string.enter_number_title), getString(R.string.enter_number_content));
			break;

		case SEND_EMAIL_NUMBER:
			dialog = createEmailDialogue(getString(R.string.enter_email_title), getString(R.string.enter_email_content));
			break;
		}

		return dialog;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back_button) {
			onBackPressed();
		}
	}

	/**
	 * Resolves one address per ticked contact, skipping nulls, and passes them all as recipients
	 * of one ACTION_SEND intent that carries only a subject; it returns without starting anything
	 * when no contact has an email.
	 */
	private void sendEmail(ArrayList<Long> ids)
	{
		ArrayList<String> emails = new ArrayList<String>();
		for (int i = 0; i < ids.size(); ++i) {
			String email = ContactEngine.getContactEmailFromId(this, ids.get(i));
			if (email != null) {
				emails.add(email);
			}
		}
		if (emails.size() == 0) {
			return;
		}

		String[] to = emails.toArray(new String[emails.size()]);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

		startActivity(emailIntent);
	}

	/**
	 * Comma-joined numbers that sendWebServiceRequestForSMSInvite reads as the phone list
	 * parameter.
	 */
	private String smsInviteList = "";

	/**
	 * Resolves each ticked contact to a number and appends the numbers to smsInviteList. It then
	 * posts inviteRunnable to the main handler, so the progress dialog and web request run after
	 * this method returns, and records analytics events.
	 */
	private void sendSMS(ArrayList<Long> ids)
	{
		ArrayList<String> phones = new ArrayList<String>();
		for (int i = 0; i < ids.size(); ++i) {
			String number = ContactEngine.getContactNumberFromId(this, ids.get(i));
			if (number != null) {
				phones.add(number);
			}
		}
		if (phones.size() == 0) {
			return;
		}

		String to[] = phones.toArray(new String[phones.size()]);

		// Example: numbers 111 and 222 add "111,222," and the substring then drops the trailing
		// comma, giving "111,222"; the early return above keeps this from running with no numbers.
		for (int i = 0; i < to.length; i++) {
			smsInviteList = smsInviteList + to[i] + ",";
		}

		smsInviteList = smsInviteList.substring(0, smsInviteList.length() - 1);

		handler.post(inviteRunnable);

		//Facebook app event
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		logger.logEvent("Invite");

		//TUNE Measure Event
		Tune.getInstance().measureEvent("Invite");
		// The tracker comes from the application object, so the cast needs MyApplication to be the
		// app's application class.
		MyApplication application = (MyApplication) getApplication();
		Tracker tracker = application.getDefaultTracker();

		String phone = preferences.getString("username", "");

		// Only the last four characters go into the tracker label, e.g. 5551234567 gives
		// Number_4567; shorter names are sent whole.
		if (phone.length() > 4) {
			phone = phone.substring(phone.length() - 4, phone.length());
		}
		tracker.send(new HitBuilders.EventBuilder().setCategory("Invite").setAction("Invite By SMS").setLabel("Number_" + phone).build());

	}

	/**
	 * Centre-crops the bitmap to a square and paints it into a new bitmap as a filled circle.
	 * Example: a 120x80 source gives size 80, x 20, y 0, and a circle of radius 40 centred at (40,
	 * 40). A null source is replaced by the default person icon and cropped the same way. The
	 * input is recycled in every case, directly or as squaredBitmap when createBitmap returns the
	 * same object, so callers must not use it afterwards.
	 */
	private Bitmap transform(Bitmap source)
	{
		if (source == null) {
			source = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_person_icon_2);
			return transform(source);

		}
		int size = Math.min(source.getWidth(), source.getHeight());

		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;
		Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
		if (squaredBitmap != source) {
			source.recycle();
		}
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		// CLAMP never shows here, because the circle stays inside the square it samples.
		BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setAntiAlias(true);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		squaredBitmap.recycle();

		return bitmap;
	}

	/**
	 * Ticked contact ids; the fragment sets this to the adapter's own list before showing any
	 * dialog, so it is the live list, not a snapshot.
	 */
	private ArrayList<Long> checkedIds;

	/**
	 * Lists contacts that have a phone number, filtered by the search box, and turns button
	 * presses into dialogs or API calls. It is static, so it reaches the activity through
	 * getActivity() casts and through the activity's static fields.
	 */
	public static class InviteFriendsFragment extends ListFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnApiResponseListener {
		private static final String TAG = "InviteFriendsFragment";
		String queryText;
		ContactsAdapter adapter;

		private Bundle savedInstanceState;
		private String username;

		private ListView phonebook = null;
		public EditText search = null;
		private TextView title;
		private Handler handler = null;
		private ViewGroup layout = null;

		/**
		 * Only id, name and photo id are loaded, and the adapter reads these columns by name.
		 */
		private String[] CONTACTS_SUMMARY_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			layout = (ViewGroup) inflater.inflate(R.layout.invite_friends_layout, null);
			// Stores the application context in the activity's static field before any row is
			// bound, since transform and photo loading read it.
			context = inflater.getContext().getApplicationContext();

			return layout;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{

			super.onActivityCreated(savedInstanceState);
			this.savedInstanceState = savedInstanceState;
			// initViewElements needs the inflated layout and casts getActivity(), so it runs once
			// both exist.
			initViewElements();
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MobileDialer", 0);

			// Account name passed as the sender to the share API.
			username = sharedPreferences.getString("username", "");
		}

		public void initViewElements()
		{
			handler = new Handler();

			title = (TextView) layout.findViewById(R.id.title);

			search = (EditText) layout.findViewById(R.id.searchText);
			search.addTextChangedListener(new SearchTextWatcher());

			phonebook = (ListView) layout.findViewById(android.R.id.list);

			// The adapter is an inner class of the activity, so it is created through the activity
			// instance; it has no cursor until the loader delivers one.
			adapter = ((ShareDIDFriendsActivity) getActivity()).new ContactsAdapter(null);

			phonebook.setAdapter(adapter);
			String titleText;
			if (((ShareDIDFriendsActivity) getActivity()).isForDidShare)
				titleText = getString(R.string.share_via_sms_title);
			else
				titleText = getString(R.string.menu_invite);
			title.setText(titleText);

			// The scroll manager wraps the adapter; it is the static one the adapter checks to
			// skip photo decoding while the list flings.
			mScrollManager = new ScrollManager(adapter);
			phonebook.setOnScrollListener(mScrollManager);
			layout.findViewById(R.id.invite_by_sms).setOnClickListener(this);
			layout.findViewById(R.id.invite_by_email).setOnClickListener(this);

			// The loader start is posted to the handler, so it runs after the current view setup
			// finishes.
			displayContacts();

		}

		/**
		 * Shows a custom yes/no dialog. Yes dismisses it and calls the share API with the
		 * activity's checkedIds, did number and mode, so checkedIds must be set before this is
		 * called.
		 */
		private void createTIGOSendSMSDialog(int titleInt, int messageInt)
		{
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.alert_dialog_sign_up_confirm);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setCanceledOnTouchOutside(true);

			((TextView) dialog.findViewById(R.id.alert_text)).setText(messageInt);
			((TextView) dialog.findViewById(R.id.alert_title)).setText(titleInt);
			dialog.findViewById(R.id.extra_info).setVisibility(View.GONE);

			final Button yesButton = (Button) dialog.findViewById(R.id.buttonYes);
			final Button noButton = (Button) dialog.findViewById(R.id.buttonNo);

			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
					callShareDIDSms(((ShareDIDFriendsActivity) getActivity()).checkedIds, ((ShareDIDFriendsActivity) getActivity()).didNumber, ((ShareDIDFriendsActivity) getActivity()).isForDidShare);
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			dialog.show();
		}

		/**
		 * Turns ticked ids into phone numbers, skipping contacts without one, and builds the
		 * request with XMLPostDataCreator. It then runs CallApiTask on the thread-pool executor,
		 * and the answer comes back through onResponse on this fragment.
		 */
		private void callShareDIDSms(ArrayList<Long> ids, String didNumber, boolean isForDidShare)
		{
			ArrayList<String> phones = new ArrayList<String>();
			for (int i = 0; i < ids.size(); ++i) {
				String number = ContactEngine.getContactNumberFromId(getActivity(), ids.get(i));
				if (number != null) {
					phones.add(number);
				}
			}

			HashMap<String, String> params = XMLPostDataCreator.createParamsForShareDID(phones, username, didNumber, isForDidShare);
			Log.d(TAG, "callShareDIDSms: params -->> " + new Gson().toJson(params));

			new CallApiTask(getActivity(), params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onResponse(Object results)
		{
			if (results instanceof String) {

				String errorCode = (String) results;
				Log.d(TAG, "onResponse: response errorcode -->>" + errorCode);

				if (errorCode.equals("1")) {
					String message = "";
					if (((ShareDIDFriendsActivity) getActivity()).isForDidShare) {
						message = getString(R.string.did_shared_successfully);
					} else {
						message = getString(R.string.sms_sent);
					}

					Util.showCommonDialogWithDoneButtonWithActivityDismiss(getActivity(), getString(R.string.success), message);
				}

			}
		}

		@Override
		public void onClick(View v)
		{
			Log.i("Button Pressed", "Button id: " + v.getId());
			((ShareDIDFriendsActivity) getActivity()).checkedIds = ((ContactsAdapter) phonebook.getAdapter()).getCheckedItems();

			//back button: delegate to the activity's back handling
			if (v.getId() == R.id.back_button) {
				getActivity().onBackPressed();
				return;
			}

			// With nothing ticked, email falls back to the typed-address dialog and SMS takes no
			// action. With ticks, SMS asks for confirmation and email builds the list dialog.
			// removeDialog before showDialog forces onCreateDialog to rebuild.
			if (((ShareDIDFriendsActivity) getActivity()).checkedIds.size() == 0) {
				switch (v.getId()) {
				case R.id.invite_by_sms:

					break;

				case R.id.invite_by_email:
					((ShareDIDFriendsActivity) getActivity()).removeDialog(SEND_EMAIL_NUMBER);
					((ShareDIDFriendsActivity) getActivity()).showDialog(SEND_EMAIL_NUMBER);
					break;
				}
			} else {
				switch (v.getId()) {
				case R.id.invite_by_sms:
					createTIGOSendSMSDialog(R.string.send_sms_title, R.string.send_sms_confirmation);
					break;

				case R.id.invite_by_email:
					((ShareDIDFriendsActivity) getActivity()).removeDialog(SEND_EMAIL);
					((ShareDIDFriendsActivity) getActivity()).showDialog(SEND_EMAIL);
					break;
				}
			}
		}

		/**
		 * Maps an empty search to null and restarts loader 0 only when the filter changes. It
		 * returns without restarting when old and new filters are both null or are equal, e.g.
		 * typing "a" over a null filter restarts, but a second "a" does not.
		 */
		public boolean onQueryTextChange(String newText)
		{
			// Called when the search text has changed; restarts the loader with the new filter.
			String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
			// Don't do anything if the filter hasn't actually changed.
			// Prevents restarting the loader when restoring state.
			if (queryText == null && newFilter == null) {
				return true;
			}
			if (queryText != null && queryText.equals(newFilter)) {
				return true;
			}
			queryText = newFilter;
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// Pick the base URI to use depending on whether we are
			// currently filtering.
			if (search != null) {
				// Reads the search box directly, so its text wins over whatever queryText held.
				queryText = search.getText().toString();
			}
			Uri baseUri;
			if (queryText != null && !queryText.equals("")) {
				// Non-empty text uses the contacts filter URI with the encoded text appended;
				// otherwise every contact is queried.
				baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(queryText));
			} else {
				baseUri = Contacts.CONTENT_URI;
			}
			// Now create and return a CursorLoader that will take care of
			// creating a Cursor for the data being displayed.
			String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))";
			return new CursorLoader(getActivity(), baseUri, CONTACTS_SUMMARY_PROJECTION, select, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			// swapCursor leaves the old cursor open for the loader, which owns and closes it.
			adapter.swapCursor(data);
		}

		private void displayContacts()
		{
			Runnable run = new Runnable() {
				@Override
				public void run()
				{
					// restartLoader with id 0 drops any earlier loader of that id, so the query
					// runs again with the current search text.
					getLoaderManager().restartLoader(0, null, InviteFriendsFragment.this);
				}
			};
			handler.post(run);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// Drops the cursor before the loader closes it, so the list never reads a closed
			// cursor.
			adapter.swapCursor(null);
		}

		private class SearchTextWatcher implements TextWatcher {
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Reads the box rather than the supplied sequence; both hold the same text when
				// this fires.
				onQueryTextChange(search.getText().toString());
			}

		}

	}

	/**
	 * Binds contact rows with a checkbox and a round photo; the ticked ids live in checkedItems,
	 * so they survive row view reuse.
	 */
	private class ContactsAdapter extends CursorAdapter {
		private ArrayList<Long> checkedItems = null;

		public ContactsAdapter(Cursor c)
		{
			super(ShareDIDFriendsActivity.this, c, false);
			checkedItems = new ArrayList<Long>();
		}

		public ArrayList<Long> getCheckedItems()
		{
			return checkedItems;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Tells whether the row starts a new first-letter group by comparing it with the previous
		 * row, then moves the cursor back so the caller still reads the right row. Example: with
		 * Alice at 0 and Bob at 1, row 0 has no previous row, so displayName2 stays empty and it
		 * is a header. Row 1 compares A with B and is a header, and a following Bella compares B
		 * with B and is not.
		 */
		public boolean isHeader(Cursor cursor)
		{

			int pos = cursor.getPosition();

			String displayName1 = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			String displayName2 = "";

			if (cursor.moveToPosition(pos - 1)) {
				displayName2 = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			}
			cursor.moveToPosition(pos);

			return (displayName2.equalsIgnoreCase("") || !displayName1.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(displayName2.toUpperCase().substring(0, 1)));
		}

		/**
		 * Fills a recycled row from the current cursor row, sets its checkbox from checkedItems,
		 * attaches the tick and tap listeners, and loads the photo unless the list is flinging.
		 */
		private void loadRowData(ViewHolder holder, Cursor cursor)
		{
			String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
			String photoId = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID));

			// contactId is set before setChecked below, so a listener left from an earlier bind of
			// this row reads the new id, finds checkedItems already matching, and changes nothing.
			holder.contactId = contactId;

			holder.nameView.setText(displayName);

			if (checkedItems.contains(contactId)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
				{
					// Finds the holder through the checkbox's grandparent, which must be the row
					// view that carries the tag.
					ViewHolder holder = (ViewHolder) ((View) arg0.getParent().getParent()).getTag();
					if (checkedItems.contains(holder.contactId) && !isChecked) {
						// Long.valueOf selects remove(Object) rather than remove(int index).
						checkedItems.remove(Long.valueOf(holder.contactId));
					} else if (!checkedItems.contains(holder.contactId) && isChecked) {
						checkedItems.add(holder.contactId);
					}
				}
			});

			// A tap on the row flips the checkbox, which runs the listener above to update
			// checkedItems.
			holder.rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					ViewHolder holder = (ViewHolder) v.getTag();
					if (!holder.checkBox.isChecked()) {
						holder.checkBox.setChecked(true);
					} else if (holder.checkBox.isChecked()) {
						holder.checkBox.setChecked(false);
					}
				}
			});

			// During a fling, the placeholder is used and no photo is decoded.
			if (mScrollManager.getScrollState() != ListView.OnScrollListener.SCROLL_STATE_FLING) {
				if (photoId != null) {
					Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
					// The stream may be null; decodeStream then returns null, and transform falls
					// back to the default icon.
					InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

					Bitmap bitmap = BitmapFactory.decodeStream(input);
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					bitmap = transform(bitmap);

					holder.imageView.setImageBitmap(bitmap);
				} else {
					holder.imageView.setImageResource(R.drawable.unknown_person_icon_2);
				}
			} else {
				holder.imageView.setImageResource(R.drawable.unknown_person_icon_2);
			}

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{

			if (cursor == null) {
				return;
			}

			// Refreshes the header flag of the holder made in newView for the new cursor row.
			boolean showHeader = isHeader(cursor);

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.header = showHeader;

			loadRowData(holder, cursor);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// The holder is stored as the view tag, which bindView and both row listeners read
			// back.
			View view = getLayoutInflater().inflate(R.layout.invite_friends_row, null);

			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.tvName);
			holder.checkBox = (CheckBox) view.findViewById(R.id.invite);
			holder.imageView = (ImageView) view.findViewById(R.id.contact_image);
			holder.rowView = view;
			holder.header = isHeader(cursor);

			view.setTag(holder);

			return view;
		}
	}

	/**
	 * Per-row view cache; contactId is the id now bound to the row, and header says whether the
	 * row begins a letter group.
	 */
	static class ViewHolder {

		long contactId;
		TextView nameView;
		CheckBox checkBox;
		ImageView imageView;

		View rowView;
		boolean header;
	}

	/**
	 * Posts the update to the handler created in onCreate, so the TextView is changed on the main
	 * thread; the text is captured at call time.
	 */
	public void setBalance(String balance)
	{
		final String text = balance;

		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				TextView balanceTextView = (TextView) findViewById(R.id.info);

				balanceTextView.setText(text);
			}
		};

		handler.post(runnable);
	}

	/**
	 * Dialog with a numeric entry field. OK with a non-empty number broadcasts a send request to
	 * the dialer GUI carrying a one-element number array and the invite text. An empty entry
	 * closes the dialog with no action, and cancel does nothing extra.
	 */
	public Dialog createSMSDialogue(String title, String hint)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.icon).setTitle(title);

		final EditText entry = new EditText(this);
		entry.setInputType(InputType.TYPE_CLASS_NUMBER);

		entry.setHint(hint);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String to = entry.getText().toString();

				if (to.length() != 0) {
					String[] numLst = { to };

					//Hand the SMS over to the dialer GUI
					Intent msgIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					msgIntent.putExtra("sendsms", "");
					msgIntent.putExtra("to1", numLst);
					msgIntent.putExtra("compose", getString(R.string.sms_content));
					LocalBroadcastManager.getInstance(ShareDIDFriendsActivity.this).sendBroadcast(msgIntent);
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
			}
		});

		AlertDialog dialog = builder.create();
		// The entry view goes on the built dialog with 10-pixel spacing on each side.
		dialog.setView(entry, 10, 10, 10, 10);

		return dialog;
	}

	/**
	 * Same pattern for one typed address. OK with text opens an ACTION_SEND intent with subject,
	 * body and that single recipient; an empty entry sends nothing.
	 */
	public Dialog createEmailDialogue(String title, String hint)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.icon).setTitle(title);

		final EditText entry = new EditText(this);
		entry.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		entry.setHint(hint);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String to = entry.getText().toString();

				if (to.length() != 0) {
					String[] numLst = { to };

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
					emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
					emailIntent.putExtra(Intent.EXTRA_EMAIL, numLst);

					startActivity(emailIntent);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				removeDialog(SEND_EMAIL);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				removeDialog(SEND_EMAIL);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setView(entry, 10, 10, 10, 10);

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each menu choice clears its cached dialog first, so the entry field starts empty.
		switch (item.getItemId()) {
		case R.id.send_email:
			removeDialog(SEND_EMAIL_NUMBER);
			showDialog(SEND_EMAIL_NUMBER);
			break;

		case R.id.send_sms:
			removeDialog(SEND_SMS_NUMBER);
			showDialog(SEND_SMS_NUMBER);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{

		// The first back press clears a non-empty search, which reruns the loader unfiltered
		// through the text watcher; the next press leaves the screen.
		if(inviteFriendsFragment!=null && inviteFriendsFragment.search.getText().length() != 0){
			inviteFriendsFragment.search.setText("");
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Chooses the active or inactive icon and posts the change to the main handler, as setBalance
	 * does.
	 */
	public void setRegistrationButton(boolean registered)
	{
		int desiredImage = R.drawable.inactive;

		if (registered) {
			desiredImage = R.drawable.active;
		}

		final int imageId = desiredImage;

		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				ImageView registrationStatus = (ImageView) findViewById(R.id.registration_status);
				registrationStatus.setBackgroundResource(imageId);
			}
		};

		handler.post(runnable);
	}

	private ProgressDialog progressDialog;
	/**
	 * Both the connect and the read time out after 20 seconds.
	 */
	private static final int CONNECTION_TIMEOUT_IN_MILLS = 20000;
	private static final int READ_TIMEOUT_IN_MILLS = 20000;
	/**
	 * Log tag passed to HTTPUtil when the query string is built.
	 */
	private String TAG = "HTTPUtil";

	/**
	 * Posted by sendSMS; it shows the progress dialog and then runs the blocking request on the
	 * handler's thread, which the permitAll thread policy set in onCreate allows.
	 */
	Runnable inviteRunnable = new Runnable() {
		@Override
		public void run()
		{
			showProgressDialog();
			sendWebServiceRequestForSMSInvite();
		}
	};
	/**
	 * Request values filled in by sendWebServiceRequestForSMSInvite just before each request;
	 * those put into params are sent as par01 to par10.
	 */
	String inviteText;
	String apiKey;
	String username;
	String phoneList;
	String language;
	String extra6;
	String extra7;
	String extra8;
	String extra9;
	String extra10;
	String rateType;
	int requestMode;

	private void showProgressDialog()
	{
		progressDialog = ProgressDialog.show(ShareDIDFriendsActivity.this, "", "Loading..", true);
		// Cancelable, so the back key can dismiss it while the request runs.
		progressDialog.setCancelable(true);
	}

	private void hideProgressDialog()
	{
		// The null check and reset let this run when no dialog is showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Builds the parameters and posts them form-encoded over HTTPS. Only on HTTP 200 does it read
	 * the whole body into one trimmed string for processMultiphoneWebServiceResponse. Timeouts and
	 * other exceptions are printed and the method returns normally, and the connection is always
	 * disconnected in finally.
	 */
	public void sendWebServiceRequestForSMSInvite()
	{
		Log.i("ShareDIDFriendsActivity", "sendWebServiceRequestForSMSInvite ++");

		inviteText = "#INVITETEXT ";
		apiKey = "YOUR_API_KEY";
		username = mUserName;
		phoneList = smsInviteList;

		String deviceLocale = Locale.getDefault().getLanguage();

		// Spanish device locales send SP and every other language sends EN; e.g. es gives SP and
		// fr gives EN.
		if (deviceLocale.equalsIgnoreCase("es")) {
			language = "SP";
		} else {
			language = "EN";
		}

		extra6 = "";
		extra7 = "";
		extra8 = "";
		extra9 = "";
		extra10 = "";
		rateType = "RATE_FIRST";
		requestMode = 1;

		HTTPUtil.disableConnectionReuseIfNecessary();

		HttpsURLConnection httpURLConnection = null;

		try {

			URL url = new URL("https://invite-service.example/secure/mws2/mws2.asmx/mpmain");
			httpURLConnection = (HttpsURLConnection) url.openConnection();

			// Wraps the connection's own factory and sets it before the connection opens, so the
			// handshake uses the wrapper.
			SSLSocketFactory sf = new MySSLSocketFactory(httpURLConnection.getSSLSocketFactory());
			httpURLConnection.setSSLSocketFactory(sf);

			httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
			httpURLConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);
			HashMap<String, String> params = new HashMap<>();
			params.put("par01", inviteText);
			params.put("par02", apiKey);
			params.put("par03", username);
			params.put("par04", phoneList);
			params.put("par05", language);
			params.put("par06", extra6);
			params.put("par07", extra7);
			params.put("par08", extra8);
			params.put("par09", extra9);
			params.put("par10", extra10);

			String queryString = HTTPUtil.createQueryStringForParameters(params, TAG);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestMethod("POST");
			// Fixed-length mode needs the exact byte count; getBytes and the PrintWriter both use
			// the default charset, so the count matches what is written.
			httpURLConnection.setFixedLengthStreamingMode(queryString.getBytes().length);
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Closing the writer flushes the body; getResponseCode below then waits for the
			// server's answer.
			PrintWriter out = new PrintWriter(httpURLConnection.getOutputStream());
			out.print(queryString);
			out.close();

			int httpResponseCode = httpURLConnection.getResponseCode();
			Log.d("ConnectionManager", "HTTP status code " + httpResponseCode);
			if (httpResponseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				String inputLine;
				StringBuilder response = new StringBuilder();

				// readLine strips line breaks, so the body is joined into one line before
				// trimming.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				String responseXML = response.toString().trim();

				Log.d(TAG, "Response before parsing " + responseXML);

				processMultiphoneWebServiceResponse(responseXML);
			} else {
				Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}

		Log.i("ShareDIDFriendsActivity", "sendWebServiceRequestForSMSInvite --");
	}

	private void processMultiphoneWebServiceResponse(String response)
	{

		// The response text is not inspected; any 200 answer hides the progress dialog and shows
		// the success message.
		hideProgressDialog();

		String message = getString(R.string.invite_sent_successfully);
		showDialogWithMessage(message);
	}

	/**
	 * Plain message box with an OK button that only closes it; errors while building it are
	 * printed and dropped.
	 */
	private void showAlertMessage(String strMessage)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ShareDIDFriendsActivity.this);
			builder.setMessage(strMessage);
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows only the close button. Closing dismisses the dialog and finishes the activity, ending
	 * the invite flow.
	 */
	public void showDialogWithMessage(String message)
	{
		final Dialog dialog = new Dialog(ShareDIDFriendsActivity.this);
		dialog.setContentView(R.layout.alert_dialog_invite_sms);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCanceledOnTouchOutside(true);

		TextView alertText = (TextView) dialog.findViewById(R.id.alert_text);
		alertText.setText(message);

		final Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
		final Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);
		final Button buttonClose = (Button) dialog.findViewById(R.id.buttonClose);

		buttonNo.setVisibility(View.GONE);
		buttonYes.setVisibility(View.GONE);
		buttonClose.setVisibility(View.VISIBLE);

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (dialog.isShowing()) {
					dialog.dismiss();
					ShareDIDFriendsActivity.this.finish();
				}
			}
		});
		dialog.show();
	}

}
