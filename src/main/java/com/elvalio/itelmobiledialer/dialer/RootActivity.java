/*
 * Holds the app's top-level tabs and reaches DialerService and the dial pad through local
 * broadcasts. Commands for the service go out on the dialerguiintent action and commands for the
 * dial pad on dialpad_intent_filter, while replies arrive on splash_intent, where splashReceiver
 * dispatches each one by the extra key it carries. The tabs are built once, guarded by tabsSet,
 * either at once or after a call_tab_setup broadcast, and any tab switch before then does nothing.
 * Static fields keep state for the whole process, so only the first instance shows the splash. The
 * bound service is reached through serviceBinder, which setupTabs binds and onDestroy unbinds.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

/**
 * The launcher: a tab host over the dial pad, top-up, history, More and IM screens. While
 * SPLASH_FLAG is set it shows SplashScreen, which starts DialerService; the service's
 * "splash_intent" broadcasts then set up the tabs or open the sign-up screen.
 */
public class RootActivity extends TabActivity {

    /**
     * Pixel width of the display, set again on every onCreate.
     */
    public static int SCREEN_WIDTH;
    /**
     * This is static, so it lasts across recreated instances in the same process. A restart_app
     * broadcast, for example, creates a new instance that goes straight to the tabs.
     */
    public static boolean SPLASH_FLAG = true;
    public static boolean TIGO_MAKING_CALLTHROUGH_CALL = false;
    public static boolean isRegistrationSplashPageShown = false;

    /**
     * These tags name the tabs for setCurrentTab and for getLocalActivityManager().getActivity. IM
     * must stay the fifth tab added, because other code finds its label at index 4.
     */
    private static final String DIAL_PAD = "dialpad", TOP_UP = "topup", HISTORY = "history", MORE = "more", IM = "im";

