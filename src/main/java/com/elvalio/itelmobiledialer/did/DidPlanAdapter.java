/*
 * Lists DidPlan entries in did_spinner_row views. When a plan has price text and prices have not
 * been turned off through showPrice, the row reads "$<price>/Month - <name>" with "Month" drawn at
 * 55% size; otherwise only the name is shown. parsePrice rounds numeric prices to two places and
 * keeps any other text as it is. Views are recycled through a ViewHolder tag, and ListView
 * dividers are hidden.
 */
package com.elvalio.itelmobiledialer.did;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class DidPlanAdapter extends BaseAdapter {

    private ArrayList<DidPlan> didPlans;
    private boolean shouldShowPrice = true;

    public DidPlanAdapter(ArrayList<DidPlan> plans) {
        this.didPlans = plans;
    }

    @Override
    public int getCount() {

        return didPlans.size() - 1;
    }

    @Override
    public Object getItem(int i) {

        return didPlans.get(i);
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
            view = inflater.inflate(R.layout.did_spinner_row, null);

            holder = new ViewHolder();

            holder.countryNameTextView = view.findViewById(R.id.country_name_textview);

            view.setTag(holder);
        }

        removeDividers(viewGroup);

        holder = (ViewHolder) view.getTag();

        // The emptiness check uses the raw price, not the formatted one.
        String price = parsePrice(didPlans.get(i).getPrice());
        if (!TextUtils.isEmpty(didPlans.get(i).getPrice()) && shouldShowPrice) {

            // E.g. price "9.5" and name "Basic" give "$9.5/Month - Basic", since String.valueOf
            // drops trailing zeros.
            SpannableStringBuilder spannableStringBuilder = generateSpennableString(
                    price + "/Month - " + didPlans.get(i).getName());

            holder.countryNameTextView.setText(spannableStringBuilder);

        } else {
            holder.countryNameTextView.setText(didPlans.get(i).getName());
        }

        return view;
    }

    private SpannableStringBuilder generateSpennableString(String planText) {
        // Finds the first "Month"; len 5 is the length of that word, so exactly it is shrunk.
        int start = planText.indexOf("Month");
        int len = 5;
        SpannableStringBuilder sb = new SpannableStringBuilder(planText);
        sb.setSpan(new RelativeSizeSpan(0.55f), start, start + len,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Numeric text is rounded and prefixed with "$", e.g. "4.999" becomes "$5.0". Text that does
     * not parse is kept, e.g. "abc" becomes "$abc". Empty text stays "", and null is returned as
     * null; neither gets the "$".
     */
    private String parsePrice(String priceString) {

        String finalPrice = priceString;
        try {
            Double price = Double.parseDouble(priceString);
            finalPrice = String.valueOf(round(price, 2));
        } catch (NumberFormatException | IllegalStateException | NullPointerException e) {
            // not a number: keep the raw price text
        }

        if (!TextUtils.isEmpty(finalPrice)) {
            finalPrice = "$" + finalPrice;
        }
        return finalPrice;
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back: 4.999 becomes 499.9,
     * then 500, then 5.0. Negative places are rejected.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Applies to rows built afterwards; no notifyDataSetChanged is called here.
     */
    public void showPrice(boolean showPrice) {
        shouldShowPrice = showPrice;
    }

    private void removeDividers(View convertView) {
        if (convertView instanceof ListView) {
            ListView list = (ListView) convertView;
            list.setDividerHeight(0);
        }
    }

    private static class ViewHolder {
        public TextView countryNameTextView;
    }
}
