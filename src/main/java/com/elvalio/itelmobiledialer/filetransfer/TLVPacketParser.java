/*
 * Decodes the byte packets built by TLVPacketCreator: each has a one-byte payload type, then a
 * two-byte big-endian length that counts the whole packet including these three header bytes, then
 * a body. parsePayloadType and parsePayloadLength read only the header, and parsePacket checks the
 * type and hands the packet to one parser per type. DATA and ECHO bodies are walked as
 * type/length/value attributes, and ACK_DATA holds a run of bare sequence ids. ASK, CONFIRMATION
 * and ACK_CONFIRMATION carry a single bare id whose size follows from the header length. All
 * members are static, and the DEBUG flag gates most of the logging.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

public class TLVPacketParser {
	/**
	 * Returned for an empty packet or an unknown type byte; it is negative, so it can never equal
	 * a masked byte value, which lies in 0..255.
	 */
	public static final int INVALID_PACKET_TYPE = -101;

	public static final String TAG = "Mkhan";
	public static final String TAG_IMPORTANT = "Mkhan37";

	public static boolean DEBUG = true;

	public static int parsePayloadType(byte[] packet) {
		if (packet.length == 0) {
			return INVALID_PACKET_TYPE;
		}
		// Masking turns the signed byte into 0..255 before it is compared with the constants, so
		// byte 0x85 gives 133 rather than -123.
		int payloadType = packet[0] & 0xFF;
		if (isPayloadTypeInvalid(payloadType)) {
			if (DEBUG)
				Log.d(TAG, "Payload type not valid");
			return INVALID_PACKET_TYPE;
		}
		if (DEBUG)
			Log.d(TAG, "Payload type :" + getPayLoadTypeInString(payloadType));

		return payloadType;
	}

	public static int parsePayloadLength(byte[] packet) {
		// A packet too short to hold the header gives 0 here, not INVALID_PACKET_TYPE.
		if (packet.length < 3) {
			return 0;
		}
		// Big-endian and unsigned: bytes 0x01, 0x2C give 300.
		int payloadLength = (((packet[1] & 0xFF) << 8) | packet[2] & 0xFF);
		if (DEBUG)
			Log.d(TAG, "Payload Length : " + payloadLength);
		return payloadLength;
	}

	/**
	 * Results of the per-type parsers are dropped here; a caller that needs the decoded values
	 * calls them directly, passing the length from parsePayloadLength.
	 */
	public static void parsePacket(byte[] packet) {
		if (packet.length < 3) {
			return;
		}
		int payloadType = packet[0] & 0xFF;
		if (isPayloadTypeInvalid(payloadType)) {
			if (DEBUG)
				Log.d(TAG, "Payload type not valid");
			return;
		}
		int payloadLength = (((packet[1] & 0xFF) << 8) | packet[2] & 0xFF);

		if (DEBUG) {
			Log.d(TAG, "Payload type :" + getPayLoadTypeInString(payloadType));
			Log.d(TAG, "Payload Length : " + payloadLength);
		}
		switch (payloadType) {
			case TLVConstants.PAYLOAD_TYPE_DATA:
				parseDataPacket(payloadLength, packet);
				break;
			case TLVConstants.PAYLOAD_TYPE_ACK_DATA:
				parseAckDataPacket(payloadLength, packet);
				break;
			case TLVConstants.PAYLOAD_TYPE_ASK:
				parseAskPacket(payloadLength, packet);
				break;
			case TLVConstants.PAYLOAD_TYPE_ECHO:
				parseEchoPacket(payloadLength, packet);
				break;
			case TLVConstants.PAYLOAD_TYPE_CONFIRMATION:
				parseConfirmationPacket(payloadLength, packet);
				break;
			case TLVConstants.PAYLOAD_TYPE_ACK_CONFIRMAIION:
				parseAckConfirmationPacket(payloadLength, packet);
				break;
		}
	}

	public static FileReceiver.DataPacket parseDataPacket(int length, byte[] packet) {
		if (DEBUG)
			Log.d(TAG, "*******************Parsing DATA Packet********************");
		int index = 3;
		int sequenceId = 0;
		byte[] data = null;
		String md5String = null;
		// Walking stops at the smaller of the declared length and the real array length, so an
		// overstated length or a cut-off array cannot push reads past the buffer.
		int end = Math.min(length, packet.length);
		while (index + 3 <= end) {
			int type = packet[index++] & 0xFF;
			int attributeLength = (((packet[index++] & 0xFF) << 8) | packet[index++] & 0xFF);
			// If an attribute claims more bytes than remain, the rest of the packet is ignored and
			// the fields keep what was read so far.
			if (attributeLength > end - index) {
				break;
			}
			switch (type) {
				case TLVConstants.AT_DATA_SEQ_ID:
					if (attributeLength == 2) {
						// The two-byte form is read as unsigned, 0..65535; the creator picks it
						// only for ids up to SIGNED_SHORT_MAX.
						sequenceId = ((packet[index++] & 0xFF) << 8) | (packet[index++] & 0xFF);
					} else if (attributeLength == 4) {
						sequenceId = parseFoureByteInt(TLVConstants.SET_LSB_OF_SEQUENCE_ID, packet, index);
						// parseFoureByteInt does not move the caller's index, so it is advanced by
						// hand here.
						index += 4;

					}
					if (DEBUG)
						Log.d(TAG, "Data packet sequence ID : " + sequenceId);
					break;
				case TLVConstants.AT_DATA_DATA:
					data = new byte[attributeLength];
					System.arraycopy(packet, index, data, 0, attributeLength);
					index += attributeLength;
					if (DEBUG)
						Log.d(TAG, "Data packet  Data length : " + attributeLength);

					break;
				case TLVConstants.AT_DATA_MD5:
					md5String = new String(packet, index, attributeLength);
					index += attributeLength;
					if (DEBUG)
						Log.d(TAG, "Data packet  MD5 String : " + md5String);
					break;
			}
		}
		// Any attribute not found stays at its default: sequenceId 0, data and md5String null.
		// Only the first packet, id 0, carries an MD5.
		FileReceiver.DataPacket dataPacket = new FileReceiver.DataPacket();
		dataPacket.sequenceId = sequenceId;
		dataPacket.md5String = md5String;
		dataPacket.data = data;

		return dataPacket;

	}

	public static int[] parseAckDataPacket(int length, byte[] packet) {
		int index = 3;
		// A first pass counts the ids to size the array, and this loop then decodes them with the
		// same size rule.
		int[] ackDataSequenceId = new int[calculateNumberOfAckDataReceived(length, packet, index)];
		if (DEBUG) {
			Log.d(TAG, "******************Parsing ACK_DATA Packet******************");
			Log.d(TAG, "Number of ack data sequenceId received " + ackDataSequenceId.length);
		}
		for (int i = 0; i < ackDataSequenceId.length; i++) {
			// The top bit of an id's first byte marks its size: the creator writes ids above
			// SIGNED_SHORT_MAX with that bit set as four bytes, and smaller ids as plain shorts,
			// whose top bit is zero. Bytes 00 05 80 01 00 00 decode to 5 and 65536.
			if (((packet[index] >>> 7) & 1) == 1) {

				// MSB set: four-byte sequence id
				ackDataSequenceId[i] = parseFoureByteInt(true, packet, index);
				index += 4;

			} else {

				// two-byte sequence id
				ackDataSequenceId[i] = ((packet[index++] & 0xFF) << 8) | (packet[index++] & 0xFF);

			}
			if (DEBUG)
				Log.d(TAG, "Received Ack data sequenceID " + ackDataSequenceId[i]);

		}
		return ackDataSequenceId;
	}

	public static void parseAskPacket(int length, byte[] packet) {
		int index = 3;
		int sequenceId = 0;
		// A length of 5 means a two-byte id and 7 a four-byte id; any other length, or an array
		// too short for the id, leaves the id at 0. The id is only logged.
		int sequenceIdLength = length - 3;
		if (sequenceIdLength == 2 && packet.length >= index + 2) {
			sequenceId = ((packet[index++] & 0xFF) << 8) | (packet[index++] & 0xFF);

		} else if (sequenceIdLength == 4 && packet.length >= index + 4) {
			sequenceId = parseFoureByteInt(TLVConstants.SET_LSB_OF_SEQUENCE_ID, packet, index);

		}
		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "*****************Parsing ASK Packet*******************");
			Log.d(TAG_IMPORTANT,
					"Received Ask packet" + " sequenceId length :" + sequenceIdLength + "\nAsk packet sequenceId :"
							+ sequenceId);
		}

	}

	/**
	 * Decodes like parseAskPacket but returns the id, which is 0 when neither size form matches.
	 */
	public static int parseConfirmationPacket(int length, byte[] packet) {
		
		int index = 3;
		int sequenceId = 0;
		int sequenceIdLength = length - 3;
		if (sequenceIdLength == 2 && packet.length >= index + 2) {
			sequenceId = ((packet[index++] & 0xFF) << 8) | (packet[index++] & 0xFF);

		} else if (sequenceIdLength == 4 && packet.length >= index + 4) {
			sequenceId = parseFoureByteInt(TLVConstants.SET_LSB_OF_SEQUENCE_ID, packet, index);

		}
		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "**************Parsing CONFIRMATION Packet****************");
			Log.d(TAG_IMPORTANT, "Confirmation packet sequenceId length :" + sequenceIdLength
					+ "\nConfirmation packet sequenceId :" + sequenceId);
		}
		return sequenceId;

	}

	/**
	 * Same decoding as parseConfirmationPacket, with the id returned to the caller.
	 */
	public static int parseAckConfirmationPacket(int ackConfirmationPacketLength, byte[] packet) {
		
		int index = 3;
		int sequenceId = 0;
		int sequenceIdLength = ackConfirmationPacketLength - 3;
		if (sequenceIdLength == 2 && packet.length >= index + 2) {
			sequenceId = ((packet[index++] & 0xFF) << 8) | (packet[index++] & 0xFF);

		} else if (sequenceIdLength == 4 && packet.length >= index + 4) {
			sequenceId = parseFoureByteInt(TLVConstants.SET_LSB_OF_SEQUENCE_ID, packet, index);

		}
		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "*************Parsing ACK_CONFIRMATION Packet**************");
			Log.d(TAG_IMPORTANT, "Ack Confirmation packet sequenceId length :" + sequenceIdLength
					+ "\nAck Confirmation packet sequenceId :" + sequenceId);
		}

		return sequenceId;

	}

	public  static void parseEchoPacket(int length, byte[] packet) {
		int index = 3;
		if (packet.length < index + 2) {
			return;
		}
		// A two-byte timestamp follows the header directly, so attributes start at index 5.
		int timestamp = ((packet[index++] & 0xFF) << 8) | packet[index++] & 0xFF;
		Log.d(TAG, "timestamp  " + timestamp);
		String userId = null;
		int end = Math.min(length, packet.length);
		while (index + 3 <= end) {
			int type = packet[index++] & 0xFF;
			int attributeLength = (((packet[index++] & 0xFF) << 8) | packet[index++] & 0xFF);
			Log.d(TAG, "index " + index);
			if (attributeLength > end - index) {
				break;
			}

			switch (type) {
				// Only the user id attribute is recognised, and its value is only logged.
				case TLVConstants.AT_ECHO_USER_ID:
					userId = new String(packet, index, attributeLength);
					index += attributeLength;

					break;
			}
		}

		if (DEBUG) {
			Log.d(TAG_IMPORTANT, "*************Parsing ECHO Packet**************");
			Log.d(TAG_IMPORTANT, "Echo packet Timestamp :" + timestamp + " UserId :" + userId);
		}

	}

	/**
	 * Reads four bytes big-endian from index. When shouldParseMsb is set, the top bit of the first
	 * byte is cleared with 0x7F, undoing intTobyteWithMsbSet: bytes 80 00 80 00 give 32768.
	 */
	private static int parseFoureByteInt(boolean shouldParseMsb, byte[] packet, int index) {
		int value;
		if (shouldParseMsb) {
			value = (((packet[index++] & 0x7F) << 8) | packet[index++] & 0xFF);
			value = value << 8 | packet[index++] & 0xFF;
			value = value << 8 | packet[index] & 0xFF;
		} else {
			value = (((packet[index++] & 0xFF) << 8) | packet[index++] & 0xFF);
			value = value << 8 | packet[index++] & 0xFF;
			value = value << 8 | packet[index] & 0xFF;
		}
		return value;

	}

	private static boolean isPayloadTypeInvalid(int payloadType) {
		// Exactly these six payload types are accepted; every other byte value counts as invalid.
		return payloadType != TLVConstants.PAYLOAD_TYPE_DATA && payloadType != TLVConstants.PAYLOAD_TYPE_ACK_DATA
				&& payloadType != TLVConstants.PAYLOAD_TYPE_ASK && payloadType != TLVConstants.PAYLOAD_TYPE_ECHO
				&& payloadType != TLVConstants.PAYLOAD_TYPE_CONFIRMATION
				&& payloadType != TLVConstants.PAYLOAD_TYPE_ACK_CONFIRMAIION;
	}

	private static int calculateNumberOfAckDataReceived(int length, byte[] packet, int startIndex) {
		int numberOfAckData = 0;
		int i = startIndex;
		int end = Math.min(length, packet.length);
		// Mirrors the decoding loop in parseAckDataPacket; a trailing partial id ends the count,
		// so decoding never reads past end. For length 9 with body 00 05 80 01 00 00 the steps are
		// 2 then 4, giving 2.
		while (i < end) {

			int step;
			if (((packet[i] >>> 7) & 1) == 1) {
				step = 4;
			} else {
				step = 2;
			}
			if (i + step > end) {
				break;
			}
			i += step;
			numberOfAckData++;
		}

		return numberOfAckData;
	}

	private static String getPayLoadTypeInString(int payloadType) {
		// Stays null for a type not listed; it is only called once a type has passed validation.
		String payloadTypeInString = null;
		switch (payloadType) {
		case TLVConstants.PAYLOAD_TYPE_ASK:
			payloadTypeInString = "PAYLOAD_TYPE_ASK";
			break;
		case TLVConstants.PAYLOAD_TYPE_ACK_DATA:
			payloadTypeInString = "PAYLOAD_TYPE_ACK_DATA";
			break;
		case TLVConstants.PAYLOAD_TYPE_DATA:
			payloadTypeInString = "PAYLOAD_TYPE_DATA";
			break;
		case TLVConstants.PAYLOAD_TYPE_ECHO:
			payloadTypeInString = "PAYLOAD_TYPE_ECHO";
			break;
		case TLVConstants.PAYLOAD_TYPE_CONFIRMATION:
			payloadTypeInString = "PAYLOAD_TYPE_CONFIRMATION";
			break;
		case TLVConstants.PAYLOAD_TYPE_ACK_CONFIRMAIION:
			payloadTypeInString = "PAYLOAD_TYPE_ACK_CONFIRMAIION";
			break;

		}
		return payloadTypeInString;
	}

}
