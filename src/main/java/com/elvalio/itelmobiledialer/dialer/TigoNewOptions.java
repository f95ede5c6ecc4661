/*
 * Settings screen with four toggles that choose how calls are routed: VoIP over WiFi, VoIP over
 * mobile data, always through the access number, and automatic source selection. Each toggle's
 * listener writes the keys "wifion", "gon", "always_call_through" and "alwaysask" in the
 * "MobileDialer" preferences and sets the other toggles. Each setChecked that changes a toggle
 * runs that toggle's listener in turn, so one tap can cascade through several writes. Listeners
 * are attached before the saved states are restored, so restoring also runs them. The screen also
 * shows the formatted access number, and onClick opens a detail screen for one option.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.mobiledialer.dialer.R;

public class TigoNewOptions extends Activity {

    TextView balanceView = null, statusView = null, accessTextView = null;
    private ToggleButton wifiButton, dataButton, accessButton, selectSourceButton;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_tigo_new2);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        balanceView = (TextView) findViewById(R.id.tv_header_balance);
        balanceView.setText(Html.fromHtml(preferences.getString("balance_amount", "")));

        statusView = (TextView) findViewById(R.id.status);
        statusView.setText(preferences.getString("display_status", ""));

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // A missing preference falls back to the built-in number. Stripping non-digits first lets
        // formatPhoneNumber assume a bare digit string.
        String accessNumber = preferences.getString("access", "15555550100");
        accessNumber = accessNumber.replaceAll("\\D", "");
        accessNumber = formatPhoneNumber(accessNumber);

        accessTextView = (TextView) findViewById(R.id.access_text);
        // Numbers formatted with a leading +1 get a US label and those with +3 an ES label; any
        // other prefix gets no label.
        if (accessNumber.startsWith("+1")) {
            accessTextView.setText(getResources().getString(R.string.settings_access_info_1) + " " + accessNumber + " (US) \n\n " + getResources().getString(R.string.settings_access_info2));
        } else if (accessNumber.startsWith("+3")) {
            accessTextView.setText(getResources().getString(R.string.settings_access_info_1) + " " + accessNumber + " (ES) \n\n " + getResources().getString(R.string.settings_access_info2));
        } else {
            accessTextView.setText(getResources().getString(R.string.settings_access_info_1) + " " + accessNumber + " \n\n " + getResources().getString(R.string.settings_access_info2));
        }

        wifiButton = (ToggleButton) findViewById(R.id.tb_wifi);
        wifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wifiAction(isChecked);
            }
        });
        dataButton = (ToggleButton) findViewById(R.id.tb_data);
        dataButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataAction(isChecked);
            }
        });
        accessButton = (ToggleButton) findViewById(R.id.tb_access);
        accessButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                accessAction(isChecked);
            }
        });
        selectSourceButton = (ToggleButton) findViewById(R.id.tb_source);
        selectSourceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectSourceAction(isChecked);
            }
        });

        // each preference is read right before use, since the listeners above rewrite them
        if (preferences.getInt("wifion", R.id.wifi_on_call_through) == R.id.wifi_on_voip) {
            wifiButton.setChecked(true);
        } else {
            wifiButton.setChecked(false);
        }
        if (preferences.getInt("gon", R.id.g_on_call_through) == R.id.g_on_voip) {
            dataButton.setChecked(true);
        } else {
            dataButton.setChecked(false);
        }

        // Auto selection defaults to on when "alwaysask" was never saved.
        if (preferences.getInt("alwaysask", R.id.always_ask_yes) == R.id.always_ask_yes) {
            selectSourceButton.setChecked(true);
        } else {
            selectSourceButton.setChecked(false);
        }

        if (preferences.getInt("alwaysask", R.id.always_ask_yes) == R.id.always_ask_yes) {
            selectSourceButton.setChecked(true);
        } else {
            selectSourceButton.setChecked(false);
        }

        // This restore runs last, so the access toggle's listener can still override the states
        // set above.
        if (preferences.getBoolean("always_call_through", false)) {
            accessButton.setChecked(true);
        } else {
            accessButton.setChecked(false);
        }
    }

    /**
     * A number starting with 1 is split as country digit, three-digit area code, three digits and
     * the rest, for example "18005550199" becomes "+1(800)555-0199". Such numbers need at least
     * seven digits, or substring throws. Any other number just gets a "+" prefix, for example
     * "34912345678" becomes "+34912345678".
     */
    String formatPhoneNumber(final String number) {
        String formatedNumber = number;
        String cleanString = formatedNumber.replaceAll("\\D", "");
        if (cleanString.startsWith("1")) {
            formatedNumber = "+" + number.substring(0, 1) + "(" + number.substring(1, 4) + ")" + number.substring(4, 7) + "-" + number.substring(7, number.length());
        } else {
            formatedNumber = "+" + number;
        }
        return formatedNumber;
    }

    /**
     * Turning auto selection on resets all routing keys to their defaults and unchecks the other
     * three toggles. Their off-listeners see auto selection checked and skip their fallbacks.
     * Turning it off switches WiFi on only when no other toggle is on.
     */
    private void selectSourceAction(boolean isChecked) {
        if (isChecked) {
            // turn on auto selection
            preferences.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
            preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
            preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
            preferences.edit().putBoolean("always_call_through", false).commit();
            wifiButton.setChecked(false);
            dataButton.setChecked(false);
            accessButton.setChecked(false);
        } else {
            // turn off auto selection
            preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
            if (!accessButton.isChecked() && !dataButton.isChecked() && !wifiButton.isChecked()) {
                preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                wifiButton.setChecked(true);
            }
        }
    }

    /**
     * Turning WiFi on clears access and auto selection but leaves data as it is, so WiFi and data
     * can both be on. Turning it off falls back to the access number when neither data nor auto
     * selection is on.
     */
    private void wifiAction(boolean isChecked) {
        if (isChecked) {
            // turn on WiFi-VoIP
            preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
            preferences.edit().putBoolean("always_call_through", false).commit();
            // auto selection need to off
            preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
            accessButton.setChecked(false);
            selectSourceButton.setChecked(false);
        } else {
            // turn off WiFi-VoIP
            preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
            if (!dataButton.isChecked() && !selectSourceButton.isChecked()) {
                // turn on access
                preferences.edit().putBoolean("always_call_through", true).commit();
                accessButton.setChecked(true);
            }
        }
    }

    /**
     * Same rule as wifiAction with the roles of WiFi and data swapped: on clears access and auto
     * selection, off falls back to access when neither WiFi nor auto selection is on.
     */
    private void dataAction(boolean isChecked) {
        if (isChecked) {
            // turn on GPRS-VoIP
            preferences.edit().putInt("gon", R.id.g_on_voip).commit();
            preferences.edit().putBoolean("always_call_through", false).commit();
            // auto selection need to off
            preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
            accessButton.setChecked(false);
            selectSourceButton.setChecked(false);
        } else {
            // turn off GPRS-VoIP
            preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
            if (!wifiButton.isChecked() && !selectSourceButton.isChecked()) {
                // turn on access
                preferences.edit().putBoolean("always_call_through", true).commit();
                accessButton.setChecked(true);
            }
        }
    }

    /**
     * Access is exclusive: turning it on resets both VoIP keys and auto selection and unchecks the
     * other toggles. Turning it off falls back to WiFi only when auto selection and data are both
     * off.
     */
    private void accessAction(boolean isChecked) {
        if (isChecked) {
            // turn on access
            preferences.edit().putBoolean("always_call_through", true).commit();
            // other options should off
            preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
            preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
            // auto selection need to off
            preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
            wifiButton.setChecked(false);
            dataButton.setChecked(false);
            selectSourceButton.setChecked(false);
        } else {
            // turn off access
            preferences.edit().putBoolean("always_call_through", false).commit();
            if (!selectSourceButton.isChecked() && !dataButton.isChecked()) {
                // turn on WiFi
                preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                wifiButton.setChecked(true);
            }
        }

    }

    /**
     * Public, with a single View parameter, so it matches the signature of a layout onClick
     * handler. The settings_type extra tells the detail screen which option to show: 0 for WiFi, 1
     * for data and 2 for access; other view ids do nothing.
     */
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.access_arrow:
                intent = new Intent(TigoNewOptions.this, TigoOptionDetails.class);
                intent.putExtra("settings_type", 2);
                startActivity(intent);
                break;

            case R.id.data_arrow:
                intent = new Intent(TigoNewOptions.this, TigoOptionDetails.class);
                intent.putExtra("settings_type", 1);
                startActivity(intent);
                break;

            case R.id.wifi_arrow:
                intent = new Intent(TigoNewOptions.this, TigoOptionDetails.class);
                intent.putExtra("settings_type", 0);
                startActivity(intent);
                break;
        }
    }

}
