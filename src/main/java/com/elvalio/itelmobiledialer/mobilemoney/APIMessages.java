package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.util.Util;

import java.util.Random;

public class APIMessages {

    public static final short SERVICE_TYPE = 1100;
    public static final short COUNTRY_LIST_REQUEST = 266;
    public static final short COUNTRY_LIST_RESPONSE = 522;

    public static final short AMOUNT_REQUEST = 1158;
    public static final short MONEY_TRANSFER_REQUEST = 1160;
    public static final short MONEY_TRANSFER_RESPONSE = 1161;
    public static final short DIALER_LOGIN_REQUEST = 1154;
    public static final short DIALER_LOGIN_RESPONSE = 1155;
    public static final short CHECK_STATUS_REQUEST = 270;
    public static final short CHECK_STATUS_RESPONSE = 526;

    public static final short LOGIN_CHALLENGE_REQUEST = 271;
    public static final short LOGIN_CHALLENGE_RESPONSE = 527;

    public static final short LOGIN_RESPONSE_FAILED = 0x0202;
    public static final short LOGIN_RESPONSE_STATUS = 0x044F;

    public static final short SERVICE_TYPE_REQUEST = 1156;
    public static final short SERVICE_TYPE_RESPONSE = 1157;
    public static final short ACCOUNT_TYPE_REQUEST = 267;
    public static final short ACCOUNT_TYPE_RESPONSE = 523;

    public static final short USERNAME = 0x0301;
    public static final short PASSWORD = 0x0302;
    public static final short NONCE = 0x0481;

    public static final short OPERATOR_ID = 0x0322;
    public static final short COUNTRY_TOTAL_PACKET = 0x0325;
    public static final short COUNTRY_PACKET_NUMBER = 0x0326;
    public static final short COUNTRY_NAME = 0x031C;
    public static final short COUNTRY_ID = 0x031F;
    public static final short ACCOUNT_TYPE = 0x0263;

    public static final short AMOUNT_RESPONSE = 1159;

    public static final short MOBILE_ACCOUNT_NUMBER = 0x0305;
    public static final short AMOUNT = 0x0306;
    public static final short STATUS_TYPE = 0x031E;
    public static final short CURRENCY = 0x0308;
    public static final short STATUS_MESSAGE = 0x031B;
    public static final short ORG_COST = 0x030A;
    public static final short TRANSACTION_ID = 0x0318;
    public static final short STATUS_ID = 0x0317;
    public static final short REQUEST_ID = 0x048D;
    public static final short OPERATOR_ID_NAME = 0x0304;
    public static final short COUNTRY_ID_NAME = 0x0307;
    public static final short ACCOUNT_TYPE_ID_NAME = 0x0313;
    public static final short ACCOUNT_TYPE_ID = 0x0323;
    public static final short BANK_TYPE_ID_NAME = 0x0311;
    public static final short BANK_TYPE_ID = 0x0324;
    public static final short SMS_NOTIFICATION_NUMBER = 0x0327;

    public static byte[] createPacketForCountryRequest(String username) {
        ByteArray packet = new ByteArray();
        packet.appendByte(0x0001);
        packet.appendByte(COUNTRY_LIST_REQUEST & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, USERNAME, username);
        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }

    public static byte[] createPacketForServiceTypeRequest(String username, String password, String Nonce, String countryID) {
        ByteArray packet = new ByteArray();
        packet.appendByte(0x0004);
        packet.appendByte(SERVICE_TYPE_REQUEST & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, USERNAME, username);
        appendAttribute(packet, PASSWORD, getHash(Nonce, username, password));
        appendAttribute(packet, NONCE, Nonce);
        appendAttribute(packet, COUNTRY_ID, countryID);

        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }

    public static byte[] createPacketForAmountRequest(String username, String password, String Nonce, String countryID
            , String serviceType, String accountType, String mobileAccountNumber) {
        ByteArray packet = new ByteArray();
        packet.appendByte(0x0004);
        packet.appendByte(AMOUNT_REQUEST & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, USERNAME, username);
        appendAttribute(packet, PASSWORD, getHash(Nonce, username, password));
        appendAttribute(packet, NONCE, Nonce);
        appendAttribute(packet, COUNTRY_ID, countryID);
        appendAttribute(packet, SERVICE_TYPE, serviceType);
        appendAttribute(packet, ACCOUNT_TYPE, accountType);
        appendAttribute(packet, AMOUNT, mobileAccountNumber);

        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }

