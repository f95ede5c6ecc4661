/*
 * Everything happens in one run call on a worker thread. sendRequest posts the request and waits
 * for the reply, the reply is parsed, filtered and sorted off the UI thread, and the finished rows
 * are handed to the UI thread through handler. The shared reports list is changed only inside the
 * Runnable posted to handler, so handler must run on the thread that owns the list's adapter. On
 * every exit path the progress bar is hidden before the callback.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.gsonxmlparser.XMLParser;
import com.elvalio.itelmobiledialer.recharge.RechargeReportObject;
import com.elvalio.itelmobiledialer.responsemodels.Transaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Loads the user's purchase history (*UTTPURCHASES) from the account web service on a worker
 * thread and fills the report list with the rows of the chosen type: 0 all, 1 transfers, 2
 * account recharges, 3 payments. The result goes back through ReportInterface: 1 the request
 * failed, 3 the reply could not be read, 4 the list is filled.
 */
public class ReportThread implements Runnable {
    private static final String TAG = "RechargeReport";
    /**
     * This value is used for both the connect timeout and the read timeout, so a server that stays
     * silent can hold this thread for up to 30 s at each stage.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 30000;

    private Handler handler;
    private int historyType;
    private String user;
    private String pin;
    private ArrayList<RechargeReportObject> reports;
    private ReportInterface reportInterface;
    private ProgressBar progressBar;

    public ReportThread(Activity activity, Handler handler, int historyType, String user, String pin,
                        ArrayList<RechargeReportObject> reports, ReportInterface reportInterface,
                        ProgressBar progressBar, String language) {
        // The web service reads the language from par05, which XMLPostDataCreator fills from the
        // same device locale ("SP" for Spanish), so language is not sent again.
        this.handler = handler;
        // historyType chooses the filter in isOfType; any value other than 1, 2 or 3 keeps every
        // row.
        this.historyType = historyType;
        this.user = user;
        this.pin = pin;
        this.reports = reports;
        this.reportInterface = reportInterface;
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        showProgress(true);
        // This call blocks until the whole reply has been read or an error or timeout occurs; null
        // means the request itself failed.
        String reply = sendRequest();
        if (reply == null) {
            showProgress(false);
            reportInterface.callback(1);
            return;
        }

        // Rows are gathered in this local list and not in reports, because the adapter reads
        // reports on the UI thread.
        final ArrayList<RechargeReportObject> rows = new ArrayList<>();
        try {
            Object result = XMLParser.getInstance().getMpMainResultStr(reply);
            // an Error element means there is no history to show
            if (result instanceof String && ((String) result).length() > 0) {
                ArrayList<Transaction> transactions = XMLParser.getInstance().parseTransactionResponse((String) result);
                if (transactions != null) {
                    for (Transaction transaction : transactions) {
                        if (isOfType(transaction.getDetails())) {
                            RechargeReportObject row = new RechargeReportObject();
                            row.mAmount = transaction.getAmount();
                            row.mType = transaction.getType();
                            // A missing date is stored as "", so the rows never hold a null date.
                            row.mDateTime = transaction.getDateTime() == null ? "" : transaction.getDateTime();
                            rows.add(row);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "report parse failed", e);
            showProgress(false);
            reportInterface.callback(3);
            return;
        }
        // RechargeReportObject serves as its own comparator, so the order is whatever its compare
        // method defines.
        Collections.sort(rows, new RechargeReportObject());

        // the list belongs to the activity's adapter, so it is changed on the UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Doing clear and addAll together on the UI thread means the adapter never sees a
                // half-filled list.
                reports.clear();
                reports.addAll(rows);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Callback 4 runs on the handler's thread, while callbacks 1 and 3 are called
                // directly from the worker thread.
                reportInterface.callback(4);
            }
        });
    }

    /**
     * The same rule the old text report used on its description column.
     */
    private boolean isOfType(String description) {
        // Lower-casing makes the match ignore case. For types 1 to 3 a null description becomes ""
        // and matches nothing, while type 0 still keeps it.
        String text = description == null ? "" : description.toLowerCase();
        switch (historyType) {
            case 1:
                return text.contains("balance transferred") || text.contains("balance received");
            case 2:
                return text.contains("account recharge");
            case 3:
                // For example, "Payment by card" becomes "payment by card", which contains "pay"
                // and so counts as type 3.
                return text.contains("pay");
            default:
                return true;
        }
    }

    private String sendRequest() {
        // These parameters are turned into an XML body by writeUsingDOM and sent as UTF-8.
        HashMap<String, String> params = XMLPostDataCreator.createParamForTransactionsLog(user, pin);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CallApiTask.baseUrl).openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            connection.setReadTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            connection.setDoOutput(true);
            // The body must be written before getInputStream is called, because getInputStream
            // completes the request and reads the response status.
            OutputStream out = connection.getOutputStream();
            out.write(XMLPostDataCreator.writeUsingDOM(params).getBytes("UTF-8"));
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            // readLine strips the line breaks, so the parser receives the XML joined into a single
            // line.
            while ((line = reader.readLine()) != null) {
                reply.append(line);
            }
            reader.close();
            return reply.toString();
        } catch (Exception e) {
            Log.e(TAG, "report request failed", e);
            return null;
        } finally {
            // The connection is released whether the request succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showProgress(final boolean visible) {
        // A null progress bar is allowed; the progress updates are then skipped.
        if (progressBar == null) {
            return;
        }
        // The change is posted because a view may only be changed on its UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
