/*
 * Lists subscribers from DataHelper as a checkable list and returns the numbers the user ticked.
 * onCreate reads the intent extras to pick one of three subscriber queries and to show or hide the
 * group name field, then binds the cursor through PeopleAdapter. Row taps toggle numbers in
 * selectedNumbers, which bindView also reads so that recycled rows keep their ticks. onClick turns
 * the selection into the result intent, and onDestroy closes the cursor.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.asyncloading.ImageResizer;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Picks subscribers for a chat or group. Extras: "existingnumbers" are left out of the list, or
 * with "showonlygroupmembers" they are the only ones listed (to remove members); "showgroupname"
 * asks for an optional group name. RESULT_OK carries "selectednumbers" (ArrayList) and
 * "groupname".
 */
public class IMSPeopleSelectionActivity extends FragmentActivity implements View.OnClickListener {
	private static final int THUMBNAIL_SIZE_IN_DP = 48;
	/**
	 * Numbers whose profile picture was downloaded again; their thumbnail is reloaded once.
	 */
	private static final HashSet<String> sImageReloadSet = new HashSet<String>();

	/**
	 * Insertion-ordered, so the returned list follows the order in which numbers were ticked;
	 * being a set, it holds a number only once.
	 */
	private final LinkedHashSet<String> selectedNumbers = new LinkedHashSet<String>();
	/**
	 * Bitmap per number for this screen only, filled lazily in bindView; a null is stored when no
	 * picture exists, so containsKey stops repeated lookups for that number.
	 */
	private final HashMap<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();
	private EditText groupNameEdit;
	private PeopleAdapter adapter;
	private int thumbnailSize;

	public static void addToImageReloadSet(String number) {
		// The set is static and shared by every instance of the screen, so both methods lock on it
		// while numbers are added and taken.
		synchronized (sImageReloadSet) {
			sImageReloadSet.add(number);
		}
	}

	private static boolean takeFromImageReloadSet(String number) {
		synchronized (sImageReloadSet) {
			// remove returns true only if the number was present, so the flag is consumed: the
			// first bind after a re-download reloads, and later binds use the cache.
			return sImageReloadSet.remove(number);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection);
		// Pixel size of the 48dp thumbnail, passed to the picture loader as both width and height.
		thumbnailSize = ImageResizer.convertDpToPixel(THUMBNAIL_SIZE_IN_DP, this);

		boolean showGroupName = getIntent().getBooleanExtra("showgroupname", false);
		boolean onlyGroupMembers = getIntent().getBooleanExtra("showonlygroupmembers", false);
		String[] existingNumbers = getIntent().getStringArrayExtra("existingnumbers");

		((TextView) findViewById(R.id.people_selection_title)).setText(
				onlyGroupMembers ? R.string.select_members_to_remove : R.string.select_people);
		groupNameEdit = (EditText) findViewById(R.id.group_name_edit);
		groupNameEdit.setVisibility(showGroupName ? View.VISIBLE : View.GONE);
		findViewById(R.id.people_selection_done).setOnClickListener(this);
		findViewById(R.id.people_selection_cancel).setOnClickListener(this);

		DataHelper dataHelper = DataHelper.getInstance(this);
		Cursor cursor;
		// Without existingnumbers every subscriber is listed and showonlygroupmembers has no
		// effect; with them, that flag chooses between listing only those numbers and hiding them.
		if (existingNumbers == null) {
			cursor = dataHelper.getSubsciber();
		} else if (onlyGroupMembers) {
			cursor = dataHelper.getSubscibersHavingSpecifiedNumbers(existingNumbers);
		} else {
			cursor = dataHelper.getSubscibersExcludingSpecifiedNumbers(existingNumbers);
		}

		ListView list = (ListView) findViewById(R.id.people_list);
		list.setEmptyView(findViewById(R.id.people_empty));
		adapter = new PeopleAdapter(this, cursor);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the row's number, set in bindView; remove returns false for an
				// unticked number, which is then added, so each tap flips the state.
				String number = (String) view.getTag();
				if (!selectedNumbers.remove(number)) {
					selectedNumbers.add(number);
				}
				((CheckBox) view.findViewById(R.id.people_check)).setChecked(selectedNumbers.contains(number));
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.people_selection_done) {
			if (selectedNumbers.isEmpty()) {
				Toast.makeText(this, R.string.select_at_least_one_person, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			result.putStringArrayListExtra("selectednumbers", new ArrayList<String>(selectedNumbers));
			// Trimmed, so a name of only spaces comes back empty; the value is sent even when the
			// field is hidden.
			result.putExtra("groupname", groupNameEdit.getText().toString().trim());
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// CursorAdapter.changeCursor closes the old cursor, so the subscriber cursor is released
		// with the screen.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Presence codes of the subscriber table: 1 online, 2 busy, 3 away, else offline.
	 */
	static int presenceIcon(int presenceState) {
		switch (presenceState) {
			case 1:
				return android.R.drawable.presence_online;
			case 2:
				return android.R.drawable.presence_busy;
			case 3:
				return android.R.drawable.presence_away;
			default:
				return android.R.drawable.presence_offline;
		}
	}

	private class PeopleAdapter extends CursorAdapter {

		PeopleAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.ims_people_selection_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			// The tag carries the number to the item click listener; the name shown falls back to
			// the number when name is null or empty.
			view.setTag(number);
			((TextView) view.findViewById(R.id.people_name)).setText(name == null || name.length() == 0 ? number : name);
			((TextView) view.findViewById(R.id.people_number)).setText(number);
			((ImageView) view.findViewById(R.id.people_presence)).setImageResource(
					presenceIcon(cursor.getInt(cursor.getColumnIndex("presencestate"))));
			((CheckBox) view.findViewById(R.id.people_check)).setChecked(selectedNumbers.contains(number));

			// Taking the flag before the cache check means a re-downloaded picture replaces the
			// cached one once; otherwise each number is loaded only on its first bind.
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
				image.setImageResource(R.drawable.unknown_person_icon_2);
			}
		}
	}
}
