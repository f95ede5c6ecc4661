/*
 * Shows the device contacts that have a phone number as a searchable list with letter section
 * headers, a touchable letter side index, and an icon on rows whose contact id is also found in
 * the app's subscriber table. Two loaders feed it. The contacts loader queries ContactsContract,
 * filtered by the search text, and its cursor goes into ContactsAdapter and is used to rebuild the
 * side index. The subscriber loader reads DataHelper rows into idMap, which each row bind checks.
 * Typing calls onQueryTextChange, which restarts only the contacts loader. Side index touches map
 * a Y position to an index entry, show its label in scrollChar and scroll the list to it.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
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

public class ContactViewFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private Handler handler = null;
    // entries of the side index: [0] index label, [1] list position
    private ArrayList<Object[]> indexList = null;
    /**
     * Last touch point on the side index, in that view's coordinates. The touch listener sets it,
     * and SideIndexGestureListener.onScroll shifts it by scroll deltas. displayListItem reads only
     * the Y value. These fields are static, so every instance shares them.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    /**
     * Set to the raw coordinates of each row touch in bindView and shifted by
     * SlideGestureListener.onScroll.
     */
    private static float slideX;
    private static float slideY;
    private OnContactSelectedListener mCallBack;    
    private GestureDetector sideIndexGestureDetector;
    /**
     * One-shot flag for the pre-draw listener, which clears it and rebuilds the side index once.
     * onActivityCreated, onResume and every contacts load set it again.
     */
    public static boolean drawSideIndex = true;
    /**
     * Application context taken in onCreateView, so this static field does not keep the activity
     * alive. It is used by the adapter constructor, the ContactEngine queries and the photo stream
     * lookup.
     */
    private static Context context;
    ContactsAdapter contactsAdapter;
    private static final int CONTACT_LOADER_ID = 0;
    private static final int SUBSCRIBER_LOADER_ID = 1;
    /**
     * Key for the saved Bundle. Saving and restoring both use this constant, so the string only
     * has to match itself.
     */
    private static final String FIRST_TIME_LOAD_FLAG = "fisrtLoad";
    private static final String SELECTED_ITEM_POS = "selectedItem";
    /**
     * Restored in onCreate, saved in onSaveInstanceState, and cleared on a contacts load only when
     * the details pane is present.
     */
    private boolean mFisrtTimeLoad = true;
    private OnContactClickedListener mListener;
    public static final int CONTACT_VIEW_FRAGMENT_ID = 1;
    /**
     * Subscriber rows keyed by their _id. loadRowData looks entries up with the contact _id, so a
     * row gets the subscriber icon when a subscriber _id equals that contact's _id, for example
     * subscriber 42 and contact 42.
     */
    private HashMap<Long, SubscriberEntry> idMap = null;
    /**
     * Static and false at first, so a first call of setListShown(false) returns at once without
     * touching the views.
     */
    private static boolean mListShown;
    View progressView;
    private ScrollManager mScrollManager;
    private View layout = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The static context is set here, before the adapter in onActivityCreated is constructed
        // with it.
        context = inflater.getContext().getApplicationContext();
        layout = inflater.inflate(R.layout.phonebook_contacts_tigo, container, false);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept so newView can pass it to getLayoutInflater and so onLoadFinished can restore the
        // checked row.
        this.savedInstanceState = savedInstanceState;
        // The adapter starts with no cursor; onLoadFinished swaps the contacts cursor in.
        contactsAdapter = new ContactsAdapter(null);
        setListAdapter(contactsAdapter);
        drawSideIndex = true;
        // Must run after the adapter exists, because the ScrollManager built here is given
        // contactsAdapter.
        initViewElements();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        if (savedInstanceState != null)
            mFisrtTimeLoad = savedInstanceState.getBoolean(FIRST_TIME_LOAD_FLAG);
        // initLoader reuses a loader that already exists for this ID, for example after a
        // configuration change. Results come back through onLoadFinished, told apart by ID.
        getLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);
        // The map is created before the subscriber loader is registered, because onLoadFinished
        // and onLoaderReset for that loader write into it.
        idMap = new HashMap<Long, SubscriberEntry>();
        getLoaderManager().initLoader(SUBSCRIBER_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactViewFragment.drawSideIndex = true;
        // Moves focus to the main window, away from the search field, and then hides the soft
        // keyboard.
        mainWindow.requestFocus();
        scrollChar.setVisibility(View.INVISIBLE);
        hideKeypad();
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollChar.setVisibility(View.INVISIBLE);
        hideKeypad();
    }

    /**
     * Looks up the views and wires the search watcher, the pre-draw side index rebuild, the scroll
     * manager and the side index touch handling. Every later view access depends on this having
     * run.
     */
    public void initViewElements() {
        handler = new Handler();
        mainWindow = layout.findViewById(R.id.main_window);
        search = layout.findViewById(R.id.searchText);
        search.addTextChangedListener(new SearchTextWatcher());
        addContact = layout.findViewById(R.id.add_contact);
        scrollChar = layout.findViewById(R.id.scroll_text);
        scrollChar.setVisibility(View.INVISIBLE);

        vto = mainWindow.getViewTreeObserver();
        // Runs before every frame, but does work only while drawSideIndex is set. It returns true
        // so that drawing always goes ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (drawSideIndex) {
                    drawSideIndex = false;
                    Log.d("Mkhan", "On Pre draw drawSideIndex " + drawSideIndex);
                    Cursor contactsCursor = null;
                    // Builds the index from all names when the search field is empty, and
                    // otherwise from names that match the current search text.
                    if (search.getText().toString().equals("")) {
                        Log.d("Mkhan", "empty search text");
                        contactsCursor = ContactEngine.getContactNamesCursor(context);
                    } else {
                        Log.d("Mkhan", "nonempty search text");
                        contactsCursor = ContactEngine.SearchContactNamesCursor(context, search.getText().toString());
                    }
                    if (contactsCursor != null) {
                        // This index goes to loadSideIndex only and is not stored in indexList, so
                        // touch mapping keeps using the list built in onLoadFinished. The cursor
                        // is closed right after the index is built.
                        sideIndex.loadSideIndex(sideIndex.createIndex(contactsCursor, "display_name"));
                        scrollChar.setVisibility(View.INVISIBLE);
                        sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                        contactsCursor.close();
                    }
                }
                return true;
            }
        });
        phonebook = layout.findViewById(android.R.id.list);
        mScrollManager = new ScrollManager(contactsAdapter);
        phonebook.setOnScrollListener(mScrollManager);
        sideIndex = layout.findViewById(R.id.side_index);
        // The detector gets every side index event from the touch listener below and turns drags
        // into onScroll calls.
        sideIndexGestureDetector = new GestureDetector(context, new SideIndexGestureListener());
        sideIndex.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event updates the coordinates before displayListItem runs, so the list
                // follows the finger even for events the detector does not report as scrolls.
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                // Pressed background on down and move, normal background and a hidden label on up.
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
                    sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
                }
                displayListItem();
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    scrollChar.setVisibility(View.INVISIBLE);
                    sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                } 
                // SideIndexGestureListener.onDown returns true, so the detector consumes the down
                // event and the view keeps receiving the move and up events.
                return sideIndexGestureDetector.onTouchEvent(event);
            }
        });
        
        new GestureDetector(context, new SlideGestureListener());
    }    
        
 
    /**
     * Empty text is treated as null. The loader restarts only when the filter really changes:
     * going from "" to "" returns early, while going from "a" to "ab" restarts it.
     */
    public boolean onQueryTextChange(String newText) {
        // Update the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        if (searchQuery == null && newFilter == null) {
            return true;
        }
        if (searchQuery != null && searchQuery.equals(newFilter)) {
            return true;
        }
        searchQuery = newFilter;
        // Restarting drops the old query and runs onCreateLoader again, which reads the filter
        // from the search field itself.
        getLoaderManager().restartLoader(CONTACT_LOADER_ID, null, this);
        return true;
    }    
    
    private String[] CONTACTS_SUMMARY_PROJECTION;
    String searchQuery;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == CONTACT_LOADER_ID) {
            // The column names of these constants are "_id", "display_name", "lookup" and
            // "photo_id", the literal names that the adapter and createIndex read.
            CONTACTS_SUMMARY_PROJECTION = new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID
            };

            Uri baseUri;

            // The live field text replaces searchQuery, so a restarted loader always uses what is
            // typed now.
            if (search != null) {
                searchQuery = search.getText().toString();
            }

            // Non-empty text goes through the provider's filter URI with the text URI-encoded.
            // Otherwise all contacts are queried.
            if (searchQuery != null && !searchQuery.equals("")) {
                baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
            } else {
                baseUri = ContactsContract.Contacts.CONTENT_URI;
            }

            // Names are sorted with the locale's collation. The section headers and the side index
            // positions are worked out from rows in this order.
            String order = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            // Keeps only contacts with a phone number and a non-null, non-empty name. This
            // guarantees that isHeader and loadRowData can read the first character of every name.
            String where = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
            return new CursorLoader(getActivity(), baseUri, CONTACTS_SUMMARY_PROJECTION, where, null, order);
        }
        // Any ID other than the contacts loader gets a loader over the app's own subscriber table.
        return new SQLiteCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    // A SQLException is logged and null is returned. onLoadFinished then leaves
                    // idMap as it was.
                    cursor = DataHelper.getInstance(ContactViewFragment.this.getActivity()).getSubsciber();
                } catch (SQLException e) {

                    e.printStackTrace();
                }
                if (cursor != null) {
                    // fill the cursor window before it is handed over
                    cursor.getCount();
                    // Ties the cursor to change notifications on DataHelper.SUBSCRIBER_URI.
                    registerContentObserver(cursor, DataHelper.SUBSCRIBER_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == CONTACT_LOADER_ID) {
            // The adapter takes the new cursor. Row binding reads the column names from the
            // projection above.
            contactsAdapter.swapCursor(data);

            // Only in dual-pane mode: a newly delivered cursor still sits before its first row. If
            // no row is checked, the row saved in onSaveInstanceState is checked again.
            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
                if (data.isBeforeFirst()) {
                    if (mFisrtTimeLoad) {
                        mFisrtTimeLoad = false;
                    }
                    if (phonebook.getCheckedItemPosition() == -1) {
                        if (savedInstanceState != null) {
                            phonebook.setItemChecked(savedInstanceState.getInt(SELECTED_ITEM_POS), true);
                        }
                    }
                }
            }
            // Asks the pre-draw listener to rebuild the index once more. The index built here is
            // also stored in indexList for touch mapping.
            drawSideIndex = true;
            if (data != null) {
                indexList = sideIndex.createIndex(data, "display_name");
                sideIndex.loadSideIndex(indexList);
                scrollChar.setVisibility(View.GONE);
            }
        } else {
            // Each subscriber row becomes a SubscriberEntry keyed by _id. A repeated _id
            // overwrites the earlier entry. The map is not cleared first, so entries from earlier
            // loads stay until onLoaderReset.
            if (data != null && data.moveToFirst()) {
                do {
                    SubscriberEntry mSubscriberGroup = new SubscriberEntry();
                    mSubscriberGroup._id = data.getInt(data.getColumnIndex("_id"));
                    mSubscriberGroup.number = data.getString(data.getColumnIndex("number"));
                    mSubscriberGroup.presencestate = data.getInt(data.getColumnIndex("presencestate"));
                    mSubscriberGroup.presenceNote = data.getString(data.getColumnIndex("presencenote"));
                    synchronized (idMap) {
                        idMap.put((long)mSubscriberGroup._id, mSubscriberGroup);
                    }
                } while (data.moveToNext());
            }
            Log.d("ContactView", "onLoadFinished: subscriber" + idMap.size());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When a loader is reset, the contacts loader detaches its cursor from the adapter and the
        // subscriber loader empties idMap.
        if (loader.getId() == CONTACT_LOADER_ID)
            contactsAdapter.swapCursor(null);
        else
            idMap.clear();
    }

    // displays the selected letter on the image
    public void displayListItem() {

        // the list is processed only if it has at least one element
        if (indexList != null && indexList.size() > 0) {

            // determine list size
            double listHeight = sideIndex.getHeight();
            // Each index entry gets an equal slice of the side index height. With a height of 520
            // px and 26 entries, each slice is 20 px, so Y = 95 gives 95 / 20 = 4.75, truncated to
            // 4, the fifth entry.
            double eachBlocksHeight = listHeight / indexList.size();

            // determine the current block (selected by the user) knowing what
            // is the Y position by user
            int itemPosition = (int) ((double) sideIndexY / eachBlocksHeight);

            // check if the selected block is not begger than the list
            if (itemPosition >= indexList.size()) {
                // A touch below the last slice, for example Y = 600, is clamped to the last entry.
                itemPosition = indexList.size() - 1;
                Log.d("itemPosition converted", itemPosition + "");
            }

            // check if the selected block is not lower than the list
            if (itemPosition < 0) {
                Log.d("itemPosition converted", 0 + "");
                // Truncation rounds toward zero, so Y values between -20 and 0 already give 0.
                // Only Y at -20 or below reaches this clamp.
                itemPosition = 0;
            }

            Log.d("Index Item Position", itemPosition + "");
            // get the selected block (get a specific letter from the list) and
            // display it to a textview
            Object[] item = indexList.get(itemPosition);
            final String text = (String) item[0];
            scrollChar.setVisibility(View.VISIBLE);

            // The label text is set on a later pass of the main looper. The visibility change just
            // above happens at once.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    scrollChar.setText(text);
                }
            });

            // The list position is stored as an Object and parsed from its string form. A negative
            // value is clamped to the top of the list.
            int listPosition = Integer.parseInt(item[1].toString());
            if (listPosition < 0) {
                listPosition = 0;
            }

            // Scrolls so that the first contact of the chosen section is at the top.
            getListView().setSelection(listPosition);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Does nothing when the requested state is already current. Otherwise it cross-fades the
     * progress view and the list if animate is set, and then fixes their visibility.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                phonebook.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            progressView.setVisibility(View.GONE);
            phonebook.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                phonebook.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            progressView.setVisibility(View.VISIBLE);
            phonebook.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void setListShown(boolean shown) {
        // Both ListFragment entry points route to the two-argument version, animated or not.
        setListShown(shown, true);
    }
    
    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
    
    /**
     * Needs the activity and the search field to exist, so it is safe to call only after
     * initViewElements.
     */
    private void hideKeypad() {
        // hide the keypad
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the activity does not implement
        // OnContactSelectedListener.
        mCallBack = (OnContactSelectedListener) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // ListView ignores setItemChecked when its choice mode is none, so outside dual-pane mode
        // no row is ever checked and isContactSelected returns false.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            // In dual-pane mode, the list view highlights the selected item.
            phonebook.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        try {
            // Turns a failed cast of the parent fragment into an exception with a message that
            // names the parent.
            mListener = (OnContactClickedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
        }

    }

    private Bundle savedInstanceState;    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is always saved. The checked row is saved only when the details pane is
        // present.
        outState.putBoolean(FIRST_TIME_LOAD_FLAG, mFisrtTimeLoad);
        // Save the current list selection (if part of a two-pane interface)
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            outState.putInt(SELECTED_ITEM_POS, phonebook.getCheckedItemPosition());
        }
    }

    /**
     * True only in dual-pane mode after a row has been checked.
     */
    public boolean isContactSelected() {
        return phonebook.getCheckedItemPosition() != ListView.INVALID_POSITION;
    }

    public void deSelectContact() {
        phonebook.setItemChecked(phonebook.getCheckedItemPosition(), false);
    }

    private ListView phonebook = null;
    private TextView scrollChar = null;
    private CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    private ViewTreeObserver vto = null;
    private EditText search = null;
    private ImageButton addContact = null;

    /**
     * A ListView.setSelection call follows the finger as it drags along the side index.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distance arguments are the previous point minus the current one, so subtracting
            // them moves the stored point along with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // The list jumps only while both coordinates are non-negative, that is, while the
            // finger has not been dragged above or left of the side index.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            if(e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP)scrollChar.setVisibility(View.INVISIBLE);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the detector go on to report scrolls for the same
            // gesture.
            return true;
        }

    }
    
    /**
     * Row view lookups cached as the view tag in newView and reused in every bindView. showHeader
     * is recomputed on every bind, because views are recycled.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView contactImage;
        ImageView callFreeIcon;
        ImageView favouriteIcon;
        TextView headerText;
        LinearLayout contentLayout;
        LinearLayout headLayout;
        boolean showHeader;

    }

    private class ContactsAdapter extends CursorAdapter {
        private HashMap<Long, Bitmap> imageCache = new HashMap<Long, Bitmap>();

        public ContactsAdapter(Cursor cursor) {
            // autoRequery is off. New data arrives only through swapCursor from the loader
            // callbacks.
            super(context, cursor, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A row starts a section when it is the first row, or when its name starts with a letter
         * that differs, ignoring case, from the first character of the previous name. Examples:
         * "Bob" after "Alice" gets a header, "adam" after "Alice" does not, and "3M" after "Zoe"
         * does not, because 3 is not a letter.
         */
        public boolean isHeader(Cursor cursor) {
            String name;
            String prevName = "";

            int dbCurrentColumnNumber = cursor.getPosition();
            name = cursor.getString(cursor.getColumnIndex("display_name"));
            // For row 0, moving to position -1 fails, prevName stays empty and the header is
            // shown. The where clause excludes empty names, so this happens only on the first row.
            if (cursor.moveToPosition(dbCurrentColumnNumber - 1)) {
                prevName = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            // The cursor goes back to the row being bound, since the caller keeps reading from the
            // current position.
            cursor.moveToPosition(dbCurrentColumnNumber);
            boolean showHeader = true;
            if (
            // first row, or a letter that differs from the previous row's initial
            prevName.equalsIgnoreCase("") || Character.isLetter(name.toUpperCase(Locale.ENGLISH).charAt(0)) && !name.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(prevName.toUpperCase(Locale.ENGLISH).substring(0, 1))) {
                showHeader = true;
            } else
                showHeader = false;

            return showHeader;
        }

        /**
         * Fills one row: its header, name, photo and subscriber icon, plus a click handler that
         * reports the contact.
         */
        private void loadRowData(ViewHolder h, Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            if (h.showHeader) {
                h.headLayout.setVisibility(View.VISIBLE);

                // The header shows the uppercased first letter, or "#" when the name starts with a
                // non-letter.
                if (Character.isLetter(name.charAt(0))) {
                    h.headerText.setText(name.substring(0, 1).toUpperCase());
                } else {
                    h.headerText.setText("#");
                }
            } else {
                h.headLayout.setVisibility(View.GONE);
            }
            h.nameView.setText(name);

            String mIconPath = cursor.getString(cursor.getColumnIndex("photo_id"));
            final long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
            
            // While the list is flinging, the photo is not decoded and a placeholder is shown.
            // Otherwise the photo is read and decoded on the UI thread during bind.
            if (mScrollManager.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                InputStream iStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                //GET PHOTO FORM THE DATA BASE AND CONSTRUCT THE BITMAP OBJECT
                Bitmap b = BitmapFactory.decodeStream(iStream);
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException e) {
                    }
                }
                // A photo is shown only when photo_id is non-null and decoding worked. The radius
                // is half the larger side, so a 96 x 96 bitmap gets radius 48 and is drawn as a
                // circle.
                if (mIconPath != null && b != null) {
                    //create the required no of rounded pixel from the bitmap object
                    RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), b);
                    roundDrawable.setCornerRadius(Math.max(b.getWidth(), b.getHeight()) / 2.0f);
                    h.contactImage.setImageDrawable(roundDrawable);
                } else {
                    h.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                }
                
                h.favouriteIcon.setVisibility(View.GONE);
                
            } else {
                h.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                h.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }
            // This runs in both branches and so overrides the icon chosen above. The subscriber
            // icon appears only when the contact id is in idMap and SIPProvider.registrationFlag
            // is set.
            SubscriberEntry curGroup = getSubscriber(contactId);
            if(curGroup != null && SIPProvider.registrationFlag) {
                h.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
            } else {
                h.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }
            // The position is captured for the click handler. The click checks that row, sends a
            // Bundle with "name" and "_id" to the activity, and then tells the parent fragment
            // with CONTACT_VIEW_FRAGMENT_ID.
            final int position = cursor.getPosition();
            h.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle contactDetails = new Bundle();
                    contactDetails.putString("name", name);
                    contactDetails.putLong("_id", contactId);
                    phonebook.setItemChecked(position, true);
                    
                    mCallBack.onContactSelected(contactDetails);
                    mListener.onContactClicked(CONTACT_VIEW_FRAGMENT_ID);
                    Log.d("Mkhan", "Selected row position " + phonebook.getCheckedItemPosition());
                }
            });

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A null cursor binds nothing, so the recycled row keeps its old content.
            if (cursor == null)
                return;
            ViewHolder h = (ViewHolder) view.getTag();
            h.showHeader = isHeader(cursor);
            loadRowData(h, cursor);

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    slideX = event.getX();
                    slideY = event.getY();
                    // Returning false lets the row's click handling go on after the coordinates
                    // are recorded.
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The same row layout is used on every API level. Only the background differs: from
            // Honeycomb on it uses the activated drawable, so the checked row in dual-pane mode
            // can show as highlighted.
            LayoutInflater inflater = getLayoutInflater(savedInstanceState);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            View view;
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                view = inflater.inflate(R.layout.phonebook_contact_row_tigo, null);
                view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            } else {
                view = inflater.inflate(R.layout.phonebook_contact_row_tigo, null);
                view.setBackgroundResource(R.drawable.phonebook_list_background);
            }

            ViewHolder h = new ViewHolder();
            h.nameView = (TextView) view.findViewById(R.id.tvName);
            h.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
            h.favouriteIcon = (ImageView) view.findViewById(R.id.ic_favourite);
            h.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            h.headerText = (TextView) view.findViewById(R.id.header);
            h.contentLayout = (LinearLayout) view.findViewById(R.id.content);
            h.headLayout = (LinearLayout) view.findViewById(R.id.head);

            // Also computed here, although bindView recomputes it for every row.
            h.showHeader = isHeader(cursor);
            view.setTag(h);
            return view;
        }
    }

    /**
     * Adds each scroll delta to slideX and slideY, which track the finger's position.
     */
    class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            slideX = slideX - distanceX;
            slideY = slideY - distanceY;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

    }
    
    /**
     * Returns null when no subscriber has this contact id. loadRowData then shows the transparent
     * icon.
     */
    private SubscriberEntry getSubscriber(long _id) {
        return idMap.get(_id);
    }
    
    /**
     * Every change to the search text passes the whole field text to onQueryTextChange. The before
     * and after callbacks are not used.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onQueryTextChange(search.getText().toString());
        }

    }
    
}
