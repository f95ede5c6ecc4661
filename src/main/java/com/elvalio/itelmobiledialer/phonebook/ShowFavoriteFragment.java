/*
 * Lists the starred contacts returned by ContactEngine.getAllFavourite in a ListView, loading them
 * through a cursor loader and a CursorAdapter. The loader watches DataHelper.SUBSCRIBER_URI so
 * changes there trigger a reload. When a showdetails_fragment is present, the list uses single
 * choice, and the checked row is saved and restored across recreation. Tapping a row checks it,
 * passes a bundle with "name" and "_id" to the host activity's OnContactSelectedListener and then
 * passes SHOW_FAVOURITE_FRAG_ID to the parent fragment's OnContactClickedListener. The host
 * activity and the parent fragment must implement these listeners, or onAttach and onStart throw.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;

public class ShowFavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final int SHOW_FAVOURITE_FRAG_ID = 2;
    private static final String SELECTED_ITEM_POS = "selectedItem";
    /**
     * Static and set to the application context in onCreateView; bindView uses it to reach the
     * DataHelper instance.
     */
    private static Context context;
    private OnContactSelectedListener mCallBack;
    private OnContactClickedListener mListener;
    private ViewGroup layout = null;
    /**
     * Kept from onCreate so onLoadFinished can restore the checked row after the loader delivers.
     */
    private Bundle savedInstanceState = null;
    private FavouriteAdapter mAdapter = null;
    private ScrollManager mScrollManager;
    private ListView favourite = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext().getApplicationContext();
        layout = (ViewGroup) inflater.inflate(R.layout.phonebook_show_favorite, container, false);
        favourite = (ListView) layout.findViewById(R.id.favorite);
        mAdapter = new FavouriteAdapter(null);

        mScrollManager = new ScrollManager(mAdapter);
        favourite.setOnScrollListener(mScrollManager);
        favourite.setAdapter(mAdapter);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        Log.d("ShowFavoriteFragment", "In method onCreate");

        // Loader 0 with no arguments; its cursor arrives in onLoadFinished and is handed to the
        // adapter there.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Single-choice mode is turned on only when the details fragment is on screen, so a
        // checked row is highlighted only in that case.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            favourite.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        try {
            mListener = (OnContactClickedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnContactClickedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ShowFavoriteFragment", "In method onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("ShowFavoriteFragment", "In method onPause");

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new SQLiteCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    cursor = ContactEngine.getAllFavourite(getContext());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Calling getCount makes the cursor run its query here on the loader's
                    // background thread instead of later on the UI thread.
                    cursor.getCount();
                    // Only a non-null cursor is observed, so after an SQLException the loader
                    // returns null and the adapter is left with no rows.
                    registerContentObserver(cursor, DataHelper.SUBSCRIBER_URI);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Put the result Cursor in the adapter for the ListView
        mAdapter.swapCursor(cursor);

        if (cursor != null && getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            // A cursor still positioned before its first row is the freshly loaded one; the saved
            // position is applied only then, and only if no row is already checked.
            if (cursor.isBeforeFirst() == true) {
                if (favourite.getCheckedItemPosition() == ListView.INVALID_POSITION) {

                    if (this.savedInstanceState != null) {
                        // getInt returns 0 when the key is absent, so a saved state without
                        // SELECTED_ITEM_POS checks the first row.
                        int pos = this.savedInstanceState.getInt(SELECTED_ITEM_POS);
                        favourite.setItemChecked(pos, true);
                    }
                }

                Log.d("Mkhan", "Favourite fragment " + String.valueOf(favourite.getCheckedItemPosition()));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the existing Cursor
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallBack = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactSelectedListener");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            // Saved only in the layout that has the details fragment, matching the restore in
            // onLoadFinished.
            outState.putInt(SELECTED_ITEM_POS, favourite.getCheckedItemPosition());
        }
    }

    public boolean isContactSelected() {
        return (favourite.getCheckedItemPosition() != ListView.INVALID_POSITION) ? true : false;
    }

    public void deSelectContact() {
        // Unchecks whichever row is currently checked.
        favourite.setItemChecked(favourite.getCheckedItemPosition(), false);
    }

    public boolean isLisViewNull() {
        return (favourite == null) ? true : false;
    }

    /**
     * One holder is created per row view in newView and stored as the view's tag, so bindView
     * avoids repeated findViewById calls.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView callFreeIcon;
        ImageView favouriteIcon;
        ImageView contactImage;
    }

    private class FavouriteAdapter extends CursorAdapter {

        /**
         * Keyed by lookup key. A null photo is stored too, so containsKey stops a contact without
         * a photo from being looked up again.
         */
        private HashMap<String, Bitmap> imageCache = null;

        public FavouriteAdapter(Cursor c) {

            // The third argument turns on auto-requery, so the adapter refreshes when the cursor's
            // content changes.
            super(getActivity(), c, true);
            imageCache = new HashMap<String, Bitmap>();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            holder.nameView.setText(displayName);

            // The free-call icon appears only while SIPProvider reports registration and
            // DataHelper finds the lookup key among subscribers; otherwise a transparent icon
            // keeps the row layout stable.
            if (SIPProvider.registrationFlag == true) {
                if (DataHelper.getInstance(ShowFavoriteFragment.context).checkForSubscriberLookUp(lookupKey) == true) {
                    holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
                } else {
                    holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
                }

            } else {
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }
            holder.favouriteIcon.setImageResource(R.drawable.favorite_icon);

            Bitmap photo;

            if (imageCache.containsKey(lookupKey) == false) {
                photo = ContactEngine.loadContactPhotoUsingLookupKey(getActivity(), lookupKey);
                imageCache.put(lookupKey, photo);
            } else {
                photo = imageCache.get(lookupKey);
            }

            // While the list is flinging, the placeholder is shown even when the photo is already
            // cached.
            if (mScrollManager.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                if (photo == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo);
                    // Half the larger side turns a square photo into a circle: a 96x96 photo gets
                    // radius 48, and a 120x80 one gets radius 60.
                    bitmapDrawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
                    holder.contactImage.setImageDrawable(bitmapDrawable);
                }
            } else {
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }

            // The cursor position is captured now because the cursor moves on before the click
            // happens.
            final int position = cursor.getPosition();

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    // These keys match what ShowDetailsFragment reads from its arguments.
                    bundle.putString("name", displayName);
                    bundle.putLong("_id", contactId);
                    // The row is checked before the listeners are called, so the selection is
                    // already visible when they run.
                    favourite.setItemChecked(position, true);
                    mCallBack.onContactSelected(bundle);
                    mListener.onContactClicked(SHOW_FAVOURITE_FRAG_ID);

                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Inflated with a null parent, so the row is not attached here; the adapter's list
            // attaches it.
            View view = getLayoutInflater(savedInstanceState).inflate(R.layout.phonebook_contact_row_tigo, null);

            // On Honeycomb and later, the activated-state background lets the checked row show as
            // highlighted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            } else {
                view.setBackgroundResource(R.drawable.phonebook_list_background);
            }

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tvName);
            holder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
            holder.contactImage  = (ImageView) view.findViewById(R.id.contact_image);
            // Hides the row layout's header, which this list does not use.
            view.findViewById(R.id.header).setVisibility(View.GONE);
            holder.favouriteIcon = (ImageView) view.findViewById(R.id.ic_favourite);

            view.setTag(holder);
            return view;

        }
    }
}
