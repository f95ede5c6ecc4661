/*
 * Round-trips file-transfer packets through TLVPacketCreator and TLVPacketParser: a data packet
 * keeps its type, length, sequence id, MD5 text and bytes, and an ack packet keeps its list of
 * ids, for both a small and a large id.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File-transfer packets as the sender builds them and the receiver reads them back. */
@RunWith(RobolectricTestRunner.class)
public class TLVPacketTest {

    @Test
    public void dataPacketsRoundTripWithBothSequenceIdWidths() {
        String md5 = "0123456789abcdef0123456789abcdef";
        byte[] data = {1, 2, 3, 4, 5};
        byte[] first = TLVPacketCreator.createDataPacket(0, data.length, md5, data);
        assertEquals(TLVConstants.PAYLOAD_TYPE_DATA, TLVPacketParser.parsePayloadType(first));
        // The length read from the packet equals the size of the whole packet.
        assertEquals(first.length, TLVPacketParser.parsePayloadLength(first));
        FileReceiver.DataPacket parsed = TLVPacketParser.parseDataPacket(first.length, first);
        assertEquals(0, parsed.sequenceId);
        assertEquals(md5, parsed.md5String);
        assertArrayEquals(data, parsed.data);

        // 40000 is too large for a signed 16-bit field, unlike 0, so it exercises the other id
        // width; a null MD5 is accepted here.
        byte[] later = TLVPacketCreator.createDataPacket(40000, data.length, null, data);
        parsed = TLVPacketParser.parseDataPacket(later.length, later);
        assertEquals(40000, parsed.sequenceId);
        assertArrayEquals(data, parsed.data);
    }

    @Test
    public void ackDataPacketCarriesMixedWidthIds() {
        int[] ids = {1, 40000, 7};
        // Ids of both widths mixed in one packet must come back in the same order.
        byte[] ack = TLVPacketCreator.createAckDataPacket(ids, ids.length);
        assertEquals(TLVConstants.PAYLOAD_TYPE_ACK_DATA, TLVPacketParser.parsePayloadType(ack));
        assertArrayEquals(ids, TLVPacketParser.parseAckDataPacket(ack.length, ack));
    }
}
