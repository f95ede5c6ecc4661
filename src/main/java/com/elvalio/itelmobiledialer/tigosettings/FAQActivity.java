/*
 * Shows the server's FAQ as an expandable list. onCreate sets the title, wires the back button and
 * starts a CallApiTask, with the activity itself as the listener. onResponse turns the returned
 * Faq list into the two parallel structures SimpleExpandableListAdapter needs: one group map per
 * question and a one-item child list per answer. The back button only finishes the activity.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.responsemodels.Faq;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Frequently asked questions, fetched from the server (#FAQ) in the device language. Each
 * question opens to show its answer.
 */
public class FAQActivity extends Activity implements View.OnClickListener, OnApiResponseListener {

    /**
     * The same key is used in group and child maps, and both map it to android.R.id.text1 in their
     * row layouts.
     */
    private static final String KEY_TEXT = "text";

    private ExpandableListView faqList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.faq));
        findViewById(R.id.back_button).setOnClickListener(this);
        faqList = (ExpandableListView) findViewById(R.id.faq_list);

        new CallApiTask(this, XMLPostDataCreator.getFaqParams(), true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResponse(Object response) {
        // Any other reply leaves the list with no adapter, so the screen stays empty.
        if (!(response instanceof ArrayList)) {
            return;
        }
        List<Map<String, String>> questions = new ArrayList<>();
        List<List<Map<String, String>>> answers = new ArrayList<>();
        // answers.get(i) holds the answer of questions.get(i), so both lists must be built in the
        // same loop. An empty reply gives an adapter with no groups.
        for (Faq faq : (ArrayList<Faq>) response) {
            questions.add(Collections.singletonMap(KEY_TEXT, faq.getQuestion()));
            answers.add(Collections.singletonList(Collections.singletonMap(KEY_TEXT, faq.getAnswer())));
        }
        faqList.setAdapter(new SimpleExpandableListAdapter(this,
                questions, android.R.layout.simple_expandable_list_item_1, new String[]{KEY_TEXT}, new int[]{android.R.id.text1},
                answers, android.R.layout.simple_list_item_1, new String[]{KEY_TEXT}, new int[]{android.R.id.text1}));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
