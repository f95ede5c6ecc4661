/*
 * Shows one phone-book contact's name, photo and phone numbers, and places calls to those numbers
 * through a server API. A tap on a number strips non-digits and picks a route, either from
 * preferences or from a dialog: type 13 asks the server for a call ID, and type 14 asks it for a
 * call-through access number. The replies arrive in onResponse, which stores the call ID and type
 * in static fields on ITelMobileDialerGUI and sends a local broadcast asking the dialer to start
 * the call. After a call, onCallFinished or onResume (when the call-through flag is set) requests
 * the last call's cost, and the reply is written to the call log.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.CallIDResponse;
import com.elvalio.itelmobiledialer.responsemodels.LastCallResponse;
import com.elvalio.itelmobiledialer.responsemodels.SetDialerResponse;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ShowDetailsActivity extends Activity implements View.OnClickListener, OnApiResponseListener {
    private RecyclerView phones;
    private ImageView contactImgView;
    private Bitmap bitmap;
    private String name;
    private SharedPreferences preferences;
    private String username;
    private String password;
    private Handler handler;
    private static final int minimumImageHeight = 160;
    /**
     * Set to true whenever the default person icon is shown instead of a real photo, whether the
     * contact had no photo URI or its stream failed to decode.
     */
    private boolean imageNotFound;
    /**
     * Holds the entry passed to onCallFinished until the LastCallResponse arrives; onResponse then
     * fills in its cost, duration, call type and call ID and saves it.
     */
    private CallLogEntry callLogEntryToSave;
    /**
     * Contact ID from the launching intent, or -1 if the extra is missing; it is used to load the
     * phones and the photo and to build the edit URI.
     */
    private long _id;

    /**
     * Read in onResume rather than in onCreate, so it is refreshed on every return to the screen
     * and is set before any tap can reach getCallId or getAccessNumberForCallThrough.
     */
    private String signUpCountryCode;
    private String TAG = "ShowDetails";
    /**
     * When true, the next LastCallResponse builds a new call-through log entry instead of
     * completing callLogEntryToSave; it is set in onResume and cleared once the entry is saved.
     */
    private boolean forCallThroughLog;
    private static final String tag = "ShowDetailsActivity";
    private String lookup;

    /**
     * Takes a finished-call entry from a broadcast whose extras contain the add_call_log key and
     * hands it to onCallFinished; broadcasts without that key, or with a null entry, are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("com.elvalio.itelmobiledialer.message.add_call_log")) {
                Log.i("debug-test", "ADD_CALL_LOG received");
                final CallLogEntry tempEntry = (CallLogEntry) bundle.getSerializable("calllog");
                if (tempEntry != null) {
                    Log.i("debug-test", "number " + tempEntry.number);
                    onCallFinished(tempEntry);
                }

            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_show_details);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.info_text));


        ImageView settingView = (ImageView) findViewById(R.id.settings_icon);
        settingView.setImageResource(R.drawable.edit_selector);
        settingView.setVisibility(View.VISIBLE);


        Context context = getApplicationContext();
        // The stored username and PIN are sent with every API request here; both fall back to an
        // empty string when they have not been saved.
        preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");

        handler = new Handler(getMainLooper());
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        _id = intent.getLongExtra("_id", -1);
        ArrayList<PhoneName> details = ContactEngine.getPhonesFromID(this, "" + _id);
        contactImgView = (ImageView) (findViewById(R.id.contact_image));
        // Converts 160 dp to pixels for the photo's minimum height; at 320 dpi, for example, 160 *
        // (320 / 160) gives 320 px.
        int i = (int) convertDpToPixel((float) 160.0, this);

        contactImgView.setMinimumHeight(i);

        // With no photo URI the fallback icon is used straight away; otherwise the photo stream is
        // decoded, and a null result falls back to the same icon.
        Uri photoUri = ContactEngine.getPhotoUriNew(this, _id);
        if (photoUri == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_person_icon);
            imageNotFound = true;
        } else {
            ContentResolver contentResolver = getContentResolver();
            InputStream inputStream = null;
            // If opening the stream throws, inputStream stays null, decodeStream(null) returns
            // null, and the check below then picks the fallback icon.
            try {
                inputStream = new BufferedInputStream(contentResolver.openInputStream(photoUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_person_icon);
                imageNotFound = true;

            }
        }
        contactImgView.setImageBitmap(bitmap);


        TextView displayName = (TextView) (findViewById(R.id.display_name));
        displayName.setText(name);


        phones = (RecyclerView) findViewById(R.id.phones_rv);
        phones.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        PhoneBookDetailsRecyclerView phoneBookDetailsRecyclerView = new PhoneBookDetailsRecyclerView(details, this);
        phoneBookDetailsRecyclerView.setOnCallClickListener(new OnCallClickListener() {
            @Override
            public void onCallClick(String phoneNumber) {
                // For example, "(555) 123-4567" becomes "5551234567" before the route is chosen.
                phoneNumber = phoneNumber.replaceAll("\\D", ""); //Remove all non digit characters
                makeCall(phoneNumber);
            }

            @Override
            public void onRootClick(String phoneNumber) {
                // In top-up mode the number goes back to RootActivity instead of being dialled; a
                // leading "011" is dropped, so "0115551234" is passed as "5551234", and the other
                // characters are kept as they are.
                if (ITelMobileDialerGUI.calledFromTopUp) {
                    String number = phoneNumber;
                    if (number.startsWith("011")) {
                        number = number.substring(3);
                    }
                    Intent intent = new Intent(ShowDetailsActivity.this, RootActivity.class);
                    intent.putExtra("from_phonebook", true);
                    intent.putExtra("top_up_number", number);
                    // CLEAR_TOP brings an existing RootActivity to the front and closes the
                    // activities stacked above it, this one included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    phoneNumber = phoneNumber.replaceAll("\\D", ""); //Remove all non digit characters
                    makeCall(phoneNumber);
                }

            }
        });
        phones.setAdapter(phoneBookDetailsRecyclerView);


        setTitle(R.string.info_text);

    }

    /**
     * Crops the bitmap to a centred square and paints it as a circle; for a 200x100 image, size is
     * 100, x is 50 and y is 0. A null source is replaced by the second person icon, decoded and
     * passed through the same crop.
     */
    @SuppressWarnings("unused")
    private Bitmap transform(Bitmap source) {
        if (source == null) {
            return transform(BitmapFactory.decodeResource(getResources(), R.drawable.unknown_person_icon_2));
        }
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers the whole image, so the
        // source is recycled only when a separate copy was made.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // With the radius at half the side, the circle touches all four edges of the square
        // output; pixels outside it stay transparent.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The shader's pixels have already been drawn into the result, so the square copy is no
        // longer needed.
        squaredBitmap.recycle();
        return bitmap;
    }


    /**
     * Waits 3000 ms after the call ends and then requests the cost for lastDialedCallID; the entry
     * is kept in callLogEntryToSave so onResponse can complete and save it.
     */
    private void onCallFinished(final CallLogEntry callLogEntry) {
        callLogEntryToSave = callLogEntry;
        Log.d(TAG, "onCallFinished: ");
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onCallFinished: after 3 second: now calling call cost api");
                getCallCost(ITelMobileDialerGUI.lastDialedCallID);
            }
        }, 3000);
    }

    private void getCallCost(String callID) {

        HashMap<String, String> params = XMLPostDataCreator.createParamLastCall(username, password, callID);

        CallApiTask callApiTask = new CallApiTask(this, params, false, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    // call types: 13 = wifi/data, 14 = local call (call-through)
    private void makeCall(final String phoneNumber) {

        // With select_source on (the default), the route dialog appears for every call; otherwise
        // connect_using picks the route: 0 uses any network, 1 (the default) needs Wi-Fi, and any
        // other value makes a local call.
        if (preferences.getBoolean("select_source", true)) {
            showCallOptionDialogForTIGO(phoneNumber);

        } else {
            int connectUsing = preferences.getInt("connect_using", 1);
            if (connectUsing == 0) {
                Log.d(TAG, "makeCall: WifiOrData");
                callApiForCallID(phoneNumber, 13);

            } else if (connectUsing == 1){
                Log.d(TAG, "makeCall: OnlyWifi");
                if (isWifiOnAndConnected()) {
                    callApiForCallID(phoneNumber, 13);

                } else {
                    // Wi-Fi-only mode with no Wi-Fi connection shows a message, and no request is
                    // sent.
                    Util.showCommonDialogWithDoneButton(this, getString(R.string.wifi_not_found), getString(R.string.wifi_not_found_message));
                }
            }else {
                Log.d(TAG, "makeCall: LocalCall");
                callApiForCallID(phoneNumber, 14);
            }
        }
    }

    private boolean isWifiOnAndConnected() {
        // Checks only the Wi-Fi network's connected state; a mobile data connection does not count
        // here.
        NetworkInfo mWifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }


    /**
     * The number and the type are stored in static fields before the request, because onResponse
     * reads them from there rather than from the reply.
     */
    private void callApiForCallID(final String phoneNumber, final int callType) {
        ITelMobileDialerGUI.lastDialedCallType = callType;
        ITelMobileDialerGUI.lastDialedNumber = phoneNumber;

        if (callType == 14) {
            getAccessNumberForCallThrough();
        } else {
            getCallId(phoneNumber);
        }
    }

    private void getCallId(String phoneNumber) {
        HashMap<String, String> params = XMLPostDataCreator.createParamCallId(username, password,
                phoneNumber, signUpCountryCode);

        new CallApiTask(this, params, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getAccessNumberForCallThrough() {

        // The number is taken from lastDialedNumber, which callApiForCallID has just set, and not
        // from a parameter.
        HashMap<String, String> params = XMLPostDataCreator.createParamForSetDialerForCallThrough(username,
                password, ITelMobileDialerGUI.lastDialedNumber, signUpCountryCode);

        CallApiTask callApiTask = new CallApiTask(this, params, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Offers the two routes and a close icon; each route button closes the dialog before it starts
     * the request, and tapping outside or pressing back cancels without calling.
     */
    private void showCallOptionDialogForTIGO(final String phoneNumber) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tigo_call_route_option);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((Button) dialog.findViewById(R.id.wifi_data)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                callApiForCallID(phoneNumber, 13);
            }
        });
        ((Button) dialog.findViewById(R.id.local_call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                callApiForCallID(phoneNumber, 14);
            }
        });

        ImageView cross = dialog.findViewById(R.id.cross);
        cross.setColorFilter(Color.parseColor("#838383"));

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void sendMakeCallMessage(final String phoneNumber, String action) {
        // Normal calls are blocked while SIPProvider reports no registration; the call-through
        // action is sent whatever the registration state.
        if (SIPProvider.registrationFlag == false && !action.equals("start_call_through_call")) {
            Util.showCommonDialogWithDoneButton(this, getString(R.string.server_not_found), getString(R.string.server_not_found_message));
        } else {
            String countryCode = preferences.getString("signup_country_code", "");
            // The number is converted with the sign-up country code, and the action name is used
            // as the broadcast extra key, so the receiver can tell a normal call from a
            // call-through call.
            String dialNumber = Util.getToDialNumber(phoneNumber, countryCode);
            Intent dialIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            dialIntent.putExtra(action, dialNumber);
            LocalBroadcastManager.getInstance(this).sendBroadcast(dialIntent);
        }

    }

    /**
     * Handles the replies to all three requests, telling them apart by response class; an error
     * code of "0" is treated as success in each branch.
     */
    @Override
    public void onResponse(Object callback) {
        if (callback instanceof CallIDResponse) {  //Got response for callID api
            CallIDResponse callIDResponse = (CallIDResponse) callback;
            if (callIDResponse.getErrorCode().equals("0")) {
                // The call starts only while a number and a route are pending; a type of -1, which
                // is set after a call-through start, makes a late call-ID reply do nothing.
                if (!(ITelMobileDialerGUI.lastDialedNumber.isEmpty()) && ITelMobileDialerGUI.lastDialedCallType != -1) {
                    ITelMobileDialerGUI.lastDialedCallID = callIDResponse.getCallID();
                    sendMakeCallMessage(ITelMobileDialerGUI.lastDialedNumber, "startcall");
                }
            } else {
                // A server message, when present, is shown with an empty title; otherwise a
                // generic server-not-ready dialog is shown.
                if (callIDResponse.getMessage() != null) {
                    Util.showCommonDialogWithDoneButton(this, "", callIDResponse.getMessage());
                } else {
                    Util.showCommonDialogWithDoneButton(this, getString(R.string.server_not_ready), getString(R.string.server_not_ready_message));
                }
            }
        } else if (callback instanceof LastCallResponse) {
            LastCallResponse lastCallResponse = (LastCallResponse) callback;
            Log.d(TAG, "onResponse: last call cost " + lastCallResponse.getAmount());
            Log.d(TAG, "onResponse: last call message " + lastCallResponse.getMessage());
            // A call-through call has no entry from the broadcast, so a new one is built from the
            // static last-call fields, typed as a local call and stamped with the current time.
            if (forCallThroughLog) {
                CallLogEntry callLogEntry = new CallLogEntry();
                // The reply's destination is stored as the call ID when it is present; otherwise
                // the locally stored call ID is used.
                if (TextUtils.isEmpty(lastCallResponse.getDestination())) {
                    callLogEntry.callId = ITelMobileDialerGUI.lastDialedCallID;
                } else {
                    callLogEntry.callId = lastCallResponse.getDestination();
                }

                callLogEntry.time = new Date().getTime();
                callLogEntry.number = ITelMobileDialerGUI.lastDialedNumber;
                callLogEntry.viewType = 0;
                callLogEntry.type = 0;
                callLogEntry.callType = getString(R.string.local_call);
                // On a failed cost lookup the entry is still saved, with a cost of "0" and a
                // duration of 0.
                if (lastCallResponse.getErrorCode().equals("0")) {
                    callLogEntry.callCost = lastCallResponse.getAmount();
                    callLogEntry.duration = Util.getDuration(lastCallResponse.getTotalMinutes());
                } else {
                    callLogEntry.callCost = "0";
                    callLogEntry.duration = 0;
                }

                DataHelper.getInstance(this.getApplicationContext()).createCallLog(callLogEntry);

                forCallThroughLog = false;

            } else if (callLogEntryToSave != null) {
                if (lastCallResponse.getErrorCode().equals("0")) {
                    callLogEntryToSave.callCost = lastCallResponse.getAmount();
                    callLogEntryToSave.duration = Util.getDuration(lastCallResponse.getTotalMinutes());
                } else {
                    callLogEntryToSave.callCost = "0";
                    callLogEntryToSave.duration = 0;
                }

                if (ITelMobileDialerGUI.lastDialedCallType == 14) {
                    callLogEntryToSave.callType = getString(R.string.local_call);
                } else {
                    callLogEntryToSave.callType = getString(R.string.wifi_data);
                }
                callLogEntryToSave.callId = ITelMobileDialerGUI.lastDialedCallID;
                DataHelper.getInstance(this.getApplicationContext()).createCallLog(callLogEntryToSave);
            }
        } else if (callback instanceof SetDialerResponse) {
            SetDialerResponse setDialerResponse = (SetDialerResponse) callback;

            if (setDialerResponse.getErrorCode().equals("0")) {
                Log.d(TAG, "onResponse: set dialer " + setDialerResponse.getAccessNumber());
                // The access number is saved to preferences and the returned call ID is kept, so
                // the later cost lookup in onResume can use it.
                preferences.edit().putString("access", setDialerResponse.getAccessNumber()).commit();
                ITelMobileDialerGUI.lastDialedCallID = setDialerResponse.getCallID();
                // The contact ID found here is only logged; addContactNumber looks it up again
                // itself.
                long contactID = ContactEngine.getContactIDFromName(getApplicationContext(), getString(R.string.app_name));
                Log.d(TAG, "onResponse: " + contactID);

                // Adds the access number as a phone entry on the contact whose name matches the
                // app name.
                addContactNumber(setDialerResponse.getAccessNumber(), null);


                sendMakeCallMessage(ITelMobileDialerGUI.lastDialedNumber, "start_call_through_call");

                // Setting the type back to -1 marks that no call is pending, which the call-ID
                // branch above checks.
                ITelMobileDialerGUI.lastDialedCallType = -1;
            } else {
                if (setDialerResponse.getMessage() != null) {
                    Util.showCommonDialogWithDoneButton(this, "", setDialerResponse.getMessage());
                } else {
                    Util.showCommonDialogWithDoneButton(this, getString(R.string.server_not_ready), getString(R.string.server_not_ready_message));
                }
            }
        }
    }

    /**
     * Inserts one phone data row into the contacts provider; a null number does nothing, a null
     * type becomes TYPE_OTHER, and any exception from the batch is caught and ignored, so the
     * caller never learns of a failed insert.
     */
    public void addContactNumber(String phoneNumber, @Nullable Object type) {
        if (phoneNumber == null) {
            return;
        }
        if (type == null) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, ContactEngine.getContactIDFromName(getApplicationContext(), getString(R.string.app_name)))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .build());
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.getInstance(this.getApplicationContext()).sendScreenEvent("Contact search - Contact info");

        signUpCountryCode = preferences.getString("signup_country_code", "");

        //fetch the cost of the finished call-through call
        if (RootActivity.TIGO_MAKING_CALLTHROUGH_CALL) {
            Log.d("RootActivity", "onResume: starting call");
            forCallThroughLog = true;
            getCallCost(ITelMobileDialerGUI.lastDialedCallID);
            RootActivity.TIGO_MAKING_CALLTHROUGH_CALL = false;
        }
    }


    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT); results below 1 are raised to 1, so 0.5 dp at
     * 160 dpi gives 1 px and not 0.5 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        float px = dp * (((float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT));
        if (px < 1.0f) {
            return 1;
        }
        return px;
    }

    /**
     * Back closes the screen; the settings icon opens the system contact editor for _id through an
     * ACTION_EDIT intent on the contact's content URI.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        } else if (v.getId() == R.id.settings_icon) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id);
            intent.setData(uri);
            startActivity(intent);

        }
    }

    /**
     * Implemented in onCreate and given to the phone list adapter: onCallClick always dials, while
     * onRootClick either dials or, in top-up mode, sends the number to RootActivity.
     */
    public interface OnCallClickListener {
        void onCallClick(String phoneNumber);

        void onRootClick(String phoneNumber);
    }
}
