/*
 * Runs as the long-lived background service that owns the SIP provider, feeds it phone, network,
 * contact and push events, and reports results back to the screens through local broadcasts.
 * onCreate builds a background HandlerThread whose looper backs mServiceHandler, which is where
 * blocking work and ordered tasks are run. It then registers the receivers and observers and
 * starts the SIP provider. Screens send commands as extras on one local broadcast that
 * mMessageReceiver dispatches to the call, messaging, group and registration methods; the SIP
 * provider calls back into the public methods, which store data through DataHelper and broadcast
 * UI updates. The static mService gives ServiceHandler and static helpers the live instance, so it
 * is set in onCreate and cleared in onDestroy. The HTTPS web-service requests share the request
 * fields and serviceType, which processMultiphoneWebServiceResponse reads to choose how to parse
 * each reply.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pushwoosh.Pushwoosh;
import com.elvalio.itelmobiledialer.calllog.CallLogObserver;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.TIGORateInfo;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.ims.ProfilePicUploadDownloadHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.itelmobiledialer.util.HTTPUtil;
import com.elvalio.itelmobiledialer.util.MyApplication;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import com.elvalio.itelmobiledialer.util.MySSLSocketFactory;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.mobiledialer.dialer.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class DialerService extends Service {

    /**
     * Extra key carried by the alarm PendingIntent built in onCreate; when the alarm fires,
     * onStartCommand sees this key and posts stopRegistration to the handler thread, pausing SIP
     * registration.
     */
    public static final String STOP_REGISTRATION_UNPUBLISH = "stop_registration_and_unpublish";
    /**
     * Extra key checked first in onStartCommand; when present, the service briefly wakes the
     * device, sends a fresh registration and then either restarts or resumes the SIP provider
     * depending on its liveness.
     */
    public static final String GOT_PUSH = "got_push";
    /**
     * Numeric registration and call states 1 to 9 that getSipString turns into display strings;
     * they are declared out of numeric order, so read the values rather than the order when adding
     * a state.
     */
    public static final int unregistered = 2;
    public static final int registering = 1;
    public static final int registered = 3;
    public static final int invalid_code = 5;
    public static final int invalid_login = 7;
    public static final int call_progressing = 8;
    public static final int connected = 4;
    public static final int incoming_call = 6;
    public static final int tigo_connecting = 9;
    /**
     * Used both as an extra key inside mMessageReceiver and as a public constant so other classes
     * can build the rate-duration request broadcast with the same key.
     */
    public static final String GET_RATE_DURATION = "get_rate_duration";
    /**
     * 3 * 60 * 1000 = 180000 ms; schedulePauseRegistration sets the pause alarm this far after the
     * current elapsed-realtime clock, so registration pauses three minutes after the screen turns
     * off.
     */
    public static final int UNREGISTERED_INTERVAL_AFTER_SCREEN_OFF = 3 * 60 * 1000;
    /**
     * Both web-service timeouts are 20000 ms; when either is exceeded the request methods catch
     * SocketTimeoutException and only log it, so the caller gets no response processing at all.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 1000 * 20;
    private static final int READ_TIMEOUT_IN_MILLS = 1000 * 20;
    /**
     * PopulateContactDirectory calls notify on this lock once contactMultiMap and lastContact are
     * loaded, so code elsewhere can wait on it for the contact directory to be ready; notify wakes
     * a single waiter.
     */
    public static Object contactLock = new Object();
    /**
     * interceptOutgoingCalls gates outgoingCallReceiver and is set false by makeCallThroughCall;
     * gsmCallActive is true whenever the phone state listener reports any non-idle native call
     * state; SETTING_ASEKD is reset to false in each onCreate.
     */
    public static boolean interceptOutgoingCalls = true, gsmCallActive = false, SETTING_ASEKD = false;
    /**
     * Filled from the package versionName in onCreate; it stays null if the package lookup throws.
     */
    public static String DIALER_VERSION;
    public static boolean CALLTHROUGH_CALL_MADE = false;
    /**
     * The running instance; set in onCreate and set back to null in onDestroy. ServiceHandler,
     * signupCompleted and ServiceBinder reach the service only through this field.
     */
    private static DialerService mService = null;
    /**
     * Maps each contact phone number to its display name. It is replaced wholesale on the
     * PopulateContactDirectory background thread and read by the contact observer's task on the
     * handler thread, hence volatile.
     */
    public static volatile MyMultiMap<String, String> contactMultiMap;
    public static boolean isBluetoothScoRequestedToSetOn = false;
    /**
     * Persisted to LAST_CONTACT.txt; the contact observer adds and removes numbers in step with
     * contactMultiMap, and saveLastContactToFile writes the current list back.
     */
    public static volatile List<String> lastContact;
    /**
     * One-shot flag raised by callThroughCallReceiver; outgoingCallReceiver consumes and clears it
     * so the native call that makeCallThroughCall places to the access number is not intercepted
     * again.
     */
    private static boolean ITEL_CALLTHROUGH_CALL_MADE = false;
    /**
     * When true, restartSipProvider skips its connectivity check and goes on to the operator-code
     * check.
     */
    public static volatile boolean WORK_OFFLINE = false;
    /**
     * Lazily created by getTIGORateInfo; the FIXEDRATES branch of
     * processMultiphoneWebServiceResponse appends to its lists directly, so it must already exist
     * when a fixed-rates reply is parsed.
     */
    public static TIGORateInfo tigoRateInfo;
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Observes the contacts provider and keeps contactMultiMap, lastContact and SIP presence
     * subscriptions in line with the phone's contacts. With a null Handler, onChange is delivered
     * off the handler thread, so the actual diff is posted to mServiceHandler.
     */
    private final ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);
            // When the stun configuration says instant messaging is off, no subscriptions are
            // kept, so contact changes are ignored; a null stunInfo does not block the sync.
            if (stunInfo != null && stunInfo.IM == false) {
                return;
            }

            // Subscribing only makes sense while registered, so changes are skipped when there is
            // no provider or registration is down.
            if (sipProvider != null && SIPProvider.registrationFlag) {

                lastContactCheckTime = System.currentTimeMillis();

                // Throttles bursts of change events: contactSyncIntervalMillis is 2000, so with
                // the last sync posted at t=10000, a change at t=11500 gives 1500 and is skipped,
                // while one at t=12500 gives 2500 and posts a new sync.
                if ((lastContactCheckTime - lastContactSyncTime) > contactSyncIntervalMillis) // calculating time difference in between
                {
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Snapshot of the numbers currently in the phone's contacts; both
                            // passes below compare against this list.
                            ArrayList<String> contactList = new ArrayList<>(ContactEngine.getContactNumbers(mService));
                            ArrayList<String> deleteList;

                            deleteList = new ArrayList<>(contactMultiMap.keySet());
                            deleteList.removeAll(contactList);
                            for (int i = 0; i < deleteList.size(); i++) {
                                contactMultiMap.remove(deleteList.get(i));
                                lastContact.remove(deleteList.get(i));
                                sipProvider.subscription(deleteList.get(i), 1);
                                if (dataHelper.checkForSubscriberNumber(deleteList.get(i))) {
                                    dataHelper.deleteSubscriber(deleteList.get(i));
                                    Log.i("rsmith", "rsmith testing sending unsubsribe" + deleteList.get(i));
                                }
                            }

                            // Reduces contactList to numbers not yet in the map, so only new
                            // contacts get a name lookup, a lastContact entry and a subscription.
                            contactList.removeAll(contactMultiMap.keySet());
                            for (int i = 0; i < contactList.size(); i++) {
                                contactMultiMap.put(contactList.get(i), ContactEngine.getContactNamefromNumber(DialerService.this, contactList.get(i)));
                                lastContact.add(contactList.get(i));
                                sipProvider.subscription(contactList.get(i), 0);
                                Log.i("rsmith", "rsmith testing sending subscribe" + contactList.get(i));
                            }
                            // After both passes DataHelper re-checks the stored subscriber names
                            // against the updated contacts.
                            dataHelper.checkValidityOfSubscriberNames();
                        }
                    });
                    // The timestamp is taken when the task is posted, not when it finishes, so the
                    // 2000 ms throttle is measured from the post.
                    lastContactSyncTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };
    /**
     * Shared request fields written by every sendWebServiceRequest method before building its
     * parameters; serviceType is read afterwards by processMultiphoneWebServiceResponse, so only
     * one request may be in progress at a time or a reply would be parsed under another request's
     * type.
     */
    String requestCode, apiKey;
    String wsUsername;
    String wsPin;
    String languageCode;
    String param06;
    String param07;
    String param08;
    String param09;
    String param10;
    String serviceType;
    /**
     * Runs on the background HandlerThread created in onCreate; it is null until onCreate has run,
     * and every task posted here executes in order on that one thread.
     */
    private ServiceHandler mServiceHandler = null;
    private CustomNotification cNotif;
    private SharedPreferences preferences;
    private SIPProvider sipProvider;
    private WifiManager.WifiLock wifiLock;
    private StunInfo stunInfo;
    private String operatorName;
    private String operatorWebsite;
    private PowerManager.WakeLock cpuLock;
    private Ringer ringer;
    private MyPhoneStateListener phoneStateListener = new MyPhoneStateListener();
    /**
     * A single runnable instance reused by every restartSipProvider call; each call starts it on a
     * new thread.
     */
    private RestartSipProviderRunnable restartSipProviderRunnable = new RestartSipProviderRunnable();
    private DataHelper dataHelper;
    /**
     * alarmManager and pendingIntent are set in onCreate; the PendingIntent, request code 9478
     * with FLAG_CANCEL_CURRENT, restarts this service with STOP_REGISTRATION_UNPUBLISH, and the
     * same instance is used for both set and cancel.
     */
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    private String pushCallId;
    /**
     * Receives the outgoingcall broadcast that makeCallThroughCall sends just before starting the
     * native call, arming the one-shot ITEL_CALLTHROUGH_CALL_MADE flag.
     */
    BroadcastReceiver callThroughCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ITEL_CALLTHROUGH_CALL_MADE = true;
        }
    };
    /**
     * On each connectivity change, tells the SIP provider to refresh its local IP; receivers run
     * on the main thread, so the refresh is done in an AsyncTask.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (sipProvider != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            sipProvider.updateLocalIp();
                            return null;
                        }
                    }.execute();
                }
            }
        }
    };
    /**
     * These three tasks each run a blocking HTTPS request, so mMessageReceiver posts them to the
     * handler's background looper instead of running them on the main thread.
     */
    Runnable sendSmsRequestTask = new Runnable() {
        @Override
        public void run() {
            sendWebServiceRequestForSMS_NEW();
        }
    };
    Runnable pinVerificationTask = new Runnable() {
        @Override
        public void run() {
            sendWebServiceRequestForPinVerification_NEW();
        }
    };
    Runnable callMeRequestTask = new Runnable() {
        @Override
        public void run() {
            sendWebServiceRequestForCALLME();
        }
    };
    /**
     * Publishes presence from preferences: status defaults to "available"; an empty note is
     * replaced by a capitalised label for the three known statuses, while an unknown status with
     * an empty note publishes an empty note.
     */
    Runnable presenceUpdateTask = new Runnable() {
        @Override
        public void run() {
            final String status = preferences.getString("presence_status", "available");
            String note = preferences.getString("presence_note", "");
            if (note.length() == 0) {
                switch (status) {
                    case "available":
                        note = "Available";
                        break;
                    case "away":
                        note = "Away";
                        break;
                    case "busy":
                        note = "Busy";
                        break;
                }
            }
            sipProvider.publish(status, note);
        }
    };
    /**
     * Screen on cancels any pending pause alarm and brings registration back; screen off schedules
     * the three-minute pause alarm.
     */
    private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "Screen is ON: " + intent.getAction());

                if (alarmManager != null)
                    alarmManager.cancel(pendingIntent);

                // A paused but still alive registration is resumed; a dead one needs a full
                // provider restart; an alive, unpaused registration is left alone.
                if (sipProvider != null && sipProvider.isRegistrationPaused() && sipProvider.isRegistrationAlive()) {
                    sipProvider.resumeRegistration();
                } else if (sipProvider != null && !sipProvider.isRegistrationAlive()) {
                    restartSipProvider();
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "Screen is OFF: " + intent.getAction());
                schedulePauseRegistration();
            }
        }
    };
    /**
     * Command dispatcher for the dialerguiintent local broadcast. Each intent carries one command
     * key; keys are tested in the fixed order below and the first match wins, so an intent with
     * two keys runs only the earlier one. It runs on the main thread, so network work is posted or
     * threaded.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            extras = intent.getExtras();
            if (extras == null)
                return;
            // requesttype selects one of the three web-service tasks; a null value returns without
            // doing anything, and an unknown value falls through with no action.
            if (extras.containsKey("requesttype")) {
                String requestType = extras.getString("requesttype");
                if (requestType == null)
                    return;
                else if (requestType.equalsIgnoreCase("signup")) {
                    mServiceHandler.post(sendSmsRequestTask);

                } else if (requestType.equalsIgnoreCase("voicecall")) {
                    mServiceHandler.post(callMeRequestTask);
                } else if (requestType.equalsIgnoreCase("pinverification")) {
                    mServiceHandler.post(pinVerificationTask);
                }
            } else if (extras.containsKey("shownumber")) {
                String shownNumber = extras.getString("shownumber");
                updateNumber(shownNumber);
            } else if (extras.containsKey("startcall")) {
                String callNumber = extras.getString("startcall");
                makeCall(callNumber, 0);
            } else if (extras.containsKey("start_call_through_call")) {
                String callNumber = extras.getString("start_call_through_call");
                makeCallThroughCall(callNumber);
            } else if (extras.containsKey("startvideocall")) {
                String callNumber = extras.getString("startvideocall");
                makeCall(callNumber, 1);
            } else if (extras.containsKey("callivr")) {
                // The IVR, voicemail and support extensions are dialled only when the configured
                // extension is non-empty; stunInfo must have been set, which askForConfiguration
                // does.
                if (stunInfo.IVR_EXTENSION.length != 0) {
                    String ivrNumber = stunInfo.IVR_EXTENSION.toString();
                    makeCall(ivrNumber, 0);
                }
            } else if (extras.containsKey("callvoicemail")) {
                if (stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                    String voicemailNumber = stunInfo.VOICE_MAIL_EXTENSION.toString();
                    makeCall(voicemailNumber, 0);
                }
            } else if (extras.containsKey("callsupport")) {
                if (stunInfo.SUPPORT_EXTENSION.length != 0) {
                    String supportNumber = stunInfo.SUPPORT_EXTENSION.toString();
                    makeCall(supportNumber, 0);
                }
            } else if (extras.containsKey("acceptcall")) {
                // Accepting passes an empty number with the provider's current call type; makeCall
                // then takes the accept branch when acceptIncomingCall returns 1.
                makeCall("", sipProvider.callType);
            } else if (extras.containsKey("rejectcall")) {
                endCall();
            } else if (extras.containsKey("sendsms")) {
                // Each recipient in to1 is translated against the user's own number and sent as a
                // separate SMS; nothing is sent, and no error shown, when unregistered or when to1
                // is missing.
                String[] to1 = extras.getStringArray("to1");
                String compose = extras.getString("compose");
                if (sipProvider != null && SIPProvider.registrationFlag && to1 != null) {
                    for (int i = 0; i < to1.length; i++) {
                        sipProvider.sendSms(Util.translateNumber(to1[i], getUsername()),
                                compose);
                    }
                }
            } else if (extras.containsKey("startsms")) {

                final String smsNumber = extras.getString("startsms");
                startSMS(smsNumber);
            } else if (extras.containsKey("creategroup")) {
                // creategroup carries a two-element array whose first and second entries are
                // passed straight to createGroup.
                String[] groupInfo = extras.getStringArray("creategroup");
                sipProvider.createGroup(groupInfo[0], groupInfo[1]);
            } else if (extras.containsKey("startims")) {
                String imsNumber = extras.getString("startims");
                startIMS(imsNumber);
            } else if (extras.containsKey("outgoingmessage")) {
                String[] msgInfo = extras.getStringArray("outgoingmessage");
                // msgInfo[0] is the target and msgInfo[1] the body; the last argument false marks
                // a one-to-one message, while the outgoinggroupmessage branch passes true.
                if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0)
                    sipProvider.message(msgInfo[0], msgInfo[1], false);
            } else if (extras.containsKey("outgoingfile")) {
                String[] msgInfo = extras.getStringArray("outgoingfile");
                // A file is queued only when the target is longer than one character and the path
                // in msgInfo[1] names an existing, readable, non-empty file; otherwise the user
                // sees a toast.
                if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() > 1)
                {
                    File file = new File(msgInfo[1]);
                    if (file.exists() && file.canRead() && file.length() > 0)
                        sipProvider.fileSender.addFile(msgInfo[0], msgInfo[1]);
                    else
                        Toast.makeText(DialerService.this, R.string.invalid_file_can_not_send, Toast.LENGTH_LONG).show();
                }
            } else if (extras.containsKey("outgoinggroupmessage")) {
                String[] msgInfo = extras.getStringArray("outgoinggroupmessage");
                if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0)
                    sipProvider.message(msgInfo[0], msgInfo[1], true);
            } else if (extras.containsKey("changegroupname")) {
                String[] msgInfo = extras.getStringArray("changegroupname");
                if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0)
                    sipProvider.changeGroupName(msgInfo[0], msgInfo[1]);
            } else if (extras.containsKey("addgroupmember")) {
                String[] msgInfo = extras.getStringArray("addgroupmember");
                if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0)
                    sipProvider.addGroupMembers(msgInfo[0], msgInfo[1]);
            } else if (extras.containsKey("removegroupmember")) {
                String[] msgInfo = extras.getStringArray("removegroupmember");
                if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0)
                    sipProvider.removeGroupMembers(msgInfo[0], msgInfo[1]);
            } else if (extras.containsKey("leavegroup")) {
                // Leaving a group is done by removing the user's own username from its members.
                String groupid = extras.getString("leavegroup");
                sipProvider.removeGroupMembers(groupid, getUsername());

            } else if (extras.containsKey("changestatus")) {
                // Presence is published only while registered, and the publish runs on the handler
                // thread.
                if (sipProvider != null && SIPProvider.registrationFlag) {
                    mServiceHandler.post(presenceUpdateTask);
                }
            } else if (extras.containsKey(GET_RATE_DURATION)) {
                String rateRequestString = extras.getString(GET_RATE_DURATION);
                if (rateRequestString != null) {
                    getRateDuration(rateRequestString);
                }
            } else if (extras.containsKey("from_call")) {
                String from_call = extras.getString("from_call");
                // from_call is compared by reference (==), so a branch runs only when the extra is
                // the very same String instance as the literal, such as an interned constant; the
                // branches accept or reject the call, stop the duration display, or toggle
                // bluetooth, speaker, mute and sound.
                if (from_call == "accept") {
                    makeCall("", sipProvider.callType);
                } else if (from_call == "reject") {
                    endCall();
                } else if (from_call == "broadcast_message_reset_duration") {
                    if (sipProvider.iMediaDataSend != null) {
                        Log.i("jdoe-test", "calling stop call duration display from broadcast message");
                        sipProvider.iMediaDataSend.stopCallDurationDisplay();
                    }
                } else if (from_call == "start_bluetooth") {
                    sipProvider.iMediaDataRecv.startBluetooth();
                } else if (from_call == "stop_bluetooth") {
                    sipProvider.iMediaDataRecv.stopBluetooth();
                } else if (from_call == "start_speaker") {
                    sipProvider.iMediaDataRecv.startSpeaker();
                } else if (from_call == "stop_speaker") {
                    sipProvider.iMediaDataRecv.stopSpeaker();
                } else if (from_call == "start_mute") {
                    sipProvider.iMediaDataSend.startMute();
                } else if (from_call == "stop_mute") {
                    sipProvider.iMediaDataSend.stopMute();
                } else if (from_call == "start_sound") {
                    sipProvider.iMediaDataRecv.startSound();
                } else if (from_call == "stop_sound") {
                    sipProvider.iMediaDataRecv.stopSound();
                }
            } else if (extras.containsKey("send_dtmf")) {
                String key = extras.getString("send_dtmf");
                // Only the first character of the extra is sent as the DTMF tone; an empty string
                // would throw here.
                sipProvider.iMediaDataSend.sendDtmf(key.charAt(0));
            } else if (extras.containsKey("restart_sip_provider")) {
                restartSipProvider();
            } else if (extras.containsKey("stop_registration")) {
                stopRegistration();
            } else if (extras.containsKey("start_registration")) {
                startRegistration();
            } else if (extras.containsKey("send_unregister")) {
            } else if (extras.containsKey("GET_REGISTRATION_STATUS")) {
                // Replies with the current state: for example, when registered with balance 5.00
                // and currency USD the balance text is "Balance: 5.00 USD"; when unregistered it
                // is empty and the status reads registering.
                updateBalance(SIPProvider.registrationFlag ? "Balance: " + SIPProvider.currentBalance + " " + SIPProvider.currentCurrency : "");
                updateRegistrationImage(SIPProvider.registrationFlag);
                updateDisplayStatus(SIPProvider.registrationFlag ? getString(R.string.registered) : getString(R.string.registering));

                // Once the splash has been stopped before, each status query repeats
                // stopSplashScreen so the caller is routed to the tabs or signup again.
                if (splashScreenShown) {
                    stopSplashScreen();
                }
            }
        }
    };
    /**
     * Scratch call-log entry filled by makeCallThroughCall, handed to the new CallLogObserver,
     * then set back to null so the next call-through gets a fresh entry.
     */
    private CallLogEntry cle = null;
    private CallLogObserver callLogObserver;
    long lastContactCheckTime = 0, lastContactSyncTime = 0, contactSyncIntervalMillis = 2000;
    private String TAG = "DialerService";
    /**
     * Handles the ordered NEW_OUTGOING_CALL broadcast when native-dialer integration is on (the
     * preference defaults to the yes option): setResultData(null) cancels the native call, and the
     * number is offered in OutgoingCallDialogue instead.
     */
    private BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            if (preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes) {
                // Lets the native call proceed when it is this app's own call-through or
                // interception is off; the one-shot flag is cleared on this path in either case.
                if (ITEL_CALLTHROUGH_CALL_MADE || !interceptOutgoingCalls) {
                    ITEL_CALLTHROUGH_CALL_MADE = false;
                    return;
                } else {
                    final String cNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    setResultData(null);
                    final Intent intnt = new Intent(context, OutgoingCallDialogue.class);
                    intnt.putExtra("phonenumber", cNumber);
                    updateNumber(cNumber);
                    intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intnt);
                }
            }
        }
    };
    /**
     * On device shutdown the SIP provider is stopped through exit.
     */
    private final BroadcastReceiver deviceShutdowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exit();
        }
    };
    NotificationHandler notificationHandler = new NotificationHandler();
    boolean splashScreenShown = false;

    /**
     * Order matters here: mService must be set before DataHelper.getInstance uses it, preferences
     * must be loaded before restartSipProvider reads the operator code, and mServiceHandler must
     * exist before the CallLogObserver is built with it.
     */
    @Override
    public void onCreate() {
        ringer = new Ringer(this);
        SETTING_ASEKD = false;
        showNotification();
        mService = this;
        checkGCM();

        try {
            // Static field written through this; a missing package only leaves it null and is
            // logged.
            this.DIALER_VERSION = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("Acme-update", "DIALER_VERSION " + DIALER_VERSION);

        dataHelper = DataHelper.getInstance(mService);
        // Background-priority thread whose looper drives mServiceHandler; onDestroy quits that
        // looper.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());

        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        createContactDirectory();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        final Intent intent = new Intent(this, DialerService.class);
        intent.putExtra(STOP_REGISTRATION_UNPUBLISH, "");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // this instance is the one later cancelled or scheduled.
        pendingIntent = PendingIntent.getService(this, 9478, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        registerReceiver(outgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        registerReceiver(callThroughCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(deviceShutdowReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        // Registered on the application context with descendants included; onDestroy unregisters
        // it the same way.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        // lets the dialer be offered again once the phone has logged the call handed to it
        getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, callLogObserver = new CallLogObserver(mServiceHandler, this, null));

        // May return without starting anything: offline or without an operator code it only
        // broadcasts a splash message.
        restartSipProvider();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, connectivityFilter);

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            // A partial wake lock kept for the life of the service so the CPU keeps running;
            // onDestroy releases it if still held. Creation failures are logged and the service
            // continues without it.
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            cpuLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }

        try {
            final WifiManager m = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock with the same lifetime as the CPU lock, released in onDestroy if
            // held.
            wifiLock = m.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }

        // Clears pending and half-received file logs on a plain thread so this database work does
        // not delay onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataHelper.updatePendingFileLogAtStart();
                dataHelper.deleteFailedFileWhileReceiving();
            }
        }).start();
    }

    private void checkGCM() {
        GCMManager gcmManager = new GCMManager(this);
        gcmManager.startGCM();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and such restarts
     * may pass a null intent, hence the null checks. Both branches post their work to the handler
     * thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.hasExtra(GOT_PUSH)) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // A screen-dim wake lock keeps the device awake while registration is
                        // re-sent after a push; it is released at the end of the task.
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM");
                        wakeLock.acquire();
                        if (sipProvider != null) {
                            Log.i(TAG, "GOT_PUSH sending registration");
                            // A 60 registration is sent first; the liveness check then decides
                            // between a full restart and resuming paused registration.
                            sipProvider.registration(60);
                        }
                        if (sipProvider == null || !sipProvider.isRegistrationAlive()) {
                            Log.i(TAG, "GOT_PUSH restarting SIPProvider");
                            restartSipProvider();
                        } else if (sipProvider.isRegistrationPaused()) {
                            Log.i(TAG, "GOT_PUSH resuming registration");
                            sipProvider.resumeRegistration();
                        }
                        wakeLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (intent != null && intent.hasExtra(STOP_REGISTRATION_UNPUBLISH)) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopRegistration();
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Undoes everything onCreate registered and releases the locks. exit stops the SIP provider on
     * its own thread, and quitting the looper drops any tasks still queued on the handler.
     */
    @Override
    public void onDestroy() {
        RootActivity.SPLASH_FLAG = true;
        WORK_OFFLINE = false;
        stopForeground(true);
        mService = null;
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(deviceShutdowReceiver);
        unregisterReceiver(callThroughCallReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        getContentResolver().unregisterContentObserver(callLogObserver);
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if (cpuLock != null && cpuLock.isHeld())
            cpuLock.release();
        exit();
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Works through the static mService, so it must only be called while the service is running.
     */
    private static void signupCompleted() {
        mService.sipProvider.resumeRegistration();
        mService.sendIntentMessageToStartRoot();
    }

    /**
     * Messages obtained here target mServiceHandler, so their what codes are handled by
     * ServiceHandler.handleMessage.
     */
    public Message getNewMessage() {
        return mServiceHandler.obtainMessage();
    }

    /**
     * Either argument may be null; when both are given the message is queued before the runnable
     * and runs first.
     */
    public void sendMessage(Message msg, Runnable runnable) {
        if (msg != null)
            mServiceHandler.sendMessage(msg);
        if (runnable != null)
            mServiceHandler.post(runnable);
    }

    /**
     * Checks run in order: no connection and not offline sends the splash network message (key
     * spelled as used); an operator code shorter than two characters, such as "7", asks the user
     * for one; otherwise the provider restart runs on a new thread.
     */
    private synchronized void restartSipProvider() {

        if ((!WORK_OFFLINE) && !Util.hasConnection(this)) {
            sendIntentMessageofSPlash("newtork_unavialble", "");
            return;
        } else if (getOperatorCode().length() < 2) {
            getOperatorCodeFromUser();
            return;
        }
        new Thread(restartSipProviderRunnable).start();
    }

    /**
     * Returns true when the username or password is missing or empty. It also refreshes stunInfo
     * from SIPProvider, which stopSplashScreen and other callers rely on.
     */
    public boolean askForConfiguration() {
        String username = getUsername();
        String password = getPassword();
        stunInfo = SIPProvider.getStunInfo();

        return username == null || username.length() == 0 || password == null || password.length() == 0;
    }

    /**
     * Cancelling first keeps at most one pause alarm pending. Below KitKat set is exact; from
     * KitKat on set may be batched, so setExact is used.
     */
    public void schedulePauseRegistration() {
        AlarmManager alm = this.alarmManager;
        if (alm != null) {
            alm.cancel(pendingIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                alm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + UNREGISTERED_INTERVAL_AFTER_SCREEN_OFF, pendingIntent);
            else
                alm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + UNREGISTERED_INTERVAL_AFTER_SCREEN_OFF, pendingIntent);
            Log.d(TAG, "PauseRegistration scheduled");
        }
    }

    /**
     * Sends exit on both the splash and message channels so screens listening on either can close.
     */
    private void sendKillAppMessage() {

        Intent m = new Intent("splash_intent");
        m.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
        m = new Intent("com.elvalio.itelmobiledialer.messageintent");
        m.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    /**
     * Saves the raw dialled number, strips non-digits, and prefixes the signup country code when
     * it is "1" and the number has at most 10 digits: "(555) 123-4567" becomes "5551234567" and
     * then "15551234567", while an 11-digit number is left as is.
     */
    private void makeVOIPCall(String phoneNumber) {
        preferences.edit().putString("dialed_number", phoneNumber).commit();
        final String enteredNumber = phoneNumber;
        phoneNumber = phoneNumber.replaceAll("\\D", "");//removing anything that is not a number

        String phoneNumberLocal = preferences.getString("signup_country_code", "");
        phoneNumberLocal = phoneNumberLocal.replaceAll("\\D", "");

        // prefix the signup country code "1" to numbers of up to 10 digits
        if (phoneNumberLocal.equalsIgnoreCase("1") && phoneNumber.length() <= 10) {
            phoneNumber = phoneNumberLocal + phoneNumber.replaceAll("\\D", "");
        }
        Log.i("MobileDialer", phoneNumber);
        final String dialNumber = phoneNumber;
        // The INVITE is sent on its own thread so the call screen below opens without waiting for
        // signalling.
        new Thread() {
            @Override
            public void run() {

                if (sipProvider != null) {
                    sipProvider.invite(new ByteArray(dialNumber));
                }
            }
        }.start();
        // callType was set by makeCall before startCall; a voice call screen gets the number as
        // entered, a video screen gets the stripped number plus the codec type.
        if (sipProvider.callType == 0) {
            startCallActivity("outgoing", enteredNumber.toString());
        } else
            startVideoCallActivity("outgoing", phoneNumber.toString(), sipProvider.getVideoCodecType() + "");

        // Only the last four digits are sent to analytics: "15551234567" gives "4567"; values of
        // four characters or fewer are sent whole.
        String number = phoneNumber.length() > 4 ? phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length()) : phoneNumber;
        String username = preferences.getString("username", "");
        String name = username.length() > 4 ? (username.substring(username.length() - 4, username.length())) : username;
        Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Call")
                .setAction("Number_" + number)
                .setLabel("Wifi Data From_" + name)
                .build());

    }

    /**
     * Direction is compared by reference with "incoming"; the incoming screen also receives the
     * codec type, and the outgoing path clears the homekeyexit preference before starting its
     * screen.
     */
    public void startVideoCallActivity(final String direction, final String phoneNumber, final String codecType) {
        if (direction == "incoming") {
            final Intent callScreenIntent = new Intent(this, IncomingVideoCallAcitivity.class);
            callScreenIntent.putExtra("from_dialer", direction);
            callScreenIntent.putExtra("number", phoneNumber);
            callScreenIntent.putExtra("codec_type", codecType);
            callScreenIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callScreenIntent);
        } else {
            final Intent callScreenIntent = new Intent(this, OutgoingVideoCallerAcitivity.class);
            callScreenIntent.putExtra("from_dialer", direction);
            callScreenIntent.putExtra("number", phoneNumber);
            callScreenIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            preferences.edit().putBoolean("homekeyexit", false).commit();
            startActivity(callScreenIntent);
        }
    }

    /**
     * Places a call-through call: records a type 3 log entry, turns interception off, broadcasts
     * outgoingcall so callThroughCallReceiver arms the one-shot flag, then dials the stored access
     * number with ACTION_CALL; an empty access preference dials "tel:".
     */
    private void makeCallThroughCall(String phoneNumber) {
        if (cle == null)
            cle = new CallLogEntry();
        cle.number = phoneNumber;
        cle.time = System.currentTimeMillis();
        cle.type = 3;
        CALLTHROUGH_CALL_MADE = true;
        interceptOutgoingCalls = false;
        final Intent i = new Intent(Intent.ACTION_CALL);
        final Uri u = Uri.parse("tel:" + preferences.getString("access", ""));
        sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
        i.setData(u);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // RootActivity.TIGO_MAKING_CALLTHROUGH_CALL is raised 500 ms later on the handler thread,
        // after the native call intent has been started.
        mServiceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RootActivity.TIGO_MAKING_CALLTHROUGH_CALL = true;
            }
        }, 500);
        // stores the call-through entry with the phone's own duration and lets the dialer be offered again
        getContentResolver().unregisterContentObserver(callLogObserver);
        // The previous observer is removed first so only one call-log observer, the one holding
        // this entry, is active.
        getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, callLogObserver = new CallLogObserver(mServiceHandler, this, cle));
        cle = null;

        String number = phoneNumber.length() > 4 ? phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length()) : phoneNumber;
        String username = preferences.getString("username", "");
        String name = username.length() > 4 ? (username.substring(username.length() - 4, username.length())) : username;
        Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Call")
                .setAction("Number_" + number)
                .setLabel("Access From_" + name)
                .build());
    }

    /**
     * The user agent records the bearer: "MP-A-WF-" plus the version on Wi-Fi, "MP-A-3G-" plus the
     * version otherwise; it is set before makeVOIPCall sends the INVITE.
     */
    private void startCall(String number) {
        String userAgent;
        if (Util.isWifiOnAndConnected(mService))
            userAgent = "MP-A-WF-" + Configuration.VERSION;
        else
            userAgent = "MP-A-3G-" + Configuration.VERSION;

        Log.d(TAG, "startCall: userAgent " + userAgent);

        sipProvider.setUserAgent(userAgent);
        makeVOIPCall(number);
    }

    /**
     * acceptIncomingCall decides the path: 0 places an outgoing call to number, 1 accepts the
     * pending incoming call on a new thread, any other value does nothing. callType is stored
     * before startCall because makeVOIPCall reads it; exceptions are only logged.
     */
    private void makeCall(String number, int callType) {
        try {
            int s = 0;
            if (sipProvider != null) {
                s = sipProvider.acceptIncomingCall();
                sipProvider.callType = callType;
            }
            switch (s) {
                case 0:
                    startCall(number);
                    break;
                case 1:
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (sipProvider != null) {
                                    sipProvider.acceptCall();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BYE is sent on a worker thread so a main-thread caller such as mMessageReceiver does not
     * block on signalling.
     */
    private void endCall() {
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.bye();
                }
            }
        }.start();
    }

    /**
     * Unregistered shows a toast; registered with no provider or no SMS address does nothing; an
     * SMS address on port 0 means SMS is not set up and prompts the user; otherwise the compose
     * screen opens.
     */
    private void startSMS(final String number) {
        if (!SIPProvider.registrationFlag) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if (sipProvider != null && sipProvider.smsAddress != null) {
            if (sipProvider.smsAddress.getPort() == 0) {
                Toast.makeText(this, getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(this, NewSMSActivity.class);
                intent.putExtra("to1", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * stunInfo.IM is read first, so stunInfo must already be set; the number is translated against
     * the user's own number before the chat screen opens.
     */
    private void startIMS(final String number) {
        if (!stunInfo.IM) {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
        } else if (!SIPProvider.registrationFlag) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            final Intent intent = new Intent(this, SendMessageActivity.class);
            intent.putExtra("number", Util.translateNumber(number, getUsername()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void stopRegistration() {
        if (sipProvider != null) {
            Log.i("jdoe-test", "pause and update credential in sipprovider");
            sipProvider.pauseRegistration();
        }
    }

    private void startRegistration() {
        updateBalance("");
        if (sipProvider != null) {
            sipProvider.StartRegistration();
        }
    }

    /**
     * Needs the provider's top-up address and stunInfo to be set; the credentials come from
     * preferences.
     */
    public void setTopupCredential() {
        Connector.setCredential(getUsername(), getPassword(), sipProvider.topupAddress.getAddress().getHostAddress(), stunInfo.mobileTopUpServerPort);
    }

    /**
     * Stops SIP, resets subscribers and closes the database on a new thread; with no provider none
     * of these steps run.
     */
    private void exit() {
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.stop();
                    DataHelper.getInstance(DialerService.this).resetSubscriber();
                    dataHelper.closeDbOpenHelper();
                }
            }
        }.start();
    }

    /**
     * Returns "" until both the provider and stunInfo exist.
     */
    public String getSwitchIpPort() {
        String stunIP= "";
        if (sipProvider != null && stunInfo != null)
            stunIP= stunInfo.SWITCH_IP.toString();
        return stunIP;
    }

    private void createContactDirectory() {
        new PopulateContactDirectory().execute();
    }

    public void startCallActivity(String direction, String phoneNumber) {
        final Intent callScreenIntent = new Intent(this, CallFrameGUIActivity.class);
        callScreenIntent.putExtra("from_dialer", direction);
        callScreenIntent.putExtra("number", phoneNumber);
        callScreenIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        preferences.edit().putBoolean("homekeyexit", false).commit();
        startActivity(callScreenIntent);
    }

    /**
     * Stores an incoming message: an unknown group is created locally and its info queried, the
     * message is marked read (status 1) when the chat showing that peer or group is open, it goes
     * to the group or direct log, and the notification task is posted to the handler thread.
     */
    public void incomingMessage(final String From, final com.elvalio.itelmobiledialer.newMessaging.Message msgContent) {

        if (msgContent.getGroupId().length() != 0 && !dataHelper.checkForGroup(msgContent.getGroupId())) {
            dataHelper.createGroup(msgContent.getCallID(), msgContent.getGroupId(), msgContent.getGroupName(), msgContent.getGroupMembers(), 0);
            sipProvider.queryGroupInfo(msgContent.getGroupId());
        }
        SendMessageActivity.new_msg = true;
        final MessageEntry message = new MessageEntry();
        message.content = msgContent.getMsgContent().toString();
        message.number = msgContent.getFromUser().toString();
        // Incoming messages are stored with delivery status 200 and type 1; outgoing ones use -1
        // and 0.
        message.delivery_status = 200;
        message.time = msgContent.getTimeStamp();
        message.type = 1;
        message.groupId = msgContent.getGroupId();

        if (SendMessageActivity.ACTIVE &&
            ((message.groupId.length() == 0 && message.number.equalsIgnoreCase(SendMessageActivity.number))
            || (message.groupId.equalsIgnoreCase(SendMessageActivity.groupId)))) {
            message.status = 1;
        }
        else
            message.status = 0;

        message.callerId = From;
        if (msgContent.getGroupId().length() == 0)
            dataHelper.createMessageLog(message);
        else
            dataHelper.createGroupMessageLog(message);

        sendIntentMessageofSPlash("show_tab_notification", "");
        NotificationHandler handler = new NotificationHandler();
        handler.setValues(message.number, message.content, message.groupId);
        mServiceHandler.post(handler);
    }

    /**
     * The second parameter is stored as the content; outgoing messages start with status 1,
     * delivery status -1 and the message's call ID as callerId.
     */
    public void handleOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message OutMsg, final String to) {
        MessageEntry message = new MessageEntry();
        message.content = to;
        message.number = OutMsg.getUser();
        message.time = OutMsg.getTimeStamp();
        message.type = 0;
        message.status = 1;
        message.delivery_status = -1;
        message.callerId = OutMsg.getCallID();
        message.groupId = OutMsg.getGroupId();
        if (OutMsg.getGroupId().length() != 0)
            dataHelper.createGroupMessageLog(message);
        else
            dataHelper.createMessageLog(message);
    }

    /**
     * The toast is shown from the handler thread, which has its own looper.
     */
    public void updateSmsStatus(String msg) {
        final String msg2 = msg;
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, msg2, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void updateInfo(String msg) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_info", msg);
    }

    public void updateDisplayStatus(String msg) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_display_status", msg);
    }

    public void sendGoogleAnalyticsValue() {
        String username = preferences.getString("username", "");
        String name = username.length() > 4 ? (username.substring(username.length() - 4, username.length())) : username;
        Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Registration")
                .setAction("Login/Registration Completed Successfully")
                .setLabel("Number_" + name)
                .build());
    }

    public void updateRegistrationImage(boolean b) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_registration_image", b);
    }

    public void clearNumber() {
        sendMessage("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public void startRinging() {
        ringer.ring();
    }

    public void stopRinging(boolean playDurationSound) {
        ringer.stopRinging(playDurationSound);
    }

    public void updateBalance(String msg) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_balance", msg);
    }

    public void updateNumber(String msg) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_number", msg);
    }

    public void showNetAlertMessage(String msg) {
        sendMessage("display_data_wifi_alert_message", msg);
    }

    public void updateOperatorName(String msg) {
        operatorName = msg;
    }

    public void updateOperatorWebsite() {
        sendMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void resetText() {
        sendMessage("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public void getOperatorCodeFromUser() {
        sendIntentMessageofSPlash("get_operator", "");
    }

    /**
     * Every dialpad update is one broadcast on dialpad_intent_filter whose single extra key names
     * the update and whose value carries the data.
     */
    private void sendMessage(String action, String msg) {
        Intent m;
        m = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        m.putExtra(action, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    private void sendMessage(String action, boolean msg) {
        Intent m;
        m = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        m.putExtra(action, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    /**
     * Call-screen updates use a separate broadcastfromdialer action with the same one-extra
     * layout.
     */
    private void sendDialerMessage(String action, String msg) {
        Intent m;
        m = new Intent("com.elvalio.dialer.broadcastfromdialer");
        m.putExtra(action, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    /**
     * Empty numbers and the user's own number are not stored as subscribers.
     */
    public void addSubsriber(String dest) {
        if (dest.length() > 0 && !dest.equals(getUsername()))
            dataHelper.createSubscriber(dest);
    }

    /**
     * The first parameter is the subscriber number; its status is sent to the chat screen only
     * when that chat shows the same number, and a changestatus broadcast follows every update.
     */
    public void updatePresenceState(String state, int Status, String ExtendedStatus) {
        dataHelper.updateSubscriber(state, Status, ExtendedStatus);
        if (SendMessageActivity.number.equals(state))
            sendIntentMessageOfPresence(Status);

        sendIntentMessageOfPresence("changestatus", true); //notify activities about data added/updated in subscription table

    }

    private void sendIntentMessageOfPresence(int status) {
        Intent m = new Intent("com.elvalio.itelmobiledialer.messageintent");
        m.putExtra("status_changed", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    private void sendIntentMessageOfPresence(String identification, boolean msg) {
        Intent m = new Intent("com.elvalio.itelmobiledialer.messageintent");
        m.putExtra(identification, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    private void sendIntentMessageOfPresence(String identification, String msg) {
        Intent m = new Intent("com.elvalio.itelmobiledialer.messageintent");
        m.putExtra(identification, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    /**
     * Derives and stores the account password from the number and the temporary PIN: "A" + last
     * four digits + "#r" + first three PIN digits, so "15551234567" with PIN "98765" gives
     * "A4567#r987". The username needs at least four characters and the PIN at least three, or
     * substring throws.
     */
    public void onSuccessfulSignup() {
        String phoneNumber = preferences.getString("username", "");
        String pin = preferences.getString("TEMP_PIN", "");
        String passwordForSuccessfulSignup = "A" + phoneNumber.substring(phoneNumber.length() - 4) + "#r" + pin.substring(0, 3);
        preferences.edit().putString("password", passwordForSuccessfulSignup).commit();
        sendIntentMessageToSignup("requesttype", "success");
    }

    public void onFailedSignup() {
        sendIntentMessageToSignup("requesttype", "failed");
    }

    public void onSignupAckReceived() {
        sendIntentMessageToSignup("requesttype", "sms_ack");
    }

    private void sendIntentMessageToSignup(String key, String val) {
        Intent m = new Intent("com.elvalio.itelmobiledialer.signupintent");
        m.putExtra(key, val);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    /**
     * Messages for the splash screen travel on the splash_intent action with one key naming the
     * request.
     */
    private void sendIntentMessageofSPlash(String key, String val) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, val);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendIntentMessageToStartRoot() {
        Intent m = new Intent("splash_intent");
        m.putExtra("operator_name", operatorName);
        m.putExtra("operator_website", operatorWebsite);

        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    private void sendIntentMessageToSetupTabs() {
        Intent m = new Intent("splash_intent");
        m.putExtra("call_tab_setup", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    private void sendIntentMessageToChangeBackground() {
        Intent m = new Intent("splash_intent");
        m.putExtra("call_tab_setup", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    private void sendIntentMessageToStartSignupActivity() {
        Intent m = new Intent("splash_intent");
        m.putExtra("call_signup_activity", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    public void closeOutgoingCallDialogue() {
        sendDialerMessage("stop_dialogue", "");
    }

    /**
     * A call that was started by a push stops the whole service once it ends; the push flag is
     * cleared first.
     */
    public void finishCallActivity() {
        sendDialerMessage("call_finish", "Call End");
        if (GCMMessageReceiver.isPushCall) {
            GCMMessageReceiver.isPushCall = false;
            mService.stopSelf();
        }
    }

    public void updateDuration(String msg) {
        sendDialerMessage("display_duration", msg);

    }

    public void updateCallStatus(String msg) {
        sendDialerMessage("display_status", msg);

    }

    public String getSwitchIP() {
        return preferences.getString("switch_ip", "0.0.0.0");
    }

    public byte[] getIVR() {
        return preferences.getString("ivr", "").getBytes();
    }

    /**
     * The stored value must be numeric; the default "0" parses to 0, and any other text throws
     * NumberFormatException.
     */
    public int getSwitchPort() {
        return Integer.parseInt(preferences.getString("switch_port", "0"));
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    //Call through
    public String getCallThroughPin() {
        return preferences.getString("PIN", "");
    }

    //Call through
    public String getCallThroughPass() {
        return preferences.getString("pass", "");
    }

    //Call through
    public String getPhone() {
        return preferences.getString("phone", "");
    }

    //Call through
    public String getAccessNumber() {
        return preferences.getString("access", "");
    }

    public String getOperatorCode() {
        return preferences.getString("op_code", "");
    }

    public String getPrimaryOperatorCode() {
        return getString(R.string.primary_opcode);
    }

    /**
     * Pauses registration when credentials are missing (askForConfiguration also refreshes
     * stunInfo), then routes to the tabs or to signup, and marks the splash as shown so later
     * status queries repeat this routing.
     */
    public void stopSplashScreen() {
        if (askForConfiguration())
            sipProvider.pauseRegistration();
        if (getUsername().length() > 0 && getPassword().length() > 0) {
            sendIntentMessageToSetupTabs();
        } else {
            sendIntentMessageToStartSignupActivity();
        }
        notifyStunProcessed();
        splashScreenShown = true;
    }

    private void showNotification() {
        cNotif = CustomNotification.getNotificationInstance(this);
        cNotif.showApplicationNotiication(this);
    }

    /**
     * No notification is raised for a message belonging to the chat that is currently open; the
     * same match rule marks messages read in incomingMessage.
     */
    public void showNotification(String number, String message, String groupId) {
        if (SendMessageActivity.ACTIVE && ((groupId.length() == 0 && number.equalsIgnoreCase(SendMessageActivity.number)) || (groupId.equalsIgnoreCase(SendMessageActivity.groupId))))
            return;

        cNotif = CustomNotification.getNotificationInstance(this);
        cNotif.showIMNotiication(number, message);
    }

    /**
     * Rate requests are dropped until the provider has received a balance from the switch; the
     * request itself runs on the handler thread.
     */
    public void getRateDuration(final String request) {
        if (!SIPProvider.gotBalanceFromItelSwitchPlus) {
            return;
        }
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                sipProvider.sendRateTalkTimeGetMessage(request);
            }
        });
    }

    public void processRateTalkTime(String body) {
        sendMessage("rate_duration", body);
    }

    public String getGCMRegId() {
        return preferences.getString("gcm_registration_id", "");
    }

    private void notifyStunProcessed() {
        sendDialerMessage("broadcast_message_stun_processed", "");
    }

    /**
     * Fills the access number and language only when the stored value is empty, using the first
     * entry offered by stunInfo; all edits are committed together.
     */
    private void resetPreferenceIfNeeded() {
        final SharedPreferences.Editor prefEditor = preferences.edit();
        if (stunInfo.accessNumbers.size() > 0 && preferences.getString("access", "").equals("")) {
            prefEditor.putString("access", stunInfo.accessNumbers.get(0));
        }
        if (stunInfo.languageId.size() > 0 && preferences.getString("language", "").equals("")) {
            prefEditor.putString("language", stunInfo.languageId.get(0));
        }
        prefEditor.commit();
    }

    /**
     * Reads the same "username" preference as getUsername.
     */
    public String getSignupPin() {
        return preferences.getString("username", "");
    }

    /**
     * True only when the sms_auth resource reads "true", ignoring case.
     */
    public boolean isSMSauthEnabled() {
        if (getString(R.string.sms_auth).equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }

    /**
     * Deserialises the list saved by saveLastContactToFile; read and cast errors are ignored so a
     * missing or damaged file leaves lastContact unchanged.
     */
    public void LoadLastContactFromFile() {
        try {
            ObjectInputStream oIS = new ObjectInputStream(openFileInput("LAST_CONTACT.txt"));
            lastContact = (List<String>) oIS.readObject();
            oIS.close();
        } catch (IOException ignored) {
        } catch (Exception e) {
        }
        // Before the first save there is no file: the contact task adds to an empty list.
        if (lastContact == null)
            lastContact = new ArrayList<>();
    }

    /**
     * Overwrites LAST_CONTACT.txt with the current list; failures are only logged.
     */
    public void saveLastContactToFile() {
        try {
            ObjectOutputStream oOS = new ObjectOutputStream(openFileOutput("LAST_CONTACT.txt", MODE_PRIVATE));
            oOS.writeObject(lastContact);
            oOS.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the access number only when none is stored yet, so the first value received wins.
     */
    public void setAccessNumber(String accessNumber) {
        if (getAccessNumber().length() == 0) {
            preferences.edit().putString("access", accessNumber).commit();
        }
    }

    /**
     * Downloads the user's own picture only when the hash differs from the stored one; the new
     * hash is saved right after posting, before the download on the handler thread has run.
     */
    public void downloadProfilePicture(String hash) {
        if (!hash.equals(preferences.getString("mypichash", ""))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProfilePicUploadDownloadHelper helper = new ProfilePicUploadDownloadHelper(mService);
                    File downloadedPic = ProfilePicUploadDownloadHelper.getProfilePictureFile(mService, null);
                    helper.downloadImage(downloadedPic, null, SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), getUsername(), getPassword(), getUsername());
                }
            });
            preferences.edit().putString("mypichash", hash).commit();
        }
    }

    /**
     * For a contact, the hash is compared with the subscriber's stored hash and saved only after
     * downloadImage returns on the handler thread.
     */
    public void downloadProfilePicture(final String number, final String hash) {
        if (!hash.equals(dataHelper.getSubscriberHash(number))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProfilePicUploadDownloadHelper helper = new ProfilePicUploadDownloadHelper(mService);
                    File downloadedPic = ProfilePicUploadDownloadHelper.getProfilePictureFile(mService, number);
                    helper.downloadImage(downloadedPic, null, SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), getUsername(), getPassword(), number);
                    DataHelper.getInstance(mService).updateSubscriber(number, hash);
                }
            });
        }
    }

    /**
     * Notifies the screens, stores the group and adds a system message: "Group has been created"
     * for the user's own group, otherwise the creator's contact name, or their number when no name
     * is found, with "has added you to the group".
     */
    public void onGroupCreated(String creator, String callId, String GroupID, String groupName, String members, int active) {
        Intent m = new Intent("com.elvalio.itelmobiledialer.messageintent");
        m.putExtra("com.elvalio.itelmobiledialer.message.group_created", GroupID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);

        dataHelper.createGroup(callId, GroupID, groupName, members, active);

        if (creator.equals(getUsername()))
            dataHelper.createSystemMessage(callId, GroupID, "Group has been created");
        else {
            String userName = ContactEngine.getContactNamefromNumber(this, creator);
            if (userName == null)
                userName = creator;
            dataHelper.createSystemMessage(callId, GroupID, userName + " has added you to the group");
        }
    }

    public void onGroupInfoUpdated(String callId, String GroupID, String name, String members, int active, int alias) {
        Intent m = new Intent("com.elvalio.itelmobiledialer.messageintent");
        m.putExtra("update_group_info", GroupID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);

        dataHelper.updateGroup(callId, GroupID, name, members, active, alias);
    }

    public void notifyNewGroupMembers(String msg) {
        sendIntentMessageOfPresence("update_group_members", msg);
    }

    public void notifyNewGroupLeft(String msg) {
        sendIntentMessageOfPresence("group_left", msg);
    }

    public void notifyNewGroupJoined(String msg) {
        sendIntentMessageOfPresence("group_joined", msg);
    }

    public void notifyNewGroupName(String msg) {
        sendIntentMessageOfPresence("update_group_name", msg);
    }

    /**
     * Registers an account whose type is the package name and whose password is the stored one;
     * nothing happens while either credential is empty.
     */
    public void addAccount() {
        if (getUsername().equals("") || getPassword().equals(""))
            return;
        Account account = new Account(getUsername(), getPackageName());
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, getPassword(), null);
    }

    /**
     * The username is stored only when non-empty, the PIN always; the signup screen is then told a
     * PIN arrived.
     */
    public void onSignupPinReceived(String userName, String pin) {
        if (userName != null) {
            if (userName.length() != 0)
                preferences.edit().putString("username", userName).commit();
        }
        preferences.edit().putString("TEMP_PIN", pin).commit();
        sendIntentMessageToSignup("requesttype", "pin_received");
    }

    public void showFileReceivedNotification(final String from, final String filename, final File f) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                showNotification(from, filename, "");
            }
        });
    }

    public void showFileSendingFailedNotification(final String from) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                showNotification(from, getString(R.string.ft_sending_failed), "");
            }
        });
    }

    public void showFileSendingFailedMessage(int reason, final String target, final String message, String id) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void callConnected(int penddingCallType) {
        sendDialerMessage("video_accept", "" + penddingCallType);
    }

    /**
     * Re-queues each failed file log row for the number as a fresh outgoing entry with delivery
     * status -1; a bad row is logged and skipped, and the cursor is closed at the end.
     */
    public void resendFailedFilesOfNumber(String from) {
        Cursor cursor = dataHelper.getFailedFileLogForNumber(from);
        if (cursor != null) {
            Log.d(TAG, "Failed File Count for " + from + " is : " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    try {
                        final MessageEntry logEntry = new MessageEntry();
                        logEntry.time = cursor.getLong(cursor.getColumnIndex("date"));
                        logEntry.number = from;
                        logEntry.groupId = "";
                        logEntry.status = 1;
                        logEntry.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        logEntry.type = 0;
                        logEntry.callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                        logEntry.delivery_status = -1;
                        if (sipProvider != null) {
                            sipProvider.fileSender.addfile(logEntry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Maps the state constants to display strings; any other code returns "".
     */
    public String getSipString(int sipCode) {
        switch (sipCode) {
            case DialerService.registering:
                return getString(R.string.registering);
            case DialerService.unregistered:
                return getString(R.string.unregistered);
            case DialerService.registered:
                return getString(R.string.registered);
            case DialerService.invalid_code:
                return getString(R.string.invalid_code);
            case DialerService.incoming_call:
                return getString(R.string.incoming_call);
            case DialerService.call_progressing:
                return getString(R.string.call_progressing);
            case DialerService.invalid_login:
                return getString(R.string.invalid_login);
            case DialerService.connected:
                return getString(R.string.connected);
            case DialerService.tigo_connecting:
                return getString(R.string.connecting);
        }
        return "";
    }

    /**
     * Synchronized lazy creation, so concurrent callers share one TIGORateInfo.
     */
    public static synchronized TIGORateInfo getTIGORateInfo() {

        if (tigoRateInfo != null)
            return tigoRateInfo;
        else {
            tigoRateInfo = new TIGORateInfo();
            return tigoRateInfo;
        }
    }

    public String getDialedNumber() {
        return preferences.getString("dialed_number", "");
    }

    /**
     * A null entry is ignored; otherwise the entry is serialised into the broadcast under
     * "calllog" next to the add_call_log marker extra.
     */
    public void createCallLogDetails(CallLogEntry mCallLogEntry) {
        if (mCallLogEntry == null) {
            return;
        }

        Intent m = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        m.putExtra("com.elvalio.itelmobiledialer.message.add_call_log", "");

        Bundle bundle = new Bundle();
        bundle.putSerializable("calllog", mCallLogEntry);

        m.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(m);
    }

    /**
     * Static so it holds no reference to a service instance; it reaches the service through
     * mService. Posted runnables bypass handleMessage.
     */
    private static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes: 1 voice call, 15 video call, 13 VOIP call without the accept check, 14
         * call-through, 2 SMS screen, 3 IM screen, 7 stop the service, 10 end call, 11 start
         * registration; 12 and 16 are consumed with no action. Only code 7 checks mService for
         * null.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mService.makeCall((String) msg.obj, 0);
                    break;
                case 2:
                    mService.startSMS((String) msg.obj);
                    break;
                case 3:
                    mService.startIMS((String) msg.obj);
                    break;
                case 7:
                    if (mService != null) {
                        mService.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;
                case 10:
                    mService.endCall();
                    break;
                case 11:
                    mService.startRegistration();
                    break;
                case 13:
                    mService.makeVOIPCall((String) msg.obj);
                    break;
                case 14:
                    mService.makeCallThroughCall((String) msg.obj);
                    break;
                case 15:
                    mService.makeCall((String) msg.obj, 1);
                    break;
                case 12:
                case 16:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Carries one notification's number, text and group to the handler thread; incomingMessage
     * creates a fresh instance for each message.
     */
    class NotificationHandler implements Runnable {
        String number;
        String content;
        String groupId;

        private void setValues(String number, String content, String groupId) {
            this.number = number;
            this.content = content;
            this.groupId = groupId;
        }

        @Override
        public void run() {
            showNotification(number, content, groupId);
        }
    }

    /**
     * The provider is created under the service lock so concurrent restarts build only one;
     * restart() runs outside the lock, so two restart threads can call it at the same time.
     */
    public class RestartSipProviderRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (DialerService.this) {
                if (sipProvider == null)
                    sipProvider = new SIPProvider(DialerService.this);
            }
            sipProvider.restart();
        }
    }

    /**
     * Any non-idle native call state marks gsmCallActive. When a native call goes off-hook during
     * a connected SIP call (200 OK), sendHoldFlag is raised; it is lowered when the phone returns
     * to idle.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                gsmCallActive = false;
            } else {
                gsmCallActive = true;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                sipProvider.sendHoldFlag = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                sipProvider.sendHoldFlag = false;
            }
        }
    }

    private class MyPhoneStateListenerOld extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                gsmCallActive = false;
            } else {
                gsmCallActive = true;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null && SIPProvider.callState == CallState._200_OK) /*check whether a sip call is running*/ {
                endCall();
                Toast.makeText(DialerService.mService.getApplicationContext(), DialerService.this.getString(R.string.app_name) + " call disconnected", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the signup SMS web service request off the main thread.
     */
    private class SignupAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            String result = sendSmsRequest(args);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            logResult(result);
        }

        protected String sendSmsRequest(String... args) {
            sendWebServiceRequestForSMS_NEW();
            return null;
        }

        protected void logResult(String result) {
            Log.i(TAG, "result = " + result);
        }
    }

    /**
     * Loads the contact map and saved contact list on an AsyncTask background thread, then wakes
     * one waiter on contactLock.
     */
    private class PopulateContactDirectory extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            contactMultiMap = ContactEngine.getContactNumbersAndNames(DialerService.this);
            LoadLastContactFromFile();
            try {
                synchronized (contactLock) {
                    contactLock.notify();
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Class used for the client Binder.  Because we know this service always
    // runs in the same process as its clients, we don't need to deal with IPC.
    public class ServiceBinder extends Binder {
        /**
         * Returns the static instance, which is null once onDestroy has run.
         */
        DialerService getService() {
            return DialerService.mService;
        }
    }

    /**
     * Signup SMS request. All requests below share this shape: set the shared fields, POST ten
     * form fields par01 to par10 with a fixed length, read the body only on HTTP 200, parse it in
     * processMultiphoneWebServiceResponse, log every other outcome, and disconnect in finally.
     */
    private void sendWebServiceRequestForSMS_NEW() {
        final String REQUESTCODE = "*UTNSTK";
        final String APIKEY = "YOUR_API_KEY";
        final String URL = "https://ws.dialer.example/secure/mws2/mws2.asmx/mpmain";
        HttpsURLConnection connection = null;
        BufferedReader rd;
        StringBuilder sb;
        String line;
        HTTPUtil.disableConnectionReuseIfNecessary();
        boolean promotion = preferences.getBoolean("promotion_ask", false);

        // those are variable parameters
        requestCode = REQUESTCODE;
        apiKey = APIKEY;
        wsUsername = getUsername();
        wsPin = "";
        // par05 is "SP" for a Spanish device locale and "EN" for every other language.
        String language = java.util.Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es"))
            languageCode = "SP";
        else
            languageCode = "EN";

        // par06 is "Y" or "N" from the promotion preference; par07 to par09 carry the signup name,
        // country code and email.
        if (promotion) param06 = "Y";
        else param06 = "N";

        Log.d(TAG, "sendWebServiceRequestForSMS_NEW: param 6 " + param06);

        param07 = preferences.getString("name_signup", "");
        param08 = preferences.getString("signup_country_code", "");
        param09 = preferences.getString("email_signup", ""); //email
        param10 = "";
        serviceType = "STK";

        try {
            URL url = new URL(URL);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setSSLSocketFactory(new MySSLSocketFactory(connection.getSSLSocketFactory()));
            connection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            connection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            /**
             * 2. Create http parameters
             */
            HashMap<String, String> parameterHashMap = new HashMap<String, String>(5);
            parameterHashMap.put("par01", requestCode);
            parameterHashMap.put("par02", apiKey);
            parameterHashMap.put("par03", wsUsername);
            parameterHashMap.put("par04", wsPin);
            parameterHashMap.put("par05", languageCode);
            parameterHashMap.put("par06", param06);
            parameterHashMap.put("par07", param07);
            parameterHashMap.put("par08", param08);
            parameterHashMap.put("par09", param09);
            parameterHashMap.put("par10", param10);


            String parameters = HTTPUtil.createQueryStringForParameters(parameterHashMap, TAG);

            /**
             * 3. Post data
             */
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The fixed length counts bytes in the default charset, which matches what the
            // PrintWriter writes; a mismatch would make the stream reject the body.
            int parametersByte = parameters.getBytes().length;
            connection.setFixedLengthStreamingMode(parametersByte);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(parameters);
            out.close();

            final int httpResponseCode = connection.getResponseCode();
            Log.d(TAG, "HTTP status code " + httpResponseCode);
            if (httpResponseCode == HttpsURLConnection.HTTP_OK) {/**to check the http status*/
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                sb = new StringBuilder();
                // readLine drops line breaks, so the body is joined into one line before tags are
                // searched.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                String response = sb.toString();
                response = response.trim();

                processMultiphoneWebServiceResponse(response);
            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
            }

        } catch (SocketTimeoutException e) {
            Log.i(TAG, "SocketTimeoutException..................");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "Exception...............");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Webservice call for CALLME using webservice. after call response will be processed
     * from <em>processMultiphoneWebServiceResponse()</em> function
     */
    private void sendWebServiceRequestForCALLME() {

        // CALLME request: same layout as signup, but par06 is "Y" or empty and par07 to par10 are
        // empty.
        final String REQUESTCODE = "#CALLSUP";
        final String APIKEY = "YOUR_API_KEY";
        final String URL = "https://ws.dialer.example/secure/mws2/mws2.asmx/mpmain";
        HttpsURLConnection connection = null;
        BufferedReader rd;
        StringBuilder sb;
        String line;
        HTTPUtil.disableConnectionReuseIfNecessary();

        boolean promotion = preferences.getBoolean("promotion_ask", false);

        // those are variable parameters
        requestCode = REQUESTCODE;
        apiKey = APIKEY;
        wsUsername = getUsername();
        wsPin = "";
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es"))
            languageCode = "SP";
        else
            languageCode = "EN";

        if (promotion)
            param06 = "Y";
        else param06 = "";

        param07 = "";
        param08 = "";
        param09 = "";
        param10 = "";
        serviceType = "CALLME";

        try {
            URL url = new URL(URL);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setSSLSocketFactory(new MySSLSocketFactory(connection.getSSLSocketFactory()));
            connection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            connection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            /**
             * 2. Create http parameters
             */
            HashMap<String, String> parameterHashMap = new HashMap<String, String>(5);
            parameterHashMap.put("par01", requestCode);
            parameterHashMap.put("par02", apiKey);
            parameterHashMap.put("par03", wsUsername);
            parameterHashMap.put("par04", wsPin);
            parameterHashMap.put("par05", languageCode);
            parameterHashMap.put("par06", param06);
            parameterHashMap.put("par07", param07);
            parameterHashMap.put("par08", param08);
            parameterHashMap.put("par09", param09);
            parameterHashMap.put("par10", param10);


            String parameters = HTTPUtil.createQueryStringForParameters(parameterHashMap, TAG);

            /**
             * 3. Post data
             */
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            int parametersByte = parameters.getBytes().length;
            connection.setFixedLengthStreamingMode(parametersByte);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(parameters);
            out.close();

            final int httpResponseCode = connection.getResponseCode();
            Log.d(TAG, "HTTP status code " + httpResponseCode);
            if (httpResponseCode == HttpsURLConnection.HTTP_OK) {/**to check the http status*/
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                String response = sb.toString();
                response = response.trim();

                processMultiphoneWebServiceResponse(response);
            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
            }

        } catch (SocketTimeoutException e) {
            Log.i(TAG, "SocketTimeoutException..................");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "Exception...............");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Webservice call for PIN verification. after call response will be processed
     * from <em>processMultiphoneWebServiceResponse()</em> function
     */
    private void sendWebServiceRequestForPinVerification_NEW() {

        // PIN verification request: par06 is the Pushwoosh hardware id, par07 the temporary PIN,
        // par08 "model,android version", par09 the push token and par10 "Wi-Fi" or "Data" plus the
        // app version, for example "Data,<version>".
        final String REQUESTCODE = "*UTNVTK";
        final String APIKEY = "YOUR_API_KEY";
        final String URL = "https://ws.dialer.example/secure/mws2/mws2.asmx/mpmain";

        HttpsURLConnection urlConnection = null;
        BufferedReader rd;
        StringBuilder sb;
        String line;

        requestCode = REQUESTCODE;
        apiKey = APIKEY;
        wsUsername = getUsername();
        wsPin = "";
        String language = java.util.Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es"))
            languageCode = "SP";
        else
            languageCode = "EN";

        param06 = Pushwoosh.getInstance().getHwid(); //company device id
        Log.i(TAG, "Pushwoosh.getInstance().getHwid()" + param06);

        param07 = preferences.getString("TEMP_PIN", ""); // PIN
        param08 = Util.getHandsetModel() + "," + Util.getAndroidVersion(); // Device model(Brand),Device OS
        param10 = (Util.isWifiOnAndConnected(getApplicationContext()) ? "Wi-Fi" : "Data") + "," + Configuration.VERSION; // Registered over Wi-Fi/Data network,App version
        param09 = getPushWooshToken(); //phoneToken
        Log.d(TAG, "sendWebServiceRequestForPinVerification_NEW: utnvtk param09 " + param09);

        serviceType = "VTK";
        HTTPUtil.disableConnectionReuseIfNecessary();

        try {
            URL url = new URL(URL);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setSSLSocketFactory(new MySSLSocketFactory(urlConnection.getSSLSocketFactory()));
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);
            /**
             * 2. Create http parameters
             */
            HashMap<String, String> parameterHashMap = new HashMap<String, String>();
            parameterHashMap.put("par01", requestCode);
            parameterHashMap.put("par02", apiKey);
            parameterHashMap.put("par03", wsUsername);
            parameterHashMap.put("par04", wsPin);
            parameterHashMap.put("par05", languageCode);
            parameterHashMap.put("par06", param06);
            parameterHashMap.put("par07", param07);
            parameterHashMap.put("par08", param08);
            parameterHashMap.put("par09", param09);
            parameterHashMap.put("par10", param10);

            String parameters = HTTPUtil.createQueryStringForParameters(parameterHashMap, TAG);

            /**
             * 3. Post data
             */
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            int parametersByte = parameters.getBytes().length;
            urlConnection.setFixedLengthStreamingMode(parametersByte);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(parameters);
            out.close();

            final int httpResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + httpResponseCode);
            if (httpResponseCode == HttpsURLConnection.HTTP_OK) {/**to check the http status*/

                rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                String response = sb.toString();
                response = response.trim();

                processMultiphoneWebServiceResponse(response);

            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Webservice call for BALANCE. after call response will be processed
     * from <em>processMultiphoneWebServiceResponse()</em> function
     */
    public void sendWebServiceRequestForBalance_NEW() {

        // Balance request; par04 carries the temporary PIN.
        Log.i(TAG, "sendWebServiceRequestForBalance_NEW ++");
        Log.i(TAG, "getPushWooshToken()= " + getPushWooshToken());

        final String REQUESTCODE = "*UTTBAL";
        final String APIKEY = "YOUR_API_KEY";
        final String URL = "https://ws.dialer.example/secure/mws2/mws2.asmx/mpmain";

        HttpsURLConnection urlConnection = null;
        BufferedReader rd;
        StringBuilder sb;
        String line;

        // those are variable parameters
        requestCode = REQUESTCODE;
        apiKey = APIKEY;
        wsUsername = getUsername();
        wsPin = preferences.getString("TEMP_PIN", "");
        String language = java.util.Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es"))
            languageCode = "SP";
        else
            languageCode = "EN";

        param06 = "";
        param07 = "";
        param08 = "";

        // The push token is sent only when it differs from the last one reported; the BAL parser
        // then records it as the previous token.
        if (!getPushWooshToken().equals(getPreviousPushWooshToken()))
            param09 = getPushWooshToken();
        else
            param09 = "";

        param10 = "";
        serviceType = "BAL";
        HTTPUtil.disableConnectionReuseIfNecessary();

        try {
            URL url = new URL(URL);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setSSLSocketFactory(new MySSLSocketFactory(urlConnection.getSSLSocketFactory()));
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            /**
             * 2. Create http parameters
             */
            HashMap<String, String> parameterHashMap = new HashMap<String, String>(5);
            parameterHashMap.put("par01", requestCode);
            parameterHashMap.put("par02", apiKey);
            parameterHashMap.put("par03", wsUsername);
            parameterHashMap.put("par04", wsPin);
            parameterHashMap.put("par05", languageCode);
            parameterHashMap.put("par06", param06);
            parameterHashMap.put("par07", param07);
            parameterHashMap.put("par08", param08);
            parameterHashMap.put("par09", param09);
            parameterHashMap.put("par10", param10);


            String parameters = HTTPUtil.createQueryStringForParameters(parameterHashMap, TAG);

            /**
             * 3. Post data
             */
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            int parametersByte = parameters.getBytes().length;
            urlConnection.setFixedLengthStreamingMode(parametersByte);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(parameters);
            out.close();

            final int httpResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + httpResponseCode);
            if (httpResponseCode == HttpsURLConnection.HTTP_OK) {/**to check the http status*/
                rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                String response = sb.toString();
                response = response.trim();

                processMultiphoneWebServiceResponse(response);

            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.i(TAG, "sendWebServiceRequestForBalance_NEW --");
    }

    /**
     * Webservice call for access number. after call response will be processed
     * from <em>processMultiphoneWebServiceResponse()</em> function
     */
    public void sendWebServiceRequestForAccessNumbers_NEW() {

        // Access-number request; its reply refills the stun access-number list.
        Log.i(TAG, "sendWebServiceRequestForAccessNumbers_NEW ++");
        final String REQUESTCODE = "*UTTACO";
        final String APIKEY = "YOUR_API_KEY";
        final String URL = "https://ws.dialer.example/secure/mws2/mws2.asmx/mpmain";
        HttpsURLConnection urlConnection = null;
        BufferedReader rd;
        StringBuilder sb ;
        String line;

        // those are variable parameters
        requestCode = REQUESTCODE;
        apiKey = APIKEY;
        wsUsername = getUsername();
        wsPin = preferences.getString("TEMP_PIN", "");
        String language = java.util.Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es"))
            languageCode = "SP";
        else
            languageCode = "EN";

        param06 = "";
        param07 = "";
        param08 = "";
        param09 = "";
        param10 = "";
        serviceType = "ACO";
        HTTPUtil.disableConnectionReuseIfNecessary();

        try {
            URL url = new URL(URL);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setSSLSocketFactory(new MySSLSocketFactory(urlConnection.getSSLSocketFactory()));
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            /**
             * 2. Create http parameters
             */
            HashMap<String, String> parameterHashMap = new HashMap<String, String>(5);
            parameterHashMap.put("par01", requestCode);
            parameterHashMap.put("par02", apiKey);
            parameterHashMap.put("par03", wsUsername);
            parameterHashMap.put("par04", wsPin);
            parameterHashMap.put("par05", languageCode);
            parameterHashMap.put("par06", param06);
            parameterHashMap.put("par07", param07);
            parameterHashMap.put("par08", param08);
            parameterHashMap.put("par09", param09);
            parameterHashMap.put("par10", param10);


            String parameters = HTTPUtil.createQueryStringForParameters(parameterHashMap, TAG);

            /**
             * 3. Post data
             */
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            int parametersByte = parameters.getBytes().length;
            urlConnection.setFixedLengthStreamingMode(parametersByte);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(parameters);
            out.close();


            final int httpResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + httpResponseCode);
            if (httpResponseCode == HttpsURLConnection.HTTP_OK) {/**to check the http status*/
                rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                String response = sb.toString();
                response = response.trim();

                processMultiphoneWebServiceResponse(response);

            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.i(TAG, "sendWebServiceRequestForAccessNumbers_NEW --");
    }

    /**
     * Fixed-rates request; username is empty and PIN "0", as no account is needed. Replies add to
     * tigoRateInfo.
     */
    public void sendWebServiceRequestForFixedRates() {

        Log.i(TAG, "sendWebServiceRequestForFixedRates ++");
        final String REQUESTCODE = "#PFRATES";
        final String APIKEY = "YOUR_API_KEY";
        final String URL = "https://ws.dialer.example/secure/mws2/mws2.asmx/mpmain";
        HttpsURLConnection urlConnection = null;
        BufferedReader rd;
        StringBuilder sb;
        String line;

        // those are variable parameters
        requestCode = REQUESTCODE;
        apiKey = APIKEY;
        wsUsername = "";
        wsPin = "0";
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es"))
            languageCode = "SP";
        else
            languageCode = "EN";

        param06 = "";
        param07 = "";
        param08 = "";
        param09 = "";
        param10 = "";
        serviceType = "FIXEDRATES";
        HTTPUtil.disableConnectionReuseIfNecessary();

        try {
            URL url = new URL(URL);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setSSLSocketFactory(new MySSLSocketFactory(urlConnection.getSSLSocketFactory()));
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            /**
             * 2. Create http parameters
             */
            HashMap<String, String> parameterHashMap = new HashMap<String, String>(5);
            parameterHashMap.put("par01", requestCode);
            parameterHashMap.put("par02", apiKey);
            parameterHashMap.put("par03", wsUsername);
            parameterHashMap.put("par04", wsPin);
            parameterHashMap.put("par05", languageCode);
            parameterHashMap.put("par06", param06);
            parameterHashMap.put("par07", param07);
            parameterHashMap.put("par08", param08);
            parameterHashMap.put("par09", param09);
            parameterHashMap.put("par10", param10);


            String parameters = HTTPUtil.createQueryStringForParameters(parameterHashMap, TAG);

            /**
             * 3. Post data
             */
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            int parametersByte = parameters.getBytes().length;
            urlConnection.setFixedLengthStreamingMode(parametersByte);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(parameters);
            out.close();

            final int httpResponseCode = urlConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + httpResponseCode);
            if (httpResponseCode == HttpsURLConnection.HTTP_OK) {/**to check the http status*/
                rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                String response = sb.toString();
                response = response.trim();

                processMultiphoneWebServiceResponse(response);

            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + httpResponseCode);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.i(TAG, "sendWebServiceRequestForFixedRates --");
    }

    private String getPushWooshToken() {
        return preferences.getString("pushwoosh_token", "");
    }

    private String getPreviousPushWooshToken() {
        return preferences.getString("pushwoosh_token_previous", "");
    }

    private void updatePreviousPushWooshToken(String previousToken){
        preferences.edit().putString("pushwoosh_token_previous", previousToken).commit();
    }

    /**
     * Broadcasts that the pushwoosh token has changed since it was last sent.
     */
    public void sendPushWooshToken() {
        // Broadcasts to the splash screen only when the stored push token differs from the last
        // one reported.
        Log.i("jdoe-acme-pushwoosh", "[DialerService]" + "sendPushWooshToken method");
        Log.i(TAG, "sendPushWooshToken: " + getPushWooshToken());

        if (!getPushWooshToken().equals(getPreviousPushWooshToken())) {
            Log.i("jdoe-acme-pushwoosh", "[DialerService]" + "SEND_PUSH_WOOSH_TOKEN message");
            sendIntentMessageofSPlash("send_push_woosh_token", "");
        }
    }

    /**
     *
     * from <em>sendWebServiceRequestForSMS()</em>, <em>sendWebServiceRequestForCALLME()</em>,
     * <em>sendWebServiceRequestForPinVerification()</em>, <em>sendWebServiceRequestForBalance()</em>,
     * <em>sendWebServiceRequestForAccessNumbers_NEW()</em> methods's response will be processed
     * in this method
     */
    private void processMultiphoneWebServiceResponse(String response) {
        // Dispatches on serviceType set by the request that just ran; ErrorCode "1" is treated as
        // success. Exceptions thrown while parsing, for example from a missing tag, propagate to
        // the calling request method's catch and are only logged.
        String subString = null;
        response = response.trim();
        String value;
        int dataIndex;

        if (serviceType.compareTo("STK") == 0) {/********************************* start of serviceType*/

            dataIndex = response.indexOf("<ErrorCode>");
            // 11 is the length of "<ErrorCode>", so the substring is the text between the tags,
            // such as "1".
            subString = response.substring(dataIndex + 11, response.indexOf("</ErrorCode>"));
            if (subString.compareTo("1") == 0) {
                sendIntentMessageofSPlash("show_sms_sent_notification", "");
            } else {
                // A failed signup SMS sends the server's Message text to the signup screen as
                // stk_failed and also tells the splash screen.
                value = getValue(response, "Message");
                Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
                intent.putExtra("requesttype", "stk_failed");
                intent.putExtra("message", value);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                sendIntentMessageofSPlash("show_sms_not_sent_notification", "");
            }
        } else if (serviceType.compareTo("VTK") == 0) {
            dataIndex = response.indexOf("<ErrorCode>");
            subString = response.substring(dataIndex + 11, response.indexOf("</ErrorCode>"));
            if (subString.compareTo("1") == 0) {
                // 9 is the length of "<Message>"; a non-empty message is kept for the welcome
                // screen before the date and telephone are stored and the password is derived in
                // onSuccessfulSignup.
                int dataStartIntex = response.indexOf("<Message>");
                int dataEndIndex = response.indexOf("</Message>");
                if(dataStartIntex != -1 && dataEndIndex != -1) {
                    dataStartIntex += 9;
                    String msPoint = response.substring(dataStartIntex, dataEndIndex);
                    if (!TextUtils.isEmpty(msPoint)) {
                        ITelMobileDialerGUI.messageForNewUser = msPoint;
                    }
                }

                String serverDate = getValue(response, "ServerDate");
                String telephone = getValue(response, "Telephone");

                preferences.edit().putString("sign_up_server_date",serverDate).commit();
                preferences.edit().putString("sign_up_telephone",telephone).commit();

                SignupActivity.signUpServerDate = serverDate;
                SignupActivity.signUpTelephone = telephone;

                AnalyticsUtil.getInstance(getApplicationContext()).sendRegistrationVerificationEvent("Acme Global verification (Register PIN) Redirected", "success", getValue(response, "Message"));

                onSuccessfulSignup();
            } else {
                AnalyticsUtil.getInstance(getApplicationContext()).sendLoginFailedEvent(getValue(response, "Message"), preferences.getString("username", ""));
                AnalyticsUtil.getInstance(getApplicationContext()).sendRegistrationVerificationEvent("Acme Global verification (Register PIN) Redirected", "failed", getValue(response, "Message"));
                sendIntentMessageToSignup("requesttype","failed");
            }
        } else if (serviceType.compareTo("CALLME") == 0) {
            dataIndex = response.indexOf("<ErrorCode>");
            subString = response.substring(dataIndex + 11, response.indexOf("</ErrorCode>"));
            // Only a failure code shows the server message to the user; success needs no reply.
            if (subString.compareTo("1") != 0) {
                dataIndex = response.indexOf("<Message>");
                int dataEndIndex = response.indexOf("</Message>");
                if(dataIndex!=-1 && dataEndIndex!=-1)
                {
                    final String msg = response.substring(dataIndex + 9, dataEndIndex);
                    if (!TextUtils.isEmpty(msg))
                        sendIntentMessageofSPlash("show_call_me_notification", msg);
                }
            }
        } else if (serviceType.compareTo("ACO") == 0) {/****************************ACO*/
                // The response flag is raised even when the ErrorCode is not "1".
                SIPProvider.getAccessNumberResponse = true;
                dataIndex = response.indexOf("<ErrorCode>");
                subString = response.substring(dataIndex + 11, response.indexOf("</ErrorCode>"));
                if (subString.compareTo("1") == 0) {
                    SIPProvider.getStunInfo().accessNumbers.clear();
                    // Each pass takes the first AccessNumber, skips its 14-character start tag,
                    // strips non-digits ("+1 (555) 010" becomes "1555010"), drops empty results,
                    // then cuts the response just past the end tag's "<" so the next search finds
                    // the following entry.
                    while ((dataIndex = response.indexOf("<AccessNumber>")) != -1) {
                        int dataEndIndex = response.indexOf("</AccessNumber>");
                        dataIndex += 14;
                        ////***************strip all non digits charecter**************//
                        final String number = response.substring(dataIndex, dataEndIndex).replaceAll("\\D", "");

                        if (!number.trim().equals(""))
                            SIPProvider.getStunInfo().accessNumbers.add(number);

                        response = response.substring(dataEndIndex + 1);
                    }

                    // The first number becomes the stored access number and default only when no
                    // access number is stored yet.
                    if (SIPProvider.getStunInfo().accessNumbers.size() > 0 && preferences.getString("access", "").compareTo("") == 0) {
                        preferences.edit().putString("access", SIPProvider.getStunInfo().accessNumbers.get(0)).commit();
                        SIPProvider.getStunInfo().defaultAccessNumber.append(SIPProvider.getStunInfo().accessNumbers.get(0));//update stunInfo.defaultAccessNumber value
                    }
                }
        } else if (serviceType.compareTo("BAL") == 0) {

            dataIndex = response.indexOf("<ErrorCode>");
            subString = response.substring(dataIndex + 11, response.indexOf("</ErrorCode>"));
            if (subString.compareTo("1") == 0) {
                dataIndex = response.indexOf("<Balance>");
                int dataEndIndex = response.indexOf("</Balance>");
                // 9 is the length of "<Balance>"; the raw balance text goes straight to the
                // dialpad.
                String balance = response.substring(dataIndex + 9, dataEndIndex);
                updateBalance(balance);
                SIPProvider.getBalanceResponse = true;
            }
            // Runs whether or not the ErrorCode was "1", so any parsed BAL reply marks the current
            // token as reported.
            updatePreviousPushWooshToken(getPushWooshToken());
        } else if (serviceType.compareTo("FIXEDRATES") == 0) {
            // Walks the Destination blocks: 13 skips "<Destination>", Description (13 characters)
            // and Rate (6 characters) are read inside the block, and 14 skips "</Destination>".
            // Each list gains an entry only when its value is non-empty, so the lists stay aligned
            // only while every block has both.
            while (true) {
                dataIndex = response.indexOf("<Destination>");
                int dataEndIndex = response.indexOf("</Destination>");

                if (dataIndex == -1) {
                    break;
                }
                dataIndex += 13;
                final String number = response.substring(dataIndex, dataEndIndex);
                int index = number.indexOf("<Description>");
                int endIndex = number.indexOf("</Description>");
                value = "";
                if (index != -1 && endIndex != -1) {
                    index += 13;
                    value = number.substring(index, endIndex).trim();
                }
                if (value.length() > 0)
                    tigoRateInfo.countryList.add(value);

                index = number.indexOf("<Rate>");
                endIndex = number.indexOf("</Rate>");
                value = "";
                if (index != -1 && endIndex != -1) {
                    index += 6;
                    value = number.substring(index, endIndex);
                }
                if (value.length() > 0)
                    tigoRateInfo.rateList.add(value);

                response = response.substring(dataEndIndex + 14);
            }
            SIPProvider.getFixedCountriesRateResponse = true;
        }
    }

    private void segmentIdentifyUser(String receivedAt, String msisdn) {
        Log.d(TAG, "segmentIdentifyUser: " + receivedAt);
        Traits traits = new Traits();
        traits.put("id", (msisdn + "," + receivedAt).replaceAll("\\s+", ""));
        traits.put("receivedAt", receivedAt);
        traits.put("msisdn", msisdn);
        traits.put("authentication_method", "SMS");
        if (Util.hasWiFiConnection(getApplicationContext())) {
            traits.put("connectionType", "WIFI");
        } else if (Util.hasMobileConnection(getApplicationContext())) {
            traits.put("connectionType", "MOBILE");
        }
        traits.put("imei",Util.getIMEI(getApplicationContext()));
        traits.put("imsi",Util.getIMSI(getApplicationContext()));
        traits.put("country",SignupActivity.selectedCountryName);
        traits.put("source_name", "Global-US-Android");
        Analytics.with(getApplicationContext()).identify(msisdn, traits, null);

    }

    /**
     * Returns the text of the first matching element, or "" when either tag is missing.
     * value.length() + 2 is the start-tag length: getValue("<a><Message>Hi</Message>", "Message")
     * finds index 3, starts at 3 + 9 = 12 and returns "Hi".
     */
    private String getValue(String response, String value) {
        String result = "";
        String startTag = "<" + value + ">";
        String endTag = "</" + value + ">";
        int index = response.indexOf(startTag);
        int indexEnd = response.indexOf(endTag);
        if(index != -1 && indexEnd != -1) {
            result = response.substring(index + value.length() + 2, indexEnd);
        }
        return result;
    }

}
