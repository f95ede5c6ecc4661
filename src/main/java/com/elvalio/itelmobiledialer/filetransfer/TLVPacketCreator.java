package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Contains static methods to create different types of tlv messages.
 */

public class TLVPacketCreator {
	public static final String TAG = "Mkhan";
	public static final String TAG_IMPORTANT = "Mkhan37";
	/**
	 * DEBUG gates most log calls, but the ECHO timestamp log and the ack length log in
	 * calculateAckDataLength run regardless.
	 */
	public static boolean DEBUG = true;

	/**
	 * Generic message creator used for creating tlv packets with given type,
	 * length,value
	 ** @return a byte array containing the message
	 */

	public static byte[] createAttributePacket(short type, short length, byte[] value) {
		// The type is cut to its low byte and the length is written big-endian in two bytes. Value
		// must hold at least length bytes or arraycopy throws. Example: type 2, length 300 gives
		// 02 01 2C followed by 300 value bytes.
		byte[] attributePacket = new byte[3 + length];
		attributePacket[0] = (byte) (type & 0xFF);
		attributePacket[1] = (byte) ((length >> 8) & 0xFF);
		attributePacket[2] = (byte) (length & 0xFF);
		System.arraycopy(value, 0, attributePacket, 3, length);
		return attributePacket;
	}

	/**
	 * Creates DATA packet.
	 * 
	 * @param sequenceId
	 *            sequence number of the packet
	 * @param dataLength
	 *            length of data to be transmitted
	 * @param md5String
	 *            md5 string, only sent with the first packet (sequenceId 0)
	 * @param data
	 *            data to be transmitted
	 * @return a byte array containing the message
	 */

	public static byte[] createDataPacket(int sequenceId, int dataLength, String md5String, byte[] data) {
		// The length field counts the whole packet, header included: 3 header bytes, plus 3 per
		// attribute, plus the values. The total must fit a signed short or the cast goes negative
		// and allocate throws.
		short packetLength;
		// Ids above SIGNED_SHORT_MAX take four bytes. The ACK_DATA parser tells the widths apart
		// by the top bit of the first byte, so the four-byte form always carries that bit.
		int sequenceIdLength = sequenceId > TLVConstants.SIGNED_SHORT_MAX ? 4 : 2;
		if (sequenceId == 0) {
			// For first data packet sequence id and md5string and the data
			packetLength = (short) (9 + sequenceIdLength + md5String.getBytes().length + dataLength + 3);
		} else {
			// For other data packets packetSequenceId and the data attribute
			// only
			packetLength = (short) (6 + sequenceIdLength + dataLength + 3);
		}

		ByteBuffer dataPacket = ByteBuffer.allocate(packetLength);
		dataPacket.put((byte) TLVConstants.PAYLOAD_TYPE_DATA);
		dataPacket.putShort(packetLength);
		
		if (sequenceIdLength == 2) {
			dataPacket.put(createAttributePacket(TLVConstants.AT_DATA_SEQ_ID, (short)sequenceIdLength,
				shortTobyte((short) sequenceId)));
		} else if (sequenceIdLength == 4) {
			dataPacket.put(createAttributePacket(TLVConstants.AT_DATA_SEQ_ID, (short)sequenceIdLength,
				intTobyteWithMsbSet(sequenceId)));
		}

		dataPacket.put(createAttributePacket(TLVConstants.AT_DATA_DATA, (short) dataLength, data));
		if (sequenceId == 0) {
			// md5String must encode to exactly 32 bytes. A shorter one makes arraycopy throw; a
			// longer one leaves zero bytes inside the declared length.
			dataPacket.put(createAttributePacket(TLVConstants.AT_DATA_MD5, (short) 32,
					md5String.getBytes()));
		}
		return dataPacket.array();
	}

	/**
	 * Creates ACK_DATA packet.One ACK_DATA packet may contain multiple
	 * sequence numbers of received data packets.
	 * 
	 * @param sequenceIdArray
	 *            sequence numbers to acknowledge
	 * @param numSequenceId
	 *            number of sequence numbers taken from the array
	 * @return a byte array containing the message
	 */

