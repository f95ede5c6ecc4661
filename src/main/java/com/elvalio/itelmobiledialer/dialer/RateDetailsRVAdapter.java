/*
 * Shows a list of DestinationCountry entries, one row each, with the destination's description and
 * its rate followed by " $". The adapter keeps a reference to the caller's list, so row count and
 * content follow that list. Each ViewHolder looks up its two text views once, when its row is
 * created.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.responsemodels.DestinationCountry;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class RateDetailsRVAdapter extends RecyclerView.Adapter<RateDetailsRVAdapter.ViewHolder> {

    private ArrayList<DestinationCountry> destinationCountries;
    private Activity activity;

    public RateDetailsRVAdapter(ArrayList<DestinationCountry> destinationCountries, Activity activity) {
        this.destinationCountries = destinationCountries;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.rate_country_row, null);
        return new RateDetailsRVAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DestinationCountry destinationCountry = destinationCountries.get(position);

        holder.name.setText(destinationCountry.getDescription());
        // A rate of 0.05 is shown as "0.05 $".
        holder.rate.setText(destinationCountry.getRate() + " $");
    }

    @Override
    public int getItemCount() {
        // The caller's list is held by reference, so changing it needs an adapter notify call
        // before the view reflects the change.
        return destinationCountries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView rate;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.destination_name);
            rate = (TextView) v.findViewById(R.id.destination_rate);
        }
    }
}
