package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Video calls from the app's start through the switch stand-in to a scripted peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoCallTest.CameraShadow.class, VideoCallTest.SurfaceViewShadow.class})
public class VideoCallTest {
    // SENT is the encoder's output without its 00 00 00 01 start code, as it appears after the RTP
    // header; RECEIVED is the peer's two payload bytes 65 77 behind that start code, as the
    // decoder gets them.
    private static final String SENT = "65aa01", RECEIVED = "000000016577"; // an H.264 IDR slice each way
    // Filled from the decoder callback, which may run off the test thread, hence the synchronized
    // set; each entry is one input buffer in hex.
    private final Set<String> decoded = Collections.synchronizedSet(new HashSet<>());
    private AppHost host;
    private SipPeer peer;

    /** The device's part that Robolectric lacks: a back and a front camera, an H.264 encoder and decoder. */
    @Before
    public void start() throws Exception {
        host = new AppHost().configure();
        // CameraInfo.facing 0 means back-facing and 1 means front-facing, so the camera ids double
        // as their facing values.
        for (int id = 0; id < 2; id++) { // back and front, as on most phones
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 240, 320);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build()).build());
        // The first size fits one 320x240 YUV 4:2:0 frame, 320*240*3/2 = 115200 bytes; every input
        // yields the same seven-byte unit, a four-byte start code followed by three bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 64,
                (in, out) -> out.put(new byte[] {0, 0, 0, 1, 0x65, (byte) 0xaa, 1})));
        // Each decoder input buffer is recorded as lowercase hex, two digits per byte, for the
        // RECEIVED check.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 64, (in, out) -> {
            StringBuilder b = new StringBuilder();
            while (in.hasRemaining())
                b.append(String.format("%02x", in.get()));
            decoded.add(b.toString());
        }));
        // The peer's account must exist on the switch before the peer registers; a failed
        // registration stops the test already at setup.
        AppHost.switchServer.account("15555550123", "peer9", 10);
        peer = new SipPeer("15555550123", "peer9", AppHost.switchServer.port());
        assertTrue("peer registered", peer.register());
    }

    @After
    public void stop() {
        // The null checks cover a setup that failed before these fields were assigned.
        if (peer != null)
            peer.close();
        if (host != null)
            host.stopServices();
    }

    @Test
    public void videoKeyCallsWithVideoBothWaysAndAnIncomingVideoCallIsAnswered() throws Exception {
        RootActivity root = host.launch();
        assertTrue("app registered", host.runUntil(() -> SIPProvider.registrationFlag
                && root.getLocalActivityManager().getActivity("dialpad") != null, 20000));
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        dialPad.numberView.setText("+15555550123");
        // Clicking the view with id add_contact starts the call; the next step requires its INVITE
        // to offer video.
        dialPad.findViewById(R.id.add_contact).performClick();

        SipPeer.Msg invite = next(SipPeer.request("INVITE"));
        assertTrue("video offered", invite.body.contains("m=video "));
        assertNotNull("calling screen", host.find(OutgoingVideoCallerAcitivity.class));
        // The answer's video line carries the peer's own RTP port and payload type 97 mapped to
        // H264, so the app sends its camera frames there.
        String video = "m=video " + peer.rtp.getLocalPort() + " RTP/AVP 97\r\na=rtpmap:97 H264/90000\r\n";
        peer.reply(invite, 200, "OK", "Content-Type: application/sdp\r\n", peer.sdp(101) + video);
        // The app's ACK for the 200 must arrive before the video screen is expected.
        next(m -> m.method().equals("ACK"));
        assertTrue("video screen", host.runUntil(() -> host.find(VideoCallFrameActivity.class) != null, 5000));
        VideoCallFrameActivity screen = host.find(VideoCallFrameActivity.class);

        // p[1] & 0x7f is the RTP payload type, and substring(24) drops the 12-byte fixed RTP
        // header (24 hex digits), so what remains must equal SENT.
        assertTrue("camera video reaches the peer", until(() -> peer.awaitRtp(p -> (p[1] & 0x7f) == 97
                && hex(p).substring(24).equals(SENT), 0) != null));
        // The app's address and video port come from its own offer; [\s\S]* lets the match span
        // the lines between the c= line and the m=video line.
        Matcher m = Pattern.compile("c=IN IP4 (\\S+)[\\s\\S]*m=video (\\d+)").matcher(invite.body);
        assertTrue(m.find());
        InetSocketAddress to = new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2)));
        // A one-element array lets the lambda advance the sequence number; each retry sends a
        // fresh packet, with 0x80 | 97 setting the marker bit on payload type 97, until the
        // decoder has seen RECEIVED.
        int[] seq = {1};
        assertTrue("peer's video reaches the decoder", until(() -> {
            peer.sendRtp(to, 0x80 | 97, seq[0]++, new byte[] {0x65, 0x77});
            return decoded.contains(RECEIVED);
        }));

        screen.findViewById(R.id.endcall_button).performClick();
        // Ending the call makes the app send a BYE, which the peer answers 200 before the screen
        // is expected to finish.
        peer.reply(next(SipPeer.request("BYE")), 200, "OK", "", "");
        assertTrue("video screen closed", host.runUntil(screen::isFinishing, 5000));

        // incoming: an H.263+ offer is answered with H.263+
        video = "m=video " + peer.rtp.getLocalPort() + " RTP/AVP 98\r\na=rtpmap:98 H263-1998/90000\r\n";
        // The third argument is the Call-ID, vin, by which the app's 200 is matched below.
        peer.request("INVITE", AppHost.USER, "vin", "Content-Type: application/sdp\r\n", peer.sdp(96) + video);
        assertTrue("incoming video screen", host.runUntil(() -> host.find(IncomingVideoCallAcitivity.class) != null, 10000));
        host.find(IncomingVideoCallAcitivity.class).findViewById(R.id.accept_video_call).performClick();
        SipPeer.Msg ok = next(r -> r.isResponse() && r.code() == 200 && r.get("Call-ID").equals("vin"));
        // The answer must keep the offered payload type 98 and H263-1998; the match ignores case,
        // so the codec name may be written in either case.
        assertTrue(ok.body, Pattern.compile("m=video \\d+ RTP/AVP 98\r\na=rtpmap:98 h263-1998/90000\r\n", Pattern.CASE_INSENSITIVE)
                .matcher(ok.body).find());
        // ACK and BYE are sent within the dialog the 200 set up, which ends the incoming call.
        peer.inDialog("ACK", ok, true);
        peer.inDialog("BYE", ok, true);
    }

    /** The next SIP message the peer gets that matches, while the app runs. */
    private SipPeer.Msg next(Predicate<SipPeer.Msg> match) throws Exception {
        // Fails the test if no matching message arrives within 10 s.
        SipPeer.Msg got = ChatTest.await(host, peer, match, 10000);
        assertNotNull("no SIP message came", got);
        return got;
    }

    /** Runs the app until the condition holds (10 s at most). */
    private boolean until(Callable<Boolean> condition) throws Exception {
        // Checked exceptions from the condition are rethrown unchecked, so they can leave the
        // lambda that runUntil runs.
        return host.runUntil(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
    }

    // Two lowercase hex digits per byte, the same form the decoder callback records.
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The camera hands a preview frame to its callback every 50 ms while it previews, as a device's does. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        @Implementation
        @Override
        protected void startPreview() {
            // super.startPreview runs first, so isPreviewing is already true when the loop checks
            // it.
            super.startPreview();
            Camera.Size size = getParameters().getPreviewSize();
            // One buffer of width*height*3/2 bytes, the YUV 4:2:0 size, is handed over every time;
            // its bytes stay zero.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Handler main = new Handler(Looper.getMainLooper());
            Thread t = new Thread(() -> {
                while (isPreviewing() && !isReleased()) {
                    // The callback is posted to the main looper, where the app's other work runs;
                    // the thread only paces it.
                    main.post(() -> invokePreviewCallback(frame));
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            // As a daemon thread, it cannot keep the JVM alive if a test ends while the preview
            // still runs.
            t.setDaemon(true);
            t.start();
        }
    }

    /** A surface view's surface is created once its holder has a callback, as the window system does. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewShadow extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // One surface per holder, built on a SurfaceTexture, so getSurface returns the same
            // object each time.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public void addCallback(SurfaceHolder.Callback callback) {
                super.addCallback(callback);
                // surfaceCreated is posted rather than called, so it runs only after addCallback
                // has returned.
                new Handler(Looper.getMainLooper()).post(() -> callback.surfaceCreated(this));
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Every getHolder call returns the same holder, so the callbacks and the surface are
            // shared.
            return holder;
        }
    }
}
