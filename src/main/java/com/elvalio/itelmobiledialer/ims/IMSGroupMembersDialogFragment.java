/*
 * Builds the dialog from the arguments that newInstance stores, loads the member rows with a
 * single DataHelper query, and binds them through an inner CursorAdapter that reads its columns by
 * name. Thumbnails are cached per dialog in thumbnails, keyed by number. The static
 * sImageReloadSet makes the adapter load one fresh thumbnail for a number after its picture
 * changed. onDestroyView releases the cursor by swapping it out of the adapter.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvalio.itelmobiledialer.asyncloading.ImageResizer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.dialer.R;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Shows the members of a group chat with picture, name and presence; members who are not
 * subscribers are listed by number.
 */
public class IMSGroupMembersDialogFragment extends DialogFragment {
	/**
	 * This size is converted to pixels for the device's density in onCreateView, and thumbnails
	 * are requested at that square size.
	 */
	private static final int THUMBNAIL_SIZE_IN_DP = 48;
	/**
	 * Numbers whose profile picture was downloaded again; their thumbnail is reloaded once.
	 */
	private static final HashSet<String> sImageReloadSet = new HashSet<String>();
	/**
	 * Null results are cached too, so a number without a picture is not looked up again each time
	 * its row is bound.
	 */
	private final HashMap<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();
	private MembersAdapter adapter;
	private int thumbnailSize;

	public static IMSGroupMembersDialogFragment newInstance(String[] numbers, String groupName, String groupId) {
		IMSGroupMembersDialogFragment fragment = new IMSGroupMembersDialogFragment();
		Bundle args = new Bundle();
		args.putStringArray("numbers", numbers);
		args.putString("groupname", groupName);
		args.putString("groupid", groupId);
		fragment.setArguments(args);
		return fragment;
	}

	public static void addToImageReloadSet(String number) {
		// Every access locks the set, so adds and removes from different threads cannot overlap.
		synchronized (sImageReloadSet) {
			sImageReloadSet.add(number);
		}
	}

	private static boolean takeFromImageReloadSet(String number) {
		synchronized (sImageReloadSet) {
			// remove returns true only when the number was present, so a reload flag is used up by
			// the first row bound for that number.
			return sImageReloadSet.remove(number);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ims_group_members_dialog, container, false);
		String groupName = getArguments().getString("groupname");
		String[] numbers = getArguments().getStringArray("numbers");
		((TextView) view.findViewById(R.id.group_members_title)).setText(
				getString(R.string.group_members_count, groupName, numbers == null ? 0 : numbers.length));
		thumbnailSize = ImageResizer.convertDpToPixel(THUMBNAIL_SIZE_IN_DP, getActivity());

		// With a null cursor the adapter shows no rows.
		Cursor cursor = numbers == null ? null : DataHelper.getInstance(getActivity()).getGroupMembers(numbers);
		adapter = new MembersAdapter(getActivity(), cursor);
		((ListView) view.findViewById(R.id.group_members_list)).setAdapter(adapter);
		view.findViewById(R.id.group_members_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// changeCursor closes the old cursor, so the query's cursor is released together with the
		// view.
		adapter.changeCursor(null);
		super.onDestroyView();
	}

	private class MembersAdapter extends CursorAdapter {

		MembersAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.ims_people_selection_item, parent, false);
			// The shared row layout includes a selection checkbox, which is hidden here because
			// the list cannot be selected.
			view.findViewById(R.id.people_check).setVisibility(View.GONE);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Read by name: the placeholder rows of non-subscribers have one more column.
			String number = cursor.getString(cursor.getColumnIndex("number"));
			// A null or empty name falls back to showing the number.
			String name = cursor.getString(cursor.getColumnIndex("name"));
			((TextView) view.findViewById(R.id.people_name)).setText(name == null || name.length() == 0 ? number : name);
			((TextView) view.findViewById(R.id.people_number)).setText(number);
			((ImageView) view.findViewById(R.id.people_presence)).setImageResource(
					IMSPeopleSelectionActivity.presenceIcon(cursor.getInt(cursor.getColumnIndex("presencestate"))));

			// The flag is taken before the cache check, so it is cleared even for a number that
			// has not been cached yet.
			boolean reload = takeFromImageReloadSet(number);
			if (reload || !thumbnails.containsKey(number)) {
				thumbnails.put(number, ProfilePicUploadDownloadHelper.getContactThumbnailImage(context, number,
						thumbnailSize, thumbnailSize));
			}
			Bitmap thumbnail = thumbnails.get(number);
			ImageView image = (ImageView) view.findViewById(R.id.people_image);
			if (thumbnail != null) {
				image.setImageBitmap(thumbnail);
			} else {
				// This default picture shows whenever the lookup returned no thumbnail.
				image.setImageResource(R.drawable.unknown_person_icon_2);
			}
		}
	}
}