	public static byte[] createAckDataPacket(int[] sequenceIdArray, int numSequenceId) {
		if (DEBUG)
			Log.d(TAG, "****************Creating ACK_DATA Packet****************");
		// The size must use the same threshold as the loop below, or the buffer comes out the
		// wrong size. numSequenceId must not exceed the array length; zero gives a bare 3-byte
		// header.
		short payloadLength = calculateAckDataLength(sequenceIdArray, numSequenceId);
		short packetLength = (short) (3 + payloadLength);

		ByteBuffer ackDataPacket = ByteBuffer.allocate(packetLength);
		ackDataPacket.put((byte) TLVConstants.PAYLOAD_TYPE_ACK_DATA);
		ackDataPacket.putShort(packetLength);
		for (int i = 0; i < numSequenceId; i++) {
			// Ids are written raw, not as attributes. The four-byte form always gets its top bit
			// set, whatever SET_LSB_OF_SEQUENCE_ID says, because the parser relies on that bit.
			if (sequenceIdArray[i] > TLVConstants.SIGNED_SHORT_MAX) {
				ackDataPacket.put(intTobyteWithMsbSet(sequenceIdArray[i]));
			} else {
				ackDataPacket.putShort((short) sequenceIdArray[i]);
			}
			if (DEBUG)
				Log.d(TAG, "Sequenece Id :" + sequenceIdArray[i] + " length: " + ackDataPacket.array().length);
		}
		return ackDataPacket.array();
	}

	/**
	 * Creates ASK packet.
	 * 
	 * @param sequenceId
	 *            sequence number of the packet
	 * @return a byte array containing the message
	 */

