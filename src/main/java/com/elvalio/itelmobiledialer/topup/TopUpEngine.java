/*
 * Builds and parses the binary messages of a top-up exchange over a plain socket. Each send method
 * creates a CMessage with a message code, prepares it, appends typed attributes, trims it and
 * writes it to the socket's output stream. Each process method walks a received byte array as a
 * sequence of attributes: it skips the first four bytes, then repeatedly reads a two-byte type, a
 * two-byte length and that many value bytes, up to the length CMessage.getMessageLength reports,
 * and fills a result. Most requests carry USERNAME, and the operator list, amount and top-up
 * requests hash the password with md5 first. All methods are static and change no shared state,
 * and the class enforces no order of calls, so the caller must match each received message to its
 * parser.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class TopUpEngine {
    public static final String ORIGINATOR_LOW_BALANCE = "-2";
    public static final String ORIGINATOR_RATE_NOT_FOUND = "-3";
    public static final String RESELLER_LOW_BALANCE = "-4";
    public static final String RESELLER_RATE_NOT_FOUND = "-5";
    public static final String SERVER_EXCEPTION = "-1";

    /**
     * Each request code shares its low byte with its response and differs in the high byte, 0x01
     * for requests and 0x02 for responses, for example AMOUNT_REQUEST 0x010C and AMOUNT_RESPONSE
     * 0x020C.
     */
    public static final int LOGOUT_REQUEST = 0x0102;
    public static final int LOGIN_RESPONSE_FAILED = 0x0202;
    public static final int COUNTRY_LIST_REQUEST = 0x010A;
    public static final int COUNTRY_LIST_RESPONSE = 0x020A;
    public static final int OPERATOR_LIST_REQUEST = 0x010B;
    public static final int OPERATOR_LIST_RESPONSE = 0x020B;
    public static final int AMOUNT_REQUEST = 0x010C;
    public static final int AMOUNT_RESPONSE = 0x020C;
    public static final int DIALER_TOPUP_REQUEST = 0x010D;
    public static final int DIALER_TOPUP_RESPONSE = 0x020D;
    public static final int CHECK_STATUS_REQUEST = 0x010E;
    public static final int CHECK_STATUS_RESPONSE = 0x020E;
    public static final int LOGIN_CHALLENGE_REQUEST = 0x010F;
    public static final int LOGIN_CHALLENGE_RESPONSE = 0x020F;
    public static final int PHONEBOOK_REQUEST = 0x3021;
    public static final int CONFIRM_REQUEST = 0x3022;

    /**
     * These values are written and read as the two-byte type field of each attribute, and the
     * parsers dispatch on them. A new attribute needs a constant here and a branch in the matching
     * parser; otherwise its bytes are skipped by length.
     */
    public static final int USERNAME = 0x0301;
    public static final int PASSWORD = 0x0302;
    public static final int OPERATOR_ID_NAME = 0x0304;
    public static final int TOP_UP_AMOUNT = 0x0306;
    public static final int MOBILE_NUMBER = 0x0305;
    public static final int COUNTRY_ID_NAME = 0x0307;
    public static final int CURRENCY = 0x0308;
    public static final int TOPUP_TYPE_ID_NAME = 0x0313;
    public static final int TOPUP_ID = 0x0310;
    public static final int ORG_COST = 0x030A;
    public static final int STATUS_ID = 0x0317;
    public static final int STATUS_TYPE = 0x031E;
    public static final int STATUS_MESSAGE = 0x031B;
    public static final int BALANCE_STATUS = 0x0320;
    public static final int COUNTRY_ID = 0x031F;
    public static final int OPERATOR_ID = 0x0322;
    public static final int TOPUP_TYPE_ID = 0x0323;
    public static final int SYSTEM_CURRENCY = 0x0324;

    public static final String BALANCE_AVAILABLE = "0";

    public static final int STATUS_FAILED = 0;

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ONGOING = 2;
    public static final int STATUS_PENDING = 3;
    private static String TAG = "TopUpEngine";
    public static final String LOGIN_FAILED_ACTION = "com.elvalio.itelmobiledialer.topup.LOGIN_FAILED";
    public static final String TOP_UP_ACTION = "com.elvalio.itelmobiledialer.topup.TOP_UP";
    public static final String TOP_UP_AMOUNT_ACTION = "com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT";
    public static final String TOP_UP_CHECK_STATUS_ACTION = "com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS";
    public static final String TOP_UP_LOGIN_CHALLENGE_ACTION = "com.elvalio.itelmobiledialer.topup.TOP_UP_LOGIN_CHALLENGE";
    public static final String TOP_UP_COUNTRY_LIST_ACTION = "com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST";
    public static final String TOP_UP_OPERATOR_LIST_ACTION = "com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST";

    /**
     * Sends a country list request that carries only USERNAME. A write failure is logged and
     * swallowed, so the caller gets no exception and must find out about a dead socket some other
     * way.
     */
    public static void sendTopupCountryListRequest(Socket socket, String username) {
        Log.v(TAG, "sendTopupCountryListRequest " + "");
        CMessage msg = new CMessage(COUNTRY_LIST_REQUEST);
        byte[] msgbyte;
        msg.prepareMessage();
        msg.addAttribute(USERNAME, username);
        try {
            // The message is trimmed once for this log line and again for sending, and the log
            // decodes the bytes with the platform default charset.
            Log.v(TAG, new String(CMessage.trimMessage(msg.getMessage())));
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "while writing socket closed!!");
        }
    }

    /**
     * Parses a country list reply into a CountryListResponse. Each COUNTRY_ID_NAME attribute
     * appends one NameID in arrival order, duplicates included, and a PASSWORD attribute, if
     * present, overwrites the password field.
     */
    public static CountryListResponse processTopupCountryListResponse(byte[] arr) {
        Log.v(TAG, "processTopupCountryListResponse");
        CountryListResponse countryListResponse = new CountryListResponse();
        int mlength = CMessage.getMessageLength(arr);

        // Offset 4 skips the four leading bytes before the first attribute, and every parser in
        // this class starts at the same place.
        int index = 4;
        // Trace: at index 4 a COUNTRY_ID_NAME attribute of length 7 is read and index moves to 8.
        // The id comes from bytes 8-9 and the name from the 5 bytes 10-14, then index += 7 lands
        // on 15, where the next attribute's type starts.
        while (index < mlength) {
            int attrType = CMessage.twoBytesToInt(arr, index);
            index += 2;
            int attrLength = CMessage.twoBytesToInt(arr, index);
            index += 2;
            if (attrType == PASSWORD) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                countryListResponse.password = new String(attrvalue);
                Log.i(TAG, "Password received");
            } else if (attrType == COUNTRY_ID_NAME) {
                // value is a two-byte id followed by the name
                int countryId = CMessage.twoBytesToInt(arr, index);
                // Name attributes need attrLength of at least 2, because a smaller length gives
                // parseAttribute a negative size and it throws NegativeArraySizeException.
                byte[] attrvalue = parseAttribute(arr, index + 2, attrLength - 2);
                String countryName = new String(attrvalue);
                Log.i(TAG, "Country id : " + countryId + " <-> Country Name : " + countryName);
                countryListResponse.countryList.add(new NameID(countryId, countryName));
            }
            // Advancing by attrLength for every type, known or not, keeps the loop aligned on
            // attribute boundaries, and this is how unknown types are skipped.
            index += attrLength;
        }
        return countryListResponse;
    }

    /**
     * Sends an operator list request for one country. The password is hashed with md5 before it is
     * added, and the country id goes through the int overload of addAttribute.
     */
    public static void sendTopupOperatorListRequest(Socket socket, String password, int countryId, String username) {
        Log.v(TAG, "sendTopupOperatorListRequest " + "");
        CMessage msg = new CMessage(OPERATOR_LIST_REQUEST);
        byte[] msgbyte;
        msg.prepareMessage();
        msg.addAttribute(USERNAME, username);
        msg.addAttribute(PASSWORD, md5(password));
        msg.addAttribute(COUNTRY_ID, countryId);

        try {
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }

    /**
     * Parses an operator list reply in which operatorList and topupTypeList run in parallel: index
     * i of topupTypeList holds the top-up types that followed operator i in the message.
     */
    public static OperatorListResponse processTopupOperatorListResponse(byte[] arr) {
        Log.v(TAG, "processTopupOperatorListResponse");
        OperatorListResponse operatorListResponse = new OperatorListResponse();
        // This first list collects TOPUP_TYPE_ID_NAME attributes that arrive before any operator,
        // and it is never added to the response, so such types are dropped.
        ArrayList<NameID> topupTypeList = new ArrayList<>();
        int mlength = CMessage.getMessageLength(arr);

        int index = 4;
        while (index < mlength) {
            int attrType = CMessage.twoBytesToInt(arr, index);
            index += 2;
            int attrLength = CMessage.twoBytesToInt(arr, index);
            index += 2;
            if (attrType == CURRENCY) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                operatorListResponse.currency = new String(attrvalue);
                Log.v(TAG, "Currency : " + operatorListResponse.currency);
            } else if (attrType == OPERATOR_ID_NAME) {
                // each operator starts a new list of top-up types that follow it
                topupTypeList = new ArrayList<>();
                int operatorId = CMessage.twoBytesToInt(arr, index);
                byte[] attrvalue = parseAttribute(arr, index + 2, attrLength - 2);
                String opertorName = new String(attrvalue);
                Log.v(TAG, "Operator Name : " + opertorName);
                operatorListResponse.operatorList.add(new NameID(operatorId, opertorName));
                // The list is added before its entries arrive, and later TOPUP_TYPE_ID_NAME
                // attributes fill it through the shared reference.
                operatorListResponse.topupTypeList.add(topupTypeList);
            } else if (attrType == TOPUP_TYPE_ID_NAME) {
                int topupTypeId = CMessage.twoBytesToInt(arr, index);
                byte[] attrvalue = parseAttribute(arr, index + 2, attrLength - 2);
                String topupName = new String(attrvalue);
                Log.v(TAG, "TopUp Name : " + topupName);
                topupTypeList.add(new NameID(topupTypeId, topupName));
            }
            index += attrLength;
        }
        return operatorListResponse;
    }

    /**
     * Requests a quote for a top-up of the given amount on one operator and top-up type. The
     * amount is sent as a string attribute, the ids as ints and the password as its md5 hash.
     */
    public static void sendTopupAmountRequest(Socket socket, String topUpAmount, int operatorId, int topUpTypeID, String username, String password) {
        Log.v(TAG, "sendTopupAmountRequest " + "");
        CMessage msg = new CMessage(AMOUNT_REQUEST);
        byte[] msgbyte;
        msg.prepareMessage();
        msg.addAttribute(TOP_UP_AMOUNT, topUpAmount);
        msg.addAttribute(OPERATOR_ID, operatorId);
        msg.addAttribute(TOPUP_TYPE_ID, topUpTypeID);
        msg.addAttribute(USERNAME, username);
        msg.addAttribute(PASSWORD, md5(password));

        try {
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "while writing socket closed!!");
        }
    }

    /**
     * Parses an amount reply. Fields with no matching attribute keep the values AmountResponse
     * starts with, and a repeated attribute overwrites the earlier value.
     */
    public static AmountResponse processTopupAmountResponse(byte[] arr) {
        Log.v(TAG, "processTopupAmountResponse");
        AmountResponse amountResponse = new AmountResponse();
        int mlength = CMessage.getMessageLength(arr);

        int index = 4;
        while (index < mlength) {
            int attrType = CMessage.twoBytesToInt(arr, index);
            index += 2;
            int attrLength = CMessage.twoBytesToInt(arr, index);
            index += 2;
            if (attrType == BALANCE_STATUS) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                amountResponse.balanceStatus = new String(attrvalue);
                Log.v(TAG, "Balance Status : " + amountResponse.balanceStatus);
            } else if (attrType == STATUS_MESSAGE) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                amountResponse.statusMessage = new String(attrvalue);
                Log.v(TAG, "Status Message : " + amountResponse.statusMessage);
            } else if (attrType == ORG_COST) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                amountResponse.orgCost = new String(attrvalue);
                Log.v(TAG, "Org cost : " + amountResponse.orgCost);
            } else if (attrType == TOP_UP_AMOUNT) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                amountResponse.topUpAmount = new String(attrvalue);
                Log.v(TAG, "Top up Amount : " + amountResponse.topUpAmount);
            } else if (attrType == SYSTEM_CURRENCY) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                amountResponse.systemCurrency = new String(attrvalue);
                Log.v(TAG, "System Currency : " + amountResponse.systemCurrency);
            }
            index += attrLength;

        }
        return amountResponse;
    }

    /**
     * Sends the top-up order itself: operator, mobile number, amount and credentials, with the
     * password md5-hashed. Unlike sendTopupAmountRequest, it sends no top-up type id.
     */
    public static void sendDialerTopupRequest(Socket socket, int operatorId, String mobileNumber, String topUpAmount, String username, String password) {
        Log.v(TAG, "sendDialerTopupRequest " + "");
        CMessage msg = new CMessage(DIALER_TOPUP_REQUEST);
        byte[] msgbyte;
        msg.prepareMessage();

        msg.addAttribute(OPERATOR_ID, operatorId);
        msg.addAttribute(MOBILE_NUMBER, mobileNumber);
        msg.addAttribute(TOP_UP_AMOUNT, topUpAmount);
        msg.addAttribute(USERNAME, username);
        msg.addAttribute(PASSWORD, md5(password));

        try {
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "while writing socket closed!!");
        }
    }

    /**
     * Parses a single top-up result into one DialerTopupResponse. If an attribute type appears
     * more than once, the last value wins for that field.
     */
    public static DialerTopupResponse processDialerTopupResponse(byte[] arr) {
        Log.v(TAG, "processDialerTopupResponse");
        DialerTopupResponse dialerTopupResponse = new DialerTopupResponse();
        int mlength = CMessage.getMessageLength(arr);

        int index = 4;
        while (index < mlength) {
            int attrType = CMessage.twoBytesToInt(arr, index);
            index += 2;
            int attrLength = CMessage.twoBytesToInt(arr, index);
            index += 2;
            if (attrType == TOPUP_ID) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.topUpID = new String(attrvalue);
                Log.v(TAG, "Top up ID : " + dialerTopupResponse.topUpID);
            } else if (attrType == STATUS_ID) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.statusID = new String(attrvalue);
                Log.v(TAG, "Status id : " + dialerTopupResponse.statusID);
            } else if (attrType == STATUS_TYPE) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.statusType = new String(attrvalue);
                Log.v(TAG, "Status Type : " + dialerTopupResponse.statusType);
            } else if (attrType == STATUS_MESSAGE) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.statusMessage = new String(attrvalue);
                Log.v(TAG, "Status Message : " + dialerTopupResponse.statusMessage);
            }
            index += attrLength;
        }
        return dialerTopupResponse;
    }

    /**
     * Sends one TOPUP_ID attribute per array element, in order, followed by USERNAME. An empty
     * array sends only USERNAME, and a null array throws NullPointerException before anything is
     * written, because the loop is outside the try.
     */
    public static void sendCheckTopupStatusRequest(Socket socket, String topupIdList[], String username) {
        Log.v(TAG, "sendCheckTopupStatusRequest " + Arrays.toString(topupIdList));
        CMessage msg = new CMessage(CHECK_STATUS_REQUEST);
        byte[] msgbyte;
        msg.prepareMessage();

        for (int i = 0; i < topupIdList.length; i++) {
            msg.addAttribute(TOPUP_ID, topupIdList[i]);
        }
        msg.addAttribute(USERNAME, username);

        try {
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "while writing socket closed!!");
        }
    }

    /**
     * Parses a reply that covers several top-ups. A TOPUP_ID starts a new entry and the next
     * STATUS_MESSAGE appends it to the list, so an entry without a status message is not returned.
     */
    public static ArrayList<DialerTopupResponse> processCheckTopupStatusResponse(byte[] arr) {
        Log.v(TAG, "processCheckTopupStatusResponse");
        ArrayList<DialerTopupResponse> dialerTopupResponseList = new ArrayList<>();
        // This starting object receives any status attributes that come before the first TOPUP_ID,
        // and it is returned only if a STATUS_MESSAGE arrives before that first id.
        DialerTopupResponse dialerTopupResponse = new DialerTopupResponse();
        int mlength = CMessage.getMessageLength(arr);

        int index = 4;
        while (index < mlength) {
            int attrType = CMessage.twoBytesToInt(arr, index);
            index += 2;
            int attrLength = CMessage.twoBytesToInt(arr, index);
            index += 2;
            if (attrType == TOPUP_ID) {
                dialerTopupResponse = new DialerTopupResponse();
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.topUpID = new String(attrvalue);
                Log.v(TAG, "Top up ID : " + dialerTopupResponse.topUpID);
            } else if (attrType == STATUS_ID) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.statusID = new String(attrvalue);
                Log.v(TAG, "Status id : " + dialerTopupResponse.statusID);
            } else if (attrType == STATUS_TYPE) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.statusType = new String(attrvalue);
                Log.v(TAG, "Status Type : " + dialerTopupResponse.statusType);
            } else if (attrType == STATUS_MESSAGE) {
                // the status message closes one top-up entry
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                dialerTopupResponse.statusMessage = new String(attrvalue);
                Log.v(TAG, "Status Message : " + dialerTopupResponse.statusMessage);
                // Two STATUS_MESSAGE attributes with no TOPUP_ID between them add the same object
                // twice, and the second message overwrites the first in both list slots.
                dialerTopupResponseList.add(dialerTopupResponse);
            }
            index += attrLength;
        }
        return dialerTopupResponseList;
    }

    /**
     * Extracts the challenge value from the PASSWORD attribute. It returns the empty string if no
     * such attribute is present, and the last one if there are several.
     */
    public static String processLoginChallengeRequest(byte[] arr) {
        Log.v(TAG, "processLoginChallengeRequest");
        String password = "";
        int mlength = CMessage.getMessageLength(arr);

        int index = 4;
        while (index < mlength) {
            int attrType = CMessage.twoBytesToInt(arr, index);
            index += 2;
            int attrLength = CMessage.twoBytesToInt(arr, index);
            index += 2;
            if (attrType == PASSWORD) {
                byte[] attrvalue = parseAttribute(arr, index, attrLength);
                password = new String(attrvalue);
                Log.v(TAG, "Password received");

            }
            index += attrLength;
        }
        return password;
    }

    public static void processLoginResponseFailedResponse(byte[] arr) {

    }

    /**
     * Answers a login challenge with the value exactly as passed, with no md5 applied here, so any
     * hashing is up to the caller.
     */
    public static void sendLoginChallengeResponse(Socket socket, String password) {
        Log.v(TAG, "sendLoginChallengeResponse " + "");
        CMessage msg = new CMessage(LOGIN_CHALLENGE_RESPONSE);
        byte[] msgbyte;
        msg.prepareMessage();

        msg.addAttribute(PASSWORD, password);
        try {
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "while writing socket closed!!");
        }
    }

    /**
     * Logout also adds the password unchanged, unlike the operator list, amount and top-up
     * requests, which hash it with md5.
     */
    public static void sendLogoutRequest(Socket socket, String username, String password) {
        Log.v(TAG, "sendLogoutRequest " + "");
        CMessage msg = new CMessage(LOGOUT_REQUEST);
        byte[] msgbyte;
        msg.prepareMessage();

        msg.addAttribute(USERNAME, username);
        msg.addAttribute(PASSWORD, password);

        try {
            msgbyte = CMessage.trimMessage(msg.getMessage());
            socket.getOutputStream().write(msgbyte);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "while writing socket closed!!");
        }
    }

    /**
     * Copies len bytes starting at offset into a new array. If offset+len runs past the end of
     * msg, it throws ArrayIndexOutOfBoundsException; len 0 yields an empty array, which the
     * callers decode to an empty string.
     */
    public static byte[] parseAttribute(byte msg[], int offset, int len) {
        byte val[] = new byte[len];
        int i = 0;
        while (i < len) {
            val[i] = msg[offset];
            offset++;
            i++;
        }
        return val;
    }

    /**
     * Returns the hex MD5 of the bytes of s in the default charset. A null s is returned as null
     * without hashing, and null is also returned if the MD5 algorithm is unavailable.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            if (s != null) {
                digest = MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                // Signum 1 makes BigInteger treat the digest as unsigned, but toString(16) drops
                // leading zero digits. A digest whose first nibble is zero gives 31 characters,
                // which the padding below turns back into 32.
                s = new BigInteger(1, digest.digest()).toString(16);
                if (s.length() % 2 != 0)
                    s = "0" + s;
            }
            return s;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hex-encodes the MD5 digest nibble by nibble, so the result is always 32 lowercase characters
     * with leading zeros kept. A null message throws NullPointerException from getBytes.
     */
    public static String md5_1(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes());
            byte[] digest = md.digest();
            int len = digest.length;
            // len << 1 sizes the builder at two characters per byte, which is 32 for the 16-byte
            // MD5 digest.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : digest) {
                // Masking with 0xf0 and shifting gives the high nibble, and the masks also remove
                // the sign extension of negative bytes, so byte 0xAB gives 'a' then 'b'.
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit((b & 0x0f), 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
