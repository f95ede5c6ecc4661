package com.elvalio.itelmobiledialer.filetransfer;

/**
 * Each payload starts with a 1-byte type and a 2-byte length. Its attributes use the same 3-byte
 * header.
 */
public final class TLVConstants {

	private TLVConstants() {
		throw new AssertionError();
	}	
	
	// fixed data lengths
	public static final int MAX_PACKET_BEFORE_SENDING_ACK = 10;

	// length of payload header i.e. length of type (1) and length (2)
	public static final int PAYLOAD_HEADER_LENGTH = 3;
	
	// length of attribute header i.e type(1 byte) + length (2 bytes)
	public static final int ATTRIBUTE_HEADER_LENGTH = 3;
	
	// payload type section
	public static final short PAYLOAD_TYPE_DATA = 0x01;
	public static final short PAYLOAD_TYPE_ACK_DATA = 0x02;
	public static final short PAYLOAD_TYPE_ASK = 0x03;
	public static final short PAYLOAD_TYPE_ECHO = 0x04;
	public static final short PAYLOAD_TYPE_CONFIRMATION = 0x05;
	public static final short PAYLOAD_TYPE_ACK_CONFIRMAIION = 0x06;
	
	
	public static final int ATTRIBUTE_TYPE_SIZE = 0x01; // 0x01 byte
	public static final int ATTRIBUTE_LENGTHSIZE = 0x02; //0x02 byte
	
	public static final short AT_ECHO_USER_ID = 1;
	
	public static final short AT_DATA_SEQ_ID = 1;
	public static final short AT_DATA_MD5 = 3;
	public static final short AT_DATA_DATA = 2;
	
	public static final short AT_ASK_SEQ_ID = 2;
	public static final short AT_CONFIRMATION_SEQ_ID = 1;
	
	
	/**
	 * A chunk carries at most 1024 file bytes. A segment holds MAX_SEGMENT_SIZE chunks, which is
	 * 32 MiB of the file.
	 */
	public static final int MAX_DATA_SIZE_IN_SINGLE_PACKET = 1024;

	public static final int MAX_SEGMENT_SIZE = 32768;

	public static final int PACKET_SENDING_INERVAL = 5; //5ms

	public static int SIGNED_SHORT_MAX = 0x7FFF;
	public static final int FIRST_SEQ_ID = 0;
	public static boolean SET_LSB_OF_SEQUENCE_ID = true;
	
	/**
	 * An MD5 digest is 16 bytes, and written as hex at two characters per byte it is 32 characters
	 * long.
	 */
	public static final short MD5_HASH_LENGTH = 32;
}
