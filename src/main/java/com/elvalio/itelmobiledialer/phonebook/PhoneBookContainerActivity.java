/*
 * Shows the device's phone contacts in a searchable, letter-indexed list and marks which of them
 * are subscribers. Two loaders feed one adapter: the contacts loader queries the platform contacts
 * provider and is restarted whenever the search text changes, while the subscriber loader reads
 * the app database into idMap, which the adapter also holds. After each contacts load, the side
 * index is rebuilt from the cursor; touching or dragging that index maps the finger's Y position
 * to a key, shows the key in a floating label and scrolls the list to the stored position. Touches
 * on the list, the top bar or the index, and pause and resume, all hide the soft keyboard.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout2;
import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberEntry;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsActivity;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ScrollManager2;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;

public class PhoneBookContainerActivity extends FragmentActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader IDs that onCreateLoader and onLoadFinished use to tell the two queries apart.
     */
    private static final int CONTACT_LOADER_ID = 0;
    private static final int SUBSCRIBER_LOADER_ID = 1;

    public static final int PHONE_BOOK_SELECT_CODE = 3000;

    private TextView scrollChar;
    private ScrollManager2 mScrollManager;
    private EditText search;
    private RecyclerView recyclerView;
    private ImageButton addContact;
    /**
     * Side-index key to list position, rebuilt from the contacts cursor on every contacts load;
     * stays null until the first load, and displayListItem does nothing until then.
     */
    private HashMap<String, Integer> indexList;
    private CustomLinearLayout2 sideIndex;
    /**
     * Last touch point on the side index, written by the touch listener and by
     * SideIndexGestureListener and read by displayListItem.
     */
    private float sideIndexX, sideIndexY;
    private GestureDetector sideIndexGestureDetector;
    private boolean drawSideIndex = true;
    private ContactAdapter contactAdapter;
    private String TAG = "PhonebookActivity";
    private RelativeLayout mainWindow;

    /**
     * Subscriber rows keyed by their database _id, shared with ContactAdapter; writes are done
     * inside synchronized blocks on the map itself.
     */
    private HashMap<Long, SubscriberEntry> idMap;
    /**
     * Current contacts filter; null or empty means no filter, and onQueryTextChange compares
     * against it to skip redundant reloads.
     */
    private String mCurFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        TextView titleName = (TextView) findViewById(com.pushwoosh.R.id.title);
        titleName.setText(getString(R.string.contacts));
        // idMap has to exist before initView, because the adapter is given this map when it is
        // constructed there.
        idMap = new HashMap<>();
        initView();
        findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeypad();
            }
        });

        sideIndexGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
        // Every touch event on the index stores its coordinates and jumps the list, so a plain tap
        // also scrolls; the floating letter is hidden on ACTION_UP.
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeypad();
                sideIndexX = event.getX();
                sideIndexY = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                displayListItem();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollChar.setVisibility(View.INVISIBLE);

                }
                // Because SideIndexGestureListener.onDown returns true, the detector consumes
                // ACTION_DOWN, so the view keeps receiving the following MOVE and UP events.
                return sideIndexGestureDetector.onTouchEvent(event);
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeypad();
                // Returning false leaves the event to the RecyclerView, so scrolling still works
                // after the keyboard is hidden.
                return false;
            }
        });

        // Both loaders start only after initView, so the adapter and side index exist before any
        // callback arrives.
        getSupportLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);
        getSupportLoaderManager().initLoader(SUBSCRIBER_LOADER_ID, null, this);
    }

    /**
     * Does nothing when no view has focus; otherwise asks the input method manager to hide the
     * keyboard for that view's window.
     */
    private void hideKeypad() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeypad();
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Contact search - Contact list");
    }

    private void initView() {
        sideIndex = findViewById(R.id.side_index);
        search = findViewById(R.id.search_bar);
        addContact = findViewById(R.id.add_contact);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        contactAdapter = new ContactAdapter(this, null, idMap);
        recyclerView.setAdapter(contactAdapter);
        mScrollManager = new ScrollManager2(contactAdapter);
        mainWindow = findViewById(R.id.root);
        scrollChar = findViewById(R.id.scroll_text);
        scrollChar.setVisibility(View.INVISIBLE);
        search.addTextChangedListener(new SearchTextWatcher());
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);
            }
        });
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The contacts query uses the provider's filter URI when search text is present, so
        // matching is done by the contacts provider rather than in this class.
        if (id == CONTACT_LOADER_ID) {
            String[] projection = {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.PHOTO_ID,
                    ContactsContract.Contacts.STARRED
            };
            // Keeps only contacts with a non-null, non-empty display name that have at least one
            // phone number.
            String contactSelection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
            if (search != null) {
                // The filter is re-read from the search box on each loader creation, so a restart
                // always queries the current text.
                mCurFilter = search.getText().toString();
            }
            Uri contentUri;
            if (mCurFilter != null && !mCurFilter.equals("")) {
                contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(mCurFilter));
            } else {
                contentUri = ContactsContract.Contacts.CONTENT_URI;
            }

            return new CursorLoader(getApplicationContext(), // Context
                    contentUri, // URI
                    projection, // Projection
                    contactSelection, // Selection
                    null, // Selection args (none)
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"// Sort order
            );
        } else {
            // Any ID other than the contacts one gets a loader that reads subscribers from the app
            // database on the loader's background thread.
            return new SQLiteCursorLoader(getApplicationContext()) {
                @Override
                public Cursor loadInBackground() {
                    Cursor cursor = null;
                    try {
                        cursor = DataHelper.getInstance(PhoneBookContainerActivity.this.getApplicationContext()).getSubsciber();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (cursor != null) {
                        int count = cursor.getCount();
                        // Registers the cursor against the subscriber URI through the loader's
                        // registerContentObserver.
                        registerContentObserver(cursor, DataHelper.SUBSCRIBER_URI);
                    }
                    return cursor;
                }
            };
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == CONTACT_LOADER_ID) {
            contactAdapter.swapCursor(cursor);
            // The side index is rebuilt from the same cursor the adapter now shows, so index
            // positions match the currently filtered list.
            indexList = sideIndex.calculateIndexesForName(cursor);
            sideIndex.loadSideIndex(indexList);
            scrollChar.setVisibility(View.GONE);
        } else {
            // Rebuilds idMap from the subscriber cursor: a non-empty cursor replaces every entry,
            // an empty cursor clears the map, and a null cursor leaves the previous entries in
            // place.
            SubscriberEntry subscriberEntry;
            if (cursor != null && cursor.moveToFirst()) {
                synchronized (idMap) {
                    idMap.clear();
                }
                do {
                    subscriberEntry = new SubscriberEntry();
                    subscriberEntry._id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    subscriberEntry.number = cursor.getString(cursor.getColumnIndex("number"));
                    subscriberEntry.presencestate = cursor.getInt(cursor.getColumnIndex("presencestate"));
                    subscriberEntry.presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
                    synchronized (idMap) {
                        // The int _id is widened to long to match the map's key type; a duplicate
                        // _id keeps the last row read.
                        idMap.put((long) subscriberEntry._id, subscriberEntry);
                    }
                } while (cursor.moveToNext());
            } else if (cursor != null) {
                synchronized (idMap) {
                    idMap.clear();
                }
            }
            Log.d(TAG, "onLoadFinished: subscriber" + idMap.size());
            // The adapter is re-pointed at the same map and redrawn, so the contact rows pick up
            // subscriber changes without a new contacts query.
            contactAdapter.setIdMap(idMap);
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        hideKeypad();
    }

    /**
     * Maps sideIndexY to one of the index keys by dividing the index view's height evenly among
     * them. For example, with a height of 520 px and 26 keys each key gets 20 px, so y = 105 gives
     * position 5; y = 600 would give 30 and is clamped to 25, and a negative y is clamped to 0.
     */
    public void displayListItem() {
        if (indexList != null) {
            if (indexList.size() > 0) {


                int itemPosition;
                double pixelsPerIndexItem = (double) sideIndex.getHeight() / indexList.size();
                itemPosition = (int) (sideIndexY / pixelsPerIndexItem);
                if (itemPosition >= indexList.size()) {
                    itemPosition = indexList.size() - 1;
                    Log.d("itemPosition converted", itemPosition + "");
                }
                if (itemPosition < 0) {
                    itemPosition = 0;
                    Log.d("itemPosition converted", itemPosition + "");
                }
                Log.d(TAG, "IndexItemPosition" + itemPosition);

                // The key is picked by its position in the map's key set, and the list then
                // scrolls to the position stored for that key.
                final String key = (String) indexList.keySet().toArray()[itemPosition];
                Log.d(TAG, "displayListItem:" + String.valueOf(indexList.get(key)));
                scrollChar.setVisibility(View.VISIBLE);
                // The label text is set in a posted Runnable, so it changes on a later pass of the
                // main loop, after it has been made visible.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollChar.setText(key);
                    }
                });

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Places the target item 150 px below the top of the list instead of flush with
                // the top.
                llm.scrollToPositionWithOffset(indexList.get(key), 150);
            }
        }

    }

    private class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true tells the detector that this gesture is handled, which makes it
            // report the following scroll events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The stored point is set to the finger's current position. The point is only shown
            // while both coordinates are non-negative.
            sideIndexX = e2.getX();
            sideIndexY = e2.getY();
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            // If either event in the scroll is an ACTION_UP, the floating letter is hidden.
            if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollChar.setVisibility(View.INVISIBLE);

            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        } else if (v.getId() == R.id.settings_icon) {
            startActivity(new Intent(this, MultiphoneSettingsActivity.class));
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reacts on every keystroke, using the box's full current text rather than only the
            // changed span.
            onQueryTextChange(search.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Empty text is treated as null, so clearing the box while no filter is set does nothing. For
     * example, typing "a" sets the filter to "a" and restarts the contacts loader, typing another
     * "a" over it does not, and clearing the box resets the filter to null and reloads the full
     * list.
     */
    public void onQueryTextChange(String newText) {
        // Called when the search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if both the current and the new filter are empty

        if (mCurFilter == null && newFilter == null) {
            return;
        }
        // Don't do anything if the new filter is the same as the current filter
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return;
        }

        // Restart the loader with the new filter to get a new cursor
        mCurFilter = newFilter;
        getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, null, this);
    }

}
