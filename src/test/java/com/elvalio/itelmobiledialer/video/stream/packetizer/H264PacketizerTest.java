/*
 * Sends an SPS, a PPS and a 5000-byte IDR unit through H264Packetizer over a loopback UDP pair
 * into H264VideoReceiver. The receiver's player records each access unit and its timestamp in two
 * queues. Both the receiver and the packetizer take their socket from the static
 * SIPProvider.videoSocket. It therefore points at the receiving socket while the receiver starts,
 * is switched to the sending socket before the packetizer is created, and is cleared at the end.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.Frame;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.receiver.H264VideoReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encoder NAL units go out as RTP over the video socket and come back from the receiver as Annex-B
 * access units: SPS and PPS together up to the marked unit, a large IDR unit through FU-A
 * fragments, with the 90 kHz timestamps turned back into microseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {
    private final LinkedBlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Long> times = new LinkedBlockingQueue<>();

    /**
     * Only the first length bytes are copied, so each queued array holds exactly one access unit.
     */
    private final VideoPlayer player = new VideoPlayer() {
        public void setResolution(int width, int height) {}
        public void setRenderingSurface(RenderingSurface surface) {}
        public void playFrame(byte[] data, int length, long timestampUs) {
            times.add(timestampUs);
            played.add(Arrays.copyOf(data, length));
        }
        public void stop() {}
        public void release() {}
    };

    private static Frame frame(byte[] nal, long timestamp, boolean mark) {
        Frame frame = new Frame(0);
        frame.frameData = nal;
        frame.timestamp = timestamp;
        frame.mark = mark;
        return frame;
    }

    /**
     * Each unit gets a four-byte 00 00 00 01 start code, the form the receiver hands to the
     * player.
     */
    private static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(0); out.write(0); out.write(0); out.write(1);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    @Test
    public void framesCrossLoopbackRtpWhole() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket receiving = new DatagramSocket(0, loopback);
        DatagramSocket sending = new DatagramSocket(0, loopback);
        // Connecting the sending socket sends the packetizer's datagrams to the receiver's port.
        sending.connect(loopback, receiving.getLocalPort());
        SIPProvider.videoSocket = receiving;
        H264VideoReceiver receiver = new H264VideoReceiver(player);
        receiver.start();
        // The swap comes only after the receiver is created and started, so the receiver keeps the
        // receiving socket and the packetizer, built next, gets the sending one.
        SIPProvider.videoSocket = sending;
        ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(10);
        H264Packetizer packetizer = new H264Packetizer(queue);
        try {
            byte[] sps = {0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8, 0x14, 0x1f};
            byte[] pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
            byte[] idr = new byte[5000];
            // The fixed seed makes the payload identical on every run; only the first byte is then
            // overwritten.
            new Random(1).nextBytes(idr);
            idr[0] = 0x65;
            // SPS and PPS share timestamp 1000, and the mark on the PPS ends that access unit; the
            // IDR unit at 1040 is marked on its own.
            queue.add(frame(sps, 1000, false));
            queue.add(frame(pps, 1000, true));
            queue.add(frame(idr, 1040, true));
            packetizer.start();

            byte[] first = played.poll(5, TimeUnit.SECONDS);
            assertNotNull("SPS and PPS arrive", first);
            assertArrayEquals(annexB(sps, pps), first);
            assertArrayEquals("the IDR unit in FU-A fragments", annexB(idr), played.poll(5, TimeUnit.SECONDS));
            // Times are relative to the first unit: 1000 reads as 0, and 1040 as 40 ms later,
            // which is 40000 microseconds.
            assertEquals(0L, (long) times.poll());
            assertEquals("40 ms later", 40000L, (long) times.poll());
        } finally {
            packetizer.stop();
            receiver.stopReceiving();
            // The static socket is cleared, so no later code picks up a socket that is about to be
            // closed.
            SIPProvider.videoSocket = null;
            sending.close();
            receiving.close();
        }
    }
}
