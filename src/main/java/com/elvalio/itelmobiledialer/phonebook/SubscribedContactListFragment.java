/*
 * Shows the subscriber rows from DataHelper.getSubsciber as a list and returns the tapped
 * subscriber's number to the activity that started the host. A cursor loader created in onCreate
 * runs the query off the main thread, and onLoadFinished swaps the result into IMSFriendsAdapter,
 * which onActivityCreated attaches to the ListView. Each row shows a name or number and a rounded
 * photo, and photo loading is skipped during a fling. A tap sets RESULT_OK with the number as an
 * extra, then finishes the activity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class SubscribedContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	private DataHelper dbhelper;
	private IMSFriendsAdapter mAdapter;
	private ViewGroup layout = null;
	/**
	 * Saved by onCreate and passed to getLayoutInflater in newView.
	 */
	private Bundle savedInstanceState = null;
	private ScrollManager mScrollManager;
	private ListView friendList = null;
	private String selectedNumber;
	
	public static Fragment newInstance(Context context) {
		SubscribedContactListFragment f = new SubscribedContactListFragment();
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; onActivityCreated wires the ListView found here.
		layout = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		friendList = (ListView) layout.findViewById(R.id.friend_list);
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The loader started in onCreate uses dbhelper in loadInBackground and mAdapter in
		// onLoadFinished, and both are set only in this method.
		dbhelper = DataHelper.getInstance(getActivity());
		
		// Starts empty; rows show up once onLoadFinished supplies a cursor.
		mAdapter = new IMSFriendsAdapter(null);
	
		// Used both as the list's scroll listener and as the source of the scroll state that
		// bindView reads.
		mScrollManager = new ScrollManager(mAdapter);
		
		friendList.setOnScrollListener(mScrollManager);
		
		friendList.setAdapter(mAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		
		// Loader id 0, no arguments; onCreateLoader uses neither.
		getLoaderManager().initLoader(0, null, this);

	}
	
	

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
		
		return new SQLiteCursorLoader(getActivity()) {
			
			@Override
			public Cursor loadInBackground() {
				
				Cursor subscriberCursor = null;
    			
    			try {
					// On SQLException the stack trace is printed and null is returned, which
					// leaves the list empty.
					subscriberCursor = dbhelper.getSubsciber();
				} catch (SQLException e) {
					e.printStackTrace();
				
				}
    			

    				if (subscriberCursor != null) {
    				// getCount forces the query to run and fill the cursor on this background
    				// thread instead of on first access from the UI thread.
    				subscriberCursor.getCount();
    				// Attaches an observer for DataHelper.SUBSCRIBER_URI to the cursor through
    				// SQLiteCursorLoader's registerContentObserver.
    				registerContentObserver(subscriberCursor, DataHelper.SUBSCRIBER_URI);
    				}
    				
    				return subscriberCursor;
			}
		};
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		
		// The previous cursor is returned by swapCursor without being closed, and the return value
		// is ignored here.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
		// Removes the adapter's reference when the loader's data is reset.
		mAdapter.swapCursor(null);
	}
	
	
	/**
	 * Row adapter: newView inflates a row and tags it with a ViewHolder, and bindView fills it
	 * from the cursor and sets the tap that returns the number.
	 */
	private class IMSFriendsAdapter extends CursorAdapter{

		public IMSFriendsAdapter(Cursor c) {
			// With autoRequery false, new rows come only from swapCursor.
			super(getActivity(), c, false);
			
		}

		@Override
		public void bindView(View nullableView, Context context, Cursor cursor) {

			// newView always sets this tag, so the cast holds for every row view.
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

			// A null or empty name shows the number instead; a row with name null and number
			// "5551234" reads "5551234".
			if (name == null || name.equals(""))
				holder.nameText.setText(number);
			else
				holder.nameText.setText(name);
			
		 
			// During a fling the placeholder is set and no bitmap is decoded.
			if (mScrollManager.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}else {
				Bitmap tempBitmap = null;
				
				// With an image hash, the saved profile picture for the number is decoded to the
				// image view's size; without one, the contact photo for _id is loaded.
				if (subscriberImageHash != null) {
					File profilePicFile = ProfilePicUploadDownloadHelper
							.getProfilePictureFile(getActivity(), number);
					if (profilePicFile != null && profilePicFile.exists())
						tempBitmap = ProfilePicUploadDownloadHelper.decodeSampledBitmapFromFile(profilePicFile.getAbsolutePath(), 
								holder.contactImage.getWidth(), holder.contactImage.getHeight());
				}else {
					tempBitmap = ContactEngine.loadContactPhoto(getActivity(), id);
				}
				
				// Any missing or undecodable image falls back to the placeholder.
				if (tempBitmap == null) {
					holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
				}else {
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), tempBitmap);
                    // Half the longer side: 96x96 gives radius 48, a circle; 120x80 gives 60.
                    dr.setCornerRadius(Math.max(tempBitmap.getWidth(), tempBitmap.getHeight()) / 2.0f);
                    holder.contactImage.setImageDrawable(dr);
				}
				
			}
			
			
			
			// Never shown in this list.
			holder.favouriteIcon.setVisibility(View.INVISIBLE);
			

			// Replaced on every bind because recycled views change rows and the listener captures
			// this row's number.
			nullableView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Hands the number back to the starting activity under the extra key "number"
					// with RESULT_OK; setResult must come before finish to be delivered.
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("number",number));
					getActivity().finish();
			
					 
				}
			});
		}

		

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View nullableView = getLayoutInflater(savedInstanceState)
					.inflate(
							R.layout.phonebook_contact_row_tigo,
							null);
			// Uses the activated background on SDK 11 and above and the plain background below
			// that.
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
			
			// Lets bindView read the cached child views from the tag.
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
	private void showCallOptionDialogForTIGO() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.tigo_call_route_option);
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
		dissmissButton.setPaintFlags(dissmissButton.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		dissmissButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                     dialog.dismiss();
             }
		});
		dialog.show();
		
		
	}
	private void sendMakeCallMessage(String subscribertoCall, int type) {
		((RootActivity)getActivity().getParent()).sendMakeCallMessage(subscribertoCall, type);
	}

	private void sendIntentMessageToDialer(String what, String toastText) {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(what, toastText);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

}
