/*
 * Runs the phone-number signup screen: the user picks a country from a list fetched by
 * CallApiTask, enters name, email and number, confirms, then verifies a PIN. No server call
 * happens here; requests go out as local broadcasts on the dialer action with a requesttype of
 * signup, pinverification or voicecall, and mMessageReceiver handles the replies. CountDownTimers
 * bound each wait and, with the flag, activationStarted and stkFailed fields, choose between the
 * invalid-code dialog and the two layouts. A PIN typed or read by the SMS Retriever is saved as
 * TEMP_PIN first; success opens the registration splash page and finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.customview.CustomTypefaceSpan;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountryInfoProvider;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatWatcher;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;
import com.tune.Tune;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener of the country list and as the OnApiResponseListener that receives
 * the country list requested in onCreate; the same instance is passed to CallApiTask twice, once
 * as context and once as listener.
 */
public class SignupActivity extends Activity implements AdapterView.OnItemClickListener, OnApiResponseListener {


    /**
     * Ids for the managed dialogs built in onCreateDialog; showDialog with EXIT, DIALOG_PIN,
     * CONFIRM_SIGNUP or CONFIRM_SMS_SEND reaches the matching case, and any other id yields null.
     */
    private final static int DIALOG_PIN = 1;
    private final static int DIALOG_EMPTY = 2;
    private final static int EXIT = 3;
    private final static int CONFIRM_SIGNUP = 4;
    private static final int CONFIRM_SMS_SEND = 5;
    public static String signUpServerDate = "";
    public static String signUpTelephone = "";
    private static final String TAG = "SignupActivity";
    /**
     * Request code that onActivityResult requires, together with RESULT_OK, before it applies a
     * picked country code.
     */
    private static final int PICK_COUNTRY_CODE = 100;
    /**
     * Candidate line numbers of the device; onCreate starts it empty and the detect methods
     * replace it with the list from TelephonyInfo, which may be null.
     */
    ArrayList<String> phoneNumbers;
    /**
     * Progress dialog for the signup request; OnSignupRunnable shows it, and the signup timer, the
     * SMS branch of the receiver, the success, failed and stk_failed replies and an arriving PIN
     * dismiss it. It is created near the end of onCreate, so code that touches it relies on
     * onCreate having got that far.
     */
    private CustomProgressDialog dialog_new = null;
    private Button signupButton, signupButton2;
    /**
     * Set when PIN verification starts and cleared by a failed reply; the verification timer polls
     * it at each tick to end the wait early.
     */
    boolean activationStarted;
    /**
     * stkFailed, once set by an stk_failed reply, stops the signup timer from switching to the
     * verify layout; verifyVisible tracks which layout is showing, so exiting from the verify
     * layout is logged as an abandoned verification.
     */
    private boolean stkFailed, verifyVisible;
    /**
     * Full number as country-code digits followed by the national digits, built in onSignUp;
     * OnSignupRunnable saves its digits as username and phone, and the voice-call dialogs show it.
     * onActivityResult can replace it with a picked number.
     */
    private String number;
    private CheckBox promotionCheckBox;
    private TextView resendButton;
    private TextView noSmsButton;
    private LinearLayout resendOrNoSms;
    private CountDownTimer timer;
    private TextView codeRecv;
    private TextView separatorText;
    private TextView titleText;
    private TextView subtitleText;
    private EditText numberField;
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private SharedPreferences pref;
    private String name;
    private String email;
    private CheckBox termsCheckBox;
    private TextView termsTextView;
    private TextView termsTextChk;
    private ImageView resendIcon;
    private TextView countryNameTv;
    private EditText searchCountry;
    private TextView countryCodeText;
    /**
     * Progress dialog for PIN verification, shown by OnActivateRunnable and dismissed by a success
     * or failure reply or by the verification timer.
     */
    private CustomProgressDialog dialog_new2 = null;
    /**
     * True only after a success reply has reached doSignupSuccessfulAction; while it is false, the
     * verification timer treats the end of its wait, or a cleared activationStarted, as a wrong
     * PIN. A failed reply resets it.
     */
    private boolean flag = false;
    private LinearLayout searchLayout;
    private TextView signUpLongText;
    /**
     * Records which one of the three formatting watchers is attached to numberField, so each
     * country change removes exactly that watcher before adding the next; two attached formatters
     * would both rewrite the text.
     */
    WATCHER_TYPE watcherType;
    private ListView countryList;
    /**
     * Separate instances even where the region matches: usNumberWatcher and defaultNumberWatcher
     * are both built for US, and removeTextChangedListener removes by reference, so watcherType
     * must name the exact instance attached.
     */
    private PhoneNumberFormatWatcher usNumberWatcher = new PhoneNumberFormatWatcher("US");
    private PhoneNumberFormatWatcher caNumberWatcher = new PhoneNumberFormatWatcher("CA");
    private PhoneNumberFormatWatcher defaultNumberWatcher = new PhoneNumberFormatWatcher("US");
    private ProgressDialog progressDialog;
    /**
     * True from the start of PIN verification until success or a timeout dismisses dialog_new2;
     * onPause reports an abandoned verification while it is set.
     */
    private boolean isVerifyLoaderBeingShown = false;
    private CheckBox checkForPush;
    private LinearLayout checkForPushLayout;
    private TextView promotionTextView;
    /**
     * countriesArrayList holds the full list from the API; searchResults is the list the adapter
     * shows, which the search watcher clears and refills in place. Indexes from
     * countryIndexInCountryList match adapter positions only while searchResults holds the full
     * list in the same order, as it does right after a response.
     */
    private ArrayList<Country> countriesArrayList = new ArrayList<Country>();
    private ArrayList<Country> searchResults = new ArrayList<Country>();
    /**
     * Null until the first country response arrives; the search watcher checks for that before
     * notifying it.
     */
    private CustomAdapter adapter;
    private ImageView countryFlag;
    private TextView phoneNumberText;
    private boolean autoDetected;
    /**
     * Dialing code of the country chosen in the list, without the plus sign; onSignUp reads the
     * code back from countryCodeText instead.
     */
    private String selectedCountryCode = "1";
    private Drawable downArrow;
    private LinearLayout countryName = null;
    /**
     * Bound to the main looper in onCreate; the OTP listener, the replies and the dialog buttons
     * post runnables through it, so dialogs and timers are created on the UI thread.
     */
    private Handler handler = null;
    private ProgressDialog activationProgressDialog;
    /**
     * Holds a SIM ISO country code after detectCountry or the detect methods, but a dialing code
     * after onActivityResult; onSignUp uses a local variable of the same name instead.
     */
    private String countryCode;


