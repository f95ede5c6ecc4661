/*
 * Binds a list of Country items to recycler rows that show a country name and a flag image. The
 * adapter keeps the caller's list rather than a copy, so changes to it show after the adapter is
 * notified.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class CountryRecyclerViewAdapter extends
    RecyclerView.Adapter<CountryRecyclerViewAdapter.ViewHolder> {

    private ArrayList<Country> countries;

    public CountryRecyclerViewAdapter(ArrayList<Country> countries) {
        this.countries = countries;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the row gets the parent's layout params
        // while RecyclerView does the attaching.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_rows, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Country country = countries.get(position);
        holder.countryName.setText(country.getName());
        // getImageResId must return a valid drawable resource id, or setting the image fails.
        holder.flagImage.setImageResource(country.getImageResId());
    }

    @Override
    public int getItemCount() {
        // The list must not be null; its size is the row count.
        return countries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView countryName;
        ImageView flagImage;

        public ViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.country);
            // The flag view is looked up by the image id.
            flagImage = itemView.findViewById(com.karumi.dexter.R.id.image);
        }
    }
}
