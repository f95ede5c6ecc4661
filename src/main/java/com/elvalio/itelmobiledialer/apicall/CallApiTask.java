/*
 * Sends one command to the dialer's XML web service off the main thread and routes the reply back
 * to UI code. The caller passes a parameter map whose "par01" entry names the command.
 * doInBackground turns that map into an XML POST body, reads the reply and reduces it to a result
 * string or a ResponseError, or to the marker -1000 when there is no network. onPostExecute then
 * runs on the main thread: it hides the optional progress dialog and shows dialogs for some
 * failures. Otherwise it hands the reply to parseMpMain, which picks a parser by command and
 * passes the parsed model to the OnApiResponseListener. Each instance is an AsyncTask, so it can
 * be executed only once.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.CallIDResponse;
import com.elvalio.itelmobiledialer.responsemodels.CallSupResponse;
import com.elvalio.itelmobiledialer.responsemodels.CheckPromos;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCTRATE;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCountry;
import com.elvalio.itelmobiledialer.responsemodels.DidChangePlan;
import com.elvalio.itelmobiledialer.responsemodels.DidInfo;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.itelmobiledialer.responsemodels.DidRenew;
import com.elvalio.itelmobiledialer.responsemodels.DisplayCallerResponse;
import com.elvalio.itelmobiledialer.responsemodels.Faq;
import com.elvalio.itelmobiledialer.responsemodels.LastCallResponse;
import com.elvalio.itelmobiledialer.responsemodels.Product;
import com.elvalio.itelmobiledialer.responsemodels.ResendPurResponse;
import com.elvalio.itelmobiledialer.responsemodels.ResponseError;
import com.elvalio.itelmobiledialer.responsemodels.SendTransfer;
import com.elvalio.itelmobiledialer.responsemodels.SetDialerResponse;
import com.elvalio.itelmobiledialer.responsemodels.Transaction;
import com.elvalio.itelmobiledialer.responsemodels.TransferCheck;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountryCodesSpanish;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CallApiTask extends AsyncTask<String, Void, Object> {
    /**
     * Every task posts to this endpoint, opening a new connection in each sendRequest. Because it
     * is a mutable static, assigning it changes the target for every task that runs afterward.
     */
    public static String baseUrl = "https://api.dialer.example/secure/mws2/mws2.asmx?op=mpmain";

    // Request Commands
    public static final String BALANCE_REQ_CODE = "*UTTBAL";
    /**
     * Each command value is sent as the "par01" parameter and is also a case label in parseMpMain,
     * so callers must put exactly this text into par01 for the reply to be handled.
     */
    public static final String SHORT_BALANCE_REQ_CODE = "*UTTSBAL";
    public static final String AUTO_RECHARGE_REQ_CODE = "*UTTAUTOREC";
    public static final String PURCHASE_HISTORY_REQ_CODE = "*UTTPURCHASES";
    public static final String PURCHASE_DETAILS_REQ_CODE = "*UTTPURCHDET";
    public static final String PROFILE_DETAILS_REQ_CODE = "*UTTPROFILE";
    public static final String PROFILE_UPDATE_REQ_CODE = "*UTTUPDMASTER";
    public static final String COUNTRY_RATE_REQ_CODE = "#PFRATES";
    public static final String CALL_RATE_COUNTRY_REQ_CODE = "*UTTCTRATE";
    public static final String LAST_CALL_REQ_CODE = "*UTTLASTCALL";
    public static final String FAQ_REQ_CODE = "#FAQ";
    public static final String PROMO_REQ_CODE = "#PROMOS";
    public static final String CHECK_PROMO_REQ_CODE = "*UTTCHECKPROMOS";
    /**
     * The trailing space is part of the value. onPostExecute compares par01 against the same
     * literal with the space, so the two must change together.
     */
    public static final String CALL_ID_REQ_CODE = "*UTTCALLID ";
    public static final String CALL_SUP_REQ = "#CALLSUP";
    public static final String SET_DIALER_REQ_CODE = "*UTTSETDIALER";
    public static final String TRANSFER_CHECK_REQ_CODE = "*UTTTRANSFERCHECK";
    public static final String RATE_REQ_CODE = "*UTTTAR";
    public static final String COUNTRY_CODE_ID_REQ_CODE = "#LCC";
    public static final String CARD_LIST_REQ_CODE = "*UTTLSTCC";
    public static final String CREDIT_CARD_PAY_REQ_CODE = "*UTTMMPLSCCA";
    public static final String PAYPAL_REQ_CODE = "*UTTMMPLSPPA";
    public static final String UPDATE_CARD = "*UTTUPDCC";
    public static final String ANDROID_PAY_REQ_CODE = "*UTTMMPLSGP";
    public static final String RESEND_PURCHASE_REQ = "*UTTRESENDPUR";

    /**
     * Replies to these two commands are not parsed. parseMpMain passes the raw reply to the
     * listener in a map under "response".
     */
    public static final String AUTO_REC_MIN_REQ = "#AUTORECMIN";
    public static final String AUTO_REC_VAL_REQ = "#AUTORECAMT";

    public static final String DISPLAY_CALLER_REQ_CODE = "*UTTDISPCID";

    public static final String ERROR_RESULT_TAG_NAME = "ErrorResult";
    public static final String ERROR_TAG_NAME = "Error";

    public static final String PROD_LIST_REQ_CODE = "#PDLIST";

    public static final String APP_TOKEN_REQ_CODE = "*UTTUPAPPTOKEN";
    public static final String API_LOG_REQ_CODE = "$APILOG";
    public static final String SIGNUP_COUNTRY_REQ_CODE = "#APPCOUNTRY";

    public static final String DID_COUNTRY_REQ_CODE = "*UTTDIDCOUNTRY";
    public static final String DID_CITY_REQ_CODE = "*UTTDIDCITY";
    public static final String DID_PLAN_REQ_CODE = "*UTTDIDPLAN";
    public static final String DID_ASSIGN_REQ_CODE = "*UTTDIDASSIGN";
    public static final String DID_LIST_REQ_CODE = "*UTTDIDLIST";
    public static final String DID_INFO_REQ_CODE = "*UTTDIDINFO";
    public static final String DID_CHANGE_SEL_REQ_CODE = "*UTTDIDPLANCHGSEL";
    public static final String DID_CHANGE_PLAN_REQ_CODE = "*UTTDIDCHANGEPLAN";
    public static final String SHARE_DID_REQ_CODE = "#SHAREDID";
    public static final String SEND_TRANSFER_REQ_CODE = "*UTTSENDTRANSFER";
    public static final String INVITE_SMS_REQ_CODE = "#INVITETEXT";

    public static final String DID_RENEW_PLAN_REQ_CODE = "*UTTDIDRENEW";

    public static final String UNIQUE_ID = "YOUR_UNIQUE_ID";

    private String TAG = "CallApiTask";
    /**
     * These are the request parameters. They are serialized into the POST body, and after the
     * reply they are checked again: par01 picks the handling, and for the card list, par07 picks
     * the variant.
     */
    private HashMap<String, String> params;
    private Activity activity;
    /**
     * Created in each constructor so that onPostExecute can always test and dismiss it, even when
     * it was never shown.
     */
    private CustomProgressDialog blockDialog;
    // whether to show the block dialog while the API call runs
    private boolean showDialog;
    /**
     * Receives either the parsed models or the raw-reply maps built by onPostExecute and
     * parseMpMain.
     */
    private OnApiResponseListener onApiResponseListener;
    /**
     * When true, sendRequest checks connectivity first and maps unknown-host and no-route errors
     * to -1000. When false, those errors give null instead.
     */
    private boolean shouldCheckNetwork;

    /**
     * Runs on a worker thread. Its return value is what onPostExecute receives on the main thread.
     */
    @Override
    protected Object doInBackground(String... params) {
        return sendRequest(params);
    }

    /**
     * The network check is on by default here.
     */
    public CallApiTask(Activity activity, HashMap<String, String> params, boolean showDialog, OnApiResponseListener onApiResponseListener){
        this.activity = activity;
        this.params = params;
        blockDialog = new CustomProgressDialog(activity);
        this.showDialog = showDialog;
        this.onApiResponseListener = onApiResponseListener;
        shouldCheckNetwork = true;
    }

    /**
     * With shouldCheckNetwork false, this task never produces -1000, so it never shows the
     * no-internet dialog.
     */
    public CallApiTask(Activity activity, HashMap<String, String> params, boolean showDialog, OnApiResponseListener onApiResponseListener, boolean shouldCheckNetwork){
        this.activity = activity;
        this.params = params;
        blockDialog = new CustomProgressDialog(activity);
        this.showDialog = showDialog;
        this.onApiResponseListener = onApiResponseListener;
        this.shouldCheckNetwork = shouldCheckNetwork;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the main thread before doInBackground, so the dialog covers the
        // whole request.
        if (showDialog) {
            blockDialog.show();
        }
    }

    /**
     * Returns -1000 when there is no network, null on an empty body or an I/O failure, and
     * otherwise whatever XMLParser extracts from the reply. onPostExecute expects that last result
     * to be a ResponseError or a String.
     */
    protected Object sendRequest(String... params){

        // The -1000 sentinel is returned before any connection is opened. onPostExecute turns it
        // into the no-internet dialog.
        if (shouldCheckNetwork && !Util.isInternetAvailable(activity)) return -1000;

        long startTime = System.currentTimeMillis();
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection urlConnection = null;

        try {

            URL url = new URL(baseUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty(
                    "Content-type", "text/xml; charset=utf-8");
            urlConnection.setDoInput(true);
            // setDoOutput is required to write a request body, and setDoInput is required to read
            // the reply.
            urlConnection.setDoOutput(true);


            // The body is built from the map given to the constructor.
            String xmlParams = XMLPostDataCreator.writeUsingDOM(this.params);

            // An empty body ends the task with null before anything is written; the finally block
            // still disconnects. onPostExecute then handles it like a failed call.
            if (TextUtils.isEmpty(xmlParams)) {
                return null;
            }

            bos = new BufferedOutputStream( urlConnection.getOutputStream() );
            bos.write( xmlParams.getBytes() );
            // The body must be written and flushed before getInputStream. That call sends the
            // request, waits for the response, and throws an IOException for error HTTP statuses.
            bos.flush();

            bis = new BufferedInputStream(
                    urlConnection.getInputStream());


            long diff = System.currentTimeMillis()-startTime;
            // Measured from before the connection opened until the response arrived, not including
            // reading the body. For example, 1530 ms gives 1.53 seconds.
            float elapsedtime = diff/1000.0f;

            Log.d(TAG, "doInBackground: elapsedtime"+elapsedtime);
            BufferedReader bredr = new BufferedReader(new InputStreamReader(bis ));
            String line = "";
            String temp = "";

            try {
                // Lines are joined without separators, so the whole reply becomes one string. For
                // example, lines "<a>" and "</a>" become "<a></a>".
                while ((line = bredr.readLine()) != null) {
                    temp += line;
                }
                return XMLParser.getInstance().getMpMainResultStr(temp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (UnknownHostException e){
            e.printStackTrace();
            if(shouldCheckNetwork) {
                return -1000;
            }
        }catch (NoRouteToHostException e1){
            e1.printStackTrace();
            if(shouldCheckNetwork) {
                return -1000;
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            // The finally block runs on every exit, including the returns inside try, so both
            // streams are closed and the connection is released.
            try {
                if (bos != null) bos.close();
                if (bis != null) bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object s) {
        super.onPostExecute(s);

        // Any exception from dismissing is ignored, so the result is still delivered.
        try{
            if(blockDialog!=null && blockDialog.isShowing()) {
                blockDialog.dismiss();
            }
        }catch (Exception e){

        }

        if(s instanceof Integer){
            // -1000 is the only Integer value handled here.
            if(((Integer) s).intValue() == -1000) {
              //no internet connection
                Util.showNoInternetDialog(activity);
                return;
            }
        }

        // A null result produces a visible reaction for only a few commands. Any other command
        // simply ends here.
        if(s == null) {
            if (params.containsKey("par01")) {
                // These literals equal CALL_ID_REQ_CODE (with its trailing space),
                // LAST_CALL_REQ_CODE and SET_DIALER_REQ_CODE.
                if (params.get("par01").equals("*UTTCALLID ") || params.get("par01").equals("*UTTLASTCALL") || params.get("par01").equals("*UTTSETDIALER")) {
                    Util.showCommonDialogWithDoneButton(activity, activity.getString(R.string.server_not_ready), activity.getString(R.string.server_not_ready_message));
                }else if (params.get("par01").equals("*UTTLSTCC") && "2".equals(params.get("par07"))) {
                    if(onApiResponseListener != null) {
                        HashMap<String, String> retMap = new HashMap<>();
                        retMap.put("par01", "*UTTLSTCC");
                        retMap.put("par07", "2");
                        retMap.put("response", "");
                        onApiResponseListener.onResponse(retMap);
                    }
                }else if (params.get("par01").equals("*UTTLSTCC")) {
                    if(onApiResponseListener != null) {
                        HashMap<String, String> retMap = new HashMap<>();
                        retMap.put("par01", "*UTTLSTCC");
                        retMap.put("par07", "");
                        retMap.put("response", "");
                        onApiResponseListener.onResponse(retMap);
                    }
                }
            }

            return;
        }


        if (s instanceof ResponseError) {
            ResponseError responseError = (ResponseError) s;
            // Every ResponseError is reported first, with the detail "ErrorCode:" plus the code.
            // For example, code 5 gives "ErrorCode:5".
            Util.sendApiLog(params.get("par01"),responseError.getMessage(),"ErrorCode:"+responseError.getErrorCode(),activity);

            if (params.containsKey("par01")) {
                // This literal equals PROD_LIST_REQ_CODE. Its failure is only recorded as an
                // analytics event.
                if (params.get("par01").equals("#PDLIST")) {
                    AnalyticsUtil.getInstance(activity).sendEvent("Fetch Products failed", "reason", responseError.getMessage(), "Errors");
                }else if (params.get("par01").equals("*UTTCALLID ") || params.get("par01").equals("*UTTLASTCALL") || params.get("par01").equals("*UTTSETDIALER")) {
                    // Shows the server's message when there is one, and otherwise the default
                    // server-not-ready text.
                    if (responseError.getMessage() != null) {
                        Util.showCommonDialogWithDoneButton(activity, "", responseError.getMessage());
                    } else {
                        Util.showCommonDialogWithDoneButton(activity, activity.getString(R.string.server_not_ready), activity.getString(R.string.server_not_ready_message));
                    }
                }else if (params.get("par01").equals("*UTTLSTCC")) {
                    if(onApiResponseListener != null) {
                        HashMap<String, String> retMap = new HashMap<>();
                        retMap.put("par01", "*UTTLSTCC");
                        retMap.put("response", "");
                        onApiResponseListener.onResponse(retMap);
                    }
                }else if (params.get("par01").equals("*UTTDIDCHANGEPLAN")) {
                    if(onApiResponseListener != null) {
                        onApiResponseListener.onResponse(responseError);
                    }
                }
            }

        }else {
            // Any result not handled above is treated as the reply text.
            String response = (String) s;
            Log.d(TAG, "onPostExecute: " + response);
            if (params.containsKey("par01")) {
                // Without par01 there is no command to dispatch on, so the reply is only logged.
                parseMpMain(response);
            }
        }
    }

    /**
     * Selects handling by par01. Balance, purchase details, profile, profile update, rate and
     * promo only call their parser and never notify the listener. Commands with no case are
     * ignored.
     */
    private void parseMpMain(String mpMainStr){
        switch (params.get("par01")){
            case BALANCE_REQ_CODE:
                XMLParser.getInstance().parseBalanceResponse(mpMainStr);
                break;
            case PURCHASE_HISTORY_REQ_CODE:
                ArrayList<Transaction> transactionList = XMLParser.getInstance().parseTransactionResponse(mpMainStr);
                onApiResponseListener.onResponse(transactionList);
                break;
            case PURCHASE_DETAILS_REQ_CODE:
                XMLParser.getInstance().parseTransactionResponse(mpMainStr);
                break;
            case PROFILE_DETAILS_REQ_CODE:
                XMLParser.getInstance().parseProfileResponse(mpMainStr);
                break;
            case PROFILE_UPDATE_REQ_CODE:
                XMLParser.getInstance().parseProfileUpdateResponse(mpMainStr);
                break;
            case RATE_REQ_CODE:
                XMLParser.getInstance().parseRateResonse(mpMainStr);
                break;
            case COUNTRY_RATE_REQ_CODE:
                ArrayList<DestinationCountry> destinationCountries = XMLParser.getInstance().parseDestinationRateResponse(mpMainStr);
                onApiResponseListener.onResponse(destinationCountries);
                break;
            case CALL_RATE_COUNTRY_REQ_CODE:
                ArrayList<DestinationCTRATE> destinationCTRATES = XMLParser.getInstance().parseDestinationCTRateResponse(mpMainStr);
                onApiResponseListener.onResponse(destinationCTRATES);
                break;
            case FAQ_REQ_CODE:
                ArrayList<Faq> faqList = XMLParser.getInstance().parseFaqResponse(mpMainStr);
                onApiResponseListener.onResponse(faqList);
                break;
            case PROMO_REQ_CODE:
                XMLParser.getInstance().parsePromoResponse(mpMainStr);
                break;
            case CHECK_PROMO_REQ_CODE:
                CheckPromos checkPromos = XMLParser.getInstance().parseCheckPromoResponse(mpMainStr);
                onApiResponseListener.onResponse(checkPromos);
                break;
            case RESEND_PURCHASE_REQ:
                // Resend purchase and display caller are parsed in two steps: the inner result
                // string is extracted first, then parsed into the model.
                String resendPurposeString = XMLParser.getInstance().getResendPurStr(mpMainStr);
                ResendPurResponse resendPurResponse = XMLParser.getInstance().parseResendTopUpResponse(resendPurposeString);
                onApiResponseListener.onResponse(resendPurResponse);
                break;
            case CALL_SUP_REQ:
                CallSupResponse callSupResponse = XMLParser.getInstance().parseCallSupportResponse(mpMainStr);
                onApiResponseListener.onResponse(callSupResponse);
                break;
            case DISPLAY_CALLER_REQ_CODE:
                String callerdIDString = XMLParser.getInstance().getCallerdIDStr(mpMainStr);
                DisplayCallerResponse displayCallerResponse = XMLParser.getInstance().parseDisplayCallerResponse(callerdIDString);
                onApiResponseListener.onResponse(displayCallerResponse);
                break;
            case PROD_LIST_REQ_CODE:
                ArrayList<Product> productArrayList = XMLParser.getInstance().parseProducts(mpMainStr);
                onApiResponseListener.onResponse(productArrayList);
                break;
            case CARD_LIST_REQ_CODE:
                // Passes the raw reply with par01 and par07 echoed. This is the same map shape
                // that onPostExecute builds on failure, so one listener handles both.
                HashMap<String, String> cardListMap = new HashMap<>();

                cardListMap.put("par01", "*UTTLSTCC");

                if (params.get("par07") != null && params.get("par07").equals("2")) {
                    cardListMap.put("par07", "2");
                }else {
                    cardListMap.put("par07", "");
                }

                cardListMap.put("response", mpMainStr);

                onApiResponseListener.onResponse(cardListMap);

                break;
                case UPDATE_CARD:
                    // The par01 value is echoed in the map so that a listener shared by several
                    // calls can tell which one answered.
                    HashMap<String, String> resultMap = new HashMap<>();
                    resultMap.put("par01", "*UTTUPDCC");
                    resultMap.put("response", mpMainStr);

                    onApiResponseListener.onResponse(resultMap);
                break;
            case AUTO_REC_MIN_REQ:
                HashMap<String, String> recMinResultMap = new HashMap<>();
                recMinResultMap.put("par01", "#AUTORECMIN");
                recMinResultMap.put("response", mpMainStr);

                onApiResponseListener.onResponse(recMinResultMap);
                break;
            case AUTO_REC_VAL_REQ:
                HashMap<String, String> recValResultMap = new HashMap<>();
                recValResultMap.put("par01", "#AUTORECAMT");
                recValResultMap.put("response", mpMainStr);

                onApiResponseListener.onResponse(recValResultMap);
                break;
            case CALL_ID_REQ_CODE:
                CallIDResponse callIDResponse = XMLParser.getInstance().parseCallIDResponse(mpMainStr);
                onApiResponseListener.onResponse(callIDResponse);
                break;
            case LAST_CALL_REQ_CODE:
                LastCallResponse lastCallResponse = XMLParser.getInstance().parseLastCallResponse(mpMainStr);
                onApiResponseListener.onResponse(lastCallResponse);
                break;
            case SET_DIALER_REQ_CODE:
                SetDialerResponse setDialerResponse = XMLParser.getInstance().parseSetDialerResponse(mpMainStr);
                onApiResponseListener.onResponse(setDialerResponse);
                break;
                case APP_TOKEN_REQ_CODE:
                    // The listener is not called for this command. When the ErrorCode text is "0",
                    // the token currently stored in the "MobileDialer" preferences is copied into
                    // the previous-token key. Mode 0 is private mode, and commit writes
                    // synchronously on the main thread.
                    String result = getValue(mpMainStr, "ErrorCode");
                    Log.d(TAG, "parseMpMain: apptoken "+result);
                    if(result.equals("0")){
                        Log.i("dialer-pushwoosh", "[CallApiTask]update previous pushwoosh token...");
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("MobileDialer", 0);
                        String previous_token = sharedPreferences.getString("pushwoosh_token", "");
                        sharedPreferences.edit().putString("pushwoosh_token_previous", previous_token).commit();
                    }
                break;
                case SIGNUP_COUNTRY_REQ_CODE:
                    ArrayList<Country> countries = XMLParser.getInstance().parseCountryResponse(mpMainStr);
                    // Picks each country's flag from the Spanish or English table according to the
                    // device language. Names containing the United States phrase are shortened
                    // only for the lookup key, so "United States of America" looks up "United
                    // States" while the country's name stays unchanged.
                    for(int i=0; i<countries.size(); i++){
                        if(Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                        {
                            String temp=countries.get(i).getName();
                            if(temp.toLowerCase().contains("estados unidos"))
                            {
                                temp="Estados Unidos";
                            }
                            countries.get(i).setImageResId(CountryCodesSpanish.getActualCountryFlag(temp));
                        }else {
                            String temp=countries.get(i).getName();
                            if(temp.toLowerCase().contains("united states")) {
                                temp = "United States";
                            }
                            countries.get(i).setImageResId(CountryCodes.getActualCountryFlag(temp));
                        }
                    }
                    // This command reports through onResponseWithRequestCode, passing its code
                    // along with the list.
                    onApiResponseListener.onResponseWithRequestCode(countries, SIGNUP_COUNTRY_REQ_CODE);
                    break;
                case DID_INFO_REQ_CODE:
                    Log.d(TAG, "parseMpMain DID_INFO_REQ_CODE: "+mpMainStr);
                    getValue(mpMainStr, "ErrorCode");
                    // Parses the DID details and delivers the model.
                    DidInfo didInfo = XMLParser.getInstance().parseDIDInfoResponse(mpMainStr);
                    Log.d(TAG, "parseMpMain: did info size "+didInfo.getDID());
                    onApiResponseListener.onResponse(didInfo);
                    break;
                case DID_CHANGE_SEL_REQ_CODE:
                    ArrayList<DidPlan> didPlans = XMLParser.getInstance().parseDidPlanResponse(mpMainStr);
                    Log.d(TAG, "parseMpMain: "+didPlans.size());
                    for(DidPlan plans:didPlans){
                        Log.d(TAG, "parseMpMain: plan_name "+plans.getName());
                    }
                    onApiResponseListener.onResponse(didPlans);
                    break;
                case DID_CHANGE_PLAN_REQ_CODE:
                    ArrayList<DidChangePlan> didChangePlans = XMLParser.getInstance().parseDIDChangePlanResponse(mpMainStr);
                    Log.d(TAG, "parseMpMain: "+didChangePlans.get(0).getMessage());
                    // Only the first parsed entry is delivered.
                    onApiResponseListener.onResponse(didChangePlans.get(0));
                    break;
                case SHARE_DID_REQ_CODE:
                    // Share DID and invite SMS both deliver only the ErrorCode text, which is ""
                    // when the tag is missing.
                    String message = getValue(mpMainStr, "ErrorCode");
                    onApiResponseListener.onResponse(message);
                    break;
                case INVITE_SMS_REQ_CODE:
                    String mpMainResponse = getValue(mpMainStr, "ErrorCode");
                    onApiResponseListener.onResponse(mpMainResponse);
                    break;
                case DID_RENEW_PLAN_REQ_CODE:
                    // Renew, transfer check and send transfer each parse their model, log its
                    // message and deliver it.
                    DidRenew didRenew = XMLParser.getInstance().parseDIDRenewResponse(mpMainStr);
                    Log.d(TAG, "parseMpMain: "+didRenew.getMessage());
                    onApiResponseListener.onResponse(didRenew);
                    break;
                case TRANSFER_CHECK_REQ_CODE:
                    TransferCheck transferCheck = XMLParser.getInstance().parseTransferCheckResponse(mpMainStr);
                    Log.d(TAG, "parseMpMain: "+transferCheck.getMessage());
                    onApiResponseListener.onResponse(transferCheck);
                    break;
                case SEND_TRANSFER_REQ_CODE:
                    SendTransfer sendTransfer = XMLParser.getInstance().parseSendTransferResponse(mpMainStr);
                    Log.d(TAG, "parseMpMain: "+sendTransfer.getMessage());
                    onApiResponseListener.onResponse(sendTransfer);
                    break;
        }
    }

    // Returns the text between <tag> and </tag>, or "" if either is missing.
    private String getValue(String line, String tag) {
        // Uses the first occurrence of each tag. For example, for "<ErrorCode>0</ErrorCode>" b is
        // 0, so the text starts at 0+9+2=11, and e is 12, giving "0".
        int b = line.indexOf("<" + tag + ">");
        int e = line.indexOf("</" + tag + ">");
        if (b != -1 && e != -1) {
            return line.substring(b + tag.length() + 2, e);
        } else {
            return "";
        }
    }
}