	public static byte[] createAskPacket(int sequenceId) {
		short packetLength = 0;
		int sequenceIdLength = sequenceId > TLVConstants.SIGNED_SHORT_MAX ? 4 : 2;
		// 5 is the 3-byte header plus a two-byte id; 7 is the header plus a four-byte id.
		if (sequenceIdLength == 2) {
			packetLength = 5;
		} else if (sequenceIdLength == 4) {
			packetLength = 7;
		}
		ByteBuffer askPacket = ByteBuffer.allocate(packetLength);
		askPacket.put((byte) TLVConstants.PAYLOAD_TYPE_ASK);
		askPacket.putShort(packetLength);
		if (sequenceIdLength == 2) {
			askPacket.putShort((short) sequenceId);
		} else if (sequenceIdLength == 4) {
			// The receiver picks the id width from the length field. It must use the same flag
			// value, since with the flag set it masks the top bit off when decoding.
			if (TLVConstants.SET_LSB_OF_SEQUENCE_ID) {
				askPacket.put(intTobyteWithMsbSet(sequenceId));
			} else {
				askPacket.putInt(sequenceId);
			}
		}
		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "****************Creating ASK Packet****************");
			Log.d(TAG_IMPORTANT, "ASK Packet sequence Id :" + sequenceId);
		}

		return askPacket.array();
	}

	/**
	 * Creates CONFIRMATION packet.
	 * 
	 * @param sequenceId
	 *            sequence number of the packet
	 * @return a byte array containing the message
	 */

	public static byte[] createConfirmationPacket(int sequenceId) {
		short packetLength = 0;
		int sequenceIdLength = sequenceId > TLVConstants.SIGNED_SHORT_MAX ? 4 : 2;
		// Same layout as ASK, with type 5.
		if (sequenceIdLength == 2) {
			packetLength = 5;
		} else if (sequenceIdLength == 4) {
			packetLength = 7;
		}

		ByteBuffer confirmationPacket = ByteBuffer.allocate(packetLength);
		confirmationPacket.put((byte) TLVConstants.PAYLOAD_TYPE_CONFIRMATION);
		confirmationPacket.putShort(packetLength);

		if (sequenceIdLength == 2) {
			confirmationPacket.putShort((short) sequenceId);
		} else if (sequenceIdLength == 4) {
			if (TLVConstants.SET_LSB_OF_SEQUENCE_ID) {
				confirmationPacket.put(intTobyteWithMsbSet(sequenceId));
			} else {
				confirmationPacket.putInt(sequenceId);
			}
		}

		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "****************Creating CONFIRMATION Packet****************");
			Log.d(TAG_IMPORTANT, "CONFIRMATION Packet sequence Id :" + sequenceId);
		}
		return confirmationPacket.array();

	}

	/**
	 * Creates ACK_CONFIRMATION packet.
	 * 
	 * @param sequenceId
	 *            sequence number of the packet
	 * @return a byte array containing the message
	 */

	public static byte[] createAckConfirmationPacket(int sequenceId) {
		short packetLength = 0;
		int sequenceIdLength = sequenceId > TLVConstants.SIGNED_SHORT_MAX ? 4 : 2;
		// Same layout as ASK, with type 6.
		if (sequenceIdLength == 2) {
			packetLength = 5;
		} else if (sequenceIdLength == 4) {
			packetLength = 7;
		}

		ByteBuffer ackConfirmationPacket = ByteBuffer.allocate(packetLength);
		ackConfirmationPacket.put((byte) TLVConstants.PAYLOAD_TYPE_ACK_CONFIRMAIION);
		ackConfirmationPacket.putShort(packetLength);
		if (sequenceIdLength == 2) {
			ackConfirmationPacket.putShort((short) sequenceId);
		} else if (sequenceIdLength == 4) {
			if (TLVConstants.SET_LSB_OF_SEQUENCE_ID) {
				ackConfirmationPacket.put(intTobyteWithMsbSet(sequenceId));
			} else {
				ackConfirmationPacket.putInt(sequenceId);
			}
		}

		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "****************Creating ACK_CONFIRMATION Packet****************");
			Log.d(TAG_IMPORTANT, "ACK_CONFIRMATION Packet sequence Id :" + sequenceId);
		}

		return ackConfirmationPacket.array();

	}

	/**
	 * Creates ECHO packet.
	 * 
	 * @param timestamp
	 *            timestamp of the packet
	 * @param userId
	 *            user id carried in the packet
	 * @return a byte array containing the message
	 */

	public static byte[] createEchoPacket(short timestamp, String userId) {

		Log.d(TAG, "Timestamp " + timestamp);
		// 8 because of payloadType(1B), length(2B), timestamp(2B) and userId
		// attribute(1B+2B)
		short packetLength = (short) (8 + userId.getBytes().length);
		ByteBuffer echoPacket = ByteBuffer.allocate(packetLength);
		echoPacket.put((byte) TLVConstants.PAYLOAD_TYPE_ECHO);
		echoPacket.putShort(packetLength);
		// Written as a signed short; the parser reads it unsigned, so -1 arrives as 65535.
		echoPacket.putShort(timestamp);
		// The length is a byte count, not a char count, so a non-ASCII id takes more than one byte
		// per character.
		echoPacket.put(createAttributePacket(TLVConstants.AT_ECHO_USER_ID, (short) userId.getBytes().length,
				userId.getBytes()));

		return echoPacket.array();
	}

	public static void setDebug(boolean mode) {
		DEBUG = mode;
	}

	/**
	 * Big-endian, the same byte order as ByteBuffer.putShort.
	 */
	public static byte[] shortTobyte(short inST) {
		byte buffer[] = new byte[2];
		buffer[1] = (byte) (inST & 0xFF);
		buffer[0] = (byte) ((inST >>> 8) & 0xFF);
		return buffer;
	}

	/**
	 * Bit 31 of inInt is lost because the marker bit overwrites it. Example: 40000 (0x9C40)
	 * becomes 80 00 9C 40, which decodes back to 40000 once the marker is masked.
	 */
	public static byte[] intTobyteWithMsbSet(int inInt) {
		byte buffer[] = new byte[4];
		// Big-endian, with the MSB of the first byte always set
		buffer[3] = (byte) (inInt & 0xFF);
		buffer[2] = (byte) (inInt >>> 8 & 0xFF);
		buffer[1] = (byte) (inInt >>> 16 & 0xFF);
		buffer[0] = (byte) ((inInt >>> 24 & 0xFF) | 0x80);
		return buffer;
	}

	/**
	 * Counts widths with the same threshold used when the ids are written, so the buffer size
	 * matches exactly.
	 */
	private static short calculateAckDataLength(int[] ackDataSeqId, int numSequenceId) {
		short length = 0;
		for (int i = 0; i < numSequenceId; i++) {
			if (ackDataSeqId[i] > TLVConstants.SIGNED_SHORT_MAX) {
				length += 4;
			} else {
				length += 2;
			}
		}
		Log.d(TAG, "Calculated ack data length " + length);
		return length;
	}

}