    /**
     * Registered twice in onCreate, on LocalBroadcastManager for the signup action and with the
     * system for SMS_RECEIVED, so onReceive dispatches on the action; onDestroy must unregister it
     * from both.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first PDU is decoded, so a message split over several parts is matched on
            // its first part alone.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object pdus[] = (Object[]) bundle.get("pdus");
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    String message = smsMessage.getMessageBody();
                    String sender = smsMessage.getOriginatingAddress();

                    // A match is either a sender equal to the signup_sms_token string or a fixed
                    // word anywhere in the lower-cased body; on a match the signup progress dialog
                    // is closed.
                    if (sender.equalsIgnoreCase(getString(R.string.signup_sms_token)) || message.toLowerCase().contains("tigo")) {
                        message = message.replaceAll("\\D", "");
                        if (dialog_new.isShowing()) {
                            dialog_new.dismiss();
                        }
                    }
                }
            } else if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String requestType = bundle.getString("requesttype");
                    // Success closes both progress dialogs and clears the loader flag before
                    // doSignupSuccessfulAction, whose own guard makes repeated success replies
                    // harmless.
                    if (requestType.equalsIgnoreCase("success")) {
                        if (dialog_new.isShowing()) {
                            dialog_new.dismiss();
                        }
                        if (dialog_new2.isShowing()) {
                            dialog_new2.dismiss();
                        }
                        isVerifyLoaderBeingShown = false;

                        doSignupSuccessfulAction();
                    } else if (requestType.equalsIgnoreCase("sms_ack")) {
                        smsAckReceived = true;
                    } else if (requestType.equalsIgnoreCase("pin_received")) {

                        handler.post(new OnActivateRunnable());
                        if (dialog_new.isShowing()) {
                            dialog_new.dismiss();
                        }
                    } else if (requestType.equalsIgnoreCase("failed")) {

                        activationStarted = false;
                        flag = false;
                        if (dialog_new.isShowing()) {
                            dialog_new.dismiss();
                        }
                        if (dialog_new2.isShowing()) {
                            dialog_new2.dismiss();
                        }
                    } else if (requestType.equalsIgnoreCase("stk_failed")) {
                        stkFailed = true;
                        if (dialog_new.isShowing()) {
                            dialog_new.dismiss();
                        }
                        if (dialog_new2.isShowing()) {
                            dialog_new2.dismiss();
                        }

                        String message = bundle.getString("message");
                        if (TextUtils.isEmpty(message)) {
                            Util.showNoInternetDialog(SignupActivity.this);
                        } else {
                            Util.showCommonDialogWithDoneButton(SignupActivity.this, "", message);
                        }
                        showSignUpButtonBar();
                    }
                }
            }
        }
    };
    public static String selectedCountryName = "";
    /**
     * Guard so that only the first success reply shows the toast, opens the splash page and logs
     * the completion events.
     */
    private boolean isSignupSuccessActionDone = false;
    private volatile boolean smsAckReceived = false;

    private enum WATCHER_TYPE {US, CA, DEFAULT}


