/*
 * Shows the user's profile and lets the user edit and save it. onCreate reads the username and PIN
 * from the "MobileDialer" preferences, binds the views and asks for the country list. When the
 * "#APPCOUNTRY" response arrives, the country spinner is filled, and only then is the profile
 * details request started, so the countries array already exists when onDetails calls setCountry.
 * onSave sends the edited fields plus selectedCountryName, and onUpdate shows a success dialog
 * whose button closes the screen. The balance header is filled from BalanceSingleton.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnProfileApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.ProfileApiTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.Profile;
import com.elvalio.itelmobiledialer.responsemodels.ProfileUpdateResponse;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.CountryInfoProvider;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves as the listener for both CallApiTask and ProfileApiTask, so the results of
 * every request come back to the callbacks in this class.
 */
public class TigoMyProfile extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnApiResponseListener, OnProfileApiResponseListener {

    private String TAG = "TigoMyProfile";
    private TextView title, balanceTv;
    private EditText name, phone, email, address, zipCode, state, city;
    private Spinner countryName;
    private String[] countries;
    private SharedPreferences pref;
    /**
     * selectedCountryName stays null until onItemSelected fires for an entry other than the last
     * one, and onSave sends it exactly as it stands.
     */
    private String selectedCountryName, username, pin;
    private ArrayList<Country> countriesArrayList = new ArrayList<>();
    /**
     * The 200-slot array is only an initial value; it is replaced by an array sized to the country
     * list once that list arrives.
     */
    private int countryFlagList[] = new int[200];
    private Button addBalanceBtn;
    private ImageView balanceStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // Missing keys give empty strings, which are passed unchanged into both the profile
        // details request and the update request.
        pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        username = pref.getString("username", "");
        pin = pref.getString("TEMP_PIN", "");
        initView();
        // This runs after initView because the response handler fills the countryName spinner that
        // initView binds.
        loadCountryDataFromApi();
    }

    private void initView() {
        findViewById(R.id.add_balance_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TigoMyProfile.this, RechargeMainActivity.class));
            }
        });
        title = findViewById(R.id.title);
        balanceTv = findViewById(R.id.balance_text);
        balanceStatus = findViewById(R.id.status_icon);
        addBalanceBtn = findViewById(R.id.add_balance);
        phone = findViewById(R.id.telephone);
        name = findViewById(R.id.name);
        address = findViewById(R.id.address);
        zipCode = findViewById(R.id.zip_code);
        state = findViewById(R.id.state);
        city = findViewById(R.id.city);
        email = findViewById(R.id.email);
        countryName = findViewById(R.id.select_country);
        title.setText(getString(R.string.my_profile));
        setValueInBalanceView();
    }

    private void loadCountryDataFromApi() {
        HashMap<String, String> param = XMLPostDataCreator.createParamForSignUpCountry();
        // The listener passed here is this activity, so the parsed result is delivered to
        // onResponseWithRequestCode.
        CallApiTask callApiTask = new CallApiTask(this, param, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The plain callback does nothing here; this screen acts only on responses that carry a
     * request code.
     */
    @Override
    public void onResponse(Object object) {
    }

    @Override
    public void onResponseWithRequestCode(Object object, String requestCode) {
        // The request code is matched without regard to case. If the code differs or the payload
        // is not an ArrayList, nothing happens and the profile request is never started.
        if (requestCode.equalsIgnoreCase("#APPCOUNTRY")) {
            if (object instanceof ArrayList) {
                // This is an unchecked cast, so every element is assumed to be a Country.
                countriesArrayList = (ArrayList<Country>) object;
                Log.d(TAG, "onResponseWithRequestCode: " + countriesArrayList.size());
                countries = new String[countriesArrayList.size()];
                countryFlagList = new int[countriesArrayList.size()];
                for (int j = 0; j < countriesArrayList.size(); j++) {
                    countries[j] = countriesArrayList.get(j).getName();
                    // countryFlagList is sized to the country list above, so every entry has a
                    // slot.
                    countryFlagList[j] = countriesArrayList.get(j).getImageResId();
                    Log.i(TAG, "str[i] " + countries[j] + " flag[i] " + countryFlagList[j]);
                }
                CustomAdapter customAdapter = new CustomAdapter(TigoMyProfile.this, R.layout.spinner_rows, countries);
                countryName.setAdapter(customAdapter);
                countryName.setOnItemSelectedListener(this);
                countryName.setSelection(0);

                // The profile request is chained here instead of in onCreate, so that onDetails
                // can search a filled countries array.
                HashMap<String, String> param = XMLPostDataCreator.createParamForProfileDetails(username, pin);
                ProfileApiTask profileApiTask = new ProfileApiTask(TigoMyProfile.this, param, TigoMyProfile.this);
                profileApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void onClick(View v) {
        // Only the back button id is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        }
    }

    /**
     * Restyles the chosen row and records the selection. The last entry acts as a placeholder: its
     * flag is hidden and its text is grey.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // on selecting a spinner item
        if (position == countries.length - 1) {
            view.findViewById(R.id.image).setVisibility(View.GONE);
            view.findViewById(R.id.country).setPadding(0, 0, 0, 0);
            ((TextView) view.findViewById(R.id.country)).setTextColor(Color.parseColor("#828282"));

        } else {
            view.findViewById(R.id.image).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.country)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_dark));
        }
        view.setPadding(0, 0, 0, 0);
        // Choosing the last entry leaves the earlier choice in place. With five countries, picking
        // position 4 after position 1 keeps countries[1].
        if (position != countries.length - 1)
            selectedCountryName = countries[position];
        // When the chosen name equals the third entry, the zip field accepts only digits, up to 5
        // of them. Any other choice restores free text, and the empty filter array removes that
        // length limit.
        if (selectedCountryName != null && selectedCountryName.equals(countries[2])) {
            zipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(5);
            zipCode.setFilters(filterArray);

        } else {
            zipCode.setInputType(InputType.TYPE_CLASS_TEXT);
            zipCode.setFilters(new InputFilter[0]);
        }

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Both the closed spinner and its drop-down rows show a country name and a flag. The flag is
     * looked up by the English name in CountryInfoProvider.countryNameToCountry.
     */
    public class CustomAdapter extends ArrayAdapter<String> {

        String countryNames[];

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            countryNames = objects;
        }


        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "[CustomAdapter] getDropDownView position = " + position);
            // A fresh spinner_rows row is inflated for each position, and convertView is not used.
            View row = getLayoutInflater().inflate(R.layout.spinner_rows, parent, false);
            // The parent of drop-down rows is expected to be a ListView; its dividers are hidden
            // by setting their height to zero.
            removeDividers(parent);

            TextView textview = row.findViewById(R.id.country);
            // Screens 480 wide or narrower get a 14 text size so that long names fit.
            if (RootActivity.SCREEN_WIDTH <= 480)
                textview.setTextSize(14);
            textview.setText(countryNames[position]);

            ImageView i1 = row.findViewById(R.id.image);

            // The displayed name is converted to its English form to act as the map key. If there
            // is no entry, the image keeps whatever the layout sets.
            String englishCountryName = Util.getCountryNameInEnglish(countryNames[position]);
            com.elvalio.itelmobiledialer.util.Country temp = CountryInfoProvider.countryNameToCountry.get(englishCountryName);
            if (temp != null) {
                i1.setImageResource(temp.flagDrawableId);
            }

            return row;
        }

        private void removeDividers(View v) {
            if (v instanceof ListView) {
                ((ListView) v).setDividerHeight(0);
            }
        }

        /**
         * The count comes from the array given to the constructor, so it always matches
         * countryNames.
         */
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public View getView(int position,
                            View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);

        }

        public View getCustomView(int position,
                                  View convertView, ViewGroup parent) {
            // The closed spinner uses the drop_down layout, while the drop-down rows use
            // spinner_rows.
            View row = getLayoutInflater().inflate(R.layout.drop_down, parent, false);
            Log.i(TAG, "[CustomAdapter] getCustomView ");
            ImageView i1 = row.findViewById(R.id.image);
            TextView textview = row.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480)
                textview.setTextSize(14);
            textview.setText(countryNames[position]);

            String englishCountryName = Util.getCountryNameInEnglish(countryNames[position]);
            com.elvalio.itelmobiledialer.util.Country temp = CountryInfoProvider.countryNameToCountry.get(englishCountryName);
            if (temp != null) {
                i1.setImageResource(temp.flagDrawableId);
            }
            return row;
        }

    }

    public String[] loadSpinnerData() {

        // This overwrites countries with the resource array and returns that array, replacing any
        // list loaded from the API.
        countries = getResources().getStringArray(R.array.CountryNameNew);

        return countries;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen event is sent on every resume, not only the first time the screen opens.
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - My profile");
    }

    private void setValueInBalanceView() {
        BalanceSingleton balanceState = BalanceSingleton.getInstance();
        // The balance text and status icon are set only when a balance is present; otherwise the
        // layout defaults stay.
        if (!TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {
            balanceTv.setText("$" + balanceState.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(balanceState.getColor()));
        }
        // The add-balance click handler is attached to the status icon whether or not a balance
        // was shown.
        BalanceSingleton.setAddBalanceClick(balanceStatus, this);
    }

    @Override
    public void onDetails(Profile profile) {
        Log.d(TAG, "onDetails: contact " + profile.getContact());
        Log.d(TAG, "onDetails: country " + profile.getCountry());
        name.setText(profile.getContact());
        email.setText(profile.getEmail());
        address.setText(profile.getAddress1());
        phone.setText(
                Util.formatStringAsPhoneNumberWithParenthesis(profile.getPhone1()));
        city.setText(profile.getCity());
        state.setText(profile.getState());
        zipCode.setText(profile.getZipCode());
        setCountry(profile.getCountry());
    }

    private void setCountry(String country) {
        // The loop stops before the last entry, so the placeholder is never chosen. The first
        // exact, case-sensitive match wins, and if nothing matches the current selection stays.
        for (int i = 0; i < countries.length - 1; i++) {
            if (country.equals(countries[i])) {
                countryName.setSelection(i);
                return;
            }
        }
    }

    @Override
    public void onUpdate(ProfileUpdateResponse profileUpdateResponse) {
        // Only the error code "1" counts as success; any other code shows nothing.
        if (profileUpdateResponse.getErrorCode().equals("1")) {
            showSuccessfulDialog();
        }
    }

    private void showSuccessfulDialog() {
        final Dialog dialog = new Dialog(TigoMyProfile.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_close_button);
        // A colour of 0 is fully transparent, so only the dialog layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.alert_text).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.alert_title)).setText(getString(R.string.profile_update_success));

        ((Button) dialog.findViewById(R.id.buttonNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissing the dialog also finishes the activity, which returns the user to the
                // previous screen.
                finish();
            }
        });
        // The dialog is not shown if the activity is already finishing.
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Commas in address, city, state and zip are replaced with spaces, so "12, Main St" becomes
     * "12  Main St". Name and email are sent unchanged, and only the email is validated.
     */
    public void onSave(View view) {
        String nameTxt = name.getText().toString();
        String emailTxt = email.getText().toString();
        String addressTxt = address.getText().toString().replace(",", " ");
        String cityTxt = city.getText().toString().replace(",", " ");
        String stateTxt = state.getText().toString().replace(",", " ");
        String zipTxt = zipCode.getText().toString().replace(",", " ");

        if (Util.isValidEmail(emailTxt)) {
            // selectedCountryName can still be null here if no non-placeholder entry was ever
            // selected.
            HashMap<String, String> hashMap = XMLPostDataCreator.createParamForProfileUpdate(username, pin, nameTxt, emailTxt, addressTxt, cityTxt, stateTxt, zipTxt, selectedCountryName);
            ProfileApiTask profileApiTask = new ProfileApiTask(TigoMyProfile.this, hashMap, TigoMyProfile.this);
            profileApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showDialogWithMessage(getResources().getString(R.string.valid_email));
        }
    }

    /**
     * Reuses the invite layout as a plain message box: the yes and no buttons are hidden and only
     * the close button is shown, which dismisses the dialog.
     */
    public void showDialogWithMessage(String message) {
        final Dialog dialog = new Dialog(TigoMyProfile.this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        TextView alertTextView = dialog.findViewById(R.id.alert_text);
        alertTextView.setText(message);
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        Button closeButton = dialog.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
        dialog.show();
    }

    private boolean validate() {
        return true;
    }
}
