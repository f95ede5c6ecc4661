/*
 * Shows the subscriber rows from DataHelper.getSubsciber in a list and starts a call to the tapped
 * subscriber. A cursor loader started in onCreate runs the query on a background thread, and
 * onLoadFinished swaps the result into IMSFriendsAdapter, which onActivityCreated attaches to the
 * ListView. Each row shows a name or number and a rounded photo, which is skipped while the list
 * is flinging. Tapping a row either opens a route-choice dialog that hands the number to the
 * parent RootActivity, or sends a local broadcast to the dialer, depending on a stored preference.
 * selectedNumber carries the tapped number from the row listener to the dialog's buttons.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ProfilePicUploadDownloadHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.mobiledialer.dialer.R;

import java.io.File;

public class ShowSubscribersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Holds the application context, not the activity; the field is static, so every instance
	 * shares it, and each onCreateView overwrites it.
	 */
	private static Context context;
	private DataHelper dbhelper;
	private IMSFriendsAdapter mAdapter;
	private ViewGroup layout = null;
	private Bundle savedInstanceState = null;
	private ScrollManager mScrollManager;
	private ListView friendList = null;
	
	/**
	 * Holds the number of the row tapped last. The dialog buttons read this field rather than the
	 * row's own number, so if a second row is tapped before a button is pressed, the later number
	 * is called.
	 */
	private String selectedNumber="";
	/**
	 * Opened in onCreateView and read by each row's click listener to choose between the dialog
	 * and a direct call.
	 */
	public SharedPreferences preferences;
	
	public static Fragment newInstance(Context context) {
		ShowSubscribersFragment f = new ShowSubscribersFragment();
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext().getApplicationContext();
		preferences = getActivity().getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// Inflated without a parent; the ListView found here gets its adapter and scroll listener
		// in onActivityCreated.
		layout = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		friendList = (ListView) layout.findViewById(R.id.friend_list);
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// dbhelper and mAdapter are assigned only here, yet loadInBackground and onLoadFinished of
		// the loader started in onCreate depend on them.
		dbhelper = DataHelper.getInstance(getActivity());
		
		// The adapter starts without a cursor; rows appear once onLoadFinished swaps in the loaded
		// one.
		mAdapter = new IMSFriendsAdapter(null);
		// The same ScrollManager serves as the list's scroll listener and supplies the scroll
		// state that bindView checks before loading photos.
		mScrollManager = new ScrollManager(mAdapter);
		
		friendList.setOnScrollListener(mScrollManager);
		friendList.setAdapter(mAdapter);
				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved for newView, which passes it to getLayoutInflater when building each row.
		this.savedInstanceState = savedInstanceState;
		// Loader id 0 with no arguments; onCreateLoader ignores both.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
		return new SQLiteCursorLoader(getActivity()) {
			
			@Override
			public Cursor loadInBackground() {
				Cursor subscriberCursor = null;
    			
    			try {
					// A SQLException is only printed, so the cursor stays null and the list stays
					// empty.
					subscriberCursor = dbhelper.getSubsciber();
				} catch (SQLException e) {
					e.printStackTrace();
				
				}
    			

    				if (subscriberCursor != null) {
    				// Calling getCount makes the query execute and fill the cursor here on the
    				// background thread, so the UI thread receives a cursor that is already
    				// filled.
    				subscriberCursor.getCount();
    				// Registers an observer for DataHelper.SUBSCRIBER_URI on this cursor through
    				// SQLiteCursorLoader's registerContentObserver.
    				registerContentObserver(subscriberCursor, DataHelper.SUBSCRIBER_URI);
    				}
    				
    				return subscriberCursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// swapCursor, unlike changeCursor, leaves the replaced cursor open and returns it; here
		// that return value is dropped.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Makes the adapter let go of the cursor when the loader's data is released.
		mAdapter.swapCursor(null);
	}
	
	
	/**
	 * Binds one subscriber per row. newView builds a row and caches its child views in a
	 * ViewHolder tag, and bindView fills that row from the current cursor position.
	 */
	private class IMSFriendsAdapter extends CursorAdapter{

		public IMSFriendsAdapter(Cursor c) {
			// autoRequery false means the adapter never requeries on its own; new data arrives
			// only through swapCursor.
			super(getActivity(), c, false);
		}

		@Override
		public void bindView(View nullableView, Context context, Cursor cursor) {
			// The tag always comes from newView, so it is present on every view passed here.
			ViewHolder holder = (ViewHolder)nullableView.getTag();

			final int id = cursor.getInt(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			
			int presenceState = cursor.getInt(cursor
					.getColumnIndex("presencestate"));
			String presenceNote = cursor.getString(cursor
					.getColumnIndex("presencenote"));
			
			String subscriberImageHash = cursor.getString(cursor
					.getColumnIndex("subscriberimagehash"));

			// A null or empty name falls back to the number; for example, name "" with number
			// "5551234" displays "5551234".
			if (name == null || name.equals(""))
				holder.nameText.setText(number);
			else
				holder.nameText.setText(name);
			
		 
			// While flinging, each bound row gets the placeholder and no photo is decoded; in any
			// other scroll state the photo is loaded.
			if (mScrollManager.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}else {
				Bitmap tempBitmap = null;
				
				// A non-null image hash selects the downloaded profile picture for this number,
				// decoded to the image view's current width and height; a null hash selects the
				// device contact photo for the row's _id.
				if (subscriberImageHash != null) {
					File profilePicFile = ProfilePicUploadDownloadHelper
							.getProfilePictureFile(getActivity(), number);
					if (profilePicFile != null && profilePicFile.exists())
						tempBitmap = ProfilePicUploadDownloadHelper.decodeSampledBitmapFromFile(profilePicFile.getAbsolutePath(), 
								holder.contactImage.getWidth(), holder.contactImage.getHeight());
				}else {
					tempBitmap = ContactEngine.loadContactPhoto(getActivity(), id);
				}
				
				// A missing file, a failed decode or no contact photo all end here with the
				// placeholder image.
				if (tempBitmap == null) {
					holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
				}else {
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), tempBitmap);
                    // The radius is half the longer side: a 96x96 bitmap gets 48, which draws a
                    // circle, and a 120x80 bitmap gets 60.
                    dr.setCornerRadius(Math.max(tempBitmap.getWidth(), tempBitmap.getHeight()) / 2.0f);
                    holder.contactImage.setImageDrawable(dr);
				}
				
			}
			
			
			
			// Hidden for every row in this list.
			holder.favouriteIcon.setVisibility(View.INVISIBLE);
			

			// Set again on each bind because recycled views move between rows and the captured
			// number must match the current row.
			nullableView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The stored int is compared with a view id; when the key is absent, the
					// default equals that id, so the dialog is shown.
					if(preferences.getInt("alwaysask", R.id.always_ask_yes) == R.id.always_ask_yes){
						selectedNumber = number;
						showCallOptionDialogForTIGO();
					}else{

							// Otherwise the call starts at once: the number goes out in a local
							// broadcast under the extra key "startcall".
							sendIntentMessageToDialer("startcall", number);

					}
				}
			});
		}

		

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View nullableView = getLayoutInflater(savedInstanceState)
					.inflate(
							R.layout.phonebook_contact_row_tigo,
							null);
			// On SDK 11 and above the row uses the activated background drawable, and on older
			// versions the plain one.
			nullableView.setBackgroundResource((Build.VERSION.SDK_INT >= 11) ? R.drawable.phonebook_list_background_activated
					: R.drawable.phonebook_list_background);

			ViewHolder holder = new ViewHolder();
			holder.nameText = (TextView) nullableView.findViewById(R.id.tvName);
			holder.callFreeIcon = (ImageView) nullableView.findViewById(R.id.callfree);
			holder.favouriteIcon = (ImageView) nullableView.findViewById(R.id.ic_favourite);
			holder.contactImage = (ImageView) nullableView.findViewById(R.id.contact_image);
			holder.headerText = (TextView) nullableView.findViewById(R.id.header);
			holder.contentLayout = (LinearLayout) nullableView.findViewById(com.google.android.material.R.id.content);
			holder.headLayout = (LinearLayout) nullableView.findViewById(R.id.head);
			
			holder.headerRow = isHeader(cursor);
			
			// Stored on the view so bindView can reach the cached children without calling
			// findViewById again.
			nullableView.setTag(holder);
			return nullableView;
		}
		
		public boolean isHeader( Cursor c) {
		
			return false;
		}
		
	}
	
	static class ViewHolder {
		TextView nameText;
		ImageView callFreeIcon;
		TextView headerText;
		LinearLayout contentLayout;
		LinearLayout headLayout;
		ImageView favouriteIcon;
		ImageView contactImage;
		boolean headerRow;
	}
	/**
	 * Builds and shows the route dialog for selectedNumber. Each route button dismisses the dialog
	 * first and then passes the number to sendMakeCallMessage with type 13 or 14; the close button
	 * only dismisses.
	 */
	private void showCallOptionDialogForTIGO() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.tigo_call_route_option);
		// Clearing the dim flag and setting a transparent window background leaves only the
		// layout's own drawing over the list.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		Button dialogButtonData = (Button) dialog.findViewById(R.id.dialogButtonData);
		
		dialogButtonData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				sendMakeCallMessage(selectedNumber, 13);
				
			}
		});
		Button dialogButtonAccess = (Button) dialog.findViewById(R.id.dialogButtonAccess);
		
		dialogButtonAccess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				sendMakeCallMessage(selectedNumber, 14);
			}
		});
		
		
		Button dissmissButton=(Button)dialog.findViewById(R.id.close_button);
		// ORs the underline flag into the button's existing paint flags, so flags already set are
		// kept.
		dissmissButton.setPaintFlags(dissmissButton.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		dissmissButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                     dialog.dismiss();
             }
		});
		dialog.show();
		
		
	}
	/**
	 * Precondition: the host activity must be embedded in a RootActivity parent; getParent() is
	 * null for an activity that is not embedded.
	 */
	private void sendMakeCallMessage(String subscribertoCall, int type) {
		((RootActivity)getActivity().getParent()).sendMakeCallMessage(subscribertoCall, type);
	}

	/**
	 * Sends an in-process broadcast with the dialer GUI action, using "what" as the extra key and
	 * the second argument as its value.
	 */
	private void sendIntentMessageToDialer(String what, String toastText) {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(what, toastText);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}
}
