/*
 * Renders recharge report entries as list rows showing the amount, the recharge type, and the date
 * and time split from mDateTime at its first space. A row whose date part differs from the row
 * above shows a date header. That header reads as today or yesterday when the date matches those
 * days in MM-dd-yyyy form. Headers come only from comparing neighbours, so rows sharing a date
 * form one group only when the list keeps them next to each other. Row views are reused through a
 * ViewHolder stored in each view's tag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.recharge.RechargeReportObject;
import com.elvalio.mobiledialer.dialer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportAdapter extends ArrayAdapter<RechargeReportObject> {
	LayoutInflater inflater;
	Context context;
	List<RechargeReportObject> items;

	public ReportAdapter(Context context, LayoutInflater inflater, List<RechargeReportObject> items) {
		super(context, R.layout.recharge_report_item, items);
		this.context = context;
		this.inflater = inflater;
		// The list is held by reference, so entries the caller adds to it appear after
		// notifyDataSetChanged.
		this.items = items;
	}

	private class ViewHolder {
		LinearLayout content;
		LinearLayout headerLayout;
		TextView date;
		TextView time;
		TextView header;
		TextView description;
		TextView rechargeBy;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View rowView;
		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.recharge_report_item, null);
			holder.content = (LinearLayout) rowView.findViewById(R.id.content);
			holder.headerLayout = (LinearLayout) rowView.findViewById(R.id.header_layout);
			holder.header = (TextView) rowView.findViewById(R.id.header);
			holder.description = (TextView) rowView.findViewById(R.id.description);
			holder.rechargeBy = (TextView) rowView.findViewById(R.id.rechargeBy);
			holder.time = (TextView) rowView.findViewById(R.id.time);
			holder.date = (TextView) rowView.findViewById(R.id.date);
			rowView.setTag(holder);
		} else {
			// The child views in each row.
			holder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		}

		RechargeReportObject obj = items.get(position);
		holder.description.setText(context.getString(R.string.recharged_amount) + obj.mAmount);
		holder.rechargeBy.setText(context.getString(R.string.recharged_by) + obj.mType);
		String dt = obj.mDateTime;
		String date = "";
		// The text before the first space is the date, and the trimmed rest is the time: a b c
		// gives date a and time b c.
		int firstSpaceIndex = dt.indexOf(" ");
		if(firstSpaceIndex != -1)
		{
			date = dt.substring(0, firstSpaceIndex);
			date = date.trim();
			String time = dt.substring(firstSpaceIndex+1);
			time = time.trim();

			holder.date.setText(date);
			holder.time.setText(time);
		}
		else
		{
			date = dt;
			holder.date.setText(dt);
			holder.time.setText("");

		}
		// When mDateTime has no space, date holds the whole string here, so the header matches the row.
		if (isHeader(items, position)) {

			// The label swap works only when the date text uses the MM-dd-yyyy pattern. Yesterday
			// is now minus 86,400,000 ms (1000 * 60 * 60 * 24), formatted the same way.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			if (date.equals(sdf.format(new Date()))) {
				date = context.getResources().getString(R.string.today);
			} else if (date.equals(sdf.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24))))) {
				date = context.getResources().getString(R.string.yesterday);
			}

			holder.header.setText(date);
			holder.headerLayout.setVisibility(View.VISIBLE);
		} else {

			// A recycled row may still carry a visible header from an earlier position, so it is
			// hidden explicitly.
			holder.headerLayout.setVisibility(View.GONE);
		}
		return rowView;
	}

	// returns true if the report's date differs from the previous one
	public boolean isHeader(List<RechargeReportObject> arryList, int i) {
		// The first row always starts a group.
		if (i == 0) {
			return true;
		}
		// split keeps the whole string when there is no space, matching the date getView uses in
		// that case; the comparison ignores case.
		String current = arryList.get(i).mDateTime.split(" ")[0];
		String previous = arryList.get(i - 1).mDateTime.split(" ")[0];
		return (!current.equalsIgnoreCase(previous));
	}
}