    private SharedPreferences preferences;
    private DialerServiceBinder serviceBinder;
    private String operatorName = "";
    /**
     * This flag is set once in setupTabs. It blocks a second setup and makes tab switches do
     * nothing until the tabs exist.
     */
    private boolean tabsSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        setContentView(R.layout.root);
        // The receiver is registered before the splash starts, so no splash_intent broadcast sent
        // during the splash is missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        serviceBinder = new DialerServiceBinder(this);
        if (SPLASH_FLAG) {
            // The flag is cleared first, so any RootActivity created later in this process skips
            // the splash.
            SPLASH_FLAG = false;
            startActivity(new Intent(this, SplashScreen.class));
        } else {
            // Without the splash, this activity starts the service itself and builds the tabs
            // right away.
            startService(new Intent(this, DialerService.class));
            setupTabs();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running instance only follows the tab extras of the new intent; getIntent still
        // returns the intent that first started it.
        handleExtras(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        serviceBinder.doUnbindService();
        super.onDestroy();
    }

    /**
     * The first "first_launch" shows the registration splash page once; the phone book's gift
     * top-up opens the top-up tab with its number; IM and missed-call notifications open their tabs.
     */
    private void handleExtras(Intent intent) {
        // Only the first extra found in this order is acted on, even when the intent carries
        // several of them.
        if (intent.getBooleanExtra("from_phonebook", false)) {
            // The number is passed on through a static field of ITelMobileDialerGUI before the
            // top-up tab is selected.
            ITelMobileDialerGUI.PHONE_BOOK_NUMBER = intent.getStringExtra("top_up_number");
            switchToTopUp();
        } else if (intent.hasExtra("hi")) {
            setCurrentTab(IM);
        } else if (intent.hasExtra("missed")) {
            setCurrentTab(HISTORY);
        }
    }

    private void setupTabs() {
        // A second call, such as from a repeated call_tab_setup broadcast, returns here without
        // adding the tabs again.
        if (tabsSet)
            return;
        tabsSet = true;
        // Binding to the service starts only once the tabs are built.
        serviceBinder.doBindService();
        TabHost tabHost = getTabHost();
        addTab(tabHost, DIAL_PAD, R.string.tab_dial_pad, new Intent(this, ITelMobileDialerGUI.class));
        // The dial pad tab and the top-up tab both host ITelMobileDialerGUI; the second one
        // differs only by its "topup" extra.
        addTab(tabHost, TOP_UP, R.string.tab_top_up, new Intent(this, ITelMobileDialerGUI.class).putExtra("topup", true));
        addTab(tabHost, HISTORY, R.string.tab_history, new Intent(this, CallLogActivity.class));
        addTab(tabHost, MORE, R.string.tab_more, new Intent(this, MorePageActivity.class));
        addTab(tabHost, IM, R.string.tab_im, new Intent(this, IMSFragmentActivity.class));
        // Selecting the IM tab resets its label, which removes the " *" mark that
        // showTabNotification adds.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                if (IM.equals(tag))
                    ((TextView) getTabWidget().getChildTabViewAt(4).findViewById(android.R.id.title)).setText(R.string.tab_im);
            }
        });
        // The service answers with the registration status and balance for the new tabs.
        sendDialerMessage("GET_REGISTRATION_STATUS", "");
        // The stored flag is cleared and the static flag is set before the page opens, so later
        // setups skip it.
        if (preferences.getBoolean("first_launch", false) && !isRegistrationSplashPageShown) {
            isRegistrationSplashPageShown = true;
            preferences.edit().putBoolean("first_launch", false).commit();
            startActivity(new Intent(this, SipRegistrationSplashPage.class));
        }
        // a notification or the phone book may have started the app: open the tab it asks for
        handleExtras(getIntent());
    }

    private void addTab(TabHost tabHost, String tag, int label, Intent intent) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(intent));
    }

    private void setCurrentTab(String tag) {
        if (tabsSet)
            getTabHost().setCurrentTabByTag(tag);
    }

    /**
     * Each broadcast is handled by the first key in this chain that it carries; a broadcast with
     * no extras is ignored.
     */
    private BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            if (extras.containsKey("call_tab_setup")) {
                // stopSplash sends STOP_SPLASH on this same splash_intent action.
                stopSplash();
                setupTabs();
            } else if (extras.containsKey("call_signup_activity")) {
                stopSplash();
                startActivity(new Intent(RootActivity.this, SignupActivity.class));
            } else if (extras.containsKey("exit")) {
                exit();
            } else if (extras.containsKey("operator_name")) {
                // The name is kept here for getOperatorName and is also forwarded to the dial pad.
                operatorName = extras.getString("operator_name", "");
                sendDialPadMessage(ITelMobileDialerGUI.UPDATE_OPERATOR_NAME, operatorName);
                sendDialPadMessage(ITelMobileDialerGUI.UPDATE_OPERATOR_WEBSITE, extras.getString("operator_website", ""));
            } else if (extras.containsKey("newtork_unavialble")) {
                stopSplash();
                Util.showNoInternetDialog(RootActivity.this);
            } else if (extras.containsKey("restart_app")) {
                // SPLASH_FLAG is already false at this point, so the new instance builds its tabs
                // without showing the splash.
                finish();
                startActivity(new Intent(RootActivity.this, RootActivity.class));
            } else if (extras.containsKey("show_tab_notification")) {
                showTabNotification();
            } else if (extras.containsKey("check_for_update")) {
                // Opens the auto-update address from SIPProvider's STUN info in whichever app
                // handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SIPProvider.getStunInfo().autoUpdateUrl.toString())));
            } else if (extras.containsKey("show_sms_sent_notification")) {
                Toast.makeText(RootActivity.this, R.string.sms_sent, Toast.LENGTH_LONG).show();
            } else if (extras.containsKey("show_sms_not_sent_notification")) {
                Toast.makeText(RootActivity.this, R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            } else if (extras.containsKey("show_call_me_notification")) {
                Toast.makeText(RootActivity.this, extras.getString("show_call_me_notification"), Toast.LENGTH_LONG).show();
            } else if (extras.containsKey("send_push_woosh_token")) {
                // Posts the stored push token together with the stored user name.
                new CallApiTask(RootActivity.this, XMLPostDataCreator.createParamForPushWoosh(preferences.getString("pushwoosh_token", ""),
                        preferences.getString("username", ""), "", ""), false, null, false).execute();
            } else if (extras.containsKey(SplashScreen.GET_OPERATOR_CODE) && tabsSet) {
                // the splash asks while it shows; afterwards the dial pad does
                sendDialPadMessage(ITelMobileDialerGUI.GET_OPERATOR_CODE, "");
            }
        }
    };

    private void stopSplash() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(SplashScreen.STOP_SPLASH, "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The extra key is the command for DialerService and the value is its argument.
     */
    private void sendDialerMessage(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same form as sendDialerMessage, but the receiver is the dial pad screen.
     */
    private void sendDialPadMessage(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void callShortBalanceReq() {
        // getActivity returns null until the dial pad tab's activity has been created, and in that
        // case nothing is requested.
        Activity dialPad = getLocalActivityManager().getActivity(DIAL_PAD);
        if (dialPad != null)
            ((ITelMobileDialerGUI) dialPad).callShortBalanceReq();
    }

    public void switchToDialPad() {
        setCurrentTab(DIAL_PAD);
    }

    public void switchToTopUp() {
        setCurrentTab(TOP_UP);
    }

    public void switchToTopUp(CallLogEntry entry) {
        // The static fields are set even before the tabs exist, when the switch itself does
        // nothing.
        ITelMobileDialerGUI.retryTopUp = true;
        ITelMobileDialerGUI.newLogEntry = entry;
        switchToTopUp();
    }

    public void switchToHistory(CallLogEntry entry) {
        CallLogActivity.newLog = true;
        CallLogActivity.newLogEntry = entry;
        setCurrentTab(HISTORY);
    }

    /**
     * Type 13 is a VoIP call and 14 a call-through, both with the call id already fetched; any
     * other type is dialled from the dial pad, which fetches the call id itself.
     */
    public void sendMakeCallMessage(String number, int callType) {
        // For example, type 13 sends "startcall" to the service. Type 5 first selects the dial pad
        // tab and then sends "startcall" to the dial pad.
        if (callType == 13) {
            sendDialerMessage("startcall", number);
        } else if (callType == 14) {
            sendDialerMessage("start_call_through_call", number);
        } else {
            switchToDialPad();
            sendDialPadMessage("startcall", number);
        }
    }

    public void updateNumber(String number) {
        switchToDialPad();
        sendDialPadMessage(ITelMobileDialerGUI.UPDATE_NUMBER, number);
    }

    public void sendStartRegistrationMessage() {
        sendDialerMessage("start_registration", "");
    }

    public void sendEndCallMessage() {
        sendDialerMessage("rejectcall", "");
    }

    public void restartSIPProvider() {
        sendDialerMessage("restart_sip_provider", "");
    }

    public void getRateDuration(String cost) {
        sendDialerMessage(DialerService.GET_RATE_DURATION, cost);
    }

    /**
     * Stopping DialerService before finishing ends the background service as well as this screen.
     */
    public void exit() {
        stopService(new Intent(this, DialerService.class));
        finish();
    }

    public void setRegistrationButton(boolean registered) {
        ((ImageView) findViewById(R.id.registration_status)).setImageResource(registered ? R.drawable.active : R.drawable.inactive);
    }

    public void setBalance(String balance) {
        ((TextView) findViewById(R.id.balance_title)).setText(balance);
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getSwitchIpPort() {
        DialerService service = serviceBinder.getBoundedService();
        // Returns "" while no service is bound.
        return service != null ? service.getSwitchIpPort() : "";
    }

    public void setTopupCredential() {
        DialerService service = serviceBinder.getBoundedService();
        if (service != null)
            service.setTopupCredential();
    }

    public void showTabNotification() {
        // Index 4 is the IM tab. The " *" mark is added only while another tab is showing, and it
        // is removed when IM is selected.
        if (tabsSet && getTabHost().getCurrentTab() != 4)
            ((TextView) getTabWidget().getChildTabViewAt(4).findViewById(android.R.id.title)).setText(getString(R.string.tab_im) + " *");
    }
}
