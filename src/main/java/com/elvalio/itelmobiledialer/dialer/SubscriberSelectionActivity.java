/*
 * Lists the subscriber numbers from DataHelper and returns the tapped one to the caller under
 * "selected_number" with RESULT_OK. The same list object feeds both the adapter and the click
 * handler, so list positions map directly to numbers.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class SubscriberSelectionActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "SubscriberSelectionActi";
    private ListView listView;
    private ArrayList<String> subscribers;
    private SubscriberSelectionAdapter subscriberSelectionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_selection);
        // Fetched once at creation. The adapter and the click handler index this same list, so a
        // tapped row's position picks the number shown on that row.
        subscribers = DataHelper.getInstance(this).getSubsciberNumbers(true);
        Log.d(TAG, "onCreate: "+new Gson().toJson(subscribers));
        // The title is found by an id from the com.pushwoosh R class, so the layout must contain a
        // view with that id.
        TextView title = (TextView) findViewById(com.pushwoosh.R.id.title);
        title.setText(getString(R.string.subscribers));
        listView = (ListView) findViewById(R.id.list);
        subscriberSelectionAdapter = new SubscriberSelectionAdapter(subscribers, this);
        listView.setAdapter(subscriberSelectionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: "+position);
                String selectedNumber = subscribers.get(position);
                Intent intent = new Intent();
                intent.putExtra("selected_number", selectedNumber);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back runs the default back path. No result has been set at that point, so the caller
        // receives RESULT_CANCELED.
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        }
    }
}