    public static byte[] createPacketForMoneyTransferRequest(String username, String password, String Nonce, String countryID
            , String serviceType, String accountType, String mobileAccountNumber, String amount, String smsNotificationNumber) {
        ByteArray packet = new ByteArray();
        packet.appendByte(0x0004);
        packet.appendByte(MONEY_TRANSFER_REQUEST & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, USERNAME, username);
        appendAttribute(packet, PASSWORD, getHash(Nonce, username, password));
        appendAttribute(packet, NONCE, Nonce);
        appendAttribute(packet, COUNTRY_ID, countryID);
        appendAttribute(packet, SERVICE_TYPE, serviceType);
        appendAttribute(packet, ACCOUNT_TYPE, accountType);
        appendAttribute(packet, MOBILE_ACCOUNT_NUMBER, mobileAccountNumber);
        appendAttribute(packet, AMOUNT, amount);
        appendAttribute(packet, SMS_NOTIFICATION_NUMBER, smsNotificationNumber);

        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }

    public static byte[] createPacketForCheckStatusRequest(String[] requestID, String username, String password, String Nonce) {
        ByteArray packet = new ByteArray(1500);
        packet.appendByte(0x0001);
        packet.appendByte(CHECK_STATUS_REQUEST & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, USERNAME, username);
        appendAttribute(packet, PASSWORD, getHash(Nonce, username, password));
        appendAttribute(packet, NONCE, Nonce);

        for (String id : requestID) {
            appendAttribute(packet, REQUEST_ID, id);
        }

        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }

    public static byte[] createPacketForLoginChallengeResponse(String nonce, String password) {
        ByteArray packet = new ByteArray();
        packet.appendByte(0x0002);
        packet.appendByte(LOGIN_CHALLENGE_RESPONSE & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, PASSWORD, getHash(nonce, password));

        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }

    public static byte[] createPacketForLoginRequest(String username, String password, String Nonce) {
        ByteArray packet = new ByteArray();
        packet.appendByte(0x0004);
        packet.appendByte(DIALER_LOGIN_REQUEST & 0xff);
        packet.append(0).append(0);
        appendAttribute(packet, USERNAME, username);
        if (Nonce.length() != 0)
            appendAttribute(packet, PASSWORD, getHash(Nonce, username, password));
        appendAttribute(packet, NONCE, Nonce);

        packet.arr[2] = (byte)(((packet.length - 4) >> 8) & 0xff);
        packet.arr[3] = (byte)((packet.length - 4) & 0xff);
        return packet.getBytes();
    }


    private static String getHash(String... parts) {
        ByteArray temp = new ByteArray();
        for (String part : parts) {
            temp.append(part);
        }
        ByteArray md51 = new ByteArray();
        MD5.hash(md51, temp);
        return md51.toString();
    }

    private static void appendAttribute(ByteArray packet, int type, String value) {
        packet.appendByte((type >> 8) & 0xff);
        packet.appendByte(type & 0xff);
        packet.appendByte((value.length() >> 8) & 0xff);
        packet.appendByte(value.length() & 0xff);
        packet.append(value);
    }

    private static void appendAttribute(ByteArray packet, int type, int value) {
        packet.appendByte((type >> 8) & 0xff);
        packet.appendByte(type & 0xff);
        packet.appendByte(0);
        packet.appendByte(1);
        packet.appendByte(value);
    }

    public static byte[] XorString(byte[] byteData) {
        if (byteData == null || byteData.length < 2) {
            return new byte[0];
        }
        int opt = ((byteData[1] & 0xFF) << 8) | ((byteData[0] & 0xFF));
        if (opt == 0 || opt > byteData.length) {
            return new byte[0];
        }
        byte[] finalData = new byte[byteData.length - opt];
        for (int i = 0; i < byteData.length - opt; i++) {
            finalData[i] = (byte) (byteData[i + opt] ^ (byteData[i % opt]));
        }
        return finalData;
    }

    public static byte[] getXorPacket(byte[] data) {
        int rand = (Util.random() % 15) + 10;
        byte[] keys = new byte[rand];
        Random random = new Random();
        random.nextBytes(keys);
        byte[] sendData = new byte[data.length + keys.length];
        keys[1] = (byte) ((keys.length >> 8) & 0xFF);
        keys[0] = (byte) (keys.length & 0xFF);
        System.arraycopy(keys, 0, sendData, 0, keys.length);
        for (int i = 0; i < data.length; i++) {
            byte xored = (byte) (data[i] ^ keys[i % keys.length]);
            sendData[keys.length + i] = xored;
        }
        return sendData;
    }
}
