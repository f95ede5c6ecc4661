/*
 * Keeps one shared connection to the mobile-money server and turns its replies into broadcasts.
 * Callers set server and login with setCredential, fetch the single instance with getInstance,
 * then call createConnection, which opens the socket and starts a background thread that reads one
 * whole frame at a time. Each frame goes to responseReceived, which parses it with
 * ConnectionEngine, stores the result in a public field and broadcasts a matching action for
 * receivers to read that field. A read or parse error, or an unknown message type, closes the
 * socket and ends the thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class MobileMoneyConnector {
    public static boolean FLAG = true;
    public static boolean IS_AVAILABLE = false;

    /**
     * Size of the receive buffer; a frame whose header gives a larger length cannot be read and
     * ends the read loop.
     */
    public static final int MAX_RESPONSE_SIZE = 8192;
    public static String userID = "";
    public static String password = "";
    private String Tag = "MobileMoneyConnector";

    /**
     * Target for createConnection; empty and 0 until setCredential is called.
     */
    private static String serverIP = "";
    private static int serverPort = 0;

    private Socket mtuSocket = null;
    private static MobileMoneyConnector connector = null;
    private Context context = null;
    public ArrayList<NameID> countryListResponse = null;
    public ServiceTypeResponse sevcieTypeListResponse = null;
    public AmountResponse amountResponse = null;
    public PendingStatusResponse moneyTransferResponse = null;
    public String loginChallengePassword = null;
    public ArrayList<PendingStatusResponse> transactionStatusResponse = null;
    public static ProgressDialog dialog = null;

    /**
     * Loop flag for ReadThread; cleared on a read failure or an unknown message so the thread
     * stops.
     */
    private boolean readResponse = true;
    public String mobileNo;

    /**
     * Creates the instance once and reuses it afterwards. The progress dialog is rebuilt when the
     * caller is not its owner activity, and the application context is stored for the broadcasts
     * and network check.
     */
    public static MobileMoneyConnector getInstance(Context c) {
        if (connector == null) {
            connector = new MobileMoneyConnector();
        }
        if (dialog == null || dialog.getOwnerActivity() != c) {
            dialog = new ProgressDialog(c);
        }
        connector.context = c.getApplicationContext();
        return connector;
    }

    public static void setCredential(String userName, String password, String serverIP, int port) {
        MobileMoneyConnector.userID = userName;
        MobileMoneyConnector.password = password;
        MobileMoneyConnector.serverIP = serverIP;
        MobileMoneyConnector.serverPort = port;
        IS_AVAILABLE = true;
    }

    /**
     * Copies the field to a local first, since closeConnection can set it to null from the read
     * thread between checks; true only for an open, connected socket whose input and output are
     * both still open.
     */
    public boolean isConnected() {
        Socket s = mtuSocket;
        if(connector!= null && s!=null) {
            if (s.isClosed() == false && s.isConnected()
                    && (s.isInputShutdown() == false)
                    && (s.isOutputShutdown() == false)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Resets the shared nonce so the first request carries none, then opens the socket; the Socket
     * constructor connects synchronously, so this call blocks. On failure only a log is written,
     * no read thread starts, and mtuSocket keeps its previous value.
     */
    public void createConnection() {
        Log.v("Connect Status", "Connecting to " + serverIP + " on " + serverPort + "...");
        try {
            ConnectionEngine.nonce = "";
            mtuSocket = new Socket(serverIP, serverPort);
            readResponse = true;
            readThread = new ReadThread();
            readThread.start();
            Log.v("Connect Status", "Connected");
        } catch (IOException e) {
            Log.v("Connect Status", "Not Connected");
            e.printStackTrace();
        }
    }

    /**
     * With no open socket, mtuSocket.close() throws NullPointerException, which is only logged.
     */
    public void closeConnection() {
        Log.v("Connect Status", "Clossing Connection " + serverIP + " on " + serverPort + "...");
        try {
            mtuSocket.close();
            mtuSocket = null;
            Log.v("Connect Status", "Connection Closed");
        } catch (Exception e) {
            Log.v("Connect Status", "Connection not Closed");
            e.printStackTrace();
        }
    }

    /**
     * For a frame of length 11 this reads 4 header bytes and then 7 more. End of stream throws
     * EOFException, and a length below 4 or above MAX_RESPONSE_SIZE makes readFully throw;
     * ReadThread closes the connection on either. The whole 8192-byte array is returned, so
     * parsers stop at the message length.
     */
    public byte[] read() throws Exception {
        byte[] buffer = new byte[MAX_RESPONSE_SIZE];
        // One whole message: its header, then the rest of the length that the header gives
        DataInputStream is = new DataInputStream(this.mtuSocket.getInputStream());
        is.readFully(buffer, 0, ConnectionEngine.MINIMUM_PACKET_LEN);
        is.readFully(buffer, ConnectionEngine.MINIMUM_PACKET_LEN, ConnectionEngine.getMessageLength(buffer) - ConnectionEngine.MINIMUM_PACKET_LEN);
        byte[] response = buffer;
        Log.d("Read Completed", "Returnig : " + new String(response));
        return response;
    }

    public void resetAllData() {
        countryListResponse = null;
        sevcieTypeListResponse = null;
        amountResponse = null;
        moneyTransferResponse = null;
    }

    public Socket getSocket() {
        return this.mtuSocket;
    }

    /**
     * Valid only after MONEY_TRANSFER_ACTION has been broadcast; before that, or after
     * resetAllData, moneyTransferResponse is null and this throws NullPointerException.
     */
    public String getStatusMessage() {
        return moneyTransferResponse.statusMessage;
    }

    /**
     * Needs an AMOUNT_ACTION broadcast first, since amountResponse is null until then.
     */
    public String getTopupAmount() {
        return amountResponse.Amount;
    }

    public String getTopupId() {
        return moneyTransferResponse.transactionID;
    }

    public String getStatusID() {
        return moneyTransferResponse.statusID;
    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private MobileMoneyConnector() {
    }

    /**
     * Reads and dispatches frames one after another until the flag is cleared or the socket
     * closes; any exception, including one thrown while parsing inside responseReceived, ends the
     * loop and closes the socket.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            while (readResponse && isConnected()) {
                try {
                    Log.d("waiting for data", "waiting");
                    responseReceived(connector.read());
                } catch (Exception e) {
                    e.printStackTrace();
                    readResponse = false;
                    closeConnection();
                    break;
                }
            }
        }
    }

    ReadThread readThread = null;

    /**
     * Each branch sets its result field before sending the broadcast, so a receiver that reads the
     * field finds this frame's data.
     */
    public void responseReceived(byte[] buffer) {
        int msgType = ConnectionEngine.getMessageType(buffer);
        Intent intent = new Intent();
        Log.i(Tag, "Message Type: " + Integer.toHexString(msgType));
        switch (msgType) {
            case APIMessages.DIALER_LOGIN_RESPONSE:
                // processDialerLoginResponse has already stored any new nonce, so the login
                // request resent for status "6" carries it; with a pending status check the same
                // buffer is parsed again for its country list instead.
                String response = ConnectionEngine.processDialerLoginResponse(buffer);
                if ("6".equals(response)) {
                    if (MoneyTransferReportFragment.isPendingStatusCheckSent == false) {
                        ConnectionEngine.sendDialerLoginRequest(getSocket(), MobileMoneyConnector.userID, MobileMoneyConnector.password);
                    } else {
                        countryListResponse = ConnectionEngine.processCountryListResponse(buffer);
                        intent.setAction(ConnectionEngine.LOGIN_SUCCESSFUL_ACTION);
                        context.getApplicationContext().sendBroadcast(intent);
                    }

                } else if ("0".equals(response)) {
                    // Clearing the nonce first means the resent login request carries none.
                    ConnectionEngine.nonce = "";
                    ConnectionEngine.sendDialerLoginRequest(getSocket(), MobileMoneyConnector.userID, MobileMoneyConnector.password);
                } else if ("1".equals(response)) {
                    if (MoneyTransferReportFragment.isPendingStatusCheckSent == false) {
                        countryListResponse = ConnectionEngine.processCountryListResponse(buffer);
                        intent.setAction(ConnectionEngine.COUNTRY_LIST_ACTION);
                        context.getApplicationContext().sendBroadcast(intent);
                    } else {
                        countryListResponse = ConnectionEngine.processCountryListResponse(buffer);
                        intent.setAction(ConnectionEngine.LOGIN_SUCCESSFUL_ACTION);
                        context.getApplicationContext().sendBroadcast(intent);
                    }
                }
                // Any other status, including null when no status attribute came, changes no field
                // and sends no broadcast.
                break;
            case APIMessages.COUNTRY_LIST_RESPONSE:
                // Appends to the list set by a login branch, so it relies on countryListResponse
                // already existing; a null list makes addAll throw, and ReadThread then closes the
                // connection.
                countryListResponse.addAll(ConnectionEngine.processCountryListResponse(buffer));
                intent.setAction(ConnectionEngine.COUNTRY_LIST_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case APIMessages.SERVICE_TYPE_RESPONSE:
                sevcieTypeListResponse = ConnectionEngine.processServiceTypeListResponse(buffer);
                intent.setAction(ConnectionEngine.BANK_LIST_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case APIMessages.AMOUNT_RESPONSE:
                amountResponse = ConnectionEngine.processTransactionAmountResponse(buffer);
                intent.setAction(ConnectionEngine.AMOUNT_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case APIMessages.MONEY_TRANSFER_RESPONSE:
                moneyTransferResponse = ConnectionEngine.processTransactionResponse(buffer);
                intent.setAction(ConnectionEngine.MONEY_TRANSFER_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case APIMessages.CHECK_STATUS_RESPONSE:
                transactionStatusResponse = ConnectionEngine.processCheckTransactionStatusResponse(buffer);
                intent.setAction(ConnectionEngine.CHECK_STATUS_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;
            // Dismisses the progress dialog before telling receivers that login failed.
            case APIMessages.LOGIN_RESPONSE_FAILED:
                dialog.dismiss();
                intent.setAction(ConnectionEngine.LOGIN_FAILED_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;
            default:
                Log.d("Unknown Response", Integer.toHexString(msgType));
                readResponse = false;
                closeConnection();
                dialog.dismiss();
                break;
        }
    }

}
