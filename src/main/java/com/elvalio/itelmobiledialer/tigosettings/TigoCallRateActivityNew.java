/*
 * Shows call rates in two lists, a fixed "most used" list of Destination items and a full list of
 * Country items. Both lists are filled from the cache in RateSingleton. callApi loads whichever
 * list is already cached and starts a GetCountryListTask for each list that is missing. Each
 * finished task calls onCountryResponse, which reloads every list now present in the cache. The
 * adapters keep references to this activity's own ArrayLists, which are refilled in place and then
 * notified. A search box narrows the full list by name prefix and hides the most-used section
 * while it contains text. A header shows the balance taken from BalanceSingleton.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.GetCountryListTask;
import com.elvalio.itelmobiledialer.apicall.OnCountryListResponse;
import com.elvalio.itelmobiledialer.apicall.RateSingleton;
import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.Destination;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class TigoCallRateActivityNew extends Activity implements OnClickListener, OnCountryListResponse {

    private TextView balanceTv;
    private ImageView balanceStatus;
    private String TAG = "TigoCallRate";
    private RecyclerView mostUsedCountryList, allCountryList;
    /**
     * These lists are the adapters' backing data, so they must be changed in place with clear and
     * addAll; assigning a new list would leave an adapter showing the old one.
     */
    private ArrayList<Destination> fixedCountries;
    private ArrayList<Country> allCountries;
    private FixedCountryRateAdapter fixedCountryRateAdapter;
    private AllCountryRateAdapter allCountryRateAdapter;
    private EditText search;
    private TextView title;
    private Button addBalanceBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tigo_call_rate_new);

        initView();

        // initView runs first because it looks up the RecyclerViews and sets their layout
        // managers. The adapters are then attached before callApi, because a cache hit loads and
        // notifies them at once.
        allCountries = new ArrayList<>();
        allCountryRateAdapter = new AllCountryRateAdapter(allCountries, this);
        allCountryList.setAdapter(allCountryRateAdapter);
        // With nested scrolling turned off, each list does not scroll on its own and leaves
        // scrolling to the layout around it.
        allCountryList.setNestedScrollingEnabled(false);

        fixedCountries = new ArrayList<>();
        fixedCountryRateAdapter = new FixedCountryRateAdapter(fixedCountries, this);
        mostUsedCountryList.setAdapter(fixedCountryRateAdapter);
        mostUsedCountryList.setNestedScrollingEnabled(false);

        callApi();
    }



    /**
     * Each list is handled on its own: a cached list loads at once, and a missing one starts its
     * own task. Both tasks report through the same onCountryResponse callback without saying which
     * list arrived.
     */
    private void callApi() {
        if (RateSingleton.getInstance().getCountries() != null) {
            Log.d(TAG, "callApi: " + RateSingleton.getInstance().getCountries().size());
            loadAllCountries();
        } else {
            GetCountryListTask callTask = new GetCountryListTask(this, this, "#LCC");
            callTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (RateSingleton.getInstance().getFixedCountries() != null) {
            Log.d(TAG, "callApi: " + RateSingleton.getInstance().getFixedCountries().size());
            loadFixedCountries();
        } else {
            GetCountryListTask fixedCountryListTask = new GetCountryListTask(this, this, "#PFRATES");
            fixedCountryListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Every call sends the "most used list" analytics event, including each later
     * onCountryResponse while this list is cached.
     */
    private void loadFixedCountries() {
        fixedCountries.clear();
        fixedCountries.addAll(RateSingleton.getInstance().getFixedCountries());
        fixedCountryRateAdapter.notifyDataSetChanged();
        AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Call rates - most used list");
    }

    /**
     * Refills the full country list from the cache, whatever text is currently in the search box.
     */
    private void loadAllCountries() {
        allCountries.clear();
        allCountries.addAll(RateSingleton.getInstance().getCountries());
        allCountryRateAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Call Rates");
    }

    private void initView() {
        TextView addBalance = (TextView) findViewById(R.id.add_balance_text);
        addBalance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activity = new Intent(TigoCallRateActivityNew.this, RechargeMainActivity.class);
                startActivity(activity);
            }
        });

        mostUsedCountryList = (RecyclerView) findViewById(R.id.most_used);
        allCountryList = (RecyclerView) findViewById(R.id.all_countries);
        mostUsedCountryList.setLayoutManager(new LinearLayoutManager(this));
        allCountryList.setLayoutManager(new LinearLayoutManager(this));

        title=(TextView)findViewById(com.pushwoosh.R.id.title);
        title.setText(getString(R.string.call_rates));

        balanceTv = (TextView) findViewById(R.id.balance_text);
        balanceStatus = (ImageView) findViewById(R.id.status_icon);
        addBalanceBtn = (Button) findViewById(R.id.add_balance);
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty search text shows the most-used list and its heading again, and any other
                // text hides them.
                if (s.length() == 0) {
                    mostUsedCountryList.setVisibility(View.VISIBLE);
                    findViewById(R.id.most_used_static).setVisibility(View.VISIBLE);
                } else {
                    mostUsedCountryList.setVisibility(View.GONE);
                    findViewById(R.id.most_used_static).setVisibility(View.GONE);
                }
                String newText = search.getText().toString();
                int textLength = newText.length();

                // Each keystroke rebuilds the results from the full cached list, not from the
                // previous results, so deleting characters widens the matches again. If the cache
                // is still empty, the list simply stays empty.
                allCountries.clear();

                // the country list may still be loading
                if (RateSingleton.getInstance().getCountries() != null) {
                    for (int i = 0; i < RateSingleton.getInstance().getCountries().size(); i++) {
                        String country = RateSingleton.getInstance().getCountries().get(i).getName();
                        // Names shorter than the query are skipped, which keeps the substring call
                        // inside the string's bounds.
                        if (textLength > country.length()) {
                            continue;
                        }
                        // The match is a case-insensitive prefix test. For example, "ga" matches
                        // "Gabon" because substring(0, 2) is "Ga", but it does not match
                        // "Senegal".
                        if (newText.equalsIgnoreCase(country.substring(0, textLength))) {
                            allCountries.add(RateSingleton.getInstance().getCountries().get(i));
                        }
                    }
                }
                allCountryRateAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        setValueInBalanceView();
    }

    /**
     * The balance and status icon are set only when the balance is not empty, with a "$" added in
     * front, so "12.5" shows as "$12.5". The add-balance click handler on the status icon is
     * attached in every case.
     */
    private void setValueInBalanceView() {
        BalanceSingleton singleton = BalanceSingleton.getInstance();
        if (!TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {
            String balance = "$" + singleton.getBalance();
            balanceTv.setText(balance);
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(singleton.getColor()));
        }
        BalanceSingleton.setAddBalanceClick(balanceStatus, this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            onBackPressed();
        }
    }

    /**
     * Runs once for each finished task. If both lists were missing, the first callback loads
     * whatever is cached by then, and the second one reloads it. As a result, a list and the
     * analytics event sent by loadFixedCountries can each be processed twice.
     */
    @Override
    public void onCountryResponse() {
        if (RateSingleton.getInstance().getCountries() != null) {
            Log.d(TAG, "callApi: " + RateSingleton.getInstance().getCountries().size());
            loadAllCountries();
        }

        if (RateSingleton.getInstance().getFixedCountries() != null) {
            Log.d(TAG, "callApi: " + RateSingleton.getInstance().getFixedCountries().size());
            loadFixedCountries();
        }
    }
}
