/*
 * Runs the dialer's settings screen: it shows the balance and SIP registration state, lets the
 * user pick a calling method and a caller ID from two three-row dropdowns, and toggles three
 * switches, saving every choice in the "MobileDialer" SharedPreferences. Each dropdown is backed
 * by a list whose order is the display order, so the chosen entry is moved to index 0 and the rows
 * are redrawn from the list. Server calls for DID info, display caller, balance and promo opt-in
 * run as background tasks and report back through onResponse or onBalanceResponse. Registration
 * changes arrive through a local broadcast receiver, and registration commands leave as local
 * broadcasts. onCreate's order matters: initView reads the saved positions, and hasDID must be
 * known before the caller-ID list is built.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.LabeledSwitch;
import com.elvalio.itelmobiledialer.customview.OnToggledListener;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.AboutActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.itelmobiledialer.dialer.ReferAFriendActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SipRegistrationSplashPage;
import com.elvalio.itelmobiledialer.recharge.AutoRechargeNewActivity;
import com.elvalio.itelmobiledialer.responsemodels.CheckPromos;
import com.elvalio.itelmobiledialer.responsemodels.DidInfo;
import com.elvalio.itelmobiledialer.responsemodels.DisplayCallerResponse;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiphoneSettingsActivity extends Activity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        OnApiResponseListener, OnBalanceResponseListener, OnToggledListener {

    private String TAG = MultiphoneSettingsActivity.class.getSimpleName();
    private ImageView backButton;
    private String username, password;
    private TextView title;
    private Button addBalanceBtn;
    private LabeledSwitch selectSourceSwitch, displayCallerSwitch, displayNotificationSwitch;
    private SharedPreferences pref;
    private Spinner connectSpinner;
    /**
     * Filled from the ConnectUsing array resource by loadSpinnerData; the position saved under
     * "connect_using" indexes it and is clamped to its length.
     */
    private String[] connectArray;
    /**
     * Saved indices read in initView; they refer to the initial list orders (calling method: 0
     * wifi_data, 1 only_wifi, 2 local_network; caller ID: 0 my_number, 1 private_number, 2
     * local_number), which onCreate uses to move the saved entry to the front.
     */
    private int connectUsingDataPos, callerIdDataPos;
    private TextView balanceTv;
    private ImageView balanceStatus;
    private TextView versionTv;
    private Handler handler;
    /**
     * Both dropdowns start collapsed; only the expand and collapse methods flip these flags, and
     * the header click handlers read them to decide which one to call.
     */
    private boolean callingMethodCollapsed = true, callerIdCollapsed = true;

    private LinearLayout callingMethodLayout, callerIdLayout, callerIdDropDownLayout;
    TextView callingMethod1, callingMethod2, callingMethod3;
    TextView callerId1, callerId2, callerId3;

    private TextView currentStatusText;
    private ImageView currentStatusImage;

    private boolean isStatusEventSent;
    /**
     * Index 0 of each list is the current choice shown in the always-visible first row; indices 1
     * and 2 fill the rows shown when the dropdown is expanded.
     */
    private ArrayList<String> callingMethodList, callerIdList;
    /**
     * Holds the caller-ID rows in the same order as callerIdList, so list entry k is shown in view
     * k; onResponse relies on this to reveal the row that receives the local number.
     */
    ArrayList<TextView> callerIdViews ;

    final int firstItem = 0;
    final int secondItem = 1;
    final int thirdItem = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiphone_settings);
        // Bound to the main looper so that the delayed logout step posted by doReset runs on the
        // UI thread.
        handler = new Handler(getMainLooper());
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = pref.getString("username", "");
        password = pref.getString("TEMP_PIN", "");
        // Must come first: it binds the views used below and reads connectUsingDataPos and
        // callerIdDataPos, which the swaps further down depend on.
        initView();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // With no stored DID, the server is asked and the answer arrives later in onResponse. With
        // a stored DID, hasDID is set now so setUpCallerIdLayout adds the local-number entry
        // instead of the empty placeholder.
        if (pref.getString("did_number", "").length() == 0) {
            callDidInfo();
        } else {
            hasDID = true;
        }

        setUpCallingMethodLayout();
        setUpCallerIdLayout();

        // Puts the saved choice in the first row: with a saved connect_using of 2, [wifi_data,
        // only_wifi, local_network] becomes [local_network, wifi_data, only_wifi].
        swapItemToFirst(callingMethodList, connectUsingDataPos);
        setUpCallingMethodSpinner(callingMethodList);

        swapItemToFirst(callerIdList, callerIdDataPos);
        setUpCallerIdSpinner(callerIdList);

        // On narrow screens (480 pixels or less) the display-caller label is shrunk to size 15
        // text.
        if (RootActivity.SCREEN_WIDTH <= 480) {
            TextView displayCaller = findViewById(R.id.display_caller);
            displayCaller.setTextSize(15);
        }
    }

    /**
     * The reply comes back to onResponse as a DidInfo, which stores the number and fills the
     * caller-ID placeholder.
     */
    public void callDidInfo() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForDIDInfo(username, password);
        CallApiTask callApiTask = new CallApiTask(this, params, false, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a three-entry list. Without a DID, the third slot holds an empty string, so the list
     * always has three entries, setUpCallerIdSpinner can read index 2, and the empty row is
     * hidden.
     */
    private void setUpCallerIdLayout() {
        callerIdLayout = findViewById(R.id.caller_id_selection_layout);
        callerId1 = findViewById(R.id.caller_id_1);
        callerId2 = findViewById(R.id.caller_id_2);
        callerId3 = findViewById(R.id.caller_id_3);
        callerIdDropDownLayout = findViewById(R.id.caller_id_dropdown_layout);
        callerIdViews = new ArrayList<>();
        callerIdViews.add(callerId1);
        callerIdViews.add(callerId2);
        callerIdViews.add(callerId3);
        callerIdList = new ArrayList<>();
        callerIdList.add(getString(R.string.my_number));
        callerIdList.add(getString(R.string.private_number));
        if (hasDID) {
            callerIdList.add(getString(R.string.local_number));
        } else {
            callerIdList.add("");
        }

        setUpCallerIdSpinner(callerIdList);

        // Tapping either the header layout or the first row toggles the dropdown. Rows 2 and 3
        // select an entry.
        callerIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callerIdCollapsed) {
                    expandCallerId();
                } else {
                    collapseCallerId();
                }
            }
        });
        // The preference is chosen by the row's text, not its index, because the list is reordered
        // after each pick. The picked entry is then moved to the front and the rows are redrawn.
        callerId2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCallerIdPreference(callerId2.getText().toString());
                swapItemToFirst(callerIdList, 1);
                collapseCallerId();
                setUpCallerIdSpinner(callerIdList);
            }
        });
        callerId3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCallerIdPreference(callerId3.getText().toString());
                swapItemToFirst(callerIdList, 2);
                collapseCallerId();
                setUpCallerIdSpinner(callerIdList);
            }
        });
        callerId1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callerIdCollapsed) {
                    expandCallerId();
                } else {
                    collapseCallerId();
                }
            }
        });
    }

    /**
     * The stored index and the value sent to the server differ for the first two choices:
     * my_number stores 0 but sends 1, private_number stores 1 but sends 0, and local_number uses 2
     * for both. Text that matches none of the three, such as the empty placeholder, writes nothing
     * and makes no call.
     */
    private void changeCallerIdPreference(String callerId) {
        if (callerId.equals(getString(R.string.my_number))) {
            pref.edit().putInt("caller_id", 0).commit();
            callDisplayCallerApi(1);
        } else if (callerId.equals(getString(R.string.private_number))) {
            pref.edit().putInt("caller_id", 1).commit();
            callDisplayCallerApi(0);
        } else if (callerId.equals(getString(R.string.local_number))) {
            pref.edit().putInt("caller_id", 2).commit();
            callDisplayCallerApi(2);
        }
    }

    /**
     * Sends the chosen caller-ID value to the server; the reply reaches onResponse as a
     * DisplayCallerResponse and is only logged.
     */
    private void callDisplayCallerApi(int callerId) {
        HashMap<String, String> params = XMLPostDataCreator.createParamForDisplayCaller(username, password, callerId);
        CallApiTask callApiTask = new CallApiTask(this, params, false, this);
        callApiTask.executeOnExecutor(com.elvalio.itelmobiledialer.asyncloading.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The list starts in the stored-index order for connect_using (0, 1, 2), so onCreate can move
     * the saved position to the front.
     */
    private void setUpCallingMethodLayout() {
        callingMethodLayout = findViewById(R.id.calling_method_selection_layout);
        callingMethod1 = findViewById(R.id.calling_method_1);
        callingMethod2 = findViewById(R.id.calling_method_2);
        callingMethod3 = findViewById(R.id.calling_method_3);
        callingMethodList = new ArrayList<>();
        callingMethodList.add(getString(R.string.wifi_data));
        callingMethodList.add(getString(R.string.only_wifi));
        callingMethodList.add(getString(R.string.local_network));

        setUpCallingMethodSpinner(callingMethodList);

        callingMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callingMethodCollapsed) {
                    expandCallingMethod();
                } else {
                    collapseCallingMethod();
                }
            }
        });
        // As with the caller-ID rows, the preference is matched by text because list positions
        // change after every pick.
        callingMethod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCallingMethodPreference(callingMethod2.getText().toString());
                swapItemToFirst(callingMethodList, 1);
                collapseCallingMethod();
                setUpCallingMethodSpinner(callingMethodList);
            }
        });
        callingMethod3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCallingMethodPreference(callingMethod3.getText().toString());
                swapItemToFirst(callingMethodList, 2);
                collapseCallingMethod();
                setUpCallingMethodSpinner(callingMethodList);
            }
        });
        callingMethod1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callingMethodCollapsed) {
                    expandCallingMethod();
                } else {
                    collapseCallingMethod();
                }
            }
        });
    }

    /**
     * Any text other than the first two names is saved as 2.
     */
    private void changeCallingMethodPreference(String methodName) {
        if (methodName.equals(getString(R.string.wifi_data))) {
            pref.edit().putInt("connect_using", 0).commit();
        } else if (methodName.equals(getString(R.string.only_wifi))) {
            pref.edit().putInt("connect_using", 1).commit();
        } else {
            pref.edit().putInt("connect_using", 2).commit();
        }
    }

    /**
     * Moves the entry at index i to the front and shifts the entries before it down one place: [A,
     * B, C] with i = 2 gives [C, A, B], and with i = 1 gives [B, A, C].
     */
    private void swapItemToFirst(ArrayList<String> list, int i) {
        list.add(0, list.remove(i));
    }

    /**
     * Expects exactly three entries, in display order.
     */
    private void setUpCallingMethodSpinner(ArrayList<String> list) {
        callingMethod1.setText(list.get(0));
        callingMethod2.setText(list.get(1));
        callingMethod3.setText(list.get(2));
    }

    /**
     * Rows whose text is empty are hidden here, but no row is made visible again; onResponse does
     * that when the placeholder is filled.
     */
    private void setUpCallerIdSpinner(ArrayList<String> list) {
        callerId1.setText(list.get(0));
        callerId2.setText(list.get(1));
        callerId3.setText(list.get(2));
        for (TextView textView : callerIdViews){
            if (textView.getText().length() == 0){
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only rows 2 and 3 are hidden, so row 1 keeps showing the current choice while collapsed.
     */
    private void collapseCallingMethod() {
        callingMethodCollapsed = true;
        callingMethod2.setVisibility(View.GONE);
        callingMethod3.setVisibility(View.GONE);
        callingMethodLayout.setBackgroundResource(R.drawable.settings_spinner_back_new);
    }

    /**
     * Hides the whole caller-ID dropdown container instead of single rows, and swaps the header
     * background back to the collapsed drawable.
     */
    private void collapseCallerId() {
        callerIdCollapsed = true;
        callerIdDropDownLayout.setVisibility(View.GONE);
        callerIdLayout.setBackgroundResource(R.drawable.settings_spinner_back_new);
    }

    private void expandCallerId() {
        callerIdCollapsed = false;
        callerIdDropDownLayout.setVisibility(View.VISIBLE);
        callerIdLayout.setBackgroundResource(R.drawable.settings_spinner_back_expand_new);
    }

    private void expandCallingMethod() {
        callingMethodCollapsed = false;
        callingMethod2.setVisibility(View.VISIBLE);
        callingMethod3.setVisibility(View.VISIBLE);
        callingMethodLayout.setBackgroundResource(R.drawable.settings_spinner_back_expand_new);
    }

    /**
     * When the window regains focus while the connect spinner is not shown, a "Settings - home
     * with dropdown" screen event is sent. Otherwise only a log line is written.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            {
                if (!connectSpinner.isShown()) {
                    Log.d(TAG, "onWindowFocusChanged: spinner dialog shown");
                    AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - home with dropdown");
                } else {
                    Log.d(TAG, "onWindowFocusChanged: spinner dialog gone");
                }
            }
        }
    }

    /**
     * Reads the static SIPProvider.registrationFlag and sets the status text and icon. It runs
     * during setup and whenever the receiver gets a status broadcast.
     */
    private void updateStatus() {
        Log.d(TAG, "updateStatus: ");
        if (SIPProvider.registrationFlag) {
            currentStatusText.setText(getString(R.string.registered));
            Log.d(TAG, "updateStatus: registered");
            currentStatusImage.setImageResource(R.drawable.current_status_registered);
            if (!isStatusEventSent) {
                isStatusEventSent = true;
            }
        } else {
            Log.d(TAG, "updateStatus: unregistered");
            currentStatusText.setText(getString(R.string.unregistered));
            currentStatusImage.setImageResource(R.drawable.current_status_not_registered);
            if (!isStatusEventSent) {
                isStatusEventSent = true;
            }
        }
    }

    /**
     * The balance is refreshed and a screen event is sent each time the screen returns to the
     * front, for example after the recharge screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        setValueInBalanceView();
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Settings - Home");
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Credentials are read again from the preferences instead of the cached fields. The reply is
     * delivered to onBalanceResponse.
     */
    public void callShortBalanceReq() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForShortBalance(pref.getString("username", ""), pref.getString("TEMP_PIN", ""));
        ShortBalanceApiCallTask ShortBalanceApiCallTask = new ShortBalanceApiCallTask(params, this, this);
        ShortBalanceApiCallTask.executeOnExecutor(com.elvalio.itelmobiledialer.asyncloading.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds the views, fills and selects the connect spinner, and reads the two saved positions
     * that onCreate uses afterwards.
     */
    private void initView() {

        TextView addBalanceButton = findViewById(R.id.add_balance_text);
        addBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MultiphoneSettingsActivity.this, RechargeMainActivity.class));
            }
        });
        backButton = findViewById(R.id.back_button);

        title = findViewById(com.pushwoosh.R.id.title);
        balanceTv = findViewById(R.id.balance_text);
        balanceStatus = findViewById(R.id.status_icon);
        addBalanceBtn = findViewById(R.id.add_balance);
        versionTv = findViewById(R.id.version_number);
        currentStatusImage = findViewById(R.id.current_status_image);
        currentStatusText = findViewById(R.id.current_status_text);
        versionTv.setText(Configuration.VERSION);

        selectSourceSwitch = findViewById(R.id.select_source_switch);
        displayCallerSwitch = findViewById(R.id.display_caller_switch);
        displayNotificationSwitch = findViewById(R.id.notification_switch);

        connectSpinner = findViewById(R.id.connect_spinner);
        loadSpinnerData();
        CustomAdapter customAdapter = new CustomAdapter(this, R.layout.spinner_rows, connectArray);
        connectSpinner.setAdapter(customAdapter);
        // The default of 1 is only_wifi in the calling-method list order.
        connectUsingDataPos = pref.getInt("connect_using", 1);
        callerIdDataPos = pref.getInt("caller_id", 0);
        // Out-of-range values fall back to 1: with a three-entry array, a stored 3 or -1 becomes
        // 1.
        if (connectUsingDataPos <= -1 || connectUsingDataPos >= connectArray.length) {
            connectUsingDataPos = 1;
        }
        if (callerIdDataPos <= -1) {
            callerIdDataPos = 0;
        }

        // A do-nothing listener is in place while the initial selection below is applied.
        connectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        connectSpinner.setSelection(connectUsingDataPos);
        setViewValues();
        setClickListeners();
        setOnCheckedChangeListeners();

        // the real selection listener is attached only after the initial setSelection has settled
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without the delay, the selection set by setSelection could reach the real
                // listener, which would rewrite connect_using, log analytics and turn
                // select_source off on every opening of the screen.
                setSpinnerOnItemSelect();
            }
        }, 500);

    }

    /**
     * Inflates a new connect_using_row for every call, both for the closed spinner and for the
     * dropdown, ignoring convertView, and writes items[position] into its country text view.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        String[] items;

        public CustomAdapter(Context context, int textViewResourceId, String objects[]) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View connect_using_row = getLayoutInflater().inflate(R.layout.connect_using_row, parent, false);
            // When the dropdown parent is a ListView, its dividers are removed by setting their
            // height to 0.
            removeDividers(parent);
            TextView country = connect_using_row.findViewById(R.id.country);
            country.setText(items[position]);
            return connect_using_row;
        }

        private void removeDividers(View view) {
            if (view instanceof ListView) {
                ((ListView) view).setDividerHeight(0);
            }
        }


        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View connect_using_row_custom_spinner = getLayoutInflater().inflate(R.layout.connect_using_row, parent, false);
            TextView country = connect_using_row_custom_spinner.findViewById(R.id.country);
            country.setText(items[position]);
            return connect_using_row_custom_spinner;
        }
    }

    public void loadSpinnerData() {
        connectArray = getResources().getStringArray(R.array.ConnectUsing);
    }


    /**
     * Every selection saves the position under connect_using, forces select_source to false, and
     * sends an analytics event for each change.
     */
    private void setSpinnerOnItemSelect() {
        connectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                String value = connectArray[pos];
                pref.edit().putInt("connect_using", pos).commit();
                AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Settings - Connect using", "connect_using", value, "User settings");
                pref.edit().putBoolean("select_source", false).commit();
                AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Settings - Select source at time of call", "select_source", "Deactivated", "User settings");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d(TAG, "onNothingSelected: ");
            }
        });
    }

    /**
     * The switches report through onSwitched instead, so this callback does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    private void setOnCheckedChangeListeners() {

        selectSourceSwitch.setOnToggledListener(this);
        displayCallerSwitch.setOnToggledListener(this);
        displayNotificationSwitch.setOnToggledListener(this);
    }

    /**
     * The switch defaults are select_source on, display_caller on, and optin off when no value is
     * stored.
     */
    private void setViewValues() {

        title.setText(getString(R.string.settings));

        backButton.setImageResource(R.drawable.settings_cancel_selector);
        backButton.setPadding(10, 17, 17, 17);

        selectSourceSwitch.setOn(pref.getBoolean("select_source", true));
        displayCallerSwitch.setOn(pref.getBoolean("display_caller", true));
        displayNotificationSwitch.setOn(pref.getBoolean("optin", false));
        updateStatus();
    }

    /**
     * Only the back button and the status image are routed to onClick here.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(this);
        currentStatusImage.setOnClickListener(this);

    }

    /**
     * The back button is matched by identity and the other views by id. The status image or status
     * layout restarts registration, and the promotions entry opens the splash page and closes this
     * screen.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            this.onBackPressed();

        } else if (v.getId() == R.id.call_rates) {
            startActivity(new Intent(this, TigoCallRateActivityNew.class));

        } else if (v.getId() == R.id.my_profile_layout) {
            startActivity(new Intent(this, TigoMyProfile.class));

        } else if (v.getId() == R.id.support_layout) {
            startActivity(new Intent(this, SupportActivity.class));

        } else if (v.getId() == R.id.about_layout) {
            startActivity(new Intent(this, AboutActivity.class));

        } else if (v.getId() == R.id.invite_layout) {
            startActivity(new Intent(this, ReferAFriendActivity.class));

        }  else if (v.getId() == R.id.manage_payment_layout) {
            FirebaseAnalyticsUtil.getInstance(this).sendManagePaymentClickedEvent();
            startActivity(new Intent(this, RechargeMainActivity.class));


        } else if (v.getId() == R.id.auto_recharge_layout) {
            startActivity(new Intent(this, AutoRechargeNewActivity.class));
        }

        else if (v == currentStatusImage || v.getId() == R.id.current_status_layout) {
            restartRegistration();

        } else if (v.getId() == R.id.reset_layout) {
            createResetDialog();
        } else if (v.getId() == R.id.promotions_layout) {
            startActivity(new Intent(this, SipRegistrationSplashPage.class));
            finish();
        }
    }

    /**
     * Yes dismisses the dialog and starts the reset; No only dismisses it. Touching outside the
     * dialog also cancels it.
     */
    private void createResetDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_reset);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        Button b1 = dialog.findViewById(R.id.buttonYes);
        Button b2 = dialog.findViewById(R.id.buttonNo);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                doReset();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A dialog is not shown on an activity that is finishing, because its window may already
        // be going away.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The unregister broadcast goes out at once. The data wipe and the stop-registration broadcast
     * follow one second later through logoutRunnable on the main-thread handler.
     */
    private void doReset() {
        unregisterSipProvider();
        handler.postDelayed(logoutRunnable, 1000);
    }

    /**
     * Runs in this order: clear the database, blank the stored credentials, stop registration,
     * then open the signup screen and finish.
     */
    private Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            DataHelper.getInstance(MultiphoneSettingsActivity.this).clearAllData();
            // Only the username, password and TEMP_PIN keys are blanked here.
            pref.edit().putString("username", "").putString("password", "").putString("TEMP_PIN", "").commit();
            stopSIPRegistration();
            exit();
        }
    };

    /**
     * Finishing removes the settings screen, so back navigation from signup does not return to it.
     */
    private void exit() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * All three registration commands use the same intent action and differ only by the extra key
     * they carry.
     */
    private synchronized void stopSIPRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void unregisterSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void restartRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The balance task calls back here once it has finished, and the view is redrawn from
     * BalanceSingleton.
     */
    @Override
    public void onBalanceResponse() {

        setValueInBalanceView();
    }

    /**
     * An empty cached balance triggers a server request whose reply comes back through
     * onBalanceResponse into this method. Otherwise the amount is shown with "$" and the icon for
     * its colour.
     */
    private void setValueInBalanceView() {
        BalanceSingleton balanceSingleton = BalanceSingleton.getInstance();

        if (TextUtils.isEmpty(BalanceSingleton.getInstance().getBalance())) {
            callShortBalanceReq();
        } else {
            balanceTv.setText("$" + balanceSingleton.getBalance());
            balanceStatus.setImageResource(BalanceSingleton.getImageResource(balanceSingleton.getColor()));
        }
        // The status icon's click handling is set in both branches, even while the balance is
        // still loading.
        BalanceSingleton.setAddBalanceClick(balanceStatus, this);

    }

    /**
     * Both message keys lead to the same refresh of the registration status views.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                updateStatus();
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                updateStatus();
            }
        }
    };

    /**
     * Called when one of the labeled switches has been toggled.
     *
     * @param ls   The switch whose state has changed.
     * @param isOn The new state of the switch.
     */
    @Override
    public void onSwitched(LabeledSwitch ls, boolean isOn) {
        // The select-source and display-caller switches save their new state at once and send an
        // Activated or Deactivated event.
        if (ls == selectSourceSwitch) {
            pref.edit().putBoolean("select_source", isOn).commit();
            AnalyticsUtil.getInstance(this).sendEvent("Settings - Select source at time of call", "select_source", isOn ? "Activated" : "Deactivated", "User settings");
        } else if (ls == displayCallerSwitch) {
            pref.edit().putBoolean("display_caller", isOn).commit();
            AnalyticsUtil.getInstance(this).sendEvent("Settings - Display caller", "display_caller", isOn ? "Activated" : "Deactivated", "User settings");
        } else if (ls == displayNotificationSwitch) {
            // The notification switch saves nothing locally. "optin" is written only when a
            // CheckPromos reply arrives in onResponse.
            callPromoOPTApi(pref.getString("username", ""), pref.getString("TEMP_PIN", ""));
        }
    }

    private void callPromoOPTApi(String userName, String pin) {
        HashMap<String, String> params = XMLPostDataCreator.createParamForPromosOPT(userName, pin);
        // Only the parameter names are logged, not their values.
        Log.d(TAG, "callPromoApi: " + new Gson().toJson(params.keySet()));
        CallApiTask apiTask = new CallApiTask(MultiphoneSettingsActivity.this, params, false, this, false);
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Set in onCreate from the stored DID and in onResponse from DidInfo. setUpCallerIdLayout
     * reads it to choose the third caller-ID entry.
     */
    private boolean hasDID = false;

    /**
     * Replies are told apart by their runtime type. Any other type is ignored.
     */
    @Override
    public void onResponse(Object result) {

        if (result instanceof DisplayCallerResponse) {
            DisplayCallerResponse displayCallerResponse = (DisplayCallerResponse) result;
            Log.d(TAG, "onResponse: " + displayCallerResponse.getMessage());
        } else if (result instanceof DidInfo) {
            DidInfo didInfo = (DidInfo) result;
            // A missing DID only clears the flag. The placeholder stays empty and its row stays
            // hidden.
            if (didInfo.getDID() == null) {
                hasDID = false;
            } else {
                pref.edit().putString("did_number", didInfo.getDID()).commit();
                hasDID = true;
                // Fills the empty slot in place: for [private_number, my_number, ""], index 2
                // becomes local_number and callerId3 is made visible again.
                if (!callerIdList.contains(getString(R.string.local_number))){
                    int i = callerIdList.indexOf("");
                    callerIdList.set(i, getString(R.string.local_number));
                    callerIdViews.get(i).setVisibility(View.VISIBLE);
                }
                setUpCallerIdSpinner(callerIdList);
            }
        } else if (result instanceof CheckPromos) {
            CheckPromos checkPromos = (CheckPromos) result;
            // Only error code "1" is acted on. An optin of "y" or "n" (any case) sets the
            // preference, and any other value leaves it unchanged.
            if (checkPromos.getErrorCode() != null && checkPromos.getErrorCode().equals("1")) {
                Log.i(TAG, "checkPromos.getErrorCode() = " + checkPromos.getErrorCode());
                Log.i(TAG, "checkPromos.getOptin() = " + checkPromos.getOptin());
                if (checkPromos.getOptin().equalsIgnoreCase("y")) {
                    pref.edit().putBoolean("optin", true).commit();
                } else if (checkPromos.getOptin().equalsIgnoreCase("n")) {
                    pref.edit().putBoolean("optin", false).commit();
                }
            }
        }
    }

    /**
     * Reuses the invite-SMS dialog layout with the Yes and No buttons hidden, so only Close
     * remains. The dialog spans the full width and can be dismissed by touching outside it.
     */
    public void showDialogWithMessage(String text) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        TextView alertText = dialog.findViewById(R.id.alert_text);
        alertText.setText(text);
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
}
