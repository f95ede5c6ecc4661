package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Wallet;
import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.apicall.BalanceSingleton;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallTopUpApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnBalanceResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnTopUpApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.ShortBalanceApiCallTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.SubscriberLoader;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.responsemodels.CallIDResponse;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCTRATE;
import com.elvalio.itelmobiledialer.responsemodels.LastCallResponse;
import com.elvalio.itelmobiledialer.responsemodels.PhoneNumberTestResult;
import com.elvalio.itelmobiledialer.responsemodels.SetDialerResponse;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.TigoTopUpSelectProductFragment;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DTMFTones;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatWatcher;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is the listener for every API task it starts, so rate, call ID, call cost and
 * set-dialer replies all arrive at the one onResponse and are told apart by their runtime type.
 * Many methods cast getParent() to RootActivity, so this class works only when it is hosted inside
 * that parent. A ClassCastException would follow otherwise.
 */
public class ITelMobileDialerGUI extends FragmentActivity implements View.OnLongClickListener, GoogleApiClient.ConnectionCallbacks, OnApiResponseListener, OnBalanceResponseListener, OnTopUpApiResponseListener {

    private static final boolean DEBUG = false;

    public static final int START_CALL = 500;
    public static final int START_SMS = 501;
    public static final int START_IMS = 502;
    public static final boolean RETAIL = false;

    /**
     * These strings are used as keys in the extras bundle, not as intent actions. mMessageReceiver
     * checks which of them is present in an intent sent to the dial pad filter and acts on the
     * first one it finds in its fixed order.
     */
    public static final String ENABLE_CALL_BUTTON = "com.elvalio.itelmobiledialer.message.enable_call_button";
    public static final String STOP_RINGING = "com.elvalio.itelmobiledialer.message.stop_ringing";
    public static final String START_RINGING = "com.elvalio.itelmobiledialer.message.start_ringing";
    public static final String ADD_CALL_LOG = "com.elvalio.itelmobiledialer.message.add_call_log";
    public static final String GET_OPERATOR_CODE = "com.elvalio.itelmobiledialer.message.get_operator_code";
    public static final String UPDATE_CALL_STATUS = "com.elvalio.itelmobiledialer.message.update_call_status";
    public static final String UPDATE_DURATION = "com.elvalio.itelmobiledialer.message.update_duration";

    public static final String DISPLAY_DATA_WIFI_ALERT_MESSAGE = "display_data_wifi_alert_message";
    public static final String UPDATE_NUMBER = "com.elvalio.itelmobiledialer.message.update_number";
    public static final String CLEAR_NUMBER = "com.elvalio.itelmobiledialer.message.clear_number";
    public static final String RESET_TEXT = "com.elvalio.itelmobiledialer.message.reset_text";
    public static final String UPDATE_BALANCE = "com.elvalio.itelmobiledialer.message.update_balance";
    public static final String UPDATE_INFO = "com.elvalio.itelmobiledialer.message.update_info";
    public static final String UPDATE_SMS_STATUS = "com.elvalio.itelmobiledialer.message.update_sms_status";
    public static final String GROUP_CREATED = "com.elvalio.itelmobiledialer.message.group_created";
    public static final String UPDATE_OPERATOR_NAME = "com.elvalio.itelmobiledialer.message.update_operator_name";
    public static final String UPDATE_OPERATOR_WEBSITE = "com.elvalio.itelmobiledialer.message.update_operator_website";
    public static final String UPDATE_DISPLAY_STATUS = "com.elvalio.itelmobiledialer.message.update_display_status";
    public static final String UPDATE_REGISTRATION_IMAGE = "com.elvalio.itelmobiledialer.message.update_registration_image";

    /**
     * RATE_DURATION is another extras key that mMessageReceiver handles: its value is a cost
     * string passed to processRateDuration.
     */
    public static final String RATE_DURATION = "rate_duration";
    public static final String OPERATOR_NAME = "operator_name";
    public static final String OPERATOR_WEBSITE = "operator_website";
    private String TAG = "ItelGui";

    private static final String[] DATA_COLS = new String[]{ ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.CONTACT_ID };

    /**
     * Some of these values are activity request codes handled in onActivityResult (PICK_CONTACT,
     * PREF, CALL_LOGS, SIGNUP) and some are dialog ids handled in onCreateDialog (OPERATOR_CODE,
     * SELECT_NUMBER, EXIT, NETWORK_ALERT, EMPTY_CREDENTIAL). The two sets are looked up in
     * different places, so an overlap such as PICK_CONTACT and FIRST both being 0 does not clash.
     */
    private static final int SELECT_NUMBER = 4;
    private static final int SEND_SMS = 5;
    private static final int SMS_LOGS = 6;
    private static final int EXIT = 7;
    private static final int PICK_CONTACT = 0;
    public static final int OUTGOING_DIALOGUE = 9;
    private static final int PREF = 1;
    private static final int EMPTY_CREDENTIAL = 13;
    private static final int NETWORK_ALERT = 12;
    private static final int INVALID_OPERATOR_CODE = 11;
    private static final int CALL_LOGS = 2;
    private static final int OPERATOR_CODE = 3;
    private static final int TOPUP = 8;
    private static final int FIRST = 0;
    private static final int RETAIL_PREF = 10;
    private static final int SELECT_PHONE_NUMBER = 1000;

    public static final int SIGNUP = 15;
    /**
     * ASK_CALL_OPTION is used as a call type, not as a dialog id. It marks the call-through route
     * and sits beside the literal types 13 (Wi-Fi or data) and 15 (video) in makeCall,
     * callApiForCallID and sendMakeCallMessage.
     */
    private static final int ASK_CALL_OPTION = 14;


    /**
     * Holds the raw balance text last passed to updateBalance. Because it is static, every
     * instance of the screen sees the same value.
     */
    public static String balance;
    public static boolean FIRST_RUN = true;

    /**
     * Each of these Runnables is built once in onCreate and posted again whenever its view needs
     * refreshing. Before posting, a caller writes the value the Runnable will show into a field of
     * the activity, or into the Runnable itself.
     */
    private ITelMobileDialerGUI.CallButtonsRunnable callButtonsRunnable;
    private ITelMobileDialerGUI.ResetTextsRunnable resetTextsRunnable;
    private ITelMobileDialerGUI.LayoutRunnable layoutRunnable;
    private ITelMobileDialerGUI.ShowNetworkAlertRunnable showNetworkAlertRunnable;
    private ITelMobileDialerGUI.DisplayInfoRunnable displayInfoRunnable;
    private ITelMobileDialerGUI.DisplayStatusRunnable displayStatusRunnable;
    private ITelMobileDialerGUI.OperatorNameRunnable operatorNameRunnable;
    private ITelMobileDialerGUI.OperatorWebsiteRunnable operatorWebsiteRunnable;

    /**
     * Set by doRetry and read once by onTopUpApiSuccessResponse, which attaches newLogEntry to the
     * product fragment's arguments and then clears both the flag and the entry.
     */
    private boolean sendCallEntry = false;

    private String username;
    private List<String> phoneList;
    public Handler handler;
    DTMFTones dtmfTones;
    public NumberView numberView;
    private ImageView countryFlagIv;
    private int countryFlagRes;
    private DynamicTextView operatorNameView;
    private String operatorName;
    private String operatorWebsite;
    private DynamicTextView operatorWebsiteView;
    private TextView rateView;
    private String info;
    /**
     * Opened from the "MobileDialer" file in private mode. It holds the credentials, call routing
     * choices, the sign-up country code and the one-shot analytics flags.
     */
    public SharedPreferences preferences;
    private TextView statusView;
    private String status;
    private TextView durationView;
    private StringBuilder duration;
    private TextView balanceView;
    public RelativeLayout newMessageLayout;
    public TextView newMessageText;
    public ImageView newMessageCross;
    /**
     * Shown as a banner on the next resume of the dial pad screen and then reset to empty, so each
     * message appears only once.
     */
    public static String messageForNewUser = "";
    /**
     * Set by exit() so that a websiteRotator post that is already queued returns without posting
     * itself again.
     */
    private boolean stopRotating;
    private LinearLayout keypadLayout;
    private String password;
    private View callImageButton;

    /**
     * Set when the network alert's connect button opens the Wi-Fi settings. The next onResume then
     * restarts the SIP provider and clears the flag.
     */
    private boolean enteredWiFiSettings = false;

    /**
     * When this is true on the top-up screen, doRetry starts the top-up flow again for
     * newLogEntry's number and then resets it.
     */
    public static boolean retryTopUp = false;

    private String signUpCountryCode;
    /**
     * Added as a second TextWatcher on the number field in init, after the watcher that triggers
     * the rate lookup.
     */
    private PhoneNumberFormatWatcher usNumberWatcher = new PhoneNumberFormatWatcher("US");
    PopupWindow popupWindow;
    Button copyButton;
    Button pasteButton;
    Button selectAllButton;

    private Button selectProductTopUp;
    public static boolean calledFromTopUp = false;
    /**
     * Must be non-null whenever retryTopUp is set, because doRetry reads its number without a
     * check.
     */
    static public CallLogEntry newLogEntry;
    public static boolean moveToTopUp = false;
    /**
     * Taken from the "topup" extra in onCreate before init runs. It chooses the layout and the
     * visible buttons, and it decides whether the broadcast receiver is registered at all.
     */
    private boolean forTopUp = false;
    private String TAG_TIGO_TOP_UP = "tigo_top_up";
    /**
     * Filled by the phone book screen with a picked number. checkIfFromContact copies it into the
     * field and empties it, so each pick is applied once.
     */
    public static String PHONE_BOOK_NUMBER = "";
    /**
     * These four statics hold the call in progress. callApiForCallID sets the type and the number
     * before any request goes out. The reply handlers fill in the call ID and the country code,
     * and the call log entry saved after the call reads them back. A type of -1 means no call is
     * pending.
     */
    public static int lastDialedCallType = -1;
    public static String lastDialedNumber = "";
    private String countryCode;
    public static String lastDialedCallID = "";
    public static String lastDialedCountryCode = "";
    private String operatorCode;
    /**
     * Refers only to the latest rate lookup, because callCTRateApi replaces it on each qualifying
     * keystroke.
     */
    private CallApiTask callApiTask;
    private String lastDialedRate;
    private boolean isWalletAvailable;
    private SensorManager sensorManager;
    protected GoogleApiClient googleApiClient;
    /**
     * The call log entry waiting for its cost. onCallFinished sets it, and the LastCallResponse
     * branch of onResponse completes and saves it.
     */
    private CallLogEntry callLogEntryToSave;


