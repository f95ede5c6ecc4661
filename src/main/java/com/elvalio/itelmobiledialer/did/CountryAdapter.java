/*
 * Adapts a list of DidCountry objects into did_spinner_row views that each show one country's
 * name. Views are recycled through a ViewHolder stored in the view's tag. Whenever a row is built,
 * the parent's dividers are hidden if the parent is a ListView.
 */
package com.elvalio.itelmobiledialer.did;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.responsemodels.DidCountry;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {

    private ArrayList<DidCountry> didCountries;

    public CountryAdapter(ArrayList<DidCountry> countries) {
        this.didCountries = countries;
    }

    @Override
    public int getCount() {

        return didCountries.size() - 1;
    }

    @Override
    public Object getItem(int i) {

        return didCountries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {


        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        ViewHolder holder = null;

        if (view == null) {
            // Inflating with a null parent means the row root's layout_ attributes are not
            // applied.
            view = inflater.inflate(R.layout.did_spinner_row, null);

            // Only a newly inflated row gets a holder; a recycled view already has one in its tag,
            // which is read below in both cases.
            holder = new ViewHolder();

            holder.countryNameTextView = (TextView) view.findViewById(R.id.country_name_textview);

            view.setTag(holder);
        }

        // Runs for every row; repeating a divider height of 0 changes nothing.
        removeDividers(viewGroup);

        holder = (ViewHolder) view.getTag();

        String countryName = didCountries.get(i).getName();

        holder.countryNameTextView.setText(countryName);

        return view;
    }

    private void removeDividers(View convertView) {
        // Parents other than a ListView are left unchanged.
        if (convertView instanceof ListView) {
            ListView list = (ListView) convertView;
            list.setDividerHeight(0);
        }
    }

    private static class ViewHolder {
        public TextView countryNameTextView;
    }
}
