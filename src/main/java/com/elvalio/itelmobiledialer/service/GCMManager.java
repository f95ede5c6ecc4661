/*
 * Registers the device with Google Cloud Messaging and saves the resulting registration id in the
 * "MobileDialer" shared preferences. startGCM first checks the platform: on API level 15 or lower
 * a Google account is required, and without one a toast asks the user to sign in and nothing is
 * registered. Registration runs in an AsyncTask. Its background step makes the blocking register
 * call, and its completion step on the main thread stores the id if it is non-empty.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvalio.mobiledialer.dialer.R;

import java.io.IOException;

public class GCMManager {

    private Context context;



    public GCMManager(Context context) {
        this.context = context;
    }

    public void startGCM() {
        int api_level =  Integer.valueOf(Build.VERSION.SDK_INT);
        Log.d("debug", "device level " + api_level);
        // For example, API 15 with no account of type com.google shows the toast, while API 16
        // registers whether or not an account exists.
        if ( api_level <= 15  && !deviceHasGoogleAccount()) {
            Toast.makeText(context, R.string.you_need_to_login_to_your_google_account, Toast.LENGTH_LONG).show();
        } else {
            startGCMRegistration();
        }
    }

    private boolean deviceHasGoogleAccount() {
        AccountManager accMan = AccountManager.get(context);
        Account[] accArray = accMan.getAccountsByType("com.google");
        return accArray.length >= 1 ? true : false;
    }

    private void startGCMRegistration() {
            // executeOnExecutor only exists from API 11; the thread pool lets this task run
            // alongside other AsyncTasks rather than queueing behind them.
            if (Build.VERSION.SDK_INT >= 11) {
                new Serverregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                new Serverregister().execute((Void[]) null);
            }
    }

    public class Serverregister extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... params) {
            return requestRegistrationId(params);
        }

        @Override
        protected void onPostExecute(String id){
            if (id != null && !id.isEmpty()) {
                storeRegistrationId(id);
            }
        }

        protected String requestRegistrationId(Void... params) {
            // Stays empty when registration throws; an empty id is not stored.
            String regId = "";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                regId = gcm.register("YOUR_GCM_SENDER_ID");
            }catch (IOException | NullPointerException ex) {
                Log.e("debug", "GCM registration failed", ex);
            }
            return regId;
        }

        protected void storeRegistrationId(String regId) {
            setRegIdToPref(regId);
        }
    }

    private void setRegIdToPref(String regId) {
        boolean regSuccess = false;
        // An id equal to the one already stored skips the write, so an unchanged registration
        // leaves preferences untouched.
        if ( context.getSharedPreferences("MobileDialer", 0).getString("gcm_registration_id","").equals(regId)) {
            regSuccess = true;
        }
        if (!regSuccess) {
            SharedPreferences.Editor editor = context.getSharedPreferences("MobileDialer", 0).edit();
            editor.putString("gcm_registration_id", regId);
            // commit writes synchronously, here on the main thread since this runs from
            // onPostExecute.
            editor.commit();
        }
    }

}
