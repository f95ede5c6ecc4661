package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.did.LocalNumberBuyFragment;
import com.elvalio.itelmobiledialer.did.LocalNumberDetailsFragment;
import com.elvalio.itelmobiledialer.responsemodels.DidInfo;
import com.elvalio.mobiledialer.dialer.R;

/**
 * Local number (DID) screen. It asks for the user's DID info and shows, in R.id.container, the
 * details of the number the user has, or the buy screen when there is none. The fragments call
 * callDidInfo again after a purchase or a plan change, which shows the new state.
 */
public class LocalNumberActivity extends Activity implements View.OnClickListener, OnApiResponseListener {
    public static final String TAG_DETAILS_FRAGMENT = "tag_local_number_details_fragment";

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_number);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.menu_local_number));
        findViewById(R.id.back_button).setOnClickListener(this);

        // a recreated activity gets its fragments back from the fragment manager
        if (savedInstanceState == null) {
            callDidInfo();
        }
    }

    public void callDidInfo() {
        String username = preferences.getString("username", "");
        String password = preferences.getString("TEMP_PIN", "");
        new CallApiTask(this, XMLPostDataCreator.createParamForDIDInfo(username, password), true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResponse(Object response) {
        if (!(response instanceof DidInfo) || isFinishing()) {
            return;
        }
        DidInfo didInfo = (DidInfo) response;
        Fragment fragment;
        String tag;
        if (TextUtils.isEmpty(didInfo.getDID())) {
            fragment = new LocalNumberBuyFragment();
            tag = null;
        } else {
            preferences.edit().putString("did_number", didInfo.getDID()).commit();
            Bundle bundle = new Bundle();
            bundle.putSerializable("did_info", didInfo);
            fragment = new LocalNumberDetailsFragment();
            fragment.setArguments(bundle);
            tag = TAG_DETAILS_FRAGMENT;
        }
        // replace drops whatever the last answer showed
        getFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
