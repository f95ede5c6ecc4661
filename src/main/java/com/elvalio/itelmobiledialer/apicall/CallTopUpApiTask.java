/*
 * Runs one of four top-up web-service calls against a fixed endpoint, chosen by reqCode, and
 * either reports success to an OnTopUpApiResponseListener or shows a failure dialog with the
 * server's message. reqCode drives every stage: getPostData picks the request-body builder before
 * the POST, sendRequest picks the XMLParser extractor after the reply is read, and
 * parseTopUpResponse picks the result parser and how its response code is handled. The work
 * follows android.os.AsyncTask: the dialog is shown in onPreExecute, sendRequest runs on a worker
 * thread, and result handling runs in onPostExecute on the UI thread.
 */
package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CustomProgressDialog;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.responsemodels.GetLastAttemptByPhoneNumberResult;
import com.elvalio.itelmobiledialer.responsemodels.GetTopUpInfoResult;
import com.elvalio.itelmobiledialer.responsemodels.MakeTopUpResult;
import com.elvalio.itelmobiledialer.responsemodels.PhoneNumberTestResult;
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
import java.util.HashMap;

public class CallTopUpApiTask extends AsyncTask<String, Void, Object> {

    /**
     * Response-code strings that parseTopUpResponse compares against the codes returned by the
     * parsed results.
     */
    public static final String SERVICE_AVAILABLE = "1";
    public static final String SERVICE_NOT_AVAILABLE = "0";
    public static final String INVALID_PHONE_NUMBER = "104";
    public static final String INVALID_TOKEN = "200";
    private String baseUrl;
    private String TAG = "CallTopUpApi";
    private Activity activity;
    private CustomProgressDialog blockDialog;
    private HashMap<String, String> params;
    private boolean showDialog;
    private OnTopUpApiResponseListener onTopUpApiResponseListener;
    public static final String ERROR_TAG_NAME = "ResponseError";
    /**
     * Expected to be one of the four request-code constants below; any other value yields an empty
     * body and therefore a null result.
     */
    private int reqCode;
    public static final int TOP_UP_INFO_REQ_CODE = 1;
    public static final int TOP_UP_LAST_ATTEMPT_REQ_CODE = 2;
    public static final int TOP_UP_PHONE_NUMBER_TEST = 3;
    public static final int TOP_UP_MAKE_TOP_UP = 4;

    @Override
    protected Object doInBackground(String... strings) {
        return sendRequest(strings);
    }

    public CallTopUpApiTask(Activity activity, HashMap<String, String> params, boolean showDialog, OnTopUpApiResponseListener onTopUpApiResponseListener, int reqCode) {
        // Unlike the other API tasks, the endpoint is fixed here rather than taken from a shared
        // static field.
        baseUrl = "https://www.dialerapi.example/WSTigoTopUpAux/Service.asmx?WSDL";
        this.params = params;

        this.activity = activity;
        blockDialog = new CustomProgressDialog(activity);
        this.showDialog = showDialog;
        this.onTopUpApiResponseListener = onTopUpApiResponseListener;
        this.reqCode = reqCode;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown only when the caller asked for it, and onPostExecute dismisses it
        // under the same condition.
        if (showDialog)
            showDialog();
    }

    private void showDialog() {
        if (blockDialog != null && !blockDialog.isShowing()) {
            blockDialog.show();
        }
    }


    private void dismissDialog() {
        // Any exception from dismissing is swallowed, so onPostExecute always continues to handle
        // the result.
        try {
            if (blockDialog != null && blockDialog.isShowing())
                blockDialog.dismiss();
        } catch (Exception e) {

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
                // For an unrecognised reqCode, getPostData returns "", which is treated as empty
                // and returns null without any network call.
                String postData = getPostData();
                if (TextUtils.isEmpty(postData))
                    return null;
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData.getBytes());
                out.flush();
                out.close();

                // The elapsed time logged next runs from before the connection opened until the
                // reply stream is available.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                long elapsedTime = System.currentTimeMillis() - startTime;
                float seconds = elapsedTime / 1000.0f;
                Log.d(TAG, "doInBackground: elapsedtime" + seconds);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
                String line = "";
                String result = "";

                try {
                    // readLine drops line terminators, so the lines of the reply are joined into
                    // one string before extraction.
                    while ((line = bufferedReader.readLine()) != null) {
                        result += line;

                    }

                    // The extractor must match the request sent; if reqCode matches no case, the
                    // switch exits without returning and the method ends at the final return null.
                    switch (reqCode) {
                        case TOP_UP_INFO_REQ_CODE: {
                            return XMLParser.getInstance().getTopUpInfoStr(result);
                        }
                        case TOP_UP_LAST_ATTEMPT_REQ_CODE: {
                            return XMLParser.getInstance().getLastAttemptStr(result);
                        }
                        case TOP_UP_PHONE_NUMBER_TEST: {
                            return XMLParser.getInstance().getPhoneNumberTestStr(result);

                        }
                        case TOP_UP_MAKE_TOP_UP: {
                            return XMLParser.getInstance().getTopUpResponseStr(result);
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        // Runs after any return inside the try, so the reader is closed on both
                        // success and read failure.
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            } catch (UnknownHostException | NoRouteToHostException e) {
                e.printStackTrace();
                return -1000;
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;


        }
    }

    /**
     * Mirrors the extractor switch in sendRequest, so each request code is paired with its own
     * request-body builder.
     */
    private String getPostData() {
        switch (reqCode) {
            case TOP_UP_INFO_REQ_CODE:
                return XMLPostDataCreator.writeGetTopUpInfoUsingDom(params);
            case TOP_UP_LAST_ATTEMPT_REQ_CODE:
                return XMLPostDataCreator.writeTopUpLastAttemptUsingDom(params);
            case TOP_UP_PHONE_NUMBER_TEST:
                return XMLPostDataCreator.writeTopUpPhoneTestUsingDom(params);
            case TOP_UP_MAKE_TOP_UP:
                return XMLPostDataCreator.writeMakeTopUpUsingDom(params);
        }
        return "";
    }


    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);


        if (showDialog) {
            dismissDialog();
        }


        // The -1000 Integer is checked before null; a ResponseError is logged under the "par01"
        // parameter, and only a String goes on to be parsed.
        if (o instanceof Integer && ((int) o) == -1000) {
            Util.showNoInternetDialog(activity);
        } else if (o == null)
            Toast.makeText(activity, activity.getString(R.string.please_try_later), Toast.LENGTH_SHORT).show();
        else if (o instanceof ResponseError) {
            ResponseError responseError = (ResponseError) o;
            Util.sendApiLog(params.get("par01"), responseError.getMessage(), "ErrorCode:" + responseError.getErrorCode(), activity);
        } else if (o instanceof String) {
            parseTopUpResponse((String) o);
        }
    }