    @Override
    public void onCreate(Bundle savedInstance) {
        // Order matters here: the handler, the preferences and the Runnables must all exist before
        // init(), because init binds the views and posts the operator name and website Runnables.
        super.onCreate(savedInstance);

        // Bound to the main looper, so any thread can post to it and the posted Runnables still
        // touch the views on the UI thread.
        handler = new Handler(getMainLooper());

        dtmfTones = new DTMFTones();

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        // The username and the "TEMP_PIN" value are passed as credentials to every API call built
        // in this class.
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");

        SubscriberLoader.getInstance(this, getSupportLoaderManager());

        KeyguardManager mKeyGuard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        Thread.currentThread().setName("GUI Thread");

        // These Runnables are created before init(), because init calls
        // updateOperatorNameAndWebsite, which posts operatorNameRunnable and
        // operatorWebsiteRunnable.
        displayInfoRunnable = new DisplayInfoRunnable();
        displayStatusRunnable = new DisplayStatusRunnable();
        operatorNameRunnable = new OperatorNameRunnable();
        operatorWebsiteRunnable = new OperatorWebsiteRunnable();
        showNetworkAlertRunnable = new ShowNetworkAlertRunnable();
        callButtonsRunnable = new CallButtonsRunnable();
        resetTextsRunnable = new ResetTextsRunnable();


        // forTopUp has to be settled here, before init() chooses between the top-up layout and the
        // main layout.
        if (getIntent().hasExtra("topup"))
            forTopUp = true;

        // The top-up screen receives no dial pad broadcasts. onDestroy makes the same check so
        // that it unregisters only a receiver that was registered.
        if (!forTopUp)
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        layoutRunnable = new LayoutRunnable();


        // view related
        init();

        // The client is only built here. onStart connects it for a signed-in user until the wallet
        // trait flag is set, and onConnected then runs checkWalletReadiness.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(Wallet.API,
                        new Wallet.WalletOptions.Builder()
                                .setEnvironment(1)
                                .setTheme(1)
                                .build())
                .build();

    }

    public DataHelper dataHelper;


    /**
     * Runs on every onResume. The parent starts the short balance request, and the balance reaches
     * this screen later through an UPDATE_BALANCE broadcast.
     */
    public void fetchBalance() {

        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.callShortBalanceReq();


    }

    public void switchToHistory(CallLogEntry callLog) {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.switchToHistory(callLog);
    }

    /**
     * Called when an ADD_CALL_LOG broadcast carries a finished call. The cost is requested 3000 ms
     * later for lastDialedCallID, and the LastCallResponse branch of onResponse fills in cost,
     * duration, call type, call ID and country code before the entry is saved. Only one entry is
     * held, so a second finished call within the delay replaces the first.
     */
    private void onCallFinished(CallLogEntry callLog) {

        callLogEntryToSave = callLog;
        Log.d(TAG, "onCallFinished: ");
        // A Handler built without a looper uses the current thread's looper. The receiver that
        // calls this method runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onCallFinished: after 3 second: now calling call cost api");
                getCallCost(lastDialedCallID);

            }
        }, 3000);
    }


    /**
     * An HTML balance line that stays null until updateBalance runs. DisplayInfoRunnable reads it.
     */
    private String balanceStr = null;

    /**
     * Shows a one-button custom dialog with the given message on a transparent window. Touching
     * outside the dialog or pressing its underlined button closes it.
     */
    public void displayTIGONetWorkAlertMessage(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_message_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView responseAlertTextView;
        responseAlertTextView = (TextView) dialog.findViewById(R.id.alert_text);
        responseAlertTextView.setText(message);

        Button alertDialogButton = (Button) dialog.findViewById(R.id.alert_button);
        alertDialogButton.setPaintFlags(alertDialogButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        alertDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });


        dialog.setCanceledOnTouchOutside(true);
        // A dialog shown while the activity is finishing would have no valid window, so in that
        // case it is skipped.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    private boolean apiRunning() {
        return callApiTask != null && callApiTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Every CallApiTask started here delivers its result to this method, so the branches below
     * pick the request by the type of the response object and not by a request id.
     */
    @Override
    public void onResponse(Object response) {


        // Rate lookup result. Only the first DestinationCTRATE in the list is used.
        if (response instanceof ArrayList) {
            ArrayList<DestinationCTRATE> destinationCTRATES = (ArrayList<DestinationCTRATE>) response;

            // The field may have been emptied while the request was in flight. Such a late result
            // is thrown away and the rate display is reset, so no flag is left next to an empty
            // field.
            if (getNumberOnly().length() == 0) {
                clearRate();
                return;
            }

            if (destinationCTRATES.size() > 0) {

                DestinationCTRATE destinationCTRATE = destinationCTRATES.get(0);
                if (destinationCTRATE == null) return;
                String message = destinationCTRATE.getCountryName();

                if (TextUtils.isEmpty(message)) {
                    clearRate();
                    return;
                }

                // Strips from the country name a leading prefix whose length is that of the
                // country_hard_coded_for_rate string. The rest is passed with the country code to
                // pick the flag.
                String countryText = message.substring(getString(R.string.country_hard_coded_for_rate).length());

                if (destinationCTRATE.getCountryCode() != null) {
                    countryCode = destinationCTRATE.getCountryCode();
                } else {
                    clearRate();
                    return;
                }

                // Kept for the call log entry that is saved after a call to this destination.
                lastDialedCountryCode = countryCode;

                // The rate is stored under "last_call_rate". The text watcher blanks this value on
                // every edit, so the stored rate belongs only to the number now shown.
                addLastCallRateToPref(destinationCTRATE.getRate());

                countryFlagRes = CountryCodes.getCountryFlagForDialing(destinationCTRATE.getCountryCode(), countryText);
                countryFlagIv.setImageResource(countryFlagRes);

                // The top-up screen shows only the country name, while the dial pad shows a "call
                // rate to" label followed by the server's message.
                if (forTopUp) {
                    rateView.setText(destinationCTRATE.getCountryName());
                } else {
                    rateView.setText(getString(R.string.call_rate_to) + " " + destinationCTRATE.getMessage());
                }
                // The top-up button is enabled only after a valid rate reply, so a top-up always
                // starts with a known destination. clearRate disables it again.
                selectProductTopUp.setEnabled(true);
                selectProductTopUp.setBackgroundResource(R.drawable.common_button_back_blue);

            }


        } else if (response instanceof CallIDResponse) {


            // Reply to getCallId. An error code of "0" means success, and any other code shows the
            // server's message or a generic "server not ready" dialog.
            CallIDResponse callIDResponse = (CallIDResponse) response;

            if (callIDResponse.getErrorCode().equals("0")) {

                // The call goes ahead only if callApiForCallID recorded a number and a type. The
                // call ID is saved first so that the cost lookup after the call can use it.
                if (!lastDialedNumber.isEmpty() && lastDialedCallType != -1) {
                    lastDialedCallID = callIDResponse.getCallID();
                    sendMakeCallMessage(lastDialedNumber, lastDialedCallType);
                }

            } else {


                if (callIDResponse.getMessage() != null) {
                    Util.showCommonDialogWithDoneButton(ITelMobileDialerGUI.this,
                            "", callIDResponse.getMessage());
                } else {
                    Util.showCommonDialogWithDoneButton(ITelMobileDialerGUI.this,
                            getString(R.string.server_not_ready), getString(R.string.server_not_ready_message));
                }

            }


        } else if (response instanceof LastCallResponse) {

            // Reply to getCallCost, sent 3000 ms after a call ends.
            LastCallResponse lastCallResponse = (LastCallResponse) response;

            Log.d(TAG, "onResponse: last call cost " + lastCallResponse.getAmount());
            Log.d(TAG, "onResponse: last call message " + lastCallResponse.getMessage());


            // Without a waiting entry the reply is only logged. A failed lookup still saves the
            // entry, with a cost of "0" and a duration of 0.
            if (callLogEntryToSave != null) {
                if (lastCallResponse.getErrorCode().equals("0")) {

                    callLogEntryToSave.callCost = lastCallResponse.getAmount();
                    callLogEntryToSave.duration = Util.getDuration(lastCallResponse.getTotalMinutes());
                    Log.i("saugatha-test", "callLogEntryToSave.duration " + callLogEntryToSave.duration);

                } else {
                    callLogEntryToSave.callCost = "0";
                    callLogEntryToSave.duration = 0;
                }

                // The call-through type is labelled as a local call. Every other type, including
                // video type 15, gets the Wi-Fi or data label.
                if (lastDialedCallType == ASK_CALL_OPTION)
                    callLogEntryToSave.callType = getString(R.string.local_call);
                else
                    callLogEntryToSave.callType = getString(R.string.wifi_data);

                callLogEntryToSave.callId = lastDialedCallID;
                callLogEntryToSave.countryCode = lastDialedCountryCode;

                // The DataHelper singleton writes the completed entry to the app's call log store.
                DataHelper dataHelper = DataHelper.getInstance(getApplicationContext());
                dataHelper.createCallLog(callLogEntryToSave);
            }


        } else if (response instanceof SetDialerResponse) {

            // Reply to getAccessNumberForCallThrough. The server gives the access number to dial
            // and the call ID for this call.
            SetDialerResponse setDialerResponse = (SetDialerResponse) response;

            if (setDialerResponse.getErrorCode().equals("0")) {

                Log.d(TAG, "onResponse: set dialer " + setDialerResponse.getAccessNumber());

                // commit() writes the preference synchronously, so the new access number is on
                // disk before the call broadcast goes out.
                preferences.edit().putString("access", setDialerResponse.getAccessNumber()).commit();

                lastDialedCallID = setDialerResponse.getCallID();

                Log.i(TAG, "calling addContactNumberAritel with number " + setDialerResponse.getAccessNumber());

                // The access number is added to the app's contact before the call starts. The
                // contact method returns early when the number already resolves to that contact,
                // so repeated calls through the same access number add no duplicate rows.
                addContactNumberAritel(setDialerResponse.getAccessNumber(), null);
                sendMakeCallMessage(lastDialedNumber, lastDialedCallType);

            } else {


                if (setDialerResponse.getMessage() != null) {
                    Util.showCommonDialogWithDoneButton(ITelMobileDialerGUI.this,
                            "", setDialerResponse.getMessage());
                } else {
                    Util.showCommonDialogWithDoneButton(ITelMobileDialerGUI.this,
                            getString(R.string.server_not_ready), getString(R.string.server_not_ready_message));
                }
            }
        }

    }

    /**
     * A synchronous commit(), so a later read in the same flow sees the new value. An empty string
     * is written while the next lookup is pending.
     */
    private void addLastCallRateToPref(String rate) {
        preferences.edit().putString("last_call_rate", rate).commit();
    }

    /**
     * Adds one phone row to the raw contact that ContactEngine finds by the app's name. If type is
     * null it defaults to TYPE_MOBILE. Any failure from the contacts provider is logged and
     * swallowed, so callers go on without knowing whether the row was added.
     */
    public void addContactNumberAritel(String newNumber, @Nullable Object type) {

        Log.i("saugatha-test-contact", "addContactNumberAritel ++");
        String contactName = ContactEngine.getContactNamefromNumber(this, newNumber);
        Log.d("saugatha-test-contact", "addContactNumber: contact name " + contactName);

        // If the number already belongs to a contact named after the app, nothing is inserted.
        // This check runs before the null check below.
        if (contactName != null && contactName.equals(getString(R.string.app_name))) {
            Log.d("saugatha-test-contact", "addContactNumber: exists");
            return;
        }


        if (newNumber == null)
            return;

        try {

            if (type == null)
                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // The new phone row is attached to an existing raw contact, so this method expects the
            // app's contact to exist already. addContactNumberToPhonebook is the one that creates
            // it.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            ContactEngine.getContactIDFromName(ITelMobileDialerGUI.this, getString(R.string.app_name)))
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .build());
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e) {
            Log.i("saugatha-test-contact", "addContactNumberAritel exception" + e.toString());
        }
        Log.i("saugatha-test-contact", "addContactNumberAritel --");


    }

    /**
     * Looks up the app contact's id on a background thread, then creates or updates the contact on
     * the main thread in onPostExecute. An id of -1 means no such contact exists.
     */
    private void handleMultiphoneLocalAccessNumberPhonebookAdd2(final String localNumber) {
        Log.i(TAG, "handleMultiphoneLocalAccessNumberPhonebookAdd2 localNumber " + localNumber);


        new AsyncTask<String, Void, Long>() {

            @Override
            protected Long doInBackground(String... uris) {

                Log.v(TAG, "handleMultiphoneLocalAccessNumberPhonebookAdd2 doInBackground uris[0] = " + uris[0]);
                return ContactEngine.getContactIDFromName(getApplicationContext(), getString(R.string.app_name));
            }

            @Override
            protected void onPostExecute(Long id) {
                onContactIdLoaded(id);
            }

            protected void onContactIdLoaded(Long rawContactId2) {

                Log.v(TAG, "handleMultiphoneLocalAccessNumberPhonebookAdd2 onPostExecute rawContactId = " + rawContactId2);

                // With -1 the whole contact is created along with the number. Otherwise the
                // home-type phone row of the existing raw contact gets the new number.
                if (rawContactId2 == -1) {
                    Log.v(TAG, "handleMultiphoneLocalAccessNumberPhonebookAdd2 onPostExecute addContactNumberToPhonebook ");
                    addContactNumberToPhonebook(localNumber);

                } else {
                    Log.v(TAG, "handleMultiphoneLocalAccessNumberPhonebookAdd2 onPostExecute updatePhoneNumber ");
                    updatePhoneNumber(rawContactId2, localNumber);
                }
            }
        }.execute(localNumber);
    }


    private void handleMultiphoneLocalAccessNumberPhonebookAdd(String localNumber) {
        Log.i(TAG, "handleMultiphoneLocalAccessNumberPhonebookAdd " + localNumber);

        long rawContactId = getRawContactIdByName();
        Log.i(TAG, "rawContactId = " + rawContactId);

        if (rawContactId == -1) {
            Log.i(TAG, "calling  addContactNumberToPhonebook");
            addContactNumberToPhonebook(localNumber);
        } else {
            Log.i(TAG, "calling  updatePhoneNumber");
            updatePhoneNumber(rawContactId, localNumber);
        }

    }

    /**
     * Returns the id of the first raw contact whose primary display name equals the app's name and
     * which is not marked deleted, or -1 when none matches. The cursor is closed on both paths.
     */
    private long getRawContactIdByName() {
        ContentResolver resolver = getContentResolver();
        String[] projections = new String[] {
                ContactsContract.RawContacts._ID };
        String where = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = '"
                + getString(R.string.app_name) + "' AND " + ContactsContract.RawContacts.DELETED + " !=1";
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, projections, where,
                null, null);

        long rawContactId = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
        }
        if (cursor != null)
            cursor.close();

        return rawContactId;
    }

    /**
     * Changes the number only in rows of the given raw contact that are phone rows of type
     * TYPE_HOME. addContactNumberToPhonebook creates its phone row with that type. Rows of other
     * types, such as the mobile rows added by addContactNumberAritel, are left as they are.
     */
    private void updatePhoneNumber(long rawContactId, String number) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // The selection is assembled as a literal string with no selection arguments, so the
        // values are embedded directly in the WHERE clause.
        StringBuffer where = new StringBuffer();
        where.append(ContactsContract.Data.RAW_CONTACT_ID).append("=").append(rawContactId)
                .append(" and ").append(ContactsContract.Data.MIMETYPE).append(" = '")
                .append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).append("'")
                .append(" and ").append(ContactsContract.CommonDataKinds.Phone.TYPE).append(" = ")
                .append(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        Uri ur = ContactsContract.Data.CONTENT_URI;
        int updateCount = resolver.update(ur, values, where.toString(), null);

        Log.i(TAG, "********************updatePhoneNumber updateCount = " + updateCount);

    }

    /**
     * Creates a local contact named after the app in one batch: a raw contact with no account,
     * then a name row, a home phone row and, when possible, a photo row made from the app icon.
     * The batch is applied in one call, and failures are only printed.
     */
    public void addContactNumberToPhonebook(String number) {
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        // Index 0 is the raw contact insert at the head of the batch. The withValueBackReference
        // calls below give each data row the id that this first insert produces.
        int rawContactInsertIndex = 0;

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        // A null account type and account name keep the raw contact on the device, outside any
        // synced account.
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        contentProviderOperations.add(builder.build());

        ContentProviderOperation.Builder nameBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        nameBuilder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
        nameBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, getString(R.string.app_name));

        contentProviderOperations.add(nameBuilder.build());

        ContentProviderOperation.Builder numberBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        numberBuilder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
        numberBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        numberBuilder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        numberBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);

        contentProviderOperations.add(numberBuilder.build());


        // The icon is encoded in its own try block, so a failure to decode or compress it still
        // lets the contact be created without a photo.
        try {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            ContentProviderOperation.Builder nameBuilder2 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            nameBuilder2.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
            nameBuilder2.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            nameBuilder2.withValue(ContactsContract.Contacts.Data.DATA15, stream.toByteArray());
            contentProviderOperations.add(nameBuilder2.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // results[0] is the outcome of the raw contact insert, because that operation was added to
        // the batch first.
        try {
            ContentProviderResult[] results =
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);


            if (results != null && results[0] != null) {
                ContentProviderResult pt = results[0];
                String mPhotoPath = pt.uri.getPath().substring(14);
                Log.i(TAG, " Contact Added");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the CONTACT_ID of the first phone row whose display name equals the app's name, or
     * null when there is no such row. The cursor is closed on both paths.
     */
    public String getContactId() {

        ContentResolver cr = getContentResolver();
        Cursor people = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[]{getString(R.string.app_name)}, null);

        if (people == null || people.getCount() == 0) {
            if (people != null)
                people.close();
            return null;
        }

        people.moveToFirst();
        String id = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

        people.close();

        return id;
    }


    private int deleteExistingMultiphoneContact() {
        ContentResolver cr = getContentResolver();

        return cr.delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " like ? ",
                new String[]{getString(R.string.app_name)});

    }


    /**
     * Like addContactNumberAritel, this adds a phone row to the contact found by the app's name,
     * but it defaults to TYPE_OTHER, performs no check for an existing row and also stores the
     * icon's PNG bytes in DATA15 of that row.
     */
    public void addContactNumber(String newNumber, @Nullable Object type) {


        Log.i(TAG, "addContactNumber newNumber " + newNumber);
        if (newNumber == null)
            return;

        try {

            if (type == null)
                type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

            // The icon is compressed as PNG with a quality of 75 before being written into the
            // row.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);
            byte[] photoByte = stream.toByteArray();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            ContactEngine.getContactIDFromName(getApplicationContext(), getString(R.string.app_name)))
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .withValue(ContactsContract.Contacts.Data.DATA15, photoByte)
                    .build());
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);


            Log.i(TAG, "addContactNumber newNumber added Successfully " + newNumber);
        } catch (Exception e) {
            Log.i(TAG, "exception while adding number " + e.toString());
        }
    }

    private boolean isContactExists(String number) {

        if (number != null) {
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cur = getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
            try {
                if (cur.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * Requests the cost and duration of the given call with the stored credentials. The result
     * arrives in onResponse as a LastCallResponse.
     */
    private void getCallCost(String callID) {
        HashMap<String, String> params = XMLPostDataCreator.createParamLastCall(username, password, callID);

        new CallApiTask(ITelMobileDialerGUI.this, params, false, ITelMobileDialerGUI.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Sends the analytics identify at most once per install. The "balance_trait_sent" flag is
     * committed right after, so later balance replies skip this step.
     */
    @Override
    public void onBalanceResponse() {
        if (!preferences.getBoolean("balance_trait_sent", false)) {
            Log.d("sending_balance_trait", "onBalanceResponse: ");
            segmentIdentifyUser();
            preferences.edit().putBoolean("balance_trait_sent", true).commit();
        }
    }

    /**
     * Builds the user traits for the analytics identify. The phone number serves as user id,
     * msisdn and id; the server's sign-up date is sent as receivedAt; and the balance comes from
     * BalanceSingleton.
     */
    private void segmentIdentifyUser() {
        String signUpDate = preferences.getString("sign_up_server_date", "");
        String msisdn = preferences.getString("username", "");

        Log.d("RootActivity", "segmentIdentifyUser: " + signUpDate);


        Traits traits = new Traits();
        traits.put("id", msisdn);
        traits.put("receivedAt", signUpDate);
        traits.put("msisdn", msisdn);
        traits.put("authentication_method", "SMS");
        // connectionType is left out when neither Wi-Fi nor a mobile connection is present.
        if (Util.hasWiFiConnection(getApplicationContext())) {
            traits.put("connectionType", "WIFI");
        } else if (Util.hasMobileConnection(getApplicationContext())) {
            traits.put("connectionType", "MOBILE");
        }

        // Device identifiers are added only when READ_PHONE_STATE has been granted. Without that
        // permission the identify still goes out, without them.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            traits.put("imei", Util.getIMEI(getApplicationContext()));
            traits.put("imsi", Util.getIMSI(getApplicationContext()));
        }
        traits.put("balance_available", BalanceSingleton.getInstance().getBalance());
        traits.put("country", SignupActivity.selectedCountryName);
        traits.put("source_name", "Internacional-US-Android");
        // isWalletAvailable is set by checkWalletReadiness before it requests the balance. On that
        // path the trait reflects the readiness check; if the check did not run, the field is
        // false.
        traits.put("tigo_international_account", isWalletAvailable ? "Wallet available" : "No Wallet");

        Analytics.with(getApplicationContext()).identify(msisdn, traits, null);

    }

    /**
     * Runs only while the Google API client is connected, and logs an error otherwise. The
     * callback records whether the user is ready to pay, treats a failed status as not ready, and
     * then requests the short balance, whose reply reaches onBalanceResponse.
     */
    void checkWalletReadiness() {
        Log.d(TAG, "checkIsReadyToPayWithAndroidPay: ");
        if (googleApiClient.isConnected()) {
            Log.d(TAG, "checkIsReadyToPayWithAndroidPay: connected");
            Wallet.Payments.isReadyToPay(googleApiClient).setResultCallback(
                    new ResultCallback<BooleanResult>() {
                        @Override
                        public void onResult(BooleanResult booleanResult) {
                            if (booleanResult.getStatus().isSuccess()) {
                                Log.d(TAG, "isReadyToPay = " + booleanResult.getValue());
                                if (booleanResult.getValue()) {
                                    Log.e(TAG, "User isReadyToPay");
                                    isWalletAvailable = true;
                                } else {
                                    Log.e(TAG, "User is NOT ReadyToPay");
                                    isWalletAvailable = false;
                                }
                            } else {
                                // Error making request
                                Log.e(TAG, "isReadyToPay failed error=" +
                                        booleanResult.getStatus().getStatusCode());
                                isWalletAvailable = false;
                            }

                            // The balance is requested only after readiness is known, so the
                            // identify sent on the balance reply carries the wallet result.
                            callShortBalanceReq();
                        }
                    }
            );
        } else {
            Log.e(TAG, "GoogleApiClient is not connected");
        }
    }

    private void sendWalletTrait(boolean isWalletAvailable) {
        Log.d(TAG, "sendWalletTrait: " + String.valueOf(isWalletAvailable));
        Traits traits = new Traits();
        traits.put("source_name", "Internacional-US-Android");
        traits.put("tigo_international_account", isWalletAvailable ? "Wallet available" : "No Wallet");

        Analytics.with(ITelMobileDialerGUI.this).identify(traits);

        googleApiClient.disconnect();
        preferences.edit().putBoolean("wallet_trait_sent", true).commit();
    }

    /**
     * Reads the credentials fresh from preferences instead of using the username and password
     * fields loaded in onCreate. The reply arrives at onBalanceResponse.
     */
    public void callShortBalanceReq() {

        HashMap<String, String> params = XMLPostDataCreator.createParamForShortBalance(preferences.getString("username", ""), preferences.getString("TEMP_PIN", ""));
        ShortBalanceApiCallTask shortBalanceApiCallTask = new ShortBalanceApiCallTask(params, this, this);
        shortBalanceApiCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The top-up flow runs as a chain of requests. The first request is built with tag 1, and an
     * Integer reply of 1 leads to the last-attempt request with tag 2. An Integer reply of 2 leads
     * to the number test with tag 3. A PhoneNumberTestResult then opens the product selection
     * fragment for the number in the field.
     */
    @Override
    public void onTopUpApiSuccessResponse(Object responseObject) {

        if (responseObject instanceof Integer) {
            int responseCode = (Integer) responseObject;

            if (responseCode == 1) {
                HashMap<String, String> params = XMLPostDataCreator.createParamForGetLastAttempt(getNumberOnly());
                new CallTopUpApiTask(ITelMobileDialerGUI.this, params, true, ITelMobileDialerGUI.this, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (responseCode == 2) {
                // The number test takes the same digits-only form of the field that the earlier
                // steps used.
                HashMap<String, String> params = XMLPostDataCreator.createParamForNumberTest(getNumberOnly());
                new CallTopUpApiTask(ITelMobileDialerGUI.this, params, true, ITelMobileDialerGUI.this, 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else if (responseObject instanceof PhoneNumberTestResult) {
            PhoneNumberTestResult result = (PhoneNumberTestResult) responseObject;

            if (result.getProductIdList() != null) {
                result.getProductAmountList();
            }

            // The fragment receives the number, the flag resource and the country code that the
            // last rate reply set, together with the test result.
            TigoTopUpSelectProductFragment tigoTopUpSelectProductFragment = new TigoTopUpSelectProductFragment();

            Bundle bundle = new Bundle();
            bundle.putString("number", getNumberOnly());
            bundle.putInt("flag", countryFlagRes);
            bundle.putString("country_code", countryCode);
            // When doRetry started this flow, the call log entry being retried goes into the
            // bundle once, and then the flag and the entry are cleared.
            if (sendCallEntry && newLogEntry != null) {
                sendCallEntry = false;
                bundle.putSerializable("logentry", newLogEntry);

                newLogEntry = null;
            }
            bundle.putSerializable("result", result);
            tigoTopUpSelectProductFragment.setArguments(bundle);

            showBackButton();

            // A reply can arrive after the activity has saved its state. commitAllowingStateLoss
            // avoids an IllegalStateException in that case, at the price that the transaction may
            // be lost if the state is later restored.
            getFragmentManager().beginTransaction().add(R.id.container, tigoTopUpSelectProductFragment, TAG_TIGO_TOP_UP).commitAllowingStateLoss();

            // The field is cleared only after its number has been copied into the bundle.
            clearNumber();

        }
    }

    /**
     * Returns true whenever the top-up fragment is present, so a back press is consumed. If the
     * fragment is showing its review step, only that step is hidden; otherwise the fragment is
     * removed.
     */
    private boolean removeTopUpIfActive() {
        Fragment activeFragment = getFragmentManager().findFragmentByTag(TAG_TIGO_TOP_UP);
        if (activeFragment != null) {
            TigoTopUpSelectProductFragment fragment = ((TigoTopUpSelectProductFragment) activeFragment);
            if (fragment.reviewTopUpRunning) {
                fragment.hideReviewTopUp();
            } else {
                getFragmentManager().beginTransaction().remove(activeFragment).commitAllowingStateLoss();
                hideBackButton();
            }
            return true;
        }
        return false;
    }

    /**
     * The back and contact buttons belong to the parent activity's layout, so they are found
     * through getParent().
     */
    private void showBackButton() {
        getParent().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        getParent().findViewById(R.id.contact_icon).setVisibility(View.GONE);
    }

    private void hideBackButton() {
    }

    private void retailInit() {
    }


    public Handler getHandler() {
        return handler;
    }


    /**
     * The pending layout and rotation Runnables are removed so that no queued post touches views
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(layoutRunnable);
        handler.removeCallbacks(websiteRotator);

        if (!forTopUp)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are acted on. An OK result carries data, which the
     * PICK_CONTACT and CALL_LOGS branches read without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT:
                    // The returned URI is queried for its phone number column. The first row's
                    // number is stripped of every non-digit, so "+1 (555) 010-2000" becomes
                    // "15550102000" and the plus sign is lost.
                    Uri value = data.getData();
                    String[] noFlds = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor cur = getContentResolver().query(value, noFlds, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        String s2 = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        Log.d(TAG, "onActivityResult: " + s2);
                        setNumber(s2.replaceAll("\\D", ""));
                    }
                    if (cur != null)
                        cur.close();
                    break;
                case CALL_LOGS:
                    // The call log screen returns the chosen number in the "number" extra.
                    Object obj = data.getExtras().get("number");
                    if (obj != null) {
                        setNumber(obj.toString());
                    }
                    break;
                // A successful sign-up result closes this screen and its parent through exit().
                case SIGNUP:
                    exit();
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // If the settings screen was cancelled while either the stored username or the stored
            // "password" value is empty, the empty credential dialog asks the user to fill them
            // in.
            if (requestCode == PREF) {
                if (preferences.getString("username", "").length() == 0 || preferences.getString("password", "").length() == 0) {
                    showDialog(EMPTY_CREDENTIAL);
                }
            }
        }
    }

    public void sendStartRegistrationMessage() {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.sendStartRegistrationMessage();
    }

    /**
     * Builds a dialog with a numeric text field. OK stores the entered value as "op_code" and
     * restarts the SIP provider. Cancelling with back or by touching outside closes the whole app
     * through exit().
     */
    public Dialog createOperatorDialogue(int title, int hint) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(R.drawable.icon).setTitle(title);
        final EditText final_ET = new EditText(this);
        final_ET.setInputType(InputType.TYPE_CLASS_NUMBER);
        final_ET.setHint(hint);
        b.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        operatorCode = final_ET.getText().toString();
                        preferences.edit().putString("op_code", operatorCode).commit();
                        restartSipProvider();
                    }
                });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                exit();
            }

        });
        AlertDialog alert = b.create();
        alert.setView(final_ET, 10, 10, 10, 10);
        return alert;
    }

    /**
     * These are the legacy managed dialogs. The framework calls this method once per id and reuses
     * the dialog afterwards, so any setup done here, such as removing the title from phoneList,
     * also happens only once per id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case OPERATOR_CODE:
                return createOperatorDialogue(R.string.operator_code, R.string.operator_code_hint);
            case SELECT_NUMBER: {
                // The first element of phoneList is taken as the dialog title and removed, and the
                // rest become the selectable numbers.
                String title = phoneList.remove(0);
                return new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.icon).setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearNumber();
                        // The field is cleared first, then filled with the chosen number stripped
                        // of non-digits, which starts a new rate lookup.
                        setNumber(phoneList.get(which).replaceAll("\\D", ""));
                    }
                }).create();
            }
            case EXIT:
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exit();
                    }
                }).setNegativeButton(R.string.no_button, null).create();
            case NETWORK_ALERT:
                // This alert cannot be cancelled, so the user must choose between opening the
                // Wi-Fi settings and exiting. Opening the settings sets the flag that makes the
                // next onResume restart the SIP provider.
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.no_network_alert).setTitle(R.string.no_network_title).setCancelable(false).setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        enteredWiFiSettings = true;
                    }
                }).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }).create();
            // Yes opens the Options screen for a result with PREF. Cancelling there brings the
            // flow back to onActivityResult, which can show this dialog again. No, or cancelling
            // this dialog, finishes the activity.
            case EMPTY_CREDENTIAL:
                return new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title).setIcon(R.drawable.icon).setMessage(R.string.empty_credential_alert).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(ITelMobileDialerGUI.this, Options.class);
                        startActivityForResult(i, PREF);
                    }
                }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create();

        }

        return null;
    }


    /**
     * Handles hardware keys. getNumber maps a key to its number-pad character, so digits play tone
     * 0 to 9 and the star and hash keys play tones 10 and 11; for example, the '7' key plays tone
     * 7 and appends "7". Keys not listed return false and are left to the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For a key with no number-pad character getNumber returns '\0', which matches none of the
        // character branches. Such keys fall through to the keyCode checks.
        char dtmfCode = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        if (dtmfCode >= '0' && dtmfCode <= '9') {
            playTone(dtmfCode - '0');
            appendToNumber(Character.toString(dtmfCode));
            return true;
        } else if (dtmfCode == '*') {
            playTone(10);
            appendToNumber(Character.toString(dtmfCode));
            return true;
        } else if (dtmfCode == '#') {
            playTone(11);
            appendToNumber(Character.toString(dtmfCode));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteNumber();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            makeCall(getNumber(), 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            sendEndCallMessage();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed. It first closes an open top-up fragment. Otherwise the
            // top-up screen returns to the dial pad tab, and the dial pad asks whether to exit.
            if (removeTopUpIfActive())
                return true;

            if (forTopUp) {
                RootActivity rootActivity = (RootActivity) getParent();
                rootActivity.switchToDialPad();
            } else {
                createTIGOAppExitDialog(R.string.exit_title, R.string.app_exit_dialog);
            }
            return true;
        }

        return false;
    }

    private boolean isTopUpFragmentVisible() {
        return getFragmentManager().findFragmentByTag(TAG_TIGO_TOP_UP) != null;
    }


    /**
     * A custom yes/no dialog with a transparent window. Yes dismisses the dialog and then closes
     * the app through exit(); no only dismisses.
     */
    private void createTIGOAppExitDialog(int title, int message) {
        final Dialog dialog = new Dialog(ITelMobileDialerGUI.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_exit);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        TextView responseMessageTV = (TextView) dialog.findViewById(R.id.alert_text);
        responseMessageTV.setText(message);

        TextView titleView = (TextView) dialog.findViewById(R.id.alert_title);
        titleView.setText(title);

        Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exit();

            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog is not shown while the activity is finishing, as in the other custom dialogs
        // here.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    public void sendEndCallMessage() {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.sendEndCallMessage();
    }


    /**
     * stopRotating is set before finishing, so a websiteRotator run that is already queued sees
     * the flag and stops posting itself. The parent's exit() runs before this activity finishes.
     */
    private void exit() {
        stopRotating = true;
        ((RootActivity) getParent()).exit();

        finish();
    }

    /**
     * The Runnable is shared, so if this is called twice before the post runs, both runs apply the
     * latest value.
     */
    public void enableCallButtons(boolean enable) {
        callButtonsRunnable.setEnabled(enable);
        handler.post(callButtonsRunnable);
    }

    public void updateRegistrationImage(boolean registered) {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.setRegistrationButton(registered);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * The client is disconnected on every stop. onStart connects it again only while the wallet
     * trait has not been sent.
     */
    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * Runs the steps that must repeat on every return to the screen: reloading the sign-up country
     * code, fetching the balance, handling flags left by other screens, and applying a number
     * picked in the phone book.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");

        // Reloaded on each resume because both the rate lookup and the call requests depend on it.
        signUpCountryCode = preferences.getString("signup_country_code", "");

        fetchBalance();

        ApplicationState.activityResumed();

        if (enteredWiFiSettings) {
            restartSipProvider();
            enteredWiFiSettings = false;
        }
        if (forTopUp) {
            AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Send Top-up - Initial");
        }

        // numberView is bound in init during onCreate, so this check passes once the layout
        // exists. doRetry itself acts only when a top-up retry is pending.
        if (numberView != null) {
            doRetry();
        }


        // A one-shot request from another screen: the flag is cleared first, and the parent then
        // switches to the top-up tab.
        if (moveToTopUp) {
            moveToTopUp = false;
            RootActivity rootActivity = (RootActivity) getParent();
            rootActivity.switchToTopUp();
        }

        // The banner for a new user shows the stored message with a cross button that hides it.
        // The message is cleared at once, so it appears only once.
        if (!forTopUp && !messageForNewUser.trim().isEmpty()) {
            newMessageLayout.setVisibility(View.VISIBLE);
            newMessageText.setText(messageForNewUser);
            newMessageCross.setColorFilter(Color.WHITE);
            newMessageCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newMessageLayout.setVisibility(View.GONE);
                }
            });
            messageForNewUser = "";
            // The timer runs for 10000 ms with 1000 ms ticks that do nothing. Its only effect is
            // to hide the banner when it finishes.
            new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    newMessageLayout.setVisibility(View.GONE);
                }
            }.start();
        }


        // On the top-up screen the keypad stays hidden until the number field is tapped. The click
        // listener set in init makes it visible again.
        if (forTopUp && keypadLayout != null)
            keypadLayout.setVisibility(View.INVISIBLE);

        // The parent's back button is shown only while the top-up product fragment is open.
        if (forTopUp) {
            if (isTopUpFragmentVisible())
                showBackButton();
            else
                hideBackButton();
        } else {
            hideBackButton();
        }


        checkIfFromContact();
    }


    /**
     * Applies a number handed over by the phone book screen. The work is posted to run after the
     * current main-thread task. Non-digits are removed, so "+1 555-0100" becomes "15550100", the
     * cursor goes to the end and the static is emptied so the number is applied once.
     */
    private void checkIfFromContact() {
        Log.d(TAG, "checkIfFromContact: ");
        if (!PHONE_BOOK_NUMBER.isEmpty()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: new number: " + PHONE_BOOK_NUMBER);
                    // Setting the text fires the TextWatchers, so a rate lookup starts for the
                    // picked number.
                    numberView.setText(PHONE_BOOK_NUMBER.replaceAll("\\D+", ""));
                    numberView.setSelection(numberView.getText().length());
                    PHONE_BOOK_NUMBER = "";
                }
            });
        }
    }


    // dial pad click handler, bound from the layout
    public void onClick(View v) {
        // Bound from the layout. A digit button replaces a fully selected field, plays its tone
        // and inserts its character, while star and hash play tones 10 and 11. Focus is returned
        // to the field after every click.
        switch (v.getId()) {
            case R.id.button_0:
                playTone(0);
                replaceAllSelection();
                appendToNumber("0");
                break;
            case R.id.button_1:
                replaceAllSelection();
                playTone(1);
                appendToNumber("1");
                break;
            case R.id.button_2:
                replaceAllSelection();
                playTone(2);
                appendToNumber("2");
                break;
            case R.id.button_3:
                replaceAllSelection();
                playTone(3);
                appendToNumber("3");
                break;
            case R.id.button_4:
                replaceAllSelection();
                playTone(4);
                appendToNumber("4");
                break;
            case R.id.button_5:
                replaceAllSelection();
                playTone(5);
                appendToNumber("5");
                break;
            case R.id.button_6:
                replaceAllSelection();
                playTone(6);
                appendToNumber("6");
                break;
            case R.id.button_7:
                replaceAllSelection();
                playTone(7);
                appendToNumber("7");
                break;
            case R.id.button_8:
                replaceAllSelection();
                playTone(8);
                appendToNumber("8");
                break;
            case R.id.button_9:
                replaceAllSelection();
                playTone(9);
                appendToNumber("9");
                break;
            case R.id.button_star:
                replaceAllSelection();
                playTone(10);
                appendToNumber("*");
                break;
            case R.id.button_hash:
                replaceAllSelection();
                playTone((byte) 11);
                appendToNumber("#");
                break;
            case R.id.delete:
                deleteNumber();
                break;
            case R.id.call:
                makeCall(getNumber(), 1);
                break;
            // When StunInfo's VIDEO flag is set, this button places a video call of type 15
            // instead of opening the add-contact screen.
            case R.id.add_contact:
                if (SIPProvider.getStunInfo().VIDEO) {
                    makeCall(getNumber(), 15);
                } else {
                    addContact();
                }
                break;

        }

        // Returns focus to the number field so that hardware key input and the cursor stay on it
        // after any button press.
        numberView.requestFocus();

    }


    private void playTone(int tone) {
        dtmfTones.playTone(tone);
    }


    /**
     * The 22-character limit counts the field as displayed, separators included, while the API
     * receives digits only. For example, "(555) 010-2000" counts as 14 characters but sends 10
     * digits. An empty field redials by filling in the last number instead of calling. A video
     * call (type 15) goes over Wi-Fi or data; for the others the route comes from preferences.
     */
    private void makeCall(String phoneNumber, int callType) {

        // A number that is too long only produces the info message. The field is left as it is so
        // that it can be edited.
        if (phoneNumber.length() > 22) {
            updateInfo(getString(R.string.dialed_number_too_long));


        }

        // empty number pressed
        else if (phoneNumber.length() == 0) {
            // The last dialed number is read from DataHelper's store. If that is empty too,
            // nothing happens.
            String last_number = DataHelper.getInstance(this).getLastDialerNumber();

            if (last_number.length() != 0)
                setNumber(last_number);
        } else {

            if (callType == 15) {
                callApiForCallID(getNumberOnly(), 15);
            } else if (preferences.getBoolean("select_source", true)) {
                showCallOptionDialogForTIGO();
            } else {
                // "connect_using" defaults to 1. With 0 the call goes over Wi-Fi or data without a
                // network check, with 1 it requires a connected Wi-Fi network, and any other value
                // makes it a call-through.
                int callRoutingMethod = preferences.getInt("connect_using", 1);

                if (callRoutingMethod == 0) {
                    Log.d(TAG, "makeCall: WifiOrData");
                    callApiForCallID(getNumberOnly(), 13);
                } else if (callRoutingMethod == 1) {
                    Log.d(TAG, "makeCall: OnlyWifi");
                    // If Wi-Fi is not connected, no request is sent; a dialog tells the user that
                    // Wi-Fi was not found.
                    if (isWifiOnAndConnected()) {
                        callApiForCallID(getNumberOnly(), 13);
                    } else {
                        Util.showCommonDialogWithDoneButton(ITelMobileDialerGUI.this,
                                getString(R.string.wifi_not_found), getString(R.string.wifi_not_found_message));
                    }
                } else {
                    Log.d(TAG, "makeCall: LocalCall");
                    callApiForCallID(getNumberOnly(), ASK_CALL_OPTION);
                }
            }
        }
    }

    private boolean isWifiOnAndConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }


    /**
     * A route picker with no title. The Wi-Fi/data button starts call type 13, the local call
     * button starts a call-through, and the cross closes the dialog without calling.
     */
    private void showCallOptionDialogForTIGO() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tigo_call_route_option);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button wifiData = (Button) dialog.findViewById(R.id.wifi_data);
        Button localCall = (Button) dialog.findViewById(R.id.local_call);

        // Each button dismisses the dialog before starting the request, so a second tap cannot
        // start another call.
        wifiData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Log.d(TAG, "makeCall: WifiOrData");
                callApiForCallID(getNumberOnly(), 13);
            }
        });

        localCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callApiForCallID(getNumberOnly(), ASK_CALL_OPTION);
            }
        });

        ImageView crossImage = (ImageView) dialog.findViewById(R.id.cross);
        crossImage.setColorFilter(Color.parseColor("#838383"));

        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!this.isFinishing()) {
            dialog.show();
        }
    }


    /**
     * The number and the type are stored in statics before any request goes out, because the reply
     * handlers in onResponse read them to decide what to dial. A call-through asks for an access
     * number, and every other type asks for a call ID.
     */
    private void callApiForCallID(String number, int callType) {

        ITelMobileDialerGUI.lastDialedCallType = callType;
        ITelMobileDialerGUI.lastDialedNumber = number;
        if (callType == ASK_CALL_OPTION)
            getAccessNumberForCallThrough();
        else
            getCallId(number);


    }

    /**
     * Uses lastDialedNumber, which callApiForCallID set just before, together with the sign-up
     * country code. The reply arrives in onResponse as a SetDialerResponse.
     */
    private void getAccessNumberForCallThrough() {

        HashMap<String, String> params = XMLPostDataCreator.createParamForSetDialerForCallThrough(username, password, lastDialedNumber, signUpCountryCode);
        CallApiTask apiTask = new CallApiTask(ITelMobileDialerGUI.this, params, true, this);
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Only a call-through may go ahead without SIP registration. Type 13 is broadcast under
     * "startcall", 15 under "startvideocall" and ASK_CALL_OPTION under "start_call_through_call".
     * Any other type broadcasts nothing, though the field is still cleared. The broadcast action
     * differs from the one mMessageReceiver listens to, so this does not loop back into its
     * "startcall" branch.
     */
    private void sendMakeCallMessage(String callNumber, int callType) {
        if (!SIPProvider.registrationFlag && callType != ASK_CALL_OPTION) {
            Util.showCommonDialogWithDoneButton(ITelMobileDialerGUI.this, getString(R.string.server_not_found), getString(R.string.server_not_found_message));

        } else {
            // The number is converted with the sign-up country code by Util.getToDialNumber before
            // it is broadcast.
            String toCallNumber = Util.getToDialNumber(callNumber, signUpCountryCode);


            if (callType == 13 || callType == 15) {
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra(callType == 13 ? "startcall" : "startvideocall", toCallNumber);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (callType == ITelMobileDialerGUI.ASK_CALL_OPTION) {
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("start_call_through_call", toCallNumber);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }


            // The field is cleared after the broadcast, and this also resets the rate and flag
            // display through setNumber.
            clearNumber();
        }
    }

    /**
     * Requests a call ID for the number with the stored credentials and sign-up country code. The
     * reply arrives in onResponse as a CallIDResponse.
     */
    private void getCallId(String callNumber) {
        HashMap<String, String> params = XMLPostDataCreator.createParamCallId(username, password, callNumber, signUpCountryCode);

        CallApiTask apiTask = new CallApiTask(ITelMobileDialerGUI.this, params, true, ITelMobileDialerGUI.this);
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Opens the system contact editor with the current number filled in.
     */
    private void addContact() {
        // On newer platforms the number is passed in digits-only form and typed as mobile.
        if (Build.VERSION.SDK_INT > 7) {
            Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

            addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, getNumberOnly()).putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            startActivity(addContactIntent);
        } else {
            // The older contacts API receives the field text as shown, formatting included.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // noinspection deprecation
            intent.setData(Contacts.People.CONTENT_URI);
            // noinspection deprecation
            intent.putExtra(Contacts.Phones.NUMBER, getNumber());
            startActivity(intent);
        }
    }

    /**
     * These field helpers, together with setNumber, getNumber and getNumberOnly, synchronize on
     * the activity, so callers on different threads do not interleave their reads and writes of
     * the field.
     */
    private synchronized void deleteNumber() {
        numberView.deleteDigit();
    }


    private synchronized void appendToNumber(String number) {
        numberView.insertDigit(number);
    }


    /**
     * Returns the text as displayed, separators included. makeCall checks its length and uses it
     * to tell whether the field is empty.
     */
    public synchronized String getNumber() {
        return numberView.getText().toString();
    }


    /**
     * The old rate and flag are cleared first. The new text then fires the TextWatcher, which
     * starts a fresh lookup when digits remain.
     */
    public synchronized void setNumber(String number) {
        clearRate();
        numberView.setText(number);
        numberView.setSelection(numberView.getText().length());
    }


    /**
     * Removes every non-digit, including a leading plus, so "+1 (555) 010-2000" becomes
     * "15550102000". This is the form sent to the call ID, top-up and add-contact paths.
     */
    public synchronized String getNumberOnly() {
        return numberView.getText().toString().replaceAll("\\D+", "");
    }


    private void getRateDuration(String cost) {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.getRateDuration(cost);
    }

    /**
     * Shows the rate and how far the current SIP balance stretches at that rate. The "undefined"
     * string clears both lines. For example, a balance of "10.00" and a cost of "0.03" give
     * 333.333, which is rounded to 333.33. If either value cannot be parsed, 0.0 is shown.
     */
    public void processRateDuration(final String cost) {
        if (cost.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
            return;
        }
        float balance = 0, rate = 0, dur = 0;
        try {
            balance = Float.parseFloat(SIPProvider.currentBalance);
            rate = Float.parseFloat(cost);
            dur = balance / rate;
        } catch (NumberFormatException e) {
            dur = 0.00f;
        }
        // The value is rounded to two decimals by scaling by 100, rounding to a whole number and
        // dividing back.
        final String newBalance = Float.toString((float) (Math.round(dur * 100)) / 100);
        // The lines are written only while the field holds text, so a result that arrives after
        // the field was cleared leaves them empty.
        if (numberView.getText().length() != 0) {
            handler.post(new Runnable() {
                public void run() {
                    rateView.setText(getString(R.string.rate) + cost);
                    durationView.setText(getString(R.string.duration) + newBalance);
                }
            });
        }
    }


    public void clearNumber() {
        setNumber("");
    }


    /**
     * Resets the rate line and the flag, and disables the top-up button with its inactive
     * background. This undoes what a successful rate reply set up in onResponse.
     */
    private void clearRate() {
        rateView.setText("");
        countryFlagRes = 0;
        countryFlagIv.setImageResource(0);
        selectProductTopUp.setEnabled(false);
        selectProductTopUp.setBackgroundResource(R.drawable.select_product_deactive_selector);
    }

    public void updateDisplayStatus(String newStatus) {
        updateDisplayStatus(newStatus, false);
    }

    /**
     * With append set, newStatus is added to the end of the current status; otherwise it replaces
     * it. The result is committed as "display_status" and then shown on the main thread.
     */
    public void updateDisplayStatus(String newStatus, boolean append) {
        Log.i("registration-tigo", "[ITelMobileDialerGUI] updateDisplayStatus ++");
        Log.i("registration-tigo", "newStatus = " + newStatus);
        if (append) {
            status += newStatus;
        } else {
            status = newStatus;
        }
        Log.i("registration-tigo", "status = " + status);

        preferences.edit().putString("display_status", status).commit();
        handler.post(displayStatusRunnable);
        Log.i("registration-tigo", "[ITelMobileDialerGUI] updateDisplayStatus --");
    }

    /**
     * Keeps the raw value in the static balance and builds an HTML line with a bold label. For
     * example, "12.50" becomes "<b>BALANCE</b>  12.50", which is committed as "balance_amount" and
     * then posted to the balance view.
     */
    public void updateBalance(String newInfo) {
        balance = newInfo;
        balanceStr = "<b>BALANCE</b>  " + newInfo;

        preferences.edit().putString("balance_amount", balanceStr).commit();
        updateDisplayInfo();
    }


    /**
     * The info text is shown through the parent's balance title, not through a view of this
     * screen.
     */
    public void updateInfo(String newInfo) {
        info = newInfo;
        updateBalanceTitle(info);
    }


    private void updateDisplayInfo() {
        handler.post(displayInfoRunnable);
    }


    private void showNetworkAlert() {
        handler.post(showNetworkAlertRunnable);
    }


    public void updateOperatorName(String newOperatorName) {
        operatorName = newOperatorName;
        handler.post(operatorNameRunnable);
    }


    public void updateOperatorWebsite() {
        handler.post(operatorWebsiteRunnable);
    }


    /**
     * Registered in init for the zero and delete buttons. A long press on zero inserts "+", and a
     * long press on delete clears the field. Any other view returns false, so normal long-click
     * handling continues.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean detected = true;
        switch (view.getId()) {
            case R.id.button_0:
                appendToNumber("+");
                break;
            case R.id.delete:
                clearNumber();
                break;
            default:
                detected = false;
                break;
        }

        return detected;
    }

    /**
     * Clears the field only when the whole text is selected and is not empty, so the next digit
     * replaces the selection. A partial selection or a bare cursor is left untouched.
     */
    private void replaceAllSelection() {
        Editable text = numberView.getText();
        int length = text.length();
        int selStart = numberView.getSelectionStart();
        int selEnd = numberView.getSelectionEnd();
        if (selStart == 0 && selEnd == length) {
            if (selStart != selEnd) {
                numberView.setText("");
            }
        }
    }


    private final class OperatorNameRunnable implements Runnable {
        public void run() {
            operatorNameView.setText(operatorName);
        }
    }


    private final class DisplayStatusRunnable implements Runnable {
        public void run() {
            if (statusView != null) {
                statusView.setText(status);
            }
        }

    }


    // cycles through the operator websites every 3 seconds
    Runnable websiteRotator = new Runnable() {

        // The StunInfo is fetched once, when this anonymous Runnable is created with the activity,
        // and the same object is read on every run.
        StunInfo stunInfo = SIPProvider.getStunInfo();

        int position = 0;

        @Override
        public void run() {
            if (stopRotating)
                return;

            int size = stunInfo.operatorWebsite.size();

            if (size == 0)
                return;

            // The website list may have shrunk since the last run, so an out-of-range position
            // restarts from the first entry.
            if (size <= position)
                position = 0;

            operatorWebsiteView.setText(stunInfo.operatorWebsite.get(position));

            // With three websites the view shows entries 0, 1, 2 and then 0 again, one every 3000
            // ms.
            position = (position + 1) % size;

            // The rotator keeps posting itself until exit() sets stopRotating or the list becomes
            // empty, and onDestroy removes the pending post.
            handler.postDelayed(websiteRotator, 3000L);
        }
    };


    /**
     * One website is shown without rotation, and several start the rotator. With an empty list
     * nothing changes.
     */
    private final class OperatorWebsiteRunnable implements Runnable {

        StunInfo stunInfo = SIPProvider.getStunInfo();

        public void run() {
            if (stunInfo.operatorWebsite.size() == 1) {
                operatorWebsiteView.setText(stunInfo.operatorWebsite.get(0));
            } else if (stunInfo.operatorWebsite.size() > 1) {
                // The pending rotation is removed before posting a fresh one, so repeated website
                // updates never run two rotation chains at once.
                handler.removeCallbacks(websiteRotator);
                handler.post(websiteRotator);

            }
        }
    }


    private final class ShowNetworkAlertRunnable implements Runnable {

        public void run() {
            showDialog(ITelMobileDialerGUI.NETWORK_ALERT);
        }
    }


    /**
     * Carries the enabled state chosen by enableCallButtons and applies it to the call button on
     * the main thread.
     */
    private final class CallButtonsRunnable implements Runnable {

        private boolean enabled;


        private void setEnabled(boolean enable) {
            enabled = enable;
        }


        public void run() {
            callImageButton.setEnabled(enabled);
        }
    }

    /**
     * Renders balanceStr as HTML, so the label appears in bold.
     */
    private final class DisplayInfoRunnable implements Runnable {

        public void run() {
            balanceView.setText(Html.fromHtml(balanceStr));
        }

    }

    /**
     * Called from init and from onResume. A pending retry is handled only once, because retryTopUp
     * is cleared before the request goes out, so the second call does nothing.
     */
    private void doRetry() {
        // Runs only on the top-up screen after another screen asked for a retry. Any open product
        // fragment is closed first.
        if (forTopUp && retryTopUp) {
            removeTopUpIfActive();
            retryTopUp = false;
            sendCallEntry = true;
            // Setting the text starts a rate lookup for the retried number, and the top-up chain
            // then begins at step 1.
            numberView.setText(newLogEntry.number);
            numberView.setSelection(newLogEntry.number.length());
            Log.d(TAG, "run: setting new value");
            HashMap<String, String> params = XMLPostDataCreator.createParamForGetTopUpInfo();
            // sendCallEntry is already set at this point, so when the chain reaches the product
            // fragment it attaches newLogEntry.
            new CallTopUpApiTask(ITelMobileDialerGUI.this, params, true, ITelMobileDialerGUI.this, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void updateBalanceTitle(String title) {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.setBalance(title);
    }


    private final class ResetTextsRunnable implements Runnable {

        public void run() {
            balance = "";
            info = "";
            rateView.setText("");
            durationView.setText("");
            duration = new StringBuilder();
            numberView.setText("");
            Log.d(TAG, "run: resetting text");


            doRetry();

            checkIfFromContact();
        }

    }


    public void resetTexts() {
    }


    private final class LayoutRunnable implements Runnable {

        public void run() {
            init();
        }
    }

    /**
     * Called once the Google API client connects, which onStart starts only for a signed-in user
     * whose wallet trait has not been sent.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected: ");
        checkWalletReadiness();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Connects only when a username is stored and the "wallet_trait_sent" flag has not been
     * committed. Otherwise the wallet check is skipped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart: ");

        // A signed-out user has an empty username, so no wallet check runs for them.
        if (!preferences.getString("username", "").isEmpty()) {
            if (!preferences.getBoolean("wallet_trait_sent", false)) {
                Log.d(TAG, "onStart: google api client connecting");
                googleApiClient.connect();
            }
        }
    }


    /**
     * Inflates the layout for the current mode and binds every view field to it. The fields refer
     * to whatever layout was inflated last, so any method that uses them must run after this. It
     * also installs the listeners, the selection popup and the TextWatchers.
     */
    private void init() {
        if (forTopUp) {
            setContentView(R.layout.activity_send_top_up);
        } else {
            setContentView(R.layout.main);
        }



        findViewById(R.id.delete).setOnLongClickListener(ITelMobileDialerGUI.this);
        // The back button belongs to the parent's layout. It first closes an open top-up fragment;
        // otherwise it brings the splash activity to the front with "from_dialpad" set.
        getParent().findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!removeTopUpIfActive()) {
                    Intent intent = new Intent(ITelMobileDialerGUI.this, SipRegistrationSplashPage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("from_dialpad", true);
                    startActivity(intent);
                }
            }
        });


        Configuration config = getResources().getConfiguration();

        findViewById(R.id.button_0).setOnLongClickListener(ITelMobileDialerGUI.this);

        // With a hardware keyboard in landscape the on-screen keypad is hidden. keypadLayout is
        // still bound below, so code that changes its visibility keeps working.
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }

        keypadLayout = (LinearLayout) findViewById(R.id.keypad);


        callImageButton = findViewById(R.id.call);


        // The top-up button starts disabled and is enabled only after a valid rate reply for the
        // number in the field.
        selectProductTopUp = (Button) findViewById(R.id.select_product_top_up);
        selectProductTopUp.setEnabled(false);
        selectProductTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a click analytics event and then starts the top-up chain at step 1.
                AnalyticsUtil.getInstance(getApplicationContext()).sendTopUpClickedEvent("BALANCE");

                HashMap<String, String> params = XMLPostDataCreator.createParamForGetTopUpInfo();
                new CallTopUpApiTask(ITelMobileDialerGUI.this, params, true, ITelMobileDialerGUI.this, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });


        operatorNameView = (DynamicTextView) findViewById(R.id.operator);


        statusView = (TextView) findViewById(R.id.status);
        balanceView = (TextView) findViewById(R.id.tv_header_balance);

        numberView = (NumberView) findViewById(R.id.number);

        if (forTopUp) {
            // Screen width picks the instruction text size: at most 480 hides a spacer layout and
            // uses 12, at least 1080 uses 17, and widths in between keep the layout's size.
            if (RootActivity.SCREEN_WIDTH <= 480) {
                findViewById(R.id.dummy_layout).setVisibility(View.GONE);
                TextView topupDescription = (TextView) findViewById(R.id.topup_instr);
                topupDescription.setTextSize(12f);
            } else if (RootActivity.SCREEN_WIDTH >= 1080) {
                TextView topupDescription = (TextView) findViewById(R.id.topup_instr);
                topupDescription.setTextSize(17f);
            }

            // The cursor stays hidden on the top-up screen until digits are entered, and tapping
            // the field brings the hidden keypad back.
            numberView.setCursorVisible(false);
            numberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        // Runs a pending top-up retry as soon as the views exist, before onResume runs.
        doRetry();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Returning false from onCreateActionMode keeps the system selection toolbar from
            // appearing. Only the custom copy, paste and select-all popup below offers those
            // actions.
            numberView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {

                }
            });
        }

        // A long press opens a focusable popup with copy, paste and select-all buttons, placed
        // against the field's position on screen.
        numberView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                popupWindow = new PopupWindow(getApplicationContext());
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tooltip_layout, null);

                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setContentView(view);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                // screen bounds of the long-clicked view, used to place the popup
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);

                // The field's bounds on screen are rebuilt from its top-left corner and its size.
                Rect location = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());

                //you need to measure the view
                view.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();

                // Centers the popup horizontally on the field. For a field spanning x 100 to 400
                // (center 250) and a popup 120 wide, the popup starts at 190.
                int positionX = location.centerX() - (width / 2);
                // For a field from y 400 to 500 (height 100), the popup's top goes to 500 − (50 −
                // 20) = 470, 20 pixels below the field's vertical center.
                int positionY = (location.bottom - ((location.height() / 2) - 20));

                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, positionX, positionY);

                copyButton = (Button) view.findViewById(R.id.copy_button);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Copies only a non-empty selection, and the popup closes in either case.
                        int startSelection = numberView.getSelectionStart();
                        int endSelection = numberView.getSelectionEnd();

                        if (!(endSelection == startSelection)) {
                            String copiedNumbers = numberView.getText().toString().substring(startSelection, endSelection);
                            try {
                                // Platforms before API 11 only have the text clipboard service,
                                // and newer ones use ClipData.
                                if (Build.VERSION.SDK_INT < 11) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
                                    clipboard.setText(copiedNumbers);

                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Copied Text", copiedNumbers);
                                    clipboard.setPrimaryClip(clip);

                                }
                                Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        popupWindow.dismiss();
                    }
                });

                pasteButton = (Button) view.findViewById(R.id.paste_button);
                pasteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Paste takes only the first clip item. An empty clipboard just closes the
                        // popup, and a read failure leaves pastedNumbers empty.
                        String pastedNumbers = "";
                        try {

                            if (Build.VERSION.SDK_INT < 11) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
                                pastedNumbers = clipboard.getText().toString();
                            } else {

                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
                                ClipData clip = clipboard.getPrimaryClip();
                                // If no clip is present, the popup closes with nothing pasted.
                                if (clip == null) {
                                    popupWindow.dismiss();
                                    return;
                                }
                                pastedNumbers = clip.getItemAt(0).getText().toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int startSelection = numberView.getSelectionStart();
                        int endSelection = numberView.getSelectionEnd();
                        int total = numberView.getText().length();

                        // If the whole text is selected, which includes an empty field, the clip
                        // replaces the text only when it consists of digits alone.
                        if ((endSelection - startSelection) == total) {
                            if (pastedNumbers.toString().matches("\\d+")) {
                                numberView.setText(pastedNumbers);
                                numberView.setSelection(numberView.getText().length());
                                Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Otherwise the clip is spliced in between the selection ends, and the
                            // result is kept only if it is all digits. For example, "12345" with
                            // characters 1 to 3 selected and "99" pasted gives "19945", with the
                            // cursor at 3.
                            StringBuilder replaceText = new StringBuilder("");
                            CharSequence finalText = numberView.getText().subSequence(0, total);
                            replaceText.append(finalText, 0, startSelection).append(pastedNumbers).append(finalText, endSelection, total);
                            if (replaceText.toString().matches("\\d+")) {
                                numberView.setText(replaceText);
                                numberView.setSelection(startSelection + pastedNumbers.length());
                                Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
                            }
                        }


                        popupWindow.dismiss();
                    }
                });

                selectAllButton = (Button) view.findViewById(R.id.select_all_button);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        numberView.selectAll();
                    }
                });
                return true;

            }

        });

        // After each edit, an empty field resets the rate, and on the top-up screen also hides the
        // cursor. A non-empty field blanks the stored last rate and starts a new lookup.
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // Only digits count here, so a field holding just separators or a plus sign is
                // treated as empty.
                if (getNumberOnly().length() == 0) {
                    clearRate();
                    if (forTopUp)
                        numberView.setCursorVisible(false);

                } else {
                    // The stored rate is blanked before the lookup, so a failed or skipped lookup
                    // leaves no rate from an earlier number behind.
                    addLastCallRateToPref("");
                    processAndCallCTRateApi();
                    numberView.setCursorVisible(true);
                }

                if (!forTopUp) {
                    // On the dial pad, more than 9 digits switch to the smaller text size. Unit 0
                    // passes the dimension in pixels.
                    if (getNumberOnly().length() > 9) {

                        numberView.setTextSize(0, getResources().getDimension(R.dimen.number_pad_text_small));
                    } else {
                        numberView.setTextSize(0, getResources().getDimension(R.dimen.number_pad_text));
                    }
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        numberView.addTextChangedListener(usNumberWatcher);
        operatorWebsiteView = (DynamicTextView) findViewById(R.id.website);

        rateView = (TextView) findViewById(R.id.rate);
        countryFlagIv = (ImageView) findViewById(R.id.country_flag);


        durationView = (TextView) findViewById(R.id.duration);


        newMessageCross = (ImageView) findViewById(R.id.new_message_cross_image);
        newMessageLayout = (RelativeLayout) findViewById(R.id.new_message_layout);
        newMessageText = (TextView) findViewById(R.id.new_message);

        numberView.requestFocus();


        resetTexts();

        retailInit();
        // Needs operatorNameRunnable and operatorWebsiteRunnable, which onCreate creates before it
        // calls init.
        updateOperatorNameAndWebsite();
        // The top-up screen shows the product button in place of the call button, and the dial pad
        // does the reverse.
        if (forTopUp) {
            selectProductTopUp.setVisibility(View.VISIBLE);
            callImageButton.setVisibility(View.GONE);
        } else {
            callImageButton.setVisibility(View.VISIBLE);
            selectProductTopUp.setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.contact_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The static records which screen opened the phone book so that the phone book can
                // route the picked number back to it.
                if (forTopUp)
                    calledFromTopUp = true;
                else
                    calledFromTopUp = false;

                Intent intent = new Intent(ITelMobileDialerGUI.this, PhoneBookContainerActivity.class);
                startActivity(intent);
            }
        });


    }

    /**
     * Decides whether the typed number is long enough for a rate lookup, based on its prefix and
     * on the sign-up country code. Each qualifying edit sends a new request.
     */
    private void processAndCallCTRateApi() {


        // Keeps digits and the plus sign, so the prefix checks below can see a leading "+".
        String number = numberView.getText().toString().replaceAll("[^\\d+]", "");

        Log.d(TAG, "processAndCallCTRateApi: " + number);


        // The text watcher can fire during init, before onResume has loaded the code, so the
        // preference is read here when the field is still null.
        if (signUpCountryCode == null)
            signUpCountryCode = preferences.getString("signup_country_code", "");


        Log.d(TAG, "processAndCallCTRateApi: SignUpCountryCode:" + signUpCountryCode);

        // For a sign-up code of "1": "1555" (length 4) qualifies; "+4420" (length 5) qualifies and
        // is sent as "4420"; a "00" prefix needs 6 characters and "011" needs 7. Any other number
        // qualifies at 3 or more characters, so "555" triggers a lookup.
        if (signUpCountryCode.equals("1")) {
            if (number.startsWith("1")) {
                if (number.length() >= 4) {
                    callCTRateApi(username, password, number);
                }
            } else if (number.startsWith("+")) {
                if (number.length() >= 5) {
                    callCTRateApi(username, password, getNumberOnly());
                }
            } else if (number.startsWith("00")) {
                if (number.length() >= 6) {
                    callCTRateApi(username, password, number);

                }
            } else if (number.startsWith("011")) {
                if (number.length() >= 7) {
                    callCTRateApi(username, password, number);

                }
            } else {
                // Together these two conditions accept any length of 3 or more.
                if (number.length() >= 3 && number.length() <= 10) {
                    callCTRateApi(username, password, number);

                } else if (number.length() >= 11) {
                    callCTRateApi(username, password, number);
                }
            }
        } else {
            // Other countries use the same rules for "+", "00" and "011", but a number without a
            // prefix needs at least 4 characters.
            if (number.startsWith("+")) {
                if (number.length() >= 5) {
                    callCTRateApi(username, password, getNumberOnly());
                }
            } else if (number.startsWith("00")) {
                if (number.length() >= 6) {
                    callCTRateApi(username, password, number);

                }
            } else if (number.startsWith("011")) {
                if (number.length() >= 7) {
                    callCTRateApi(username, password, number);

                }
            } else {
                if (number.length() >= 4) {
                    callCTRateApi(username, password, number);
                }
            }
        }


    }


    /**
     * Starts a rate lookup and keeps it in callApiTask, replacing the previous task. The reply
     * arrives in onResponse as a list of DestinationCTRATE.
     */
    private void callCTRateApi(String username, String password, String number) {
        HashMap<String, String> params = XMLPostDataCreator.createParamForCTRATE(number, username, password);
        Log.d(TAG, "callCTRateApi: number: " + number);
        // Only the parameter names are logged, not their values.
        Log.d(TAG, "callCTRateApi: " + new Gson().toJson(params.keySet()));
        callApiTask = new CallApiTask(ITelMobileDialerGUI.this, params, false, this, false);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void updateOperatorNameAndWebsite() {
        RootActivity rootActivity = (RootActivity) getParent();
        String newOperatorName = rootActivity.getOperatorName();

        updateOperatorName(newOperatorName);

        updateOperatorWebsite();
    }


    private synchronized void restartSipProvider() {
        ((RootActivity) getParent()).restartSIPProvider();
    }


    /**
     * Registered only on the dial pad screen. An intent with no extras is ignored, and otherwise
     * the first key found in the fixed order below decides the single action taken.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            Bundle parameter = intent.getExtras();

            // The forTopUp check repeats the registration condition, so a top-up instance ignores
            // these intents as well.
            if (!forTopUp && parameter != null) {
                // resetTexts is called with the RESET_TEXT key; the other keys are each handled by
                // the method named in their branch.
                if (parameter.containsKey(ITelMobileDialerGUI.RESET_TEXT)) {
                    Log.d(TAG, "onReceive: resetting");
                    resetTexts();

                } else
                    // update balance
                    if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_BALANCE)) {
                        String balance = parameter.getString(ITelMobileDialerGUI.UPDATE_BALANCE);
                        updateBalance(balance);
                    } else if (parameter.containsKey(ADD_CALL_LOG)) {

                        Log.i("saugatha-test", "[ITelMobileDialerGUI]" + "ADD_CALL_LOG received");
                        CallLogEntry callLog = (CallLogEntry) parameter.getSerializable("calllog");
                        if (callLog != null) {
                            Log.i("saugatha-test", "number " + callLog.number + " duration " + callLog.duration);

                            onCallFinished(callLog);


                        }


                    } else
                        // set number
                        if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_NUMBER)) {
                            String number = parameter.getString(ITelMobileDialerGUI.UPDATE_NUMBER);
                            setNumber(number);

                        } else
                            // update info
                            if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_INFO)) {
                                String info = parameter.getString(ITelMobileDialerGUI.UPDATE_INFO);
                                updateInfo(info);
                            } else
                                // update operator name
                                if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_OPERATOR_NAME)) {
                                    String operatorName = parameter.getString(ITelMobileDialerGUI.UPDATE_OPERATOR_NAME);
                                    updateOperatorName(operatorName);
                                } else
                                    // update operator website
                                    if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_OPERATOR_WEBSITE)) {
                                        updateOperatorWebsite();
                                    } else
                                        // clear number
                                        if (parameter.containsKey(ITelMobileDialerGUI.CLEAR_NUMBER)) {
                                            clearNumber();
                                        } else
                                            // display status
                                            if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_DISPLAY_STATUS)) {
                                                String statusTrait = parameter.getString(ITelMobileDialerGUI.UPDATE_DISPLAY_STATUS);
                                                updateDisplayStatus(statusTrait);
                                            } else
                                                // update registration image
                                                if (parameter.containsKey(ITelMobileDialerGUI.UPDATE_REGISTRATION_IMAGE)) {
                                                    boolean registered = parameter.getBoolean(ITelMobileDialerGUI.UPDATE_REGISTRATION_IMAGE);
                                                    updateRegistrationImage(registered);
                                                } else
                                                    // enable call button
                                                    if (parameter.containsKey(ITelMobileDialerGUI.ENABLE_CALL_BUTTON)) {
                                                        boolean enable = parameter.getBoolean(ITelMobileDialerGUI.ENABLE_CALL_BUTTON);
                                                        enableCallButtons(enable);
                                                    } else
                                                        // rate duration
                                                        if (parameter.containsKey(ITelMobileDialerGUI.RATE_DURATION)) {
                                                            processRateDuration(parameter.getString(ITelMobileDialerGUI.RATE_DURATION));
                                                        } else if (parameter.containsKey("startcall")) {
                                                            String number = parameter.getString("startcall");
                                                            setNumber(number);
                                                            makeCall(number, 1);
                                                        } else if (parameter.containsKey(ITelMobileDialerGUI.DISPLAY_DATA_WIFI_ALERT_MESSAGE)) {
                                                            String message_local = parameter.getString(ITelMobileDialerGUI.DISPLAY_DATA_WIFI_ALERT_MESSAGE);
                                                            displayTIGONetWorkAlertMessage(message_local);
                                                        } else if (parameter.containsKey(ITelMobileDialerGUI.GET_OPERATOR_CODE)) {
                                                            // Asks for the operator code through the managed
                                                            // dialog. Confirming it restarts the SIP provider,
                                                            // and cancelling exits the app.
                                                            showDialog(OPERATOR_CODE);
                                                        }
            }
        }
    };

}
