/*
 * Runs a profile details or profile update request in the background behind a blocking dialog and
 * passes the parsed result to a listener. requestProfileDetails checks connectivity, posts the
 * caller's params as XML and returns the value from XMLParser's getMpMainResultStr: a
 * ResponseError, a result string, null, or -1000 when offline. On the UI thread, onPostExecute
 * dismisses the dialog and then shows the no-internet dialog, logs server errors with
 * Util.sendApiLog, or sends the string to parseMpMain. parseMpMain picks onDetails or onUpdate by
 * par01. The listener is called only when a result string arrives with a known request code.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.Profile;
import com.elvalio.itelmobiledialer.responsemodels.ProfileUpdateResponse;
import com.elvalio.itelmobiledialer.responsemodels.ResponseError;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

public class ProfileApiTask extends AsyncTask<String,Void,Object> {

    /**
     * These codes are matched against par01 in parseMpMain to choose both the parser and the
     * listener method.
     */
    public static final String PROFILE_DETAILS_REQ_CODE = "*UTTPROFILE";
    public static final String PROFILE_UPDATE_REQ_CODE = "*UTTUPDMASTER";

    /**
     * The endpoint is fixed per instance, unlike GetCountryListTask, which reads
     * CallApiTask.baseUrl.
     */
    private String baseUrl ="https://www.voipservice.example/secure/mws2/mws2.asmx?op=mpmain";
    private String TAG="ProfileApiTask";
    private HashMap<String,String> params;
    private Activity activity;
    private CustomProgressDialog blockDialog;
    private OnProfileApiResponseListener onProfileApiResponseListener;

    @Override
    protected Object doInBackground(String... objects) {
        return requestProfileDetails(objects);
    }

    public final static String ERROR_TAG_NAME = "ResponseError";

    /**
     * The params map is stored by reference and should hold par01 for dispatch. The dialog is
     * always created, so onPreExecute and onPostExecute use it without null checks.
     */
    public ProfileApiTask(Activity activity, HashMap<String,String> params, OnProfileApiResponseListener onProfileApiResponseListener){
        this.activity=activity;
        this.params=params;
        blockDialog = new CustomProgressDialog(activity);
        this.onProfileApiResponseListener =onProfileApiResponseListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        blockDialog.show();
    }

    /**
     * The varargs are ignored and the request is built from this.params.
     */
    protected Object requestProfileDetails(String... params)  {

        if(!Util.isInternetAvailable(activity)){
            return -1000;
        }

        long currentTime = System.currentTimeMillis();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.baseUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type","text/xml; charset=utf-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            String postDataStr = XMLPostDataCreator.writeUsingDOM(this.params);
            if(TextUtils.isEmpty(postDataStr)){
                return null;
            }

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(postDataStr.getBytes());
            os.flush();
            os.close();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            // This times the request up to the moment the response stream opens and logs it in
            // seconds: for example, 1500 ms logs 1.5.
            long elapsetTime = System.currentTimeMillis()-currentTime;
            Log.d(TAG, "doInBackground: elapsedtime"+(elapsetTime/1000.0f));


            String retDataStr = "";

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            try {
                while (true) {
                    String retChunk = reader.readLine();
                    if (retChunk == null) {
                        break;
                    }else {
                        retDataStr += retChunk;
                    }
                }

                // The finally block closes the reader before this return value reaches
                // doInBackground.
                return XMLParser.getInstance().getMpMainResultStr(retDataStr);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1000;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

      return null;
    }

    @Override
    protected void onPostExecute(Object retVal) {
        super.onPostExecute(retVal);

        if(blockDialog.isShowing()){
            blockDialog.dismiss();
        }

        if(retVal instanceof Integer) {
            if( ((Integer)retVal)==-1000){
                Util.showNoInternetDialog(activity);
                return;
            }
        }

        // Null comes from an empty request body or an IO failure; it is logged and no listener
        // method runs.
        if(retVal==null){
            Log.d(TAG, "onPostExecute: someproblem");
            return;
        }

        Log.d(TAG, "onPostExecute: "+(retVal instanceof Error));

        // Server errors are reported with the request code and are not passed on to the listener.
        if((retVal instanceof ResponseError)){
            ResponseError re = (ResponseError) retVal;
            Util.sendApiLog(this.params.get("par01"), re.getMessage(), "ErrorCode:"+re.getErrorCode(), activity);
        }else{
            Log.d(TAG, "onPostExecute: "+(String)retVal);
            // Without par01 a successful result is dropped, because parseMpMain has nothing to
            // dispatch on.
            if(this.params.containsKey("par01")) {
                parseMpMain((String) retVal);
            }
        }
    }

    private void parseMpMain(String retVal) {
        String callingCode = this.params.get("par01");

        // A code other than the two constants matches no case, so no callback is made.
        switch(callingCode){
            case PROFILE_DETAILS_REQ_CODE:
                Profile profile =XMLParser.getInstance().parseProfileResponse(retVal);
                onProfileApiResponseListener.onDetails(profile);
                break;
            case PROFILE_UPDATE_REQ_CODE:
                ProfileUpdateResponse profileUpdateResponse = XMLParser.getInstance().parseProfileUpdateResponse(retVal);
                onProfileApiResponseListener.onUpdate(profileUpdateResponse);
                break;
        }

    }
}