    private void parseTopUpResponse(String response) {
        // For example, if reqCode is TOP_UP_PHONE_NUMBER_TEST and the reply code is "100", the
        // message is shown in the no-title dialog and the listener is not called.
        switch (reqCode) {
            case TOP_UP_INFO_REQ_CODE: {
                GetTopUpInfoResult getTopUpInfoResult = XMLParser.getInstance().parseGetTopUpInfoResult(response);
                switch (getTopUpInfoResult.getResponseCode()) {
                    case SERVICE_AVAILABLE: {
                        // The success callback for this request receives only the request code,
                        // not the parsed result.
                        onTopUpApiResponseListener.onTopUpApiSuccessResponse(reqCode);
                        break;
                    }
                    // These labels add no separate handling; like every code other than "1", they
                    // show the server's response message in a failure dialog.
                    case INVALID_TOKEN:
                    case SERVICE_NOT_AVAILABLE:
                    default: {
                        Util.showTopUpFailedMessageDialog(activity, "", getTopUpInfoResult.getResponseMessage());


                    }
                }
                break;
            }
            case TOP_UP_LAST_ATTEMPT_REQ_CODE:
                GetLastAttemptByPhoneNumberResult lastAttemptByPhoneNumberResult = XMLParser.getInstance().parseGetLastAttempt(response);
                // Handled the same way as the info request: "1" reports success with reqCode, and
                // any other code shows the failure dialog.
                switch (lastAttemptByPhoneNumberResult.getResponseCode()) {
                    case SERVICE_AVAILABLE: {
                        onTopUpApiResponseListener.onTopUpApiSuccessResponse(reqCode);
                        break;
                    }
                    case SERVICE_NOT_AVAILABLE:
                    default: {
                        Util.showTopUpFailedMessageDialog(activity, "", lastAttemptByPhoneNumberResult.getResponseMessage());


                    }
                }
                break;


            case TOP_UP_PHONE_NUMBER_TEST: {

                PhoneNumberTestResult phoneNumberTestResult = XMLParser.getInstance().parsePhoneNumberTestResult(response);
                switch (phoneNumberTestResult.getResponseCode()) {
                    case SERVICE_AVAILABLE: {
                        // Unlike the other success paths, this one passes the whole parsed result
                        // to the listener so that its details can be used.
                        onTopUpApiResponseListener.onTopUpApiSuccessResponse(phoneNumberTestResult);
                        break;
                    }
                    // Code "100" is the only one that uses the no-title variant of the failure
                    // dialog.
                    case "100": {
                        Util.showTopUpFailedMessageDialogNoTitle(activity, "", phoneNumberTestResult.getResponseMessage());
                        break;
                    }
                    case "101":
                    case SERVICE_NOT_AVAILABLE:
                    default: {
                        Util.showTopUpFailedMessageDialog(activity, "", phoneNumberTestResult.getResponseMessage());


                    }
                }
                break;


            }

            case TOP_UP_MAKE_TOP_UP: {

                // The response code is not checked here, so the listener receives every parsed
                // top-up result, including failures, and must inspect it itself.
                MakeTopUpResult makeTopUpResult = XMLParser.getInstance().parseMakeTopUpResponse(response);
                onTopUpApiResponseListener.onTopUpApiSuccessResponse(makeTopUpResult);

                break;


            }


        }
    }

    private void createErrorDialog(String message) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        TextView alertText = (TextView) dialog.findViewById(R.id.alert_text);
        alertText.setText(message);
        alertText.setTextSize(activity.getResources().getInteger(R.integer.alert_font_size));
        Button yesButton = (Button) dialog.findViewById(R.id.buttonYes);
        Button noButton = (Button) dialog.findViewById(R.id.buttonNo);
        final Button closeButton = (Button) dialog.findViewById(R.id.buttonClose);
        noButton.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }
}
