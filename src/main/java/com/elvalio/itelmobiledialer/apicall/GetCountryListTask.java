/*
 * Fetches a country rate list or fixed-destination list in the background and stores it in
 * RateSingleton, then tells the caller on the UI thread. Each constructor builds the request map
 * from a base currency via XMLPostDataCreator, and constructors that take an Activity can also
 * check connectivity or show a blocking dialog. doInBackground hands off to requestCountryList,
 * which posts the XML, parses the reply and stores the list as a side effect. Its return value is
 * only the no-network sentinel -1000 or null, so onPostExecute either shows the no-internet dialog
 * or calls onCountryResponse, and the listener must read RateSingleton rather than expect data.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.Destination;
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
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetCountryListTask extends AsyncTask<String,Void,Object> {

    private String TAG="GetCountryList";
    private HashMap<String,String> params;
    private OnCountryListResponse onCountryListResponse;
    private Activity activity;
    /**
     * True only for the two listener constructors, so the Activity-only constructors skip the
     * connectivity pre-check.
     */
    private  boolean shouldCheckNetwork;
    /**
     * Stays null when no dialog was requested or no Activity was given, which is why onPreExecute
     * and onPostExecute null-check it.
     */
    private CustomProgressDialog blockDialog;

    @Override
    protected Object doInBackground(String... objects) {
        return requestCountryList(objects);
    }

    /**
     * Always creates a blocking dialog and always checks connectivity before sending.
     */
    public GetCountryListTask(Activity activity, OnCountryListResponse onCountryListResponse, String baseCurrency){
        this.activity=activity;
        this.onCountryListResponse=onCountryListResponse;
        params= XMLPostDataCreator.createParamForCountryList(baseCurrency);
        blockDialog = new CustomProgressDialog(activity);
        shouldCheckNetwork=true;
    }

    /**
     * Same as the first constructor, but the dialog is created only when isBlockingDialog is true.
     */
    public GetCountryListTask(Activity activity, OnCountryListResponse onCountryListResponse, String baseCurrency, boolean isBlockingDialog){
        this.activity=activity;
        this.onCountryListResponse=onCountryListResponse;
        params= XMLPostDataCreator.createParamForCountryList(baseCurrency);
        if (isBlockingDialog) {
            blockDialog = new CustomProgressDialog(activity);
        }
        shouldCheckNetwork=true;
    }

    /**
     * Has no Activity, listener or dialog, so nothing is shown and onPostExecute calls no
     * listener; results are only written to RateSingleton.
     */
    public GetCountryListTask(String baseCurrency){
        params= XMLPostDataCreator.createParamForCountryList(baseCurrency);
        shouldCheckNetwork=false;
    }

    /**
     * Keeps the Activity, which is passed to Util.sendApiLog on server errors, but still skips the
     * connectivity pre-check.
     */
    public GetCountryListTask(String baseCurrency, Activity activity){
        params= XMLPostDataCreator.createParamForCountryList(baseCurrency);
        shouldCheckNetwork=false;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (blockDialog!=null) {
            blockDialog.show();
        }

    }

    /**
     * The varargs are ignored and the request comes from this.params. The method returns -1000
     * when there is no connection, either before sending or on UnknownHost or NoRouteToHost, and
     * returns null on every other path, including success.
     */
    protected Object requestCountryList(String... params)  {

        if(activity!=null && shouldCheckNetwork){
            if(!Util.isInternetAvailable(activity)){
                return -1000;
            }
        }

        long currentTime = System.currentTimeMillis();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(CallApiTask.baseUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type","text/xml; charset=utf-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // An empty body aborts before anything is written, and the finally block still
            // disconnects the opened connection.
            String postDataStr = XMLPostDataCreator.writeUsingDOM(this.params);
            if(TextUtils.isEmpty(postDataStr)){
                return null;
            }

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(postDataStr.getBytes());
            os.flush();
            os.close();

            InputStream in = new BufferedInputStream(connection.getInputStream());


            String retDataStr = "";

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            try {
                // Lines are joined with no separator, so the XML reaches the parser as one
                // unbroken string.
                while (true) {
                    String retChunk = reader.readLine();
                    if (retChunk == null) {
                        break;
                    }else {
                        retDataStr += retChunk;
                    }
                }
                reader.close();

                // The result is either a ResponseError or the inner result string; the two
                // branches below are told apart with instanceof.
                Object errorOrRetData = XMLParser.getInstance().getMpMainResultStr(retDataStr);

                if(errorOrRetData==null){
                    Log.d(TAG, "onPostExecute: someproblem");
                }

                if(errorOrRetData instanceof  ResponseError){

                    ResponseError re = (ResponseError) errorOrRetData;
                    // The server error is logged with the request code from par01, and the method
                    // then returns null, so the listener still fires.
                    Util.sendApiLog(this.params.get("par01"), re.getMessage(), "ErrorCode:"+re.getErrorCode(), activity);
                    return null;

                }else{
                    // par01 picks the parser: #LCC fills the country list and #PFRATES fills the
                    // fixed destinations, while any other code stores nothing.
                    if(this.params.get("par01").equals("#LCC")){
                        ArrayList<Country> countries = XMLParser.getInstance().parseCountryResponse((String)errorOrRetData);
                        RateSingleton.getInstance().setCountries(countries);
                    }else if(this.params.get("par01").equals("#PFRATES")){
                        ArrayList<Destination> fixedcountries = XMLParser.getInstance().parseFixedCountries((String)errorOrRetData);
                        RateSingleton.getInstance().setFixedCountries(fixedcountries);
                    }
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnknownHostException | NoRouteToHostException e) {
            e.printStackTrace();
            return -1000;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs on every exit, including the early returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }

      return null;
    }

    @Override
    protected void onPostExecute(Object retVal) {
        super.onPostExecute(retVal);

        if (blockDialog!=null && blockDialog.isShowing()) {
            blockDialog.dismiss();
        }

        // The -1000 sentinel returns early, so the listener is skipped only in the no-network
        // case.
        if(retVal instanceof Integer) {
            if( ((Integer)retVal)==-1000){
                Util.showNoInternetDialog(activity);
                return;
            }
        }

        if(this.onCountryListResponse!=null) {
            this.onCountryListResponse.onCountryResponse();
        }
    }

}
