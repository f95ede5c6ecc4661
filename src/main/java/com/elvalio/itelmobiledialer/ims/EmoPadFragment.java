/*
 * Shows a grid of emoticons sized to the screen width and reports the id of each tapped emoticon
 * to the host activity. onCreateView inflates the layout, and configureEmoPad sets the column
 * count and binds an EmoAdapter over SmiledText.emoticons. Each cell's click goes through
 * mCallBack, which onAttach sets by casting the activity, so onAttach must have run before any tap
 * can be delivered.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class EmoPadFragment extends Fragment {

	private GridView emoPad;

	/**
	 * Set in onAttach and holds the host activity as the receiver of emoticon clicks.
	 */
	private OnEmoClickListener mCallBack;

	public interface OnEmoClickListener {
		public void onEmoClick(int id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_emo_pad, container, false);

		emoPad = (GridView) v.findViewById(R.id.emo_pad_grid);
		configureEmoPad();

		return v;
	}

	/**
	 * Reads the display width in pixels, using getSize on API 13 and later and the older getWidth
	 * below it. It then divides by 50dp converted to pixels and truncates the result. For example,
	 * a 1080 px wide screen at density 3.0 gives 1080 / 150 = 7.2, so the grid gets 7 columns.
	 */
	@SuppressLint("NewApi")
	private void configureEmoPad() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else
			width = display.getWidth();
		float scale = getResources().getDisplayMetrics().density;
		// one column per 50dp of screen width
		int numOfEmojis = (int) (width / (scale * 50.0f));
		emoPad.setNumColumns(numOfEmojis);
		emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public class EmoAdapter extends BaseAdapter {

		private ArrayList<Emoticon> menuItems;

		public EmoAdapter(ArrayList<Emoticon> menuItems) {
			this.menuItems = menuItems;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Emoticon getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Emoticon emoticon;
			EmoHolder holder;
			// A recycled view keeps its EmoHolder as the tag, so the child lookups run only once
			// for each inflated cell.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.emoticons_layout, null);
				holder = new EmoHolder();

				holder.shortcut = (TextView) convertView
						.findViewById(R.id.emo_shortcut);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.emo_icon);
				convertView.setTag(holder);
			} else {
				holder = (EmoHolder) convertView.getTag();
			}
			emoticon = getItem(position);

			holder.icon.setImageResource(emoticon.icon);
			holder.shortcut.setText(emoticon.short_cut);

			// A new listener is set on every bind, so a recycled cell reports the emoticon it now
			// shows and not the one it held before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallBack.onEmoClick(emoticon.id);
				}
			});

			return convertView;
		}
	}

	private static class EmoHolder {
		TextView shortcut;
		ImageView icon;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnEmoClickListener. Otherwise the cast fails and is
		// rethrown with the activity named in the message.
		try {
			mCallBack = (OnEmoClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnEmoClickListener");
		}

	}
}
