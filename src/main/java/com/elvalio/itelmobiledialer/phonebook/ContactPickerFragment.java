/*
 * Shows the device's contacts that have a phone number, grouped under letter headers with a
 * touchable side index, and returns the tapped contact's number to the host activity as its result
 * before finishing it. Two loaders feed it: loader 0 queries the contacts provider, filtered by
 * the search field's text, and its cursor drives the adapter and the side index; loader 1 reads
 * app subscribers into idMap, which the adapter checks to show a call-free icon. Typing in the
 * search field restarts loader 0. Touching the side index maps the finger's Y position to an index
 * entry and scrolls the list to it. onCreate starts the loaders, onCreateView inflates the layout,
 * and onActivityCreated builds the adapter and views, which onResume and onPause then use.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.mobiledialer.dialer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ContactPickerFragment extends ListFragment implements LoaderCallbacks<Cursor>
{
	/**
	 * Binds contact rows, recomputing on every bind whether the row starts a new letter group.
	 * Photo and favourite lookups are skipped while the list is flinging.
	 */
	private class ContactsAdapter extends CursorAdapter
	{

		private HashMap<Long, Bitmap> imageCache = new HashMap<Long, Bitmap>();

		public ContactsAdapter(Cursor c)
		{
			// autoRequery is false, and context is the static application context set in
			// onCreateView.
			super(context, c, false);
		}

		/**
		 * Compares this row's first letter with the previous row's, moving the cursor back one row
		 * and then restoring it. "Bob" after "Anna" gives true, "Adam" after "Anna" gives false,
		 * and the first row always gives true. A name starting with a non-letter gives false
		 * unless it is the first row.
		 */
		public boolean isHeader(Cursor cursor)
		{
			int pos = cursor.getPosition();
			boolean str = false;
			String current = cursor.getString(cursor.getColumnIndex(
					Contacts.DISPLAY_NAME));
			String prev = "";
			// At position 0 the move fails and prev stays empty, which marks the first row as a
			// header.
			if (cursor.moveToPosition(pos - 1))
				prev = cursor.getString(cursor.getColumnIndex(
						Contacts.DISPLAY_NAME));
			// The cursor must be back on the current row because bindView and loadRowData read
			// from it next.
			cursor.moveToPosition(pos);
			if (prev.equalsIgnoreCase(""))
			{
				return true;
			}
			else
			{
				if (Character.isLetter(
						current.toUpperCase(Locale.ENGLISH).charAt(0)))
				{
					// Both first characters are upper-cased with the English locale before
					// comparison, so "anna" and "Adam" fall in the same group.
					str = !current.toUpperCase(Locale.ENGLISH).substring(0, 1)
							.equalsIgnoreCase(prev.toUpperCase(Locale.ENGLISH)
									.substring(0, 1));
				}
				else
				{
					return false;
				}
			}
			return str;
		}

		private void loadRowData(ViewHolder holder, Cursor cursor)
		{

			String contactName = cursor.getString(cursor.getColumnIndex(
					Contacts.DISPLAY_NAME));

			// Headers show the upper-cased first letter, or "#" when the name does not start with
			// a letter.
			if (holder.isHeader)
			{
				holder.headerLayout.setVisibility(View.VISIBLE);
				if (Character.isLetter(contactName.charAt(0)))
					holder.headerText
							.setText(contactName.substring(0, 1).toUpperCase());
				else
					holder.headerText.setText("#");
			}
			else
				holder.headerLayout.setVisibility(View.GONE);
			holder.nameView.setText(contactName);
			String photoId = cursor.getString(cursor
					.getColumnIndex(Contacts.PHOTO_ID));
			final long contactId = cursor.getLong(cursor.getColumnIndex(
					Contacts._ID));
			// While flinging, the photo decode and favourite query are skipped and placeholders
			// are shown. The icons are refreshed on a later bind, once scrolling is no longer a
			// fling.
			if (mScrollManager.getScrollState() != OnScrollListener.SCROLL_STATE_FLING)
			{
				Bitmap photo = null;
				// Opens the contact's photo stream through its Contacts URI built from the row's
				// _id. The stream is closed right after decoding.
				InputStream inputStream = ContactsContract.Contacts
						.openContactPhotoInputStream(context
								.getContentResolver(),
								ContentUris.withAppendedId(
										ContactsContract.Contacts.CONTENT_URI,
										contactId));
				photo = BitmapFactory.decodeStream(inputStream);
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}
				}
				// A round photo is shown only when the row has a photo id and a bitmap was
				// decoded. The radius is half the larger side, so a 96x96 photo gets radius 48,
				// which makes a circle.
				if (photoId != null && photo != null)
				{
					RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory
							.create(getResources(), photo);
					dr.setCornerRadius(
							Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
					holder.imageView.setImageDrawable(dr);
				}
				else
				{
					holder.imageView.setImageResource(
							R.drawable.pic_phonebook_no_image);
				}

				// Any exception from the favourite lookup leaves the contact shown as not
				// favourite.
				boolean flag = false;
				try
				{
					flag = ContactEngine.isFavourite(context,
							contactId + "");
				}
				catch (Exception e)
				{
				}
				if (flag)
				{
					holder.favouriteIcon
							.setImageResource(R.drawable.favorite_icon);
				}
				else
				{
					holder.favouriteIcon
							.setImageResource(R.drawable.favorite_icon_2);
				}
			}
			else
			{
				holder.imageView
						.setImageResource(R.drawable.pic_phonebook_no_image);
				holder.favouriteIcon
						.setImageResource(R.drawable.favorite_icon_2);
				holder.callFreeIcon
						.setImageResource(R.drawable.ic_phonebook_transparent);
			}

			// The call-free icon depends on this contact id having an entry in idMap and on SIP
			// registration being active. This check runs in both scroll states, so it overrides
			// the transparent icon set during a fling.
			if (getSubscriber(contactId) != null && SIPProvider.registrationFlag)
			{
				holder.callFreeIcon
						.setImageResource(R.drawable.ic_phonebook_inaani);
			}
			else
			{
				holder.callFreeIcon
						.setImageResource(R.drawable.ic_phonebook_transparent);
			}

			final int position = cursor.getPosition();
			// The number is looked up only at click time. It is returned under the "number" extra
			// with RESULT_OK, and then the hosting activity finishes.
			holder.contentLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String contactNumber = ContactEngine
							.getContactNumberFromId(context, contactId);
					Intent intent = new Intent();
					intent.putExtra("number", contactNumber);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});

		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Reporting that not every item is enabled lets the list treat rows individually
			// instead of assuming all are clickable.
			return false;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{

			if (cursor == null)
			{
				return;
			}

			// The holder was attached in newView. Recycled views keep their holder but get a fresh
			// header flag for the new row.
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.isHeader = isHeader(cursor);
			loadRowData(holder, cursor);

			// Records each touch position in the shared slide fields. Returning false leaves the
			// event to the row's own click handling.
			view.setOnTouchListener(new OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					slideX = event.getX();
					slideY = event.getY();
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Inflates with the fragment's layout inflater, using the saved state stored in
			// onActivityCreated, and a null parent.
			View rowView = getLayoutInflater(savedInstanceState).inflate(
					R.layout.phonebook_contact_row_tigo, null);
			// On Honeycomb and later, a background with an activated state is used so a checked
			// row can be highlighted.
			rowView.setBackgroundResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.drawable.phonebook_list_background_activated : R.drawable.phonebook_list_background);

			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) rowView.findViewById(R.id.tvName);
			holder.callFreeIcon = (ImageView) rowView
					.findViewById(R.id.callfree);
			holder.favouriteIcon = (ImageView) rowView
					.findViewById(R.id.ic_favourite);
			holder.imageView = (ImageView) rowView
					.findViewById(R.id.contact_image);
			holder.headerText = (TextView) rowView.findViewById(R.id.header);
			holder.contentLayout = (LinearLayout) rowView
					.findViewById(com.google.android.material.R.id.content);
			holder.headerLayout = (LinearLayout) rowView.findViewById(R.id.head);

			// This header flag is provisional, because bindView sets it again for whatever row the
			// view ends up showing.
			holder.isHeader = isHeader(cursor);
			rowView.setTag(holder);

			return rowView;
		}
	}

	static class ViewHolder
	{
		TextView nameView;
		ImageView imageView;
		boolean isHeader;
		TextView headerText;
		ImageView callFreeIcon;
		ImageView favouriteIcon;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
	}

	/**
	 * GestureDetector reports distance as the previous position minus the current one, so
	 * subtracting it moves the stored point with the finger. For example, Y 100 with distanceY -20
	 * becomes 120.
	 */
	class SideIndexGestureListener extends
			GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			// The list jumps only while the tracked point stays at non-negative coordinates.
			if (sideIndexX >= 0 && sideIndexY >= 0)
			{
				displayListItem();
			}

			if (e1.getAction() == MotionEvent.ACTION_UP
					|| e2.getAction() == MotionEvent.ACTION_UP)
			{
				scrollChar.setVisibility(View.INVISIBLE);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * Returning true from onDown is what makes GestureDetector keep delivering scroll events
		 * for the gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
	}

	/**
	 * Tracks finger movement into slideX and slideY the same way, without acting on it.
	 */
	class SlideGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			slideX = slideX - distanceX;
			slideY = slideY - distanceY;

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
	}

	private class SearchTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// Reads the field's whole current text instead of the changed span, so the query
			// always matches what is shown.
			onQueryTextChange(ContactPickerFragment.this.search.getText()
					.toString());
		}

	}

	/**
	 * Keys for the saved-state bundle written in onSaveInstanceState and read in onCreate and
	 * onLoadFinished.
	 */
	private static final String FIRST_TIME_LOAD_FLAG = "fisrtLoad";
	private static final String SELECTED_ITEM_POS = "selectedItem";

	/**
	 * Static state is shared by every instance of this fragment. drawSideIndex is a request flag
	 * that the pre-draw listener consumes.
	 */
	private static Context context;
	public static boolean drawSideIndex = true;
	private static boolean mListShown;
	/**
	 * Last touch position on the side index. The touch listener writes it and the side-index
	 * gesture listener adjusts it; displayListItem reads only the Y.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private static float slideX;
	private static float slideY;

	ContactsAdapter contactsAdapter;
	String query;
	private Bundle savedInstanceState;
	private GestureDetector sideIndexGestureDetector;
	private View layout = null;
	private ListView phonebook = null;
	private TextView scrollChar = null;
	private CustomLinearLayout sideIndex = null;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver vto = null;
	private EditText search = null;
	private ImageButton addContact = null;

	/**
	 * onCreateLoader and onLoadFinished tell the loaders apart by comparing ids against the
	 * literal 0, which matches CONTACT_LOADER_ID.
	 */
	private static final int CONTACT_LOADER_ID = 0;

	private static final int SUBSCRIBER_LOADER_ID = 1;

	private String[] CONTACTS_SUMMARY_PROJECTION;
	private OnContactClickedListener mListener;
	private OnContactSelectedListener mCallBack;
	private ScrollManager mScrollManager;
	View progressContainer = null;

	public static final int CONTACT_VIEW_FRAGMENT_ID = 1;

	private Handler handler = null;
	private ArrayList<Object[]> indexList = null;
	private boolean mFisrtTimeLoad = true;

	/**
	 * Subscribers keyed by their _id. The adapter looks them up with the contact id, so the two
	 * ids are expected to match.
	 */
	private HashMap<Long, SubscriberEntry> idMap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The application context is kept because it is stored statically and outlives this
		// activity.
		context = inflater.getContext().getApplicationContext();
		layout = inflater
				.inflate(R.layout.phonebook_contacts_tigo, container, false);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Kept for newView's inflater and for restoring the checked row when the contacts load.
		this.savedInstanceState = savedInstanceState;
		contactsAdapter = new ContactsAdapter(null);

		setListAdapter(contactsAdapter);
		// Setting the flag makes the next pre-draw pass build the side index.
		drawSideIndex = true;
		initViewElements();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;
		if (savedInstanceState != null)
		{
			mFisrtTimeLoad = savedInstanceState.getBoolean(FIRST_TIME_LOAD_FLAG);
		}
		// At this point search is still null, so the first contacts query uses the query field,
		// which is null, and loads every contact.
		getLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);

		idMap = new HashMap<Long, SubscriberEntry>();
		getLoaderManager().initLoader(SUBSCRIBER_LOADER_ID, null, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		drawSideIndex = true;
		// Focus goes to the main window, not the search field, and the keyboard is then hidden.
		mainWindow.requestFocus();
		scrollChar.setVisibility(View.INVISIBLE);
		hideKeypad();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		scrollChar.setVisibility(View.INVISIBLE);
		hideKeypad();
	}

	/**
	 * Must run after contactsAdapter exists, because ScrollManager is built with it and the
	 * adapter later reads the scroll state from it.
	 */
	public void initViewElements()
	{
		handler = new Handler();

		mainWindow = (RelativeLayout) layout.findViewById(R.id.main_window);
		search = (EditText) layout.findViewById(R.id.searchText);
		search.addTextChangedListener(new SearchTextWatcher());

		addContact = (ImageButton) layout.findViewById(R.id.add_contact);

		// scroll text
		scrollChar = (TextView) layout.findViewById(R.id.scroll_text);
		scrollChar.setVisibility(View.INVISIBLE);

		// draws side index layout
		vto = mainWindow.getViewTreeObserver();
		// Runs before every frame but rebuilds only when drawSideIndex is set. Clearing the flag
		// first means one rebuild per request. The index is built from its own cursor (all names,
		// or a search matching the field), and that cursor is closed here. Returning true lets
		// drawing proceed.
		vto.addOnPreDrawListener(new OnPreDrawListener()
		{

			@Override
			public boolean onPreDraw()
			{
				if (drawSideIndex)
				{
					drawSideIndex = false;
					Log.d("PickerTrace", "On Pre draw drawSideIndex " + drawSideIndex);
					Cursor c = null;
					if (search.getText().toString().equals(""))
					{
						Log.d("PickerTrace", "empty search text");
						c = ContactEngine.getContactNamesCursor(context);
					}
					else
					{
						Log.d("PickerTrace", "nonempty search text");
						c = ContactEngine.SearchContactNamesCursor(context,
								search.getText().toString());
					}
					if (c != null)
					{
						sideIndex.loadSideIndex(sideIndex.createIndex(c,
								Contacts.DISPLAY_NAME));
						scrollChar.setVisibility(View.INVISIBLE);
						sideIndex
								.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
						c.close();
					}
				}
				return true;
			}
		});

		phonebook = (ListView) layout.findViewById(android.R.id.list);
		mScrollManager = new ScrollManager(contactsAdapter);
		phonebook.setOnScrollListener(mScrollManager);

		sideIndex = (CustomLinearLayout) layout.findViewById(R.id.side_index);

		// gesture detection for side index
		sideIndexGestureDetector = new GestureDetector(context,
				new SideIndexGestureListener());

		// setting onTouch listener for side index
		sideIndex.setOnTouchListener(new OnTouchListener()
		{
			// On each event the touch listener stores the raw position, shows the pressed
			// background on down or move, jumps the list, and restores the normal look on up. The
			// gesture detector's answer becomes the listener's return value.
			public boolean onTouch(View v, MotionEvent event)
			{
				sideIndexX = event.getX();
				sideIndexY = event.getY();

				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
				{
					sideIndex
							.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
				}

				displayListItem();

				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					scrollChar.setVisibility(View.INVISIBLE);
					sideIndex
							.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
				}

				return sideIndexGestureDetector.onTouchEvent(event);
			}
		});

		// slide gesture detection
		new GestureDetector(context, new SlideGestureListener());

	}

	/**
	 * Empty text is stored as null, and the loader restarts only when the query really changes.
	 * Going from "" to "" does nothing, while "an" to "ann" restarts loader 0. onCreateLoader then
	 * re-reads the field itself.
	 */
	public boolean onQueryTextChange(String query)
	{
		final String newQuery = TextUtils.isEmpty(query) ? null : query;
		if (this.query == null && newQuery == null)
		{
			return true;
		}
		if (this.query != null && this.query.equals(newQuery))
		{
			return true;
		}
		this.query = newQuery;
		getLoaderManager().restartLoader(CONTACT_LOADER_ID, null, this);
		return true;
	}

	// Called when a new Loader needs to be created
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Id 0 builds the contacts query; any other id builds the subscriber loader.
		if (id == 0)
		{
			CONTACTS_SUMMARY_PROJECTION = new String[] {
					Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY,
					Contacts.PHOTO_ID };
			if (search != null)
			{
				query = search.getText().toString();
			}
			Uri baseUri;
			// A non-empty query goes through the provider's filter URI, encoded so that "a b"
			// becomes "a%20b". The selection keeps only contacts with a non-null, non-empty
			// primary name and a phone number, sorted in localized ascending order.
			if (query != null && !query.equals(""))
			{
				baseUri = Uri.withAppendedPath(
						Contacts.CONTENT_FILTER_URI, Uri.encode(query));
			}
			else
			{
				baseUri = Contacts.CONTENT_URI;
			}

			return new CursorLoader(getActivity(), baseUri,
					CONTACTS_SUMMARY_PROJECTION, "(("
							+ Contacts.DISPLAY_NAME_PRIMARY
							+ " NOTNULL) AND ("
							+ Contacts.HAS_PHONE_NUMBER + "=1) AND ("
							+ Contacts.DISPLAY_NAME_PRIMARY + " != '' ))",
					null, Contacts.DISPLAY_NAME_PRIMARY
							+ " COLLATE LOCALIZED ASC");
		}
		else
			return new SQLiteCursorLoader(getActivity())
			{
				@Override
				public Cursor loadInBackground()
				{
					Cursor cursor = null;
					try
					{
						cursor = DataHelper
								.getInstance(getActivity()).getSubsciber();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
					if (cursor != null)
					{
						// getCount forces the query to run here in the background, before the
						// cursor reaches the UI thread.
						cursor.getCount();
						// Ties the cursor to DataHelper.SUBSCRIBER_URI through the loader's
						// registerContentObserver helper.
						registerContentObserver(cursor, DataHelper.SUBSCRIBER_URI);
					}
					return cursor;
				}
			};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (loader.getId() == 0) // Contact
		{
			// swapCursor returns the old cursor instead of closing it, leaving its lifetime to the
			// loader.
			contactsAdapter.swapCursor(cursor);
			FragmentManager fmgr = getActivity()
					.getSupportFragmentManager();
			// Only when a details fragment is on screen: if nothing is checked yet, the row
			// position saved in the bundle is checked again.
			if (fmgr.findFragmentById(R.id.showdetails_fragment) != null)
			{
				if (cursor.isBeforeFirst())
				{
					if (mFisrtTimeLoad)
					{
						mFisrtTimeLoad = false;
					}
					if (phonebook.getCheckedItemPosition() == ListView.INVALID_POSITION
							&& savedInstanceState != null)
					{
						int pos = savedInstanceState
								.getInt(SELECTED_ITEM_POS);
						phonebook.setItemChecked(pos, true);
					}
				}
			}

			// The side index is rebuilt right away from the new cursor, and the flag also triggers
			// another rebuild on the next pre-draw pass.
			drawSideIndex = true;

			if (cursor != null)
			{
				// indexList is kept for displayListItem, which reads each entry as a label at [0]
				// and a list position at [1].
				indexList = sideIndex.createIndex(cursor, Contacts.DISPLAY_NAME);
				sideIndex.loadSideIndex(indexList);
				scrollChar.setVisibility(View.GONE);
			}
		}
		else
		{
			// Each subscriber row is copied into idMap under its _id. A reload replaces entries
			// with the same key but keeps the others; onLoaderReset clears the whole map.
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					SubscriberEntry subscriber = new SubscriberEntry();
					subscriber._id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					subscriber.number = cursor.getString(
							cursor.getColumnIndex("number"));
					subscriber.presencestate = cursor.getInt(cursor
							.getColumnIndex("presencestate"));
					subscriber.presenceNote = cursor.getString(cursor
							.getColumnIndex("presencenote"));
					synchronized (idMap)
					{
						idMap.put(Long.valueOf(subscriber._id), subscriber);
					}
				} while (cursor.moveToNext());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if (loader.getId() == 0)
		{
			contactsAdapter.swapCursor(null);
		}
		else
		{
			idMap.clear();
		}
	}

	/**
	 * Splits the side index height into equal slices, one per entry. With a height of 520 and 26
	 * entries each slice is 20 pixels, so Y 130 maps to entry 6. Out-of-range results are clamped
	 * to the first or last entry. The entry's label is shown in scrollChar and the list is
	 * selected at the entry's position, with negatives raised to 0.
	 */
	public void displayListItem()
	{
		int itemPosition = 0;
		if (indexList != null && indexList.size() > 0)
		{
			// compute number of pixels every side index item takes
			double pixelPerIndexItem = (double) sideIndex.getHeight()
					/ (indexList.size());

			// compute the item index for given event position belongs to
			itemPosition = (int) (sideIndexY / pixelPerIndexItem);

			if (itemPosition >= indexList.size())
			{
				itemPosition = indexList.size() - 1;
				Log.d("itemPosition converted", itemPosition + "");
			}
			if (itemPosition < 0)
			{
				itemPosition = 0;
				Log.d("itemPosition converted", itemPosition + "");
			}

			Log.d("Index Item Position", itemPosition + "");

			Object[] elementAtItemPos = indexList.get(itemPosition);

			final String headerLabel = (String) elementAtItemPos[0];

			scrollChar.setVisibility(View.VISIBLE);
			// The label text is posted to the handler, so it is set on a later pass of the UI
			// thread's message queue.
			handler.post(new Runnable()
			{
				public void run()
				{
					scrollChar.setText(headerLabel);
				}
			});

			int indexPosition = Integer.parseInt(elementAtItemPos[1]
					.toString());
			if (indexPosition < 0)
			{
				indexPosition = 0;
			}
			getListView().setSelection(indexPosition);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * mListShown is static, so a repeated call with the same state does nothing, even from another
	 * instance. Otherwise the progress view and list are cross-faded when animate is true, and
	 * their visibility is swapped.
	 */
	public void setListShown(boolean shown, boolean animate)
	{
		if (mListShown == shown)
		{
			return;
		}
		mListShown = shown;
		if (shown)
		{
			if (animate)
			{
				progressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				phonebook.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
			progressContainer.setVisibility(View.GONE);
			phonebook.setVisibility(View.VISIBLE);
		}
		else
		{
			if (animate)
			{
				progressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				phonebook.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			progressContainer.setVisibility(View.VISIBLE);
			phonebook.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The default overload animates; setListShownNoAnimation passes false.
	 */
	@Override
	public void setListShown(boolean show)
	{
		setListShown(show, true);
	}

	@Override
	public void setListShownNoAnimation(boolean show)
	{
		setListShown(show, false);
	}

	private void hideKeypad()
	{
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the search field's window token, so search must already be
		// initialised.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(FIRST_TIME_LOAD_FLAG, mFisrtTimeLoad);
		FragmentManager fmgr = getActivity()
				.getSupportFragmentManager();
		// The checked row is saved only when a details fragment is present, which mirrors the
		// restore in onLoadFinished.
		if (fmgr.findFragmentById(R.id.showdetails_fragment) != null)
		{
			int pos = phonebook.getCheckedItemPosition();
			outState.putInt(SELECTED_ITEM_POS, pos);
		}
	}

	public boolean isContactSelected()
	{
		return phonebook.getCheckedItemPosition() != ListView.INVALID_POSITION;
	}

	public void deSelectContact()
	{
		int currentPosition = phonebook.getCheckedItemPosition();
		// With no checked row, INVALID_POSITION is passed to setItemChecked.
		phonebook.setItemChecked(currentPosition, false);
	}

	/**
	 * The long contact id is boxed to a Long key to match how idMap entries are stored.
	 */
	private SubscriberEntry getSubscriber(long contactId)
	{
		return idMap.get(contactId);
	}
}
