/*
 * Builds request frames through APIMessages and writes them to a socket, and parses incoming
 * frames into strings, lists and response objects. Every frame parsed here starts with a two-byte
 * message type at offset 0 and a two-byte big-endian total length at offset 2. Attributes follow
 * from offset 4, each a two-byte type, a two-byte length and that many value bytes. The static
 * nonce is shared state: the login, country-list and amount parsers overwrite it with any NONCE
 * attribute they see, and most send methods put its current value into the next request. So a
 * response must be parsed before the request that should carry its nonce is sent.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import com.elvalio.itelmobiledialer.topup.CMessage;

import java.net.Socket;
import java.util.ArrayList;

public class ConnectionEngine {
    public static final String BALANCE_AVAILABLE = "0";
    public static final String SERVER_EXCEPTION = "1";
    public static final String ORIGINATOR_LOW_BALANCE = "2";
    public static final String ORIGINATOR_RATE_NOT_FOUND = "3";
    public static final String RESELLER_LOW_BALANCE = "4";
    public static final String RESELLER_RATE_NOT_FOUND = "5";
    private static String TAG = "MobileMoneyEngine";
    /**
     * Last nonce received from the server, shared by the parsers and senders here;
     * MobileMoneyConnector resets it to empty in createConnection and when a login reply has
     * status "0".
     */
    public static String nonce = "";
    /**
     * Broadcast action names that MobileMoneyConnector.responseReceived puts on the Intent it
     * sends after each parsed reply, so receivers must register for these exact strings.
     */
    public static final String LOGIN_FAILED_ACTION = "login_failed_action";
    public static final String LOGIN_SUCCESSFUL_ACTION = "login_success_action";
    public static final String COUNTRY_LIST_ACTION = "counrty_list_action";
    public static final String BANK_LIST_ACTION = "bank_list_action";
    public static final String AMOUNT_ACTION = "amount_action";
    public static final String CHECK_STATUS_ACTION = "check_status_action";
    public static final String MONEY_TRANSFER_ACTION = "money_transfer_action";

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ONGOING = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * Width of every attribute type and length field, and of the two header fields.
     */
    public static final int INT_LENGTH_IN_BYTE = 2;
    /**
     * Header size, message type plus message length; the first attribute starts at this offset,
     * and MobileMoneyConnector.read fetches exactly this many bytes before it knows the full
     * length.
     */
    public static final int MINIMUM_PACKET_LEN = 4;

    /**
     * Offset of the total-length field, which counts the header too, so a frame holding one 3-byte
     * attribute has length 4 + 4 + 3 = 11.
     */
    public static final int MESSAGE_LENGTH_POSITION = 2;

    /**
     * Sends the request after passing it through APIMessages.getXorPacket; the log line shows the
     * bytes before that step. Any exception, including one from a null or closed socket, is caught
     * and only logged, so callers get no sign that the send failed.
     */
    public static void write(Socket s, byte[] responseBytes) {
        try {
            Log.i("Sending request", " data: " +(new String(responseBytes))+ " lenght: "+ responseBytes.length);
            s.getOutputStream().write(APIMessages.getXorPacket(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }

    /**
     * Like the other senders, builds the frame in APIMessages and hands it to write; this one and
     * the login, service-type, amount and transfer senders add the stored nonce, while the
     * country-list and challenge-response senders do not.
     */
    public static void sendCheckMobileMoneyStatusRequest(Socket s, String[] id, String counryID, String serviceTypeID) {
        byte[] responseBytes = APIMessages.createPacketForCheckStatusRequest(id, counryID, serviceTypeID, nonce);
        write(s, responseBytes);
    }

    public static void sendCountryListRequest(Socket s, String counryID) {
        byte[] responseBytes = APIMessages.createPacketForCountryRequest(counryID);
        write(s, responseBytes);
    }

    public static void sendDialerLoginRequest(Socket s, String uName, String password) {
        byte[] responseBytes = APIMessages.createPacketForLoginRequest(uName, password, nonce);
        write(s, responseBytes);
    }

    public static void sendServiceTypeRequest(Socket s, String uName, String password, String counrtyID) {
        byte[] responseBytes = APIMessages.createPacketForServiceTypeRequest(uName, password, nonce, counrtyID);
        write(s, responseBytes);
    }

    public static void sendAmountRequest(Socket s, String uName, String password, String counryID, String operatorID, String accountNumber, String serviceID) {
        byte[] responseBytes = APIMessages.createPacketForAmountRequest(uName, password, nonce, counryID, operatorID, accountNumber, serviceID);
        write(s, responseBytes);
    }

    public static void sendMoneyTransferRequest(Socket s, String uName, String password, String counryID, String operatorID,
                                                String accountNumber, String serviceID, String amount, String smsNumber) {
        byte[] responseBytes = APIMessages.createPacketForMoneyTransferRequest(uName, password, nonce, counryID, operatorID, accountNumber, serviceID, amount, smsNumber);
        write(s, responseBytes);
    }

    /**
     * Built from name and password only; processLoginChallengeRequest returns its nonce rather
     * than storing it, so that value reaches this request only if the caller folds it into the
     * arguments.
     */
    public static void sendLoginChallengeResponse(Socket s, String uName, String password) {
        byte[] responseBytes = APIMessages.createPacketForLoginChallengeResponse(uName, password);
        write(s, responseBytes);
    }

    /**
     * Turns a status reply into one record per transaction: REQUEST_ID starts a fresh record,
     * STATUS_ID fills the current one, and STATUS_MESSAGE fills it and appends it. For REQUEST_ID
     * "17", STATUS_ID "1", STATUS_MESSAGE "done" the list gets one entry; a record is added only
     * when its STATUS_MESSAGE arrives.
     */
    public static ArrayList<PendingStatusResponse> processCheckTransactionStatusResponse(byte[] buffer) {
        Log.v(TAG, "processCheckTransactionStatusResponse");
        ArrayList<PendingStatusResponse> arrIdStatus = new ArrayList<PendingStatusResponse>();
        // Starting object takes a STATUS_ID that comes before any REQUEST_ID; it reaches the list
        // only if a STATUS_MESSAGE follows.
        PendingStatusResponse transactionStatus = new PendingStatusResponse();
        int msgLength = getMessageLength(buffer);

        int index = MINIMUM_PACKET_LEN; // initializing first attribute position
        // Walks attributes until the declared length is reached, while the second test keeps the
        // four type and length bytes inside the array. MobileMoneyConnector.read returns its whole
        // 8192-byte buffer, so msgLength is what normally ends the loop; the same walk is used by
        // every parser below.
        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            // Stops rather than copying a value that would run past the array; records built so
            // far are still returned.
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.REQUEST_ID) {
                transactionStatus = new PendingStatusResponse();
                transactionStatus.transactionID = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Top up ID : " + transactionStatus.transactionID);
            } else if (attributeType == APIMessages.STATUS_ID) {
                transactionStatus.statusID = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Status id : " + transactionStatus.statusID);
            } else if (attributeType == APIMessages.STATUS_MESSAGE) {
                transactionStatus.statusMessage = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Status Message : " + transactionStatus.statusMessage);
                arrIdStatus.add(transactionStatus);
            }
            index += attributeLength;
        }
        return arrIdStatus;
    }

    /**
     * Returns the LOGIN_RESPONSE_STATUS value as text, or null if none arrives, and stores any
     * NONCE in the shared field on the way; MobileMoneyConnector acts on the values "6", "0" and
     * "1".
     */
    public static String processDialerLoginResponse(byte[] buffer) {
        Log.v(TAG, "processDialerLoginResponse");
        int msgLength = getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN;
        String loginStatus = null;
        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.NONCE) {
                nonce = new String(parseAttribute(buffer, index, attributeLength));
                Log.i(TAG, "nonce : " + nonce);
            } else if (attributeType == APIMessages.LOGIN_RESPONSE_STATUS) {
                loginStatus = new String(parseAttribute(buffer, index, attributeLength));
                Log.i(TAG, "restponse status : " + loginStatus);
            }
            index += attributeLength;
        }
        return loginStatus;
    }

    /**
     * Pairs each COUNTRY_NAME with the most recent COUNTRY_ID: ID "44" then NAME "Spain" adds
     * NameID(44, "Spain"). The id is not cleared after use, so a name without its own id reuses
     * the previous one, and a name before any id gets 0. A COUNTRY_ID value that is not a decimal
     * integer makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public static ArrayList<NameID> processCountryListResponse(byte[] buffer) {
        Log.v(TAG, "processCountryListResponse");
        int msgLength = getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN;
        ArrayList<NameID> countryList = new ArrayList<NameID>();
        int countryID = 0;
        String countryName = null;

        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.NONCE) {
                nonce = new String(parseAttribute(buffer, index, attributeLength));
                Log.i(TAG, "nonce : " + nonce);
            } else if (attributeType == APIMessages.COUNTRY_ID) {
                countryID = Integer.parseInt(new String(parseAttribute(buffer, index, attributeLength)));
                Log.i(TAG, "Country id : " + countryID);
            } else if (attributeType == APIMessages.COUNTRY_NAME) {
                countryName = new String(parseAttribute(buffer, index, attributeLength));
                Log.i(TAG, " Country Name : " + countryName);
            }
            // Checked after every attribute, so the entry is added as soon as its name is read,
            // and the name is cleared so the next attribute does not add it again.
            if(countryName!=null) {
                countryList.add(new NameID(countryID, countryName));
                countryName = null;
            }
            index += attributeLength;
        }
        return countryList;
    }

    /**
     * Reads the older layout: a COUNTRY_ID_NAME value of bytes 0x00 0x2C 'U' 'K' with length 4
     * adds NameID(44, "UK"). Shorter values of that type are skipped by the length test, which
     * keeps the id read inside the value.
     */
    public static ArrayList<NameID> processCountryListResponseOld(byte[] buffer) {
        Log.v(TAG, "processCountryListResponse");
        int msgLength = getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN;
        ArrayList<NameID> countryList = new ArrayList<NameID>();
        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.NONCE) {
                nonce = new String(parseAttribute(buffer, index, attributeLength));
                Log.i(TAG, "nonce : " + nonce);
            } else if (attributeType == APIMessages.COUNTRY_ID_NAME && attributeLength >= 2) {
                // the attribute starts with a two-byte id followed by the name
                int countryID = twoBytesToInt(buffer, index);
                String countryName = new String(parseAttribute(buffer, index + 2, attributeLength - 2));
                Log.i(TAG, "Country id : " + countryID + " <-> Country Name : " + countryName);
                countryList.add(new NameID(countryID, countryName));
            }
            index += attributeLength;
        }
        return countryList;
    }

    /**
     * Builds a ServiceTypeResponse of two parallel lists. Each SERVICE_TYPE name goes into
     * serviceTypeList and opens a new account list at the same position in accountTypeList, and
     * each following ACCOUNT_TYPE goes into the list opened last. So A, x, y, B (service, account,
     * account, service) gives [A, B] and [[x, y], []]. Header and attribute fields here are read
     * with CMessage's helpers rather than this class's.
     */
    public static ServiceTypeResponse processServiceTypeListResponse(byte[] buffer) {
        Log.v(TAG, "processBankTypeListResponse");
        ServiceTypeResponse response = new ServiceTypeResponse();
        // Holder for ACCOUNT_TYPE values that come before any SERVICE_TYPE; it is never added to
        // the response, so such values are dropped.
        ArrayList<String> accountTypeList = new ArrayList<String>();
        int msgLength = CMessage.getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN;

        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.CURRENCY) {
                response.currency = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Currency : " + response.currency);
            } else if (attributeType == APIMessages.SERVICE_TYPE) {
                // A new list keeps later accounts from landing under the previous service; it is
                // added while still empty and filled by reference afterwards.
                accountTypeList = new ArrayList<String>();
                String operatorName = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Operator Name : " + operatorName);
                response.serviceTypeList.add(operatorName);
                response.accountTypeList.add(accountTypeList);

            } else if (attributeType == APIMessages.ACCOUNT_TYPE) {
                String topupName = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "TopUp Name : " + topupName);
                accountTypeList.add(topupName);
            }


            index += attributeLength;
        }
        return response;
    }

    /**
     * Older layout of the same reply, where service and account entries carry a two-byte id before
     * the name, as in processCountryListResponseOld, and produce NameID lists in a
     * BankTypeResponse with the same parallel-list pairing.
     */
    public static BankTypeResponse processServiceTypeListResponseOld(byte[] buffer) {
        Log.v(TAG, "processBankTypeListResponse");
        BankTypeResponse response = new BankTypeResponse();
        ArrayList<NameID> topupList = new ArrayList<NameID>();
        int msgLength = CMessage.getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN;

        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.CURRENCY) {
                response.currency = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Currency : " + response.currency);
            } else if (attributeType == APIMessages.BANK_TYPE_ID_NAME && attributeLength >= 2) {
                topupList = new ArrayList<NameID>();
                int operatorID = CMessage.twoBytesToInt(buffer, index);
                String operatorName = new String(parseAttribute(buffer, index + 2, attributeLength - 2));
                Log.v(TAG, "Operator Name : " + operatorName);
                response.bankTypeList.add(new NameID(operatorID, operatorName));
                response.accountTypeList.add(topupList);

            } else if (attributeType == APIMessages.ACCOUNT_TYPE_ID_NAME && attributeLength >= 2) {
                int topUpID = CMessage.twoBytesToInt(buffer, index);
                String topupName = new String(parseAttribute(buffer, index + 2, attributeLength - 2));
                Log.v(TAG, "TopUp Name : " + topupName);
                topupList.add(new NameID(topUpID, topupName));
            }


            index += attributeLength;
        }
        return response;
    }

    /**
     * Collects status, message and cost as strings and stores any NONCE in the shared field; a
     * repeated attribute keeps its last value, and an absent one leaves the field as
     * AmountResponse sets it.
     */
    public static AmountResponse processTransactionAmountResponse(byte[] buffer) {
        Log.v(TAG, "processTopupAmountResponse");
        AmountResponse response = new AmountResponse();

        int msgLength = CMessage.getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN;

        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.STATUS_ID) {
                response.balanceStatus = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Balance Status : " + response.balanceStatus);
            } else if (attributeType == APIMessages.STATUS_MESSAGE) {
                response.statusMessage = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Status Message : " + response.statusMessage);
            } else if (attributeType == APIMessages.ORG_COST) {
                response.orgCost = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Org cost : " + response.orgCost);
            } else if (attributeType == APIMessages.NONCE) {
                nonce = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, " Nonce : " + nonce);
            }

            index += attributeLength;
        }
        return response;
    }

    /**
     * Parses a transfer reply into one record; unlike processCheckTransactionStatusResponse,
     * REQUEST_ID does not start a new object, so repeated attributes overwrite earlier values.
     */
    public static PendingStatusResponse processTransactionResponse(byte[] buffer) {
        Log.v(TAG, "processTransactionResponse");
        PendingStatusResponse transactionStatus = new PendingStatusResponse();
        int msgLength = CMessage.getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN; // initializing first attribute position

        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = CMessage.twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.REQUEST_ID) {
                transactionStatus.transactionID = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Transaction ID : " + transactionStatus.transactionID);
            } else if (attributeType == APIMessages.STATUS_ID) {
                transactionStatus.statusID = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Status id : " + transactionStatus.statusID);
            } else if (attributeType == APIMessages.STATUS_MESSAGE) {
                transactionStatus.statusMessage = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "Status Message : " + transactionStatus.statusMessage);
            }
            index += attributeLength;
        }
        return transactionStatus;
    }

    /**
     * Returns the NONCE of a challenge, or an empty string when there is none. The local variable
     * hides the static field, so this parser, unlike the others, leaves ConnectionEngine.nonce
     * unchanged.
     */
    public static String processLoginChallengeRequest(byte[] buffer) {
        Log.v(TAG, "processLoginChallengeRequest");
        String nonce = "";
        int msgLength = getMessageLength(buffer);
        int index = MINIMUM_PACKET_LEN; // initializing first attribute position
        while (index < msgLength && index + 2 * INT_LENGTH_IN_BYTE <= buffer.length) {
            int attributeType = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;

            int attributeLength = twoBytesToInt(buffer, index);
            index += INT_LENGTH_IN_BYTE;
            if (attributeLength > buffer.length - index) {
                break;
            }

            if (attributeType == APIMessages.NONCE) {
                nonce = new String(parseAttribute(buffer, index, attributeLength));
                Log.v(TAG, "nonce : " + nonce);
            }
            index += attributeLength;
        }
        return nonce;
    }

    /**
     * Reads an unsigned big-endian 16-bit value; masking with 0xff stops sign extension of bytes
     * above 127. Bytes 0x01 0x2C give 256 + 44 = 300, and the result always lies from 0 to 65535.
     */
    public static int twoBytesToInt(byte[] bt, int index) {
        return ((bt[index] & 0xff) << 8) | (bt[index + 1] & 0xff);
    }

    /**
     * Total frame length in bytes, header included, from offsets 2 and 3.
     */
    public static int getMessageLength(byte[] buffer) {
        return twoBytesToInt(buffer, MESSAGE_LENGTH_POSITION);
    }

    /**
     * Message type from offsets 0 and 1, which MobileMoneyConnector.responseReceived switches on.
     */
    public static int getMessageType(byte[] buffer) {
        return twoBytesToInt(buffer, 0);
    }

    /**
     * Copies offset bytes starting at index into a new array, so offset here is the number of
     * bytes to copy. A count of 0 gives an empty array; reading past the end would throw, which
     * the parsers prevent by checking the length first.
     */
    public static byte[] parseAttribute(byte[] buffer, int index, int offset) {
        byte attributeVal[] = new byte[offset];
        for (int i = 0; i < offset; i++) {
            attributeVal[i] = buffer[index++];
        }
        return attributeVal;
    }

}
