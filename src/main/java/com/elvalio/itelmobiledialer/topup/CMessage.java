package com.elvalio.itelmobiledialer.topup;

/**
 * <p>
 * This class is used to create message which will be sent to TopUp server or
 * data which will be received from TopUp Server.This class is responsible for
 * creating Message and also encode and decode data.
 * </p>
 *
 */
public class CMessage {
    private final String tag = "CMessage";
    public static final int BYTE_LENGTH = 8;
    public static final int INT_LENGTH_IN_BYTE = 2;
    private byte[] messageBuffer = null;
    /** Maximum message length to send a data */
    public static final int MAX_MSG_LENGTH = 8192;
    /** 4 bytes length of a header */
    public static final int MINIMUM_PACKET_LEN = 4;
    /** position pointer to define the length of a header */
    public static final int MESSAGE_LENGTH_POSITION = 2;
    private int messageType;
    private int numberOfAttributes;

    public CMessage() {
        messageBuffer = new byte[MAX_MSG_LENGTH];
        messageType = 0;
        numberOfAttributes = 0;
    }

    /***
     * This constructor is used to construct the message to be sent to the TopUp
     * server according to the message type.
     *
     * @param val
     *            Message type
     */
    public CMessage(int val) {
        messageBuffer = new byte[MAX_MSG_LENGTH];
        messageType = val;
        numberOfAttributes = 0;
    }

    /***
     * This function is used to create a common header for all message type by
     * adding a 4 bytes length header in the message and assigning it the type
     * of the message to be created.
     */
    public void prepareMessage() {
        messageBuffer[0] = (byte) (messageType >> 8 & 255);
        messageBuffer[1] = (byte) (messageType & 255);

        messageBuffer[2] = 0;
        messageBuffer[3] = 4;
    }

    /***
     * This function is used to get type of message.
     *
     * @return Message header/type as Integer.
     */
    public int getMessageType() {
        return messageType;
    }

    /***
     * Gets two bytes and converts it to integer.
     *
     * @param theint2bytes
     *            byte array of 2 bytes to convert
     * @param start
     *            position from which byte will be taken
     * @return converts two bytes to integer.
     * @exception ArrayIndexOutOfBoundsException
     *                if byte length is less than two
     */
    public static int twoBytesToInt(byte[] theint2bytes, int start) {
        return (theint2bytes[start] & 0xFF) << 8 | theint2bytes[start + 1]
                & 0xFF;
    }

    /***
     * Gets the message header from byte array receiving from Server.
     *
     * @param data
     *            byte array to get message header
     * @return Message header as integer.
     */
    public static int getMessageType(byte data[]) {
        return twoBytesToInt(data, 0);
    }

    /***
     * This function is used to get a portion of original message and store it
     * in an array
     *
     * @param data
     *            byte array to get portion of that
     * @return a byte array.
     */
    public static byte[] trimMessage(byte data[]) {
        int messageLength = getMessageLength(data);
        byte msg[] = new byte[messageLength];

        for (int i = 0; i < messageLength; i++) {
            msg[i] = data[i];
        }
        return msg;
    }

    /***
     * This function is used to get message length from header for a data
     * received from Server.
     *
     * @param data
     *            byte array to get the length of that message.
     * @return the length of the byte array of Message.
     */
    public static int getMessageLength(byte[] data) {
        return twoBytesToInt(data, MESSAGE_LENGTH_POSITION);
    }

    /***
     * This method is used to store attributes before sending to server.
     *
     * @param type
     *            Header for attribute
     * @param attributeValueString
     *            String value for the corresponding attribute
     */
    public void addAttribute(int type, String attributeValueString) {
        int currentIndex = getMessageLength(messageBuffer);

        messageBuffer[currentIndex++] = (byte) (type >> 8 & 255);
        messageBuffer[currentIndex++] = (byte) (type & 255);
        int length = attributeValueString.length();
        messageBuffer[currentIndex++] = (byte) (length >> 8 & 255);
        messageBuffer[currentIndex++] = (byte) (length & 255);
        for (int i = 0; i < attributeValueString.length(); i++) {
            messageBuffer[currentIndex++] = (byte) (attributeValueString.charAt(i) & 255);
        }
        messageBuffer[2] = (byte) (currentIndex >> 8 & 255);
        messageBuffer[3] = (byte) (currentIndex & 255);

        numberOfAttributes++;
    }

    /***
     * This method is used to store attributes before sending to server.
     *
     * @param type
     *            Header for attribute
     * @param attributeValueInt
     *            Integer value for the corresponding attribute.
     */
    public void addAttribute(int type, int attributeValueInt) {
        int currentIndex = getMessageLength(messageBuffer);

        messageBuffer[currentIndex++] = (byte) (type >> 8 & 255);
        messageBuffer[currentIndex++] = (byte) (type & 255);

        messageBuffer[currentIndex++] = (byte) 0;
        messageBuffer[currentIndex++] = (byte) 2;

        messageBuffer[currentIndex++] = (byte) (attributeValueInt >> 8 & 255);
        messageBuffer[currentIndex++] = (byte) (attributeValueInt & 255);

        messageBuffer[2] = (byte) (currentIndex >> 8 & 255);
        messageBuffer[3] = (byte) (currentIndex & 255);

        numberOfAttributes++;
    }

    /***
     * This function is used to get the message in a byte array, so that it can
     * be sent to server.
     *
     * @return Message as byte array.
     */
    public byte[] getMessage() {
        return messageBuffer;
    }

    /***
     * This function is used to get how many attributes are added to the message
     *
     * @return Total number of attributes added.
     */
    public int getNumberOfAttributes() {
        return numberOfAttributes;
    }
}
