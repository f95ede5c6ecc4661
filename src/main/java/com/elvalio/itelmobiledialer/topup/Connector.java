package com.elvalio.itelmobiledialer.topup;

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

/**
 * This is a singleton class responsible for connecting.
 */
public class Connector {
    private String Tag = "Connector";

    private Connector() {
    }

    private Socket mtuSocket = null;
    private Context context = null;
    /** singleton instance */
    private static Connector connector = null;
    public CountryListResponse countryListResponse = null;
    public OperatorListResponse operatorListResponse = null;
    public AmountResponse amountResponse = null;
    public DialerTopupResponse dialerTopupResponse = null;
    public String loginChallengePassword = null;
    public ArrayList<DialerTopupResponse> topupStatusResponse = null;
    /** Flag to stop the thread when needed. */
    private boolean readResponse = true;
    /** Holds the thread object used for reading data from the TopUp Server */
    ReadThread readThread = null;

    /** This holds the maximum response size */
    public static final int MAX_RESPONSE_SIZE = 8192;

    public static String userID = "";
    public static String password = "";
    private static String serverIP = "";
    private static int serverPort = 0;
    public String mobileNo;
    public static boolean FLAG = true;

    public static boolean IS_AVAILABLE = false;

    /** Holds instance of {@link ProgressDialog} */
    public static ProgressDialog dialog = null;

    /**
     * This function is used to get instance of Connector class for communication
     * with TopUp server.
     *
     * @param _context of the Application/Activity
     * @return instance of {@link Connector} class.
     */
    public static Connector getInstance(Context _context) {

        if (connector == null) {
            connector = new Connector();
            dialog = new ProgressDialog(_context);
        }
        connector.context = _context;

        return connector;
    }

    /**
     * @param _userID: Service username
     * @param _password: Service password
     * @param _serverIP: IP address of topup server
     * @param _serverPort: Topup server port number
     */
    public static void setCredential(String _userID, String _password, String _serverIP, int _serverPort) {
        userID = _userID;
        password = _password;
        serverIP = _serverIP;
        serverPort = _serverPort;
        IS_AVAILABLE = true;
    }

    /***
     * Checks whether Connector is connected to TopUp server or not.
     *
     * @return true if connected and false if not connected
     */
    public synchronized boolean isConnected() {
        if (connector != null && mtuSocket != null && !mtuSocket.isClosed() && mtuSocket.isConnected()
                && !mtuSocket.isInputShutdown() && !mtuSocket.isOutputShutdown()) {
            return true;
        }
        return false;
    }

    /**
     * This function is used to check if internet connection active or not.
     *
     * @return true if a connection is available otherwise false
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /***
     * This function is used to create a connection with the TopUp server. On a
     * successful connection a thread will start for reading data from the TopUp
     * server.
     */
    public void createConnection() {
        try {
            if (isConnected()) {
                Log.w("TopUpEngine", "Already connected.. Doing nothing..");
                return;
            }
            Log.i("TopUpEngine", "Connecting to " + serverIP + " on " + serverPort + "...");
            mtuSocket = new Socket(serverIP, serverPort);
            readResponse = true;
            readThread = new ReadThread();
            readThread.start();
            Log.v("TopUpEngine", "Connected");
        } catch (IOException e) {
            Log.e("TopUpEngine", "Not Connected");
            e.printStackTrace();
        }
    }

    /***
     * This function is used to close the connection with the server. Before
     * closing the connection the read thread is stopped by clearing the
     * readResponse flag.
     */
    public synchronized void closeConnection() {

        if ((mtuSocket != null) && !mtuSocket.isClosed()) {
            Log.i("TopUpEngine", "Clossing Connection " + serverIP + " on " + serverPort + "...");
            try {
                readResponse = false;
                readThread.interrupt();
                mtuSocket.close();
                mtuSocket = null;
                Log.v("TopUpEngine", "Connection Closed");
            } catch (Exception e) {
                Log.e("TopUpEngine", "Connection not Closed");
                e.printStackTrace();
            }
        } else {
            Log.w("TopUpEngine", "Connection already closed.. Nothing to do..");
        }
    }

