/*
 * Shows call history and top-up history as two ViewPager pages, keeps the header balance and
 * status text in step with local broadcasts and SharedPreferences, and opens detail dialogs for
 * call and top-up entries. To redial from a call dialog, makeCall picks a route, callApiForCallID
 * stores the number and route in static fields of ITelMobileDialerGUI, a CallApiTask asks the
 * server for a call ID or an access number, and onResponse reads those fields back to hand the
 * call to the parent RootActivity. Top-up dialogs route retry, edit and resend onward. Each
 * getParent() cast needs a RootActivity host.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.CallIDResponse;
import com.elvalio.itelmobiledialer.responsemodels.LastCallResponse;
import com.elvalio.itelmobiledialer.responsemodels.ResendPurResponse;
import com.elvalio.itelmobiledialer.responsemodels.SetDialerResponse;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Tab host for the history pages; it is also the OnApiResponseListener for every CallApiTask it
 * starts, so all server replies arrive in onResponse and are told apart by their response class.
 */
public class CallLogActivity extends FragmentActivity implements View.OnClickListener, OnApiResponseListener {

    /**
     * Read and cleared in onResume, so a pending entry is shown only once; newLogEntry is read
     * only while this flag is true, and only entries with viewType 1 open the new top-up dialog
     * and banner.
     */
    public static boolean newLog = false;
    public static CallLogEntry newLogEntry;
    public String TAG = "CallLogActivity";
    /**
     * Page list handed to the pager adapter; its size also decides in setUpView whether the tab
     * bar or the single history header is shown.
     */
    ArrayList<Fragment> fragmentList = new ArrayList<>();
    /**
     * Header views; onResume and the display runnables check them for null before writing.
     */
    TextView balanceView = null;
    TextView statusView = null;
    private TextView allTab, voipTab, topUpTab;
    private ViewPager viewPager;
    private Button delete_call_log;
    private RelativeLayout transactionStatusLayout;
    private TextView transactionStatusTv;
    private ImageView transactionStatusCross;
    private FragmentPagerAdapter adapter;
    private CallLogFragment mCallLogFragment = null;
    private String signUpCountryCode;
    private AllHistoryFragment mAllHistoryFragment = null;
    private TopUpHistoryFragment topUpHistoryFragment = null;
    /**
     * Created with the activity on the main thread, so the display runnables posted from
     * updateBalance and updateDisplayStatus run on the UI thread whichever thread calls those
     * methods.
     */
    private Handler handler = new Handler();
    /**
     * Listens on the dialpad filter registered in onCreate. The balance key is tested first, so an
     * intent carrying both keys updates only the balance; an intent with no extras is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle value = intent.getExtras();
            if (value != null) {
                if (value.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    updateBalance(value.getString("com.elvalio.itelmobiledialer.message.update_balance"));

                } else if (value.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    updateDisplayStatus(value.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
                }
            }
        }
    };
    /**
     * Both runnables are single reused instances that read balanceStr and status when they run, so
     * if two updates are posted before either runs, both posts show the newest value.
     */
    private DisplayInfoRunnable displayInfoRunnable = new DisplayInfoRunnable();
    private String balanceStr = null;
    private DisplayStatusRunnable displayStatusRunnable = new DisplayStatusRunnable();
    private String status;
    /**
     * Loaded once in onCreate; username and the TEMP_PIN value are the username and password that
     * every API request built in this class sends.
     */
    private SharedPreferences preferences;
    private String username;
    private String password;
    /**
     * Entry waiting for its cost: set by onCallFinished, completed and stored in the
     * LastCallResponse branch of onResponse, which does nothing while it is null.
     */
    private CallLogEntry callLogEntryToSave;
    private String clickedLogCountryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_activity_layout);
        // Same preference file, opened with mode 0 (private), holds balance, status, route choice,
        // sign-up country code and the access number used throughout this class.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");


        // Registered here and unregistered in onDestroy, so the header keeps taking updates while
        // the activity is in the background but not after it is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        balanceView = (TextView) findViewById(R.id.tv_header_balance);
        // The stored balance holds HTML markup written by updateBalance, so it is rendered through
        // Html.fromHtml; the empty default shows nothing.
        balanceView.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
        statusView = (TextView) findViewById(R.id.status);
        statusView.setText(preferences.getString("display_status", ""));

        transactionStatusLayout = (RelativeLayout) findViewById(R.id.top_transaction_status_layout);
        transactionStatusCross = (ImageView) findViewById(R.id.cross_top_message);
        transactionStatusTv = (TextView) findViewById(R.id.transaction_status_text);
        // An empty listener still makes the banner clickable, so taps on it are consumed instead
        // of reaching the views beneath it.
        transactionStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        allTab = (TextView) findViewById(R.id.all_tab);
        voipTab = (TextView) findViewById(R.id.voip_call_tab);
        topUpTab = (TextView) findViewById(R.id.top_ups);
        delete_call_log = (Button) findViewById(R.id.delete_call_log);
        delete_call_log.setOnClickListener(this);
        // setUpView must run first: it creates the pager and adapter that setTab attaches its page
        // listener to.
        setUpView();
        setTab();

    }

    @Override
    protected void onResume() {
        // Clears the missed-call notification on every resume, before the base class handling in
        // super.onResume.
        CustomNotification.getNotificationInstance(this).cancelMissedCallotification();
        super.onResume();
        // Asks the parent for a fresh balance, then shows the last stored balance and status right
        // away.
        fetchBalance();
        Log.d(TAG, "onResume: ");
        if (balanceView != null)
            balanceView.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
        if (statusView != null) {
            statusView.setText(preferences.getString("display_status", ""));
        }

        // The flag is cleared before use so the dialog does not reappear on the next resume; for a
        // top-up entry the dialog, the result banner and page 1, the top-up history, appear
        // together.
        if (newLog) {
            newLog = false;
            if (newLogEntry.viewType == 1) {
                showNewTopUpDialog(newLogEntry);
                showNewTopUpStatusLayout(newLogEntry.topUpStatus);
                viewPager.setCurrentItem(1);
            }
        }

        hideBackButton();


        // Refreshed on each resume because getCallId and getAccessNumberForCallThrough send it
        // with every request.
        signUpCountryCode = preferences.getString("signup_country_code", "");

    }

    /**
     * Delegates to the parent; like every getParent() cast here, it throws ClassCastException if
     * the host is not a RootActivity.
     */
    public void fetchBalance() {
        ((RootActivity) getParent()).callShortBalanceReq();
    }

    /**
     * Only a status of exactly "0" counts as success; any other value, including an empty string,
     * shows the failed colour and text. The cross hides the banner, and dismissing the new top-up
     * dialog hides it too.
     */
    private void showNewTopUpStatusLayout(String transactionStatus) {

        Log.i("topup-debug", "[CallLogActivity] showNewTopUpStatusLayout  status " + transactionStatus);

        transactionStatusLayout.setVisibility(View.VISIBLE);
        transactionStatusCross.setColorFilter(Color.WHITE);
        transactionStatusCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionStatusLayout.setVisibility(View.GONE);

            }
        });

        if (transactionStatus.equals("0")) {
            transactionStatusLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.successful_transaction_color));
            transactionStatusTv.setText(getString(R.string.transaction_success));
        } else {
            transactionStatusLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_transaction_color));
            transactionStatusTv.setText(getString(R.string.transaction_failed));
        }

    }

    /**
     * Pairs with the receiver registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Stores the balance with a bold label and persists it synchronously with commit, so onCreate
     * and onResume can restore it. For input "5.00" the stored text is "<b>BALANCE</b>  5.00",
     * which renders with BALANCE in bold.
     */
    public void updateBalance(String balanceStr) {
        this.balanceStr = "<b>BALANCE</b>  " + balanceStr;
        preferences.edit().putString("balance_amount", this.balanceStr).commit();
        updateDisplayInfo();
    }

    private void updateDisplayInfo() {
        handler.post(displayInfoRunnable);
    }

    /**
     * Same pattern without markup: the raw status is saved under display_status and drawn on the
     * UI thread by displayStatusRunnable.
     */
    public void updateDisplayStatus(String status) {
        this.status = status;
        preferences.edit().putString("display_status", this.status).commit();
        handler.post(displayStatusRunnable);
    }

    private void addFragments() {
        mCallLogFragment = new CallLogFragment();
        // List order fixes the page indexes: 0 is mCallLogFragment and 1 is topUpHistoryFragment.
        // mAllHistoryFragment is not paged, so it stays null and page 0 goes to mCallLogFragment.
        fragmentList.add(mCallLogFragment);
        topUpHistoryFragment = new TopUpHistoryFragment();
        fragmentList.add(topUpHistoryFragment);

        // The adapter gets this same list, so the list order set above is the page order.
        adapter = new CallLogFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
    }

    private void setUpView() {

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        addFragments();

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // With the two fragments added in addFragments the else branch runs and the tab bar is
        // shown; the single header appears only for a one-page list.
        if (fragmentList.size() == 1) {
            findViewById(R.id.call_history).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);
        }
        // The all tab is styled as selected at start regardless of which page is current.
        allTab.setBackgroundResource(R.drawable.viewpager_tab_background_selected);
        allTab.setTextColor(getResources().getColor(R.color.white));
    }

    private void setTab() {
        // setOnPageChangeListener replaces any earlier listener, so only this one receives page
        // events.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Page 0 highlights the call tab and its bar and dims the top-up ones; page 1 does
                // the reverse and sends an analytics event; page 2 only sends an event.
                switch (arg0) {
                    case 0:
                        voipTab.setTextColor(getResources().getColor(R.color.theme_color_blue_light));

                        topUpTab.setTextColor(getResources().getColor(R.color.theme_color_ultra_light));
                        findViewById(R.id.transaction_bottom_bar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.call_log_unselected));
                        findViewById(R.id.call_bottom_bar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_blue_light));
                        break;
                    case 1:
                        voipTab.setTextColor(getResources().getColor(R.color.theme_color_ultra_light));

                        topUpTab.setTextColor(getResources().getColor(R.color.theme_color_blue_light));
                        findViewById(R.id.transaction_bottom_bar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_blue_light));
                        findViewById(R.id.call_bottom_bar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.call_log_unselected));
                        AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Call filter button", "Interactive action");
                        break;
                    case 2:
                        AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Top-up filter button", "Interactive action");
                        break;

                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // arg0 is the ViewPager scroll state, idle 0, dragging 1 or settling 2, not a page
                // index. Idle clears checkboxes on the all-history fragment if it exists, else on
                // the call log; dragging clears the call log; settling clears the top-up list.
                switch (arg0) {
                    case 0:
                        if (mAllHistoryFragment != null) {
                            mAllHistoryFragment.removeAllCheckboxes();
                        } else {
                            mCallLogFragment.removeAllCheckboxes();
                        }
                        break;
                    case 1:
                        mCallLogFragment.removeAllCheckboxes();
                        break;
                    case 2:
                        topUpHistoryFragment.removeAllCheckboxes();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the delete button is registered with this listener in this class; the tab cases map
        // the call tab to page 0 and the top-ups tab to page 1, and the all tab does nothing.
        switch (v.getId()) {
            case R.id.all_tab:

                break;


            case R.id.voip_call_tab:
                viewPager.setCurrentItem(0);
                break;

            case R.id.top_ups:
                viewPager.setCurrentItem(1);

                break;
            case R.id.delete_call_log:

                // Shows selection checkboxes on the fragment for the current page.
                int tabId = viewPager.getCurrentItem();
                // Page 0 goes to the all-history fragment when one exists, else to the call log;
                // every other page goes to the top-up history.
                if (tabId == 0) {
                    if (mAllHistoryFragment != null) {
                        mAllHistoryFragment.viewAllCheckboxes();
                    } else {
                        mCallLogFragment.viewAllCheckboxes();
                    }

                } else if (tabId == 1) {
                    topUpHistoryFragment.viewAllCheckboxes();
                } else {
                    topUpHistoryFragment.viewAllCheckboxes();
                }
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves this activity: it switches the parent to the dial pad and consumes the
        // event. Other keys return false, reporting them as unhandled without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToDialPad();
            return true;
        } else {
            return false;
        }
    }

    private void hideBackButton() {
    }


    private void switchToDialPad() {
        ((RootActivity) getParent()).switchToDialPad();
    }

    /**
     * Opens the parent's top-up screen with this entry, for retry or try again;
     * switchToTopUpForNew below opens it without one.
     */
    public void switchToTopUpForResend(CallLogEntry entry) {
        ((RootActivity) getParent()).switchToTopUp(entry);

    }

    public void switchToTopUpForNew() {
        ((RootActivity) getParent()).switchToTopUp();
    }

    /**
     * Shows the result of a top-up just made, using the new top-up button set; the status banner
     * stays visible until this dialog is dismissed.
     */
    private void showNewTopUpDialog(final CallLogEntry callLogEntry) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_top_up_details);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView transactionStatusTv = (TextView) dialog.findViewById(R.id.transaction_status);
        TextView transactionNumberTv = (TextView) dialog.findViewById(R.id.transaction_id);
        TextView phoneTv = (TextView) dialog.findViewById(R.id.phone_number);
        TextView productNameTv = (TextView) dialog.findViewById(R.id.product_name);
        TextView costTv = (TextView) dialog.findViewById(R.id.cost);
        TextView detailsTv = (TextView) dialog.findViewById(R.id.details);
        TextView dateTv = (TextView) dialog.findViewById(R.id.date);
        TextView nameTv = (TextView) dialog.findViewById(R.id.contact_name);
        ImageView contactImageView = (ImageView) dialog.findViewById(R.id.contact_image);
        TextView operatorTv = (TextView) dialog.findViewById(R.id.operator_name);

        operatorTv.setText(callLogEntry.operatorName);
        phoneTv.setText(callLogEntry.number);
        productNameTv.setText(callLogEntry.topUpProdName);
        costTv.setText(callLogEntry.topUpAmount);
        // Validity gets the days unit only when it parses as an int: "30" gives "Validity: 30"
        // followed directly by the days string with no space, while text that does not parse gets
        // no unit.
        detailsTv.setText(callLogEntry.topUpDetails + " (" + getString(R.string.validity) + ": " + callLogEntry.topUpValidity + getValidityUnit(callLogEntry.topUpValidity) + ")");
        // Uses the default locale; some locales print the AM/PM marker as "a. m." or "p. m.",
        // which the replace calls turn into "A.M." and "P.M.". The trailing space in the pattern
        // stays in the text.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy - hh:mm a ");
        dateTv.setText(sdf.format(new Date(callLogEntry.time)).replace("a. m.", "A.M.").replace("p. m.", "P.M."));


        // The id is shown after a leading space; with a null or empty id the whole transaction
        // number row is hidden.
        if (!TextUtils.isEmpty(callLogEntry.transactionId))
            transactionNumberTv.setText(" " + callLogEntry.transactionId);
        else dialog.findViewById(R.id.transaction_number_layout).setVisibility(View.GONE);


        // The name row is hidden when the number matches no contact name.
        String name = ContactEngine.getContactNamefromNumber(this, callLogEntry.number);
        if (name == null || name.equals("")) {
            nameTv.setVisibility(View.GONE);
        } else {
            nameTv.setText(name);
            nameTv.setVisibility(View.VISIBLE);
        }

        Bitmap photo = ContactEngine.loadContactPhoto(this, callLogEntry.number);
        if (photo == null) {
            contactImageView.setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            // Radius is half the longer side, so a square photo becomes a circle; a 96 by 64
            // bitmap gets radius 48.
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), photo);
            drawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
            contactImageView.setImageDrawable(drawable);
        }


        Button okBtn, tryAgainBtn;

        okBtn = (Button) dialog.findViewById(R.id.buttonAccept);
        tryAgainBtn = (Button) dialog.findViewById(R.id.buttonTryAgain);

        // The layout carries three button groups; only the new top-up group is shown here.
        dialog.findViewById(R.id.failed_trans_buttons).setVisibility(View.GONE);
        dialog.findViewById(R.id.successful_trans_buttons).setVisibility(View.GONE);
        dialog.findViewById(R.id.new_top_up_buttons).setVisibility(View.VISIBLE);


        // Status "0" means success: only OK is shown and a completed event is sent. Anything else
        // shows the refusal text in a fixed colour, hides OK, shows try again and sends failure
        // and checkout events.
        if (callLogEntry.topUpStatus.equals("0")) {
            transactionStatusTv.setText(getString(R.string.successful_transaction));
            transactionStatusTv.setTextColor(ContextCompat.getColor(this, R.color.theme_color));
            okBtn.setVisibility(View.VISIBLE);
            tryAgainBtn.setVisibility(View.GONE);
            AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Send Top-up - Top-up Order completed");
        } else {
            transactionStatusTv.setText(getString(R.string.topup_refused));
            transactionStatusTv.setTextColor(Color.parseColor("#e00000"));
            okBtn.setVisibility(View.GONE);
            dialog.findViewById(R.id.try_again_text).setVisibility(View.VISIBLE);
            tryAgainBtn.setVisibility(View.VISIBLE);
            AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Send Top-up - Top-up Order failed");
            AnalyticsUtil.getInstance(getApplicationContext()).sendCheckOutEvent("Order Failed", "TopUp", "TopUp", callLogEntry.topUpProdName, callLogEntry.topUpAmount, "BALANCE");
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the static newLogEntry, which is the same object handed to this method
                // from onResume.
                switchToTopUpForResend(newLogEntry);
                dialog.dismiss();
            }
        });

        // Any way of closing the dialog, by button or by touching outside, also hides the status
        // banner.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                transactionStatusLayout.setVisibility(View.GONE);
            }
        });

        dialog.show();

    }

    /**
     * Shows a stored top-up. i names the calling list: 0 stores the entry on the all-history
     * fragment, 2 on the top-up history fragment, and other values store it nowhere; the same i is
     * passed on to resend.
     */
    public void createTopUpDetailsDialog(final CallLogEntry callLogEntry, final int i) {
        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Recent - Past Top Up Detail");
        if (i == 0) {
            mAllHistoryFragment.clickedCallLogVal = callLogEntry;

        } else if (i == 2) {
            topUpHistoryFragment.clickedCallLogVal = callLogEntry;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_transaction_details);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView transactionStatusTv = (TextView) dialog.findViewById(R.id.transaction_status);
        TextView transactionNumberTv = (TextView) dialog.findViewById(R.id.transaction_id);
        TextView phoneTv = (TextView) dialog.findViewById(R.id.phone_number);
        TextView productNameTv = (TextView) dialog.findViewById(R.id.product_name);
        TextView costTv = (TextView) dialog.findViewById(R.id.cost);
        TextView detailsTv = (TextView) dialog.findViewById(R.id.details);
        TextView dateTv = (TextView) dialog.findViewById(R.id.date);
        TextView nameTv = (TextView) dialog.findViewById(R.id.contact_name);
        ImageView contactImageView = (ImageView) dialog.findViewById(R.id.contact_image);
        TextView operatorTv = (TextView) dialog.findViewById(R.id.operator_name);

        final LinearLayout successfulLayout, failedLayout, otherLayout;
        successfulLayout = (LinearLayout) dialog.findViewById(R.id.successful_trans_buttons);
        failedLayout = (LinearLayout) dialog.findViewById(R.id.failed_trans_buttons);
        otherLayout = (LinearLayout) dialog.findViewById(R.id.other_trans_buttons);

        // Entry fields fill the rows as stored: the product row shows callId and the date row
        // shows topUpValidity, and a countryCode of "0" colours the status text with the theme
        // colour, any other value with a fixed colour.
        operatorTv.setText(callLogEntry.operatorName);
        phoneTv.setText(callLogEntry.number);
        productNameTv.setText(callLogEntry.callId);
        costTv.setText(callLogEntry.topUpAmount);
        detailsTv.setText(callLogEntry.topUpDetails);

        dateTv.setText(callLogEntry.topUpValidity);


        if (!TextUtils.isEmpty(callLogEntry.transactionId))
            transactionNumberTv.setText(" " + callLogEntry.transactionId);
        else dialog.findViewById(R.id.transaction_number_layout).setVisibility(View.GONE);


        if (callLogEntry.countryCode.equals("0")) {

            transactionStatusTv.setTextColor(ContextCompat.getColor(this, R.color.theme_color));
            transactionStatusTv.setText(callLogEntry.topUpStatus);
        } else {
            transactionStatusTv.setTextColor(Color.parseColor("#e00000"));
            transactionStatusTv.setText(callLogEntry.topUpStatus);
        }

        String name = ContactEngine.getContactNamefromNumber(this, callLogEntry.number);
        if (name == null || name.equals("")) {
            nameTv.setVisibility(View.GONE);
        } else {
            nameTv.setText(name);
            nameTv.setVisibility(View.VISIBLE);
        }

        Bitmap photo = ContactEngine.loadContactPhoto(this, callLogEntry.number);
        if (photo == null) {
            contactImageView.setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), photo);
            drawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
            contactImageView.setImageDrawable(drawable);
        }

        Button okBtn, cancelBtn, retryBtn, editBtn, resendBtn;

        cancelBtn = (Button) dialog.findViewById(R.id.buttonCancel);
        retryBtn = (Button) dialog.findViewById(R.id.buttonRetry);
        editBtn = (Button) dialog.findViewById(R.id.buttonEdit);
        resendBtn = (Button) dialog.findViewById(R.id.buttonResend);
        okBtn = (Button) dialog.findViewById(R.id.buttonOk);

        // Button set from two fields: callCost "30" (compared ignoring case) with countryCode "0"
        // shows the successful set, with countryCode "1" the failed set, and any other pair the
        // other set.
        if(callLogEntry.callCost.equalsIgnoreCase("30") && callLogEntry.countryCode.equals("0")) {
            successfulLayout.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        }else if(callLogEntry.callCost.equalsIgnoreCase("30") && callLogEntry.countryCode.equals("1")) {
            successfulLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.GONE);
        }else {
            successfulLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.VISIBLE);
        }

        // Each handler dismisses first. Cancel and edit both open a new top-up, retry opens one
        // filled from this entry, and resend asks for confirmation before anything is sent.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToTopUpForNew();
            }
        });
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToTopUpForResend(callLogEntry);
            }
        });
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToTopUpForNew();
            }
        });
        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showResendConfirmationDialog(i, callLogEntry);
            }
        });

        dialog.show();
    }

    /**
     * Confirms a resend using the generic alert layout with its close button hidden; yes calls
     * doResend and closes, no only closes.
     */
    private void showResendConfirmationDialog(final int i, final CallLogEntry callLogEntry) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) dialog.findViewById(R.id.alert_text);

        // The format string gets product and amount in a different order per locale value: for SP
        // the product comes first, otherwise the amount; the number is third in both.
        if (XMLPostDataCreator.getLocaleValue().equals("SP"))
            text.setText(String.format(getString(R.string.confirm_resend_text), callLogEntry.topUpProdName, callLogEntry.topUpAmount, callLogEntry.number));
        else
            text.setText(String.format(getString(R.string.confirm_resend_text), callLogEntry.topUpAmount, callLogEntry.topUpProdName, callLogEntry.number));

        text.setTextSize(getResources().getInteger(R.integer.alert_font_size));
        Util.setDpTextSize(text, R.dimen.text_dimen_16);
        text.setVisibility(View.VISIBLE);
        TextView title = (TextView) dialog.findViewById(R.id.alert_title);
        // Title is the resend label, a space, then the product name.
        title.setText(getString(R.string.button_resend) + " " + callLogEntry.topUpProdName);
        Util.setDpTextSize(title, R.dimen.text_dimen_18);
        title.setVisibility(View.VISIBLE);
        Button yesBtn = (Button) dialog.findViewById(R.id.buttonYes);
        Button noBtn = (Button) dialog.findViewById(R.id.buttonNo);
        Button closeBtn = (Button) dialog.findViewById(R.id.buttonClose);
        closeBtn.setVisibility(View.GONE);
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                doResend(i, callLogEntry);
                dialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The resend request goes to the fragment picked by i, 0 for all-history and 2 for top-up
     * history, with the entry's transaction id; for other values only the analytics event is sent.
     */
    private void doResend(int i, CallLogEntry callLogEntry) {
        if (i == 0) {
            mAllHistoryFragment.callResendPur(callLogEntry.transactionId);
        } else if (i == 2) {
            topUpHistoryFragment.callResendPur(callLogEntry.transactionId);
        }
        AnalyticsUtil.getInstance(getApplicationContext()).sendTopUpEditResendClickEvent("Top-up resend button", callLogEntry);

    }

    /**
     * Call detail dialog: yes redials the number shown, no only closes.
     */
    public void createCallLogDetailsDialog(final CallLogListAdapterMain.CallLogVal callLogVal) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_call_details);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        TextView phoneTv = (TextView) dialog.findViewById(R.id.phone_number);
        TextView extenTv = (TextView) dialog.findViewById(R.id.duration);
        TextView costTv = (TextView) dialog.findViewById(R.id.cost);
        TextView typeTv = (TextView) dialog.findViewById(R.id.call_type);
        TextView dateTv = (TextView) dialog.findViewById(R.id.date);
        TextView nameTv = (TextView) dialog.findViewById(R.id.contact_name);
        ImageView contactImageView = (ImageView) dialog.findViewById(R.id.contact_image);
        phoneTv.setText(callLogVal.phone);
        // Duration is shown with a min suffix; cost passes through parsePrice, so "0.125" shows as
        // "$0.13" and a value that does not parse shows unchanged after the dollar sign.
        extenTv.setText(callLogVal.duration + " min");
        costTv.setText("$" + parsePrice(callLogVal.cost));
        typeTv.setText(callLogVal.callType);
        // Unlike the new top-up dialog, this pattern has no dash between date and time.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a ");
        dateTv.setText(sdf.format(new Date(callLogVal.date)).replace("a. m.", "A.M.").replace("p. m.", "P.M."));
        // Captured so the redial below can restore the country code of this call.
        final String countryCode = callLogVal.countryCode;

        String name = ContactEngine.getContactNamefromNumber(this, callLogVal.phone);
        // Without a contact name the title falls back to the call details string; the name row is
        // visible in both cases.
        if (name == null || name.equals("")) {
            nameTv.setVisibility(View.VISIBLE);
            nameTv.setText(getString(R.string.call_details));
        } else {
            nameTv.setText(name);
            nameTv.setVisibility(View.VISIBLE);
        }

        Bitmap photo = ContactEngine.loadContactPhoto(this, callLogVal.phone);
        if (photo == null) {
            contactImageView.setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), photo);
            drawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
            contactImageView.setImageDrawable(drawable);
        }

        Button yesBtn = (Button) dialog.findViewById(R.id.buttonYes);
        Button noBtn = (Button) dialog.findViewById(R.id.buttonNo);

        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Set before makeCall because the dialing flow reads the static fields of
                // ITelMobileDialerGUI, and the LastCallResponse branch copies this value into the
                // saved log entry.
                ITelMobileDialerGUI.lastDialedCountryCode = countryCode;
                makeCall(callLogVal.phone);
                dialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Rounds a numeric string to two places: "0.125" becomes "0.13" and "1.5" stays "1.5", since
     * String.valueOf adds no trailing zero. A NumberFormatException leaves the input string as it
     * was.
     */
    private String parsePrice(String cost) {
        double price;
        try {
            price = round(Double.valueOf(cost), 2);
            price = Double.valueOf(String.valueOf(price));
            cost = String.valueOf(price);
        } catch (NumberFormatException ex) {

        } catch (IllegalStateException state) {

        }

        return cost;
    }

    /**
     * Scales by 10 to the power places, rounds half up to a long and scales back: round(3.14159,
     * 2) turns 314.159 into 314, then 3.14. Negative places throw IllegalArgumentException.
     */
    private double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * With select_source true, which is also the default, the user picks the route in a dialog.
     * Otherwise connect_using decides: 0 sends call type 13 on any network, 1 (the default) sends
     * 13 only on connected Wi-Fi and else shows a Wi-Fi warning, and any other value sends type
     * 14.
     */
    private void makeCall(String toDialNumber) {

        if (preferences.getBoolean("select_source", true)) {
            showCallOptionDialogForTIGO(toDialNumber);
        } else {
            int connectionType = preferences.getInt("connect_using", 1);
            if (connectionType == 0) {
                Log.d(TAG, "makeCall: WifiOrData");
                callApiForCallID(toDialNumber, 13);
            } else if (connectionType == 1) {
                Log.d(TAG, "makeCall: OnlyWifi");
                if (isWifiOnAndConnected()) {
                    callApiForCallID(toDialNumber, 13);
                } else {

                    Util.showCommonDialogWithDoneButton(this, getString(R.string.wifi_not_found),
                            getString(R.string.wifi_not_found_message));
                }
            } else {
                Log.d(TAG, "makeCall: LocalCall");
                callApiForCallID(toDialNumber, 14);
            }

        }
    }

    /**
     * Checks only the Wi-Fi network's connection state; a mobile data connection does not count.
     */
    private boolean isWifiOnAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo.isConnected();
    }

    /**
     * Route picker: the Wi-Fi/data button requests call type 13, the local call button type 14,
     * and the cross closes without dialing.
     */
    private void showCallOptionDialogForTIGO(final String toDialNumber) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tigo_call_route_option);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button wifiData = (Button) dialog.findViewById(R.id.wifi_data);
        wifiData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                callApiForCallID(toDialNumber, 13);

            }
        });

        Button localCall = (Button) dialog.findViewById(R.id.local_call);
        localCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callApiForCallID(toDialNumber, 14);

            }
        });
        ImageView crossBtn = (ImageView) dialog.findViewById(R.id.cross);
        crossBtn.setColorFilter(Color.parseColor("#838383"));
        crossBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }


    /**
     * Holds the finished call's entry, then after 3000 ms asks for its cost with
     * ITelMobileDialerGUI.lastDialedCallID as read when the delay ends. new Handler() here binds
     * to the calling thread's looper.
     */
    private void onCallFinished(CallLogEntry callLogEntry) {

        callLogEntryToSave = callLogEntry;
        Log.d(TAG, "onCallFinished: ");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onCallFinished: after 3 second: now calling call cost api");
                getCallCost(ITelMobileDialerGUI.lastDialedCallID);
            }
        }, 3000);
    }

    /**
     * Builds the last-call request from the stored username, password and call id and runs it on
     * the shared thread pool; the LastCallResponse branch of onResponse handles the reply.
     */
    private void getCallCost(String callID) {
        HashMap<String, String> params = XMLPostDataCreator.createParamLastCall(username, password,
                callID);
        CallApiTask askMobileDialerTask = new CallApiTask(this, params, false,
                this);
        askMobileDialerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResponse(Object responseObj) {
        // Each branch treats an error code of "0" as success.
        if (responseObj instanceof CallIDResponse) {
            CallIDResponse callIDResponse = (CallIDResponse) responseObj;
            String errorCode = callIDResponse.getErrorCode();
            if (errorCode.equals("0")) {
                // The call goes ahead only if callApiForCallID left a number and a call type set;
                // the SetDialerResponse branch resets the type to -1 after placing a call.
                if (!ITelMobileDialerGUI.lastDialedNumber.isEmpty() &&
                        ITelMobileDialerGUI.lastDialedCallType != -1) {

                    ITelMobileDialerGUI.lastDialedCallID = callIDResponse.getCallID();
                    sendMakeCallMessage(ITelMobileDialerGUI.lastDialedNumber, ITelMobileDialerGUI.lastDialedCallType);
                }
            } else {
                // The server message is shown when present, else a generic not-ready dialog; the
                // SetDialerResponse branch uses the same fallback.
                if (callIDResponse.getMessage() != null) {
                    Util.showCommonDialogWithDoneButton(this, "", callIDResponse.getMessage());
                } else {
                    Util.showCommonDialogWithDoneButton(this, getString(R.string.server_not_ready),
                            getString(R.string.server_not_ready_message));
                }
            }

        } else if (responseObj instanceof LastCallResponse) {
            LastCallResponse lastCallResponse = (LastCallResponse) responseObj;
            Log.d(TAG, "onResponse: last call cost " + lastCallResponse.getAmount());
            Log.d(TAG, "onResponse: last call message " + lastCallResponse.getMessage());
            if(callLogEntryToSave!=null) {
                // On success the server amount and total minutes fill the entry; on failure cost
                // becomes "0" and duration 0, so the call is still logged.
                if (lastCallResponse.getErrorCode().equals("0")) {
                    callLogEntryToSave.callCost = lastCallResponse.getAmount();
                    callLogEntryToSave.duration = Util.getDuration(lastCallResponse.getTotalMinutes());

                } else {
                    callLogEntryToSave.callCost = "0";
                    callLogEntryToSave.duration = 0;
                }

                // Call type 14 is labelled a local call and every other type Wi-Fi/data, matching
                // the two routes in makeCall.
                if (ITelMobileDialerGUI.lastDialedCallType == 14) {
                    callLogEntryToSave.callType = getString(R.string.local_call);
                } else {
                    callLogEntryToSave.callType = getString(R.string.wifi_data);
                }

                // Id and country code come from the static fields set during dialing, so they
                // describe whatever call was dialed last when this reply arrives.
                callLogEntryToSave.callId = ITelMobileDialerGUI.lastDialedCallID;
                callLogEntryToSave.countryCode = ITelMobileDialerGUI.lastDialedCountryCode;
                DataHelper.getInstance(getApplicationContext()).createCallLog(callLogEntryToSave);

            }
        } else if (responseObj instanceof SetDialerResponse) {
            SetDialerResponse setDialerResponse = (SetDialerResponse) responseObj;
            String errorCode = setDialerResponse.getErrorCode();
            // On success it saves the access number under access, records the call id, adds the
            // number to the contact named after the app, then places the call; rawContactId is
            // only logged.
            if (errorCode.equals("0")) {
                Log.d(TAG, "onResponse: set dialer " + setDialerResponse.getAccessNumber());
                preferences.edit().putString("access", setDialerResponse.getAccessNumber()).commit();

                ITelMobileDialerGUI.lastDialedCallID = setDialerResponse.getCallID();
                long rawContactId = ContactEngine.getContactIDFromName(getApplicationContext(),
                        getString(R.string.app_name));
                Log.d(TAG, "onResponse: " + rawContactId);
                addContactNumber(setDialerResponse.getAccessNumber(), null);
                sendMakeCallMessage(ITelMobileDialerGUI.lastDialedNumber, ITelMobileDialerGUI.lastDialedCallType);
                // Reset after sendMakeCallMessage has read the type, which makes the
                // CallIDResponse branch skip any later reply until a new dial sets it again.
                ITelMobileDialerGUI.lastDialedCallType = -1;
            } else {
                if (setDialerResponse.getMessage() != null) {
                    Util.showCommonDialogWithDoneButton(this, "", setDialerResponse.getMessage());
                } else {
                    Util.showCommonDialogWithDoneButton(this, getString(R.string.server_not_ready),
                            getString(R.string.server_not_ready_message));
                }
            }
        }
    }

    /**
     * Adds a phone row to the raw contact found by the app's name. A null number returns at once
     * and a null type becomes TYPE_OTHER. Any exception from the lookup or the batch is caught and
     * ignored, so the call flow goes on.
     */
    public void addContactNumber(String number, @Nullable Object type) {
        if (number == null) {
            return;
        }
        try {

            if (type == null) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID,
                            ContactEngine.getContactIDFromName(getApplicationContext(), getString(R.string.app_name)))
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .build());

            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ex) {
        }
    }


    /**
     * Stores the number and type before the request because the reply handlers in onResponse read
     * them from these static fields; type 14 asks for an access number, any other type for a call
     * id.
     */
    private void callApiForCallID(String toDialNumber, int callType) {

        ITelMobileDialerGUI.lastDialedCallType = callType;
        ITelMobileDialerGUI.lastDialedNumber = toDialNumber;
        if (callType == 14) {
            getAccessNumberForCallThrough();
        } else {
            getCallId(toDialNumber);
        }

    }

    /**
     * Call id request with username, password, number and sign-up country code; the CallIDResponse
     * branch of onResponse handles the reply.
     */
    private void getCallId(String toDialNumber) {

        HashMap<String, String> params = XMLPostDataCreator.createParamCallId(username, password,
                toDialNumber, signUpCountryCode);
        CallApiTask askMobileDialerTask = new CallApiTask(this, params, true,
                this);
        askMobileDialerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the number from ITelMobileDialerGUI.lastDialedNumber, so callApiForCallID must set it
     * first.
     */
    private void getAccessNumberForCallThrough() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForSetDialerForCallThrough(username, password,
                ITelMobileDialerGUI.lastDialedNumber, signUpCountryCode);
        CallApiTask askMobileDialerTask = new CallApiTask(this, params, true,
                this);
        askMobileDialerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendMakeCallMessage(String toDialNumber, int callType) {

        // Every call type except 14 needs the SIP registration flag; without it a server-not-found
        // dialog appears and nothing is dialed.
        if (!SIPProvider.registrationFlag && callType != 14) {
            Util.showCommonDialogWithDoneButton(this, getString(R.string.server_not_found),
                    getString(R.string.server_not_found_message));
            return;
        }
        // Country code is read again so the number is built from the latest stored value before
        // the parent dials it.
        signUpCountryCode = preferences.getString("signup_country_code", "");
        String number = Util.getToDialNumber(toDialNumber, signUpCountryCode);
        ((RootActivity) getParent()).sendMakeCallMessage(number, callType);
    }

    /**
     * Sends one string extra under the given key on the dialer GUI action through the local
     * broadcast manager.
     */
    private void sendIntentMessageToDialer(String key, String message) {
        Intent intent = new Intent(
                "com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the days string when the validity parses as an int, else an empty string; null also
     * gives an empty string because Integer.parseInt(null) throws NumberFormatException.
     */
    private String getValidityUnit(String validity) {
        if (isInt(validity)) return getString(R.string.days);
        else return "";
    }

    /**
     * Only a full base-10 int counts: "30" is true, while "30 days", "" and values beyond the int
     * range are false.
     */
    private boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Shows the server message for a resend with yes and no hidden; the single close button reads
     * done for error code "0" and close otherwise.
     */
    public void showResendResponseDialog(ResendPurResponse resendPurResponse) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);


        TextView text = (TextView) dialog.findViewById(R.id.alert_text);
        text.setText(resendPurResponse.getMessage());
        Util.setDpTextSize(text, R.dimen.text_dimen_16);
        text.setVisibility(View.VISIBLE);
        Button yesBtn = (Button) dialog.findViewById(R.id.buttonYes);
        Button noBtn = (Button) dialog.findViewById(R.id.buttonNo);
        Button closeBtn = (Button) dialog.findViewById(R.id.buttonClose);
        noBtn.setVisibility(View.GONE);
        yesBtn.setVisibility(View.GONE);
        closeBtn.setVisibility(View.VISIBLE);
        if (resendPurResponse.getErrorCode().equals("0"))
            closeBtn.setText(getString(R.string.done));
        else closeBtn.setText(getString(R.string.close));

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posted by updateDisplayInfo; renders balanceStr, the labelled HTML text, when the view
     * exists.
     */
    private final class DisplayInfoRunnable implements Runnable {

        @Override
        public void run() {
            if (balanceView != null) {
                balanceView.setText(Html.fromHtml(balanceStr));
            }
        }
    }

    /**
     * Posted by updateDisplayStatus; writes the latest status as plain text when the view exists.
     */
    private final class DisplayStatusRunnable implements Runnable {

        @Override
        public void run() {
            if (statusView != null) {
                statusView.setText(status);
            }
        }
    }
}
