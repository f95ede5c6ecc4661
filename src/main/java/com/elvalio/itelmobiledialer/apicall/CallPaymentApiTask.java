/*
 * Posts a payment-related XML request to the fixed endpoint in baseUrl and delivers the raw reply
 * text, unparsed, to an OnApiResponseListener. The constructor stores the activity, the
 * parameters, whether to show a progress dialog, and the listener. onPreExecute optionally shows
 * the dialog, doInBackground runs sendRequest on the AsyncTask worker thread, and onPostExecute,
 * back on the UI thread, dismisses the dialog and forwards the reply only when "par01" is one of
 * four payment request codes.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

public class CallPaymentApiTask extends AsyncTask<String, Void, Object> {
    /**
     * Public and mutable; sendRequest reads it on each run, so a change affects every request sent
     * afterwards.
     */
    public static String baseUrl = "https://www.dialerapi.example/secure/mws2/mws2.asmx?op=mpmainfull";

    public static final String UNIQUE_ID = "UNIQUE_ID_PLACEHOLDER";
    /**
     * Value of "par01" for a PayPal request; onPostExecute compares the parameter against it.
     */
    public static final String PAYPAL_REQ_CODE = "*UTTMMPLSPPA";
    private String TAG = "CallPaymentApi";
    private CustomProgressDialog blockDialog;
    private HashMap<String, String> params;
    /**
     * When false, no dialog is shown, and onPostExecute's isShowing check then skips the dismiss.
     */
    private boolean showDialog;
    private Activity activity;
    private OnApiResponseListener onApiResponseListener;

    @Override
    protected Object doInBackground(String... strings) {
        return sendRequest(strings);
    }

    public CallPaymentApiTask(Activity activity, HashMap<String, String> params, boolean showDialog, OnApiResponseListener onApiResponseListener) {
        this.activity = activity;
        this.params = params;
        blockDialog = new CustomProgressDialog(activity);
        this.showDialog = showDialog;
        this.onApiResponseListener = onApiResponseListener;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showDialog) {
            blockDialog.show();
        }

    }

    protected Object sendRequest(String... strings) {
        // -1000 signals that no network connection is available
        if (!Util.isInternetAvailable(activity)) {
            return -1000;
        } else {

            long startTime = System.currentTimeMillis();
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(baseUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Unlike the DID task, the body is built by writeMpMainFullUsingDOM, matching the
                // mpmainfull operation in baseUrl.
                String postData = XMLPostDataCreator.writeMpMainFullUsingDOM(params);
                // An empty body returns null without any network call, and onPostExecute then
                // returns silently.
                if (TextUtils.isEmpty(postData))
                    return null;
                else Log.d(TAG, "doInBackground: " + postData);
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData.getBytes());
                out.flush();
                out.close();

                // The elapsed time logged next covers connecting, uploading and waiting for the
                // reply, measured up to when the input stream is available.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                long elapsedTime = System.currentTimeMillis() - startTime;
                float seconds = elapsedTime / 1000.0f;
                Log.d(TAG, "doInBackground: elapsedtime" + seconds);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
                String line = "";
                String result = "";

                try {
                    // Line terminators are dropped, so a multi-line reply arrives as one
                    // concatenated string.
                    while ((line = bufferedReader.readLine()) != null) {
                        result += line;

                    }
                    bufferedReader.close();
                    // The reply is returned as raw text; interpreting it is left to the listener.
                    return result;

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }


            } catch (UnknownHostException | NoRouteToHostException e) {
                e.printStackTrace();
                return -1000;
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Runs on every exit path, including the early returns, so the connection is
                // always disconnected.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }


        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (blockDialog.isShowing()) {
            blockDialog.dismiss();
        }


        // A null result ends here with no toast, so a failed payment request gives the user no
        // message from this class.
        if (o instanceof Integer && ((int) o) == -1000)
            Util.showNoInternetDialog(activity);
        else if (o == null)
            return;
        else if (o instanceof String) {
            String result = (String) o;
            Log.d(TAG, "onPostExecute: " + result);

            // If "par01" is absent, or is not one of the four codes below, the reply is dropped
            // and the listener is not called.
            if (params.containsKey("par01")) {
                if (params.get("par01").equals(PAYPAL_REQ_CODE)) {
                    onApiResponseListener.onResponse(result);
                } else if (params.get("par01").equals("*UTTMMPLSCCA")) {
                    onApiResponseListener.onResponse(result);
                } else if (params.get("par01").equals("*UTTAUTOREC")) {
                    onApiResponseListener.onResponse(result);
                } else if (params.get("par01").equals("*UTTMMPLSGP")) {
                    onApiResponseListener.onResponse(result);
                }

            }


        }

    }


    private void parseMpMain(String response) {

        switch (params.get("par01")) {
            case PAYPAL_REQ_CODE:

                break;

            case "*UTTMMPLSCCA":

                break;
        }
    }
}