    /**
     * Binds the views, sets up the search filter, the terms links and the number formatter, and
     * registers mMessageReceiver. It then starts the country request and the SMS Retriever,
     * creates the two progress dialogs and builds the styled texts. The receiver and the OTP
     * listener refer to dialog_new and dialog_new2, which only exist once this method reaches
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_3_new);
        handler = new Handler(this.getMainLooper());

        AnalyticsUtil.getInstance(getApplicationContext()).sendScreenEvent("Login");

        signupButton = (Button) findViewById(R.id.signup);
        signupButton2 = (Button) findViewById(R.id.signup2);
        resendButton = (TextView) findViewById(R.id.resend);
        noSmsButton = (TextView) findViewById(R.id.nosms);
        titleText = (TextView) findViewById(com.pushwoosh.R.id.text1);
        subtitleText = (TextView) findViewById(com.pushwoosh.R.id.text2);
        separatorText = (TextView) findViewById(R.id.separator_text);
        codeRecv = (TextView) findViewById(R.id.code_receive);
        resendOrNoSms = (LinearLayout) findViewById(R.id.resend_or_no_sms_layout);
        promotionTextView = (TextView) findViewById(R.id.promotion_text);
        promotionCheckBox = (CheckBox) findViewById(R.id.promotion_ask);
        termsCheckBox = (CheckBox) findViewById(R.id.terms_ask);
        // Same view id as promotionCheckBox, so checkForPush and promotionCheckBox are the same
        // checkbox.
        checkForPush = (CheckBox) findViewById(R.id.promotion_ask);
        countryList = (ListView) findViewById(R.id.country_list);
        searchLayout = (LinearLayout) findViewById(R.id.country_search_layout);
        searchCountry = (EditText) findViewById(R.id.search_country);
        countryNameTv = (TextView) findViewById(R.id.country_name);
        countryFlag = (ImageView) findViewById(R.id.country_flag);
        checkForPushLayout = (LinearLayout) findViewById(R.id.check_for_push_layout);


        // Filters by case-insensitive name prefix: with the query "un", "United States" is kept
        // because its first two letters equal the query ignoring case, while "Uruguay" is dropped.
        searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String countryText = searchCountry.getText().toString();
                int len = countryText.length();
                searchResults.clear();
                if (countryText.length() == 0) {
                    // an empty query shows all countries
                    searchResults.addAll(countriesArrayList);
                } else {
                    for (int i = 0; i < countriesArrayList.size(); i++) {
                        String temp = (countriesArrayList.get(i)).getName();
                        // The length check keeps substring from throwing when the query is longer
                        // than a country name.
                        if (len <= temp.length() && countryText.equalsIgnoreCase(temp.substring(0, len))) {
                            searchResults.add(countriesArrayList.get(i));
                        }
                    }
                }
                // adapter is null until the country response arrives, so typing earlier only
                // changes the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        termsTextView = (TextView) findViewById(R.id.terms_text);
        resendIcon = (ImageView) findViewById(R.id.resend_icon_image);
        phoneNumberText = (TextView) findViewById(R.id.phone_number_text);

        // The shown country name is a fixed default for the locale until a country is chosen or
        // preselected, and the terms text holds an HTML link built around two string resources.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            countryNameTv.setText("Estados Unidos");
            termsTextView.setText(Html.fromHtml(getResources().getString(R.string.signup_terms_text_new) + " <a href=\"https://www.signup-terms.example/terminos.php\" >" + getResources().getString(R.string.signup_terms_text2) + "</a> "));

        } else {
            countryNameTv.setText("United States");
            termsTextView.setText(Html.fromHtml(getResources().getString(R.string.signup_terms_text_new) + " <a href=\"https://www.signup-terms.example/terminos.php\" >" + getResources().getString(R.string.signup_terms_text2) + "</a>"));
        }

        // make the terms link clickable and strip its underline
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color));
        // Must run after setText, since it rebuilds the current text with its link spans replaced.
        stripUnderlines(termsTextView);


        termsTextChk = (TextView) findViewById(R.id.terms_text_checkbox);
        SpannableString ss;
        ss = new SpannableString(getResources().getString(R.string.check_to_receive_push));
        // Tapping the linked part opens the terms popup; updateDrawState drops the underline that
        // the base span would draw.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                createMultiphoneTermsDialog();
            }

            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        // start and end are fixed character offsets into the localized check_to_receive_push
        // string; editing either translation means moving them, since setSpan throws when end
        // passes the string length.
        int start, end;
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            start = 106;
            end = 151;
        } else {
            start = 72;
            end = 106;
        }
        ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextChk.setText(ss);
        termsTextChk.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colored press background that LinkMovementMethod draws
        // over the tapped link.
        termsTextChk.setHighlightColor(Color.TRANSPARENT);
        // EditText number
        numberField = (EditText) findViewById(R.id.numberfield);
        Log.d("ScreenWidth", "onCreate: " +RootActivity.SCREEN_WIDTH);
        // A screen width of 480 or less in RootActivity.SCREEN_WIDTH gets a smaller number font.
        if (RootActivity.SCREEN_WIDTH <= 480) {
            numberField.setTextSize(12);
        }
        numberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)}); // max len 14 (123) 456-7890
        // This formatter is tracked by watcherType, so the watcher swaps remove it.
        numberField.addTextChangedListener(defaultNumberWatcher);

        // defaultNumberWatcher is added here, so the first swap removes it.
        watcherType = WATCHER_TYPE.DEFAULT;
        nameField = (EditText) findViewById(R.id.namefield);
        emailField = (EditText) findViewById(R.id.emailfield);
        passwordField = (EditText) findViewById(R.id.passwordfield);
        // The keyboard's Done action submits the PIN as if the Verify button were pressed;
        // returning true consumes every editor action, including those other than Done.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onActivate(findViewById(R.id.signup2));
                }
                return true;
            }
        });
        // Shared with the rest of the dialer; this screen writes signup_country_code,
        // promotion_ask, TEMP_PIN, username, phone, name_signup and email_signup to it with
        // commit, which writes synchronously.
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);


        // Registering broadcast listener
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        // This registration with the system requires the sender to hold the BROADCAST_SMS
        // permission.
        registerReceiver(mMessageReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);
        countryName = (LinearLayout) findViewById(R.id.select_country);
        // The country row and its arrow both toggle between the country list and the form.
        countryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrShowCountryList();
            }
        });
        findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrShowCountryList();
            }
        });

        // Asynchronous: the list and the default selection appear only when onResponse runs.
        loadCountryDataFromApi();

        countryCodeText = (TextView) findViewById(R.id.text_country_code);
        if (RootActivity.SCREEN_WIDTH <= 480) {
            Util.setDpTextSize(countryCodeText, R.dimen.text_dimen_14);
        }

        phoneNumbers = new ArrayList<String>();

        check();

        // Starts on the form layout with verifyVisible false.
        showSignUpButtonBar();

        // Started once per activity creation; an arriving code is handled by the listener attached
        // inside startSmsRetriever.
        startSmsRetriever();

        dialog_new = new CustomProgressDialog(this);
        dialog_new2 = new CustomProgressDialog(this);

        Typeface tfnormal = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf");

        String text = getString(R.string.sign_up_long_text);

        SpannableStringBuilder str = new SpannableStringBuilder(text);

        // Each phrase must appear verbatim in the localized sign_up_long_text; indexOf returns -1
        // for a missing phrase, and setSpan then throws for the negative start.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            // make long distance call bold
            str.setSpan(new CustomTypefaceSpan("", tfbold), text.indexOf("Llamadas Internacionales"), text.indexOf("Llamadas Internacionales") + "Llamadas Internacionales".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // make top up bold
            str.setSpan(new CustomTypefaceSpan("", tfbold), text.indexOf("Recargas"), text.indexOf("Recargas") + "Recargas".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        } else {
            // make long distance call bold
            str.setSpan(new CustomTypefaceSpan("", tfbold), text.indexOf("long distance calls"), text.indexOf("long distance calls") + "long distance calls".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // make top up bold
            str.setSpan(new CustomTypefaceSpan("", tfbold), text.indexOf("Top-Ups"), text.indexOf("Top-Ups") + "Top-Ups".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // Despite its name, this span carries the thin typeface.
        CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", tfnormal);

        // for phone number,additional text for signup
        SpannableString phoneNumberStr = new SpannableString(getString(R.string.phone_number).replace(":", ""));
        phoneNumberStr.setSpan(boldFont, 0, phoneNumberStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // color the two parts of the resend button label
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.resend_sms));
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            // Fixed offsets split the resend_sms label into two colored parts: in Spanish
            // characters 0 to 7 get the light theme color and 9 to 11 the full theme color, in
            // English 0 to 5 and 7 to 9; the character between them keeps the default color.
            // Editing the string means moving these numbers.
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_ultra_light)), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.theme_color)), 9, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_ultra_light)), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.theme_color)), 7, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        resendButton.setText(ssb);

        FirebaseAnalyticsUtil.getInstance(this).sendFirebaseScreen(SignupActivity.this, "Signup");

        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
        appSignatureHelper.getAppSignatures();

    }

    /**
     * Starts the Play services SMS Retriever and attaches the listener that receives the parsed
     * code through SignUpSMSBroadcastReceiver. Success or failure of the start is only logged, and
     * verification can still go ahead by typing the PIN.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this)
                .startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.i("Signup-Auto", "SMS Receiver started sucessfully");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start retriever, inspect Exception for more details
                Log.i("Signup-Auto", "SMS Receiver starting failed");

            }
        });


        // The listener is attached through a static method and captures this activity. A received
        // code is written into the PIN field and committed as TEMP_PIN before verification is
        // posted, so the stored PIN is already on disk when the pinverification broadcast goes
        // out.
        SignUpSMSBroadcastReceiver.attachListener(new OtpReceivedListener() {
            @Override
            public void onOtpReceived(String otp) {
                Log.i("Signup-Auto", ">>> otp received");
                passwordField.setText(otp);
                pref.edit().putString("TEMP_PIN", otp).commit();

                handler.post(new OnActivateRunnable());
                if (dialog_new.isShowing()) {
                    dialog_new.dismiss();
                }

            }

            @Override
            public void onFailed() {
                Log.i("Signup-Auto", "onFailed");
                Toast.makeText(SignupActivity.this, "otp retrieve failed ", Toast.LENGTH_LONG).show();

            }
        });

    }


    /**
     * Shows the popup opened from the link in the push-consent text: a scrollable message and a
     * hidden title, with close, Ok and Cancel all just dismissing it. The isFinishing check avoids
     * showing a window for an activity that is going away.
     */
    private void createMultiphoneTermsDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_signup_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        TextView message = (TextView) dialog.findViewById(R.id.alert_text);
        String text = getResources().getString(R.string.signup_popup_text);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        message.setMovementMethod(new ScrollingMovementMethod());
        TextView title = (TextView) dialog.findViewById(R.id.alert_title);
        title.setText("");
        title.setVisibility(View.GONE);
        View closeButton = dialog.findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button yesButton = (Button) dialog.findViewById(R.id.buttonYes);
        yesButton.setText("Ok");
        Button noButton = (Button) dialog.findViewById(R.id.buttonNo);
        noButton.setText("Cancel");

        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        if (!isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Toggles on the list's visibility, so the list view alone decides which mode is shown.
     */
    private void hideOrShowCountryList() {
        if (countryList.getVisibility() == View.VISIBLE) {
            hideCountryList();
        } else {
            showCountryList();
        }

    }


    /**
     * Builds the country request parameters and runs the task on the thread pool executor, so it
     * does not queue behind other AsyncTasks on the default serial executor; the list comes back
     * through onResponse or onResponseWithRequestCode.
     */
    private void loadCountryDataFromApi() {
        HashMap<String, String> params = XMLPostDataCreator.createParamForSignUpCountry();
        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ignores anything that is not a list. The adapter is given a fresh copy of the list as
     * searchResults, which the search watcher later edits in place. The country at index 2 of the
     * CountryName resource, the one onItemClick formats as US, is then preselected if the API list
     * contains it.
     */
    @Override
    public void onResponse(Object response) {
        if (response instanceof ArrayList) {
            countriesArrayList = (ArrayList<Country>) response;

            searchResults = new ArrayList<>(countriesArrayList);
            Log.d(TAG, "onResponse: " + countriesArrayList.size());
            adapter = new CustomAdapter(this, R.layout.spinner_rows, searchResults);
            countryList.setAdapter(adapter);
            countryList.setOnItemClickListener(this);
            int po = countryIndexInCountryList(getResources().getStringArray(R.array.CountryName)[2]);
            if (po != -1) {
                // getChildAt may return null before the list is laid out, but onItemClick ignores
                // its view argument and reads the row from searchResults, whose order matches
                // countriesArrayList here.
                countryList.performItemClick(countryList.getChildAt(po), po, countryList.getItemIdAtPosition(po));

            }
        }
    }

    /**
     * Handles only the #APPCOUNTRY request code; it binds the list the same way as onResponse but
     * preselects nothing.
     */
    @Override
    public void onResponseWithRequestCode(Object response, String requestCode) {
        if (requestCode.equalsIgnoreCase("#APPCOUNTRY")) {
            if (response instanceof ArrayList) {
                countriesArrayList = (ArrayList<Country>) response;
                searchResults = new ArrayList<>(countriesArrayList);
                Log.d(TAG, "onResponseWithRequestCode: " + countriesArrayList.size());
                adapter = new CustomAdapter(this, R.layout.spinner_rows, searchResults);
                countryList.setAdapter(adapter);
                countryList.setOnItemClickListener(this);

            }
        }
    }

    /**
     * Tries each location provider's last known fix, reverse-geocodes it to one address, and
     * selects that country in the list, falling back to the CountryName entry at index 2 when the
     * API list lacks it. It stops after the first provider that yields an address; a provider with
     * no fix or a geocoder IOException moves on to the next, and if none yields an address nothing
     * is selected.
     */
    private void getCountryName() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();

        Address address;
        Geocoder geocoder = new Geocoder(getApplicationContext());
        List<Address> listAddresses = null;

        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);

            if (location == null)
                continue;

            try {
                listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (listAddresses != null && listAddresses.size() > 0) {
                    Log.d(TAG, "getCountryName: address size " + listAddresses.size());
                    address = listAddresses.get(0);
                    String country = address.getCountryName();
                    Log.d(TAG, "getCountryName: " + country);
                    int pos = countryIndexInCountryList(country);
                    if (pos != -1) {
                        countryList.performItemClick(countryList.getChildAt(pos), pos, countryList.getItemIdAtPosition(pos));

                    } else {

                        int po = countryIndexInCountryList(getResources().getStringArray(R.array.CountryName)[2]);
                        if (po != -1) {
                            countryList.performItemClick(countryList.getChildAt(po), po, countryList.getItemIdAtPosition(po));
                        }
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private boolean countryListContainsCountry(String country) {

        return false;
    }

    /**
     * Case-insensitive exact match against countriesArrayList, returning the first matching index
     * or -1; the result is a position in the full list, not in searchResults.
     */
    private int countryIndexInCountryList(String country) {
        for (int i = 0; i < countriesArrayList.size(); i++) {
            if (country.equalsIgnoreCase(countriesArrayList.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Checks for an update on every resume, so the dialog can appear again each time the screen
     * returns; a mandatoryUpdate of 1 selects the mandatory form.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Util.isUpdateAvailable()) {
            if (SIPProvider.getStunInfo().mandatoryUpdate == 1) {
                Log.i("App-update", "show dialog for mandatory update");
                createUpdateDialog(true);
            } else {
                Log.i("App-update", "show dialog for optional update");
                createUpdateDialog(false);
            }
        }
    }

    /**
     * Builds an update prompt that neither the back key nor an outside tap can dismiss. In the
     * mandatory form the close button also calls exit; the update button opens autoUpdateUrl with
     * ACTION_VIEW and then dismisses. In Spanish both buttons get a smaller font.
     */
    private void createUpdateDialog(final boolean mandatory) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_update);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        String title, message, CloseButtonText, UpdateButtonText;
        if (mandatory) {
            title = getString(R.string.update_required);
            message = getString(R.string.update_required_message);
            CloseButtonText = getString(R.string.close_app);
            UpdateButtonText = getString(R.string.update_now);
        } else {
            title = getString(R.string.update_available);
            message = getString(R.string.update_available_message);
            CloseButtonText = getString(R.string.not_now_update);
            UpdateButtonText = getString(R.string.update_tigo);
        }

        TextView messageText = (TextView) dialog.findViewById(R.id.alert_text);
        messageText.setText(message);
        TextView titleText = (TextView) dialog.findViewById(R.id.alert_title);
        titleText.setText(title);

        Button CloseButton = (Button) dialog.findViewById(R.id.buttonClose);
        CloseButton.setText(CloseButtonText);
        CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mandatory) {
                    exit();
                }
            }
        });

        Button UpdateButton = (Button) dialog.findViewById(R.id.buttonUpdate);
        UpdateButton.setText(UpdateButtonText);
        UpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SIPProvider.getStunInfo().autoUpdateUrl.toString()));
                startActivity(intent);
                dialog.dismiss();
            }
        });

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            UpdateButton.setTextSize(15);
            CloseButton.setTextSize(15);
        }

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Sends a single key and value as an extra on the local splash_intent action.
     */
    private void sendIntentMessageofSPlash(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
    }

    /**
     * Country names from the CountryName resource; entries 0 and 2 of this array are the names
     * onItemClick compares against.
     */
    public String[] loadSpinnerData() {
        return getResources().getStringArray(R.array.CountryName);
    }


    /**
     * Scans the CountryNameAndCode resource, whose entries are a name and a code separated by a
     * comma, for an exact, case-sensitive name match; for an entry "Chile,56" and s equal to
     * "Chile" it returns "56". Returns null when no entry matches.
     */
    public String getcountryCode(String s) {
        String[] CountryNameAndCode = getResources().getStringArray(R.array.CountryNameAndCode);
        String code = null;
        for (int i = 0; i < CountryNameAndCode.length; i++) {
            String[] countryCode = CountryNameAndCode[i].split(",");
            if (countryCode[0].equals(s)) {
                code = countryCode[1];
                break;
            }
        }
        return code;
    }

    /**
     * Sets the list's height to fit every row: each row is measured with an unspecified height,
     * and the dividers between rows are added. Example: three rows measuring 40 each with a
     * divider of 1 give 120 + 1 × 2 = 122. One view is reused as convertView across the loop.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View childView = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            childView = adapter.getView(i, childView, listView);
            if (i == 0) {
                childView.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            childView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += childView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Country country = searchResults.get(position);

        String countryName = country.getName();
        selectedCountryCode = country.getCountryCode();
        countryCodeText.setText("+" + selectedCountryCode);
        countryCodeText.setVisibility(View.VISIBLE);
        countryNameTv.setText(countryName);
        countryFlag.setVisibility(View.VISIBLE);

        String englishCountryName = Util.getCountryNameInEnglish(countryName);
        com.elvalio.itelmobiledialer.util.Country countryData = CountryInfoProvider.countryNameToCountry.get(englishCountryName);
        if (countryData != null) {
            countryFlag.setImageResource(countryData.flagDrawableId);
        }
        hideCountryList();
        // Names are compared with CountryName resource entries ignoring case, so an API name
        // spelled differently falls through to the last branch.
        if (countryName.equalsIgnoreCase(getResources().getStringArray(R.array.CountryName)[2])) {

            Log.i("SignupActivity", "United States America");

            if (watcherType == WATCHER_TYPE.DEFAULT) {
                numberField.removeTextChangedListener(defaultNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.US) {
                numberField.removeTextChangedListener(usNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.CA) {
                numberField.removeTextChangedListener(caNumberWatcher);
            }
            numberField.addTextChangedListener(usNumberWatcher);
            watcherType = WATCHER_TYPE.US;

        } else if (countryName.equalsIgnoreCase(getResources().getStringArray(R.array.CountryName)[0])) {

            if (watcherType == WATCHER_TYPE.DEFAULT) {
                numberField.removeTextChangedListener(defaultNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.US) {
                numberField.removeTextChangedListener(usNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.CA) {
                numberField.removeTextChangedListener(caNumberWatcher);
            }
            numberField.addTextChangedListener(caNumberWatcher);
            watcherType = WATCHER_TYPE.CA;

        } else {

            if (watcherType == WATCHER_TYPE.DEFAULT) {
                numberField.removeTextChangedListener(defaultNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.US) {
                numberField.removeTextChangedListener(usNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.CA) {
                numberField.removeTextChangedListener(caNumberWatcher);
            }
            // Countries other than the two checked above also get usNumberWatcher on this path.
            numberField.addTextChangedListener(usNumberWatcher);
            watcherType = WATCHER_TYPE.US;

        }
    }


    /**
     * Returns to the form: hides the list and the search box, shows the form controls, and clears
     * the search text so the filter lists every country next time.
     */
    private void hideCountryList() {
        countryList.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        findViewById(R.id.editbar).setVisibility(View.VISIBLE);
        termsTextView.setVisibility(View.VISIBLE);
        checkForPushLayout.setVisibility(View.VISIBLE);
        signupButton.setVisibility(View.VISIBLE);
        searchCountry.setText("");
    }

    /**
     * Shows the list and the search box and hides the form parts, including bar_below_edit_bar.
     */
    private void showCountryList() {
        countryList.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.editbar).setVisibility(View.GONE);
        findViewById(R.id.bar_below_edit_bar).setVisibility(View.GONE);
        termsTextView.setVisibility(View.GONE);
        checkForPushLayout.setVisibility(View.GONE);
        signupButton.setVisibility(View.GONE);
    }

    /**
     * Records the SIM country ISO code and takes the device's line numbers from TelephonyInfo as
     * they are.
     */
    private void detectLineNumbersOld() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager.getSimCountryIso();
        countryCode = iso;
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
        phoneNumbers = telephonyInfo.getNumbers();
    }

    /**
     * Records the SIM country ISO code and, when CountryCodes knows it, strips that country's
     * dialing code from each detected line number. With dialing code "1", "+15551234567" becomes
     * "5551234567"; an entry without the code is left exactly as it was, leading plus included. An
     * unknown ISO code returns before phoneNumbers is replaced.
     */
    private void detectLineNumbers() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        String iso = manager.getSimCountryIso();
        countryCode = iso;

        int index = CountryCodes.getIndexOfArrayFromCountryISOCode(countryCode);
        if (index == -1) {
            return;
        }
        String countryDialingCode = CountryCodes.countryDialingCodes[index];


        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
        phoneNumbers = telephonyInfo.getNumbers();
        if (phoneNumbers != null) {
            for (int i = 0; i < phoneNumbers.size(); i++) {
                String num = phoneNumbers.get(i);
                if (num.startsWith("+")) {
                    num = num.substring(1);
                }
                if (num.startsWith(countryDialingCode)) {
                    num = num.substring(countryDialingCode.length());
                    phoneNumbers.set(i, num);
                }
            }
        }


    }

    /**
     * Reads the display height, using getSize from API 13 on and the older getHeight before that.
     */
    @SuppressLint("NewApi")
    private void check() {
        Display display = getWindowManager().getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();  // deprecated
        }
    }

    /**
     * Unregisters from both managers, matching the two registrations in onCreate.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(SignupActivity.this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Shows the form layout and hides the verify layout; verifyVisible follows which one is
     * showing.
     */
    private void showSignUpButtonBar() {
        verifyVisible = false;
        findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.signup_layout_1).setVisibility(View.VISIBLE);
        findViewById(R.id.scroll_layout_two).setVisibility(View.GONE);
        findViewById(R.id.signup_layout_2).setVisibility(View.GONE);
    }

    /**
     * Shows the verify layout with the PIN field and the resend options, and hides the form.
     */
    private void showResendButtonBar() {
        verifyVisible = true;
        findViewById(R.id.scroll_layout).setVisibility(View.GONE);
        findViewById(R.id.signup_layout_1).setVisibility(View.GONE);
        findViewById(R.id.scroll_layout_two).setVisibility(View.VISIBLE);
        findViewById(R.id.signup_layout_2).setVisibility(View.VISIBLE);
    }

    /**
     * Checks name, then email, then number, showing one dialog for the first failure and returning
     * false; only emptiness of the number is checked here, and its length is checked later by
     * toInternationalNumber.
     */
    private boolean validateUserInput() {
        if (nameField.getText().length() == 0) {
            Util.showCommonDialogWithDoneButtonGreen(this, "", getString(R.string.empty_name_alert));
            return false;
        }
        if ((emailField.getText().length() == 0) || !isValidEmail(emailField.getText().toString())) {
            Util.showCommonDialogWithDoneButtonGreen(this, "", getString(R.string.empty_email_alert));
            return false;
        }
        if (numberField.getText().length() == 0) {

            Util.showCommonDialogWithDoneButtonGreen(this, "", getString(R.string.empty_number_alert));
            return false;
        }
        return true;
    }

    /**
     * Null is invalid; otherwise the whole text must match the platform's email pattern.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Validates the form and builds number from the code shown in countryCodeText and the digits
     * typed. It then either asks to send an SMS from the phone or shows the confirmation popup
     * whose Yes posts OnSignupRunnable. Nothing is sent when the dialer is not initialized.
     */
    public void onSignUp(View view) {

        showSignUpButtonBar();
        if (!validateUserInput()) {
            return;
        }

        String countryCode = "", phone = "";

        // The code is shown with a leading plus, which substring(1) drops; if the field is empty
        // the code stays empty.
        if (countryCodeText.length() >= 1) {
            countryCode = countryCodeText.getText().toString().trim().substring(1);
        }
        phone = numberField.getText().toString().replaceAll("\\D", "");

        Log.d("SignUp", "onSignUp: country code " + countryCode);
        pref.edit().putString("signup_country_code", countryCode).commit();
        // A leading zero of the national number is dropped only when the code ends in 0: code "20"
        // with phone "0101234567" gives "20101234567", while code "1" with "2025550100" gives
        // "12025550100".
        number = countryCode + (countryCode.endsWith("0") && phone.startsWith("0") ? phone.substring(1) : phone);
        name = nameField.getText().toString();
        email = emailField.getText().toString();
        if (!ApplicationState.getInitializationState()) {
            Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
        } else {
            if (SIPProvider.sendSMSFromPhone) {
                // removeDialog discards the cached managed dialog, so showDialog builds a fresh
                // one.
                removeDialog(CONFIRM_SMS_SEND);
                showDialog(CONFIRM_SMS_SEND);
            } else {
                // Fewer than 8 digits in total is rejected here, before any request is sent.
                String internationalNumber = toInternationalNumber(number.replaceAll("\\D", ""));
                if (internationalNumber == null) {
                    Util.showCommonDialogWithDoneButtonGreen(this, "", getString(R.string.invalid_number));
                    return;
                }
                FirebaseAnalyticsUtil.getInstance(SignupActivity.this).sendFirebaseScreen(SignupActivity.this, "SignUp - SMS Confirmation (Popup)");
                createTIGOConfirmSignupDialog(0, String.format(getString(R.string.signup_message_send_pass_by_sms), internationalNumber));
                // The promotion choice is saved when the popup appears, before the user confirms.
                if (promotionCheckBox.isChecked()) {
                    pref.edit().putBoolean("promotion_ask", true).commit();
                } else {
                    pref.edit().putBoolean("promotion_ask", false).commit();
                }

            }
        }
    }

    // returns null for numbers shorter than 8 digits
    String toInternationalNumber(String phoneNo) {
        // Example: "12025550100" has 11 digits and becomes "+12025550100"; "1234567" has 7 and
        // yields null.
        if (phoneNo.length() < 8) {
            return null;
        }
        return "+" + phoneNo.replaceAll("\\D", "");
    }

    /**
     * Returns to the form so the number can be submitted again, and clears smsAckReceived so that
     * a new acknowledgement can be told apart from the old one.
     */
    public void onResend(View view) {
        AnalyticsUtil.getInstance(this).sendLoginVerificationClickEvent("Verify SMS button", "SMS");
        smsAckReceived = false;
        showSignUpButtonBar();
    }


    public void onVoice(View view) {

        createCallVoiceDialog();


    }

    /**
     * Asks before requesting a voice call with the PIN; Yes logs the choice and broadcasts a
     * voicecall request to the dialer. The number shown comes from the last onSignUp.
     */
    private void createCallVoiceDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        String internationalNumber = toInternationalNumber(number.replaceAll("\\D", ""));
        String message = String.format(getString(R.string.signup_message_send_pass_by_ivr), internationalNumber);
        TextView alertMessage = (TextView) dialog.findViewById(R.id.alert_text);
        alertMessage.setText(message);
        Util.setDpTextSize(alertMessage, R.dimen.text_dimen_16);


        Button yesButton = (Button) dialog.findViewById(R.id.buttonYes);
        Button noButton = (Button) dialog.findViewById(R.id.buttonNo);

        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                AnalyticsUtil.getInstance(getApplicationContext()).sendLoginVerificationClickEvent("Verify Call me instead button ", "Voice Call");
                sendIntentMessageToDialer("requesttype", "voicecall");
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Parses with US as the default region and returns the national form, so "2025550100" becomes
     * "(202) 555-0100"; input that cannot be parsed is returned unchanged.
     */
    private String formatNumber(String phoneNumber) {

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String parsedNumber = phoneNumber;
        Phonenumber.PhoneNumber number = null;
        try {
            number = phoneNumberUtil.parse(phoneNumber, "US");
            parsedNumber = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return parsedNumber;
    }

    /**
     * Clears the PIN field first so the rejected PIN is not submitted again, then shows the
     * invalid-PIN dialog; closing it returns to the form layout.
     */
    private void createInvalidCodeDialog() {
        passwordField.setText("");

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_invalid_code);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        TextView message = (TextView) dialog.findViewById(R.id.alert_text);
        message.setText(getString(R.string.invalid_password));
        Util.setDpTextSize(message, R.dimen.text_dimen_18);
        message.setVisibility(View.VISIBLE);

        Util.setDpTextSize((TextView) dialog.findViewById(R.id.alert_title), R.dimen.text_dimen_18);
        Button closeButton = (Button) dialog.findViewById(R.id.buttonClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showSignUpButtonBar();
            }
        });


        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Confirms the number before requesting the SMS; Yes checks the network again and then posts
     * OnSignupRunnable, while No only dismisses.
     */
    private void createTIGOConfirmSignupDialog(int status, String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_sign_up_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);


        TextView messageText = (TextView) dialog.findViewById(R.id.alert_text);
        messageText.setText(message);
        Util.setDpTextSize(messageText, R.dimen.text_dimen_16);


        Button yesButton = (Button) dialog.findViewById(R.id.buttonYes);
        Button noButton = (Button) dialog.findViewById(R.id.buttonNo);
        TextView extraInfo = (TextView) dialog.findViewById(R.id.extra_info);
        extraInfo.setText(getString(R.string.sms_charge_may_apply));

        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (!Util.isNetworkAvailableInSignUp(getApplicationContext())) {
                    Util.showNoInternetDialog(SignupActivity.this);
                    return;
                }


                handler.post(new OnSignupRunnable());
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Requires a non-empty PIN and a network. It commits the PIN as TEMP_PIN before posting
     * verification, so it is stored when the pinverification broadcast goes out, and records the
     * click time in PromoWebViewActivity's static field.
     */
    public void onActivate(View view) {

        if (passwordField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
            return;
        }

        if (!Util.isNetworkAvailableInSignUp(getApplicationContext())) {
            Util.showNoInternetDialog(SignupActivity.this);
            return;
        }
        pref.edit().putString("TEMP_PIN", passwordField.getText().toString()).commit();
        PromoWebViewActivity.signUpVerifyButtonClickTimeMills = System.currentTimeMillis();
        handler.post(new OnActivateRunnable());
    }


    /**
     * Legacy managed dialogs: each id is built once and reused until removeDialog, so a message
     * that embeds number keeps the value from its first showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // Yes calls exit; No just closes the dialog.
            case EXIT:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exit();
                            }
                        }
                        )
                        .setNegativeButton(R.string.no_button, null)
                        .create();

            // OK requests a voice call from the dialer side; Cancel clears the number field.
            case DIALOG_PIN:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), number, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendIntentMessageToDialer("requesttype", "voicecall");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                numberField.setText("");
                            }
                        })
                        .create();
            // OK posts OnSignupRunnable; Cancel dismisses the cached dialog.
            case CONFIRM_SIGNUP:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), number))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.post(new OnSignupRunnable());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismissDialog(CONFIRM_SIGNUP);
                            }
                        }).create();
            case CONFIRM_SMS_SEND:
                return new AlertDialog.Builder(SignupActivity.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.continue_button)
                        .setMessage(R.string.signup_message_want_to_send_sms)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            // Posting to a new Handler created on this thread defers the send
                            // until the click handling has returned.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendSMSMessage();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismissDialog(CONFIRM_SMS_SEND);
                            }
                        }).create();
        }
        return null;
    }

    /**
     * Sends a text holding the IMEI to a fixed destination. Only when sendTextMessage does not
     * throw does it toast and post OnSignupRunnable; any exception ends with a retry toast and no
     * signup request.
     */
    private void sendSMSMessage() {
        String imei = "IMEI:" + Util.getIMEI(this);
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage("01700000000", null, imei, null, null);
            Toast.makeText(getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
            handler.post(new OnSignupRunnable());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Runs once per activity, guarded by isSignupSuccessActionDone. It shows a centered toast,
     * styled only when the toast still has a view, and sets flag so a pending verification timer
     * does not report an invalid PIN. It opens the registration splash page, asks the splash side
     * to set up tabs, logs the completion to the analytics libraries and finishes.
     */
    private void doSignupSuccessfulAction() {
        if (isSignupSuccessActionDone == false) {
            isSignupSuccessActionDone = true;
        } else {
            return;
        }
        Log.i("signup-test", "doSignupSuccessfulAction ");
        Toast toast = Toast.makeText(this, R.string.signup_success, Toast.LENGTH_LONG);
        View view = toast.getView();
        if (view != null) {
            view.setBackgroundResource(R.drawable.alert_dialog_background);
            TextView text = (TextView) view.findViewById(android.R.id.message);
            text.setPadding(20, 20, 20, 20);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        //show registration splash page
        flag = true;
        Intent intent = new Intent(this, SipRegistrationSplashPage.class);
        intent.putExtra("from_signup_page", true);
        RootActivity.isRegistrationSplashPageShown = true;
        startActivity(intent);
        sendIntentMessageToSetupTabs();

        Tune.getInstance().measureEvent("First Login_Registration");
        AppEventsLogger.newLogger(this).logEvent("First Login_Registration");

        // The tracker label uses at most the last four characters of the stored username:
        // "12025550100" gives "Number_0100", and a value of four characters or fewer is used
        // whole.
        String s = pref.getString("username", "");
        if (s.length() > 4)
            s = s.substring(s.length() - 4, s.length());

        Tracker tracker = ((MyApplication) getApplication()).getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("First Login_Registration")
                .setAction("Login/Registration Completed Successfully")
                .setLabel("Number_" + s)
                .build());

        finish();
    }

    /**
     * Every request to the dialer side goes out on this one local action with a single key and
     * value extra.
     */
    private void sendIntentMessageToDialer(String strkey, String strvalue) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(strkey, strvalue);
        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
    }


    /**
     * Any pause during PIN verification, even a brief switch away, is reported as an abandoned
     * verification.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isVerifyLoaderBeingShown) {
            AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Tigo Internacional verification (Register PIN) Abandoned");
        }
    }

    /**
     * Dismisses and forgets the dialog, so a second call does nothing.
     */
    private void hideActivationProgressDialog() {
        if (activationProgressDialog != null) {
            activationProgressDialog.dismiss();
            activationProgressDialog = null;
        }
    }

    /**
     * Shows an indeterminate progress dialog and keeps it in the field for
     * hideActivationProgressDialog.
     */
    private void showActivationProgressDialog() {
        activationProgressDialog = ProgressDialog.show(this, "", getString(R.string.singup_in_progress), true);
    }

    /**
     * Saves the digits of number as username and phone together with name and email, shows
     * dialog_new, starts a 6-second timer and broadcasts the signup request, then switches to the
     * verify layout right away.
     */
    private class OnSignupRunnable implements Runnable {
        @Override
        public void run() {

            pref.edit().putString("username", number.replaceAll("\\D", "")).putString("phone", number.replaceAll("\\D", ""))
                    .putString("name_signup", name).putString("email_signup", email).commit();
            dialog_new.show();

            // Ticks are ignored; after 6 seconds the verify layout is shown again unless an
            // stk_failed reply arrived, and the progress dialog is closed if a reply has not
            // closed it already. The new timer replaces whatever the shared timer field held.
            timer = new CountDownTimer(6000, 2000) {

                public void onFinish() {
                    if (stkFailed == false) {
                        showResendButtonBar();
                    }
                    if (dialog_new.isShowing()) {
                        dialog_new.dismiss();
                    }
                }

                public void onTick(long millisUntilFinished) {

                }
            }.start();

            sendIntentMessageToDialer("requesttype", "signup");
            showResendButtonBar();
        }
    }

    private void sendIntentMessageToSetupTabs() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("call_tab_setup", "");
        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
    }


    /**
     * Marks verification as started, shows dialog_new2, starts a 6-second timer and broadcasts
     * pinverification; the timer and the replies in mMessageReceiver decide the outcome through
     * activationStarted and flag.
     */
    private class OnActivateRunnable implements Runnable {
        @Override
        public void run() {
            activationStarted = true;
            Log.d("Signup", "OnActivateRunnable");
            isVerifyLoaderBeingShown = true;
            dialog_new2.show();

            timer = new CountDownTimer(6000, 3000) {

                public void onTick(long millisUntilFinished) {
                    // A failed reply cleared activationStarted, so the wait ends here rather than
                    // at onFinish.
                    if (activationStarted == false) {
                        // This cancels this timer itself, whichever timer the shared field holds.
                        cancel();

                        // flag is still false unless success already arrived, in which case
                        // nothing is shown.
                        if (flag == false) {
                            createInvalidCodeDialog();
                            showResendButtonBar();
                            if (dialog_new2.isShowing()) {
                                isVerifyLoaderBeingShown = false;
                                dialog_new2.dismiss();
                            }
                            flag = false;
                        }
                    }
                }

                // No success within 6 seconds counts as a wrong PIN: the invalid-code dialog
                // appears, the verify layout stays up and the loader closes.
                public void onFinish() {

                    if (flag == false) {
                        createInvalidCodeDialog();
                        showResendButtonBar();
                        if (dialog_new2.isShowing()) {
                            isVerifyLoaderBeingShown = false;
                            dialog_new2.dismiss();
                        }
                        flag = false;
                    }
                }
            }.start();
            // Sent after the loader and the timer are in place, so a quick reply finds both.
            sendIntentMessageToDialer("requesttype", "pinverification");
        }
    }

    /**
     * Builds, but does not show, a borderless dialog with the given text; the caller shows it.
     */
    public Dialog getProgressDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.tigo_progress);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView messageText = (TextView) dialog.findViewById(R.id.alert_text);
        messageText.setText(message);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Shows a message dialog that its underlined button or an outside tap dismisses; nothing is
     * shown while the activity is finishing.
     */
    public void showDialogWithMessage(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_message_new_2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView messageText = (TextView) dialog.findViewById(R.id.alert_text);
        messageText.setText(message);

        Button button = (Button) dialog.findViewById(R.id.alert_button);
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Back opens the exit confirmation; the method returns false for every key, back included, and
     * takes no other action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean eventConsumed = false;
        KeyCharacterMap kmap =
                KeyCharacterMap.load(keyEvent.getDeviceId());

        int keyCharacter = kmap.getNumber(keyCode); //Returns the number character corresponding to the given key code.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            createTIGOAppExitDialog(R.string.exit_title, R.string.app_exit_dialog);
            return eventConsumed;
        }
        return eventConsumed;
    }

	/**
	 * Exit confirmation: Yes logs an abandoned verification when the verify layout is showing and
	 * then exits the app; No only dismisses.
	 */
	private void createTIGOAppExitDialog(final int title, int message) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(R.layout.alert_dialog_exit);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		TextView messageText = (TextView)dialog.findViewById(R.id.alert_text);
        messageText.setText(message);
		TextView textTitle = (TextView)dialog.findViewById(R.id.alert_title);
        textTitle.setText(title);
		Button yesButton = (Button)dialog.findViewById(R.id.buttonYes);
		Button noButton = (Button)dialog.findViewById(R.id.buttonNo);

		yesButton.setOnClickListener(new View.OnClickListener()
			{
		     public void onClick(View v) {
		    	 dialog.dismiss();
                 if (verifyVisible) {
                     AnalyticsUtil.getInstance(getApplicationContext()).sendEvent("Tigo Internacional verification (Register PIN) Abandoned");
                 }
		    	 exit();
		     }
		});
		
		noButton.setOnClickListener(new View.OnClickListener()
			{
	         public void onClick(View v) {
	          dialog.dismiss();

	         }
		});
		
		dialog.show();
	}

    /**
     * Asks the dialer side, on its local action, to restart the SIP provider.
     */
    private synchronized void restartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);

    }

    /**
     * Asks the dialer side, on its local action, to start SIP registration again.
     */
    private synchronized void restartSipRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
    }

    /**
     * Broadcasts an exit extra on splash_intent, then finishes this screen.
     */
    private void exit() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
        finish();
    }


    /**
     * Uses the SIM country ISO code to find the country in the CountryCodes arrays, shows its
     * dialing code, and attaches the matching formatter. autoDetected becomes true only when the
     * code is known; an empty or unknown code returns after the line numbers have been read,
     * leaving the code text unchanged.
     */
    private void detectCountry() {
        autoDetected = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager.getSimCountryIso();
        countryCode = iso;

        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
        phoneNumbers = telephonyInfo.getNumbers();

        if (countryCode == null || countryCode.length() == 0) {
            return;
        }

        int index = CountryCodes.getIndexOfArrayFromCountryISOCode(countryCode);
        if (index == -1) {
            return;
        }
        Drawable countryFlag = getResources().getDrawable(CountryCodes.countryFlags[index]);
        countryFlag.setBounds(0, 0, 60, 40);
        countryCodeText.setText("+" + CountryCodes.countryDialingCodes[index]);
        autoDetected = true;
        Log.i("SignupActivity", "detectCountry.....");

        if (CountryCodes.countryNames[index].equals("United States")) {
            Log.i("SignupActivity", "United Sates");
            if (watcherType == WATCHER_TYPE.DEFAULT) {
                numberField.removeTextChangedListener(defaultNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.US) {
                numberField.removeTextChangedListener(usNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.CA) {
                numberField.removeTextChangedListener(caNumberWatcher);
            }
            numberField.addTextChangedListener(usNumberWatcher);
            watcherType = WATCHER_TYPE.US;
        } else if (CountryCodes.countryNames[index].equals("Canada")) {
            if (watcherType == WATCHER_TYPE.DEFAULT) {
                numberField.removeTextChangedListener(defaultNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.US) {
                numberField.removeTextChangedListener(usNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.CA) {
                numberField.removeTextChangedListener(caNumberWatcher);
            }
            numberField.addTextChangedListener(caNumberWatcher);
            watcherType = WATCHER_TYPE.CA;
        } else {
            if (watcherType == WATCHER_TYPE.DEFAULT) {
                numberField.removeTextChangedListener(defaultNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.US) {
                numberField.removeTextChangedListener(usNumberWatcher);
            } else if (watcherType == WATCHER_TYPE.CA) {
                numberField.removeTextChangedListener(caNumberWatcher);
            }
            // Unlike onItemClick, countries other than the two checked above get
            // defaultNumberWatcher here.
            numberField.addTextChangedListener(defaultNumberWatcher);
            watcherType = WATCHER_TYPE.DEFAULT;
        }
    }


    /**
     * Handles two kinds of result: a number picked from several line numbers fills the number
     * field and blocks focus on it, and anything else is read as a country pick whose CountryCode
     * extra indexes the parallel CountryCodes arrays. A null data intent is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) return;

        if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            number = data.getStringExtra("NumberPicked");
            numberField.setText(number);
            numberField.setFocusable(false);
        } else {

            countryCode = data.getStringExtra("CountryCode");
            int index = CountryCodes.getIndexOfArrayFromCountryDialingCode(countryCode);
            Drawable countryFlag = getResources().getDrawable(CountryCodes.countryFlags[index]);
            countryFlag.setBounds(0, 0, 60, 40);


            if (requestCode == PICK_COUNTRY_CODE && resultCode == RESULT_OK) {
                String code = data.getStringExtra("CountryCode");
                // A picked code of "121" is shown as "1".
                if (code.equals("121")) {
                    code = "1";
                }

                countryCodeText.setText("+" + code);
                Log.i("SignupActivity", "PICK_COUNTRY_CODE");
                if (CountryCodes.countryNames[index].equals("United States")) {
                    if (watcherType == WATCHER_TYPE.DEFAULT) {
                        numberField.removeTextChangedListener(defaultNumberWatcher);
                    } else if (watcherType == WATCHER_TYPE.US) {
                        numberField.removeTextChangedListener(usNumberWatcher);
                    } else if (watcherType == WATCHER_TYPE.CA) {
                        numberField.removeTextChangedListener(caNumberWatcher);
                    }
                    numberField.addTextChangedListener(usNumberWatcher);
                    watcherType = WATCHER_TYPE.US;
                } else if (CountryCodes.countryNames[index].equals("Canada")) {
                    Log.i("SignupActivity", "Canada");
                    if (watcherType == WATCHER_TYPE.DEFAULT) {
                        numberField.removeTextChangedListener(defaultNumberWatcher);
                    } else if (watcherType == WATCHER_TYPE.US) {
                        numberField.removeTextChangedListener(usNumberWatcher);
                    } else if (watcherType == WATCHER_TYPE.CA) {
                        numberField.removeTextChangedListener(caNumberWatcher);
                    }
                    numberField.addTextChangedListener(caNumberWatcher);
                    watcherType = WATCHER_TYPE.CA;
                } else {
                    Log.i("SignupActivity", "Other Countries");
                    if (watcherType == WATCHER_TYPE.DEFAULT) {
                        numberField.removeTextChangedListener(defaultNumberWatcher);
                    } else if (watcherType == WATCHER_TYPE.US) {
                        numberField.removeTextChangedListener(usNumberWatcher);
                    } else if (watcherType == WATCHER_TYPE.CA) {
                        numberField.removeTextChangedListener(caNumberWatcher);
                    }
                    numberField.addTextChangedListener(defaultNumberWatcher);
                    watcherType = WATCHER_TYPE.DEFAULT;
                }
            }
        }
    }


    /**
     * Keeps the same list object it was given, which onResponse passes as searchResults, so
     * in-place filtering shows after notifyDataSetChanged and getCount follows it. Each row is
     * inflated fresh, without reusing convertView.
     */
    public class CustomAdapter extends ArrayAdapter<ArrayList<Country>> {
        private ArrayList<Country> countries;

        public CustomAdapter(Context context, int layoutResourceId, ArrayList objects) {
            super(context, layoutResourceId, objects);
            this.countries = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "[CustomAdapter] getDropDownView position = " + position );
            View mySpinner = getLayoutInflater().inflate(R.layout.spinner_rows, parent, false);
            removeDividers(parent);
            TextView country = (TextView) mySpinner.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                country.setTextSize(14);
            }
            country.setText(countries.get(position).getName());
            ImageView countryFlag = (ImageView) mySpinner.findViewById(R.id.image);
            String englishCountryName = Util.getCountryNameInEnglish(countries.get(position).getName());
            com.elvalio.itelmobiledialer.util.Country countryData = CountryInfoProvider.countryNameToCountry.get(englishCountryName);
            if (countryData != null) {
                countryFlag.setImageResource(countryData.flagDrawableId);
            }
            return mySpinner;
        }

        private void removeDividers(View listView) {
            if (listView instanceof ListView) {
                (((ListView) listView)).setDividerHeight(0);
            }
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // custom view for selected
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View mySpinner = getLayoutInflater().inflate(R.layout.drop_down, parent, false);
            Log.i(TAG, "[CustomAdapter] getCustomView " );
            ImageView mainImage = (ImageView) mySpinner.findViewById(R.id.image);
            TextView main_text = (TextView) mySpinner.findViewById(R.id.country);
            if (RootActivity.SCREEN_WIDTH <= 480) {
                main_text.setTextSize(14);
            }

            main_text.setText(countries.get(position).getName());
            String countryName = Util.getCountryNameInEnglish(countries.get(position).getName());


            com.elvalio.itelmobiledialer.util.Country countryData = CountryInfoProvider.countryNameToCountry.get(countryName);
            if (countryData != null)
                mainImage.setImageResource(countryData.flagDrawableId);


            return mySpinner;
        }

    }


    /**
     * Copies the text, replaces each URLSpan with one that keeps its URL and range but draws no
     * underline, and sets the copy back on the view.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Keeps URLSpan's link behaviour and turns the underline off when drawn.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