    /**
     * This function is used to read data from the TopUp server.
     *
     * @return return read data in byte array.
     * @exception Exception
     *                if an I/O error occurs
     */
    public byte[] read() throws Exception {
        int RCV_BUFFER_SIZE = MAX_RESPONSE_SIZE;
        byte[] respBuffer = new byte[RCV_BUFFER_SIZE];

        // One whole message: its header, then the rest of the length that the header gives
        DataInputStream in = new DataInputStream(mtuSocket.getInputStream());
        in.readFully(respBuffer, 0, CMessage.MINIMUM_PACKET_LEN);
        in.readFully(respBuffer, CMessage.MINIMUM_PACKET_LEN, CMessage.getMessageLength(respBuffer) - CMessage.MINIMUM_PACKET_LEN);
        Log.d("TopUpEngine", "ReadData: Returnig : " + new String(respBuffer));
        return respBuffer;
    }

    public void resetAllData() {
        countryListResponse = null;
        operatorListResponse = null;
        amountResponse = null;
        dialerTopupResponse = null;
    }

    /**
     * This thread is used to read data from the TopUp server.
     */
    private class ReadThread extends Thread {
        public ReadThread() {
            super();
        }

        @Override
        public void run() {
            while (readResponse && isConnected()) {
                byte[] inMsg;
                try {
                    Log.d("TopUpEngine", "waiting");
                    inMsg = connector.read();
                    responseReceived(inMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    readResponse = false;

                    if (isConnected()) {
                        TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5_1(loginChallengePassword
                                + userID + password));
                    }
                    closeConnection();
                    break;
                }
            }
        }
    }

    /***
     * This function is used to get the socket for communication.
     *
     * @return {@link Socket} for communication.
     */
    public Socket getSocket() {
        return mtuSocket;
    }

    /***
     * This function is used to get the status message from the top up request.
     *
     * @return string containing status message
     */
    public String getStatusMessage() {
        return dialerTopupResponse.statusMessage;
    }

    /***
     * This function is used to get the topup amount from the amount response.
     *
     * @return string containing topup amount
     */
    public String getTopupAmount() {
        return amountResponse.topUpAmount;
    }

    /***
     * This function is used to get the topup id from the topup request.
     *
     * @return string containing topup id
     */
    public String getTopupId() {
        return dialerTopupResponse.topUpID;
    }

    /***
     * This function is used to get the status id from the top up request.
     *
     * @return string containing status id
     */
    public String getStatusID() {
        return dialerTopupResponse.statusID;
    }

    /***
     * This function is used to handle the response received from the TopUp server
     * and sets the response into their associative structure.
     *
     * @param data response received from the topup server
     */
    public void responseReceived(byte[] data) {
        int val = CMessage.getMessageType(data);

        Intent intent = new Intent();
        Log.i("TopUpEngine", "Message Type: " + Integer.toHexString(val));

        switch (val) {
            case TopUpEngine.LOGIN_CHALLENGE_REQUEST:
                loginChallengePassword = TopUpEngine.processLoginChallengeRequest(data);
                Log.i("TopUpEngine", "Login challenge password received");
                TopUpEngine.sendLoginChallengeResponse(mtuSocket,
                        TopUpEngine.md5_1(loginChallengePassword + userID + password));
                break;

            case TopUpEngine.LOGIN_RESPONSE_FAILED:
                dialog.dismiss();
                Log.i("TopUpEngine", "Login Failed");
                intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(intent);
                Log.i("TopUpEngine", "Login Failed broadcast Message Sent");
                break;

            case TopUpEngine.COUNTRY_LIST_RESPONSE:
                countryListResponse = TopUpEngine.processTopupCountryListResponse(data);
                loginChallengePassword = countryListResponse.password;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case TopUpEngine.OPERATOR_LIST_RESPONSE:
                operatorListResponse = TopUpEngine.processTopupOperatorListResponse(data);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case TopUpEngine.AMOUNT_RESPONSE:
                amountResponse = TopUpEngine.processTopupAmountResponse(data);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case TopUpEngine.DIALER_TOPUP_RESPONSE:
                dialerTopupResponse = TopUpEngine.processDialerTopupResponse(data);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                context.getApplicationContext().sendBroadcast(intent);
                if (isConnected()) {
                    TopUpEngine
                            .sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5_1(loginChallengePassword + userID
                                    + password));
                }

                closeConnection();
                break;

            case TopUpEngine.CHECK_STATUS_RESPONSE:
                topupStatusResponse = TopUpEngine.processCheckTopupStatusResponse(data);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            default:
                Log.w("TopUpEngine", "Unknown Response : " + Integer.toHexString(val));
                readResponse = false;
                if (isConnected()) {
                    TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5_1(loginChallengePassword + userID
                            + password));
                }
                closeConnection();
                dialog.dismiss();
                break;
        }

    }
}
