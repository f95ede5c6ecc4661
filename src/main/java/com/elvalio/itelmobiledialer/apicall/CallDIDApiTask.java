/*
 * Sends one XML POST to the endpoint held in CallApiTask.baseUrl and hands the parsed DID data
 * (countries, cities, plans, number lists or an assignment) to an OnDidApiResponseListener. The
 * constructor stores the request parameters and builds a progress dialog; onPreExecute shows it,
 * doInBackground turns the parameters into a request body, posts it and reduces the reply with
 * XMLParser, and onPostExecute dismisses the dialog and branches on the type of that result. The
 * "par01" parameter acts as the request code: parseMpMain switches on it to pick the parser and
 * callback, and error logging reports it.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.Did;
import com.elvalio.itelmobiledialer.responsemodels.DidAssign;
import com.elvalio.itelmobiledialer.responsemodels.DidCity;
import com.elvalio.itelmobiledialer.responsemodels.DidCountry;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.itelmobiledialer.responsemodels.ResponseError;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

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
import java.util.ArrayList;
import java.util.HashMap;

public class CallDIDApiTask extends AsyncTask<String, Void, Object> {

    private static final String TAG = "CallDIDApiTask";
    /**
     * Copied from CallApiTask.baseUrl when the task is constructed, so later changes to that
     * static field do not reach a task that already exists.
     */
    private String baseUrl;
    private CustomProgressDialog blockDialog;
    private HashMap<String, String> params;
    private OnDidApiResponseListener onDidApiResponseListener;
    private Activity activity;

    public CallDIDApiTask(HashMap<String, String> params, OnDidApiResponseListener onDidApiResponseListener, Activity activity) {
        baseUrl = CallApiTask.baseUrl;
        this.params = params;
        this.onDidApiResponseListener = onDidApiResponseListener;
        this.activity = activity;
        blockDialog = new CustomProgressDialog(activity);
    }

    /**
     * Identical to the other constructor except that isCancelable is passed to the progress
     * dialog.
     */
    public CallDIDApiTask(HashMap<String, String> params, OnDidApiResponseListener onDidApiResponseListener, Activity activity, boolean isCancelable) {
        baseUrl = CallApiTask.baseUrl;
        this.params = params;
        this.onDidApiResponseListener = onDidApiResponseListener;
        this.activity = activity;
        blockDialog = new CustomProgressDialog(activity,isCancelable);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showDialog();
    }

    private void showDialog() {
        // The isShowing check keeps a second show from being issued on a dialog that is already
        // up.
        if (blockDialog != null && !blockDialog.isShowing()) {
            blockDialog.show();
        }
    }

    private void dismissDialog() {
        if (blockDialog != null && blockDialog.isShowing()) {
            blockDialog.dismiss();
        }
    }


    @Override
    protected Object doInBackground(String... strings) {
        // -1000 signals that no network connection is available
        if (!Util.isInternetAvailable(activity)) {
            return -1000;
        } else {

            // Taken before the connection is opened, so the elapsed time logged below covers
            // connecting, uploading and waiting for the server, but not reading the body.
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
                // Returning null on an empty body skips the network call, and onPostExecute then
                // shows the "please try later" toast.
                String postData = XMLPostDataCreator.writeUsingDOM(params);
                if (TextUtils.isEmpty(postData))
                    return null;
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                // String.getBytes() uses the platform default charset, which on Android is UTF-8
                // and matches the Content-type header.
                out.write(postData.getBytes());
                out.flush();
                // The request body must be fully written and closed before getInputStream is
                // called to read the reply.
                out.close();

                // Failures while connecting, writing or opening the reply stream surface as
                // IOException and are caught by the outer handlers.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                long elapsedTime = System.currentTimeMillis() - startTime;
                float seconds = elapsedTime / 1000.0f;
                Log.d(TAG, "doInBackground: elapsedtime" + seconds);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
                String line = "";
                String result = "";

                try {
                    // readLine drops line terminators, so a reply of "<a>", "<b/>", "</a>" on
                    // three lines becomes "<a><b/></a>".
                    while ((line = bufferedReader.readLine()) != null) {
                        result += line;

                    }

                    // Whatever the parser returns is passed straight to onPostExecute, which acts
                    // on it only if it is a ResponseError or a String.
                    return XMLParser.getInstance().getMpMainResultStr(result);

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // Runs after the return value above is computed, so the reader is closed on
                    // both the success and the read-error paths.
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }


            } catch (UnknownHostException | NoRouteToHostException e) {
                e.printStackTrace();
                return -1000;
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Runs on every exit from the try, including the early returns, so the connection
                // is always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


        }

        return null;
    }


    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        dismissDialog();
        // The -1000 check comes first because it is an Integer; null gets a toast, a ResponseError
        // is only logged, and any other Integer or type is ignored without feedback.
        if (o instanceof Integer && ((int) o) == -1000)
            Util.showNoInternetDialog(activity);
        else if (o == null)
            Toast.makeText(activity, activity.getString(R.string.please_try_later), Toast.LENGTH_SHORT).show();
        else if (o instanceof ResponseError) {
            ResponseError responseError = (ResponseError) o;
            // The request code is sent along with the server's message and error code so that the
            // log identifies which request failed.
            Util.sendApiLog(params.get("par01"), responseError.getMessage(), "ErrorCode:" + responseError.getErrorCode(), activity);
        } else if (o instanceof String) {
            parseMpMain((String) o);
        }
    }


    private void parseMpMain(String response) {
        Log.d(TAG, "parseMpMain: " + response);
        // A request code that matches none of the five cases produces no listener callback at all.
        switch (params.get("par01")) {
            case "*UTTDIDCOUNTRY": {
                ArrayList<DidCountry> didCountries = XMLParser.getInstance().parseDidCountryResponse(response);
                Log.d(TAG, "parseMpMain: " + didCountries.size());
                // The loop only writes debug logs; the list is passed to the listener unchanged.
                for (DidCountry didCountry : didCountries) {
                    Log.d(TAG, "parseMpMain: country_name " + didCountry.getName() );
                }
                onDidApiResponseListener.onDidCountryResponse(didCountries);
                break;
            }
            case "*UTTDIDCITY": {
                ArrayList<DidCity> didCities = XMLParser.getInstance().parseDidCityResponse(response);
                Log.d(TAG, "parseMpMain: " + didCities.size());
                for (DidCity didCity : didCities) {
                    Log.d(TAG, "parseMpMain: city_name " + didCity.getName() );
                }
                onDidApiResponseListener.onDidCityResponse(didCities);
                break;
            }
            case "*UTTDIDPLAN": {
                ArrayList<DidPlan> didPlans = XMLParser.getInstance().parseDidPlanResponse(response);
                Log.d(TAG, "parseMpMain: " + didPlans.size());
                for (DidPlan didPlan : didPlans) {
                    Log.d(TAG, "parseMpMain: plan_name " + didPlan.getName() );
                }
                onDidApiResponseListener.onDidPlanResponse(didPlans);
                break;
            }
            case "*UTTDIDLIST": {
                ArrayList<Did> didList = XMLParser.getInstance().parseDidListResponse(response);
                Log.d(TAG, "parseMpMain: did list size " + didList.size() );
                for (Did did : didList) {
                    Log.d(TAG, "parseMpMain: did number " + did.getNumber() );
                }
                onDidApiResponseListener.onDidListResponse(didList);
                break;
            }
            case "*UTTDIDASSIGN": {
                // An assignment reply carries a single object rather than a list, so it is
                // delivered as one DidAssign.
                DidAssign didAssign = XMLParser.getInstance().parseDidAssignResponse(response);
                Log.d(TAG, "parseMpMain: "+didAssign.getDID());
                onDidApiResponseListener.onDidAssignResponse(didAssign);
                break;
            }
        }
    }
}
