package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.responsemodels.Destination;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

/**
 * The "most used" rate list: one row per destination with its name and rate. The list is kept by
 * reference, so changes to it need a notify call.
 */
public class FixedCountryRateAdapter extends RecyclerView.Adapter<FixedCountryRateAdapter.ViewHolder> {

    private ArrayList<Destination> destinations;
    private Activity activity;

    public FixedCountryRateAdapter(ArrayList<Destination> destinations, Activity activity) {
        this.destinations = destinations;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.rate_country_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Destination destination = destinations.get(position);
        holder.name.setText(destination.getDescription());
        // shown as e.g. "0.05 $", like the rate details rows
        holder.rate.setText(destination.getRate() + " $");
    }

    @Override
    public int getItemCount() {
        return destinations.size();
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
