/*
 * Posts a short-balance request in the background, with no dialog and no connectivity pre-check.
 * requestShortBalance returns the value from getMpMainResultStr, either a ResponseError or a
 * result string, or null on failure. onPostExecute then logs server errors or parses a
 * ShortBalance and copies its balance, color and status into BalanceSingleton before notifying the
 * optional listener.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.ResponseError;
import com.elvalio.itelmobiledialer.responsemodels.ShortBalance;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ShortBalanceApiCallTask extends AsyncTask<String,Void,Object> {

    /**
     * Request code meant for par01, which onPostExecute only checks for presence.
     */
    public static final String SHORT_BALANCE_REQ_CODE = "*UTTSBAL";
    private String baseUrl="https://www.voipservice.example/secure/mws2/mws2.asmx?op=mpmain";
    private String TAG="ShortBalanceApi";
    private HashMap<String,String> params;
    private OnBalanceResponseListener onBalanceResponseListener;
    private Activity activity;

    @Override
    protected Object doInBackground(String... objects) {
        return requestShortBalance(objects);
    }

    public final static String ERROR_TAG_NAME = "ResponseError";

    /**
     * Without a listener or Activity, the balance is still written to BalanceSingleton, but nobody
     * is notified and a null Activity goes to sendApiLog on errors.
     */
    public ShortBalanceApiCallTask(HashMap<String,String> params){
        this.params=params;
    }

    public ShortBalanceApiCallTask(HashMap<String, String> params, OnBalanceResponseListener onBalanceResponseListener, Activity activity){
        this.params = params;
        this.onBalanceResponseListener = onBalanceResponseListener;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The varargs are ignored. Unlike the other tasks there is no -1000 sentinel: every failure,
     * including an unknown host, ends as null.
     */
    protected Object requestShortBalance(String... params)  {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl);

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

                return XMLParser.getInstance().getMpMainResultStr(retDataStr);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An IOException from closing the reader propagates to the outer catch and also
                // ends as null.
                reader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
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
        if((retVal instanceof ResponseError)){
            ResponseError re = (ResponseError) retVal;
            Util.sendApiLog(this.params.get("par01"), re.getMessage(), "ErrorCode:"+re.getErrorCode(), activity);
        }else{
            // Anything that is not a ResponseError, including null from a failed request, is cast
            // and handed to the parser as the result string.
            String res = (String)retVal;
            if(this.params.containsKey("par01")) {
                ShortBalance sb = XMLParser.getInstance().parseShortBalanceResponse(res);
                // The singleton is updated and the listener is called only when parsing gives a
                // ShortBalance, so failures are silent to the caller.
                if(sb!=null){
                    BalanceSingleton.getInstance().setBalance(sb.getBalance());
                    BalanceSingleton.getInstance().setColor(sb.getColor());
                    BalanceSingleton.getInstance().setStatus(sb.getStatus());
                    if(onBalanceResponseListener!=null) {
                        this.onBalanceResponseListener.onBalanceResponse();
                    }
                }
            }
        }
    }
}
