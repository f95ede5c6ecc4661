/*
 * Shows a grid of sharing icons and tells the host activity which one was tapped. onAttach casts
 * the activity to OnOptionClickListener, and onCreateView binds a MultimediaIconAdapter. The
 * button in each cell passes its grid position to onOptionClicked, so a cell's position also
 * serves as its option id.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.dialer.R;

public class FileTransferOptionsFragment extends Fragment {

	/**
	 * Option ids are grid positions: a tap at index n is reported as n, so these values line up
	 * with mThumbIds by index.
	 */
	public static final int ID_Image = 0;
	public static final int ID_Video = 1;
	public static final int ID_Gallery = 2;
	public static final int ID_FILE = 3;
	public static final int ID_Location = 4;
	private OnOptionClickListener mCallBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_multimedia_share,
				container, false);
		GridView gridView = (GridView) v
				.findViewById(R.id.multimedia_share_grid_view);
		gridView.setAdapter(new MultimediaIconAdapter(getActivity()));

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnOptionClickListener, or attaching fails with a
		// ClassCastException that names the activity.
		try {
			mCallBack = (OnOptionClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnOptionClickedListener");
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	public interface OnOptionClickListener {
		public void onOptionClicked(int id);
	}

	private class MultimediaIconAdapter extends BaseAdapter {
		private Context mContext;

		/**
		 * Order matters here, because an icon's index in this array is the id sent to the
		 * listener.
		 */
		public Integer[] mThumbIds = {
				R.drawable.device_access_camera,
				R.drawable.device_access_video,
				R.drawable.ic_content_picture,
				R.drawable.collections_collection, };

		public MultimediaIconAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return mThumbIds[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each call inflates a fresh cell without reusing convertView. The listener captures
			// position, which is why the parameter is final.
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View rootView = inflater.inflate(
					R.layout.multimedia_sharing_grid_item, parent, false);
			ImageButton imageButton = (ImageButton) rootView
					.findViewById(R.id.sharing_icon);
			imageButton.setImageResource(mThumbIds[position]);
			imageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallBack.onOptionClicked(position);
				}
			});
			return rootView;
		}
	}
}
