/*
 * Binds a list of countries to rows with a flag and a name. Each row holds a nested, initially
 * hidden rate list. At most one country is open, and it is matched by object identity. A tap
 * clears the shared rate list, toggles the open country and, when opening, starts a background API
 * request. When the reply arrives for the country that is still open, it fills that list and
 * rebinds every row, so the open row then shows the rates.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.RateDetailsRVAdapter;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCountry;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountryCodesSpanish;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The all-countries rate list: one row per country with its flag and name. Tapping a row asks for
 * that country's destination rates (#PFRATES with the country code) and shows them under it;
 * tapping it again, or another row, closes it. The country list is kept by reference.
 */
public class AllCountryRateAdapter extends RecyclerView.Adapter<AllCountryRateAdapter.ViewHolder> {

    private ArrayList<Country> countries;
    private Activity activity;
    /**
     * The single open country, or null when none is open. It is compared with == everywhere, so a
     * different Country object with the same data does not count as open.
     */
    private Country openCountry;
    /**
     * One list shared by the open row's RateDetailsRVAdapter and the API callback. It is cleared
     * on each tap, so a newly opened row is empty until its reply arrives.
     */
    private final ArrayList<DestinationCountry> rates = new ArrayList<>();

    public AllCountryRateAdapter(ArrayList<Country> countries, Activity activity) {
        this.countries = countries;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.all_country_rate_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Country country = countries.get(position);
        holder.name.setText(country.getName());
        holder.flag.setImageResource(getFlag(country.getName()));

        // the open country is followed by identity, so a new search result keeps it open
        if (country == openCountry) {
            // A fresh adapter is made on every bind, wrapping the shared rates list, so the row
            // shows whatever rates holds when notifyDataSetChanged runs.
            holder.rateList.setAdapter(new RateDetailsRVAdapter(rates, activity));
            holder.rateList.setVisibility(View.VISIBLE);
        } else {
            // A closed row drops its adapter, so a holder that last showed the open country does
            // not keep its rates.
            holder.rateList.setAdapter(null);
            holder.rateList.setVisibility(View.GONE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first serves both branches: closing leaves nothing behind, and opening
                // another country drops the previous country's rates before the new request
                // starts.
                rates.clear();
                if (country == openCountry) {
                    openCountry = null;
                } else {
                    openCountry = country;
                    callRateApi(country);
                }
                // Rebinds every row, so the previously open row collapses and the tapped one
                // opens, for now with an empty list.
                notifyDataSetChanged();
            }
        });
    }

    private void callRateApi(final Country country) {
        CallApiTask callApiTask = new CallApiTask(activity,
                XMLPostDataCreator.createParamForRateDetails(country.getCountryCode()), true,
                new OnApiResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        // a late answer for a row closed meanwhile is dropped
                        if (country == openCountry && response instanceof ArrayList) {
                            rates.clear();
                            // Replies that are not an ArrayList are ignored by the check above,
                            // and the list's elements are taken to be DestinationCountry rows.
                            rates.addAll((ArrayList<DestinationCountry>) response);
                            notifyDataSetChanged();
                        }
                    }
                });
        // The thread-pool executor lets requests run side by side. Quick taps can have several in
        // flight, and the identity check in onResponse keeps only the open country's reply.
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The flag tables are keyed by country name in the app's language.
     */
    private int getFlag(String name) {
        if (name == null) {
            return 0;
        }
        // Only a Spanish default locale uses the Spanish table; every other language looks the
        // name up in the default table.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            return CountryCodesSpanish.getActualCountryFlag(name);
        }
        return CountryCodes.getActualCountryFlag(name);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView flag;
        private TextView name;
        private RecyclerView rateList;

        public ViewHolder(View v) {
            super(v);
            row = v.findViewById(R.id.country_row);
            flag = (ImageView) v.findViewById(R.id.country_flag);
            name = (TextView) v.findViewById(R.id.country_name);
            rateList = (RecyclerView) v.findViewById(R.id.country_rates);
            // Each nested list needs its own layout manager. With nested scrolling off, the inner
            // list moves with the outer list instead of scrolling on its own.
            rateList.setLayoutManager(new LinearLayoutManager(activity));
            rateList.setNestedScrollingEnabled(false);
        }
    }
}
