/*
 * Shows the app version on an about screen, opens external links from its click handler, and
 * reflects balance and registration status pushed in through local broadcasts. onCreate registers
 * the receiver on the dialpad filter action and onDestroy unregisters it, so updates arrive only
 * while the activity exists. The receiver routes each broadcast to setBalance or
 * setRegistrationButton, which post their view changes through a handler created in onCreate.
 * onUpdate either asks another component, by local broadcast, to check for updates or shows a
 * toast saying none is available.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

public class AboutActivity extends Activity implements View.OnClickListener {
    private TextView title;
    private TextView versionNumber;
    private String app_ver;
    /**
     * Created in onCreate on the main thread; setBalance and setRegistrationButton post to it, so
     * they must not be called before onCreate.
     */
    private Handler handler;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tigo_about);
        handler = new Handler();
        title = (TextView) findViewById(com.pushwoosh.R.id.title);
        // The version is shown twice: with a localized label in the title view and bare in the
        // version number view.
        String version = getString(R.string.version) + " " + Configuration.VERSION;
        title.setText(version);
        versionNumber = (TextView) findViewById(R.id.version_number);
        versionNumber.setText(Configuration.VERSION);
        // Paired with the unregister in onDestroy; the manager otherwise keeps holding this
        // activity through the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so coming back to this screen counts as another view.
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - About");
    }
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Each link case opens an ACTION_VIEW intent for a URI read from string resources; ids not
     * listed fall to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.facebook_selector:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.facebook_link))));
                break;
            case R.id.twitter_selector:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.twitter_link))));
                break;
            case R.id.instagram:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.instagram_link))));
                break;
            case R.id.website_link:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.website_link_https))));
                break;
            default:
                break;
        }
    }

    /**
     * Posting through the handler lets callers on any thread update the view; the info view is
     * looked up anew each time the runnable runs.
     */
    public void setBalance(final String balance) {
        final CharSequence text = balance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView txtBalance = (TextView) findViewById(com.pushwoosh.R.id.info);
                txtBalance.setText(text);
            }
        });

    }

    /**
     * The drawable is chosen on the caller's thread; only the view update is posted to the
     * handler.
     */
    public void setRegistrationButton(boolean active) {
        final int imageId;
        if (active) {
            imageId = R.drawable.active;
        } else {
            imageId = R.drawable.inactive;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imView = (ImageView) findViewById(R.id.registration_status);
                imView.setBackgroundResource(imageId);
            }
        });
    }

    /**
     * The View argument is not read. The extra's value is an empty string, so it carries nothing
     * beyond the key itself.
     */
    public void onUpdate(View view) {
        if (Util.isUpdateAvailable()) {
            Intent intent = new Intent("splash_intent");
            intent.putExtra("check_for_update", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Broadcasts without extras are ignored, and if both keys are present only the balance is
     * applied because it is checked first.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                if (data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setBalance(data.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationButton(data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };
}
